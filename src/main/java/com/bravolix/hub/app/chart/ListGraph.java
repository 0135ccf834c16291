/*
 * Draws one curve per Trackpoint in items, casting each to RowingSample, so the list must hold
 * only that type. valueOfStep reads the sample's angles, and normalizedStep reads its frc at the
 * same step. columnCount is the length of angles. The caller sets the bound through updateAxisMax,
 * which rounds up to multiples of 200 and places the top an eighth of the bound below zero. The
 * tick layout matches BalanceGraph.
 */
package com.bravolix.hub.app.chart;

import android.content.Context;
import android.content.res.Resources;

import com.bravolix.hub.R;
import com.bravolix.hub.app.stroke.RowingSample;
import com.bravolix.hub.app.stroke.Trackpoint;
import com.bravolix.hub.views.graph.AxisModel;
import com.bravolix.hub.views.graph.GraphStyle;

import java.util.ArrayList;

public class ListGraph extends AxisModel {
    public String title;
    public String subtitle;
    public ArrayList<Trackpoint> items;
    int axisMax;

    public ListGraph(String title, String subtitle) {
        super(0, 120f, 0, 1000);

        this.title = title;
        this.subtitle = subtitle;

        items = null;
        axisMax = 0;
    }

    @Override
    public float valueOfStep(int idx, int setIdx, int step) {
        // The short cast drops any fractional part and keeps 16 bits before the value widens back
        // to float.
        return (short) (items != null ? ((RowingSample) items.get(setIdx)).signal.angles[step] : 0);
    }

    @Override
    public int seriesCount() {
        return 1;
    }

    @Override
    public int seriesSize(int idx) {
        return items != null ? items.size() : 0;
    }

    @Override
    public int columnCount(int idx, int setIdx) {
        // Zero when items or this sample's angles is null. frc is indexed with the same steps, so
        // it must be at least as long.
        return (items != null) && (((RowingSample) items.get(setIdx)).signal.angles != null) ? ((RowingSample) items.get(setIdx)).signal.angles.length : 0;
    }

    public void updateAxisMax(float maxValue) {
        int maxv = Math.round(maxValue);
        // Example: 450 rounds down to 400 and is lifted to 600, with a top of -75.
        axisMax = maxv == 0 ? 200 : (maxv / 200) * 200;
        if (axisMax < maxv) axisMax += 200;

        viewport.viewBounds.bottom = axisMax;
        viewport.contentRect.bottom = axisMax;

        viewport.contentRect.top = viewport.viewBounds.top = -axisMax / 8;
    }

    @Override
    public boolean onCustomLabel(int idx, GraphStyle style, Context context) {
        style.labelCount = 2;
        Resources res = context.getResources();
        style.lineColor = res.getColor(R.color.br_balance_left);
        style.shadowColor = res.getColor(R.color.br_balance_left_t);
        style.pointRadius = 4;
        return true;
    }

    @Override
    public float xValue(int idx) {
        return 0 + viewport.contentRect.width() / 4 * idx;
    }

    @Override
    public float yValue(int idx, int highlighted) {
        int step = Math.round(viewport.contentRect.height() / 9);
        // Same layout as BalanceGraph: offsets of 0, 1, 3, 5 steps of a ninth of the height.
        return viewport.contentRect.top + (highlighted == 0 ? 0 : step + step * (highlighted - 1) * 2);
    }

    @Override
    public float normalizedStep(int idx, int setIdx, int step) {
        return items != null ? ((RowingSample) items.get(setIdx)).signal.frc[step] : 0;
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
}
