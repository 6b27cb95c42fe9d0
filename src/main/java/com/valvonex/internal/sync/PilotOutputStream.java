/*
 * Presents a SocketImpl as an OutputStream by forwarding each write to SocketImpl.write with an
 * array and a byte count.
 */
package com.valvonex.internal.sync;

import com.valvonex.sync.SocketImpl;

import java.io.IOException;
import java.io.OutputStream;

public class PilotOutputStream extends OutputStream {
    private final SocketImpl _simpl;
    public PilotOutputStream(SocketImpl simpl) {
	_simpl = simpl;
    }

    public void write(int arg) throws IOException {
	byte[] dummyarr = new byte[1];
	// Only the low 8 bits of arg are kept, per the OutputStream contract.
	dummyarr[0] = (byte)arg;
	_simpl.write(dummyarr, 1);
    }

    public void write(byte[] carr) throws IOException {
	_simpl.write(carr, carr.length);
    }

    public void write(byte[] carr, int offset, int len) throws IOException {
	if (carr.length < (offset + len))
	    throw new IllegalArgumentException("Byte-array too short!");
	if (offset == 0) {
	    _simpl.write(carr, len);
	} else { 
	    // copy the requested range into a temporary array before writing
	    byte[] dummyarr = new byte[len];
	    // SocketImpl.write takes no start index, so for example offset 4, len 10 copies
	    // carr[4..13] into a new 10-byte array first.
	    System.arraycopy(carr, offset, dummyarr, 0, len);
	    _simpl.write(dummyarr, len);

	}
    }
}
