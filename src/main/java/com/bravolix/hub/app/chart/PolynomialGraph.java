/*
 * Plots measured points against a polynomial. refreshData copies the records with a non-negative
 * index into filteredRecords and turns values into the coefficients array. Series 0 then draws
 * each kept point at (index, value), and series 1 samples the polynomial at 128 x positions 8
 * apart, covering 0 to 1016. zoomIn runs refreshData first. records and values must both be set
 * before then, and refreshData must have run before drawing, since coefficients stays null until
 * it does.
 */
package com.bravolix.hub.app.chart;

import android.content.Context;
import android.content.res.Resources;

import com.bravolix.hub.R;
import com.bravolix.hub.app.calibration.DataPoint;
import com.bravolix.hub.views.graph.AxisModel;
import com.bravolix.hub.views.graph.GraphStyle;

import java.util.ArrayList;

public class PolynomialGraph extends AxisModel {
    public ArrayList<DataPoint> records = null;
    public ArrayList<Double> values = null;
    private ArrayList<DataPoint> filteredRecords = new ArrayList<>();
    private float[] coefficients = null;

    public PolynomialGraph() {
        super(0, 1024f, 0, 1000);
    }

    // Polynomial value at x, coefficients ordered from the constant term upwards.
    public float evaluate(float x) {
        // Builds each power incrementally: coefficients 1, 2, 3 at x 2 give 1 + 2·2 + 3·4 = 17,
        // and an empty array gives 0.
        float result = 0;
        float xPow = 1;
        if (coefficients.length > 0) {
            result = coefficients[0];
            for (int i = 1; i < coefficients.length; i++) {
                xPow = xPow * x;
                result += coefficients[i] * xPow;
            }
        }
        return result;
    }

    @Override
    public float xAt(int x) {
        // countX 5 puts ticks 256 apart, so x 2 gives 512.
        return (x * 1024.0f) / (countX() - 1);
    }

    @Override
    public float valueOfStep(int idx, int setIdx, int step) {
        // Series 1's x is 8 × step, the same point that normalizedStep passes to evaluate.
        if (idx == 0) return filteredRecords.get(step).index;
        else return 8 * step;
    }

    @Override
    public int seriesCount() {
        return 2;
    }

    @Override
    public int columnCount(int idx, int setIdx) {
        if (idx == 0) return filteredRecords.size();
        else return coefficients.length > 0 ? 128 : 0;
    }

    @Override
    public boolean onCustomLabel(int idx, GraphStyle style, Context context) {
        Resources res = context.getResources();

        if (idx == 0) {
            style.labelCount = 1;
            style.lineColor = res.getColor(R.color.br_balance_left);
            style.pointSpacing = 5;
        } else {
            style.labelCount = 2;
            style.lineColor = res.getColor(R.color.br_balance_right);
            style.pointRadius = 4;
        }
        return true;
    }

    @Override
    public float xValue(int idx) {
        return super.xValue(idx) * 1024;
    }

    @Override
    public float yValue(int idx, int highlighted) {
        return viewport.contentRect.height() / countY(idx) * (1 + highlighted);
    }

    @Override
    public float normalizedStep(int idx, int setIdx, int step) {
        return idx == 0 ? (float) filteredRecords.get(step).value : evaluate(8 * step);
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
    public String formatX(int x) {
        // Labels run 0, 255, 511, 767, 1023: each nonzero tick is 256 × x less one.
        return String.format("%d", x == 0 ? 0 : (int) (x * 1024.0f) / (maxX() - 1) - 1);
    }

    @Override
    public String formatY(int setIdx, int y) {
        return String.format("%d", (int) yValue(setIdx, y));
    }

    @Override
    public int countX() {
        return 5;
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
        refreshData();
        super.zoomIn();
    }

    public void refreshData() {
        filteredRecords.clear();

        int count = records.size();
        for (int i = 0; i < count; i++) {
            DataPoint xy = records.get(i);
            // Points with a negative index are left out of the plotted set.
            if (xy.index >= 0) filteredRecords.add(xy);
        }

        coefficients = new float[values.size()];
        // Coefficient i multiplies x to the power i in evaluate.
        for (int i = 0; i < coefficients.length; i++) coefficients[i] = values.get(i).floatValue();
    }
}
