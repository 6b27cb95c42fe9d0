package com.valvonex.storage;

/**
 * Ties one kind of Palm database (name, creator and type) to the classes that unpack its
 * records and blocks. The sort block, resource and preference factories default to the generic
 * raw-byte classes.
 */
public abstract class DatabaseImpl {

    public abstract Char4 getCreatorID();

    public abstract String getDBName();

    public abstract Char4 getType();

    public abstract Record createRecord();

    /**
     * Called with a record read from the device: its data, id, index, attributes and category.
     */
    public abstract Record createRecord(byte[] data, RecordID id, int index, int attributes, int category);

    public abstract AppBlock createAppBlock();

    public abstract AppBlock createAppBlock(byte[] data);

    /**
     * Kinds that unpack their own sort block override this; the default keeps the raw bytes.
     */
    public SortBlock createSortBlock(byte[] data) {
        return new com.valvonex.storage.generic.SortBlock(data);
    }

    public Resource createResource(byte[] data, Char4 type, int id, int index) {
        return new com.valvonex.storage.generic.Resource(data, type, id, index);
    }

    /**
     * A preference of this database's creator; refused when the database has none.
     */
    public Pref createPref(byte[] data, int id, int version, boolean backedUp) throws NoCreatorException {
        // Checked first, so no Pref is ever built with a null creator.
        if (getCreatorID() == null)
            throw new NoCreatorException();
        return new com.valvonex.storage.generic.Pref(data, getCreatorID(), id, version, backedUp);
    }
}
