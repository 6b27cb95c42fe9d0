package com.valvonex.extstorage;

import java.io.InputStream;
import java.io.OutputStream;

import javax.naming.NamingEnumeration;

/**
 * The storage location interface defines a set of methods for accessing and
 * maintaining files.
 * <br>
 * It separates the file access logic and the PRC PalmOS database format. <br>
 *
 */
public interface StorageLocation 
{
	/** Finds the child location with the given name
	* @param name The name of the child location to be found.
	* @return A storage location object for a child location with the given
	*         name, or <code>null</code> if there is no location with the given
	*         name.
	* @exception StorageException General storage layer problem
	*/
	public StorageLocation findSubLocation(String name)
		throws StorageException;

	/**
	 * Creates a child location with the given name and returns a storage
	 * location object for it.
	 * @param name The name of the child location
	 * @return The storage location object, or null if it could not be created.
	 * @exception StorageException General storage layer problem
	 */
	public StorageLocation createSubLocation(String name)
		throws StorageException;

	/**
	 * Lists the contents of this storage location which of type FILE. Each item
	 * will be returned as a SearchResult object from the JNDI package.
	 * @return A list of the files found in this storage location.
	 * @exception StorageException General storage layer problem
	 */
	public NamingEnumeration listFiles()
		throws StorageException;

	/**
	 * Lists the contents of this storage location which of type FILE and match
	 * the supplied credentials. Each item  will be returned as a SearchResult
	 * object from the JNDI package.
	 * @param creds The credentials to used for authentication
	 * @return A list of the files found in this storage location.
	 * @exception StorageException General storage layer problem
	 */
	public NamingEnumeration listFiles(StorageCredentials creds)
		throws StorageException;

	/**
	 * Gets an output stream for writing a new file with the given name.
	 * @param name The name of the file to be created.
	 * @return Output stream for writing the new file, or <code>null</code>
	 *         if the file could not be opened.
	 * @exception StorageException General storage layer problem
	 */
	public OutputStream storeFile(String name)
		throws StorageException;

	/**
	 * Gets an output stream for writing a new authenticated file with the given
	 * name, using the specified credentials.
	 * @param name The name of the file to be created.
	 * @param creds The credentials to used for authentication
	 * @return Output stream for writing the new file, or <code>null</code>
	 *         if the file could not be opened.
	 * @exception StorageException General storage layer problem
	 */
	public OutputStream storeFile(String name, StorageCredentials creds)
		throws StorageException;

	/**
	 * Gets an input stream for reading a file with the given name.
	 * @param name The name of the file to be opened.
	 * @return Input stream for reading the file or <code>null</code> if the file
	 *         could not be opened.
	 * @exception StorageException General storage layer problem
	 */
	public InputStream retrieveFile(String name)
		throws StorageException;

	/**
	 * Gets an input stream for reading an authenticated file with the given
	 * name, using the specified credentials.
	 * @param name The name of the file to be opened.
	 * @param creds The credentials to used for authentication
	 * @return Input stream for reading the file or <code>null</code> if the file
	 *         could not be opened.
	 * @exception StorageException General storage layer problem
	 */
	public InputStream retrieveFile(String name, StorageCredentials creds)
		throws StorageException;
	
	/**
	 * Deletes a file from the storage location. If the file cannot be deleted,
	 * no details will be reported and no error will be generated. If error
	 * handling is required, the implementation of this method will need to be
	 * extended.
	 * @param name Name of a file in this storage location which should be
	 *        deleted.
	 * @exception StorageException General storage layer problem
	 */
	public void removeFile(String name)
		throws StorageException;

	/**
	 * Deletes a authenticated file from the storage location. If the file
	 * cannot be deleted, no details will be reported and no error will be
	 * generated. If error handling is required, the implementation of this
	 * method will need to be extended.
	 * @param name Name of a file in this storage location which should be
	 *        deleted.
	 * @param creds The credentials to used for authentication
	 * @exception StorageException General storage layer problem
	 */
	public void removeFile(String name, StorageCredentials creds)
		throws StorageException;

	/**
	 * Locks the given file in this storage location.
	 * @param name Name of a file in this storage location that should be locked
	 * @return A lock object which can be used for unlocking the file.
	 * @exception StorageException General storage layer problem
	 */
	public StorageLock obtainLock(String name)
		throws StorageException;
	
	/**
	 * Unlocks a file that has been locked with <code>obtainLock()</code>.
	 * @param lock The lock object that was returned from obtainLock() when the
	 *        file was locked.
	 * @return <code>true</code> if lock was applied for the a file in this
	 *         storage location and was removed, <code>false</code> otherwise.
	 * @exception StorageException General storage layer problem
	 */
	public boolean releaseLock(StorageLock lock)
		throws StorageException;

}
