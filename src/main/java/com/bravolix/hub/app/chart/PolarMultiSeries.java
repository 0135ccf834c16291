/*
 * Supplies a polar chart with one series per cycling sample, reading the front or back force array
 * depending on the constructor flag; setRings replaces the list and fixes the maximum.
 */
package com.bravolix.hub.app.chart;

import com.bravolix.hub.app.stroke.AdvancedCyclingSample;
import com.bravolix.hub.views.polar.PolarModel;

import java.util.ArrayList;

public class PolarMultiSeries extends PolarModel
{
    ArrayList<AdvancedCyclingSample> rings = null;
    boolean useSecondary;

    public PolarMultiSeries(boolean secondary)
    {
        this.useSecondary = secondary;
    }

    @Override
    public float getValue(int series, int index)
    {
        return useSecondary
            ? rings.get(series).signal.forceFront[index]
            : rings.get(series).signal.forceBack[index];
    }

    @Override
    public int getSeriesCount()
    {
        // Only this count tolerates an unset list; the other accessors read rings directly, so
        // setRings must be called first.
        return rings != null ? rings.size() : 0;
    }

    @Override
    public int getPointCount(int series)
    {
        return useSecondary
            ? rings.get(series).signal.forceFront.length
            : rings.get(series).signal.forceBack.length;
    }

    public void setRings(ArrayList<AdvancedCyclingSample> rings, float maxValue)
    {
        this.rings = rings;
        // Rounds the maximum up to a whole number, so 12.2 becomes 13.
        this.maxValue = (int) Math.ceil(maxValue);
    }

    @Override
    public int getSeriesPointCount(int series)
    {
        return rings.get(series).signal.count;
    }

    @Override
    public void computeMaxValue()
    {
    }
}
