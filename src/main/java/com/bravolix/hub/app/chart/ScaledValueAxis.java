/*
 * Plots the value and state of the newest MAX_POINTS samples of a TimedSampleTrack. The grid top
 * rounds up to a multiple of 200, with an eighth of it below zero. columnCount and normalizedStep
 * both cap the window at MAX_POINTS, and normalizedStep shifts indices so column 0 is the oldest
 * sample shown. States are mapped onto the value scale by scaleMax / 120, and the track's peak
 * sets that scale on every zoom.
 */
package com.bravolix.hub.app.chart;

import android.content.Context;

import com.bravolix.hub.R;
import com.bravolix.hub.app.stroke.RingBuffer;
import com.bravolix.hub.app.stroke.TimedSampleTrack;
import com.bravolix.hub.views.graph.GraphStyle;

public class ScaledValueAxis extends BaseValueAxis {
    public static final int MAX_POINTS = RingBuffer.capacityFor(10) / 2;
    /**
     * Also passed to the constructor as its top value.
     */
    public static final float DEFAULT_STEP = MAX_POINTS;

    public ScaledValueAxis(String label) {
        super(0, DEFAULT_STEP, 0, 1000, label);
    }

    @Override
    public float pixelToValue(float y) {
        return (y - 0) * scaleMax / 120f;
    }

    @Override
    public int seriesCount() {
        return 2;
    }

    @Override
    public int columnCount(int serie, int axis) {
        int n;
        if (source != null) {
            n = source.count();
            // Caps the drawn columns so they match the window normalizedStep reads.
            if (n > MAX_POINTS) n = MAX_POINTS;
        } else
            n = 0;
        return n;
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
    public float valueToPixel(float y) {
        return 120f * y / scaleMax + 0;
    }

    @Override
    public float yValue(int series, int y) {
        // Same six-line grid as ScaledBalanceAxis: with content from -75 to 600, lines fall at
        // -75, 0, 150, 300, 450 and 600.
        final int gsize = Math.round(viewport.contentRect.height() / 9);
        return viewport.contentRect.top + (y == 0 ? 0 : gsize + gsize * 2 * (y - 1));
    }

    @Override
    public float normalizedStep(int serie, int rank, int x) {
        if (source == null) return 0f;
        int n = source.count();
        // show only the newest MAX_POINTS samples
        if (n > MAX_POINTS) x += n - MAX_POINTS;
        switch (serie) {
            case 0:
                return x < n ? ((TimedSampleTrack) source).currentValue(x) : 0f;
            case 1:
                // A state of 60 with scaleMax 600 plots at 300; formatY maps grid lines back the
                // same way.
                return x < n ? pixelToValue(((TimedSampleTrack) source).currentState(x)) : 0f;
        }
        return 0f;
    }

    @Override
    public String formatY(int serie, int y) {
        // The below-zero line gets no state label.
        if (y == 0 && serie == 1) return "";
        int yv = (int) yValue(serie, y);
        return String.format("%d", serie == 1 ? Math.round(valueToPixel(yv)) : yv);
    }

    @Override
    public int countY(int series) {
        return 6;
    }

    @Override
    public float getMaxValue() {
        return source != null ? ((TimedSampleTrack)source).peak : 0;
    }

    @Override
    public void updateScaleMax() {
        int val = Math.round(getMaxValue());
        // Unlike the base rule there is no floor of 100: a peak of 0 gives 200 and 450 gives 600,
        // and the lower edge sits at minus an eighth of the top.
        scaleMax = val == 0 ? 200 : val / 200 * 200;
        if (scaleMax < val) scaleMax += 200;
        viewport.viewBounds.bottom = scaleMax;
        viewport.contentRect.bottom = scaleMax;
        viewport.viewBounds.top = -scaleMax / 8;
        viewport.contentRect.top = -scaleMax / 8;
    }

}
