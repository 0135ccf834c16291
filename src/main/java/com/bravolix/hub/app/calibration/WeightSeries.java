/*
 * Single-series calibration group on channel 1, backed by a TimedSampleTrack and reseeded with
 * fixed reference values on every refresh.
 */
package com.bravolix.hub.app.calibration;

import com.bravolix.hub.WebaApp;
import com.bravolix.hub.app.stroke.TimedSampleTrack;

public class WeightSeries extends SeriesGroup
{
    public WeightSeries(WebaApp app)
    {
        super(app, 1);
        data = new TimedSampleTrack();
        series[0] = new DataSeries(1);
        refresh();
    }

    @Override
    public void refreshSeries(int index)
    {
        super.refreshSeries(index);
        DataSeries pd = series[index];
        // Eleven points run from 98.1 to 1079.1 in 98.1 steps; unlike WeightChartSet there is no
        // 0.0 point, and every index starts unset.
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
}
