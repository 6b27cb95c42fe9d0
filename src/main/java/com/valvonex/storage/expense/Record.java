/*
 * Expense record whose conversion to and from bytes is done by native pack and unpack. The Java
 * code only sets default values and builds a readable description.
 */
package com.valvonex.storage.expense;

import com.valvonex.storage.RecordID;
import com.valvonex.util.Util;

import java.util.Date;

public class Record extends com.valvonex.storage.Record
{
	public Record()
	{
	}

	public Record(byte b[], RecordID recordid, int i, int j, int k)
	{
		super(b, recordid, i, j, k);
	}

	public native void unpack(byte b[]);

	public native byte[] pack();

	public void fill()
	{
		// The base defaults are applied first, then the expense type is set to Telephone and the
		// payment to Cash.
		super.fill();
		type_2 = type.Telephone;
		payment_2 = payment.Cash;
	}

	public String describe()
	{
		return "date=" + Util.prettyPrint(date) + ", currency=" + currency + ", type=" + type_2 + ", payment=" + payment_2 + ", amount=" + Util.prettyPrint(amount) + ", vendor=" + Util.prettyPrint(vendor) + ", city=" + Util.prettyPrint(city) + ", attendees=" + Util.prettyPrint(attendees) + ", note=" + Util.prettyPrint(note) + ", " + super.describe();
	}

	/**
	 * The currency is a plain int code, so describe prints it raw, while the string fields go
	 * through Util.prettyPrint.
	 */
	public int currency;
	public type type_2;
	public payment payment_2;
	public String amount;
	public String vendor;
	public String city;
	public String attendees;
	public String note;
	public Date date;
}
