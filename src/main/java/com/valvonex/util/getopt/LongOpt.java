package com.valvonex.util.getopt;

/**
 * A long command-line option: its name, description, default argument, whether it is required,
 * whether it takes an argument (0 none, 1 required, 2 optional), and the flag buffer and value
 * returned when it is found.
 */
public class LongOpt
{
    protected String name;
    protected String description;
    protected String defaultArg;
    protected boolean required;
    protected int hasArg;
    protected StringBuffer flag;
    protected int val;

    /**
     * Values are stored as passed, with no checks and no copies; flag is the caller's own
     * StringBuffer, so writes to it are seen by the caller.
     */
    public LongOpt(String name, String description, String defaultArg, boolean required, int hasArg, StringBuffer flag, int val)
    {
        this.name = name;
        this.description = description;
        this.defaultArg = defaultArg;
        this.required = required;
        this.hasArg = hasArg;
        this.flag = flag;
        this.val = val;
    }
}
