/*
 * Draws two series, with x ticks spread from 0 to 200. Series 0 plots the xValues array directly,
 * and series 1 plots yValues scaled into the axis range by scaleValue. setData installs both
 * arrays, finds the largest xValues entry and recomputes axisMax, which is also refreshed before
 * each zoom and floored by minValue. formatY reverses the scaling for series 1, so its labels show
 * the original y units.
 */
package com.bravolix.hub.app.chart;

import android.content.Context;
import android.content.res.Resources;

import com.bravolix.hub.R;
import com.bravolix.hub.views.graph.AxisModel;
import com.bravolix.hub.views.graph.GraphStyle;

public class LineGraph extends AxisModel {
    public int count;
    public int axisMax;
    public String label;
    public float[] xValues = new float[0];
    public float[] yValues = new float[0];
    public float maxY = 0;
    public int minValue = 0;

    public LineGraph(String label) {
        super(0, 200.0f, 0, 1000);
        this.label = label;
    }

    public float scaleValue(float y) {
        // Maps y so that 2.5 reaches axisMax: with axisMax 500, a y of 1.0 becomes 200.
        return ((y - 0) * axisMax) / 2.5f;
    }

    @Override
    public float xAt(int x) {
        // With countX 9 the ticks are 25 apart, so x 4 gives 100.
        return (x * 200.0f) / (countX() - 1);
    }

    @Override
    public float valueOfStep(int idx, int setIdx, int step) {
        return step;
    }

    @Override
    public int seriesCount() {
        return 2;
    }

    @Override
    public int columnCount(int idx, int setIdx) {
        if (idx == 0) return xValues.length;
        // Series 1 length is the clamped count from setData, not yValues.length.
        return count;
    }

    @Override
    public int seriesIndex() {
        return 2;
    }

    public void setData(float[] x, float[] y, int count) {
        xValues = x == null ? new float[0] : x;
        yValues = y == null ? new float[0] : y;
        // count is capped at yValues.length so that normalizedStep stays inside the array: y of
        // length 3 with count 10 keeps 3.
        this.count = yValues.length < count ? yValues.length : count;

        // maxY starts at 0, so empty or all-negative xValues leave the bound to minValue or 100.
        maxY = 0;
        for (int i = 0; i < xValues.length; i++) {
            if (maxY < xValues[i]) maxY = xValues[i];
        }

        updateAxisMax();
    }

    @Override
    public boolean onCustomLabel(int idx, GraphStyle style, Context context) {
        style.labelCount = 2;
        style.pointRadius = 4;
        Resources res = context.getResources();

        int color;
        switch (idx) {
            case 0: {
                color = R.color.br_balance_left;
                break;
            }
            case 1: {
                color = R.color.br_balance_right;
                break;
            }
            // Other indices keep their existing line color but still report custom styling.
            default: return true;
        }
        style.lineColor = res.getColor(color);

        return true;
    }

    public float unscaleValue(float y) {
        // Inverse of scaleValue: with axisMax 500, 200 maps back to 1.0.
        return ((y * 2.50f) / axisMax) + 0;
    }

    @Override
    public float xValue(int idx) {
        return super.xValue(idx) * 200;
    }

    @Override
    public float yValue(int idx, int highlighted) {
        return viewport.contentRect.height() / 5 * (1 + highlighted);
    }

    @Override
    public float normalizedStep(int idx, int setIdx, int step) {
        return idx == 0 ? xValues[step] : scaleValue(yValues[step]);
    }

    @Override
    public String xAxisTitle() {
        return label;
    }

    @Override
    public String yAxisTitle() {
        return "";
    }

    @Override
    public String formatX(int x) {
        // With maxX 5 each step is half a second, so x 2 prints 1s and x 3 prints 1.5s. Even steps
        // go through integer division to drop the decimal.
        if (x == 0) return "0";
        else if (x % 2 == 0) return String.format("%ds", (int) (x * 2.0f) / (maxX() - 1));
        return String.format("%.1fs", (x * 2.0f) / (maxX() - 1));
    }

    @Override
    public String formatY(int setIdx, int y) {
        int val = (int) yValue(setIdx, y);
        // Only series 1 is unscaled, because only its values were scaled in normalizedStep.
        return setIdx == 1 ? String.format("%.1f", unscaleValue(val)) : String.format("%d", val);
    }

    @Override
    public int countX() {
        return 9;
    }

    @Override
    public int countY(int idx) {
        return 5;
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

    public void setAxisMax(int value) {
        minValue = value;
        axisMax = value;

        if (axisMax > 0) {
            viewport.viewBounds.bottom = axisMax;
            viewport.contentRect.bottom = axisMax;
        }
        else updateAxisMax();
    }

    @Override
    public void zoomOut() {
        updateAxisMax();
        super.zoomOut();
    }

    public void updateAxisMax() {
        int maxv = Math.round(maxY);
        if (maxv < minValue) maxv = minValue;

        // Example: a maxY of 480 gives 250, which is lifted to 500.
        axisMax = maxv < 100 ? 100 : (maxv == 0 ? 250 : ((maxv / 250) * 250));
        if (axisMax < maxv) axisMax += 250;

        viewport.viewBounds.bottom = axisMax;
        viewport.contentRect.bottom = axisMax;
    }
}
