/*
 * Base for calibration groups that hold an optional sample buffer and a fixed-size array of data
 * series; refresh resets the buffer and clears each series.
 */
package com.bravolix.hub.app.calibration;

import com.bravolix.hub.WebaApp;
import com.bravolix.hub.app.stroke.RingBuffer;

public class SeriesGroup
{
    public RingBuffer data;
    public DataSeries[] series;
    WebaApp app;

    public SeriesGroup(WebaApp app, int groupSize)
    {
        this.app = app;
        this.data = null;
        // Entries start null, so subclasses must fill every slot before calling refresh, because
        // refreshSeries dereferences each one.
        this.series = new DataSeries[groupSize];
    }

    public void refresh()
    {
        if (data != null) data.reset();
        for (int i = 0; i < series.length; i++) refreshSeries(i);
    }

    public void refreshSeries(int index)
    {
        series[index].clear();
    }

    public void onResume() {}

    public void onPause() {}
}
