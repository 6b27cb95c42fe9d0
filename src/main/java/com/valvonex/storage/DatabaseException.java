/*
 * Checked exception for database failures that can carry an underlying Throwable. The Throwable is
 * not set as the cause, so only getOriginalException() returns it.
 */
package com.valvonex.storage;

public class DatabaseException
extends Exception
{
    private Throwable _original_exception = null;


    public DatabaseException()
    {
        super();
	}


    public DatabaseException(String msg)
    {
        super(msg);
    }


    public DatabaseException(String msg, Throwable orig)
    {
        super(msg);
        _original_exception = orig;
    }


    public Throwable getOriginalException()
    {
        return _original_exception;
    }


}
