/*
 * Plots the live value and weight kept in a ValueTrack source on the fixed BaseValueAxis grid.
 * normalizedStep reads one entry per column, returning 0 past the buffered count or when no source
 * is set. It converts weights into the value scale with pixelToValue, and the track's peak drives
 * the scale on each zoom.
 */
package com.bravolix.hub.app.chart;

import android.content.Context;

import com.bravolix.hub.R;
import com.bravolix.hub.app.stroke.RingBuffer;
import com.bravolix.hub.app.stroke.ValueTrack;
import com.bravolix.hub.views.graph.GraphStyle;

/**
 * source must be a ValueTrack, or the casts below throw ClassCastException.
 */
public class PlainValueAxis extends BaseValueAxis {
    public static final float DEFAULT_HEIGHT = RingBuffer.capacityFor(5);

    public PlainValueAxis(String label) {
        super(0, DEFAULT_HEIGHT, 0, 1000, label);
    }

    @Override
    public int seriesCount() {
        return 2;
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
                // Unlike the time-based axes, a column past the buffered count reads 0 rather than
                // the last sample.
                return x < source.count() ? ((ValueTrack)source).currentValue(x) : 0;
            case 1:
                // With scaleMax 500, a weight of 0.5 plots at 0.5 * 500 / 2.5 = 100.
                return x < source.count() ? pixelToValue(((ValueTrack)source).currentWeight(x)) : 0f;
        }
        return 0f;
    }

    @Override
    public float getMaxValue() {
        // Read on every zoom; with no source yet it gives 0.
        return source != null ? ((ValueTrack) source).peak : 0;
    }

}
