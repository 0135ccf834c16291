/*
 * Report date range that can follow an anchor date; subclasses supply loadSettings and
 * saveSettings, which do nothing here.
 */
package com.bravolix.hub.app.chart;

import com.bravolix.hub.WebaApp;
import com.bravolix.hub.app.AppUtils;
import com.bravolix.hub.app.DateRange;
import com.bravolix.hub.util.MiscUtils;

import java.util.GregorianCalendar;

public class ReportRange extends DateRange
{
    WebaApp app;
    public GregorianCalendar anchor;

    public boolean latest;

    public ReportRange(WebaApp app, GregorianCalendar anchor)
    {
        this.app = app;
        this.anchor = anchor;
        this.latest = true;
    }

    public void loadSettings() {}

    public void saveSettings() {}

    public void refreshRange()
    {
        latest = true;
        // The end moves to the anchor before shiftRange runs, and saving comes after so the stored
        // range is the shifted one; the result is then passed to MiscUtils.accepts as text.
        to.setTimeInMillis(anchor.getTimeInMillis());
        shiftRange();
        saveSettings();

        MiscUtils.accepts(
            "latest " + AppUtils.DateFormats.timezoneDateFormat.format(from.getTimeInMillis()) +
                ", " + AppUtils.DateFormats.timezoneDateFormat.format(to.getTimeInMillis()) +
                ", " + (latest ? "true" : "false"));
    }

    public void refreshIfLatest()
    {
        // When latest is false, the range keeps its stored dates.
        if (latest) refreshRange();
    }
}
