package com.valvonex.storage.expense;

import com.valvonex.storage.Char4;

/**
 * Preference of the expense application, kept as its raw bytes.
 */
public class Pref extends com.valvonex.storage.Pref
{
	/**
	 * An empty preference of type 1, the only type DatabaseImpl builds.
	 */
	public Pref()
	{
		super();
		creator = _CREATOR_ID;
		id = 1;
		backed_up = true;
	}

	public Pref(byte b[], int type, int version, boolean backup)
	{
		// The type is passed on as the preference id.
		super(b, _CREATOR_ID, type, version, backup);
	}

	public void fill()
	{
		// Starts as an empty array rather than null.
		raw = new byte[0];
	}

	/**
	 * Same code as DatabaseImpl's creator.
	 */
	private static final Char4 _CREATOR_ID = new Char4("exps");
}
