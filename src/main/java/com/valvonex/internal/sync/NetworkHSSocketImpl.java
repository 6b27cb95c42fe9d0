/*
 * Implements SocketImpl over TCP. listen opens a server socket on port 14238, and accept moves one
 * connection into another instance, runs a fixed handshake and reads a SysInfo packet to learn the
 * version. After that, each packet travels behind a 6-byte header: byte 0 is 1, byte 1 is a
 * sequence ID, and bytes 2 to 5 hold the payload length packed by PackUtils. read advances the
 * sequence ID that write puts in later headers.
 */
package com.valvonex.internal.sync;

import com.valvonex.sync.DlpException;
import com.valvonex.sync.SocketImpl;
import com.valvonex.util.PackUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class NetworkHSSocketImpl extends SocketImpl {

    protected boolean _is_open = false;
    protected Socket _socket = null;
    private ServerSocket _servsock = null;
    private InputStream _in = null;
    private OutputStream _out = null;
    private int _xid = 0;
    private int _version;

    private final static boolean _DEBUG = false;

    public boolean isOpen() {
	return _is_open;
    }
    public int getVersion() throws IOException {
	return _version;
    }
    public int read(byte[] buf, int offset) throws IOException {
	int n_read;
	int total_recvd;
        byte[] databuf = new byte[6];  // 6 bytes long
	_in.read(databuf);
	// The offset argument acts as the caller's length limit, so a header announcing more than
	// offset or more than buf.length bytes is rejected before any payload is read.
	n_read = PackUtils.getLong(databuf, 2);
	if (n_read > offset || n_read > buf.length) {
	    throw new IOException("Incoming packet exceeds requested length");
	}
        // Loops because one stream read may return fewer bytes than asked; a negative count means
        // the peer closed mid-packet.
        for (total_recvd = 0; total_recvd < n_read; ) {
	    int n = _in.read(buf, total_recvd, n_read - total_recvd);
	    if (n < 0) {
		throw new IOException("Connection closed while reading packet");
	    }
	    total_recvd += n;
	}

	// increment the sequence ID
        _xid++;
        // Keeps the ID within one byte: after 255 comes 0, matching the (byte) cast in write.
        _xid = _xid % 256;
	return total_recvd;
    }
    public int write(byte[] buf, int offset) throws IOException {
	byte[] databuf = new byte[6];
	databuf[0] = 1;
	databuf[1] = (byte)(_xid);
	// Here offset is the payload length: for example, offset 10 writes a header carrying length
	// 10, followed by buf[0..9].
	PackUtils.setLong(databuf, 2, offset);
	_out.write(databuf);
	_out.write(buf, 0, offset);
	return 0;
    }


    public void create() throws IOException {}
    public void bind(String port) throws IOException {}

    public void listen(int backlog) throws IOException {
	_servsock = new ServerSocket(14238, backlog);
    }

    public void accept(SocketImpl si, int timeout) throws IOException {
	if (si instanceof NetworkHSSocketImpl) {
	    NetworkHSSocketImpl nhssi = (NetworkHSSocketImpl)si;
	    // A timeout of 0 makes ServerSocket.accept wait indefinitely, which is what the
	    // one-argument accept passes.
	    _servsock.setSoTimeout(timeout);
	    nhssi._socket = _servsock.accept();
	    nhssi._in = nhssi._socket.getInputStream();
	    nhssi._out = nhssi._socket.getOutputStream();
	    _sendNHSInitSequence(nhssi);
	    // Set only after the handshake returns, so a handshake failure leaves the accepted
	    // instance reporting closed.
	    nhssi._is_open = true;
	} else {
	    throw new IllegalArgumentException("impl is not a NetworkHSSocketImpl!");
	}
    }

    public void accept(SocketImpl si) throws IOException {
	accept(si, 0);
    }

    public int getMaxConnections() {
	return Integer.MAX_VALUE;
    }

    private static void _sendNHSInitSequence(NetworkHSSocketImpl nhssi) throws IOException {
	//byte[] declarations
	byte sendnhsbuf1[] = new byte[50];
	sendnhsbuf1[0] = ((byte)0x12);	
	sendnhsbuf1[1] = ((byte)0x01);	
	sendnhsbuf1[9] = ((byte)0x20);	

	sendnhsbuf1[13] = ((byte)0x24);
	sendnhsbuf1[14] = ((byte)0xFF);
	sendnhsbuf1[15] = ((byte)0xFF);
	sendnhsbuf1[16] = ((byte)0xFF);
	sendnhsbuf1[17] = ((byte)0xFF);

	sendnhsbuf1[18] = ((byte)0x3C);
	sendnhsbuf1[20] = ((byte)0x3C);
	sendnhsbuf1[30] = (byte)(128+64);
	sendnhsbuf1[31] = (byte)(128+32+8);
	sendnhsbuf1[32] = (byte)(128+32+4+1);  // 0xa5
	sendnhsbuf1[33] = ((byte)0x1f);
	sendnhsbuf1[34] = ((byte)0x04);
	sendnhsbuf1[35] = ((byte)0x27);

	byte sendnhsbuf2[] = new byte[46];
	sendnhsbuf2[0] = ((byte)0x13);	
	sendnhsbuf2[1] = ((byte)0x01);	
	sendnhsbuf2[9] = ((byte)0x20);	

	sendnhsbuf2[13] = 32; // 0x20;
	sendnhsbuf2[14] = -1; // 0xff;
	sendnhsbuf2[15] = -1;
	sendnhsbuf2[16] = -1;
	sendnhsbuf2[17] = -1;

	sendnhsbuf2[19] = 60;
	sendnhsbuf2[21] = 60;
	sendnhsbuf2[29] = 1;


	// The reads and writes below must keep this exact order and sizes; everything received lands
	// in this one scratch buffer and is never inspected.
	byte recvnhsbuf[] = new byte[200];
	InputStream in = nhssi.getInputStream();
	OutputStream out = nhssi.getOutputStream();
        // read the incoming 22-byte init packet
	in.read(recvnhsbuf, 0, 22);

	// send incoming declarations
        out.write(sendnhsbuf1, 0, sendnhsbuf1.length);

	// get reply declarations
	in.read(recvnhsbuf, 0, 50);
        // blast them back.
        out.write(sendnhsbuf2, 0, sendnhsbuf2.length);

	// read the remaining 8 bytes before the SysInfo exchange
	in.read(recvnhsbuf, 0, 8);

	// read SysInfoVer to determine version
	try {
	    nhssi._version = (new DlpImpl(in, out)).readSysInfoVer().getDLPVersion();
	} catch (Exception e) {
	    // As in NativeSocketImpl, any failure reading SysInfo yields 0x101.
	    nhssi._version = 0x101;  // assume 2_0
	}
    }

    public void close() throws IOException,DlpException {
	if (_socket != null) {
	    _socket.close();
	    // _is_open is cleared only when a client socket existed; the server socket is closed
	    // independently.
	    _is_open = false;
	}
	if (_servsock != null) {
	    _servsock.close();
	}
    }

}
