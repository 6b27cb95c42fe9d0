/*
 * Tracks a bounded count of free slots; load takes one and unload gives one back, each returning
 * false rather than blocking.
 */
package com.valvonex.util;

public class CountingSemaphore
{
	private int _capacity, _maxcapacity;

	/**
	 * capacity is the starting free count; maxcapacity caps how high unload can raise it.
	 */
	public CountingSemaphore(int capacity, int maxcapacity)
    {
		_capacity = capacity;
		_maxcapacity = maxcapacity;
	}

	public CountingSemaphore(int capacity)
    {
		_capacity = capacity;
		_maxcapacity = capacity;
	}

	public synchronized boolean load()
    {
		if (_capacity > 0)
        {
			--_capacity;
			return true;
		}
        else
            return false;
	}

	public synchronized boolean unload()
    {
		if (_capacity < _maxcapacity)
        {
			++_capacity;
			return true;
		}
        else
            return false;
    }
}
