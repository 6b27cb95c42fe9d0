/*
 * Supplies the memo-specific parts that the generic storage DatabaseImpl base class needs. Its
 * factories build this package's AppBlock and Record, either empty or from packed bytes plus
 * record metadata. Fixed getters report the creator ID, type code and name that identify the memo
 * database.
 */
package com.valvonex.storage.memo;

import com.valvonex.storage.Char4;
import com.valvonex.storage.RecordID;

/**
 * Default Database-implementation for the Memo-database.
 */

public class DatabaseImpl extends com.valvonex.storage.DatabaseImpl {
    //  Constants (the Memo-databases character-IDs)..
    private static final Char4 _CREATOR_ID = new Char4("memo");
    /**
     * The type code is the same as the To Do database's, so the creator ID alone tells the two
     * apart.
     */
    private static final Char4 _TYPE       = new Char4("DATA");
        
    public com.valvonex.storage.AppBlock createAppBlock() {
        return new AppBlock();
    }
    
    public com.valvonex.storage.AppBlock createAppBlock(byte[] arr) {
        return new AppBlock(arr);
    }
    
    public com.valvonex.storage.Record createRecord() {
        return new Record();
    }
    
    /**
     * The packed bytes and metadata go unchanged to the memo Record constructor, which passes them
     * to the base Record.
     */
    public com.valvonex.storage.Record createRecord(byte[] data, 
            RecordID record_id, int attributes, int category, int record_number) {
        return new Record(data, record_id, attributes, category, record_number);
    }

    public Char4 getCreatorID() {
        return _CREATOR_ID;
    }
    
    public String getDBName() {
        return "MemoDB";
    }
    
    public Char4 getType() {
        return _TYPE;
    }
}
