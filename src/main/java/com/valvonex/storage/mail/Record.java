package com.valvonex.storage.mail;

import com.valvonex.storage.RecordID;

/**
 * Record kept as its raw bytes: pack() returns what unpack() was given.
 */
public class Record extends com.valvonex.storage.Record
{
	/**
	 * The no-argument form leaves every field for the base class to set later.
	 */
	public Record()
	{
	}

	/**
	 * Passes every field to the base class as given; nothing here parses data.
	 */
	public Record(byte[] data, RecordID id, int index, int attributes, int category)
	{
		super(data, id, index, attributes, category);
	}
}
