/*
 * Abstract transport beneath Socket and ServerSocket. Subclasses supply creation, binding,
 * listening, accepting, raw reads and writes, the protocol version and closing. The base class
 * gives no-op tickle and watchdog defaults and wraps itself in Pilot input and output streams.
 */
package com.valvonex.sync;

import com.valvonex.internal.sync.PilotInputStream;
import com.valvonex.internal.sync.PilotOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Provides the conduit with an interface with which it can communicate with a Palm-device.
 * EACH connection to a Palm-device will be represented using a Socket-instance.
 *
 * @see com.valvonex.internal.sync.NativeSocketImpl
 * @see com.valvonex.internal.sync.NetworkHSSocketImpl
 */

public abstract class SocketImpl {

    public abstract boolean isOpen();
    public abstract int getVersion()
            throws IOException;
    
    /**
     * The default does nothing; subclasses whose link needs keep-alive traffic override it.
     */
    public void tickle() 
            throws IOException {}
    
    public void startWatchdog(int sec) 
            throws IOException {}

    /**
     * Each call returns a new stream object wrapping this implementation.
     */
    public InputStream getInputStream() 
            throws IOException {
        return new PilotInputStream(this);
    }

    public OutputStream getOutputStream()
            throws IOException {
        return new PilotOutputStream(this);
    }

    public abstract int read(byte b[], int wait_sec)
            throws IOException;
            
    public abstract int write(byte b[], int offset)
            throws IOException;
            
    public abstract void create() 
            throws IOException;
            
    /**
     * Fills in the given implementation with the accepted connection; ServerSocket passes the impl
     * of a fresh Socket.
     */
    public abstract void accept(SocketImpl socket)
            throws IOException;
            
    public abstract void accept(SocketImpl socket, int delta_t)
            throws IOException;

    public abstract void bind(String address)
            throws IOException;
            
    public abstract void listen(int count)
            throws IOException;
            
    public abstract int getMaxConnections();
            
    public abstract void close()
            throws IOException, DlpException;

    /**
     * close also runs when the object is collected, possibly after an explicit close, so
     * implementations must tolerate a second call.
     */
    protected void finalize() 
            throws Throwable {
        close();
    }
}
