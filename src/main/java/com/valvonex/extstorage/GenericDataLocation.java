/*
 * Adapts a storage location, which supplies byte streams, child locations and named locks, and an
 * externalization manager, which turns databases into and out of those streams, into a data
 * location. Child locations wrap the child storage location with the same externalization manager,
 * so a whole tree shares one file format. Storing and retrieving open a stream by name, hand it to
 * the manager, then close it.
 */
package com.valvonex.extstorage;

import com.valvonex.storage.Database;
import com.valvonex.storage.DatabaseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Generic data location based on a storage location and an externalization
 * manager.
 *
 */
public class GenericDataLocation implements DataLocation
{
	private StorageLocation _storloc;
	private ExternalizationManager _extman;

	public GenericDataLocation(StorageLocation storloc, ExternalizationManager extman)
	{
		_storloc = storloc;
		_extman  = extman;
	}

	public DataLocation findSubLocation(String name)
		throws StorageException
	{
		StorageLocation subloc = _storloc.findSubLocation(name);
		if (subloc == null)
			return null;
		return new GenericDataLocation(subloc, _extman);
	}
	
	public DataLocation createSubLocation(String name)
		throws StorageException
	{
		StorageLocation subloc = _storloc.createSubLocation(name);
		if (subloc == null)
			return null;
		return new GenericDataLocation(subloc, _extman);
	}

	public void storeDatabase(String name, Database database)
			throws StorageException, DatabaseException
	{
		// Passing null credentials sends the plain overload through the credentialed path.
		storeDatabase(name, database, null);
	}

	public void storeDatabase(String name, Database database, StorageCredentials creds)
		throws StorageException, DatabaseException
	{
		try {
			// The credentials are passed on to the storage location when opening the file.
			OutputStream os = _storloc.storeFile(name, creds);
			_extman.writeDatabase(os, database);
			os.close();
		} catch (IOException ioe) {
			// I/O failures while opening, writing or closing surface as a general I/O storage
			// error, while database format errors pass through unchanged.
			throw new StorageException(ioe, StorageException.GENERAL_IO);
		}		
	}

	public void retrieveDatabase(String name, Database database)
			throws StorageException, DatabaseException
	{
		retrieveDatabase(name, database, null);
	}

	public void retrieveDatabase(String name, Database database, StorageCredentials creds)
		throws StorageException, DatabaseException
	{
		try {
			// Like storing, retrieval forwards the credentials to the storage location.
			InputStream is = _storloc.retrieveFile(name, creds);
			_extman.readDatabase(is, database);
			is.close();
		} catch (IOException ioe) {
			throw new StorageException(ioe, StorageException.GENERAL_IO);
		}		
	}

	public StorageLock obtainLock()
		throws StorageException
	{
		// Every lock on this location uses one fixed name, so it guards the location as a whole,
		// not a single database file.
		return _storloc.obtainLock("DatabaseLock");
	}

	public boolean releaseLock(StorageLock lock)
		throws StorageException
	{
		return _storloc.releaseLock(lock);
	}

}
