/*
 * Supplies a graph with per-column values from a RangeTrack held in the inherited source field. It
 * always draws two series, the track's current minimum and maximum values, and compact mode adds
 * two more built from the track's min and max scale readings passed through pixelToValue. Without
 * a source, the column count, the peak and every value are 0.
 */
package com.bravolix.hub.app.chart;

import android.content.Context;

import com.bravolix.hub.R;
import com.bravolix.hub.app.stroke.RangeTrack;
import com.bravolix.hub.app.stroke.RingBuffer;
import com.bravolix.hub.views.graph.GraphStyle;

public class BalanceSeries extends BaseValueAxis {
    public static final float padding = RingBuffer.capacityFor(5);
    boolean compact;

    public BalanceSeries(boolean compact, String yTitle) {
        super(0, padding, 0, 1000, yTitle);
        this.compact = compact;
    }

    @Override
    public int seriesCount() {
        return compact ? 4 : 2;
    }

    @Override
    public float getMaxValue() {
        return source != null ? ((RangeTrack)source).peak : 0;
    }

    @Override
    public int columnCount(int series, int group) {
        return source != null ? source.count() : 0;
    }

    @Override
    public int seriesIndex() {
        return compact ? 2 : 1;
    }

    @Override
    public boolean onCustomLabel(int index, GraphStyle style, Context context) {
        style.labelCount = 2;
        style.pointRadius = 4;
        int color = -1;
        switch (index) {
        case 0: case 2: color = context.getResources().getColor(R.color.br_balance2_left); break;
        case 1: case 3: color = context.getResources().getColor(R.color.br_balance2_right); break;
        // Indices past 3 return before lineColor is set, so the style keeps whatever colour it
        // already had.
        default: return true;
        }
        style.lineColor = color;
        return true;
    }

    @Override
    public float normalizedStep(int series, int group, int index) {
        if (source != null)
            switch (series) {
            // An index at or past the track's count reads as 0 and never touches the track.
            case 0: return index < source.count() ? ((RangeTrack)source).currentMinValue(index) : 0;
            case 1: return index < source.count() ? ((RangeTrack)source).currentMaxValue(index) : 0;
            case 2: return index < source.count() ? pixelToValue(((RangeTrack)source).currentMinScale(index)) : 0;
            case 3: return index < source.count() ? pixelToValue(((RangeTrack)source).currentMaxScale(index)) : 0;
            }
        return 0;
    }
}
