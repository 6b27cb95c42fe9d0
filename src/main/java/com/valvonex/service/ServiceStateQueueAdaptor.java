package com.valvonex.service;

import java.util.Vector;

/**
 * Passes state events on to the listeners from a thread of its own, in the order they came, so
 * that a slow listener never holds up the service. The thread starts with the first event and
 * ends with destroy().
 */
public class ServiceStateQueueAdaptor
implements ServiceStateListener, Runnable
{
    /**
     * Vector is synchronized, so listeners may be added or removed while run() walks its clone.
     */
    private Vector _listeners = new Vector();
    private Vector _queue = new Vector();
    private Thread _thread = null;
    private boolean _destroyed = false;


    public ServiceStateQueueAdaptor()
    {
    }


    public void addServiceStateListener(ServiceStateListener l)
    {
        _listeners.addElement(l);
    }


    public void removeServiceStateListener(ServiceStateListener l)
    {
        _listeners.removeElement(l);
    }


    /**
     * Queues the event; events that come after destroy() are dropped.
     */
    public synchronized void stateChanged(ServiceStateEvent event)
    {
        if (_destroyed)
            return;

        _queue.addElement(event);

        if (_thread == null)
        {
            _thread = new Thread(this, "ServiceStateQueueAdaptor");
            // Daemon, so undelivered events never keep the JVM running.
            _thread.setDaemon(true);
            _thread.start();
        }

        // Only the adaptor's own thread waits on this object, so notify is enough.
        notify();
    }


    public synchronized void destroy()
    {
        _destroyed = true;
        notify();
    }


    public void run()
    {
        while (true)
        {
            ServiceStateEvent event;

            synchronized (this)
            {
                // Interrupts do not end the thread; only destroy() does.
                while (_queue.isEmpty() && !_destroyed)
                {
                    try
                    {
                        wait();
                    }
                    catch (InterruptedException ie) {}
                }

                // Empty here only after destroy(). Events queued before destroy() are still
                // delivered first.
                if (_queue.isEmpty())
                    return;

                event = (ServiceStateEvent)_queue.elementAt(0);
                _queue.removeElementAt(0);
            }

            // A listener added or removed during a delivery counts from the next event on.
            Vector listeners = (Vector)_listeners.clone();

            for (int i = 0; i < listeners.size(); i++)
                ((ServiceStateListener)listeners.elementAt(i)).stateChanged(event);
        }
    }
}
