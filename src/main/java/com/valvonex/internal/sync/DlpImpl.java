package com.valvonex.internal.sync;

import com.valvonex.device.CardInfo;
import com.valvonex.device.NetSyncInfo;
import com.valvonex.device.StorageInfo;
import com.valvonex.device.SysInfo;
import com.valvonex.device.UserInfo;
import com.valvonex.internal.core.constants;
import com.valvonex.storage.AppBlock;
import com.valvonex.storage.Char4;
import com.valvonex.storage.DBInfo;
import com.valvonex.storage.DatabaseImpl;
import com.valvonex.storage.NoCreatorException;
import com.valvonex.storage.Pref;
import com.valvonex.storage.Record;
import com.valvonex.storage.RecordID;
import com.valvonex.storage.Resource;
import com.valvonex.storage.SortBlock;
import com.valvonex.sync.CancelSyncException;
import com.valvonex.sync.DlpException;
import com.valvonex.sync.RPCParam;
import com.valvonex.sync.Socket;
import com.valvonex.util.Index;
import com.valvonex.util.PackUtils;
import com.valvonex.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
	Thin wrapper around the Desktop Link Protocol commands. Each public method packs its arguments,
	sends one DLP request to the device and unpacks the response.
*/
public final class DlpImpl {
	
    // Private fields
    private final InputStream _in;
    private final OutputStream _out;
    private final int _version;

    // Internal constants
    private static final int DLP_BUF_SIZE = 65535; 
    private static final int FIRSTARGID = 0x20;
    
    // ---------------------------------------------------------------------------    
    //                      PUBLIC DLP LEVEL API METHODS
    // ---------------------------------------------------------------------------
    
    /**
    	Attempt to open a database on the device. This MUST be done before most other commands will work.
    	
    	@param name    	the name of the database to open on the device.
    	@param cardNo
    	@param mode    	the mode (i.e. read only), in which to open the database.
    	@return the "handle" of the opened database.
    	@throws DlpException
	*/
	public int openDB(String name, int cardNo, int mode) throws DlpException {		
        // Three extra bytes: mode, card number and the string's terminating zero; the name is
        // written one byte per character, so its length in chars must equal its encoded length.
        byte[] argv = new byte[name.length() + 3];
        argv[0] = (byte) mode;
        argv[1] = (byte) cardNo;
        PackUtils.setZeroTermString(argv, 2, name);
        // The reply's first byte is the handle; it is masked to 0-255 because Java bytes are
        // signed.
        byte[] resp = _dlp_exec(23, FIRSTARGID, argv);
        _expect(resp, 1);
        return resp[0] & 0xFF;
	}
	
    	/**
    	Attempt to close a database on the device
    	
    	@param handle          the handle of the database to close.
    	@throws DlpException
	*/
	public void closeDB(int handle) throws DlpException {		
        byte[] argv = new byte[1];
        argv[0] = (byte) handle;
        _dlp_exec(25, FIRSTARGID, argv);
	}
	
	/**
	Create a new database on the handheld.
	
	The flags parameter has some bits you can set. The version parameter should be the desired major version number.
	
	@param name         the name of the new database.
	@param creator      4 character creator type.
	@param type         4 character database type.
	@param flags        flags to govern the treatment of the newly created database.
	@param version      the major version code to assign to the new database.
	@param modnum       the value written after the version.
	@return the first byte of the device response (the handle of the new database).
	@throws DlpException
	*/
	public int createDB(String name, Char4 creator, Char4 type, int flags, int version, int modnum) throws DlpException {		
        // 15 bytes of fixed fields and terminator: creator (4), type (4), flags (1), a zero byte
        // (1), version (2), modnum (2), then the name from offset 14 plus its zero.
        byte[] argv = new byte[name.length() + 15];
        PackUtils.setLong(argv, 0, creator.getInt());
        PackUtils.setLong(argv, 4, type.getInt());
        argv[8] = (byte) flags;
        argv[9] = 0;
        PackUtils.setShort(argv, 10, version);
        PackUtils.setShort(argv, 12, modnum);
        PackUtils.setZeroTermString(argv, 14, name);
        byte[] resp = _dlp_exec(24, FIRSTARGID, argv);
        _expect(resp, 1);
        return resp[0] & 0xFF;
	}

	/**
		Attempt to delete the specified database from the device. A database that is not found is ignored.
	
		@param name           the name of the database to delete on the device.
		@param cardNo    
		@throws DlpException
	*/
	public void deleteDB(String name, int cardNo) throws DlpException {		
        byte[] argv = new byte[name.length() + 3];
        argv[0] = (byte) cardNo;
        argv[1] = 0;
        PackUtils.setZeroTermString(argv, 2, name);
        try {
            _dlp_exec(26, FIRSTARGID, argv);
        } catch (DlpException e) {
            // Code 5 is the not-found reply in this class; every other error still propagates.
            if (e.getCode() != 5) {
                throw e;
            } 	// else ignore...
        }
	}

	/**
		Cleans up a database by deleting all records that are marked deleted or archived.
		
		@param handle          the handle of the database to clean up.
		@throws DlpException
	 */
	public void cleanUpDatabase(int handle) throws DlpException {
        byte[] argv = new byte[1];
        argv[0] = (byte) handle;
        _dlp_exec(38, FIRSTARGID, argv);
	}

	/**
		Resets the "Other Sync" flags of all the records
	
		@param handle          the handle of the database to reset
		@throws DlpException
	*/
	public void resetSyncFlags(int handle) throws DlpException {
        byte[] argv = new byte[1];
        argv[0] = (byte) handle;
        _dlp_exec(39, FIRSTARGID, argv);
	}
	
	/**
	   Calls the low level readDBList function starting at the given index.
	   Returns null if the next database could not be found.
	   
	   @param index
	   @param cardNo
	   @param flags           one or more of the flags dlpDBListRAM, dlpDBListROM,
	                          dlpDBListMultiple, and dlpDBListLatest.
	   @return DBInfo         of the next matching database on the handheld.
	   @throws DlpException
	*/    
    public DBInfo readDBList(int index, int cardNo, int flags) throws DlpException {
        byte[] argv = new byte[4];
        argv[0] = (byte) flags;
        argv[1] = (byte) cardNo;
        PackUtils.setShort(argv, 2, index);
        byte[] resp = null;
        try {
            resp = _dlp_exec(22, FIRSTARGID, argv);
        } catch (DlpException e) { 
            // Code 5 ends a listing: callers loop until null, stepping the index past each
            // database found.
            if (e.getCode() == 5) 
                return null;
            else throw e;
        }
        // The DBInfo struct starts 4 bytes into the reply, and _extractDBInfo reads up to offset
        // 44 relative to that start.
        _expect(resp, 0x30);
        return _extractDBInfo(resp, 4, cardNo);
	}
	
