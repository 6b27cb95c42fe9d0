/*
 * Binds the storage base class to the expense database. Its factory methods build the same-package
 * AppBlock, Record and Pref classes, and its accessors return a fixed database name plus fixed
 * creator and type codes.
 */
package com.valvonex.storage.expense;

import com.valvonex.storage.Char4;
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

	public com.valvonex.storage.Record createRecord(byte b[], RecordID recordid, int i, int j, int k)
	{
		return new Record(b, recordid, i, j, k);
	}

	public com.valvonex.storage.Pref createPref()
	{
		return new Pref();
	}

	public com.valvonex.storage.Pref createPref(byte b[], int type, int version, boolean flag)
	{
		// Only preference type 1 is recognised. Any other type yields null, so callers must check
		// the result.
		if(type != 1)
			return null;
		else
			return new Pref(b, type, version, flag);
	}

	public Char4 getCreatorID()
	{
		return _CREATOR_ID;
	}

	public String getDBName()
	{
		return "ExpenseDB";
	}

	public Char4 getType()
	{
		return _TYPE;
	}

	private static final Char4 _CREATOR_ID = new Char4("exps");
	private static final Char4 _TYPE = new Char4("DATA");
}
