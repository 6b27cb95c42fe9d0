package com.valvonex.storage.mail;

import com.valvonex.storage.Char4;
import com.valvonex.storage.Pref;

/**
 * The mail signature preference (type 3), kept as its raw bytes.
 */
public final class SignaturePref extends Pref
{
	/**
	 * An empty signature, version 1 with backup set, under the same creator as SyncPref.
	 */
	public SignaturePref()
	{
		// Creator mail, type 3, version 1, backed up; a zero-length array stands for no signature
		// text.
		super(new byte[0], new Char4("mail"), 3, 1, true);
	}

	public SignaturePref(byte b[], Char4 creator, int type, int version, boolean backup)
	{
		super(b, creator, type, version, backup);
	}

	/**
	 * Empty: the constructors set the raw bytes.
	 */
	public void fill()
	{
	}
}
