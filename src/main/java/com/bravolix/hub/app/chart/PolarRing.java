/*
 * Presents the force averages of one AngleForceProfile2 as a single polar series, with a fixed 36
 * point count and 18 series points while values are set.
 */
package com.bravolix.hub.app.chart;

import android.content.Context;

import com.bravolix.hub.app.AngleForceProfile2;
import com.bravolix.hub.views.polar.PolarModel;
import com.bravolix.hub.views.polar.PolarStyle;

public class PolarRing extends PolarModel
{
    float[] values = null;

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
        return values != null ? 36 : 0;
    }

    @Override
    public void configureSeries(int series, PolarStyle style, Context context)
    {
        style.sides = 3;
    }

    public void setSource(AngleForceProfile2 source)
    {
        // Stores the array reference without copying, so later writes to forceAvgs appear in the
        // chart.
        this.values = source.forceAvgs;
    }

    @Override
    public int getSeriesPointCount(int series)
    {
        return values != null ? 18 : 0;
    }
}
