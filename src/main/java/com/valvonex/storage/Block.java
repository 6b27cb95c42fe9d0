/*
 * Serializable base holding a record's bytes in raw; the no-argument constructor calls the
 * subclass's fill(), and the byte constructor calls unpack().
 */
package com.valvonex.storage;

import com.valvonex.util.Util;

import java.io.Serializable;

public abstract class Block
implements Serializable 
{
    protected byte[] raw;
    
    
    /**
     * fill() runs here, before subclass field initialisers, so it must not depend on them.
     */
    public Block() 
    {
        fill();
	}
	
	
    public Block(byte[] rep) 
    {
        unpack(rep);
	}
	
	
    public abstract void fill();    
	
	
    public byte[] pack() 
    {
	    // Returns the stored array itself, not a copy.
	    return raw;
	}
	
	
    public void unpack(byte[] rep) 
    {
        raw = rep;
	}
	
	
    public String describe() 
    {
        return new StringBuffer()
        .append("raw='")
        .append(Util.prettyPrint(raw))
        .toString();
	}
	
	
    public String toString() 
    {
        return new StringBuffer()
        .append("<").append(getClass().getName()).append(" ")
        .append(describe())
        .append(">")
        .toString();
	}	
	
}
