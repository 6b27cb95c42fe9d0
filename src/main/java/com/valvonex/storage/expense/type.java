package com.valvonex.storage.expense;

import java.io.Serializable;

/**
 * Typed constant for the kind of an expense, valued as its Palm expense code.
 */
public class type implements Serializable
{
	/**
	 * Carries code 24; toString gives type.Telephone.
	 */
	public static final type Telephone = new type(24, "Telephone");

	public String toString()
	{
		return "type." + name;
	}

	private type(int idx, String name)
	{
		this.idx = idx;
		this.name = name;
	}

	private int idx;
	private String name;
}
