package com.valvonex.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valvonex.util.PackUtils;

import org.junit.Test;

public class CategoryAppBlockTest
{
	/** A datebook app block as the device keeps it: the category block, then start of week. */
	private static byte[] deviceBlock()
	{
		byte[] data = new byte[280];
		// Bit n marks category n as renamed, so 0x0002 sets only category 1.
		PackUtils.setShort(data, 0, 0x0002);	// category 1 renamed
		// Names take 16 bytes each from offset 2; sixteen names end at 2 + 16 × 16 = 258, where
		// the one-byte ids begin.
		PackUtils.setZeroTermString(data, 2, "Unfiled");
		PackUtils.setZeroTermString(data, 2 + 16, "Business");
		PackUtils.setZeroTermString(data, 2 + 2 * 16, "Personal");
		data[258] = 0;
		data[259] = 1;
		data[260] = 2;
		// The ids fill 258 to 273, so 274 holds the last unique id and 278 the start of week, in a
		// 280-byte block.
		data[274] = 17;			// last unique id
		data[278] = 1;			// start of week: Monday
		return data;
	}

	@Test
	public void categoriesSurviveUnpackAndPackByteForByte()
	{
		byte[] data = deviceBlock();

		com.valvonex.storage.appointment.AppBlock ab = new com.valvonex.storage.appointment.AppBlock(data);

		assertEquals("Business", ab.categoryName[1]);
		assertEquals("", ab.categoryName[3]);
		assertEquals(2, ab.categoryID[2]);
		assertTrue(ab.categoryRenamed[1]);
		assertFalse(ab.categoryRenamed[2]);
		assertEquals(17, ab.lastUniqueID);
		// pack must rebuild every byte, including start of week and the bytes the test never
		// reads.
		assertArrayEquals(data, ab.pack());
	}
}
