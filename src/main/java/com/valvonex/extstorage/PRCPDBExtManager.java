package com.valvonex.extstorage;

import com.valvonex.storage.AppBlock;
import com.valvonex.storage.Block;
import com.valvonex.storage.Char4;
import com.valvonex.storage.DBInfo;
import com.valvonex.storage.Database;
import com.valvonex.storage.DatabaseException;
import com.valvonex.storage.Record;
import com.valvonex.storage.Resource;
import com.valvonex.util.PackUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * The PRCPDBExtManager class is an implementation of an externalization manager
 * which store PRC (Palm Resource Format) files.
 *
 */
public class PRCPDBExtManager implements ExternalizationManager
{
	private static final int PDB_HEADER_SIZE = 78;				/**< PDB Header Size */
	
	/**
	 * Milliseconds between 1904-01-01 and 1970-01-01, that is 24107 days times 86400000.
	 */
	private static final long TIME_DELTA = 2082844800000L;		/**< Time delta from 1904 to 1970 */

		/* Time offset types */
		
		public static final int DATE_1970 = 0;								/**< Palm Pilot time offset from 1970 */
		public static final int DATE_1904 = DATE_1970 + 1;			/**< Palm Pilot time offset from 1904 */
		public static final int DATE_HEURISTIC  = DATE_1904 + 1;	/**< Check to determine offset */
	
	/**
	 * Writes the supplied database to an outputstream
	 * @param os The output stream to write the PDB file
	 * @param database The handheld database to be written
	 */
	public void writeDatabase(OutputStream os, Database database)
		throws IOException, DatabaseException
	{
		DBInfo dbInfo = database.getDBInfo();
		_writeDatabase(os, dbInfo, database);
	}
	
	/**
	 * Writes the supplied database to file. It is written to an outputstream
	 * and not a file description.
	 * @param os The output stream to write the PDB file
	 * @param dbInfo Information about the database file to be written
	 * @param database The handheld database to be written
	 */
	static void _writeDatabase(OutputStream os, DBInfo dbInfo, Database database)
		throws IOException, DatabaseException
	{
		Block app_block = database.getAppBlock();
		int record_count = database.getRecordCount();
		// Example: a record database with 3 records puts the app block at 78 + 3 * 8 + 2 = 104;
		// resource entries take 10 bytes each instead of 8.
		int append_offset = PDB_HEADER_SIZE
			+ record_count * (dbInfo.isResource() ? 10 : 8)
			+ 2; // Important that we leave a two byte filler between the
		     // offsets and the app_block
		int app_block_offset = (app_block == null) ? 0 : append_offset;
		byte[] app_block_buffer = (app_block == null)
			? null
			: app_block.pack();
		append_offset += ((app_block == null) ? 0 : app_block_buffer.length);
		int next_rec_list = 0;

		byte[] header = new byte[PDB_HEADER_SIZE];

		PackUtils.setZeroTermString(header, 0, dbInfo.getName());
		PackUtils.setShort(header, 32, dbInfo.getFlags());
		PackUtils.setShort(header, 34,  dbInfo.getVersion());
		// Java milliseconds since 1970 become seconds since 1904, truncated to 32 bits.
		PackUtils.setLong(header, 36, (int)(
			((dbInfo.getCreationDate().getTime() + TIME_DELTA) / 1000)));
		PackUtils.setLong(header, 40, (int)(
			((dbInfo.getModificationDate().getTime() + TIME_DELTA) / 1000)));
		PackUtils.setLong(header, 44, 0); /* Backup date not supported yet */
		PackUtils.setLong(header, 48, 0); /* Modification number */
		PackUtils.setLong(header, 52, app_block_offset);
		PackUtils.setLong(header, 56, 0); /* No sort block */
		PackUtils.setLong(header, 60, dbInfo.getType().getInt());
		PackUtils.setLong(header, 64, dbInfo.getCreator().getInt());
		PackUtils.setLong(header, 68, 0); /* Unique ID Seed not supported yet */
		PackUtils.setLong(header, 72, next_rec_list);
		PackUtils.setShort(header, 76, record_count);

		byte[] rec_list = new byte[record_count * (dbInfo.isResource() ? 10 : 8)];
		byte[][] rec_list2 = new byte[record_count][];

		if (dbInfo.isResource()) {

			for (int i = 0; i < record_count; i++) {
				Resource resource = database.getResource(i);
				
				PackUtils.setLong(rec_list, i * 10, resource.getType().getInt());
				PackUtils.setShort(rec_list, i * 10 + 4, resource.getID());
				// Each entry points at the running offset, so data blocks must be written in the
				// same order as the entries.
				PackUtils.setLong(rec_list, i * 10 + 6, append_offset);
				rec_list2[i] = resource.pack();
				append_offset += rec_list2[i].length;
			}

		} else {

			for (int i = 0; i < record_count; i++) {
				Record record = database.getRecord(i);

				PackUtils.setLong(rec_list, i * 8, append_offset);
				// Flags and category are combined by addition, so their bits are expected not to
				// overlap.
				rec_list[i * 8 + 4] = (byte)(record.getFlags() + record.getCategory());
				/* NEED TO GET RECORD ID IN ITEM!!!! */
				rec_list[i * 8 + 5] = 0;
				rec_list[i * 8 + 6] = 0;
				rec_list[i * 8 + 7] = 0;
				rec_list2[i] = record.pack();
				append_offset += rec_list2[i].length;
			}

		}

		BufferedOutputStream bos = new BufferedOutputStream(os);

		bos.write(header);
		bos.write(rec_list);
		bos.write(0);  /* The reserved filer */
		bos.write(0);

		if (app_block_buffer != null)
			bos.write(app_block_buffer);

		for (int i = 0; i < record_count; i++)
			bos.write(rec_list2[i]);

		// Closing the buffered stream also closes the caller's stream.
		bos.close();
	}