	/**
		Reads the open database information for the given handle.
		
		@param handle          the handle of the open database
		@return the 16-bit value returned by the device.
		@throws DlpException
	*/		
	public int readOpenDBInfo(int handle) throws DlpException {
        byte[] argv = new byte[1];
        argv[0] = (byte) handle;
        byte[] resp = _dlp_exec(43, FIRSTARGID, argv);
        _expect(resp, 2);
        return PackUtils.getShort(resp, 0);
     }

	/**
		Retrieves a list of the record ids for the database represented by the handle.
			
		@param handle	      the database handle to work with
		@param by_category	  if true, ids from records match the category passed next, otherwise parameter ignored but still must be included.
		@param category	      the category number for selecting records, or parameter ignored but still must be included.
		@param max_items      the maximum number of items to return.
		@return an array of RecordIDs, empty if no records found.
		@throws DlpException
	*/
	public RecordID[] readRecordIDList(int handle, boolean by_category, int category, int max_items) throws DlpException {
		byte[] argv = new byte[6];
		argv[0] = (byte) handle;
		argv[1] = (byte) (by_category ? 0x80 : 0x00);
		PackUtils.setShort(argv, 2, category);
		PackUtils.setShort(argv, 4, max_items);
		byte[] resp = _dlp_exec(49, FIRSTARGID, argv);
		_expect(resp, 2);
		// The first word is the count of ids, each 4 bytes, so the reply must hold 2 + 4 per id;
		// e.g. 3 ids need 14 bytes.
		int len = (int) PackUtils.getShort(resp, 0);
		_expect(resp, 2 + len * 4);
		RecordID[] retval = new RecordID[len];
		for (int i = 0; i<len; i++)	// retrieve record ids limiting by the device response.
			retval[i] = new RecordID(PackUtils.getLong(resp, 2 + (i * 4)));
		return retval;
	}

	/**
		Moves records from one category to another.
		
		@param handle	      the database handle to work with
		@param sourceCat	      the category to move from.
		@param destCat          the category to move to.
		@throws DlpException
	*/
	public void moveCategory(int handle, int sourceCat, int destCat) throws DlpException {
		byte []argv = new byte[4];
		argv[0] = (byte) handle;
		argv[1] = (byte) sourceCat;
		argv[2] = (byte) destCat;
		argv[3] = 0;
		_dlp_exec(44, FIRSTARGID, argv);
	}
	
	/**
		Return the information for a database that matches the handle
		
		@param handle          the database handle to work with
		@throws DlpException
	*/	
	public DBInfo findDBByOpenHandle(int handle) throws DlpException {
		// The handle lookup needs protocol 1.2 or later; older devices get DlpException(13)
		// instead of a request.
		if (_version >= 0x0102) {
			byte[] argv = new byte[2];
			argv[0] = (byte) 0x80;
			argv[1] = (byte) handle;
			// This call uses argument id 0x21, unlike the name search that sends the same function
			// with FIRSTARGID; the 0x80 flag byte comes first in both.
			byte[] resp = _dlp_exec(57, 0x21, argv);
			_expect(resp, 54);
			// The reply's first byte gives the card number here; the DBInfo struct starts at
			// offset 10, and 54 bytes cover it up to the start of its name.
			return _extractDBInfo(resp, 10, resp[0] & 0xFF);
		} else
			throw new DlpException(13);
	}

	/**
		Return the information for a database by name
		
		@param cardNumber      the card number the database is located on
		@param dbName          the database name to search for
		@throws DlpException
	* */
	public DBInfo findDBByName(int cardNumber, String dbName) throws DlpException {
		// Devices older than 1.2 have no find call, so the name is searched by walking the RAM
		// list and then the ROM list.
		if (_version >= 0x0102) {
			byte[] argv = new byte[2 + dbName.length() + 1];
			argv[0] = (byte) 0x80;
			argv[1] = (byte) cardNumber;
			PackUtils.setZeroTermString(argv, 2, dbName);
			byte[] resp = _dlp_exec(57, FIRSTARGID, argv);
			_expect(resp, 54);
			return _extractDBInfo(resp, 10, cardNumber);
		}
		/* 
		Do our own search: RAM first, ROM last */
        int index = 0;
		while (true) {
			DBInfo dbInfo = readDBList(index, cardNumber, constants.dlpDBListRAM);
			if (null == dbInfo)
				break;
			if (dbInfo.getName().equals(dbName))
				return dbInfo;
			// The next search starts past the index the device reported, not past the requested
			// one, so gaps in the listing are skipped.
			index = dbInfo.getIndex() + 1;
		}
        index = 0;
		while (true) {
			DBInfo dbInfo = readDBList(index, cardNumber, constants.dlpDBListROM);
			if (null == dbInfo)
				return null;	// nothing found in ROM or RAM
			if (dbInfo.getName().equals(dbName))
				return dbInfo;
			index = dbInfo.getIndex() + 1;
		}
	}

	/**
		Reads a record out of the database.
		
		@param handle          the handle of the database to read from,            
		@param index           the index of the record.
		@return the record or null if not found.
		@throws DlpException
	*/		
	public Record readRecordByIndex(int handle, int index, DatabaseImpl db) throws DlpException {
        byte[] argv = new byte[8];
        argv[0] = (byte) handle;
        argv[1] = 0;
        PackUtils.setShort(argv, 2, index);
        PackUtils.setShort(argv, 4, 0);	// record offset
        // Offset 0 and length 0xFFFF ask for the whole record in one reply.
        PackUtils.setShort(argv, 6, 0xFFFF);	// all in one go
        byte[] resp = null;
        try {
            // Reading by index uses argument id 0x21; reading by id sends the same function with
            // FIRSTARGID, which is how the device tells them apart.
            resp = _dlp_exec(32, 0x21, argv);
        } catch (DlpException e) { 
            if (e.getCode() == 5)
                return null;
            else
                throw e;
        }        
        return _unpackRecord(resp, db);		
	}
	
	/**
		Reads a record out of the database.
		
		@param handle          the handle of the database to read from,            
		@param id           the id of the record.
		@return the record or null if not found.
		@throws DlpException
	*/	
	public Record readRecordByID(int handle, RecordID id, DatabaseImpl db) throws DlpException {
        byte[] argv = new byte[10];
        argv[0] = (byte) handle;
        argv[1] = 0;
        PackUtils.setLong(argv, 2, id.getID());
        PackUtils.setShort(argv, 6, 0);	// record offset
        PackUtils.setShort(argv, 8, 0xFFFF);	// all in one go
        byte[] resp = null;
        try {
            resp = _dlp_exec(32, FIRSTARGID, argv);
        } catch (DlpException e) { 
            if (e.getCode() == 5)
                return null;
            else
                throw e;
        }
        return _unpackRecord(resp, db);
	}

