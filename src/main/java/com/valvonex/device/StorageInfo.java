package com.valvonex.device;

import java.util.Vector;

/**
 * Memory totals of a handheld and its cards, as reported by ReadStorageInfo. The totals stay 0
 * when the device did not report them.
 */
public class StorageInfo
{
	private int _totalRAM;
	private int _totalROM;
	/**
	 * Cards in the order addCardInfo was called; duplicates are kept.
	 */
	private Vector _cards = new Vector();

	public StorageInfo()
	{
	}

	public StorageInfo(int totalRAM, int totalROM)
	{
		_totalRAM = totalRAM;
		_totalROM = totalROM;
	}

	public void addCardInfo(CardInfo card)
	{
		_cards.addElement(card);
	}
}
