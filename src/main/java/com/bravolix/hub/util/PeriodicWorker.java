package com.bravolix.hub.util;

/**
 * Keyed by the timer id, the same Integer key TimerScheduler looks tasks up by.
 */
public class PeriodicWorker extends WorkerThread implements Keyed<Integer>
{
    public long getId() {
        return id;
    }

    @Override
    public Integer getKey()
    {
        return id;
    }

    /**
     * Also wakes waitForInterval, so a stop takes effect without waiting out the current interval.
     */
    @Override
    public synchronized void requestStop()
    {
        super.requestStop();

        synchronized (monitor)
        {
            monitor.notify();
        }
    }

    @Override
    public void doWork()
    {
        //initial state check
        if (running)
        {
            boolean unlimited;

            // repeatCount <= 0 calls onTick every interval until stopped; otherwise onRepeat runs
            // repeatCount times.
            if (periodic)
            {
                //run n times or forever
                unlimited = (repeatCount <= 0);

                while (running && (unlimited || repeatCount > 0))
                {
                    waitForInterval();

                    // Checked again after the wait, so a stop during the interval skips the
                    // callback.
                    if (running)
                    {
                        if (unlimited)
                        {
                            //unlimited mode, call onTick
                            onTick();
                        }
                        else
                        {
                            //is repeating mode, call onRepeat
                            repeatCount--;
                            // Receives the count after the decrement: repeatCount 3 gives
                            // onRepeat(2), (1), then (0).
                            onRepeat(repeatCount);
                        }
                    }
                }
            }
            else
            {
                // Single shot: one wait, then onElapsed unless stopped in the meantime.
                waitForInterval();

                if (running)
                {
                    onElapsed();
                }
            }
        }
    }

    /**
     * called on every tick of the periodic timer
     */
    public void onTick() {}

    /**
     * called once only when single shot elapses
     */
    public void onElapsed() {}

    /**
     * called n times where n is the repeatCount passed to the constructor, counts down to 0
     * @param counter remaining repetitions
     */
    public void onRepeat(int counter) {}

    /**
     * Each interval starts after the previous callback returns, so callback time adds to the
     * period. An interval of 0 waits until notified. A negative interval throws, the exception is
     * swallowed and no wait happens, and interrupts are swallowed too.
     */
    private void waitForInterval()
    {
        //try sleeping for the period
        synchronized (monitor)
        {
            try
            {
                if (running)
                {
                    monitor.wait(interval);
                }
            }
            catch(Exception ex)
            {
            }
        }
    }

    private PeriodicWorker(int id)
    {
        super();
        this.id = id;
        monitor = new Object();
    }

    public PeriodicWorker(int id, long interval)
    {
        this(id);
        periodic = false;
        this.interval = interval;
    }

    public PeriodicWorker(int id, long interval, int repeatCount)
    {
        this(id);
        periodic = true;
        this.interval = interval;
        this.repeatCount = repeatCount;
    }

    public int id;
    protected boolean periodic;
    protected long interval;
    protected int repeatCount; //<= 0 runs forever, otherwise n times
    protected final Object monitor;
}
