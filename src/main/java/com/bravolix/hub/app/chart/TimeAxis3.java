/*
 * Draws one series of short samples from values, at slots that data maps from its head. The grid
 * is fixed at 11 x ticks from 0 to axisMax and four y bands. Both data and values must be set
 * before drawing, because columnCount and normalizedStep read them without checks.
 */
package com.bravolix.hub.app.chart;

import android.content.Context;

import com.bravolix.hub.R;
import com.bravolix.hub.app.stroke.RingBuffer;
import com.bravolix.hub.views.graph.AxisModel;
import com.bravolix.hub.views.graph.GraphStyle;

public class TimeAxis3 extends AxisModel {
    /**
     * Static, so all instances share it and the maxX of the most recent constructor wins.
     */
    public static float maxValue = 0;
    private final float axisMax;
    public RingBuffer data = null;
    public short[] values = null;

    public TimeAxis3(int maxX) {
        super(0, maxX, 0, 1024);
        maxValue = maxX;
        axisMax = maxX;
    }

    @Override
    public float xAt(int index) {
        // Spreads axisMax over the 11 ticks: with maxX 600, index 5 gives 600 * 5 / 10 = 300.
        return axisMax * index / (countX() - 1);
    }

    @Override
    public float xValue(int step) {
        return axisMax * super.xValue(step);
    }

    @Override
    public float valueOfStep(int series, int group, int index) {
        return index;
    }

    @Override
    public float yValue(int series, int group) {
        // Quarters of the content height: with height 400, group 1 sits at 200 and group 3 at 400.
        return (this.viewport.contentRect.height() / 4.0f) * (group + 1);
    }

    @Override
    public float normalizedStep(int series, int group, int index) {
        return values[data.offset(data.head, index)];
    }

    @Override
    public String xAxisTitle() {
        return "";
    }

    @Override
    public String yAxisTitle() {
        return "";
    }

    @Override
    public String formatX(int index) {
        // The cast comes before the integer division by maxX() - 1, so the result truncates:
        // axisMax 6000 and index 2 give 120 / 5 = 24s.
        return index == 0 ? "0" : String.format("%ds", (int) (axisMax / 100 * index) / (maxX() - 1));
    }

    @Override
    public String formatY(int series, int group) {
        // One below the band's position, so group 3 at height 400 is labelled 399.
        return String.format("%d", (int)yValue(series, group) - 1);
    }

    @Override
    public int countX() {
        return 11;
    }

    @Override
    public int countY(int series) {
        return 5;
    }

    @Override
    public int maxX() {
        // formatX divides by this less one, giving five label intervals.
        return 6;
    }

    @Override
    public int seriesCount() {
        return 1;
    }

    @Override
    public int columnCount(int series, int group) {
        return data.count();
    }

    @Override
    public boolean onCustomLabel(int index, GraphStyle style, Context context) {
        style.labelCount = 2;
        style.pointRadius = 4;
        style.lineColor = context.getResources().getColor(R.color.br_balance_right);
        return true;
    }
}
