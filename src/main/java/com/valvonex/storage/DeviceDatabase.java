package com.valvonex.storage;

import com.valvonex.sync.Dlp;
import com.valvonex.sync.DlpException;
import com.valvonex.sync.RPCParam;
import com.valvonex.util.Index;

/**
 * Representation of a database on the Palm handheld device. This class adds calls
 * into this database module to return the individual data records and resource
 * records in Java-parsable form, as well as the application info block and
 * sort block.
 */
public class DeviceDatabase extends DatabaseBase {

    /**
     * Construct a DeviceDatabase instance.
     */
    public DeviceDatabase(Dlp dlp, int handle, Char4 creator, String name, 
                          int dbmode, int dbcard) {
        _dlp = dlp;
        _handle = handle;
        _creator = creator;
        _dbname = name;
        _dbmode = dbmode;
        _dbcard = dbcard;
        
        // The implementation is chosen by database name alone; when one is found, its creator
        // replaces the creator argument, which then only reaches the generic fallback.
        _dbimpl = DatabaseImplFactory.findDatabaseImplByName(_dbname);
        if (_dbimpl == null) {
            /*
             * No implementation is known for this database name, so fall back
             * to the generic com.valvonex.storage.generic.DatabaseImpl.
             */
            _dbimpl = new com.valvonex.storage.generic.DatabaseImpl(creator, _dbname);

        } else {
            /* Set the creator properly */
            _creator = _dbimpl.getCreatorID();
        }
    }

    /**
     * Construct a DeviceDatabaseInstance from a known abstract 
     * database object. This is useful when reading the list of installed
     * databases on the Palm; if we find a DatabaseImpl object for that database,
     * we should install it into the DeviceDatabase rather than using the 
     * generic one.
     */
    public DeviceDatabase(Dlp dlp, int handle, DatabaseImpl impl, 
                          int dbmode, int dbcard) {
        _dlp = dlp;
        _handle = handle;
        _dbmode = dbmode;
        _dbcard = dbcard;
        _dbimpl = impl;
        // impl must not be null, since the creator and name are both read from it; only the
        // handle, mode and card come from the caller.
        _creator = _dbimpl.getCreatorID();
        _dbname = _dbimpl.getDBName();
    }

    /**
     * Get the marked application info block for this database.
     *
     * @return a com.valvonex.storage.AppBlock for this database. Note that this might
     *	return null if the database doesn't have an application block!
     */
    public AppBlock getAppBlock() throws DatabaseException {
        AppBlock block = null;

        try {
            // A null result is passed straight through, so callers must handle a database that has
            // no app block.
            block = _dlp.dlp_ReadAppBlock(_handle, _dbimpl);
        }
        catch (DlpException d) {
            _rethrowDlpException(d);
        }
        
        return block;
    }

    /**
     * Set the marked application info block for this database.
     *
     * @param block the block to write back to the Palm.
     */
    public void setAppBlock(AppBlock block) throws DatabaseException {
        try {
            _dlp.dlp_WriteAppBlock(_handle, block);
        }
        catch (DlpException d) {
            _rethrowDlpException(d);
        }
    }

    /**
     * Get the marked sort info block for this database.
     *
     * @return a com.valvonex.storage.SortBlock for this database. Note that this might
     *	return null if the database doesn't have a sort block!
     */
    public SortBlock getSortBlock() throws DatabaseException {
        SortBlock block = null;

        try {
            block = _dlp.dlp_ReadSortBlock(_handle, _dbimpl);
        }
        catch (DlpException d) {
            _rethrowDlpException(d);
        }

        return block;
    }


    /**
     * Set the marked sort info block for this database.
     *
     * @param block the sort block to write down.
     */
    public void setSortBlock(SortBlock block) throws DatabaseException {
        try {
            _dlp.dlp_WriteSortBlock(_handle, block);
        }
        catch (DlpException d) {
            _rethrowDlpException(d);
        }
    }

