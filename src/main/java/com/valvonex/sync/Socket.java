package com.valvonex.sync;

import com.valvonex.internal.sync.NativeSocketImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Corresponds to the java.net.Socket-class..
 */

public class Socket {
    
    /**
     * Shared by every Socket created afterwards and by ServerSocket. It can be set only once.
     */
    private static SocketImplFactory _factory;
    final SocketImpl _impl;
    
    /**
     * Creates a Socket. Uses the specified SocketImplFactory (if specified),
     * a NativeSocketImpl otherwise.
     */
    
    public Socket() {
        // The implementation is chosen once here and never changes for this socket.
        _impl = (_factory != null) ? _factory.createSocketImpl() : new NativeSocketImpl();
    }
    
    /**
     * Wraps an implementation created elsewhere without consulting the factory.
     */
    Socket(SocketImpl impl) {
        _impl = impl;
    }
    
    /**
     * Retrieves the InputStream connected to this socket.
     *
     * @return the InputStream
     * @exception IOException if an I/O-error happens
     */
    
    public InputStream getInputStream()
            throws IOException {
        return _impl.getInputStream();
    }
    
    /**
     * Retrieves the OutputStream connected to this socket.
     *
     * @return the OutputStream
     * @exception IOException if an I/O-error happens
     */
    
    public OutputStream getOutputStream()
            throws IOException {
        return _impl.getOutputStream();
    }
    
    /**
     * Query if the Socket is active.
     *
     * @return <b>true</b> if the socket is active - <b>false</b> otherwise
     */
    
    public boolean isOpen() {
        return _impl.isOpen();
    }
    
    /**
     * Close this Socket.
     *
     * @exception IOException if an I/O-error happens
     * @exception DlpException if an error happens
     */
    
    synchronized void close()
            throws IOException, DlpException {
        // Package-private, so only this package can close a socket.
        _impl.close();
    }
    
    /**
     * Read major and minor version of the Palm communication protocol (io).
     * Throws IOException if an error occurs.
     *
     * @return the protocol-version
     * @exception IOException if an I/O-error happens
     */
    
    public synchronized int getVersion()
            throws IOException {
        return _impl.getVersion();
    }

    /**
     * Tickle() operation.
     *
     * @exception IOException if an I/O-error happens
     */
    
    public synchronized void tickle() 
            throws IOException {
        _impl.tickle();
    }
    
    /**
     * Starts the watchdog with a timeout of 7 seconds
     * (equivalent to calling <b>startWatchdog(7)</b>).
     *
     * @exception IOException if an I/O-error happens
     */
    
    public synchronized void startWatchdog() 
            throws IOException {
        startWatchdog(7);
    }

    /**
     * Starts the watchdog with a timeout of <i>sec</i> seconds.
     *
     * @param sec the watchdog-timeout in seconds
     * @exception IOException if an I/O-error happens
     */
    
    public synchronized void startWatchdog(int sec) 
            throws IOException {
        _impl.startWatchdog(sec);
    }
    
    /**
     * Static convenience-method for setting the factory to be used by all subsequently
     * created Sockets (Note that the Sockets already created will still be using the 
     * previous factory).
     *
     * @param factory a SocketImplFactory.
     * @exception IOException if a factory has already been set
     */
    
    public static void setSocketFactory(SocketImplFactory factory)
            throws IOException {
        // A second call fails even with the same factory. Setting null while none is set is
        // accepted and keeps the native default.
        if (_factory != null) {
            throw new IOException("factory already defined.");
        }
        _factory = factory;
    }
    
    static SocketImplFactory getSocketFactory() {
        return _factory;
    }
}
