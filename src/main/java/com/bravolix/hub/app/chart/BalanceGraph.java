/*
 * Describes a single-series graph fed by a StrokeDetector2. valueOfStep returns the cumulative
 * value at a step, normalizedStep returns the value at that step, and columnCount is the
 * detector's current length. zoomIn and zoomOut recompute the y bound from series.buffer2.peak
 * before the base zoom. Without a series every column count is zero and the bound is built from
 * 1000.
 */
package com.bravolix.hub.app.chart;

import android.content.Context;
import android.content.res.Resources;

import com.bravolix.hub.R;
import com.bravolix.hub.app.stroke.StrokeDetector2;
import com.bravolix.hub.views.graph.AxisModel;
import com.bravolix.hub.views.graph.GraphStyle;

public class BalanceGraph extends AxisModel {
    public boolean left;
    public String title;
    public String subtitle;
    public StrokeDetector2 series;
    int axisMax;

    public BalanceGraph(boolean left, String title, String subtitle) {
        super(0, 120f, 0, 1000);
        this.left = left;
        this.title = title;
        this.subtitle = subtitle;

        series = null;
        axisMax = 0;
    }

    @Override
    public float valueOfStep(int idx, int setIdx, int step) {
        return series != null ? series.getCumulativeAt(step) : 0;
    }

    @Override
    public int seriesCount() {
        return 1;
    }

    @Override
    public int columnCount(int idx, int setIdx) {
        return series != null ? series.currentLength() : 0;
    }

    @Override
    public boolean onCustomLabel(int idx, GraphStyle style, Context context) {
        // Color depends only on the side; unlike BalanceBarGraph there is no device-mode palette
        // here.
        style.labelCount = 2;
        Resources res = context.getResources();
        style.lineColor = left ? res.getColor(R.color.br_balance_left) : res.getColor(R.color.br_balance_right);
        style.shadowColor = left ? res.getColor(R.color.br_balance_left_t) : res.getColor(R.color.br_balance_right_t);
        style.pointRadius = 4;
        return true;
    }

    @Override
    public float xValue(int idx) {
        // Quarter-width spacing, so idx 2 sits at half the content width.
        return 0 + viewport.contentRect.width() / 4 * idx;
    }

    @Override
    public float yValue(int idx, int highlighted) {
        // Ticks sit at odd multiples of a ninth of the height below top. Highlighted 0, 1, 2 and 3
        // give offsets of 0, 1, 3 and 5 steps, so a height of 900 gives 0, 100, 300 and 500.
        int step = Math.round(viewport.contentRect.height() / 9);
        return viewport.contentRect.top + (highlighted == 0 ? 0 : step + step * (highlighted - 1) * 2);
    }

    @Override
    public float normalizedStep(int idx, int setIdx, int step) {
        return series != null ? series.getValueAt(step) : 0;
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
        return String.format("%d", (int) xValue(x));
    }

    @Override
    public String formatY(int setIdx, int y) {
        return String.format("%d", (int) yValue(setIdx, y));
    }

    @Override
    public int countY(int idx) {
        return 6;
    }

    @Override
    public int maxX() {
        return 5;
    }

    @Override
    public void zoomIn() {
        updateAxisMax();
        super.zoomIn();
    }

    @Override
    public void zoomOut() {
        updateAxisMax();
        super.zoomOut();
    }

    // Rounds the maximum up to a multiple of 200 and leaves an eighth of it below zero.
    public void updateAxisMax() {
        // Example: a peak of 930 rounds down to 800 and is lifted to 1000, giving a top of -125.
        // With no series the default 1000 is already a multiple and stays as it is.
        int maxv = Math.round(series != null ? series.buffer2.peak : 1000);
        axisMax = maxv == 0 ? 200 : (maxv / 200) * 200;
        if (axisMax < maxv) axisMax += 200;

        viewport.viewBounds.bottom = axisMax;
        viewport.contentRect.bottom = axisMax;

        // Integer division truncates toward zero, so 1000 gives exactly -125 and 600 gives -75.
        viewport.contentRect.top = viewport.viewBounds.top = -axisMax / 8;
    }
}
