/*
 * Immutable message text with a severity level and a subject domain. Both are int codes that index
 * name tables for display, and toString() joins them as [domain][level]: text.
 */
package com.valvonex.service;

public class ServiceMessage
{
    public static final int LVL_DEBUG   = 0;
    public static final int LVL_NORMAL  = 1;
    public static final int LVL_WARNING = 2;
    public static final int LVL_FAILURE = 3;

    /**
     * Indexed by the LVL_ codes, so each level constant must equal the position of its name here.
     */
    private static final String[] _level_names =
    {
        "DEBUG",
        "NORMAL",
        "WARNING",
        "FAILURE",
    };

    public static final int DMN_GENERAL         = 0;
    public static final int DMN_CONFIGURATION   = 1;
    public static final int DMN_STORAGE         = 2;
    public static final int DMN_COMMUNICATION   = 3;
    public static final int DMN_DATABASE        = 4;
    public static final int DMN_SECURITY        = 5;

    /**
     * Indexed by the DMN_ codes in the same way; a level or domain outside its table makes the
     * name getters throw ArrayIndexOutOfBoundsException.
     */
    private static final String[] _domain_names =
    {
        "GENERAL",
        "CONFIGURATION",
        "STORAGE",
        "COMMUNICATION",
        "DATABASE",
        "SECURITY"
    };

    private final String    _msg;
    private final int       _level;
    private final int       _domain;


    /**
     * Defaults to level NORMAL and domain GENERAL.
     */
    public ServiceMessage(String msg)
    {
        _msg = msg;
        _level = LVL_NORMAL;
        _domain = DMN_GENERAL;
    }


    public ServiceMessage(String msg, int level)
    {
        _msg = msg;
        _level = level;
        _domain = DMN_GENERAL;
    }


    public ServiceMessage(String msg, int level, int domain)
    {
        _msg    = msg;
        _level  = level;
        _domain = domain;
    }


    public String getMessageText()
    {
        // A null text reads as "(empty)", which toString() also shows.
        return _msg != null ? _msg : "(empty)";
    }


    public int getLevel()
    {
        return _level;
    }


    public String getLevelName()
    {
        return _level_names[_level];
    }


    public int getDomain()
    {
        return _domain;
    }


    public String getDomainName()
    {
        return _domain_names[_domain];
    }


    public String toString()
    {
        // For example, "Started" passed to the one-argument constructor gives "[GENERAL][NORMAL]:
        // Started".
        return new StringBuffer()
            .append("[")
            .append(getDomainName())
            .append("][")
            .append(getLevelName())
            .append("]: ")
            .append(getMessageText())
            .toString();
    }

}