    /**
     * Get a specific data record, by index in the database.
     *
     * @param index the index to get, from 0 to (getRecordCount() - 1).
     * @return the Record, or null if that record index hasn't been used.
     */
    public Record getRecord(int index) throws DatabaseException {
        Record record = null;

        try {
            // index is not checked here; any failure of the read reaches the caller as
            // DatabaseException, while an unused slot gives null.
            record = _dlp.dlp_ReadRecordByIndex(_handle, index, _dbimpl);
        }
        catch (DlpException d) {
            _rethrowDlpException(d);
        }

        return record;
    }

    /**
     * Get a specific data record, by unique identifier.
     *
     * @param id the RecordID to get from the database.
     * @return the Record, or null if no such record exists.
     */
    public Record getRecord(RecordID id) throws DatabaseException {
        Record record = null;

        try {
            record = _dlp.dlp_ReadRecordByID(_handle, id, _dbimpl);
        }
        catch (DlpException d) {
            _rethrowDlpException(d);
        }

        return record;
    }

    /**
     * Get the "next" record in a specific category. Use this method
     * to query a group of records by category.
     *
     * @param category the category to query.
     * @return the record, or if there are no more records in the category,
     *	the null record.
     */
    public Record getNextRecord(int category) throws DatabaseException {
        Record record = null;

        try {
            // The "next" queries keep their position between calls until resetNext() starts them
            // over.
            record = _dlp.dlp_ReadNextRecInCategory(_handle, category, _dbimpl);
        }
        catch (DlpException d) {
            _rethrowDlpException(d);
        }

        return record;
    }

    /**
     * Get next modified record, to run a ReadNext query for records
     * modified in some fashion on the Palm.
     *
     * @return a com.valvonex.storage.Record object, or null if there are no more modified
     *	records.
     */
    public Record getNextModifiedRecord() throws DatabaseException {
        Record record = null;

        try {
            record = _dlp.dlp_ReadNextModifiedRec(_handle, _dbimpl);
        }
        catch (DlpException d) {
            _rethrowDlpException(d);
        }

        return record;
    }   

    /**
     * Get next modified record in a specific category, to run a ReadNext query for  
     * records modified in some fashion on the Palm.
     *
     * @return a com.valvonex.storage.Record object, or null if there are no more modified
     *	records.
     */
    public Record getNextModifiedRecord(int category) throws DatabaseException {
        Record record = null;

        try {
            record = _dlp.dlp_ReadNextModifiedRecInCategory(_handle, category, _dbimpl);
        }
        catch (DlpException d) {
            _rethrowDlpException(d);
        }

        return record;
    }

    /**
     * Reset the "next" query indexes.
     */
    public void resetNext() throws DatabaseException {
        try {
            // Call before starting a new getNextRecord or getNextModifiedRecord pass, so that it
            // begins again from the first record.
            _dlp.dlp_ResetRecordIndex(_handle);
        }
        catch (DlpException d) {
            _rethrowDlpException(d);
        }
    }

    /**
     * Write a record to the database. If the record's ID is unused
     * (record.getID().isUnused() == true), then Palm OS will assign
     * the record a new ID.
     *
     * @param record the record to write.
     */
    public void putRecord(Record record) throws DatabaseException {
        try {
            // A record whose ID is unused (0) asks the device to assign a new ID on write; see
            // RecordID.
            _dlp.dlp_WriteRecord(_handle, record);
        }
        catch (DlpException d) {
            _rethrowDlpException(d);
        }
    }

    /**
     * Delete a record from this database, identified by the record's
     * unique identifier.
     *
     * @param id the recordID to delete.
     */
    public void deleteRecord(RecordID id) throws DatabaseException {
        try {
            // deleteAllRecords and deleteCategory use the same call with a non-zero flag; here the
            // flag is 0 and the third argument is the record's numeric ID.
            _dlp.dlp_DeleteRecord(_handle, 0, id.getID());
        }
        catch (DlpException d) {
            _rethrowDlpException(d);
        }
    }

