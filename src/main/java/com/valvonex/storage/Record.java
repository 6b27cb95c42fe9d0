package com.valvonex.storage;

/**
 * A data record of a Palm database: the packed contents plus the record's id, attribute flags
 * and category. The flags hold the DLP attribute bits: 0x80 deleted, 0x40 modified, 0x10 secret,
 * 0x08 archived.
 */
public abstract class Record extends Block {

    private static final int _DELETED  = 0x80;
    private static final int _MODIFIED = 0x40;
    private static final int _SECRET   = 0x10;
    private static final int _ARCHIVED = 0x08;

    // No initialisers: Block() runs fill() before they would, and fill() sets them.
    private RecordID _id;
    private int _flags;
    private int _category;

    /**
     * A new record with an unused id, so writing it makes the device assign one.
     */
    public Record() {
        super();
    }

    /**
     * A record as read from the device. The index is the record's position there and is not kept.
     * A deleted record comes back without data; it is then left as fill() made it.
     */
    public Record(byte[] data, RecordID id, int index, int attributes, int category) {
        super();
        _id = id;
        // Keeps the top five attribute bits, e.g. 0xC5 becomes 0xC0.
        _flags = attributes & 0xF8;
        _category = category;
        // Set before unpack, and also for a deleted record whose data is null or empty.
        raw = data;
        if (data != null && data.length > 0)
            unpack(data);
    }

    /**
     * Resets id, flags and category; subclasses call this from their own fill().
     */
    public void fill() {
        // A fresh RecordID each time, so no two records share one through fill().
        _id = new RecordID();
        _flags = 0;
        _category = 0;
    }

    /**
     * Returns the id object itself: writing a new record sets the device-assigned id into it.
     */
    public RecordID getID() {
        return _id;
    }

    public void setID(RecordID id) {
        _id = id;
    }

    public int getFlags() {
        return _flags;
    }

    /**
     * Takes a whole PDB attribute byte; its low nibble is the category and is not kept here.
     */
    public void setFlags(int flags) {
        // Keeps the high nibble only, e.g. 0x4A becomes 0x40.
        _flags = flags & 0xF0;
    }

    public int getCategory() {
        return _category;
    }

    public void setCategory(int category) {
        _category = category;
    }

    public boolean isDeleted() {
        return (_flags & _DELETED) != 0;
    }

    public boolean isModified() {
        return (_flags & _MODIFIED) != 0;
    }

    public boolean isArchived() {
        return (_flags & _ARCHIVED) != 0;
    }

    public boolean isSecret() {
        return (_flags & _SECRET) != 0;
    }

    public void setSecret(boolean secret) {
        // Only the secret bit changes; the other flags stay as they were.
        if (secret)
            _flags |= _SECRET;
        else
            _flags &= ~_SECRET;
    }

    /**
     * Id, flags and category; subclasses append their fields after it.
     */
    public String describe() {
        // The trailing separator lets subclasses append their fields directly.
        return _describe(null) + ", ";
    }

    /**
     * Like describe(), but names the category when the app block holds category names.
     */
    public String describe(AppBlock ab) {
        return _describe(ab);
    }

    /**
     * Records are equal when id, flags and category are; subclasses add their fields.
     */
    public boolean equals(Object o) {
        if (!(o instanceof Record))
            return false;
        Record r = (Record) o;
        // Ids compare with RecordID.equals, not by identity.
        return _id.equals(r._id) && _flags == r._flags && _category == r._category;
    }

    private String _describe(AppBlock ab) {
        StringBuffer buf = new StringBuffer();
        buf.append("id=").append(_id);
        buf.append(", flags=0x").append(Integer.toHexString(_flags));
        buf.append(", category=").append(_category);
        // Only categories 0 to 15 index categoryName, which has 16 entries; a higher one prints
        // the number alone.
        if (ab instanceof CategoryAppBlock && _category < 16)
            buf.append(" (").append(((CategoryAppBlock) ab).categoryName[_category]).append(")");
        return buf.toString();
    }
}
