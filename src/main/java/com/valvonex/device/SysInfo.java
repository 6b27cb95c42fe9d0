package com.valvonex.device;

/**
 * System information of a handheld from ReadSysInfo. The DLP version is the value the device
 * reports, e.g. 0x0102 for DLP 1.2; the last three values are only known from the extended form.
 */
public class SysInfo
{
	private int _romVersion;
	private int _locale;
	private int _dlpVersion;
	private int _maxRecSize;
	private int _hasNetSync;
	private int _hasExtDBSlotDrivers;

	/**
	 * Short form: maxRecSize, hasNetSync and hasExtDBSlotDrivers stay 0.
	 */
	public SysInfo(int romVersion, int locale, int dlpVersion)
	{
		_romVersion = romVersion;
		_locale = locale;
		_dlpVersion = dlpVersion;
	}

	/**
	 * Extended form; the first three values go through the short constructor.
	 */
	public SysInfo(int romVersion, int locale, int dlpVersion, int maxRecSize, int hasNetSync, int hasExtDBSlotDrivers)
	{
		this(romVersion, locale, dlpVersion);
		_maxRecSize = maxRecSize;
		_hasNetSync = hasNetSync;
		_hasExtDBSlotDrivers = hasExtDBSlotDrivers;
	}

	public int getDLPVersion()
	{
		return _dlpVersion;
	}
}
