/*
 * Immutable event reporting a service's new state (RUNNING, STOPPED or SUSPENDED), with an
 * optional parent object and a ServiceMessage.
 */
package com.valvonex.service;

import java.util.EventObject;

public class ServiceStateEvent
extends EventObject
{
    public static final int RUNNING    = 0;
    public static final int STOPPED    = 1;
    public static final int SUSPENDED  = 2;

    private final int _state;
    private final Object _parent;
    private final ServiceMessage _msg;

    /**
     * Indexed by the state constants, so getStateName() throws for any state other than 0, 1 or 2.
     */
    private static final String[] _state_names =
    {
        "RUNNING",
        "STOPPED",
        "SUSPENDED"
    };


    public ServiceStateEvent(Object source, Object parent, int state, ServiceMessage message)
    {
        super(source);

        _state  = state;
        _parent = parent;
        _msg    = message;
	}


    public Object getParent()
    {
        return _parent;
    }


    public int getState()
    {
        return _state;
    }


    public String getStateName()
    {
        return _state_names[_state];
    }


    public ServiceMessage getMessage()
    {
        return _msg;
    }


    public String toString()
    {
        // A null parent or message prints as "(none)"; the source is appended as it is.
        return new StringBuffer()
            .append("<com.valvonex.service.ServiceStateEvent: ")
            .append("source = ")
            .append(source)
            .append(" parent = ")
            .append(_parent != null ? _parent.toString() : "(none)")
            .append(" state = ")
            .append(getStateName())
            .append(" message = ")
            .append(_msg != null ? _msg.toString() : "(none)")
            .append(">")
            .toString();
    }


}
