package com.valvonex.sync;

import com.valvonex.internal.sync.NativeSocketImpl;

/**
 * Default SocketImplFactory, returning a NativeSocketImpl.
 *
 * @see com.valvonex.internal.sync.NativeSocketImpl
 */

public class NativeSocketImplFactory implements SocketImplFactory {

    /**
     * Every call returns a new implementation, so each Socket owns its own.
     */
    public SocketImpl createSocketImpl() {
        return new NativeSocketImpl();
    }
}
