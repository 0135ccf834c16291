/*
 * Fits a set of values to a list of data points. computeValues keeps only points whose index is
 * set, using the index as x and the value as y, and hands both lists with the series channel to
 * LeastSquaresSolver.solve, whose results land in values.
 */
package com.bravolix.hub.app.calibration;

import com.bravolix.hub.util.LeastSquaresSolver;

import java.util.ArrayList;

public class DataSeries
{
    public ArrayList<DataPoint> points = new ArrayList<>();
    public ArrayList<Double> values = new ArrayList<>();
    public final int channel;

    public DataSeries(int channel)
    {
        this.channel = channel;
    }

    public void clear()
    {
        points.clear();
        values.clear();
    }

    public void computeValues()
    {
        values.clear();

        // copy valid data points
        ArrayList<Double> xs = new ArrayList<>();
        ArrayList<Double> ys = new ArrayList<>();

        final int size = points.size();
        for (int i = 0; i < size; i++) {
            DataPoint p = points.get(i);
            if (p.index >= 0) {
                xs.add((double) p.index);
                ys.add(p.value);
            }
        }

        // compute values from the valid points, cleared when the solver fails
        if (xs.size() > 0) {
            if (!LeastSquaresSolver.solve(channel, xs, ys, values)) {
                values.clear();
            }
        }
    }
}
