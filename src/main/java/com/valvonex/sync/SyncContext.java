package com.valvonex.sync;

import com.valvonex.service.ServiceMessage;

import javax.naming.directory.DirContext;

/**
 * Provides the SyncServer with a better alternative than using the system-streams.
 *
 * As you might want to setup your SyncServer with differernt parameters than, e.g., the default ones,
 * the factory-methods createXXX() are not static..
 */

public interface SyncContext {
    
    /**
     * Create a SyncSession from this context.
     *
     * @return a new SyncSession.
     * @see SyncSession
     */
    
    SyncSession createSession();

    /**
     * Retrieve the maximum number of concurrent sessions.
     *
     * @return the maximum number of concurrent sessions.
     */
    
    int getMaxConcurrentSessions();
    
    /**
     * Retrieve the application default ClassLoader for the conduits.
     *
     * @return the applications default ClassLoader.
     */
    
    ClassLoader getConduitClassLoader();
    
    /**
     * Returns the directory containing ALL settings for the running SyncServer.
     *
     * @return the directory with the SyncServer settings.
     * @see javax.naming.directory.DirContext
     */
    
    DirContext getRootDirectory();
    
    /**
     * Log a message to the message-log.
     *
     * @param message the message to be logged
     */
    
    void logMessage(ServiceMessage message);
}
