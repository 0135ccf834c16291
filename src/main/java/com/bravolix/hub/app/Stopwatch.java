/*
 * Keeps running, paused, elapsed and startTime, which every method reads or writes. pause works
 * only while running and not paused, and it records the clock; resume then adds the time since
 * that pause to elapsed. getElapsed and elapsedSince overwrite elapsed with a clock difference and
 * also set running, which is what lets a later pause succeed.
 */
package com.bravolix.hub.app;

import com.bravolix.hub.util.MiscUtils;

/** A stopwatch that might resume upon canceling pause. */
public class Stopwatch
{
    /** True if currently running, i.e. not paused. */
    public boolean running;

    /** True if currently paused. */
    public boolean paused;

    /** Current elapsed time on the stopwatch. */
    public long elapsed;

    /** Timestamp of last stopwatch state change. */
    public long startTime;

    /** Constructor. */
    public Stopwatch()
    {
        reset();
    }

    public long getElapsed()
    {
        // With 0, the stored value is the raw reading of MiscUtils.nowMillis.
        return elapsedSince(0);
    }

    public long setElapsed(long value)
    {
        elapsed = value;
        running = true;
        return elapsed;
    }

    public void start()
    {
        // start clears running, so pause fails until setElapsed or resume sets it again.
        running = false;
        startTime = MiscUtils.nowMillis();
    }

    public void startWithOffset(long offset)
    {
        running = false;
        setOffset(offset);
    }

    public void reset()
    {
        running = false;
        paused = false;
        elapsed = 0;
        startTime = 0;
    }

    public void setOffset(long offset)
    {
        startTime = elapsed + offset;
    }

    public boolean pause()
    {
        boolean ok = (!paused && running);
        if (ok)
        {
            running = false;
            paused = true;
            startTime = MiscUtils.nowMillis();
        }
        return ok;
    }

    public void copyFrom(Stopwatch sw)
    {
        running = sw.running;
        paused = sw.paused;
        elapsed = sw.elapsed;
        startTime = sw.startTime;
    }

    public boolean resume()
    {
        boolean ok = (paused && !running);
        if (ok)
        {
            paused = false;
            long now = MiscUtils.nowMillis();
            // Example: pausing at 1000 and resuming at 1600 adds 600 to elapsed.
            elapsed += now - startTime;
            running = true;
        }
        return ok;
    }

    public long elapsedSince(long time)
    {
        return setElapsed(MiscUtils.nowMillis() - time);
    }
}
