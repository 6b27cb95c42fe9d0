package com.valvonex.storage.expense;

import com.valvonex.storage.CategoryAppBlock;

/**
 * The categories of the app block are unpacked; the rest of its bytes are kept as read.
 */
public class AppBlock extends CategoryAppBlock
{
	public AppBlock()
	{
		super();
	}

	public AppBlock(byte[] data)
	{
		// Unpacks the 278-byte category block; shorter data is refused.
		super(data);
	}
}
