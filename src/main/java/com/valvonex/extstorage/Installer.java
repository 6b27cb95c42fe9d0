/*
 * Moves single databases between streams and a handheld reached through a link's Dlp, using the
 * PRC/PDB layout helpers. Installing parses a whole file and rebuilds the database on the device,
 * and backing up writes an open device database to a stream.
 */
package com.valvonex.extstorage;

import com.valvonex.storage.DBInfo;
import com.valvonex.storage.DatabaseException;
import com.valvonex.storage.DeviceDatabase;
import com.valvonex.sync.Dlp;
import com.valvonex.sync.DlpException;
import com.valvonex.sync.Link;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Installer
{
	private PRCPDBExtManager _extman = new PRCPDBExtManager();

	public Installer()
	{
	}

	public void installDatabase(InputStream is, Link lnk)
		throws IOException, DlpException, DatabaseException
	{
		Dlp dlp = lnk.getDlp();

		byte[] fileData = PRCPDBExtManager._readFile(new BufferedInputStream(is));
		DBInfo dbInfo = PRCPDBExtManager._readDBInfo(fileData, PRCPDBExtManager.DATE_HEURISTIC);
		Object device = null;

		dlp.switchMessage();
		// Deleting first lets the new database replace any existing one with the header's name.
		dlp.deleteDB(dbInfo.getName());
		DeviceDatabase database = dlp.createDB(
			dbInfo.getName(),
			dbInfo.getCreator(),
			dbInfo.getType(),
			dbInfo.getFlags(),
			dbInfo.getVersion());
		
		PRCPDBExtManager._readDatabase(fileData, dbInfo, database);
		database.close();
	}

	public void backupDatabase(OutputStream os, DBInfo dbInfo, Link lnk)
		throws IOException, DlpException, DatabaseException
	{
		Dlp dlp = lnk.getDlp();
		DeviceDatabase deviceDatabase = dlp.openDB(dbInfo.getName());
		try
		{
			PRCPDBExtManager._writeDatabase(os, dbInfo, deviceDatabase);
		}
		finally
		{
			// Closing in finally releases the device database even when writing fails.
			deviceDatabase.close();
		}
	}
}
