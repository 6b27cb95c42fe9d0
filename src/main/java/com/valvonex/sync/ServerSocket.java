package com.valvonex.sync;

import com.valvonex.internal.sync.NativeSocketImpl;

import java.io.IOException;

/**
 * Corresponds to the java.net.ServerSocket-class..
 */

public class ServerSocket {

    private final SocketImpl _impl;
    
    /**
     * Creates an instance, binds it to the <i>port</i> and starts listening.
     *
     * @param port the port/socket to bind to.
     */
    
    public ServerSocket(String port) 
            throws IOException {
        SocketImplFactory factory = Socket.getSocketFactory();
        // Uses the factory set through Socket.setSocketFactory and otherwise the native
        // implementation, the same rule Socket() applies to accepted sockets.
        _impl = (factory != null) ? factory.createSocketImpl() : new NativeSocketImpl();
        // create, bind and listen must run in this order; the backlog is 1.
        _impl.create();
        _impl.bind(port);
        _impl.listen(1);
    }
   
    /**
     * Accept a connection on this socket from a Palm-device.
     *
     * @return a Link ready for communication with a Palm-device.
     * @exception IOException if an I/O-error happens
     */
    
    public synchronized Link accept()
            throws IOException {
        // The new Socket gets its implementation from the same factory, and accept fills it in
        // with the connection.
        Socket s = new Socket();
        _impl.accept(s._impl);             //  Blocks..
        return new Link(s);
    }
    
    /**
     * Accept a connection on this socket from a Palm-device.
     *
     * @param delta_t the accept-timeout
     * @return a Link ready for communication with a Palm-device.
     * @exception IOException if an I/O-error happens
     */
    
    public synchronized Link accept(int delta_t)
            throws IOException {
        Socket s = new Socket();
        // Same as accept() but gives up after delta_t; SyncServer passes its accept timeout here.
        _impl.accept(s._impl, delta_t);    //  Blocks..
        return new Link(s);
    }
    
    /**
     * Binds this ServerSocket to the <i>port</i>.
     */
    
    public synchronized void bind(String port)
            throws IOException {
        _impl.bind(port);
    }
    
    /**
     * Calls listen() on this instance.
     *
     * @exception IOException if an I/O-error happens
     */
    
    public synchronized void listen(int backlog)
            throws IOException {
        _impl.listen(backlog);
    }
    
    /**
     * Retrieve the maximum number of connections accepted by this ServerSocket.
     */
    
    public int getMaxConnections() {
        // SyncServer caps its concurrent sessions at the smaller of this value and the context's
        // limit.
        return _impl.getMaxConnections();
    }
    
    /**
     * Close this ServerSocket.
     *
     * @exception IOException if an I/O-error happens
     * @exception DlpException if an error happens
     */
    
    public synchronized void close()
            throws IOException, DlpException {
        _impl.close();
    }
}
