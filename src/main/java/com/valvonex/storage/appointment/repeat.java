package com.valvonex.storage.appointment;

import java.io.Serializable;

/**
 * Typed constant set of the datebook repeat kinds, valued as the Palm datebook codes 0 to 5.
 * The constructor is private, so the constants can be compared with ==.
 */
public class repeat implements Serializable
{
	/**
	 * Each constant's value equals its index in objs, so get(c.getValue()) returns c.
	 */
	public static final repeat None = new repeat(0);
	public static final repeat Daily = new repeat(1);
	public static final repeat Weekly = new repeat(2);
	public static final repeat MonthlyByDay = new repeat(3);
	public static final repeat MonthlyByDate = new repeat(4);
	public static final repeat Yearly = new repeat(5);

	/**
	 * Throws ArrayIndexOutOfBoundsException for any value outside 0 to 5.
	 */
	public static repeat get(int val)
	{
		return objs[val];
	}

	public String toString()
	{
		// names shares its index with objs, so the value picks the name.
		return "repeat." + names[idx];
	}

	public int getValue()
	{
		return idx;
	}

	/**
	 * idx must be 0 to 5 to index objs and names.
	 */
	private repeat(int idx)
	{
		this.idx = idx;
	}

	private int idx;
	/**
	 * Must stay below the constants, since static fields initialise in text order.
	 */
	private static repeat objs[] = 
	{
		None, Daily, Weekly, MonthlyByDay, MonthlyByDate, Yearly
	};
	private static final String names[] = 
	{
		"None", "Daily", "Weekly", "MonthlyByDay", "MonthlyByDate", "Yearly"
	};
}
