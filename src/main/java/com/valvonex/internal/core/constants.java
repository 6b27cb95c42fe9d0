package com.valvonex.internal.core;

/**
 * DLP values shared by the storage and sync layers: the database flags of a DBInfo and the
 * list selectors of ReadDBList.
 */
public final class constants
{
	// database flags
	public static final int dlpDBFlagResource = 0x0001;
	public static final int dlpDBFlagReadOnly = 0x0002;
	public static final int dlpDBFlagAppInfoDirty = 0x0004;
	public static final int dlpDBFlagBackup = 0x0008;
	public static final int dlpDBFlagNewer = 0x0010;
	public static final int dlpDBFlagReset = 0x0020;
	/**
	 * High bit of the 16-bit flag word, far from the low flags above.
	 */
	public static final int dlpDBFlagOpen = 0x8000;

	// database misc flags
	public static final int dlpDBMiscFlagExcludeFromSync = 0x80;

	// ReadDBList selectors
	public static final int dlpDBListRAM = 0x80;
	/**
	 * RAM and ROM are separate bits, so both can be ORed into one selector, e.g. 0xC0.
	 */
	public static final int dlpDBListROM = 0x40;

	private constants()
	{
	}
}