	/**
		Return the next modified record.
	
		@param handle          the handle of the database to read from,            
		@return the record or null if not found.
		@throws DlpException
	*/	
	public Record readNextModifiedRec(int handle, DatabaseImpl db) throws DlpException {
		byte[] argv = new byte[1];
		argv[0] = (byte) handle;
		byte[] resp = null;
		try {
			resp = _dlp_exec(31, FIRSTARGID, argv);
		} catch (DlpException e) { 
			if (e.getCode() == 5)
				return null;
			else
				throw e;
		}
		return _unpackRecord(resp, db);
	}

	/**
		Get the next record in a specific category
		
		@param handle          the handle of the database to read from
		@param category        the category of the next record to return         
		@return the record or null if not found.
		@throws DlpException
	*/		
	public Record readNextRecInCategory(int handle, int category, DatabaseImpl db) throws DlpException {
		byte[] argv = new byte[2];
		argv[0] = (byte) handle;
		argv[1] = (byte) category;
		byte[] resp = null;
		try {
			resp = _dlp_exec(50, FIRSTARGID, argv);
		} catch (DlpException e) { 
			if (e.getCode() == 5)
				return null;
			else
				throw e;
		}
		return _unpackRecord(resp, db);
	}
	
	/**
		Similar to readNextRecInCategory, but only reads records marked as modified or deleted.
		 	
		@param handle          the handle of the database to read from
		@param category        the category of the next record to return       
		@return the record or null if not found.
		@throws DlpException
	*/		
	public Record readNextModifiedRecInCategory(int handle, int category, DatabaseImpl db) throws DlpException {
		byte[] argv = new byte[2];
		argv[0] = (byte) handle;
		argv[1] = (byte) category;
		byte[] resp = null;
		try {
			resp = _dlp_exec(51, FIRSTARGID, argv);
		} catch (DlpException e) { 
			if (e.getCode() == 5)
				return null;
			else
				throw e;
		}
		return _unpackRecord(resp, db);
	}

	/**
	Reset the record index. The next record will wind up at 0 when this function is called.
	 
	@param handle          the handle of the database to read from         
	@throws DlpException
	*/		
	public void resetRecordIndex(int handle) throws DlpException {
		byte[] argv = new byte[1];
		argv[0] = (byte) handle;
		_dlp_exec(48, FIRSTARGID, argv);
	}

	/**
		Write a record to the database
		
		@param handle      the handle of the database to write to
		@param rec         the record to write         
		@throws DlpException
	*/		
	public void writeRecord(int handle, Record rec) throws DlpException {
		byte[] recData = rec.pack();
		// 8 header bytes precede the packed data: handle, a zero byte, the 32-bit id, flags and
		// category.
		byte[] argv = new byte[8 + recData.length];
		argv[0] = (byte) handle;
		argv[1] = 0;
		PackUtils.setLong(argv, 2, rec.getID().getID());
		argv[6] = (byte) rec.getFlags();
		argv[7] = (byte) rec.getCategory();
		System.arraycopy(recData, 0, argv, 8, recData.length);
		byte[] resp = _dlp_exec(33, FIRSTARGID, argv);
		_expect(resp, 4);
		// The device returns the id it stored the record under, which is written back into the
		// caller's RecordID so a new record learns its id.
		rec.getID().setID(PackUtils.getLong(resp, 0));
	}

	/**
		Delete a single record or all records from the database
		
		@param handle         the handle of the database
		@param all            the flags byte selecting which records to delete
		@param id             the id of the record to delete
		@throws DlpException
	*/		
	public void deleteRecord(int handle, int all, int id) throws DlpException {
		byte[] argv = new byte[6];
		argv[0] = (byte) handle;
		argv[1] = (byte) all;
		PackUtils.setLong(argv, 2, id);
		try {
			_dlp_exec(34, FIRSTARGID, argv);
		} catch (DlpException e) {
			if (e.getCode() == 5)
				return;		// not found: nothing to delete
			throw e;
		}
	}

	/**
		Reads a Resource by index from the resource database.
		 
		@param handle          the handle of the database
		@param index           the resource index to read from         
		@return the Resource or null if not found
		@throws DlpException
	*/	
	public Resource readResourceByIndex(int handle, int index, DatabaseImpl db) throws DlpException {
		byte[] argv = new byte[8];
		argv[0] = (byte) handle;
		argv[1] = 0;
		PackUtils.setShort(argv, 2, index);
		PackUtils.setShort(argv, 4, 0);			// resource data offset
		PackUtils.setShort(argv, 6, 0xFFFF);		// send back all resource size
		byte[] resp = null;
		try {
			resp = _dlp_exec(35, FIRSTARGID, argv);
		} catch (DlpException e) { 
			if (e.getCode() == 5)
				return null;
			else
				throw e;
		}
		return _unpackResource(resp, db);
	}

	/**
		Reads a Resource by type and id number from the resource database.
		 
		@param handle          the handle of the database
		@param type            the type of the resource
		@param id              the resource id to read from
		@return the Resource or null if not found
		@throws DlpException
	*/		
	public Resource readResourceByType(int handle, Char4 type, int id, DatabaseImpl db) throws DlpException {
		byte[] argv = new byte[12];
		argv[0] = (byte) handle;
		argv[1] = 0;
		PackUtils.setLong(argv, 2, type.getInt());
		PackUtils.setShort(argv, 6, id);
		PackUtils.setShort(argv, 8, 0);		// resource data offset
		PackUtils.setShort(argv, 10, 0xFFFF);	// send back all resource size
		byte[] resp = null;
		try {
			// Reading by type and id uses argument id 0x21, reading by index uses FIRSTARGID with
			// the same function.
			resp = _dlp_exec(35, 0x21, argv);
		} catch (DlpException e) { 
			if (e.getCode() == 5)
				return null;
			else
				throw e;
		}
		return _unpackResource(resp, db);
	}

	/**
		Writes a Resource to the resource database.
		 
		@param handle          the handle of the database
		@param resource        the Resource to write         
		@throws DlpException
	*/	
	public void writeResource(int handle, Resource resource) throws DlpException {
		byte[] data = resource.pack();
		byte[] argv = new byte[10 + data.length];
		argv[0] = (byte) handle;
		argv[1] = 0;
		PackUtils.setLong(argv, 2, resource.getType().getInt());
		PackUtils.setShort(argv, 6, resource.getID());
		PackUtils.setShort(argv, 8, data.length);
		System.arraycopy(data, 0, argv, 10, data.length);
		_dlp_exec(36, FIRSTARGID, argv);
	}

