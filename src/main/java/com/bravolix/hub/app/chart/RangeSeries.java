/*
 * Bucket-graph range series for a StrLenProfile. setSource trims strLens to the span between its
 * start and end averages and stores an x offset. valueOfStep returns offset-shifted lengths
 * bracketed by the two averages. normalizedStep returns force averages for the kept samples, with
 * zero at both ends. The left flag only chooses colours when the inherited index is 1.
 */
package com.bravolix.hub.app.chart;

import android.content.Context;
import android.content.res.Resources;

import com.bravolix.hub.R;
import com.bravolix.hub.app.StrLenProfile;
import com.bravolix.hub.views.graph.GraphStyle;

public class RangeSeries extends BucketGraph
{
    int startIndex;
    int endIndex;
    public StrLenProfile source = null;
    float offset = 0;
    boolean leftSide;

    public RangeSeries(int stepValue, String title, String axisKey)
    {
        this(true, stepValue, title, axisKey);
    }

    public RangeSeries(boolean left, int stepValue, String title, String axisKey)
    {
        super(stepValue, title, axisKey);
        leftSide = left;
    }

    @Override
    public float valueOfStep(int axisIndex, int series, int step)
    {
        if (source != null) {
            final int i = step + startIndex;
            // Every x value, including both averages, is shifted by the offset given to setSource.
            if (i == startIndex) return offset + source.strLenAvgStart;
            else if (i == endIndex + 2) return offset + source.strLenAvgEnd;
            else return offset + source.strLens[i - 1];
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
        // Columns are the kept samples plus the two average points; with no source, the graph is
        // empty.
        return (source != null && startIndex != -1) ? (endIndex - startIndex + 3) : 0;
    }

    public void setSource(StrLenProfile source, float offset)
    {
        this.source = source;
        this.offset = offset;
        // The axis maximum follows the profile's largest force average, or 0 without a source.
        updateAxisMax(this.source != null ? this.source.maxForceAvg() : 0);

        if (this.source != null) {
            // first sample not below the start average
            startIndex = 0;
            while (startIndex < this.source.strLens.length &&
                this.source.strLens[startIndex] < this.source.strLenAvgStart) startIndex++;

            // last sample not above the end average
            int i;
            // With strLens 1, 3, 5, 7, start average 2 and end average 6, startIndex is 1 and
            // endIndex is 2, so the columns read 2, 3, 5, 6 plus the offset.
            for (endIndex = this.source.strLens.length - 1, i = startIndex;
                 i < this.source.strLens.length;
                 i++) {
                if (this.source.strLens[i] > this.source.strLenAvgEnd) {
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
        style.labelCount = 6;
        // index here is the inherited field, not a parameter; the left or right balance colours
        // apply only when it is 1.
        if (index == 1) {
            Resources r = context.getResources();
            if (leftSide) {
                style.lineColor = r.getColor(R.color.br_balance2_left);
                style.shadowColor = r.getColor(R.color.br_balance2_left_t);
            } else {
                style.lineColor = r.getColor(R.color.br_balance2_right);
                style.shadowColor = r.getColor(R.color.br_balance2_right_t);
            }
        }
        return true;
    }

    @Override
    public float normalizedStep(int series, int index, int step)
    {
        if (source != null) {
            final int i = step + startIndex;
            if (i > startIndex && i <= endIndex + 1) {
                return source.forceAvgs[i - 1];
            }
        }
        return 0;
    }
}
