/*
 * Runs one HotSync session. It identifies the device's user over the Dlp link and finds the single
 * matching entry under dc=users by its pilotid attribute. From that entry it reads uid,
 * storagebase and tasklist, then gives the session a file storage manager and the user context.
 * Finally it runs each conduit named in the tasklist entry's conduit attribute, in order. Conduit
 * handlers are loaded through the context's conduit class loader and initialised once. They are
 * cached by conduit name in a table shared by every session this dispatcher serves, so init must
 * run before service.
 */
package com.valvonex.sync;

import com.valvonex.device.UserInfo;
import com.valvonex.extstorage.file.FileStorageManager;
import com.valvonex.service.ServiceMessage;

import java.util.Hashtable;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchResult;

/**
 * Dispatches a sync-session to registered conduits.
 */

public class DispatchSyncHandler implements SyncHandler {

    private SyncContext _context = null;
    private ClassLoader _classloader = null;
    /**
     * Conduit name to its initialised SyncHandler; created in init, so service before init reaches
     * a null table.
     */
    private Hashtable _conduits = null;

    public DispatchSyncHandler() {
    }
    
    /**
     * @see SyncHandler#init
     */

    public void init(SyncContext context)
            throws Exception {
        _context = context;
        _classloader = _context.getConduitClassLoader();
        _conduits = new Hashtable();
    }
    
    /**
     * @see SyncHandler#service
     */

    public void service(SyncSession session, Link link)
            throws Exception {
        
        //  1. Connect & identify the user..

        session.sayConnecting();
        
        Dlp dlp = link.getDlp();
        
        session.sayIdentifyingUser();
        UserInfo userinfo = dlp.getUserInfo();
        // A device with no user info cannot be mapped to a user, so the session ends quietly after
        // the message.
        if (userinfo == null) {
            //  The user has not been baptized!
            session.logMessage(new ServiceMessage("Unknown Palm device. Please baptize the device first!"));
            return;
        }
        
        session.sayUserIdentified(userinfo);

        //  2. Lookup the mapping between user-id & user-context..
        
        //  Well, I know this hasn't got anything to do with conduit 'dispatching',
        //  but nevermind! ;)
        
        String user_id = Integer.toString(userinfo.getUserID());
        DirContext root_ctx = _context.getRootDirectory();
        
        NamingEnumeration ne = null;
        try {
            // The numeric user ID is matched as text, e.g. user ID 42 searches for pilotid "42".
            ne = root_ctx.search("dc=users", new BasicAttributes("pilotid", user_id), null);
        } catch (NamingException ne2) {
            _context.logMessage(new ServiceMessage(
                    "Context 'dc=users' could not be accessed: " + ne2.getMessage(), 
                    3));
            return;
        }
        
        // Exactly one directory match is required; none is reported to the session, while two or
        // more go to the server log.
        if (!ne.hasMore()) {
            session.logMessage(new ServiceMessage("No known user with device ID " + user_id));
            return;
        }
        
        SearchResult sr = (SearchResult)ne.next();
        if (ne.hasMore()) {
            _context.logMessage(new ServiceMessage(
                    "More than one user with device ID " + user_id, 
                    3, 1));
            return;
        }    
        
        Attributes user_attrs = sr.getAttributes();
        
        String uid = null;
        try {
            // A missing attribute is thrown as NamingException so that absence and a failed read
            // share one handler and message.
            if (user_attrs.get("uid") == null) {
                throw new NamingException("uid");
            }
            uid = (String)user_attrs.get("uid").get();
        } catch (NamingException ne2) {
            _context.logMessage(new ServiceMessage(
                    "Attribute uid not specified for " + user_id + ".",
                    3, 1));
            return;
        }
        
        //  2.1 storagebase..
        
        String storage_base = null;
        try {
            if (user_attrs.get("storagebase") == null) {
                throw new NamingException("storagebase");
            }
            storage_base = (String)user_attrs.get("storagebase").get();
        } catch (NamingException ne2) {
            _context.logMessage(new ServiceMessage(
                    "Attribute storagebase not specified for UID " + uid + ".",
                    3, 1));
            return;
        }
        
        // The storage manager is set before the tasklist is checked, so a session that stops below
        // already has it.
        session._setStorageManager(new FileStorageManager(storage_base));
        
        //  2.2 tasklist
        //  This must be specified in order for the server to make sense...
        
        DirContext tl_ctx = null;
        Attribute attr = null;
        try {
            attr = user_attrs.get("tasklist");
            if (attr == null) {
                throw new NamingException("tasklist");
            }
            // The tasklist attribute holds a name that is resolved relative to the root directory.
            tl_ctx = (DirContext)root_ctx.lookup((String)attr.get());
        } catch (NamingException ne2) {
            _context.logMessage(new ServiceMessage(
                    "Tasklist could not be retrieved.",
                    3, 1));
            return;
        }
        
        //  2.3  Stick user context in session..
        
        session._setUserCtx((DirContext)sr.getObject());
        
        //  3. Now we're ready to go!
        
        session.saySynchronizing("TestDummy");
        
        // The conduit attribute may hold several values; each is a conduit name, run in the order
        // the enumeration returns it.
        attr = tl_ctx.getAttributes("").get("conduit");
        NamingEnumeration conduits = attr.getAll();
        
        while (conduits.hasMore()) {
            String conduit_name = (String)conduits.next();
            try {
                _runConduit(session, link, root_ctx, conduit_name);
            } catch (Exception exc) {
                _context.logMessage(new ServiceMessage(
                        "Conduit could not be executed: " + exc.getMessage(),
                        3, 0));
                // The first conduit that fails stops the rest of the list for this session.
                return;
            }
        }
    }
    
    public void destroy()
            throws Exception {
    }
    
    private void _runConduit(SyncSession session, Link link, DirContext root,
            String conduit_name)
            throws Exception {
        DirContext conduit_ctx = (DirContext)root.lookup(conduit_name);
        // A cached handler is reused as is, so a conduit's init runs only once for the life of
        // this dispatcher.
        SyncHandler synchandler = (SyncHandler)_conduits.get(conduit_name);
        if (synchandler == null) {
            Attribute attr = conduit_ctx.getAttributes("").get("conduitclass");
            String className = (String)attr.get();
            // newInstance needs the conduit class to have an accessible no-argument constructor.
            synchandler = (SyncHandler)_classloader.loadClass(className).newInstance();
            synchandler.init(_context);
            _conduits.put(conduit_name, synchandler);
        }
        // The session's conduit context is replaced before each conduit runs, so each handler sees
        // its own entry.
        session._setConduitCtx(conduit_ctx);
        synchandler.service(session, link);
    }
}