	/**
		Delete a single resource or all resources from the database
		
		@param handle         the handle of the resource database
		@param all            delete all resources if true
		@param type           the type of the resource (only needed if all is false)
		@param id             the id of the resource (only needed if all is false)
		@throws DlpException
	*/		
	public void deleteResource(int handle, boolean all, Char4 type, int id) throws DlpException {
		byte[] argv = new byte[8];
		argv[0] = (byte) handle;
		argv[1] = (byte) (all ? 0x80 : 0x00);
		// When all is set, type and id stay zero and the 0x80 flag selects every resource.
		if (!all) {
			PackUtils.setLong(argv, 2, type.getInt());
			PackUtils.setShort(argv, 6, id);
		}
		_dlp_exec(37, FIRSTARGID, argv);
	}

	/**
		Gets a preference from the pilot
		
		@param creator          4 character creator ID
		@param id               preference id to look for
		@param backed_up        true if the backed up preference is wanted
		@return the Pref, or null if not found.
		
		@throws DlpException
		@throws NoCreatorException if creator is null
	*/	
	public Pref readAppPreference(Char4 creator, int id, boolean backed_up, DatabaseImpl db) throws DlpException, NoCreatorException {
		// a creator is required
		if (null == creator)
		throw new NoCreatorException();
		byte[] argv = new byte[10];
		PackUtils.setLong(argv, 0, creator.getInt());
		PackUtils.setShort(argv, 4, id);
		PackUtils.setShort(argv, 6, 0xFFFF);	// send back all data
		argv[8] = (byte) (backed_up ? 0x80 : 0x00);
		argv[9] = 0;
	   byte[] resp = null;
	   try {
		   resp = _dlp_exec(52, FIRSTARGID, argv);
	   } catch (DlpException e) { 
		   if (e.getCode() == 5)
			   return null;
		   else
			   throw e;
	   }
	   _expect(resp, 6);
	   int version = PackUtils.getShort(resp, 0);
	   int prefLen = PackUtils.getShort(resp, 2);
	   int actLen = PackUtils.getShort(resp, 4);
	   // The preference is used only when the reported size matches the size returned, which the
	   // sent length of 0xFFFF leaves to the device.
	   if (prefLen != actLen)
		   throw new DlpException("DlpImpl.readAppPreference: Size mismatch!");
	   _expect(resp, 6 + prefLen);
	   byte[] data = new byte[prefLen];
	   System.arraycopy(resp, 6, data, 0, prefLen);
	   Pref pref = db.createPref(data, id, version, backed_up);
	   return pref;
	}

	/**
		Writes a Pilot Preference out to the Device.
		 
		@param pref             the Pref to write
		@throws DlpException
	*/	
	public void writeAppPreference(Pref pref) throws DlpException {
		byte[] data = pref.pack();
		byte[] argv = new byte[12 + data.length];
		PackUtils.setLong(argv, 0, pref.creator.getInt());
		PackUtils.setShort(argv, 4, pref.id);
		PackUtils.setShort(argv, 6, pref.version);
		PackUtils.setShort(argv, 8, data.length);
		argv[10] = (byte) (pref.backed_up ? 0x80 : 0x00);
		argv[11] = 0;
		System.arraycopy(data, 0, argv, 12, data.length);		
		_dlp_exec(53, FIRSTARGID, argv);
	}

	/**
		Reads the AppBlock out of the device database
		
		@param handle          the handle of the database
		@see AppBlock
		@return the AppBlock, or null if not found.
		@throws DlpException
	*/	
	public AppBlock readAppBlock(int handle, DatabaseImpl db) throws DlpException {
		byte[] argv = new byte[6];
		argv[0] = (byte) handle;
		argv[1] = 0;
		PackUtils.setShort(argv, 2, 0);	// AppBlock offset
		PackUtils.setShort(argv, 4, 0xFFFF);	// size of app block
		byte[] resp = null;
		try {
			resp = _dlp_exec(27, FIRSTARGID, argv);
		} catch (DlpException e) { 
			if (e.getCode() == 5)
				return null;
			else
				throw e;
		}
		_expect(resp, 2);
		// The first two reply bytes are a length word; the rest of the reply is taken as the block
		// data.
		byte[] appData = new byte[resp.length-2];
		System.arraycopy(resp, 2, appData, 0, appData.length);
		return db.createAppBlock(appData);
	}
	
	/**
		Writes the AppBlock Information to the device
		@see AppBlock
		
		@param handle          the handle of the database
		@param appBlock        the AppBlock class containing the data.
		@throws DlpException
	*/	
	public void writeAppBlock(int handle, AppBlock appBlock) throws DlpException {
		byte[] data = appBlock.pack();
		byte[] argv = new byte[4 + data.length];
		argv[0] = (byte) handle;
		argv[1] = 0;
		PackUtils.setShort(argv, 2, data.length);
		System.arraycopy(data, 0, argv, 4, data.length);
		_dlp_exec(28, FIRSTARGID, argv);
	}
	
	/**
		Reads the sort block out of the handheld device database.
		@see SortBlock
		
		@param handle          the handle of the database
		@return the SortBlock from the device, or null if not found.
		@throws DlpException
	*/	
	public SortBlock readSortBlock(int handle, DatabaseImpl db) throws DlpException {
		byte[] argv = new byte[6];
		argv[0] = (byte) handle;
		argv[1] = 0;
		PackUtils.setShort(argv, 2, 0);		// Sort block offset
		PackUtils.setShort(argv, 4, 0xFFFF);	// Sort block size
		byte[] resp = null;
		try {
			resp = _dlp_exec(29, FIRSTARGID, argv);
		} catch (DlpException e) { 
			if (e.getCode() == 5)
				return null;
			else
				throw e;
		}
		_expect(resp, 2);
		byte[] sortData = new byte[resp.length-2];
		System.arraycopy(resp, 2, sortData, 0, sortData.length);
		SortBlock sortBlock = db.createSortBlock(sortData);
		return sortBlock;		
	}

	/**
		Write a Sort Block to the database
		
		@param handle          the handle of the database
		@param sortInfo        the SortBlock to be written         
		@throws DlpException
	*/	
	public void writeSortBlock(int handle, SortBlock sortInfo) throws DlpException {
		byte[] data = sortInfo.pack();
		byte[] argv = new byte[4 + data.length];
		argv[0] = (byte) handle;
		argv[1] = 0;
		PackUtils.setShort(argv, 2, data.length);	
		System.arraycopy(data, 0, argv, 4, data.length);
		_dlp_exec(30, FIRSTARGID, argv);
	}

