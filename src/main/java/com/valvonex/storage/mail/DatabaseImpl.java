/*
 * Binds the storage base class to the mail database, with a fixed name and fixed creator and type
 * codes. It maps raw preference types to concrete preference classes and offers constructors for
 * new sync and signature prefs.
 */
package com.valvonex.storage.mail;

import com.valvonex.storage.Char4;
import com.valvonex.storage.Pref;
import com.valvonex.storage.RecordID;

public class DatabaseImpl extends com.valvonex.storage.DatabaseImpl
{
	public DatabaseImpl()
	{
	}

	public com.valvonex.storage.AppBlock createAppBlock()
	{
		return new AppBlock();
	}

	public com.valvonex.storage.AppBlock createAppBlock(byte b[])
	{
		return new AppBlock(b);
	}

	public com.valvonex.storage.Record createRecord()
	{
		return new Record();
	}

	public com.valvonex.storage.Record createRecord(byte b[], RecordID rid, int offset, int len, int flags)
	{
		return new Record(b, rid, offset, len, flags);
	}

	/**
	 * Types 1 and 2 both decode as SyncPref and type 3 as SignaturePref. Any other type returns
	 * null.
	 */
	public Pref createPref(byte b[], Char4 creator, int type, int version, boolean backup)
	{
		if(type == 1 || type == 2)
			return new SyncPref(b, creator, type, version, backup);
		if(type == 3)
			return new SignaturePref(b, creator, type, version, backup);
		else
			return null;
	}

	public Pref createSyncPref()
	{
		return new SyncPref();
	}

	/**
	 * A sync pref made here gets type 1 when incoming and type 2 otherwise, which matches the
	 * decoding in createPref.
	 */
	public Pref createSyncPref(boolean isIncoming)
	{
		return new SyncPref(isIncoming);
	}

	public Pref createSignaturePref()
	{
		return new SignaturePref();
	}

	public Char4 getCreatorID()
	{
		return _CREATOR_ID;
	}

	public String getDBName()
	{
		return "MailDB";
	}

	public Char4 getType()
	{
		return _TYPE;
	}

	private static final Char4 _CREATOR_ID = new Char4("mail");
	private static final Char4 _TYPE = new Char4("DATA");
}
