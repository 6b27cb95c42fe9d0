package com.valvonex.storage.expense;

import java.io.Serializable;

/**
 * Typed constant for how an expense was paid, valued as its Palm payment code.
 */
public class payment implements Serializable
{
	/**
	 * Carries code 1; toString gives payment.Cash.
	 */
	public static final payment Cash = new payment(1, "Cash");

	public String toString()
	{
		return "payment." + name;
	}

	private payment(int idx, String name)
	{
		this.idx = idx;
		this.name = name;
	}

	private int idx;
	private String name;
}