	/**
	   Returns the value of a feature number
		
		@param creator         the 4 char creator of the feature.
		@param number          the feature number to return
		@return int the feature of number.
		@throws DlpException
		@throws NoCreatorException if creator is null
	*/
    public int readFeature(Char4 creator, int number) throws DlpException, NoCreatorException {
        // a creator is required
        if (null == creator)
            throw new NoCreatorException();
        byte[] argv = new byte[6];
        PackUtils.setLong(argv, 0, creator.getInt());
        PackUtils.setShort(argv, 4, number);
        byte[] resp = _dlp_exec(56, FIRSTARGID, argv);
        _expect(resp, 4);
        return (int) PackUtils.getLong(resp, 0);
    }
	
	/**
	   Reads the primary system information from the handheld device.
	
		@return SysInfo the SysInfo from the device.
		@throws DlpException
	 */
    public SysInfo readSysInfo() throws DlpException {
        // Devices at protocol 1.2 or later are asked for the extended form, which also reports
        // record size and sync abilities.
        if (_version >= 0x0102)
            return readSysInfoVer();
            
        byte[] resp = _dlp_exec(18, 0x00, null);
        _expect(resp, 14);
        int romVersion = PackUtils.getLong(resp, 0);
        int locale = PackUtils.getLong(resp, 4);
        int prodID_size = ((int) resp[9]) & 0xFF;
        int dlpMinor = PackUtils.getLong(resp, 10);
        return new SysInfo(romVersion, locale, dlpMinor);
    }

	/**
	   Reads the extended system information from the handheld device.
	   
		@return SysInfo the SysInfo from the device.
		@throws DlpException
	*/
    public SysInfo readSysInfoVer() throws DlpException {
        byte[] argv = new byte[4];
        // The two words select which blocks to return; the reply carries one argument per block,
        // checked at 14 and 12 bytes.
        PackUtils.setShort(argv, 0, 0x0001);
        PackUtils.setShort(argv, 2, 0x0002);
        byte[][] resp = _dlp_multi_exec(18, FIRSTARGID, argv);
        _expect(resp[0], 14);
        _expect(resp[1], 12);
        int romVersion = PackUtils.getLong(resp[0], 0);
        int locale = PackUtils.getLong(resp[0], 4);
        int prodID_size = ((int) resp[0][9]) & 0xFF;
        int dlpMinor = PackUtils.getLong(resp[0], 10);
        int maxRecSize = PackUtils.getLong(resp[1], 0);
        int hasNetSync = PackUtils.getLong(resp[1], 4);
        int hasExtDBSlotDrivers = PackUtils.getLong(resp[1], 8);
        return new SysInfo(romVersion, locale, dlpMinor, maxRecSize, hasNetSync, hasExtDBSlotDrivers);
    }
	
	/**
		Returns the date and time on the device
		
		@return java.util.Date on the device.
		@throws DlpException
	 
	*/		
	public Date getSysDateTime() throws DlpException {
		byte[] resp = _dlp_exec(19, 0, null);
		_expect(resp, 8);
		return _getDate(resp, 0);
	}

	/**
	   Sets the time and date on the PDA
	   
		@param date            a java.util.Date
		@throws DlpException
	*/
	public void setSysDateTime(Date date) throws DlpException {
        byte[] argv = new byte[8];
        _setDate(argv, 0, date);
        _dlp_exec(20, FIRSTARGID, argv);
	}

	/**
	   Returns the user information from the Pilot.
	   
	   @return UserInfo from the device, or null if the device has no username.
	   @throws DlpException
	 */
    public UserInfo readUserInfo() throws DlpException {
        byte[] resp = _dlp_exec(16, 0x00, null);
        _expect(resp, 30);

        // no username on the device: nothing more to read
        int usernameLen = ((int) resp[28]) & 0xFF;
        
        if (usernameLen == 0)
            return null;
            
        UserInfo ui = new UserInfo();
        ui.setUserID((int) PackUtils.getLong(resp, 0));
        ui.setViewerID(PackUtils.getLong(resp, 4));
        ui.setLastSyncHost((int) PackUtils.getLong(resp, 8));
        ui.setSuccessfulSyncDate(_getDate(resp, 12));
        ui.setLastSyncDate(_getDate(resp, 20));
        int passwordLen = ((int) resp[29]) & 0xFF;
        // Username and password follow the header back to back, so the password starts at 30 +
        // usernameLen; e.g. lengths 6 and 4 need 40 bytes.
        _expect(resp, 30 + usernameLen + passwordLen);
        String username = PackUtils.getZeroTermString(resp, 30, null);
        ui.setUsername(username);
        byte[] password = new byte[passwordLen];
        System.arraycopy(resp, 30 + usernameLen, password, 0, passwordLen);
        ui.setPassword(password);
        return ui;
    }

	/**
	   Writes the user information to the PDA.
	   
	   @param ui	        the user information to write
	   @throws DlpException
	 */
	public void writeUserInfo(UserInfo ui) throws DlpException {
        String username = ui.getUsername();
        int usernameLen = username.length() + 1;
        byte[] argv = new byte[22 + usernameLen];
        PackUtils.setLong(argv, 0, ui.getUserID());
        PackUtils.setLong(argv, 4, ui.getViewerID());
        PackUtils.setLong(argv, 8, ui.getLastSyncHost());
        _setDate(argv, 12, ui.getLastSyncDate());
        // modify flags

        argv[20] = (byte) 0xF8;
        // The stored length counts the terminating zero; one char is written per byte, so the
        // count is only right for single-byte text.
        argv[21] = (byte) usernameLen;
        PackUtils.setZeroTermString(argv, 22, username);
        _dlp_exec(17, FIRSTARGID, argv);
	}

   /**
	   Returns the Network Synchronization Information from the device.
	   
		@return NetSyncInfo from the device.
		@throws DlpException
	 */
    public NetSyncInfo readNetSyncInfo() throws DlpException {
        byte[] resp = _dlp_exec(54, 0, null);
        _expect(resp, 24);
        boolean lanSync = (resp[0] != (byte) 0x00);
        // Each string length includes its zero, so a length of 1 or less means an empty string and
        // null is kept.
        int hostNameLen = (int) PackUtils.getShort(resp, 18);
        int hostAddressLen = (int) PackUtils.getShort(resp, 20);
        int subnetLen = (int) PackUtils.getShort(resp, 22);
        String hostName = null;
        String hostAddress = null;
        String subnet = null;
        if (hostNameLen > 1)
            hostName = PackUtils.getZeroTermString(resp, 24, null);
        if (hostAddressLen > 1)
            hostAddress = PackUtils.getZeroTermString(resp, 24 + hostNameLen, null);
        if (subnetLen > 1)
            subnet = PackUtils.getZeroTermString(resp, 24 + hostNameLen + hostAddressLen, null);
        return new NetSyncInfo(lanSync, hostName, hostAddress, subnet);
	}	
	
