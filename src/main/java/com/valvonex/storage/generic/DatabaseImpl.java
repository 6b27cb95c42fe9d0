/*
 * Database binding whose creator, type and name are given at construction instead of being fixed,
 * so a database can be handled without a specific record format. Factory methods return the
 * generic record, resource, pref, app block and sort block classes, and the accessors return the
 * values given to the constructor.
 */
package com.valvonex.storage.generic;

import com.valvonex.storage.Char4;
import com.valvonex.storage.NoCreatorException;
import com.valvonex.storage.RecordID;

public class DatabaseImpl extends com.valvonex.storage.DatabaseImpl
{
	/**
	 * With this form all three accessors return null.
	 */
	public DatabaseImpl()
	{
		_creator = null;
		_type = null;
		_dbname = null;
	}

	public DatabaseImpl(Char4 creator, String dbname)
	{
		_creator = null;
		_type = null;
		_dbname = null;
		// A null name or creator throws NullPointerException before the length check runs.
		if(dbname == null)
			throw new NullPointerException();
		if(creator == null)
			throw new NullPointerException();
		// The name may be at most 31 characters. A 32-character name throws
		// IllegalArgumentException.
		if(dbname.length() > 31)
		{
			throw new IllegalArgumentException("dbname longer than 31 chars");
		} else
		{
			// This form never sets a type, so getType returns null.
			_creator = creator;
			_dbname = dbname;
			return;
		}
	}

	public DatabaseImpl(Char4 creator, Char4 type, String dbname)
	{
		_creator = null;
		_type = null;
		_dbname = null;
		if(dbname == null)
			throw new NullPointerException();
		if(creator == null)
			throw new NullPointerException();
		if(dbname.length() > 31)
		{
			throw new IllegalArgumentException("dbname longer than 31 chars");
		} else
		{
			_creator = creator;
			// The type is not checked and may be null.
			_type = type;
			_dbname = dbname;
			return;
		}
	}

	public com.valvonex.storage.Record createRecord()
	{
		return new Record();
	}

	public com.valvonex.storage.Record createRecord(byte b[], RecordID recordid, int i, int j, int k)
	{
		return new Record(b, recordid, i, j, k);
	}

	public com.valvonex.storage.Resource createResource()
	{
		return new Resource();
	}

	public com.valvonex.storage.Resource createResource(byte b[], Char4 reftype, int i, int j)
	{
		return new Resource(b, reftype, i, j);
	}

	public com.valvonex.storage.Pref createPref(byte b[], int type, int version, boolean flag)
		throws NoCreatorException
	{
		// The stored creator is handed to the base Pref constructor, which declares
		// NoCreatorException. After the no-argument constructor that creator is null.
		return new Pref(b, _creator, type, version, flag);
	}

	public com.valvonex.storage.AppBlock createAppBlock()
	{
		return new AppBlock();
	}

	public com.valvonex.storage.AppBlock createAppBlock(byte b[])
	{
		return new AppBlock(b);
	}

	public com.valvonex.storage.SortBlock createSortBlock()
	{
		return new SortBlock();
	}

	public com.valvonex.storage.SortBlock createSortBlock(byte b[])
	{
		return new SortBlock(b);
	}

	public Char4 getCreatorID()
	{
		return _creator;
	}

	public String getDBName()
	{
		return _dbname;
	}

	public Char4 getType()
	{
		return _type;
	}

	private Char4 _creator;
	private Char4 _type;
	private String _dbname;
}
