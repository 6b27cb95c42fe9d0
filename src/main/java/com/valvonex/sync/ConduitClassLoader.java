/*
 * Loads conduit classes from raw class files found in a list of directories, falling back to the
 * normal lookup when no directory holds the file. Callers add directories with addPathElement
 * before loading. Each class defined from a file is kept in a table keyed by the requested name,
 * so later requests reuse it. Every failure is printed and then reported as
 * ClassNotFoundException.
 */
package com.valvonex.sync;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Dynamically loads conduit-classes from the filesystem.
 */

public class ConduitClassLoader extends ClassLoader {
    
    /**
     * Maps each requested class name to the Class this loader defined for it, so no name is
     * defined twice.
     */
    private Hashtable cache;
    /**
     * Directory strings, searched in the order they were added; the first one that holds the file
     * wins.
     */
    private Vector path;
    
    public ConduitClassLoader() {
        cache = new Hashtable();
        path = new Vector();
    }
    
    /**
     * Adds a new path-element to the classloaders path.
     *
     * @param path_el the path-element to add.
     */
    
    public void addPathElement(String path_el) {
        path.addElement(path_el);
    }
    
    /**
     * @see ClassLoader#loadClass
     */

    public synchronized Class loadClass(String name, boolean resolve)
            throws ClassNotFoundException {
        try {
            Class cl_class = (Class)cache.get(name);
            
            if (cl_class == null) {
                byte[] data = null;
                try {
                    data = loadClassData(name);
                } catch (IOException ioe) {
                    throw new ClassNotFoundException("I/O-problem: " + ioe.getMessage());
                }
                if (data == null) {
                    // No directory had the file, so the normal lookup is used; the result is not
                    // cached here.
                    return Class.forName(name);
                }
                // A null name lets defineClass take the class name from the bytes themselves.
                cl_class = defineClass(null, data, 0, data.length);
                cache.put(name, cl_class);
            }
        
            if (resolve) {
                resolveClass(cl_class);
            }
            return cl_class;
            
        } catch (Throwable exc) {    //  For debugging..
            exc.printStackTrace();
            if (exc instanceof ClassNotFoundException) {
                throw (ClassNotFoundException)exc;
            }
            throw new ClassNotFoundException(name, exc);
        }
    }
    
    /**
     * Load a class-file.
     *
     * @param name the name of the class to load.
     * @return the byte-array containing the class-file.
     * @exception IOException if an I/O-error happens.
     */
    
    private byte[] loadClassData(String name)
            throws IOException {
        
        for (int i = 0; i < path.size(); ++i) {
            FileInputStream fis = null;
            try {
                // The name is used as given, so "a.b.C" looks for a file named "a.b.C.class"
                // directly inside each directory, not in a/b/C.class.
                fis = new FileInputStream((String)path.elementAt(i) + 
                        File.separator + name + ".class");
            } catch (IOException exc) {
                // A file that is missing or cannot be opened moves the search on to the next
                // directory.
                continue;
            }
            byte[] data = _readFile(fis);
            fis.close();
            return data;
        }
        return null;
    }
    
    private static byte[] _readFile(InputStream is)
            throws IOException {
        // Reads 1024-byte chunks until read returns -1, collecting everything in memory.
        byte[] buf = new byte[1024];
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        
        do {
            int num_read = is.read(buf);
            if (num_read == -1) {
                break;
            }
            os.write(buf, 0, num_read);
                        
        } while (true);
        
        return os.toByteArray();
    }
}
