/*
 * Rotates a temporary priority boost across registered threads: a master thread at base+2 raises
 * each live thread to base+1 for one slice, then drops it back to base. addThread queues threads
 * on a pending list that the master swaps in at the start of each round, and only threads still
 * alive are carried forward. start launches the master once; stop clears it so the loop ends after
 * the current round.
 */
package com.valvonex.util;

import java.util.Vector;

/**
* TimeSlicer long-period priority time-slicing
*/
public class TimeSlicer implements Runnable
{
    private Thread _master_thread = null;
    private Vector _threads = new Vector(50, 10);
    private Vector _new_threads = new Vector(50, 10);
    private int _base_priority;
    private int _time_slice = 50;

    public TimeSlicer(int priority)
    {
        // The master runs at priority+2, so that value must not exceed Thread.MAX_PRIORITY.
        if (priority + 2 > Thread.MAX_PRIORITY)
            throw new IllegalArgumentException("base_priority too high!");

        _base_priority = priority;
    }

    public void run()
    {
        Thread me = Thread.currentThread();

        while(me == _master_thread)
        {
            synchronized (this)
            {
                    // The pending list becomes this round's list, and a fresh list collects both
                    // survivors and threads added during the round.
                    _threads = _new_threads;

                    _new_threads = new Vector(50, 10);

                    if (_threads.isEmpty())
                    {
                            // With nothing to slice, waits until addThread or stop calls notify.
                            try { wait(); } catch (InterruptedException ie) {};
                    }
            }

            for (int i = 0; i < _threads.size(); ++i)
            {
                Thread t = ((Thread)_threads.elementAt(i));

                if (t.isAlive())
                {
                     try
                    {
                            t.setPriority(_base_priority + 1);

                            try { Thread.sleep(_time_slice); } catch (InterruptedException ie){}; // relax

                            t.setPriority(_base_priority);

                            _new_threads.addElement((Object)t); // carry on!
                    }

                    catch (NullPointerException npe)
                    {
                            // if thread just died, then don't re-add thread
                    }
                }
            }
        }
    }

    public synchronized void start()
    {
        if(_master_thread == null)
        {
            _master_thread = new Thread(this);
            _master_thread.setPriority(_base_priority + 2);
            _master_thread.start();
        }
    }

    public synchronized void stop()
    {
        _master_thread = null;
        notify();
     }

    public synchronized void addThread(Thread t)
    {
        t.setPriority(_base_priority);
        _new_threads.addElement((Object)t);
        notify();
	}
}
