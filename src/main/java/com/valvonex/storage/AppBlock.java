/*
 * Abstract Block subclass whose describe() shows the raw bytes, formatted by Util.prettyPrint,
 * inside single quotes.
 */
package com.valvonex.storage;

import com.valvonex.util.Util;

public abstract class AppBlock
extends Block 
{
    public AppBlock() 
    {
        super();
	}


    public AppBlock(byte[] rep) 
    {
        super(rep);
	}


    public String describe() 
    {
        return new StringBuffer()
        .append("raw='")
        .append(Util.prettyPrint(raw))
        .append("'")
        .toString();
	}


}
