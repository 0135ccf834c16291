/*
 * Plots the leftStrokes list of a StrokeSet, one curve per SwimSample. valueOfStep gives each
 * stroke's distortion relative to its first entry, and normalizedStep gives its frequencyResponse
 * at the same step. Every data accessor goes through getItems, so a subclass that overrides it
 * switches the whole graph to another list. The y bound changes only through explicit
 * updateAxisMax calls with a caller-supplied maximum.
 */
package com.bravolix.hub.app.chart;

import android.content.Context;
import android.content.res.Resources;

import com.bravolix.hub.R;
import com.bravolix.hub.app.stroke.StrokeSet;
import com.bravolix.hub.app.stroke.SwimSample;
import com.bravolix.hub.views.graph.AxisModel;
import com.bravolix.hub.views.graph.GraphStyle;

import java.util.ArrayList;

public class HistoryGraph extends AxisModel {
    public String title;
    public String subtitle;
    public StrokeSet data;
    int axisMax;

    public HistoryGraph(String title, String subtitle) {
        super(0, 1.5f, 0, 1000);

        this.title = title;
        this.subtitle = subtitle;

        data = null;
        axisMax = 0;
    }

    @Override
    public float valueOfStep(int idx, int setIdx, int step) {
        float v = 0;
        if (data != null) {
            SwimSample s = getItems().get(setIdx);
            // Subtracting entry 0 makes every curve start at zero: distortion 3, 5, 9 plots as 0,
            // 2, 6.
            v = s.signal.distortion[step] - s.signal.distortion[0];
        }
        return v;
    }

    @Override
    public int seriesCount() {
        return 1;
    }

    @Override
    public int seriesSize(int idx) {
        return data != null ? getItems().size() : 0;
    }

    @Override
    public int columnCount(int idx, int setIdx) {
        // Zero when data or this stroke's distortion array is null. normalizedStep indexes
        // frequencyResponse over the same steps, so that array must be at least as long.
        return (data != null) && (getItems().get(setIdx).signal.distortion != null) ? getItems().get(setIdx).signal.distortion.length : 0;
    }

    public void updateAxisMax(float maxValue) {
        int maxv = Math.round(maxValue);
        // Example: 260 rounds down to 250 and is lifted to 500, while 250 stays 250.
        axisMax = maxv < 100 ? 100 : (maxv == 0 ? 250 : ((maxv / 250) * 250));
        if (axisMax < maxv) axisMax += 250;

        viewport.viewBounds.bottom = axisMax;
        viewport.contentRect.bottom = axisMax;
    }

    @Override
    public boolean onCustomLabel(int idx, GraphStyle style, Context context) {
        style.labelCount = 2;
        Resources res = context.getResources();
        style.lineColor = res.getColor(R.color.br_balance2_left);
        style.shadowColor = res.getColor(R.color.br_balance2_left_t);
        style.pointRadius = 4;
        return true;
    }

    @Override
    public float xValue(int idx) {
        return 0 + viewport.contentRect.width() / 6 * idx;
    }

    @Override
    public float yValue(int idx, int highlighted) {
        return viewport.contentRect.height() / 5 * (1 + highlighted);
    }

    @Override
    public float normalizedStep(int idx, int setIdx, int step) {
        return data != null ? getItems().get(setIdx).signal.frequencyResponse[step] : 0;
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

    /**
     * Returns null without data. Each caller in this class checks data first, so none of them
     * reaches getItems when data is null.
     */
    public ArrayList<SwimSample> getItems() {
        return data != null ? data.leftStrokes : null;
    }
}
