package com.valvonex.storage.memo;

import com.valvonex.storage.RecordID;
import com.valvonex.util.PackUtils;
import com.valvonex.util.Util;

/**
 * The content and attributes of a memo-record.
 */

public class Record extends com.valvonex.storage.Record {
    
    /**
     * Stays null after the no-argument constructor until unpack(), fill() or setMemo() sets it;
     * getHeading(), pack() and equals() all dereference it.
     */
    private String _memo;
    
    /**
     * Constructor.
     * This is a 'dummy', so in order to really do something with this record,
     * unpack() must be called.
     */
    
    public Record() {
    }
    
    /**
     * Constructor.
     *
     * @param data the packed memo-string.
     * @param record_id the record_id for the record.
     * @param attributes the attributes of the record in packed form.
     * @param category the category of the record.
     * @param record_number the record_number for the record.
     */
    
    public Record(byte[] data,
            RecordID record_id, int attributes, int category, int record_number) {
        super(data, record_id, attributes, category, record_number);
    }
    
    /**
     * Retrieve the memo-string of the memo-record.
     *
     * @return the memo-string of the memo-record.
     */
    
    public String getMemo() {
        return _memo;
    }
    
    /**
     * Set the memo-string of the memo-record.
     *
     * @param memo the memo string to set
     */
    
    public void setMemo(String memo) {
        // Null is stored as an empty string so the other methods can dereference _memo.
        _memo = (memo != null) ? memo : "";
    }
    
    /**
     * Get the 'heading' of this grafiti-memo.
     *
     * @return the heading of the grafiti-memo.
     */
    
    public String getHeading() {
        // The heading is the text before the first newline: "Shopping\nmilk" gives "Shopping". A
        // memo without a newline is returned whole.
        int idx = _memo.indexOf("\n");
        if (idx == -1) {
            return _memo;
        }
        return _memo.substring(0, idx);
    }
    
    /**
     * Unpack a memo-record.
     *
     * @param data the byte-array to unpack.
     */
    
    public void unpack(byte[] data) {
        // An empty array cannot hold even the terminating zero byte.
        if (data.length == 0) {
            throw new IllegalArgumentException("data-array too short!");
        }
        _memo = PackUtils.getZeroTermString(data, 0, null);
    }
    
    /**
     * Pack the memo-string.
     *
     * @return the memo-string of the memo-record in packed form. 
     */
    
    public byte[] pack() {
        // One byte per character plus the terminating zero: a 5-character memo needs 6 bytes.
        byte[] data = new byte[_memo.length() + 1];
        PackUtils.setZeroTermString(data, 0, _memo);
        return data;
    }
    
    /**
     * Nulls this record.
     */
    
    public void fill() {
        // The base state is reset first, then the memo becomes empty rather than null.
        super.fill();
        _memo = "";
    }
    
    /**
     * @see Object#equals
     */
    
    public boolean equals(Object obj) {
        
        if (!(obj instanceof Record)) {
            return false;
        }
        Record comp = (Record)obj;
        // Only the memo text is compared; attributes, category and record ID are ignored.
        return _memo.equals(comp.getMemo());
    }
    
    /**
     * Describe the text and the attributes of this record.
     */
    
    public String describe() {
        StringBuffer buf = new StringBuffer();
        buf.append("text '");
        buf.append(Util.prettyPrint(_memo));
        buf.append("', ").append(super.describe());
        return buf.toString();
    }
}
