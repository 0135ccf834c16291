/*
 * Supplies axis bounds, tick positions, label text and colors for a single-series graph whose
 * column count is the StrokeDetector's current length. The y-axis top is kept in axisMax and
 * written into both viewport.viewBounds.bottom and viewport.contentRect.bottom. It is recomputed
 * from stats.buffer.peak before every zoom, or from 100 when stats is null, and never falls below
 * minValue. setAxisMax either pins that bound or, when given zero or less, falls back to
 * recomputing it from data.
 */
package com.bravolix.hub.app.chart;

import android.content.Context;
import android.content.res.Resources;

import com.bravolix.hub.R;
import com.bravolix.hub.app.AppUtils;
import com.bravolix.hub.app.stroke.StrokeDetector;
import com.bravolix.hub.views.graph.AxisModel;
import com.bravolix.hub.views.graph.GraphStyle;

public class BalanceBarGraph extends AxisModel {
    public boolean left;
    public String title;
    public String subtitle;
    public StrokeDetector stats;
    public int axisMax;
    /**
     * Floor for the data-driven axisMax. setAxisMax stores its argument here, so a positive pinned
     * value stays a lower bound after later zooms, rounded up to a multiple of 250.
     */
    public int minValue;

    public BalanceBarGraph(boolean left, String title, String subtitle) {
        super(0, 1.5f, 0, 1000);
        this.left = left;
        this.title = title;
        this.subtitle = subtitle;

        stats = null;
        axisMax = 0;
        minValue = 0;
    }

    @Override
    public int seriesCount() {
        return 1;
    }

    @Override
    public int columnCount(int idx, int setIdx) {
        return stats != null ? stats.currentLength() : 0;
    }

    @Override
    public boolean onCustomLabel(int idx, GraphStyle style, Context context) {
        // Colors depend on both the device mode and which side this graph shows; the palette with
        // the 2 suffix is used only when deviceType is 1.
        style.labelCount = 6;
        style.pointRadius = 4.0f;

        Resources res = context.getResources();
        if (AppUtils.DeviceModes.deviceType == 1) {
            style.lineColor = left ? res.getColor(R.color.br_balance2_left) : res.getColor(R.color.br_balance2_right);
            style.shadowColor = left ? res.getColor(R.color.br_balance2_left_t) : res.getColor(R.color.br_balance2_right_t);
        } else {
            style.lineColor = left ? res.getColor(R.color.br_balance_left) : res.getColor(R.color.br_balance_right);
            style.shadowColor = left ? res.getColor(R.color.br_balance_left_t) : res.getColor(R.color.br_balance_right_t);
        }
        return true;
    }

    @Override
    public float xValue(int idx) {
        // Spaces x positions at sixths of the content width, so idx 3 lands halfway across.
        return 0 + viewport.contentRect.width() / 6 * idx;
    }

    @Override
    public float yValue(int idx, int highlighted) {
        // Positions start one fifth down rather than at zero: highlighted 0 gives height/5 and
        // highlighted 4 gives the full height.
        return viewport.contentRect.height() / 5 * (1 + highlighted);
    }


    @Override
    public String xAxisTitle() {
        return title;
    }

    @Override
    public String yAxisTitle() {
        return subtitle;
    }

    @Override
    public String formatX(int x) {
        return String.format("%.2f", xValue(x));
    }

    @Override
    public String formatY(int setIdx, int y) {
        return String.format("%d", (int) yValue(setIdx, y));
    }

    @Override
    public int countY(int idx) {
        return 5;
    }

    @Override
    public int maxX() {
        return 7;
    }

    @Override
    public void zoomIn() {
        // Bounds are refreshed before the base zoom runs, so it works from the current peak.
        updateAxisMax();
        super.zoomIn();
    }

    @Override
    public void zoomOut() {
        updateAxisMax();
        super.zoomOut();
    }

    // At least 100, otherwise rounded up to a multiple of 250.
    public void updateAxisMax() {
        float maxval = 100;
        if (stats != null) maxval = stats.buffer.peak;
        if (maxval < minValue) maxval = minValue;

        int maxv = Math.round(maxval);
        // Example: a peak of 620 rounds down to 500 and the check below lifts it to 750. With
        // minValue 800 and a peak of 300, 800 rounds to 750 and is lifted to 1000.
        axisMax = maxv < 100 ? 100 : (maxv == 0 ? 250 : ((maxv / 250) * 250));
        if (axisMax < maxv) axisMax += 250;

        viewport.viewBounds.bottom = axisMax;
        viewport.contentRect.bottom = axisMax;
    }

    public void setAxisMax(int value) {
        minValue = value;
        axisMax = value;

        // A positive value is used as given, without rounding. Zero or less makes the floor
        // ineffective and rebuilds the bound from data.
        if (axisMax > 0) {
            viewport.viewBounds.bottom = axisMax;
            viewport.contentRect.bottom = axisMax;
        } else updateAxisMax();
    }
}
