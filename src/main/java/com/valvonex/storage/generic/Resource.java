/*
 * Generic resource built from bytes, a reference type, a resource ID and a size; fill sets
 * nothing.
 */
package com.valvonex.storage.generic;

import com.valvonex.storage.Char4;

public class Resource extends com.valvonex.storage.Resource
{
	public Resource()
	{
	}

	public Resource(byte b[], Char4 refType, int resID, int size)
	{
		super(b, refType, resID, size);
	}

	public void fill()
	{
	}
}
