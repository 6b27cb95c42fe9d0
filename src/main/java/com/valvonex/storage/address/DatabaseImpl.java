/*
 * Binds the address database to this package's Record and AppBlock classes through the factory
 * methods, and supplies creator "addr", type "DATA" and the name "AddressDB".
 */
package com.valvonex.storage.address;

import com.valvonex.storage.Char4;
import com.valvonex.storage.RecordID;

public class DatabaseImpl extends com.valvonex.storage.DatabaseImpl
{
	public com.valvonex.storage.Record createRecord() {
		return (new Record());
	}

	public com.valvonex.storage.Record createRecord(byte[] data, RecordID id, int length, int attributes, int category) {
		return (new Record(data, id, length, attributes, category));
	}

	public com.valvonex.storage.AppBlock createAppBlock() {
		return (new AppBlock());
	}

	public com.valvonex.storage.AppBlock createAppBlock(byte[] data) {
		return (new AppBlock(data));
	}

	private static final Char4 _CREATOR_ID = new Char4("addr");
	private static final Char4 _TYPE	= new Char4("DATA");

	public Char4 getCreatorID() {
		return (_CREATOR_ID);
	}

	public String getDBName() {
		return ("AddressDB");
	}

	public Char4 getType() {
		return (_TYPE);
	}
}
