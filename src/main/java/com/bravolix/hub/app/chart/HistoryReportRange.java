/*
 * Persists a report date range under history-specific preference keys. loadSettings and
 * saveSettings use the same four keys, so renaming one side alone would lose the stored value.
 */
package com.bravolix.hub.app.chart;

import com.bravolix.hub.WebaApp;

import java.util.GregorianCalendar;

public class HistoryReportRange extends ReportRange
{
    public HistoryReportRange(WebaApp app, GregorianCalendar anchor)
    {
        super(app, anchor);
    }

    @Override
    public void loadSettings()
    {
        // When nothing is stored, period defaults to 3, latest to true, and both ends of the range
        // to the current time.
        long now = GregorianCalendar.getInstance().getTimeInMillis();
        period = app.service.preferences.getInt("reports_history_range", 3);
        latest = app.service.preferences.getBoolean("reports_history_latest", true);
        from.setTimeInMillis(app.service.preferences.getLong("reports_history_start", now));
        to.setTimeInMillis(app.service.preferences.getLong("reports_history_end", now));
    }

    @Override
    public void saveSettings()
    {
        app.service.preferences.putInt("reports_history_range", period);
        app.service.preferences.putBoolean("reports_history_latest", latest);
        app.service.preferences.putLong("reports_history_start", from.getTimeInMillis());
        app.service.preferences.putLong("reports_history_end", to.getTimeInMillis());
    }
}
