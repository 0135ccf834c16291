/*
 * Plots two force series against a sample-time axis, reusing TimeAxis2 for vertical scaling, zoom
 * and the mapping from screen columns to samples. setData takes the front and back force lists
 * from a ForceRrSeries, sizes the vertical scale from its maxValue and sets the sample count,
 * which the inherited viewport logic then uses. normalizedStep reads those lists afterwards, so
 * setData must run before any drawing.
 */
package com.bravolix.hub.app.chart;

import android.content.Context;
import android.content.res.Resources;

import com.bravolix.hub.R;
import com.bravolix.hub.app.stroke.DataSeries;
import com.bravolix.hub.app.stroke.ForceRrSeries;
import com.bravolix.hub.views.graph.GraphStyle;

import java.util.ArrayList;

public class BalanceAxis extends TimeAxis2 {
    ArrayList<Float> leftValues;
    ArrayList<Float> rightValues;

    public BalanceAxis(int key, String label) {
        super(key, label);
    }


    @Override
    public int seriesCount() {
        return 2;
    }

    @Override
    public void setData(DataSeries table) {
        // The cast throws ClassCastException for any other DataSeries type.
        ForceRrSeries t = (ForceRrSeries)table;
        leftValues = t.forceFront;
        rightValues = t.forceBack;
        setMaxValue(t.maxValue);
        // Only the left list is counted, so the right list must hold at least as many entries for
        // normalizedStep to read it.
        setSampleCount(leftValues.size());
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
        // With an empty scratch area or no samples every series reads 0.
        if (!(viewport.scratchRect.right > viewport.scratchRect.left) || leftValues.isEmpty()) return 0f;
        // Maps a screen column to a sample index: with capacity 300, a view width of 3 and 100
        // pixels per unit, column 150 becomes sample 150, and columns past the data clamp to the
        // last sample.
        x = Math.round((float) x * capacity / viewport.viewBounds.width() / getPixelsPerUnit());
        switch (serie) {
            case 0:
                return x < sampleCount ? leftValues.get(x) : leftValues.get(sampleCount - 1);
            case 1:
                return x < sampleCount ? rightValues.get(x) : rightValues.get(sampleCount - 1);
        }
        return 0f;
    }

    @Override
    public int seriesIndex() {
        return 1;
    }

}
