package com.valvonex.storage;

/**
 * A Palm database, on the handheld (DeviceDatabase) or elsewhere: its records, resources, app
 * block and meta-information. The create methods build empty objects of the database's own kind.
 */
public interface Database {

    public int getRecordCount() throws DatabaseException;

    public Record getRecord(int index) throws DatabaseException;

    /**
     * A Record built without arguments carries an unused RecordID, which the device replaces with
     * the one it assigns.
     */
    public void putRecord(Record record) throws DatabaseException;

    /**
     * Records are deleted by id; a Record gives its own through getID.
     */
    public void deleteRecord(RecordID id) throws DatabaseException;

    public void deleteCategory(int category) throws DatabaseException;

    public void deleteAllRecords() throws DatabaseException;

    public void purgeRecords() throws DatabaseException;

    public void resetFlags() throws DatabaseException;

    public AppBlock getAppBlock() throws DatabaseException;

    public void setAppBlock(AppBlock block) throws DatabaseException;

    public Resource getResource(int index) throws DatabaseException;

    public void putResource(Resource resource) throws DatabaseException;

    public void deleteAllResources() throws DatabaseException;

    public DBInfo getDBInfo() throws DatabaseException;

    public void close() throws DatabaseException;

    public Record createRecord();

    public AppBlock createAppBlock();

    public Resource createResource(byte[] data, Char4 type, int id, int index);
}
