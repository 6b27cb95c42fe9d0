package com.valvonex.storage;

/**
 * Common part of the Database implementations: the database's kind, creator, name and open
 * mode, and the create methods, which the kind supplies.
 */
public abstract class DatabaseBase implements Database {

    /**
     * The subclass must set this before any create method is used, since they all delegate to it.
     */
    protected DatabaseImpl _dbimpl;
    protected Char4 _creator;
    protected String _dbname;
    protected int _dbmode;

    public Record createRecord() {
        return _dbimpl.createRecord();
    }

    public AppBlock createAppBlock() {
        return _dbimpl.createAppBlock();
    }

    public Resource createResource(byte[] data, Char4 type, int id, int index) {
        return _dbimpl.createResource(data, type, id, index);
    }
}
