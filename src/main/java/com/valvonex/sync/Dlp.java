package com.valvonex.sync;

import com.valvonex.device.UserInfo;
import com.valvonex.internal.sync.DlpImpl;
import com.valvonex.storage.AppBlock;
import com.valvonex.storage.Char4;
import com.valvonex.storage.DBInfo;
import com.valvonex.storage.Database;
import com.valvonex.storage.DatabaseImpl;
import com.valvonex.storage.DeviceDatabase;
import com.valvonex.storage.NoCreatorException;
import com.valvonex.storage.Pref;
import com.valvonex.storage.Record;
import com.valvonex.storage.RecordID;
import com.valvonex.storage.Resource;
import com.valvonex.storage.SortBlock;
import com.valvonex.util.Index;

import java.io.IOException;
import java.util.Date;

/**
 * The sync-'protocol' of one Link: the Desktop Link Protocol calls a conduit makes, carried
 * out by DlpImpl over the link's Socket. Databases are opened on card 0 for reading and writing,
 * with secret records visible.
 *
 * @see Link
 * @see DeviceDatabase
 */

public class Dlp {
    
    private static final int _OPEN_READ   = 0x80;
    private static final int _OPEN_WRITE  = 0x40;
    private static final int _OPEN_SECRET = 0x10;
    /**
     * 0x80 | 0x40 | 0x10 = 0xD0. The same mode goes with every handle to DeviceDatabase, so each
     * database object knows how its handle was opened.
     */
    private static final int _DB_MODE = _OPEN_READ | _OPEN_WRITE | _OPEN_SECRET;
    /**
     * Every database here is on card 0; only reopenDB takes a card from the caller.
     */
    private static final int _CARD = 0;
    
    private final Link _link;
    private final DlpImpl _impl;
    
    public Dlp(Link link, int version)
            throws IOException {
        _link = link;
        // DlpImpl works on the link's own socket, which endHotSync closes, so this Dlp cannot be
        // used after the sync ends.
        _impl = new DlpImpl(link.getSocket(), version);
    }
    
    /**
     * The DLP version of the device, e.g. 0x0102 for DLP 1.2.
     */
    public int getVersion() {
        return _impl.getVersion();
    }
    
    // ---------------------------------------------------------------------------
    //  Session
    // ---------------------------------------------------------------------------
    
    /**
     * @return the HotSync user of the device, or null if the device has none.
     */
    public UserInfo getUserInfo()
            throws DlpException {
        return _impl.readUserInfo();
    }
    
    public void setUserInfo(UserInfo info)
            throws DlpException {
        _impl.writeUserInfo(info);
    }
    
    public Date getTime()
            throws DlpException {
        return _impl.getSysDateTime();
    }
    
    /**
     * Tells the device that the conduit now runs (the handheld shows it is synchronizing).
     */
    public void switchMessage()
            throws DlpException {
        _impl.openConduit();
    }
    
    public void endHotSync()
            throws IOException, DlpException {
        // Status 0 reports a normal end.
        endHotSync(0);
    }
    
    /**
     * Ends the sync with the given status (0 = ok) and closes the link's socket, which ends the
     * session on the device.
     */
    public void endHotSync(int status)
            throws IOException, DlpException {
        // The finally closes the socket even when endOfSync throws, so a failed end still ends the
        // session.
        try {
            _impl.endOfSync(status);
        } finally {
            _link.getSocket().close();
        }
    }
    
    // ---------------------------------------------------------------------------
    //  Databases
    // ---------------------------------------------------------------------------
    
    /**
     * Opens the database the impl names, with the impl's record classes.
     */
    public Database openDB(DatabaseImpl impl)
            throws DlpException {
        // The handle goes to the returned database together with the mode and card it was opened
        // with.
        int handle = _impl.openDB(impl.getDBName(), _CARD, _DB_MODE);
        return new DeviceDatabase(this, handle, impl, _DB_MODE, _CARD);
    }
    
    /**
     * Opens a database by name. Its creator is looked up on the device, so a database no
     * DatabaseImpl is registered for gets the generic one for that creator.
     */
    public DeviceDatabase openDB(String name)
            throws DlpException {
        int handle = _impl.openDB(name, _CARD, _DB_MODE);
        DBInfo info = _impl.findDBByName(_CARD, name);
        // A database that findDBByName does not report leaves the creator null instead of failing;
        // the database is still returned open.
        Char4 creator = (info != null) ? info.getCreator() : null;
        return new DeviceDatabase(this, handle, creator, name, _DB_MODE, _CARD);
    }
    
    /**
     * Creates a database on the device and returns it open.
     */
    public DeviceDatabase createDB(String name, Char4 creator, Char4 type, int flags, int version)
            throws DlpException {
        // createDB is given no mode or card, but the returned database records the same mode and
        // card that openDB uses.
        int handle = _impl.createDB(name, creator, type, flags, version, 0);
        return new DeviceDatabase(this, handle, creator, name, _DB_MODE, _CARD);
    }
    
    /**
     * Deletes a database; a database that does not exist is ignored.
     */
    public void deleteDB(String name)
            throws DlpException {
        _impl.deleteDB(name, _CARD);
    }
    
    /**
     * @return the new handle of the database.
     */
    public int reopenDB(String name, int mode, int card)
            throws DlpException {
        // Unlike openDB, no database object is made, and the mode and card come from the caller,
        // who must use the returned handle in place of the old one.
        return _impl.openDB(name, card, mode);
    }
    