   /**
	   Writes the Network Synchronization Information to the device.
	   
	   @param nsi	               the NetSyncInfo to write         
	   @throws DlpException
	*/		
	public void writeNetSyncInfo(NetSyncInfo nsi) throws DlpException {
        int hostNameLen = nsi.getHostName().length() + 1;
        int hostAddressLen = nsi.getHostAddress().length() + 1;
        int subNetLen = nsi.getHostSubnetMask().length() + 1;
        // 24 header bytes come first: a modify-flags byte, the LAN flag, four zeroed 32-bit words,
        // then the three 16-bit string lengths.
        byte[] argv = new byte[24 + hostNameLen + hostAddressLen + subNetLen];
        argv[0] = (byte) 0xF0;
        argv[1] = (byte) (nsi.getLANSync() ? 0xFF : 0x00);
        PackUtils.setLong(argv, 2, 0);
        PackUtils.setLong(argv, 6, 0);
        PackUtils.setLong(argv, 10, 0);
        PackUtils.setLong(argv, 14, 0);
        PackUtils.setShort(argv, 18, hostNameLen);
        PackUtils.setShort(argv, 20, hostAddressLen);
        PackUtils.setShort(argv, 22, subNetLen);
        // each write returns the offset for the next string
        int offset = 24;
        // Each setZeroTermString returns the offset after its terminator, so the strings are
        // written back to back as the lengths describe.
        offset = PackUtils.setZeroTermString(argv, offset, nsi.getHostName());
        offset = PackUtils.setZeroTermString(argv, offset, nsi.getHostAddress());
        PackUtils.setZeroTermString(argv, offset, nsi.getHostSubnetMask());
        _dlp_exec(55, FIRSTARGID, argv);
	}
		
   /**
	   Tells the handheld that the PC side of the conduit is now in control.
		@throws CancelSyncException
		@throws DlpException
	   
	 */
	public void openConduit() throws CancelSyncException, DlpException {
		_dlp_exec(46, 0x00, null);
	}	

	/**
		Adds a log entry to the handheld sync log
		
		@param msg                 the log entry to add.
		@throws DlpException
	*/
	public void addSyncLogEntry(String msg) throws DlpException {
        byte[] argv = new byte[msg.length() + 1];
        PackUtils.setZeroTermString(argv, 0, msg);
        _dlp_exec(42, FIRSTARGID, argv);
	}
	
	/**
	   Tells the handheld that the synchronization is complete.
	   
	   Note, though the parameter name status is not a boolean (true/false). Non zero value means
	   an error.
	   
	   @param status          the status of the complete sync is represented by a non-zero value
	   @throws java.io.IOException
	   @throws DlpException
	*/
	public void endOfSync(int status) throws IOException, DlpException {
        byte[] argv = new byte[2];
        PackUtils.setShort(argv, 0, status);
        _dlp_exec(47, FIRSTARGID, argv);
	}

	/**
	   Reads the ROM and RAM size and free memory.
	   
	   @param cardNo          the card number to read the storage from
	   @return StorageInfo    storage information.
	   @throws DlpException
	*/
	public StorageInfo readStorageInfo(int cardNo) throws DlpException {
        byte[] argv = new byte[2];
        argv[0] = (byte) cardNo;
        argv[1] = 0;
        byte[][] respArray = _dlp_multi_exec(21, FIRSTARGID, argv);
        _expect(respArray[0], 30);
        int cardVersion = PackUtils.getShort(respArray[0], 6);
        Date creationDate = _getDate(respArray[0], 8);
        int totalROM = (int) PackUtils.getLong(respArray[0], 16);
        int roomRAM = (int) PackUtils.getLong(respArray[0], 20);
        int freeRAM = (int) PackUtils.getLong(respArray[0], 24);
        // Bytes 28 and 29 hold the lengths of the manufacturer and product strings that follow the
        // 30-byte card header.
        int manufacturerStringLen = ((int) respArray[0][28]) & 0xFF;
        int productIDStringLen = ((int) respArray[0][29]) & 0xFF;
        _expect(respArray[0], 30 + manufacturerStringLen + productIDStringLen);
        // retrieve the strings from next two fields.
        String manufacturerString = new String(respArray[0], 0, 30, manufacturerStringLen);
        String productIDString = new String(respArray[0], 0, 30 + manufacturerStringLen, productIDStringLen);
        CardInfo card = new CardInfo(cardNo, cardVersion, creationDate, totalROM, roomRAM, freeRAM, manufacturerString, productIDString);
        // A device that returns a single argument gives no memory totals, so only the card info is
        // kept.
        if (respArray.length == 1) {
            StorageInfo info = new StorageInfo();
            info.addCardInfo(card);
            return info;
        }
        _expect(respArray[1], 20); 
        int totalRAMMemory = PackUtils.getShort(respArray[1], 0);
        int totalROMMemory = PackUtils.getShort(respArray[1], 2);
        StorageInfo info = new StorageInfo(totalRAMMemory, totalROMMemory);
        info.addCardInfo(card);
        return info;
	}

	/**
		Reset the handheld system
		
		@throws DlpException
	*/
	public void resetSystem() throws DlpException {
		_dlp_exec(41, 0x00, null);
	}

	/**
		Performs a remote procedure call.
		
		@param id              the ID of the remote procedure to call
		@param rp              the RPCResultParam to fill
		@param rccard          the RPCResultCard to fill
		@param params          the RPCParam array to use for running the RPC
		@throws DlpException
     */
    public void processRPC(int id, Index rp, Index rccard, RPCParam[] params) throws DlpException {
        int len = 0;
        for (int i = 0; i<params.length; i++)
            len += params[i].getSize();
        // 16 header bytes, then a 2-byte header per parameter before its data; e.g. two 4-byte
        // params need 16 + 8 + 4 = 28 bytes.
        byte[] argv = new byte[16 + len + params.length * 2];
        argv[0] = 0x2D;		// dlpFuncRPC
        argv[1] = 1;		// RPC param list id (always 1 for us)
        argv[2] = 0;		// always 0
        argv[3] = 0;		// always 0
        PackUtils.setShort(argv, 4, id);
        PackUtils.setLong(argv, 6, rccard.getValue());
        PackUtils.setLong(argv, 10, rp.getValue());
        PackUtils.setShort(argv, 14, params.length);
        // fill in params, in reverse order
		int loffset = 16;
		// Parameters go out last first; the reply loop below walks them in the same order so each
		// result lands in its own parameter.
		for (int i = params.length-1; i>=0; i--) {
			argv[loffset] = (byte) (params[i].isRef() ? 0x01 : 0x00);
			argv[loffset + 1] = (byte) params[i].getSize();
			System.arraycopy(params[i].getBytes(), 0, argv, loffset + 2, params[i].getSize());
			loffset += 2 + params[i].getSize();
        }
        System.err.println("RPC in:\n" + Util.hexPrint(argv));
        // The reply is read into a buffer 2 bytes longer than the request, since it holds the same
        // parameter layout behind a header 2 bytes larger.
        byte[] resp = new byte[argv.length + 2];
        try {
            _out.write(argv, 0, argv.length);
            _in.read(resp, 0, resp.length);
        } catch (IOException e) {
            throw new DlpException(1);
        }
        System.err.println("RPC out:\n" + Util.hexPrint(resp));
        // ok, bring back out arguments now.
        int commError = (int) PackUtils.getShort(resp, 2);
        if (commError != 0)
            throw new DlpException("RPC error: " + commError);
        rccard.setValue(PackUtils.getLong(resp, 8));
        rp.setValue(PackUtils.getLong(resp, 12));
        // fill in results of params, in reverse order
        loffset = 18;
        for (int i = params.length-1; i>=0; i--) {
            // A parameter's data is copied back only when its first header byte is nonzero; other
            // parameters keep their sent bytes.
            if (resp[loffset] != 0)
                System.arraycopy(resp, loffset + 2, params[i].getBytes(), 0, params[i].getSize());
            loffset += 2 + params[i].getSize();
        }
    }

