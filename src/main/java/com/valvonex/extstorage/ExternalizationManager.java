package com.valvonex.extstorage;

import com.valvonex.storage.Database;
import com.valvonex.storage.DatabaseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The externalization manager object performs the reading and writing of
 * the device database to the external storage location.
 *
 */
public interface ExternalizationManager
{
	/**
	 * Writes a single database to the given output stream. 
	 * @param os The output stream to write the database
	 * @param database The database to be written
	 * @exception IOException If I/O writing the database fails
	 * @exception DatabaseException If the database cannot be completely written.
	 */
	public void writeDatabase(OutputStream os, Database database)
		throws IOException, DatabaseException;
	
	/**
	 * Reads a single database from the given input stream
	 * @param is The input stream to read the database
	 * @param database The database to be loaded
	 * @exception IOException If I/O reading the database fails 
	 * @exception DatabaseException If the database cannot be read successfully
	 */
	public void readDatabase(InputStream is, Database database)
		throws IOException, DatabaseException;
	
}
