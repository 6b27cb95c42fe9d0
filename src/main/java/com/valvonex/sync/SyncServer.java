package com.valvonex.sync;

import com.valvonex.service.ServiceBase;
import com.valvonex.util.CountingSemaphore;

import java.io.IOException;

/**
 * Provides the main framework for providing a 'Sync Server'..
 * A SyncServer instance is parametrized by a ServerSocket-, a SyncHandler-, and a SyncContext-
 * instance.
 * <p>
 * A SyncServer encapsulates a reentrant Server, in the meaning that it instatiates
 * asynchronous threads, using the Socket created by the ServerSocket, to handle the communication 
 * with the Palm-device, and the maximum number of active threads ranges from 1 to the maximum number 
 * the ServerSocket might deliver.
 * <p>
 * The communication with a Palm-device is delegated to the SyncHandler of the SyncServer. A
 * SyncHandler<ul>
 * <li>should be able to service concurrent calls</li>
 * <li>has access to a Link to a Palm-device.
 * </ul>
 * A SyncServer uses one SyncHandler for all it's sessions (and if they are concurrent, that sync-
 * handler must be able to handle these).
 *
 * @see ServerSocket
 * @see SyncHandler
 * @see SyncContext
 * @see Link
 */

public class SyncServer extends ServiceBase {

    /**
     * Accept timeout in milliseconds. It is also the pause before retrying when all session slots
     * are taken.
     */
    private int _timeout = 500;

    private ServerSocket _serversock;
    private SyncHandler  _synchandler;
    private SyncContext  _context;
    private CountingSemaphore _accepts_semaphore;

    public SyncServer(ServerSocket serversock, SyncHandler synchandler, SyncContext context) {
        _synchandler = synchandler;
        _serversock = serversock;
        _context = context;
        // Slots are the smaller of the socket's and the context's limits, e.g. min(1, 4) = 1
        // allows one session at a time.
        int max_accepts = Math.min(serversock.getMaxConnections(), context.getMaxConcurrentSessions());
        _accepts_semaphore = new CountingSemaphore(max_accepts);
    }
    
    /**
     * Stick a new accept-timeout in the newly created SyncServer.
     *
     * @param timeout the timeout in milliseconds.
     */

    public void setAcceptTimeout(int timeout) {
        if (timeout < 0) {
            throw new IllegalArgumentException("timeout < 0 not allowed.");
        }
        _timeout = timeout;
    }

    /**
     * @see com.valvonex.service.ServiceBase#init
     */

    protected void init() throws Exception {
        _synchandler.init(_context);
    }

    protected void destroy() throws Exception {
        _synchandler.destroy();
    }

    protected void service() throws Exception {
        // A true load() claims one slot, which must be matched by exactly one unload(): either
        // here on timeout or by the handler thread.
        if (_accepts_semaphore.load()) {
            System.err.println("SyncServer.service() accepting");
            Link link = null;
            try {
                link = _serversock.accept(_timeout);      //  Blocks..
            } catch (IOException ioe) {
                // An I/O error during accept is treated like a timeout.
                link = null;
            }
            if (link != null) {       //  Timeout if null..
                HandlerThread handlerthread =
                        new HandlerThread(this, link, _synchandler, _context, _accepts_semaphore);
                // The thread is registered with the service base before it starts running.
                addThread(handlerthread);
                handlerthread.start();
            } else {
                // No connection was made, so the claimed slot is released at once.
                _accepts_semaphore.unload();
            }
        } else {
            System.err.println("SyncServer.service() busy");
            // All slots are taken, so the loop waits one timeout before checking again instead of
            // spinning.
            Thread.sleep(_timeout);
        }
    }

    /**
     * Provides an inner thread-class for the SyncServer.
     */

    static class HandlerThread extends Thread {

        private final SyncServer _server;                   //  The encapsulating SyncServer.
        private final Link             _link;
        private final SyncHandler      _synchandler;
        private final SyncContext      _context;
        private final CountingSemaphore _accepts_semaphore;

        public HandlerThread(SyncServer server, Link link, SyncHandler synchandler,
                SyncContext context, CountingSemaphore accepts_semaphore) {
            _server = server;
            _link = link;
            _synchandler = synchandler;
            _context = context;
            _accepts_semaphore = accepts_semaphore;
        }

        public void run() {
            // On an exception, endHotSync is skipped: the link is closed here, and the finally
            // still closes the session and frees the slot.
            SyncSession session = null;
            try {
                session = _context.createSession();
                _synchandler.service(session, _link);
                // Ends the HotSync on the device before the session is closed.
                _link.getDlp().endHotSync(0);
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    _link.getSocket().close();
                } catch (Exception e2) {
                }
            } finally {
                if (session != null) {
                    try {
                        session.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                _accepts_semaphore.unload();
            }
        }
    }
}
