/*
 * Checks that an address record keeps its entries, phone labels, shown phone, category and secret
 * flag after pack and a rebuild from the packed bytes.
 */
package com.valvonex.storage.address;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valvonex.storage.RecordID;

import org.junit.Test;

public class RecordTest
{
	@Test
	public void addressSurvivesPackAndUnpack()
	{
		Record r = (Record) new DatabaseImpl().createRecord();
		r.entry[0] = "Miller";
		r.entry[1] = "Anna";
		r.entry[2] = "Acme";
		r.entry[3] = "555-1234";
		r.entry[7] = "anna@example.com";
		r.entry[18] = "met at fair";
		r.phone_label = new int[] { 0, 1, 2, 7, 4 };
		r.show_phone = 3;
		r.setCategory(5);
		r.setSecret(true);

		// Flags and category are passed beside the bytes, as the device keeps them apart from the
		// data.
		Record back = (Record) new DatabaseImpl().createRecord(r.pack(), new RecordID(33), 0, r.getFlags(), r.getCategory());

		assertArrayEquals(r.entry, back.entry);
		// An entry never set comes back null.
		assertNull(back.entry[4]);
		assertArrayEquals(new int[] { 0, 1, 2, 7, 4 }, back.phone_label);
		assertEquals(3, back.show_phone);
		assertEquals(5, back.getCategory());
		assertTrue(back.isSecret());
	}
}
