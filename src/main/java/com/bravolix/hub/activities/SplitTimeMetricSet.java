package com.bravolix.hub.activities;

import com.bravolix.hub.app.stroke.Trackpoint;
import com.bravolix.hub.app.stroke.WorkoutSummary;
import com.bravolix.hub.i.slots.Item;
import com.bravolix.hub.i.slots.ItemTables.MetricGroupB;

/**
 * Split time and cumulative split time pages from the current trackpoint. The page order in both
 * methods must match.
 */
public class SplitTimeMetricSet extends SessionBottomFragment {
    
    @Override
    public Item modelFor(int page) {
        switch (page) {
            case 0: return MetricGroupB.splitTime;
            case 1: return MetricGroupB.splitTimeCum;
            // Other pages yield null.
            default: return null;
        }
    }

    @Override
    public String formatValue(int page, Trackpoint tp, WorkoutSummary ws) {
        switch (page) {
            case 0: return MetricGroupB.splitTime.format(tp.getValue(1018));
            case 1: return MetricGroupB.splitTimeCum.format(tp.getValue(1019));
        }
        return null;
    }

    public static SplitTimeMetricSet create() {
        return new SplitTimeMetricSet();
    }

}
