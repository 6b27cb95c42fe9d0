/*
 * Binds SocketImpl operations to a native library through static JNI calls, each taking the
 * integer descriptor kept in _sdesc, where 0 means no open socket. create obtains a descriptor.
 * bind, listen and accept prepare a listening socket and fill in a second instance, and read and
 * write move bytes through it. Most methods are synchronized on the instance, so native calls made
 * through them on one socket do not overlap.
 */
package com.valvonex.internal.sync;

import com.valvonex.sync.DlpException;
import com.valvonex.sync.SocketImpl;

import java.io.IOException;

public class NativeSocketImpl extends SocketImpl {
    private int _sdesc = 0;
    private int _version;
    private boolean _version_determined = false;

    private static final int _COMM_VERSION_1_0 = 0x100;
    private static final int _COMM_VERSION_2_0 = 0x101;

    private static final boolean _DEBUG = false;

    static {
	// Runs once at class initialization; if the library cannot be loaded, the first use of the
	// class fails with UnsatisfiedLinkError before any instance exists.
	System.loadLibrary("JavaPisock");
    }


    public boolean isOpen() {
	return (_sdesc != 0);
    }
    public synchronized int getVersion() throws IOException {
	if (_version_determined) {
	    return _version;
	}
	
	// Example: a native version below 0x101 is pinned to 0x100, while 0x101 or above triggers a
	// SysInfo read whose DLP version replaces it.
	if (_pi_version(_sdesc) < _COMM_VERSION_2_0) {
	    _version = _COMM_VERSION_1_0;
	} else {
	    // try to read the SysInfo packet.
	    try {
		_version = (new DlpImpl(getInputStream(),
					getOutputStream())
			    ) .readSysInfoVer().getDLPVersion();
	    } catch (Exception e) {
		// Any failure in the SysInfo exchange falls back to 0x101, and that fallback is cached
		// just like a real answer.
		_version = _COMM_VERSION_2_0;
	    }
	}
	_version_determined = true;
	return _version;
    }
    public synchronized void tickle() throws IOException { 
	_pi_tickle(_sdesc);
    }
    public synchronized void startWatchdog(int delay) throws IOException { 
	_pi_watchdog(_sdesc, delay);
    }
    public synchronized int read(byte[] buf, int offset) throws IOException { 
	return _pi_read(_sdesc, buf, offset);
    }
    public synchronized int write(byte[] buf, int offset) throws IOException { 
	return _pi_write(_sdesc, buf, offset);
    }

    public synchronized void accept(SocketImpl si, int timeout) throws IOException {
	// The accepted descriptor is stored into the other instance, which becomes the connected
	// socket while this one keeps listening.
	if (si instanceof NativeSocketImpl) {
	    ((NativeSocketImpl)si)._sdesc = _pi_accept(_sdesc, timeout);
	} else {
	    throw new IllegalArgumentException("impl is not a NativeSocketImpl");
	}

    }
    public synchronized void accept(SocketImpl si) throws IOException {
	accept(si, 0);
    }

    public synchronized void bind(String tty) throws IOException { 
	_pi_bind(_sdesc, tty); 
    }
    public synchronized void listen(int backlog) throws IOException { 
	_pi_listen(_sdesc, backlog);
    }

    public int getMaxConnections() { return 1; }

    public synchronized void close() throws IOException,DlpException { 
	if (_sdesc != 0) {
	    _pi_noendsync(_sdesc);
	    _pi_close(_sdesc);
	}
	// Resetting to 0 makes a second close a no-op and makes isOpen report false.
	_sdesc = 0;
    }
    public void create() throws IOException { 
	_sdesc = _pi_socket(81, 16, 81);
	_pi_noendsync(_sdesc);
    }


    /*--------------------------------- JNI Functions ----------------------*/

     private static native void _pi_close(int sdesc) throws IOException;
     private static native int _pi_socket(int domain, int type, int protocol) throws IOException;
     private static native void _pi_bind(int sdesc, String tty) throws IOException;
     private static native void _pi_listen(int sdesc, int backlog) throws IOException;
     private static native int _pi_accept(int sdesc, int timeout) throws IOException;
     private static native int _pi_version(int sdesc) throws IOException;
     private static native void _pi_tickle(int sdesc) throws IOException;
     private static native void _pi_watchdog(int sdesc, int delay) throws IOException;
     private static native int _pi_read(int sdesc, byte[] buf, int offset) throws IOException;
     private static native int _pi_write(int sdesc, byte[] buf, int offset) throws IOException;
     private static native void _pi_noendsync(int sdesc);

}
