/*
 * Wraps one existing absolute directory as a storage location, reaching each file by joining the
 * directory path, the platform separator and a caller-supplied name. Subdirectories become new
 * FileStorageLocation instances, and the constructor checks each one again. Locks are ".lck_"
 * files that obtainLock creates and releaseLock deletes. Failures surface as StorageException
 * codes instead of raw IOExceptions.
 */
package com.valvonex.extstorage.file;

import com.valvonex.extstorage.StorageCredentials;
import com.valvonex.extstorage.StorageException;
import com.valvonex.extstorage.StorageLocation;
import com.valvonex.extstorage.StorageLock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

public class FileStorageLocation implements StorageLocation {

    private File _directory = null;

    public FileStorageLocation(String directory) throws StorageException {
        if (directory == null) {
            throw new NullPointerException("directory may not be null!");
        }
        this._directory = new File(directory);
        // Existence is checked first, so a missing path reports code 3 even when it is also
        // relative; findSubLocation relies on that code to mean absent.
        if (!this._directory.exists()) {
            throw new StorageException(3);
        }
        if (!this._directory.isDirectory()) {
            throw new StorageException(10);
        }
        if (!this._directory.isAbsolute()) {
            throw new StorageException(10);
        }
    }

    public StorageLocation findSubLocation(String subLocationName) throws StorageException {
        try {
            // The child path is absolute like this directory, so a missing child gives null, while
            // a child that is a plain file still throws code 10.
            return new FileStorageLocation(_directory.getPath() +
                                            File.separator + subLocationName);
        } catch (StorageException se) {
            if (se.getCode() == 3) {
                return null;
            }
            throw se;
        }
    }

    public StorageLocation createSubLocation(String name) throws StorageException {
        File newDir = new File(_directory.getPath() +
                                File.separator + name);
        // mkdir returns false when the entry already exists or its parent is gone, so creating the
        // same name twice fails with code 2.
        if (!newDir.mkdir()) {
            throw new StorageException(2);
        }
        
        return new FileStorageLocation(newDir.getPath());
    }
    
    public NamingEnumeration listFiles() throws StorageException {
        return listFiles(null);
    }
    
    public NamingEnumeration listFiles(StorageCredentials creds)
            throws StorageException {
        try {
            File subdir = new File(_directory.getPath());
        
            // Entries are bare names in no guaranteed order; any exception while listing becomes
            // code 2.
            return new FileEnumeration(subdir.list());
        } catch (Exception e) {
            throw new StorageException(2);
        }
    }

    public OutputStream storeFile(String fileName)
            throws StorageException {
        return storeFile(fileName, null);
    }
    
    public OutputStream storeFile(String fileName,
                                       StorageCredentials cred)
            throws StorageException {
        try {
            // FileOutputStream creates or truncates the file; the caller owns the returned stream
            // and must close it.
            return new FileOutputStream(_directory.getPath() + File.separator +
                                        fileName);
        } catch (IOException ioe) {
            throw new StorageException(ioe, 2);
        }
    }
    
    public InputStream retrieveFile(String fileName) throws StorageException {
        return retrieveFile(fileName, null);
    }

    public InputStream retrieveFile(String fileName, StorageCredentials cred)
            throws StorageException {
        try {
            // FileNotFoundException covers both a missing file and one that cannot be opened, and
            // both map to code 3.
            return new FileInputStream(_directory.getPath() + File.separator +
                                       fileName);
        } catch (FileNotFoundException e) {
            throw new StorageException(e, 3);
        }
    }
    
    public void removeFile(String filename) throws StorageException {
        removeFile(filename, null);
    }
    
    public void removeFile(String filename,
                           StorageCredentials credentials)
            throws StorageException {
        try {
            // A false result from delete throws code 2 inside the try, which the catch then wraps
            // as the cause of another code-2 exception.
            if (!new File(_directory.getPath() + File.separator +
                                                 filename).delete()) {
                throw new StorageException(2);
            }
        } catch (Exception e) {
            throw new StorageException(e, 2);
        }
    }

    public StorageLock obtainLock(String name) throws StorageException {
        try {
            File lockFile = new File(_directory, ".lck_" + name);
            // Mode "rw" creates the file if absent; writing one newline and closing leaves it on
            // disk before the lock object is returned.
            RandomAccessFile raf = new RandomAccessFile(lockFile, "rw");
            raf.write('\n');
            raf.close();

            // XXX: do some sort of locking here.

            boolean lock_ok = true;

            if (lock_ok) {
                return new StorageLock(name);
            } else {
                return null;
            }
        } catch (Exception e) {
            throw new StorageException(e, 2);
        }
    }

    public boolean releaseLock(StorageLock lock) throws StorageException {
        try {
            String name = lock.getName();
            // Built exactly as in obtainLock; the result is the delete outcome, so a lock whose
            // file is already gone yields false rather than an exception.
            File lockFile = new File(_directory, ".lck_" + name);
	
            // XXX: do something locking-related here

            return lockFile.delete();
        } catch (Exception e) {
            throw new StorageException(e, 2);
        }
    }

    public String toString() {
        return _directory.getPath();
    }
    
    // ======================================== Enumeration class =============
    
    class FileEnumeration implements NamingEnumeration {
        
        String results[];
        int index;
        
        FileEnumeration(String results[]) {
            this.results = results;
            this.index = 0;
        }
        
        public boolean hasMoreElements() {
            return index < results.length;
        }
        
        public boolean hasMore() throws NamingException {
            return hasMoreElements();
        }
        
        public Object nextElement() {
            // nextElement and next share the one index cursor; calling either past the end lets
            // the array access throw ArrayIndexOutOfBoundsException.
            return results[index++];
        }

        public Object next() throws NamingException {
            return results[index++];
        }
	
        public void close() {
        }
    }
}
