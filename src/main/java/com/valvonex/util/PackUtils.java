package com.valvonex.util;

/**
 * Big-endian packing of the values in Palm records and DLP packets. Strings are one byte per
 * char (ISO-8859-1) and end with a zero byte.
 */
public final class PackUtils
{
	private PackUtils()
	{
	}

	/**
	 * Unsigned 16-bit value: bytes {0x12, 0x34} give 0x1234.
	 */
	public static int getShort(byte[] data, int offset)
	{
		// The & 0xFF stops sign extension; without it, byte 0x80 would become 0xFFFFFF80 and
		// corrupt the high bits.
		return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
	}

	public static void setShort(byte[] data, int offset, int value)
	{
		// Only the low 16 bits are written, so 0x12345 stores {0x23, 0x45}.
		data[offset] = (byte) ((value >> 8) & 0xFF);
		data[offset + 1] = (byte) (value & 0xFF);
	}

	/**
	 * 32-bit value, returned as a (possibly negative) int.
	 */
	public static int getLong(byte[] data, int offset)
	{
		// Bytes {0xFF, 0xFF, 0xFF, 0xFE} give -2; mask with 0xFFFFFFFFL for the unsigned value.
		return ((data[offset] & 0xFF) << 24)
			| ((data[offset + 1] & 0xFF) << 16)
			| ((data[offset + 2] & 0xFF) << 8)
			| (data[offset + 3] & 0xFF);
	}

	public static void setLong(byte[] data, int offset, int value)
	{
		data[offset] = (byte) ((value >> 24) & 0xFF);
		data[offset + 1] = (byte) ((value >> 16) & 0xFF);
		data[offset + 2] = (byte) ((value >> 8) & 0xFF);
		data[offset + 3] = (byte) (value & 0xFF);
	}

	/**
	 * Reads up to the zero byte or the end of the array. When next is not null it is set to the
	 * offset just past the zero byte.
	 */
	public static String getZeroTermString(byte[] data, int offset, Index next)
	{
		int end = offset;
		while (end < data.length && data[end] != 0)
			end++;
		StringBuffer buf = new StringBuffer(end - offset);
		for (int i = offset; i < end; i++)
			buf.append((char) (data[i] & 0xFF));
		if (next != null)
			next.setValue(Math.min(end + 1, data.length));
		return buf.toString();
	}

	/**
	 * Writes one byte per char and a zero byte; null is written as an empty string. Returns the
	 * offset just past the zero byte.
	 */
	public static int setZeroTermString(byte[] data, int offset, String str)
	{
		if (str != null)
		{
			for (int i = 0; i < str.length(); i++)
				data[offset++] = (byte) str.charAt(i);
		}
		data[offset++] = 0;
		return offset;
	}
}
