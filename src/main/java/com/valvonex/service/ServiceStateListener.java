package com.valvonex.service;

import java.util.EventListener;

/**
 * Told when a service starts, stops, is suspended or resumed.
 */
public interface ServiceStateListener
extends EventListener
{
    /**
     * May be called on a thread other than the service's, as ServiceStateQueueAdaptor does.
     */
    void stateChanged(ServiceStateEvent event);
}
