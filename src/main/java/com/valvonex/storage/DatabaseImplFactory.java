/*
 * Keeps two static registries of DatabaseImpl objects, one keyed by database name and one by
 * creator Char4. Each maps its key to a Vector in registration order. The static block registers
 * six built-in implementations on class load. Lookups return the earliest one registered for a
 * key, or null when there is none.
 */
package com.valvonex.storage;

import java.util.Hashtable;
import java.util.Vector;

/**
	DatabaseImplFactory finds the database implementation
    based on either DB name or creator ID
<br/>
*/
public class DatabaseImplFactory 
{
    /**
     * Shared by all callers for the life of the class; entries are only ever added.
     */
    private static Hashtable _dbimpl_by_dbname  = new Hashtable(10); // ->Vector
    private static Hashtable _dbimpl_by_cid     = new Hashtable(10); // ->Vector
    
    
    static 
    {
        // Registration order matters: if two of these share a name or creator, the earlier one
        // wins lookups.
        registerDatabaseImpl(new com.valvonex.storage.appointment.DatabaseImpl());    
        registerDatabaseImpl(new com.valvonex.storage.memo.DatabaseImpl());
        registerDatabaseImpl(new com.valvonex.storage.todo.DatabaseImpl());
        registerDatabaseImpl(new com.valvonex.storage.mail.DatabaseImpl());
        registerDatabaseImpl(new com.valvonex.storage.expense.DatabaseImpl());
        registerDatabaseImpl(new com.valvonex.storage.address.DatabaseImpl());
    }


    private DatabaseImplFactory()
    {

    }


    /**
     *  Returns the first DatabaseImpl registered for the database name.
     */
    public static DatabaseImpl findDatabaseImplByName(String name) {

        Vector impls = (Vector)_dbimpl_by_dbname.get(name);

        // The vector is never empty, because registerDatabaseImpl creates one only just before
        // adding to it.
        if (impls == null)
            return null;
        else
            return (DatabaseImpl)impls.elementAt(0);
    }

    
    /**
     *  Returns the first DatabaseImpl registered for the creator ID.
     */
    public static DatabaseImpl findDatabaseImplByCreator(Char4 creator) {

        // This works because Char4 equality and hashCode come from its int value, so a new Char4
        // with the same code finds the entry.
        Vector impls = (Vector)_dbimpl_by_cid.get(creator);

        if (impls == null)
            return null;
        else
            return (DatabaseImpl)impls.elementAt(0);
    }


    public static void registerDatabaseImpl(DatabaseImpl dbimpl) 
    {
        // Hashtable rejects null keys, so an implementation returning a null name or creator
        // throws NullPointerException in the lookups below.
        String dbnm = dbimpl.getDBName();
        Char4 cid   = dbimpl.getCreatorID();
        
        Vector nameVector = (Vector)_dbimpl_by_dbname.get(dbnm);
        if (nameVector == null)
        {
            nameVector = new Vector();
            _dbimpl_by_dbname.put(dbnm, nameVector);
        }
        
        Vector creatorVector = (Vector)_dbimpl_by_cid.get(cid);
        if (creatorVector == null)
        {
            creatorVector = new Vector();
            _dbimpl_by_cid.put(cid, creatorVector);
        }   
      
        // The same object is added under both keys, so registering it twice makes it appear twice
        // in each vector.
        nameVector.addElement(dbimpl);
        creatorVector.addElement(dbimpl);
    }

}
