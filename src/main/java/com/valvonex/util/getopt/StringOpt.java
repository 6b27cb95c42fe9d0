/*
 * A string option whose validation rejects only an empty argument, and only when empty values were
 * disallowed at construction.
 */
package com.valvonex.util.getopt;

public class StringOpt extends LongOpt
{
    private boolean _empty_allowed;

    public StringOpt(String switch_name, String description, String default_arg, boolean required, boolean empty_allowed)
    {
        super(switch_name, description, default_arg, required, 1, null, 2);
        this._empty_allowed = empty_allowed;
    }

    public StringOpt(String switch_name, String description, boolean empty_allowed)
    {
        super(switch_name, description, null, false, 1, null, 2);
        this._empty_allowed = empty_allowed;
    }

    public boolean validateArgument(String arg)
    {   
        // arg must not be null, since length() is called on it directly.
        if((arg.length() == 0) && !_empty_allowed)
            return false;
        else
            return true;
    }
}
