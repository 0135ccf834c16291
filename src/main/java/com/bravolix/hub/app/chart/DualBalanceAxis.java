/*
 * Plots a force series and a distance series from a ForceDistSeries on the shared TimeAxis2 time
 * base. setData stores both lists, fixes the scale from maxValue and sets the sample count.
 * normalizedStep maps a screen column to a sample, clamping to the last one, and lifts distances
 * into force units with pixelToValue.
 */
package com.bravolix.hub.app.chart;

import android.content.Context;
import android.content.res.Resources;

import com.bravolix.hub.R;
import com.bravolix.hub.app.stroke.DataSeries;
import com.bravolix.hub.app.stroke.ForceDistSeries;
import com.bravolix.hub.views.graph.GraphStyle;

import java.util.ArrayList;

public class DualBalanceAxis extends TimeAxis2 {
    ArrayList<Float> values;
    ArrayList<Float> secondValues;

    public DualBalanceAxis(int key, String label) {
        super(key, label);
    }


    @Override
    public int seriesCount() {
        return 2;
    }

    @Override
    public void setData(DataSeries table) {
        ForceDistSeries t = (ForceDistSeries)table;
        values = t.forces;
        secondValues = t.dists;
        setMaxValue(t.maxValue);
        // The distance list must be at least as long as the force list, whose size sets
        // sampleCount.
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
    public float normalizedStep(int serie, int rank, int x) {
        // With an empty scratch area or no samples both series read 0.
        if (!(viewport.scratchRect.right > viewport.scratchRect.left) || values.isEmpty()) return 0;
        x = Math.round((float) x * capacity / viewport.viewBounds.width() / getPixelsPerUnit());
        switch (serie) {
            case 0:
                return x < sampleCount ? values.get(x) : values.get(sampleCount - 1);
            case 1:
                // With a maxValue of 500, a distance of 1.0 plots at 1.0 * 500 / 2.5 = 200;
                // formatY reverses this for series 1 labels.
                return pixelToValue(x < sampleCount ? secondValues.get(x) : secondValues.get(sampleCount - 1));
        }
        return 0f;
    }

}
