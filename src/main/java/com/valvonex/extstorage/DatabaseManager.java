package com.valvonex.extstorage;

/**
 * The database manager object provides access to an access point for the
 * external storage system.
 *
 */
public interface DatabaseManager
{
	/**
	 * Returns a data location object for the base location represented by
	 * this database manager.
	 * @return A data location object for base of the database storage system.
	 */
	public DataLocation findBaseLocation()

		throws StorageException;
}
