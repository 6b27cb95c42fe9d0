package com.valvonex.sync;

import com.valvonex.internal.sync.NetworkHSSocketImpl;

/**
 * SocketImplFactory, returning a SocketImpl which supports HotSync-over-network.
 *
 * @see com.valvonex.internal.sync.NetworkHSSocketImpl
 */

public class NetworkHSSocketImplFactory implements SocketImplFactory {

    /**
     * Every call returns a new implementation that supports HotSync over the network.
     */
    public SocketImpl createSocketImpl() {
        return new NetworkHSSocketImpl();
    }
}
