package com.valvonex.storage.mail;

import java.io.Serializable;

/**
 * Typed constant set of the mail sync kinds: all mail, send only, or filtered.
 */
public class sync implements Serializable
{
	public static final sync All = new sync(0);
	public static final sync Send = new sync(1);
	public static final sync Filter = new sync(2);

	public String toString()
	{
		return "sync." + names[idx];
	}

	/**
	 * idx indexes names, so each new constant needs a matching entry in names at its index.
	 */
	private sync(int idx)
	{
		this.idx = idx;
	}

	private int idx;
	private static final String names[] = 
	{
		"All", "Send", "Filter"
	};
}
