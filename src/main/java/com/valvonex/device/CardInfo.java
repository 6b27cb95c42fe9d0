package com.valvonex.device;

import java.util.Date;

/**
 * One memory card of a handheld, as reported by ReadStorageInfo. Sizes are in bytes.
 */
public class CardInfo
{
	private int _cardNo;
	private int _cardVersion;
	private Date _creationDate;
	private int _romSize;
	private int _ramSize;
	private int _freeRam;
	private String _manufacturer;
	private String _productID;

	/**
	 * Values are stored as given, without checks; the Date object itself is kept, not a copy.
	 */
	public CardInfo(int cardNo, int cardVersion, Date creationDate, int romSize, int ramSize, int freeRam, String manufacturer, String productID)
	{
		_cardNo = cardNo;
		_cardVersion = cardVersion;
		_creationDate = creationDate;
		_romSize = romSize;
		_ramSize = ramSize;
		_freeRam = freeRam;
		_manufacturer = manufacturer;
		_productID = productID;
	}
}
