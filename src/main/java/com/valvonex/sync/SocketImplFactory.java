package com.valvonex.sync;

/**
 * Creates the SocketImpl behind each new Socket and ServerSocket.
 *
 * @see Socket#setSocketFactory
 */

public interface SocketImplFactory {
    
    SocketImpl createSocketImpl();
}
