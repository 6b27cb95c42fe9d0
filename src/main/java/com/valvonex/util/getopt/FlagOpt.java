/*
 * An option whose default argument is the text "false" and which is always marked required.
 */
package com.valvonex.util.getopt;

public class FlagOpt extends LongOpt
{
    public FlagOpt(String switch_name, String description)
    {
        super(switch_name, description, Boolean.FALSE.toString(), true, 0, null, 2);
    }

    public String getDescription()
    {
        return this.description;
    }
}
