/*
 * Exception for the DLP layer. A numeric code selects its message from a fixed table indexed by
 * that code, and the code is kept for getCode.
 */
package com.valvonex.sync;

/**
 * An exception throw from the DLP-layer of ValvoNex.
 */

public class DlpException extends Exception {

    /**
     * Index 5 in the message table, "Not found".
     */
    public static final int NOT_FOUND = 5;
    
    private int _code;
    private static final String[] _error_strings = {
        "No error",
        "General System error",
        "Illegal Function",
        "Out of memory",
        "Invalid parameter",
        "Not found",
        "None Open",
        "Already Open",
        "Too many Open",
        "Already Exists",
        "Cannot Open",
        "Record deleted",
        "Record busy",
        "Operation not supported",
        "-Unused-",
        "Read only",
        "Not enough space",
        "Limit exceeded",
        "Sync cancelled",
        "Bad arg wrapper",
        "Argument missing",
        "Bad argument size"
    };
    
    /**
     * The no-argument and message constructors leave the code at 0.
     */
    public DlpException() {
    }
    
    public DlpException(String msg) {
        super(msg);
    }
    
    public DlpException(int code) {
        // The table holds 22 messages, so e.g. code 5 gives "Not found" and code 30 gives "Unknown
        // DLP problem".
        super((code < _error_strings.length) ? _error_strings[code] : "Unknown DLP problem");
        _code = code;
    }
    
    public int getCode() {
        return _code;
    }
}