    /**
        Get the protocol version used by this DLP Conduit
        
        @return integer equivalent of the protocol version, high order byte is the major version, low order byte is minor version
    */
    public int getVersion() {
        return _version;
    }

    // Constructor
	public DlpImpl(Socket s, int version) throws IOException {
		super();
		_version = version;
		_in = s.getInputStream();
        _out = s.getOutputStream();
	}

	// Constructor
	public DlpImpl(InputStream in, OutputStream out) throws IOException {
		super();
		// With no version given, protocol 1.2 is assumed, so the version-gated commands use their
		// newer forms.
		_version = 0x0102;
		_in = in;
		_out = out;
	}

    // ---------------------------------------------------------------------------
    //                             PRIVATE HELPER METHODS
    // ---------------------------------------------------------------------------

    /**
        Execute a low-level DLP function
        
        @param funcNum         the function number to perform
        @param argc            the argument id, or 0 to send no arguments
        @param argv            the arguments
        @return the response, or null if no response
        @throws DlpException
    */
    private synchronized byte[] _dlp_exec(int funcNum, int argc, byte[] argv) throws DlpException {
        // Only the first argument of the reply is returned; commands that answer with several
        // arguments must use _dlp_multi_exec directly.
        byte[][] ret = _dlp_multi_exec(funcNum, argc, argv);
        if (ret == null) return null;
        else return ret[0];
    }

    /**
        Execute a low-level DLP function, expecting and being prepared to return an arbitrary number of arguments. This should not be used
        for standard DLP functions that only return one argument.
       
        @param funcNum         the function number to perform
        @param argc            the argument id, or 0 to send no arguments
        @param argv            the arguments
       
        @return arguments array, null if no response
        @throws DlpException
    */
    private synchronized byte[][] _dlp_multi_exec(int funcNum, int argc, byte[] argv) throws DlpException {
        // Every request reuses one 65535-byte buffer for both the outgoing packet and the reply; a
        // reply is parsed only from what fits in it, which is why each argument header and length
        // is bounded by _checkArg against DLP_BUF_SIZE.
        byte[] buf = new byte[DLP_BUF_SIZE];
        buf[0] = (byte) funcNum;
        int outlen;
        // A request with no argument id, a null array or an empty array is sent as just the
        // function byte and a zero argument count, two bytes in all.
        if ((argv == null) || (argc == 0) || (argv.length == 0)) {
            buf[1] = 0;
            outlen = 2;
        } else {
            // Arguments start at offset 6 because the request header is function (1), argument
            // count (1), argument id with the high bit set (1), a zero byte (1) and a 16-bit
            // length (2); e.g. a 3-byte argv gives outlen 9.
            System.arraycopy(argv, 0, buf, 6, argv.length);
            buf[1] = 1;
            // OR-ing 0x80 into the id marks the argument as carrying a 2-byte length, matching the
            // 2-byte length written at offset 4.
            buf[2] = (byte) (argc | 0x80);
            buf[3] = 0;
            PackUtils.setShort(buf, 4, argv.length);
            outlen = 6 + argv.length;
        }
        try {
            _out.write(buf, 0, outlen);
            // A single read is issued; a reply is parsed from whatever that read placed in the
            // buffer, with the rest of the buffer still holding the request bytes.
            _in.read(buf, 0, DLP_BUF_SIZE);
        } catch (java.io.IOException exc) {
            throw new DlpException(1);
        }
        // The error word sits at reply bytes 2-3 and is checked before the function byte, so a
        // device error surfaces as its own code; code 18 is turned into CancelSyncException so
        // callers can tell a cancelled sync from other failures.
        int err = (int) PackUtils.getShort(buf, 2);
        if (err != 0) {
            if (err == 18)
                throw new CancelSyncException();
                else throw new DlpException(err);
        } // no error
        // A valid reply echoes the function number with the high bit set; any other value is
        // treated as a protocol failure with code 1.
        if (buf[0] != (byte) ((int) funcNum | 0x80)) 
            throw new DlpException(1);
        int num = ((int) buf[1]) & 0xFF;
        // A reply with zero arguments yields null, which _expect accepts only when a zero minimum
        // length is asked for.
        if (num == 0) return null; 	// return value null
        byte[][] ret = new byte[num][];
        int offset = 4;
        int len = 0;
        for (int i = 0; i<num; i++) {
            _checkArg(offset, 2, 0);
            // The top two bits of the argument id choose the header size: both set means a 6-byte
            // header with a 32-bit length, only the top bit a 4-byte header with a 16-bit length,
            // neither a 2-byte header with an 8-bit length.
            if ((buf[offset] & 0xC0) == 0xC0) {	// long arg
                _checkArg(offset, 6, 0);
                len = (int) PackUtils.getLong(buf, offset + 2);
                // The length is checked again once read, so a declared length running past the
                // buffer, or negative after the 32-bit read, fails before any copy.
                _checkArg(offset, 6, len);
                ret[i] = new byte[len];
                System.arraycopy(buf, offset + 6, ret[i], 0, len);
                offset += 6 + len;
            } else if ((buf[offset] & 0x80) != 0) {	// 2B arg
                _checkArg(offset, 4, 0);
                len = (int) PackUtils.getShort(buf, offset + 2);
                _checkArg(offset, 4, len);
                ret[i] = new byte[len];
                System.arraycopy(buf, offset + 4, ret[i], 0, len);
                offset += 4 + len;
            } else {	// default, 1B arg len
                len = ((int) buf[offset + 1]) & 0xFF;
                _checkArg(offset, 2, len);
                ret[i] = new byte[len];
                System.arraycopy(buf, offset + 2, ret[i], 0, len);
                offset += 2 + len;
            }
        }
        return ret;
    }

