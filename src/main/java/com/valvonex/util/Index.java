/*
 * Holds a mutable int that callers can share and change in place.
 */
package com.valvonex.util;

public final class Index
{
    private int _index;

    public Index() {}

    public Index(int index)
    {
        _index = index;
    }

    public int getValue()
    {
        return _index;
    }

    public void setValue(int index)
    {
        _index = index;
    }

    public String toString()
    {
        // Decimal and hex run together, so 255 prints as "255ff".
        return Integer.toString(_index) + "" + Integer.toHexString(_index) + "";
    }
}
