package com.valvonex.extstorage;

/**
 * The storage manager object provides access to an access point for a storage
 * area which contains file system storage locations.
 *
 */
public interface StorageManager
{

	/**
	 * Returns a storage location object for the base location represented by
	 * this storage manager.
	 * @return A storage location object for base of the file system.
	 */    
	public StorageLocation findBaseLocation()
		throws StorageException;
		
}