    /**
     * Delete all records in this database.
     */
    public void deleteAllRecords() throws DatabaseException {
        try {
            _dlp.dlp_DeleteRecord(_handle, 128, 0); // flag 128: delete all records
        }
        catch (DlpException d) {
            _rethrowDlpException(d);
        }
    }

    /**
     * Delete all records in a specific category in this database.
     */
    public void deleteCategory(int category) throws DatabaseException {
        try {
            // In this form the third argument carries the category number, not a record ID.
            _dlp.dlp_DeleteRecord(_handle, 64, category);
        }
        catch (DlpException d) {
            _rethrowDlpException(d);
        }
    }

    /**
     * Move all records in a category to a different category.
     *
     * @param fromCategory the category whose entries are of interest.
     * @param toCategory the category to move all entries into.
     */
    public void moveCategory(int fromCategory, int toCategory) throws DatabaseException {
        try {
            _dlp.dlp_MoveCategory(_handle, fromCategory, toCategory);
        }
        catch (DlpException d) {
            _rethrowDlpException(d);
        }
    }

    /**
     * Get a list of record IDs in this database. Useful for retrieving
     * just the RecordIDs without needing to retrieve potentially large records.
     *
     * @param sorted if true, then sort the returned records by category.
     * @param offset what offset to start at (the index of the first returned record)
     * @param max the maximum number to return, starting from the offset.
     * @return an array of record IDs.
     */
    public RecordID[] getRecordIDs(boolean sorted, int offset, int max) throws DatabaseException {
        RecordID[] records = null;

        try {
            // sorted, offset and max are passed through unchecked.
            records = _dlp.dlp_ReadRecordIDList(_handle, sorted, offset, max);
        }
        catch (DlpException d) {
            _rethrowDlpException(d);
        }

        return records;
    }

    /**
     * Purge all records that have been archived (and deleted).
     */
    public void purgeRecords() throws DatabaseException {
        try {
            _dlp.dlp_CleanUpDatabase(_handle);
        }
        catch(DlpException d) {
            _rethrowDlpException(d);
        }
    }

    /**
     * Move a record from one index to another. Note that this operation requires
     * closing and reopening the database.
     *
     * @param from the index of the original record.
     * @param to the destination index.
     */
    public void moveRecord(int from, int to) throws DatabaseException {
        try {
            // The database is closed over DLP before the move, which then goes through direct
            // calls that open their own reference to it. From here until the reopen below, _handle
            // does not refer to an open database.
            _dlp.dlp_CloseDB(_handle);

            // DmFindDatabase(cardNo, name) -> LocalID
            RPCParam params[] = new RPCParam[2];
            params[0] = RPCParam.makeShort(_dbcard);
            params[1] = RPCParam.makeStringRef(_dbname, 32);

            Index serr = new Index(0);
            Index LocalID = new Index(0);
             // LocalID receives the value that the open call below uses to identify the database.
             _dlp.processRPC(41029, serr,LocalID, params);

            System.err.println("LocalID (D0): " + LocalID);

            // DmOpenDatabase(cardNo, dbID, mode) -> DmOpenRef
            RPCParam params1[] = new RPCParam[3];

            params1[0] = RPCParam.makeShort(_dbcard);
            params1[1] = RPCParam.makeLong(LocalID.getValue());
            params1[2] = RPCParam.makeShort(3);

            Index err = new Index(0);
            Index opref = new Index(0);
             _dlp.processRPC(41033, err,opref, params1);

            System.err.println("DmOpenRef (A0): " + opref);
            // This open reference, not _handle, is what the move and close calls below take.
            int dligot = opref.getValue();

            // DmMoveRecord(dbRef, from, to)
            RPCParam params2[] = new RPCParam[3];

            params2[0] = RPCParam.makeLong(dligot);
            params2[1] = RPCParam.makeShort(from);
            params2[2] = RPCParam.makeShort(to);

            Index err1 = new Index(0);
            Index errcode = new Index(0);
             _dlp.processRPC(41044, err1,errcode, params2);

            System.err.println("Err (D0): " + errcode);

        // DmCloseDatabase(dbRef)
        RPCParam params3[] = new RPCParam[1];

        // Closes the reference opened above, so only the DLP reopen below holds the database open.
        params3[0] = RPCParam.makeLong(dligot);

        Index serrocode = new Index(0);
        Index erroout = new Index(0);
         _dlp.processRPC(41034, serrocode,erroout, params3);

        System.err.println("Err (D0): " + erroout);

            // The reopen yields a new handle, so any copy of the old _handle taken before the move
            // no longer refers to the open database.
            _handle = _dlp.reopenDB(_dbname, _dbmode, _dbcard);
        }
        catch (DlpException d) {
            _rethrowDlpException(d);
        }
    }

