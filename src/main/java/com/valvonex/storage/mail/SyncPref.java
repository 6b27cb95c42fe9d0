/*
 * Mail synchronisation preference whose byte format is handled by native pack and unpack. The Java
 * code only builds it and describes its sync type, its options and its To, From and Subject
 * filters.
 */
package com.valvonex.storage.mail;

import com.valvonex.storage.Char4;
import com.valvonex.storage.Pref;
import com.valvonex.util.Util;

public final class SyncPref extends Pref
{

	public SyncPref()
	{
		// The default has type 1, the same as an incoming pref, with creator mail, version 1 and
		// flag true.
		super(null, new Char4("mail"), 1, 1, true);
	}

	public SyncPref(boolean isIncoming)
	{
		super(null, new Char4("mail"), isIncoming ? 1 : 2, 1, true);
	}

	public SyncPref(byte b[], Char4 creator, int type, int idx, boolean backup)
	{
		super(b, creator, type, idx, backup);
	}

	/**
	 * Always throws an Error, so these prefs must come from bytes or from the constructors, never
	 * from default filling.
	 */
	public void fill()
	{
		throw new Error("com.valvonex.storage.mail.SyncPref.fill() should never be invoked!");
	}

	public native void unpack(byte b[]);

	public native byte[] pack();

	public String describe()
	{
		return "syncType=" + syncType + ", getHigh=" + getHigh + ", getContaining=" + getContaining + ", " + "truncate=" + truncate + ", filterTo=" + Util.prettyPrint(filterTo) + ", filterFrom=" + Util.prettyPrint(filterFrom) + ", filterSubject=" + Util.prettyPrint(filterSubject) + ", " + super.describe();
	}

	public sync syncType;
	public boolean getHigh;
	public boolean getContaining;
	public boolean truncate;
	public String filterTo;
	public String filterFrom;
	public String filterSubject;
}
