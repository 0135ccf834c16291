/*
 * Exposes one line of an AngleForceProfile to the list graph. setSource trims the angle samples to
 * the span between the profile's start and end angle averages. The graph then reads x from
 * valueOfStep and y from normalizedStep over endIndex - startIndex + 3 columns. The first and last
 * columns sit at the two averages with zero force, and the middle columns are the kept samples.
 */
package com.bravolix.hub.app.chart;

import android.content.Context;

import com.bravolix.hub.app.AngleForceProfile;
import com.bravolix.hub.views.graph.GraphStyle;

public class LeftRangeSeries extends ListGraph
{
    int startIndex;
    int endIndex;
    public AngleForceProfile source = null;

    public LeftRangeSeries(String title, String axisKey)
    {
        super(title, axisKey);
    }

    @Override
    public float valueOfStep(int axisIndex, int series, int step)
    {
        if (source != null) {
            final int i = step + startIndex;
            if (i == startIndex) return source.angleAvgStart;
            else if (i == endIndex + 2) return source.angleAvgEnd;
            else return source.angles[i - 1];
        }

        return 0;
    }

    @Override
    public int seriesCount()
    {
        return 1;
    }

    @Override
    public int seriesSize(int series)
    {
        return 1;
    }

    @Override
    public int columnCount(int series, int index)
    {
        // Two extra columns bracket the kept samples; without a source, no columns are drawn.
        return (source != null && startIndex != -1) ? (endIndex - startIndex + 3) : 0;
    }

    public void setSource(AngleForceProfile source)
    {
        this.source = source;
        updateAxisMax(this.source != null ? this.source.maxForce() : 0);

        if (this.source != null) {
            // first sample not below the start average
            startIndex = 0;
            while (startIndex < this.source.angles.length &&
                this.source.angles[startIndex] < this.source.angleAvgStart) startIndex++;

            // last sample not above the end average
            int i;
            // With angles 10, 20, 30, 40, 50, start average 15 and end average 35, startIndex
            // becomes 1 and the loop stops at 40, giving endIndex 2 and four columns: 15, 20, 30,
            // 35.
            for (endIndex = this.source.angles.length - 1, i = startIndex;
                 i < this.source.angles.length;
                 i++) {
                if (this.source.angles[i] > this.source.angleAvgEnd) {
                    // If the first kept sample already exceeds the end average, it is still kept
                    // alone. If no sample reaches the start average, startIndex equals the length
                    // and only the two average columns remain.
                    endIndex = (i == startIndex)
                        ? i
                        : i - 1;
                    break;
                }
            }
        } else {
            startIndex = -1;
            endIndex = -1;
        }
    }

    @Override
    public boolean onCustomLabel(int series, GraphStyle style, Context context)
    {
        super.onCustomLabel(series, style, context);
        style.labelCount = 2;
        return true;
    }

    @Override
    public float normalizedStep(int series, int index, int step)
    {
        if (source != null) {
            final int i = step + startIndex;
            // Only the middle columns carry force, taken from forceAvgs at startIndex through
            // endIndex.
            if (i > startIndex && i <= endIndex + 1) {
                return source.forceAvgs[i - 1];
            }
        }
        return 0;
    }
}
