/*
 * Presents a SocketImpl as an InputStream by forwarding each read to SocketImpl.read with a
 * destination array and a byte count. A returned count of 0 is mapped to -1, the end-of-stream
 * value InputStream callers expect.
 */
package com.valvonex.internal.sync;

import com.valvonex.sync.SocketImpl;

import java.io.IOException;
import java.io.InputStream;

public class PilotInputStream extends InputStream {
    private final SocketImpl _simpl;

    public PilotInputStream(SocketImpl simpl) {
	_simpl = simpl;
    }

    public int read() throws IOException {
	byte[] dummyarr = new byte[1];
	// A return of 0 ends the stream; otherwise the byte is masked with 0xff, so 0xFF reads as 255
	// rather than -1.
	int ret = _simpl.read(dummyarr, 1);
	if (ret == 0)
	    return -1;
	else 
	    return dummyarr[0] & 0xff;
    }
    public int read(byte[] carr) throws IOException {
	if (carr == null) {
	    throw new NullPointerException();
	}
	int toret = _simpl.read(carr, carr.length);
	if (toret == 0) { return -1; }
	return toret;
    }

    public int read(byte[] carr, int offset, int len) throws IOException {
	if (carr == null) {
	    throw new NullPointerException();
	}
	if (carr.length < (offset + len))
	    throw new IllegalArgumentException("Byte-array too short!");
	int ret;
	if (offset == 0) {
	   ret = _simpl.read(carr, len);
	} else { 
	    // read into a temporary array, then copy to the requested offset
	    byte[] dummyarr = new byte[len];
	    // SocketImpl.read takes no start index, so a nonzero offset goes through a temporary array
	    // and only the ret bytes received are copied to carr[offset].
	    ret = _simpl.read(dummyarr, len);
	    if (ret != 0)
		System.arraycopy(dummyarr, 0, carr, offset, ret);
	}
	if (ret == 0) { return -1; }
	return ret;
    }
}
