package com.valvonex.extstorage;

import com.valvonex.storage.Database;
import com.valvonex.storage.DatabaseException;

/**
 * The database location interface defines a set of methods for accessing and
 * maintaining database files.
 *
 * It separates the file access logic and the PRC PalmOS database format. <br>
 *
 */
public interface DataLocation
{
	/**
	 * Builds a data location oject for a child location with the given name.
	 * @param name The name of the child location to be found.
	 * @return A data location object for a child location with the given name,
	 *         or <code>null</code> if there is no location with the given name.
	 * @exception StorageException General storage layer problem
	 */
	public DataLocation findSubLocation(String name)
		throws StorageException;
	
	/**
	 * Creates a child data location with the given name and returns a data
	 * location object for it.
	 * @param name The name of the child data location
	 * @return The created data location object, or null if it could not be
	 *         created.
	 * @exception StorageException General storage layer problem
	 */
	public DataLocation createSubLocation(String name)
		throws StorageException;
	
	/**
	 * Stores a handheld database to this location. If a database file with the
	 * given name already exists, this method will overwrite it.
	 * @param name The name of the database to be stored
	 * @param database The database to be stored.
	 * @exception StorageException General storage layer problem
	 * @exception DatabaseException Bad database contents
	 */
	public void storeDatabase(String name, Database database)
		throws StorageException, DatabaseException;
	
	/**
	 * Stores a handheld database to this location. If a database file with the
	 * given name already exists, this method will overwrite it, as long as the
	 * supplied credentials are valid.
	 * @param name The name of the database to be stored
	 * @param database The database to be stored.
	 * @param credentials The credentials to be used for authentication.
	 * @exception StorageException General storage layer problem
	 * @exception DatabaseException Bad database contents
	 */
	public void storeDatabase(String name, Database database, StorageCredentials credentials)
		throws StorageException, DatabaseException;
	
	/**
	 * Retrieves a database from this location into an existing database object.
	 * @param name The name of the database file to be retrieved.
	 * @param database The database object to be loaded.
	 * @exception StorageException General storage layer problem
	 * @exception DatabaseException Bad database contents
	 */
	public void retrieveDatabase(String name, Database database)
		throws StorageException, DatabaseException;
	
	/**
	 * Retrieves a database from this location into an existing database object.
	 * @param name The name of the database file to be retrieved.
	 * @param database The database object to be loaded.
	 * @param credentials The credentials to be used for access authorization.
	 * @exception StorageException General storage layer problem
	 * @exception DatabaseException Bad database contents
	 */
	public void retrieveDatabase(String name, Database database, StorageCredentials credentials)
		throws StorageException, DatabaseException;

	/**
	 * Locks the database, preventing other processes from accessing it.
	 * @return A lock object which can be used for unlocking the database.
	 * @exception StorageException General storage layer problem
	 */
	public StorageLock obtainLock()
		throws StorageException;
	
	/**
	 * Unlocks a database that has been locked with <code>obtainLock()</code>.
	 * @param lock The lock object that was returned from obtainLock() when the
	 *        database was locked.
	 * @return <code>true</code> if lock was applied for the given databse, and
	 *         was removed, <code>false</code> otherwise.
	 * @exception StorageException General storage layer problem
	 */
	public boolean releaseLock(StorageLock lock)
		throws StorageException;

}
