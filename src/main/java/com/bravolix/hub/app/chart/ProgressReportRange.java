package com.bravolix.hub.app.chart;

import com.bravolix.hub.WebaApp;

import java.util.GregorianCalendar;

public class ProgressReportRange extends ReportRange
{
    public ProgressReportRange(WebaApp app, GregorianCalendar anchor)
    {
        super(app, anchor);
    }

    /**
     * Keys must match saveSettings. Missing entries fall back to period 3, latest true, and from
     * and to set to now.
     */
    @Override
    public void loadSettings()
    {
        long now = GregorianCalendar.getInstance().getTimeInMillis();
        period = app.service.preferences.getInt("reports_progress_range", 3);
        latest = app.service.preferences.getBoolean("reports_progress_latest", true);
        from.setTimeInMillis(app.service.preferences.getLong("reports_progress_start", now));
        to.setTimeInMillis(app.service.preferences.getLong("reports_progress_end", now));
    }

    /**
     * Written under reports_progress_* so it stays separate from the history range.
     */
    @Override
    public void saveSettings()
    {
        app.service.preferences.putInt("reports_progress_range", period);
        app.service.preferences.putBoolean("reports_progress_latest", latest);
        app.service.preferences.putLong("reports_progress_start", from.getTimeInMillis());
        app.service.preferences.putLong("reports_progress_end", to.getTimeInMillis());
    }
}
