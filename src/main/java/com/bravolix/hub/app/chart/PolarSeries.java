/*
 * Wraps one ForceTrack as a single polar series, taking its front force array when primary and its
 * back one otherwise, and notifies listeners whenever the source changes.
 */
package com.bravolix.hub.app.chart;

import com.bravolix.hub.app.stroke.ForceTrack;
import com.bravolix.hub.views.polar.PolarModel;

public class PolarSeries extends PolarModel
{
    float[] values = null;
    int valueCount = 0;
    boolean primary;

    public PolarSeries(boolean primary)
    {
        this.primary = primary;
    }

    @Override
    public float getValue(int series, int index)
    {
        return values[index];
    }

    @Override
    public int getSeriesCount()
    {
        return 1;
    }

    @Override
    public int getPointCount(int series)
    {
        return values != null ? values.length : 0;
    }

    public void setSource(ForceTrack signal)
    {
        // A null track clears both fields, so both counts fall to zero.
        if (signal != null) {
            values = primary ? signal.forceFront : signal.forceBack;
            valueCount = signal.count;
        } else {
            values = null;
            valueCount = 0;
        }

        notifyDataUpdated();
    }

    @Override
    public int getSeriesPointCount(int series)
    {
        // Point count is the array length, while series point count is the track's count captured
        // when setSource ran.
        return values != null ? valueCount : 0;
    }
}