    /**
     * Get a specific resource, by index in the database.
     *
     * @param index the index of the resource to get.
     * @return the Resource, or null if that record index hasn't been used.
     */
    public Resource getResource(int index) throws DatabaseException {
        Resource resource = null;

        try {
            resource = _dlp.dlp_ReadResourceByIndex(_handle, index, _dbimpl);
        }
        catch (DlpException d) {
            _rethrowDlpException(d);
        }

        return resource;
    }

    /**
     * Get a specific resource by resource type and ID.
     *
     * @param ResType the Char4 representation of the Resource to get.
     * @param ResID the 16-bit resource ID
     * @return the Resource, or null if no such resource exists.
     */
    public Resource getResource(Char4 ResType, int ResID) throws DatabaseException {
        Resource resource = null;

        try {
            resource = _dlp.dlp_ReadResourceByType(_handle, ResType, ResID, _dbimpl);
        }
        catch (DlpException d) {
            _rethrowDlpException(d);
        }

        return resource;
    }
 
    /**
     * Write a resource record to the database.
     *
     * @param resource the resource to write.
     */
    public void putResource(Resource resource) throws DatabaseException {
        try {
            _dlp.dlp_WriteResource(_handle, resource);
        }
        catch (DlpException d) {
            _rethrowDlpException(d);
        }
    }

    /**
     * Delete a resource from this database, identified by the resource's
     * unique identifier and type.
     *
     * @param ResType the Char4 resource type.
     * @param ResID the 16-bit resource ID.
     */
    public void deleteResource(Char4 ResType, int ResID) throws DatabaseException {
        try {
            // false selects the single resource named by type and ID; deleteAllResources passes
            // true with no type.
            _dlp.dlp_DeleteResource(_handle, false, ResType, ResID);
        }
        catch (DlpException d) {
            _rethrowDlpException(d);
        }
    }
    
    /**
     * Delete all resources in this database.
     */
    public void deleteAllResources() throws DatabaseException {
        try {
            _dlp.dlp_DeleteResource(_handle, true, null, 0);
        }
        catch (DlpException d) {
            _rethrowDlpException(d);
        }
    }
 
    /**
     * Get a specific application preferences record from the Palm.
     *
     * @param prefID the preferences ID to load
     * @param saved if true, load the "Saved" preferences; else, load the 
     *   "unsaved" preferences.
     * @return a com.valvonex.storage.Pref instance representing the preferences record.
     */
    public Pref getPref(int prefID, boolean saved) throws DatabaseException, NoCreatorException {
        Pref pref = null;

        // Preferences are looked up by creator, so a database without one is refused before
        // anything is closed.
        if (_creator == null) {
            throw new NoCreatorException();
        }
        
        try {
            // Before DLP 1.1 (0x101) the preference read needs the database closed, and the reopen
            // below replaces _handle with a new value.
            if (_dlp.getVersion() < 0x101) {
                /* earlier DLP versions require closing the database */
                _dlp.dlp_CloseDB(_handle);
            }

            pref = _dlp.dlp_ReadAppPreference(_creator, prefID, saved, _dbimpl);
            
            if (_dlp.getVersion() < 0x101) {
                /* earlier DLP versions require reopening the database */
                _handle = _dlp.reopenDB(_dbname, _dbmode, _dbcard);
            }
        }
        catch (DlpException d) {
            _rethrowDlpException(d);
        }

        return pref;
    }

