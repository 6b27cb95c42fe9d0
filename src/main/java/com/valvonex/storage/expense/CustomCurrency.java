/*
 * Holds a user-defined currency's name, symbol and rate, all kept as strings.
 */
package com.valvonex.storage.expense;

public class CustomCurrency
{
	public CustomCurrency()
	{
	}

	public String toString()
	{
		return "<com.valvonex.storage.expense.CustomCurrency name=" + name + ", symbol=" + symbol + ", rate=" + rate + ">";
	}

	public String name;
	public String symbol;
	public String rate;
}
