/*
 * Plots left and right force from a ForceLRSeries on the TimeAxis2 time base, and in paired mode
 * left and right distance as well. The paired flag, fixed at construction, sets the series count
 * to 4 or 2, so distances are drawn only when paired. normalizedStep maps a screen column to a
 * sample, clamping past the end, and scales the two distance series into force units with
 * pixelToValue.
 */
package com.bravolix.hub.app.chart;

import android.content.Context;
import android.content.res.Resources;

import com.bravolix.hub.R;
import com.bravolix.hub.app.stroke.DataSeries;
import com.bravolix.hub.app.stroke.ForceLRSeries;
import com.bravolix.hub.views.graph.GraphStyle;

import java.util.ArrayList;

public class PairedBalanceAxis extends TimeAxis2 {
    ArrayList<Float> values;
    /**
     * Holds the right force list, despite its name.
     */
    ArrayList<Float> upperValues;
    /**
     * Holds the left distance list.
     */
    ArrayList<Float> lowerValues;
    /**
     * Holds the right distance list.
     */
    ArrayList<Float> extraValues;
    boolean paired;

    public PairedBalanceAxis(boolean paired, int key, String label) {
        super(key, label);
        this.paired = paired;
    }


    @Override
    public int seriesCount() {
        return paired ? 4 : 2;
    }

    @Override
    public void setData(DataSeries table) {
        ForceLRSeries t = (ForceLRSeries)table;
        values = t.forceLeft;
        lowerValues = t.distLeft;
        upperValues = t.forceRight;
        extraValues = t.distRight;
        setMaxValue(t.maxValue);
        // Every list that is drawn is read up to the left force list's size, so each must be at
        // least that long.
        setSampleCount(values.size());
    }

    @Override
    public boolean onCustomLabel(int serie, GraphStyle labels, Context context) {
        Resources res = context.getResources();
        labels.labelCount = 2;
        labels.pointRadius = 4f;
        switch (serie) {
            case 0:
            // Left-side series share one color and right-side series another, so force and
            // distance of one side match.
            case 2:
                labels.lineColor = res.getColor(R.color.br_balance2_left);
                break;
            case 1:
            case 3:
                labels.lineColor = res.getColor(R.color.br_balance2_right);
                break;
            default:
                return true;
        }
        return true;
    }

    @Override
    public float normalizedStep(int serie, int rank, int x) {
        if (!(viewport.scratchRect.right > viewport.scratchRect.left) || values.isEmpty()) return 0f;
        x = Math.round((float) x * capacity / viewport.viewBounds.width() / getPixelsPerUnit());
        switch (serie) {
            case 0:
                return x < sampleCount ? values.get(x) : values.get(sampleCount - 1);
            case 1:
                return x < sampleCount ? upperValues.get(x) : upperValues.get(sampleCount - 1);
            case 2:
                // Left distance, scaled by maxValue / 2.5 in the same way as the right distance
                // below.
                return x < sampleCount ? pixelToValue(lowerValues.get(x)) : pixelToValue(lowerValues.get(sampleCount - 1));
            case 3:
                return x < sampleCount ? pixelToValue(extraValues.get(x)) : pixelToValue(extraValues.get(sampleCount - 1));
        }
        return 0f;
    }

    @Override
    public int seriesIndex() {
        return paired ? 2 : 1;
    }

}
