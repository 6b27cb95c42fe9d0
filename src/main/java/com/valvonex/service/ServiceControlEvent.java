/*
 * Event carrying an integer control code and its source; the code is fixed at construction.
 */
package com.valvonex.service;

import java.util.EventObject;

public class ServiceControlEvent
extends EventObject 
{
    private int _controlcode;


    public ServiceControlEvent(Object source, int controlcode) 
    {
		super(source);
        _controlcode = controlcode;
	}


    public int getControlCode() 
    {
        return _controlcode;
    }

}
