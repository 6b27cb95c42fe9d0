/*
 * Runs a subclass's service() over and over on one dedicated thread. It calls init() once before
 * the loop and destroy() once after it, and reports RUNNING, SUSPENDED and STOPPED to listeners
 * through a ServiceStateQueueAdaptor. start() creates the thread, hands it to the TimeSlicer and
 * starts the slicer. stop() clears the thread reference, and run() checks that reference on each
 * pass. suspend(), resume() and stop() change state under the object's monitor, which run() waits
 * on.
 */
package com.valvonex.service;

import com.valvonex.util.TimeSlicer;

/**
 *	Basic Service implementation.
 *
 *	Extend this class in order to make an application service.
 *	You must implement the abstract <code>service</code> method.
 *
 *	The service will call the TimeSlicer class to allow tasks
 *	to be slicer-time sharing. Add a task thread by calling
 *	<code>addThread</code> in your <code>service</code> method.
 *
 *	@see com.valvonex.service.ServiceStateListener
 *	@see com.valvonex.service.ServiceControlListener
 *	@see com.valvonex.util.TimeSlicer
 */
public abstract class ServiceBase
implements ServiceControlListener, Runnable
{
	/**
	 * The live service thread; run() loops only while its own thread equals this, and null means
	 * not started or stopped.
	 */
	private Thread			_service_thread = null;
	private boolean			_thread_suspended = false;
	private TimeSlicer		_time_slicer = new TimeSlicer(5);
	private boolean			_time_slicer_running = false;
	private ServiceStateQueueAdaptor _queue_adaptor = null;



	public ServiceBase()
	{
		_queue_adaptor = new ServiceStateQueueAdaptor();
	}


	public void run()
	{
		System.err.println("ServiceBase.run()");

		try
		{
			init();
		}
		catch (Exception t)
		{
			//	ignored
		}

        _notifyServiceStateListeners(ServiceStateEvent.RUNNING,
            "Service started");

		Thread thread = Thread.currentThread();

		// A stop() followed by start() replaces this field, so the old thread leaves the loop on
		// its next check while the new one runs.
		while (thread == _service_thread)
		{
			synchronized (this)
			{
				boolean was_suspended = false;

				// Suspension is only noticed here, before the next service() call; a call already
				// in progress finishes first.
				if (_thread_suspended)
				{
					was_suspended = true;

		            _notifyServiceStateListeners(ServiceStateEvent.SUSPENDED,
			            "Service suspended");
				}

				//  If suspended, this will loop until resumed
				while (_thread_suspended)
                {
					try
                    {
                        // wait() releases the monitor, so resume() or stop() can take it, clear
                        // the flag and notify this thread.
                        wait();
					}
					catch (InterruptedException ie) {}
				}

				 if (was_suspended)
                 {
		            _notifyServiceStateListeners(ServiceStateEvent.RUNNING,
			            "Service resumed");
				 }
			}

			//  Make sure we're still the service thread!
			//
			if (thread != _service_thread)
				break;

			//	Proceed with servicing...

			try
			{
				service();
			}
			catch (Exception t)
			{
				// ignored
			}
		}

		try
		{
			destroy();
		}
		catch (Exception t)
		{
			// ignored
		}

        _notifyServiceStateListeners(ServiceStateEvent.STOPPED,
            "Service stopped");
	}


	public synchronized void suspend()
	{
		if (_service_thread == null)
			return;

        _thread_suspended = true;
	}


	public synchronized void resume()
	{
		if (_service_thread == null)
			return;

		if (_thread_suspended)
        {
			_thread_suspended = false;
			notify();
		}
	}


	public synchronized void start()
	{
		System.err.println("ServiceBase.start()");

		if (_service_thread == null)
        {
			_service_thread = new Thread(this);

			System.err.println("_service_thread.start()");

			_service_thread.start();
			addThread(_service_thread);
		}

		if (!_time_slicer_running)
        {
			_time_slicer_running = true;
			_time_slicer.start();
		}
	}


	public synchronized void stop()
	{
		// Clearing the reference is the only stop signal; the thread is not interrupted and ends
		// after its current service() call.
		_service_thread = null;

		if (_time_slicer_running)
        {
			_time_slicer_running = false;
			_time_slicer.stop();
		}

		if (_thread_suspended)
        {
			_thread_suspended = false;
			notify();
		}
	}


	public void addThread(Thread thread)
    {
        _time_slicer.addThread(thread);
	}


	public synchronized void addServiceStateListener(ServiceStateListener l)
    {
        _queue_adaptor.addServiceStateListener(l);
	}


	public void removeServiceStateListener(ServiceStateListener l)
    {
        _queue_adaptor.removeServiceStateListener(l);
	}


	//  Default impls...


	protected void init()
    throws Exception
    {
	}


	protected void destroy()
    throws Exception
    {
	}


	protected abstract void service()
    throws Exception;


	protected void finalize()
    throws Throwable
    {
		_queue_adaptor.destroy();
		_queue_adaptor = null;
	}


	private void _notifyServiceStateListeners(int state, String text) {
        _notifyServiceStateListeners(state, text, ServiceMessage.LVL_NORMAL);
	}


	/**
	 * Each event has this service as source and no parent, and goes to the queue adaptor rather
	 * than straight to listeners.
	 */
	private void _notifyServiceStateListeners(int state, String text, int level) {
        ServiceMessage msg = new ServiceMessage(text, level);

        _queue_adaptor.stateChanged(new ServiceStateEvent(this, null, state, msg));
	}


}