    public void setPref(Pref pref)
            throws DlpException {
        // Writes outside any open database; the pref carries its own creator, type, version and
        // backup flag.
        _impl.writeAppPreference(pref);
    }
    
    public void processRPC(int id, Index rp, Index rccard, RPCParam[] params)
            throws DlpException {
        // The results of reference parameters come back in their own byte buffers, which
        // RPCParam.getBytes hands out without copying.
        _impl.processRPC(id, rp, rccard, params);
    }
    
    // ---------------------------------------------------------------------------
    //  Calls on an open database, used by DeviceDatabase
    // ---------------------------------------------------------------------------
    
    public AppBlock dlp_ReadAppBlock(int handle, DatabaseImpl db)
            throws DlpException {
        // Reads take a DatabaseImpl so the result is built with its classes; writes need only the
        // handle and the object. The handle must come from this Dlp and not yet have been passed
        // to dlp_CloseDB.
        return _impl.readAppBlock(handle, db);
    }
    
    public void dlp_WriteAppBlock(int handle, AppBlock block)
            throws DlpException {
        _impl.writeAppBlock(handle, block);
    }
    
    public SortBlock dlp_ReadSortBlock(int handle, DatabaseImpl db)
            throws DlpException {
        return _impl.readSortBlock(handle, db);
    }
    
    public void dlp_WriteSortBlock(int handle, SortBlock block)
            throws DlpException {
        _impl.writeSortBlock(handle, block);
    }
    
    public Record dlp_ReadRecordByIndex(int handle, int index, DatabaseImpl db)
            throws DlpException {
        return _impl.readRecordByIndex(handle, index, db);
    }
    
    public Record dlp_ReadRecordByID(int handle, RecordID id, DatabaseImpl db)
            throws DlpException {
        return _impl.readRecordByID(handle, id, db);
    }
    
    public Record dlp_ReadNextRecInCategory(int handle, int category, DatabaseImpl db)
            throws DlpException {
        return _impl.readNextRecInCategory(handle, category, db);
    }
    
    public Record dlp_ReadNextModifiedRec(int handle, DatabaseImpl db)
            throws DlpException {
        // The next-record reads return one record per call, continuing from the previous call on
        // the same handle.
        return _impl.readNextModifiedRec(handle, db);
    }
    
    public Record dlp_ReadNextModifiedRecInCategory(int handle, int category, DatabaseImpl db)
            throws DlpException {
        return _impl.readNextModifiedRecInCategory(handle, category, db);
    }
    
    public void dlp_ResetRecordIndex(int handle)
            throws DlpException {
        _impl.resetRecordIndex(handle);
    }
    
    /**
     * A record with an unused id gets the id the device assigns.
     */
    public void dlp_WriteRecord(int handle, Record record)
            throws DlpException {
        _impl.writeRecord(handle, record);
    }
    
    /**
     * flags 0 deletes the record with the id x, 0x40 the records of category x, 0x80 all records.
     */
    public void dlp_DeleteRecord(int handle, int flags, int x)
            throws DlpException {
        _impl.deleteRecord(handle, flags, x);
    }
    
    public void dlp_MoveCategory(int handle, int from, int to)
            throws DlpException {
        _impl.moveCategory(handle, from, to);
    }
    
    public RecordID[] dlp_ReadRecordIDList(int handle, boolean sorted, int start, int max)
            throws DlpException {
        return _impl.readRecordIDList(handle, sorted, start, max);
    }
    
    public void dlp_CleanUpDatabase(int handle)
            throws DlpException {
        _impl.cleanUpDatabase(handle);
    }
    
    public void dlp_ResetSyncFlags(int handle)
            throws DlpException {
        _impl.resetSyncFlags(handle);
    }
    
    public void dlp_CloseDB(int handle)
            throws DlpException {
        _impl.closeDB(handle);
    }
    
    public int dlp_readOpenDBInfo(int handle)
            throws DlpException {
        return _impl.readOpenDBInfo(handle);
    }
    
    public Resource dlp_ReadResourceByIndex(int handle, int index, DatabaseImpl db)
            throws DlpException {
        return _impl.readResourceByIndex(handle, index, db);
    }
    
    public Resource dlp_ReadResourceByType(int handle, Char4 type, int id, DatabaseImpl db)
            throws DlpException {
        return _impl.readResourceByType(handle, type, id, db);
    }
    
    public void dlp_WriteResource(int handle, Resource resource)
            throws DlpException {
        _impl.writeResource(handle, resource);
    }
    
    public void dlp_DeleteResource(int handle, boolean all, Char4 type, int id)
            throws DlpException {
        _impl.deleteResource(handle, all, type, id);
    }
    
    /**
     * Unlike the other dlp_ calls this takes no handle: a preference is found by its creator and
     * id, not inside an open database.
     */
    public Pref dlp_ReadAppPreference(Char4 creator, int id, boolean backedUp, DatabaseImpl db)
            throws DlpException, NoCreatorException {
        return _impl.readAppPreference(creator, id, backedUp, db);
    }
    
    public DBInfo dlp_findDBByOpenHandle(int handle)
            throws DlpException {
        return _impl.findDBByOpenHandle(handle);
    }
    
    public DBInfo dlp_findDBByName(int card, String name)
            throws DlpException {
        return _impl.findDBByName(card, name);
    }
}
