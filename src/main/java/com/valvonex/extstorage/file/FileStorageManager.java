/*
 * Holds a base directory path and turns it into a FileStorageLocation on request. A null base
 * yields no location rather than an error, while a missing or relative path makes the location's
 * constructor throw.
 */
package com.valvonex.extstorage.file;

import com.valvonex.extstorage.StorageException;
import com.valvonex.extstorage.StorageLocation;
import com.valvonex.extstorage.StorageManager;

public class FileStorageManager implements StorageManager {

    private String _base;

    public FileStorageManager(String base) {
        _base = base;
    }

    public StorageLocation findBaseLocation() throws StorageException {
        if (_base == null) {
            return null;
        } else {
            return new FileStorageLocation(_base);
        }
    }

    public String toString() {
        return new StringBuffer("<FileStorageManager: '")
	    .append(_base).append("'>").toString();
    }

}
