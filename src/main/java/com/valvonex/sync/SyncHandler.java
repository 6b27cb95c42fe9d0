package com.valvonex.sync;

/**
 * Serves the sync-sessions of a SyncServer. One instance serves every session, possibly
 * concurrently.
 *
 * @see SyncServer
 */

public interface SyncHandler {
    
    /**
     * Called once before the first session.
     */
    
    void init(SyncContext context)
            throws Exception;
    
    /**
     * Serves one session over the link to a Palm-device.
     */
    
    void service(SyncSession session, Link link)
            throws Exception;
    
    /**
     * Called once when the server stops.
     */
    
    void destroy()
            throws Exception;
}
