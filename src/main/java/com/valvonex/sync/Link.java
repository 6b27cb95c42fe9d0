package com.valvonex.sync;

import java.io.IOException;

/**
 * A 'link' encapsulates the link to a Palm-device.
 *
 * @see Socket
 * @see ServerSocket
 */

public class Link {
    
    private Socket _sock;
    private Dlp _dlp;
    
    public Link(Socket socket)
            throws IOException {
        _sock = socket;
        // The Dlp is built once per link and reads the protocol version immediately, so
        // constructing a Link can throw IOException.
        _dlp = new Dlp(this, socket.getVersion());
    }
    
    /**
     * Retrieves the interface to the sync-'protocol'.
     *
     * @return the Dlp used for the specific sync-session.
     */
    
    public Dlp getDlp() {
        return _dlp;
    }
    
    /**
     * Retrieves the Socket on which this Link bases it's communication.
     *
     * @return the Socket used by the Link.
     */
    
    public Socket getSocket() {
        return _sock;
    }
}
