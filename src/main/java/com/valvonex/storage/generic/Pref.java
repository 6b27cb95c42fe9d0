/*
 * Generic preference that passes its bytes and header values to the base class; fill sets no
 * defaults.
 */
package com.valvonex.storage.generic;

import com.valvonex.storage.Char4;
import com.valvonex.storage.NoCreatorException;

public class Pref extends com.valvonex.storage.Pref
{
	public Pref(byte b[], Char4 creator, int type, int version, boolean flag)
		throws NoCreatorException
	{
		super(b, creator, type, version, flag);
	}

	public void fill()
	{
	}
}
