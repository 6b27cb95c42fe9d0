/*
 * Generic sort block that wraps raw bytes; fill sets no defaults.
 */
package com.valvonex.storage.generic;

public class SortBlock extends com.valvonex.storage.SortBlock
{
	public SortBlock()
	{
	}

	public SortBlock(byte b[])
	{
		super(b);
	}

	public void fill()
	{
	}
}