	/**
	 * Reads a database from an InputStream
	 * @param is The InputStream to read the prc file
	 * @param useDate The date offset mode (DATE_1970, DATE_1904 or
	 *                DATE_HEURISTIC) used in the file.
	 * @param database A handheld database to load
	 */
	public void readDatabase(InputStream is, int useDate, Database database)
		throws IOException, DatabaseException
	{
		byte[] fileData = _readFile(new BufferedInputStream(is));
		DBInfo dbInfo   = _readDBInfo(fileData, useDate);
		_readDatabase(fileData, dbInfo, database);
	}
	
	/**
	 * Reads a database from an InputStream
	 * @param is The InputStream to read the PRC file
	 * @param database A handheld database to load
	 */
	public void readDatabase(InputStream is, Database database)
		throws IOException, DatabaseException
	{
		readDatabase(is, DATE_HEURISTIC, database);
	}

	/**
	 * Reads database info from a buffer of PRC file data. Obviously, the whole
	 * file should be read into this buffer before calling this method, so it
	 * doesn't know anything about actual reading of files.
	 * @param fileData The buffer of file data to be read
	 * @param prefDate This date format to be used if a date heuristic is not
	 *                 used
	 */
	static DBInfo _readDBInfo(byte[] fileData, int prefDate)
	{
		String name  = PackUtils.getZeroTermString(fileData, 0, null);
		int flags    = PackUtils.getShort(fileData, 32);
		int version  = PackUtils.getShort(fileData, 34);
		int uniqueId = PackUtils.getLong(fileData, 48);
		Date creationTime = null;
		Date modificationTime = null;
		Date backupTime = null;
		long now = System.currentTimeMillis();
		// Built as an unsigned 32-bit value so dates past 2^31 seconds do not turn negative.
		long rawTime = (((long)(fileData[36] & 255)) << 24)
			+ (((long)(fileData[37] & 255)) << 16)
			+ (((long)(fileData[38] & 255)) << 8)
			+ (((long)(fileData[39] & 255)));
		rawTime *= 1000;
		long timeDelta = 0;

		switch (prefDate) {

		case DATE_1970:
			timeDelta = 0;
			break;

		case DATE_1904:
			timeDelta = TIME_DELTA;
			break;

		case DATE_HEURISTIC:
			
			// A raw value after now cannot be a 1970-based time, so it is taken as 1904-based.
			if (rawTime > now)
				timeDelta = TIME_DELTA;
			else
				timeDelta = 0;
			break;

		default:
			break;
		}

		// A zero date field stays null rather than becoming the epoch.
		if (rawTime != 0)
			creationTime = new Date(rawTime - timeDelta);
		rawTime = (((long)(fileData[40] & 255)) << 24)
			+ (((long)(fileData[41] & 255)) << 16)
			+ (((long)(fileData[42] & 255)) << 8)
			+ (((long)(fileData[43] & 255)));
		rawTime *= 1000;
		if (rawTime != 0)
			modificationTime = new Date(rawTime - timeDelta);
		rawTime = (((long)(fileData[44] & 255)) << 24)
			+ (((long)(fileData[45] & 255)) << 16)
			+ (((long)(fileData[46] & 255)) << 8)
			+ (((long)(fileData[47] & 255)));
		rawTime *= 1000;
		if (rawTime != 0)
			backupTime = new Date(rawTime - timeDelta);

		Char4 type    = new Char4(PackUtils.getLong(fileData, 60));
		Char4 creator = new Char4(PackUtils.getLong(fileData, 64));

		return new DBInfo(name, type, creator, flags, 0, version, uniqueId,
		                  65535, 0, creationTime, modificationTime, backupTime);
	}

	/**
	 * Reads all of the data contained in a PRC file into a byte buffer.
	 * @param is The InputStream to read the file
	 * @return The contents of the database file
	 */
	static byte[] _readFile(InputStream is)
		throws IOException
	{
		byte[] buffer = new byte[1024];
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int size = 0;

		while ((size = is.read(buffer)) != -1) {
			baos.write(buffer, 0, size);
		}

		// Anything shorter than the 78-byte header cannot be parsed at all.
		if (baos.size() < PDB_HEADER_SIZE)
			throw new IOException("Premature end of file");

		return baos.toByteArray();
	}