    /**
     * Write a preferences record back to the current application.
     *
     * @param pref the com.valvonex.storage.Pref object to write.
     */
    public void setPref(Pref pref) throws DatabaseException {
        try {
            // Same close and reopen rule as getPref: on older DLP versions _handle changes across
            // this call.
            if (_dlp.getVersion() < 0x101) {
                /* earlier DLP versions require closing the database */
                _dlp.dlp_CloseDB(_handle);
            }

            _dlp.setPref(pref);

            if (_dlp.getVersion() < 0x101) {
                /* earlier DLP versions require re-opening the database */
                _handle = _dlp.reopenDB(_dbname, _dbmode, _dbcard);
            }

        }
        catch (DlpException d) {
            _rethrowDlpException(d);
        }
    }
    
    /**
     * Close the DeviceDatabase. Needs to be done, to flush any Palm files.
     * For large iterative jobs, closing the database in a timely fashion
     * helps prevent a linear growth in memory use.
     */
    synchronized public void close() throws DatabaseException {
        try {
            // A _handle of 0 marks the database as closed, so a second close makes no DLP call.
            // synchronized keeps two concurrent closes from both sending CloseDB.
            if (_handle != 0)
                _dlp.dlp_CloseDB(_handle);
            _handle = 0;
        }
        catch (DlpException d) {
            _rethrowDlpException(d);
        }
    }

    public void resetFlags() throws DatabaseException {
        try {
            _dlp.dlp_ResetSyncFlags(_handle);
        }
        catch (DlpException d) {
            _rethrowDlpException(d);
        }
    }
    
    // returns the number of entries in the database
    public int getRecordCount() throws DatabaseException {
        // _rethrowDlpException always throws, so -1 is never returned; the initializer only
        // satisfies Java's definite-assignment rule, as in the other getters.
        int records = -1;

        try {
            records = _dlp.dlp_readOpenDBInfo(_handle);
        }
        catch (DlpException d) {
            _rethrowDlpException(d);
        }
    
        return records;
    }

    /** 
     * Returns the meta-information of this database.
    */
    public DBInfo getDBInfo() throws DatabaseException {
        try {
           if (_dlp.getVersion() >= 0x102) {
               /* DLP 1.2 and later can look the database up by its
                * open handle alone.
                */
               return _dlp.dlp_findDBByOpenHandle(_handle);
           }
           else {
               /* earlier versions need the card # and name, so we use the
               * same information used to open the database.
               */
              return _dlp.dlp_findDBByName(_dbcard, _dbname);
           }
        }
        catch (DlpException d) {
            _rethrowDlpException(d);
        }
        /*
         * Not reached; _rethrowDlpException always throws.
         */
        throw new DatabaseException("Database has no meta-information?!?");
    }


    public void setDBInfo(DBInfo info) throws DatabaseException {
        // NOT CURRENTLY IMPLEMENTED!!
    }
    
    
    /** Rethrows a DLP Exception as a storage Exception.
     */
    private void _rethrowDlpException(DlpException d) throws DatabaseException {
        // The DlpException is kept as the cause so its details survive. This method never returns
        // normally, which getDBInfo relies on.
        throw new DatabaseException(d.getMessage(), d);
    }

    /**
     * _handle is 0 once closed; moveRecord, getPref and setPref may replace it with a new handle.
     */
    private Dlp _dlp;
    private int _handle, _dbcard;
}
