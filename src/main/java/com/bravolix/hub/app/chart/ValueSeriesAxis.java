/*
 * Plots two level offsets read from a SampleRingBuffer source on the fixed BaseValueAxis grid, one
 * point per buffered sample. normalizedStep returns 0 past the buffered count or with no source.
 * Both offsets are plotted as read, without the pixelToValue conversion that other axes apply to
 * their second series, and the buffer's peak sets the scale on every zoom.
 */
package com.bravolix.hub.app.chart;

import android.content.Context;

import com.bravolix.hub.R;
import com.bravolix.hub.app.stroke.RingBuffer;
import com.bravolix.hub.app.stroke.SampleRingBuffer;
import com.bravolix.hub.views.graph.GraphStyle;

/**
 * source must be a SampleRingBuffer, or normalizedStep and getMaxValue throw ClassCastException.
 */
public class ValueSeriesAxis extends BaseValueAxis {
    public static final float DEFAULT_HEIGHT = RingBuffer.capacityFor(5);

    public ValueSeriesAxis(String label) {
        super(0, DEFAULT_HEIGHT, 0, 1000, label);
    }

    @Override
    public int seriesCount() {
        return 2;
    }

    @Override
    public int columnCount(int serie, int axis) {
        // One column per buffered sample, or none before a source is assigned.
        return source != null ? source.count() : 0;
    }

    @Override
    public boolean onCustomLabel(int serie, GraphStyle labels, Context context) {
        switch (serie) {
            case 0:
                labels.labelCount = 2;
                labels.pointRadius = 4f;
                labels.lineColor = context.getResources().getColor(R.color.br_balance_left);
                break;
            case 1:
                labels.labelCount = 2;
                labels.pointRadius = 4f;
                labels.lineColor = context.getResources().getColor(R.color.br_balance_right);
                break;
            default:
                return true;
        }
        return true;
    }

    @Override
    public float normalizedStep(int serie, int rank, int x) {
        if (source == null) return 0f;
        switch (serie) {
            case 0:
                // A column past the buffered count reads 0 rather than repeating the last sample.
                return x < source.count() ? ((SampleRingBuffer)source).firstLevelOffset(x) : 0f;
            case 1:
                return x < source.count() ? ((SampleRingBuffer)source).secondLevelOffset(x) : 0f;
        }
        return 0f;
    }

    @Override
    public float getMaxValue() {
        // Called from updateScaleMax on every zoom; with no source yet it gives 0.
        return source != null ? ((SampleRingBuffer)source).peak : 0;
    }

    @Override
    public int seriesIndex() {
        return 1;
    }

}
