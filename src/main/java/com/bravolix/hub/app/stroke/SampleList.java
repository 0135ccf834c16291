package com.bravolix.hub.app.stroke;

import java.util.ArrayList;

/**
 * <p>Segment list with total time of segments.</p>
 *
 * @param <E> sample subclass type
 */
public class SampleList <E extends TimeInterval> extends ArrayList<E> {
    /** running total */
    public float runningTotal;

    /** ctor */
    public SampleList() { reset(); }

    /** reset running time total */
    public void reset() { resetTotal(); }
    /**
     * Set running total.
     *
     * @param value total value
     */
    public void setRunningTotal(float value) { runningTotal = value; }

    /**
     * Append only valid samples.
     *
     * @param sampleList source sample list
     */
    public void appendValid(SampleList<E> sampleList) {
        // The same objects are added, not copies, and runningTotal is left unchanged.
        final int count = sampleList.size();
        for (int i=0; i<count; ++i) {
            final TimeInterval obj = sampleList.get(i);
            if (obj.isValid())
                add((E)obj);
        }
    }

    /**
     * Update cumulative sequence of values in samples.
     * @param forward start -> endtime cumulative mapping, otherwise only use running total (endtime) of last sample
     */
    public void updateTotals(boolean forward) {
        // Forward mode treats each startTime as a duration and stores the prefix sum in endTime.
        // For example, startTimes 2, 3, 5 give endTimes 2, 5, 10 and a total of 10.
        resetTotal();
        final int count = size();
        if (forward) {
            for (int i=0; i<count; ++i) {
                TimeInterval obj = get(i);
                runningTotal += obj.startTime;
                obj.endTime = runningTotal;
            }
        } else {
            // Backward mode takes the last endTime; an empty list keeps the total at 0.
            if (count > 0)
                runningTotal = get(count-1).endTime;
        }
    }

    /**
     * Add sample and take over its end time as running total.
     *
     * @param sample sample to add
     * @return true if append succeeds
     */
    public boolean addSample(E sample) {
        // The total is replaced by the sample's end time, not added to. Plain add() leaves the
        // total unchanged.
        setRunningTotal(sample.endTime);
        return super.add(sample);
    }
    /** reset running total of timing samples */
    public void resetTotal() { runningTotal = 0; }

    /**
     * Clearing also resets the total, so an emptied list reports 0.
     */
    @Override public void clear() {
        super.clear();
        resetTotal();
    }
}
