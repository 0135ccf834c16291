package com.bravolix.hub.activities;

import com.bravolix.hub.app.stroke.Trackpoint;
import com.bravolix.hub.app.stroke.WorkoutSummary;
import com.bravolix.hub.i.slots.Item;
import com.bravolix.hub.i.slots.ItemTables.MetricGroupB;

/**
 * Two pace pages from the current trackpoint. The page order in modelFor and formatValue must
 * match.
 */
public class PaceMetricSet extends SessionBottomFragment {

    @Override
    public Item modelFor(int page) {
        switch (page) {
            case 0: return MetricGroupB.pace;
            case 1: return MetricGroupB.paceSmoothed;
            // Pages other than 0 and 1 have no Item, so this returns null.
            default: return null;
        }
    }

    @Override
    public String formatValue(int page, Trackpoint tp, WorkoutSummary ws) {
        switch (page) {
            case 0: return MetricGroupB.pace.format(tp.getValue(1015));
            case 1: return MetricGroupB.paceSmoothed.format(tp.getValue(1106));
        }
        return null;
    }

    public static PaceMetricSet create() {
        return new PaceMetricSet();        
    }

}
