/*
 * Generic application block that wraps raw bytes; fill sets no defaults.
 */
package com.valvonex.storage.generic;

public class AppBlock extends com.valvonex.storage.AppBlock
{
	public AppBlock()
	{
	}

	public AppBlock(byte b[])
	{
		super(b);
	}

	public void fill()
	{
	}
}
