package com.bravolix.hub.app;

/** Helper class used to wake up waiting threads for various reasons.  */
public class WaitFlag
{
    public boolean ready, result, cancelled;

    // Constructors.

    /** Constructor. */
    public WaitFlag()
    {
        // ready starts true, so await returns at once until ready is cleared.
        this.ready = true;
        this.result = false;
        this.cancelled = false;
    }

    // Public operations.

    /** Cancel all waits for a reason (not a completion). */
    public synchronized void cancel()
    {
        this.cancelled = true;
        this.notifyAll();
    }

    /** Notify a thread waiting on a flag. */
    public synchronized void setResult(boolean result)
    {
        this.result = result;
        this.ready = true;
        this.notify();
    }

    /** Wait to obtain a result. */
    public synchronized boolean await(long millis)
    {
        // Waits at most once. A timeout or spurious wakeup also returns. The return value only
        // reports "not cancelled", and the outcome must be read from result.
        if (!cancelled && !ready)
        {
            try
            {
                this.wait(millis);
            }
            catch (Exception ignored)
            {
            }
        }
        return !this.cancelled;
    }
}
