/*
 * Runs doWork once on its own thread, then sets finished and wakes any thread blocked in
 * stopAndWait. requestStop only clears running, so doWork must check running itself and call
 * waitIfPaused where pausing is allowed. requestStop also resumes a paused worker so it can see
 * the stop.
 */
package com.bravolix.hub.util;

public abstract class WorkerThread extends Thread
{
    public boolean running;
    public boolean finished;
    public boolean paused;

    public void requestStop()
    {
        running = false;
        resumeWork();
    }

    /**
     * Both this method and markFinished hold this object's monitor, so markFinished cannot run
     * between the finished check and wait().
     */
    public synchronized void stopAndWait()
    {
        if (!finished)
        {
            requestStop();

            // Waiting on the worker's own thread would block forever, since markFinished runs
            // there after doWork returns.
            if (Thread.currentThread() != WorkerThread.this)
            {
                try           { wait(); }
                catch (Exception ex) {}
            }
        }
    }

    public void pause()
    {
        synchronized (lock)
        {
            paused = true;
        }
    }

    public void resumeWork()
    {
        synchronized (lock)
        {
            if (paused)
            {
                paused = false;
                lock.notify();
            }
        }
    }

    protected boolean waitIfPaused()
    {
        boolean waited = false;

        synchronized (lock)
        {
            if (paused)
            {
                waited = true;

                // Loops because wait can return while paused is still true.
                do
                {
                    try { lock.wait(); } catch (Exception ex) {} ;
                }
                while (paused);
            }
        }

        return waited;
    }

    @Override
    public void run()
    {
        //do the work
        doWork();

        //set we're done
        markFinished();
    }

    public synchronized void markFinished()
    {
        finished = true;
        notify();
    }

    public abstract void doWork();

    protected final Object lock = new Object();

    protected WorkerThread()
    {
        running = true;
        finished = false;
        paused = false;
    }
}
