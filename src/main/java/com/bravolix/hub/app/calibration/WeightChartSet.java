/*
 * Sets up a two-series calibration group on channel 2 backed by a RangeTrack, with left and right
 * LengthCalibration charts that start and stop with onResume and onPause.
 */
package com.bravolix.hub.app.calibration;

import com.bravolix.hub.WebaApp;
import com.bravolix.hub.app.LengthCalibration;
import com.bravolix.hub.app.stroke.RangeTrack;

public class WeightChartSet extends SeriesGroup
{
    public LengthCalibration leftChart;
    public LengthCalibration rightChart;

    public WeightChartSet(WebaApp app)
    {
        super(app, 2);
        data = new RangeTrack();
        series[0] = new DataSeries(2);
        series[1] = new DataSeries(2);
        leftChart  = new LengthCalibration(app, 2);
        rightChart = new LengthCalibration(app, 3);
        // Runs only after both series exist, so each one is seeded with its points.
        refresh();
    }

    @Override
    public void refreshSeries(int index)
    {
        super.refreshSeries(index);
        DataSeries pd = series[index];
        // Twelve points rise in equal 98.1 steps from 0.0 to 1079.1, all with index -1, so
        // computeValues skips them until an index is set.
        pd.points.add(new DataPoint(0.0, -1));
        pd.points.add(new DataPoint(98.1, -1));
        pd.points.add(new DataPoint(196.2, -1));
        pd.points.add(new DataPoint(294.3, -1));
        pd.points.add(new DataPoint(392.4, -1));
        pd.points.add(new DataPoint(490.5, -1));
        pd.points.add(new DataPoint(588.6, -1));
        pd.points.add(new DataPoint(686.7, -1));

        pd.points.add(new DataPoint(784.8, -1));
        pd.points.add(new DataPoint(882.9, -1));
        pd.points.add(new DataPoint(981.0, -1));
        pd.points.add(new DataPoint(1079.1, -1));
    }

    @Override
    public void onResume()
    {
        super.onResume();
        leftChart.register();
        rightChart.register();
        // Both charts are registered before restart and begin are called on them; onPause only
        // unregisters.
        leftChart.restart();
        rightChart.restart();
        leftChart.begin();
        rightChart.begin();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        leftChart.unregister();
        rightChart.unregister();
    }
}
