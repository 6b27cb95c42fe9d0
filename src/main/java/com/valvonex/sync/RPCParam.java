package com.valvonex.sync;

import com.valvonex.util.PackUtils;

/**
 * One parameter of a remote procedure call on the handheld, packed big-endian. A reference
 * parameter receives the callee's result into its bytes.
 */

public class RPCParam {
    
    private final byte[] _bytes;
    private final boolean _ref;
    
    private RPCParam(byte[] bytes, boolean ref) {
        _bytes = bytes;
        _ref = ref;
    }
    
    public static RPCParam makeShort(int value) {
        byte[] b = new byte[2];
        // Only the low 16 bits of value are kept, so 0x12345 is sent as 0x2345.
        PackUtils.setShort(b, 0, value);
        return new RPCParam(b, false);
    }
    
    public static RPCParam makeLong(int value) {
        byte[] b = new byte[4];
        PackUtils.setLong(b, 0, value);
        return new RPCParam(b, false);
    }
    
    /**
     * A zero-terminated string in a buffer of size bytes, passed by reference; a longer string
     * is cut to size - 1 chars.
     */
    public static RPCParam makeStringRef(String value, int size) {
        // size must be at least 1 to hold the zero byte, and value must not be null because its
        // length is read. For example, size 8 and "HotSyncUser" give "HotSync" followed by a zero.
        byte[] b = new byte[size];
        if (value.length() > size - 1)
            value = value.substring(0, size - 1);
        PackUtils.setZeroTermString(b, 0, value);
        return new RPCParam(b, true);
    }
    
    public int getSize() {
        return _bytes.length;
    }
    
    public boolean isRef() {
        return _ref;
    }
    
    /**
     * Returns the buffer itself, so results copied into it are seen by the caller.
     */
    public byte[] getBytes() {
        return _bytes;
    }
}
