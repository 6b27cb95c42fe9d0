/*
 * Supplies the To Do-specific parts that the generic storage DatabaseImpl base class needs. Its
 * factories build this package's AppBlock and Record, either empty or from packed bytes plus
 * record metadata. Fixed getters report the creator ID, type code and name that identify the To Do
 * database.
 */
package com.valvonex.storage.todo;

import com.valvonex.storage.Char4;
import com.valvonex.storage.RecordID;

/**
 * Default Database-implementation for the To Do-database.
 */

public class DatabaseImpl extends com.valvonex.storage.DatabaseImpl {
    //  Constants (the To Do-databases character-IDs)..
    private static final Char4 _CREATOR_ID = new Char4("todo");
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
    
    public com.valvonex.storage.Record createRecord(byte[] data, 
            RecordID record_id, int attributes, int category, int record_number) {
        return new Record(data, record_id, attributes, category, record_number);
    }

    public Char4 getCreatorID() {
        return _CREATOR_ID;
    }
    
    public String getDBName() {
        return "ToDoDB";
    }
    
    public Char4 getType() {
        return _TYPE;
    }
}
