/*
 * Four-byte identifier kept both as an int and as a byte array, with the first byte most
 * significant. Equality and hashing use only the int, so equal codes match as Hashtable keys.
 */
package com.valvonex.storage;

import com.valvonex.util.Util;

public final class Char4 
{
    private int value;
    private byte[] bytes;
    
    
    public Char4(int v) 
    {
        value = v;
        bytes = new byte[4];
        
        // Bytes are filled from the lowest up, so 0x01020304 yields {1, 2, 3, 4}.
        bytes[3] = (byte)(v & 0xFF); v = v >> 8;
        bytes[2] = (byte)(v & 0xFF); v = v >> 8;
        bytes[1] = (byte)(v & 0xFF); v = v >> 8;
        bytes[0] = (byte)(v & 0xFF); v = v >> 8;
    }
    
            
    public Char4(String s)
    throws IllegalArgumentException
    {
        if (s.length() != 4)
            throw new IllegalArgumentException("Length <> 4 bytes!");
        
        // The string is encoded with the platform's default charset.
        bytes = (byte[])s.getBytes().clone();
        
        // Masking each byte with 0xFF stops a negative byte such as 0x80 from sign-extending into
        // the higher bits.
        value = ((bytes[0] & 0xFF) << 24) 
            | ((bytes[1] & 0xFF) << 16)
            | ((bytes[2] & 0xFF) << 8)
            | ((bytes[3] & 0xFF) << 0);
    } 
    
     
    public Char4(byte[] s)
    throws IllegalArgumentException
    {
        if (s.length != 4)
            throw new IllegalArgumentException("Length <> 4 bytes!");
            
        bytes = (byte[])s.clone();
        
        value = ((s[0] & 0xFF) << 24) 
            | ((s[1] & 0xFF) << 16)
            | ((s[2] & 0xFF) << 8)
            | ((s[3] & 0xFF) << 0);
    }
    
    
    public int getInt() 
    {
        return value;
    }
    
    
    public byte[] getBytes() 
    {
        // A copy is returned so callers cannot change the stored bytes.
        return (byte[])bytes.clone();
    }  
    
        
    public String getString() 
    {
        // Decodes with the platform's default charset.
        return new String(bytes,0,bytes.length);
    }
         
    
    public boolean equals(Char4 other) 
    {
        return this.value == other.getInt();
    }


    //  Needed so that equal IDs match as Hashtable keys
    public boolean equals(Object other) 
    {
        return other instanceof Char4 && equals((Char4)other);
    }


    public int hashCode() 
    {
        return value;
    }
    
    
    public String toString() 
    {
        return Util.prettyPrint(bytes);
    }

}