    /**
        Helper method to throw a protocol exception if an argument of a response does not
        fit inside the response buffer.

        @param offset     the start of the argument header
        @param header     the size of the argument header
        @param len        the length of the argument data
        @throws DlpException
    */
    private static void _checkArg(int offset, int header, int len) throws DlpException {
        // Written as subtractions from DLP_BUF_SIZE so that a large offset plus length cannot
        // overflow int and slip past the check; e.g. offset 100, header 4 allows at most 65431
        // bytes of data.
        if (len < 0 || offset < 0 || offset > DLP_BUF_SIZE - header
                || len > DLP_BUF_SIZE - offset - header)
            throw new DlpException(1);
    }
	
    /**
    	Helper method to throw a protocol exception if an unexpected response was
    	returned by the device.
    	
    	@param data       the response
    	@param minlen     the minimum length of the expected response, nulls are accepted as
    	                  valid responses for 0 expected length.
    	@throws DlpException
    */
    private static void _expect(byte[] data, int minlen) throws DlpException {
        // A null reply is accepted only when nothing is expected, so callers that need data get
        // code 1 instead of a NullPointerException.
        if (data == null) {
            if (minlen != 0)
                throw new DlpException(1);
                else return;
        }
        if (data.length < minlen)
            throw new DlpException(1);
    }

    /**
        Helper method to unpack a record from the dlp exec response
        
        @param resp             the exec response
        @return the record
        @throws DlpException
    */
    private static Record _unpackRecord(byte[] resp, DatabaseImpl db) throws DlpException {
        _expect(resp, 10);
        RecordID id = new RecordID(PackUtils.getLong(resp, 0));
        int rindex = (int) PackUtils.getShort(resp, 4);
        int size = (int) PackUtils.getShort(resp, 6);
        int attr = ((int) resp[8]) & 0xFF;
        int category = ((int) resp[9]) & 0xFF;
        byte[] data = new byte[resp.length-10];
        System.arraycopy(resp, 10, data, 0, data.length);
        return db.createRecord(data, id, rindex, attr, category);
    }

    /**
     * Helper method to unpack a resource from the dlp exec response
     * 
     * @param resp resource response
     * @return resource
     * @throws DlpException 
    */
    private static Resource _unpackResource(byte[] resp, DatabaseImpl db) throws DlpException {
        _expect(resp, 10);
        Char4 type = new Char4(PackUtils.getLong(resp, 0));
        int rindex = (int) PackUtils.getShort(resp, 4);
        int id = (int) PackUtils.getShort(resp, 6);
        int size = (int) PackUtils.getShort(resp, 8);
        _expect(resp, 10 + size);
        byte[] data = new byte[size];
        System.arraycopy(resp, 10, data, 0, size);
        return db.createResource(data, type, rindex, id);
    }

	/**
		Helper method to parse a DBInfo struct out of generic memory
		
		@param ar               the memory to search in
		@param start            the start of the struct in the memory
		@param cardnum          the card number to store in the result
		@return DBInfo         the database information
	*/
	public DBInfo _extractDBInfo(byte[] ar, int start, int cardnum) {
		// the flags byte is only read for protocol 1.1 and later
		int flags = 0;
		// Below protocol 1.1 the flags byte is not read and stays 0.
		if(_version >= 0x0101) {
            flags = ((int) ar[start + 1]) & 0xFF;
        }
		int version = (int) PackUtils.getShort(ar, start + 2);
		Char4 creator = new Char4(PackUtils.getLong(ar, start+4));
		Char4 type = new Char4(PackUtils.getLong(ar, start+8));
		int attributes = (int) PackUtils.getShort(ar, start+12);
		int modnum = (int) PackUtils.getLong(ar, start+14);
		Date creation = _getDate(ar, start + 18);
		Date modification = _getDate(ar, start + 26);
		Date backup = _getDate(ar, start + 34);
		int index = (int) PackUtils.getShort(ar, start + 42);
		// The name starts 44 bytes into the struct, after the fixed fields ending with the 16-bit
		// index at 42.
		String name = PackUtils.getZeroTermString(ar, start+44, null);
		return new DBInfo(
			name, 
			creator, 
			type, 
			version,
			flags, 
			attributes,
			modnum, 
			index, 
			cardnum,
			creation,
			modification,
			backup
  		);
	}
	
	/**
		Helper method to retrieve a date from the database
		
		@param ar byte array read the date from
		@param start starting index to load the date from
		@return the date, or null if the year is zero
	*/
	private static Date _getDate(byte[] ar, int start) throws ArrayIndexOutOfBoundsException  {
        int second = ((int) ar[start + 6]) & 0xFF;
        int minute = ((int) ar[start + 5]) & 0xFF;
        int hour = ((int) ar[start + 4]) & 0xFF;
        int day = ((int) ar[start + 3]) & 0xFF;
        int month = (((int) ar[start + 2]) & 0xFF) - 1;	// device months are 1-based
        // The year is a big-endian 16-bit value; 1900 is subtracted because java.util.Date counts
        // years from 1900, e.g. 2000 becomes 100.
        int year = ((((int) ar[start]) & 0xFF) << 8 | (((int) ar[start + 1]) & 0xFF)) - 1900;
        // A stored year of zero means no date, so null is returned rather than a date in year 0.
        if (year == -1900) return null;
        Date date = new Date (year, month, day, hour, minute, second);
        return date;
	}

	/**
		Helper method to store a date in a database array
		
		ar[start] to ar[start+7] are used
	
		@param ar              byte array to store the date at point start
		@param start           starting index to store the date at
		@param date            the date to store in the array
	*/
	private static void _setDate(byte[] ar, int start, Date date) 
    throws ArrayIndexOutOfBoundsException {
        // a null date is stored as all zeros
        if (date == null) {
            // A null date writes eight zeros, which _getDate reads back as null because the year
            // is zero.
            for(int i = 0; i < 8; i++)
                ar[start+i] = 0;
            return;
        }
        // last byte is always zero.
        ar[start + 7] = 0;
        ar[start+6] = (byte) date.getSeconds();
        ar[start+5] = (byte) date.getMinutes();
        ar[start+4] = (byte) date.getHours();
        ar[start+3] = (byte) date.getDate();
        // Date months are 0-based and the device's are 1-based, so one is added here and removed
        // in _getDate.
        ar[start+2] = (byte) (date.getMonth() + 1);
        int year = date.getYear() + 1900;
        ar[start+0] = (byte) (year >> 8 & 0xFF);
        ar[start+1] = (byte) (year & 0xFF);
	}
}
