/*
 * Plots force and a short-valued auxiliary series from a ForceAngvelSeries on the TimeAxis2 time
 * base, with its own vertical scale. The top rounds up to a multiple of 200 and an eighth of it is
 * added below zero. The auxiliary series is mapped onto the force scale by a factor of maxValue /
 * 120, and formatY maps grid values back for its labels, leaving the below-zero line unlabeled.
 */
package com.bravolix.hub.app.chart;

import android.content.Context;
import android.content.res.Resources;

import com.bravolix.hub.R;
import com.bravolix.hub.app.stroke.DataSeries;
import com.bravolix.hub.app.stroke.ForceAngvelSeries;
import com.bravolix.hub.views.graph.GraphStyle;

import java.util.ArrayList;

public class ScaledBalanceAxis extends TimeAxis2 {
    ArrayList<Float> values;
    ArrayList<Short> shortValues;

    public ScaledBalanceAxis(int key, String label) {
        super(key, label);
    }


    @Override
    public int seriesCount() {
        return 2;
    }

    @Override
    public void setMaxValue(float maxValue) {
        int val = Math.round(maxValue);
        // Rounds up to a multiple of 200 with no lower floor, 0 giving 200: 450 becomes 400 and
        // then 600.
        this.maxValue = val == 0 ? 200 : val / 200 * 200;
        if (this.maxValue < val) this.maxValue += 200;
        viewport.viewBounds.bottom = this.maxValue;
        viewport.contentRect.bottom = this.maxValue;
        // Integer division: a top of 600 puts the lower edge at -75.
        viewport.viewBounds.top = -this.maxValue / 8;
        viewport.contentRect.top = -this.maxValue / 8;
    }

    @Override
    public void setData(DataSeries table) {
        ForceAngvelSeries t = (ForceAngvelSeries)table;
        values = t.force;
        shortValues = t.auxValues;
        setMaxValue(t.maxValue);
        setSampleCount(values.size());
    }

    @Override
    public boolean onCustomLabel(int serie, GraphStyle labels, Context context) {
        Resources res = context.getResources();
        labels.labelCount = 2;
        labels.pointRadius = 4f;
        switch (serie) {
            case 0:
                labels.lineColor = res.getColor(R.color.br_balance_left);
                break;
            case 1:
                labels.lineColor = res.getColor(R.color.br_balance_right);
                break;
            default:
                return true;
        }
        return true;
    }

    @Override
    public float pixelToValue(float y) {
        return (y - 0) * maxValue / 120f;
    }

    @Override
    public float yValue(int series, int y) {
        // Grid lines sit at top, then top + gsize and further steps of 2 * gsize; with content
        // from -75 to 600, gsize is 75 and the six lines fall at -75, 0, 150, 300, 450 and 600.
        final int gsize = Math.round(viewport.contentRect.height() / 9);
        return viewport.contentRect.top + (y == 0 ? 0 : gsize + gsize * 2 * (y - 1));
    }

    @Override
    public float normalizedStep(int serie, int rank, int x) {
        if (!(viewport.scratchRect.right > viewport.scratchRect.left) || values.isEmpty()) return 0;
        x = Math.round((float) x * capacity / viewport.viewBounds.width() / getPixelsPerUnit());
        switch (serie) {
            case 0:
                return x < sampleCount ? values.get(x) : values.get(sampleCount - 1);
            case 1:
                // An auxiliary value of 60 with maxValue 600 plots at 60 * 600 / 120 = 300.
                return pixelToValue(x < sampleCount ? shortValues.get(x) : shortValues.get(sampleCount - 1));
        }
        return 0f;
    }

    @Override
    public float valueToPixel(float y) {
        return 120f * y / maxValue + 0;
    }

    @Override
    public String formatY(int serie, int y) {
        if (y == 0 && serie == 1) return "";
        int yv = (int) yValue(serie, y);
        // For series 1 the grid value maps back to auxiliary units, so 300 at a maxValue of 600
        // reads 60; series 0 shows the grid value itself.
        return String.format("%d", serie == 1 ? Math.round(valueToPixel(yv)) : yv);
    }

    @Override
    public int countY(int series) {
        return 6;
    }

}
