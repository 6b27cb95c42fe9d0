package com.valvonex.storage;

import java.io.Serializable;

/**
 * Representation of a record ID.
 */
public class RecordID implements Serializable {
    /*
     * Constructs a RecordID.
     */
    public RecordID(int id) {
        setID(id);
    }

    /**
     * Constructs an unused Record ID.
     */
    public RecordID() {
        // 0 is the unused marker, so new RecordID(0) equals new RecordID() and also counts as
        // unused.
        setID(_UNUSED_RECORD_ID);
    }

    /**
     * Set the class' internal record ID, used by equals() or
     * getID().
     */
    public void setID(int id) {
        _id = id;
    }

    /**
     * Get the class' internal record ID. Useful for sending this
     * class into DeviceDatabase, so that Palm OS knows the record's
     * identifier.
     */
    public int getID() {
        return _id;
    }

    /**
     * Return whether the record ID is unused. Unused record IDs happen when 
     * a record is designated for insertion into the database, but hasn't yet
     * been written.
     *
     * @return true if this is unused, false if it is in use.
     */
    public boolean isUnused() {
        return (_id == _UNUSED_RECORD_ID);
    }

    /** 
     * Returns whether two RecordID objects are equal -- that is,
     * whether they represent the same record IDs.
     */
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof RecordID)
            return _id == ((RecordID) obj).getID();
        else
            return false;
    }

    /**
     * Returns a hash code consistent with equals().
     */
    public int hashCode() {
        return _id;
    }

    /**
     * Returns the RecordID in human-readable format - either as its
     * numeric ID or as "unused".
     */
    public String toString() {
        // For example, an ID of 42 prints as <RecordID 42>, and 0 prints as <RecordID unused>.
        return new StringBuffer("<RecordID ")
            .append((_id != _UNUSED_RECORD_ID ? Integer.toString(_id) : "unused"))
            .append(">")
            .toString();
    }

    private int _id;
    /**
     * Zero doubles as the not-yet-written ID that makes the device assign a new one on write.
     */
    private static final int _UNUSED_RECORD_ID = 0x00000000;
}
