/*
 * Checks appointment records through pack and a rebuild with createRecord. The first test covers
 * text, times, alarm and flags. The second covers weekly repeats with an end date and exceptions.
 * The third covers a deleted record that has no data. The shared helpers build local-time dates
 * and rebuild a record from its packed bytes plus an id and a category.
 */
package com.valvonex.storage.appointment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.valvonex.storage.RecordID;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;

public class RecordTest
{
	/**
	 * Months are zero-based Calendar constants, and the time is in the default zone.
	 */
	private static Date date(int y, int m, int d, int h, int min)
	{
		return new GregorianCalendar(y, m, d, h, min).getTime();
	}

	/** What the device gives back: the packed bytes plus id, attributes and category. */
	private static Record readBack(Record r, int id, int category)
	{
		// Only the flags come from r; the id and category are the given ones, so the category test
		// checks the passed value.
		return (Record) new DatabaseImpl().createRecord(r.pack(), new RecordID(id), 0, r.getFlags(), category);
	}

	@Test
	public void appointmentSurvivesPackAndUnpack()
	{
		Record r = (Record) new DatabaseImpl().createRecord();
		r.description = "Budget meeting";
		r.note = "bring figures";
		r.begin = date(2024, Calendar.MAY, 13, 9, 30);
		r.end = date(2024, Calendar.MAY, 13, 11, 0);
		r.alarm = true;
		r.advance = 10;
		r.advanceUnits = time.Minutes;
		r.setSecret(true);

		Record back = readBack(r, 4711, 2);

		assertEquals("Budget meeting", back.description);
		assertEquals("bring figures", back.note);
		assertEquals(r.begin, back.begin);
		assertEquals(r.end, back.end);
		assertTrue(back.alarm);
		assertEquals(10, back.advance);
		// No repeat was set, so the rebuilt record has repeat.None and no exceptions array.
		assertSame(repeat.None, back.repeatType);
		assertNull(back.exceptions);
		assertTrue(back.isSecret());
		assertEquals(2, back.getCategory());
		assertEquals(4711, back.getID().getID());
	}

	@Test
	public void repeatKindIntervalAndEndSurvivePackAndUnpack()
	{
		Record r = (Record) new DatabaseImpl().createRecord();
		r.description = "Team call";
		r.begin = date(2024, Calendar.MAY, 13, 14, 0);
		r.end = date(2024, Calendar.MAY, 13, 15, 0);
		r.repeatType = repeat.Weekly;
		r.repeatFrequency = 2;
		// Indexes 1 and 3 are set, and the seven-entry array below expects exactly these two after
		// the rebuild.
		r.repeatWeekdays[1] = true;
		r.repeatWeekdays[3] = true;
		r.repeatEnd = date(2024, Calendar.DECEMBER, 31, 0, 0);
		r.exceptions = new Date[] { date(2024, Calendar.JUNE, 10, 0, 0) };

		Record back = readBack(r, 12, 0);

		assertSame(repeat.Weekly, back.repeatType);
		assertEquals(2, back.repeatFrequency);
		assertEquals(r.repeatEnd, back.repeatEnd);
		assertArrayEquals(new boolean[] { false, true, false, true, false, false, false }, back.repeatWeekdays);
		assertArrayEquals(r.exceptions, back.exceptions);
	}

	@Test
	public void deletedRecordWithoutDataReadsAsDeleted()
	{
		// Empty data with attribute 0x80 must still give a record that reports deleted, with end
		// not null.
		Record back = (Record) new DatabaseImpl().createRecord(new byte[0], new RecordID(9), 0, 0x80, 0);

		assertTrue(back.isDeleted());
		assertNotNull(back.end);
	}
}
