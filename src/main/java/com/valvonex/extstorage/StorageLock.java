package com.valvonex.extstorage;

/**
 * The storage lock object provides a mechanism for locking access to either a
 * specific file or an entire storage location.
 *
 */
public class StorageLock
{
	/**
	 * Locks are identified only by this name.
	 */
	private String _name;
	
	/**
	 * Creates a storage lock object for a lock with the given name.
	 * @param name The name of the lock
	 */
	public StorageLock(String name)
	{
		_name = name;
	}
	
	/**
	 * @return The name of the lock on the file or storage location
	 */
	public String getName()
	{
		return _name;
	}
}