	/**
	 * Reads a database from a byte buffer which contains the contents of a full
	 * PDB or PRC file. This method converts the file data in the buffer to a
	 * form suitable for the globally defined database format. 
	 * @param fileData The data of the database file in a buffer
	 * @param dbInfo Information about the database
	 * @param database The database to be filled
	 */
	static void _readDatabase(byte[] fileData, DBInfo dbInfo, Database database)
		throws DatabaseException
	{
		AppBlock appBlock = _readAppBlock(fileData, dbInfo, database);

		if (appBlock != null)
			database.setAppBlock(appBlock);

		int recordCount = PackUtils.getShort(fileData, 76);		

		// All record or resource entries must lie inside the buffer before any is read.
		if (recordCount > 0)
			_checkRange(fileData, PDB_HEADER_SIZE,
			            recordCount * (dbInfo.isResource() ? 10 : 8));
		
		if (dbInfo.isResource()) {
			
			database.deleteAllResources();
			
			int type, id;
			int offset;
			
			for (int i = 0; i < recordCount; i++) {
				
				int ri = PDB_HEADER_SIZE + i * 10;

				type = PackUtils.getLong(fileData, ri);
				id   = PackUtils.getShort(fileData, ri + 4);
				offset = PackUtils.getLong(fileData, ri + 6);

				int len;
				
				if (i != (recordCount - 1)) {

					// A resource's length is the next entry's offset minus its own; the next
					// offset is 10 bytes on, at ri + 16 counting from this entry's start.
					len = PackUtils.getLong(fileData, ri + 16) - offset;
				} else {

					// The last block runs to the end of the file.
					len = fileData.length - offset;
				}

				// Zero-length resources are skipped, so resource indices may have gaps.
				if (len != 0) {

					_checkRange(fileData, offset, len);

					byte[] data = new byte[len];

					System.arraycopy(fileData, offset, data, 0, len);

					database.putResource(database.createResource(
						data, new Char4(type), id, i));
				}
			}
		} else {

			database.deleteAllRecords();
			
			int len, offset;
			int recordInfo;
			
			for (int i = 0; i < recordCount; i++) {

				int ri = PDB_HEADER_SIZE + i * 8;

				offset = PackUtils.getLong(fileData, ri);
				if (i != (recordCount - 1)) {

					len = PackUtils.getLong(fileData, ri + 8) - offset;
				} else {

					len = fileData.length - offset;
				}
				
				// The attribute byte is stored as both flags and, via its low four bits, the
				// category.
				recordInfo = fileData[ri + 4] & 255;
				
				_checkRange(fileData, offset, len);

				byte[] data = new byte[len];

				System.arraycopy(fileData, offset, data, 0, len);

				Record record = database.createRecord();

				record.unpack(data);
				record.setFlags(recordInfo);
				record.setCategory(recordInfo & 15);
				database.putRecord(record);
			}

		}
	}

	/**
	 * Reads and unpacks an application information block from a byte buffer
	 * which contains the contents of a full PDB or PRC file. 
	 * @param fileData The data of the database file in a buffer
	 * @param dbInfo Information about the database
	 * @param database The database where the AppBlock should be created
	 * @return An application information block object
	 */
	private static AppBlock _readAppBlock(byte[] fileData, DBInfo dbInfo, Database database)
	{
		int offset = PackUtils.getLong(fileData, 52);

		if (offset == 0)
			return null;

		int nextOffset = PackUtils.getLong(fileData, 56);
		int len;
		
		// Without a sort block the app block ends where the first entry's data begins.
		if (nextOffset != 0) {

			len = nextOffset - offset;
		
		} else {

			int entryOffset = dbInfo.isResource()
				? PDB_HEADER_SIZE + 6
				: PDB_HEADER_SIZE;
			_checkRange(fileData, entryOffset, 4);
			len = PackUtils.getLong(fileData, entryOffset) - offset;
		}
				
		_checkRange(fileData, offset, len);

		byte[] data = new byte[len];

		System.arraycopy(fileData, offset, data, 0, len);

		AppBlock appBlock = database.createAppBlock();

		appBlock.unpack(data);
		return appBlock;
	}

	/**
	 * Verifies that a region given by an offset and a length lies within the
	 * file data buffer.
	 * @param fileData The data of the database file in a buffer
	 * @param offset The start of the region
	 * @param len The length of the region
	 */
	private static void _checkRange(byte[] fileData, int offset, int len)
	{
		// Written as offset > length - len so the sum offset + len cannot overflow an int.
		if (offset < 0 || len < 0 || offset > fileData.length - len)
			throw new IndexOutOfBoundsException(
				"Invalid offset or length in database file");
	}
}
