package com.valvonex.storage;

/**
 * Thrown when a preference or feature is asked for without a creator id.
 */
public class NoCreatorException
extends DatabaseException
{
    /**
     * Fixed message; nothing records which creator was asked for.
     */
    public NoCreatorException()
    {
        super("No creator id");
    }
}
