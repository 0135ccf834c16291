package com.bravolix.hub.activities;

import com.bravolix.hub.app.stroke.Trackpoint;
import com.bravolix.hub.app.stroke.WorkoutSummary;
import com.bravolix.hub.i.slots.Item;
import com.bravolix.hub.i.slots.ItemTables.MetricGroupB;

/**
 * Two pace pages, keyed 1302 and 1304 on the current trackpoint. The page order in both methods
 * must match.
 */
public class StrokeMetricSet extends SessionBottomFragment {
    
    @Override
    public Item modelFor(int page) {
        switch (page) {
            case 0: return MetricGroupB.pace200m;
            case 1: return MetricGroupB.pace1000m;
            // Other pages yield null.
            default: return null;
        }
    }

    @Override
    public String formatValue(int page, Trackpoint tp, WorkoutSummary ws) {
        switch (page) {
            case 0: return MetricGroupB.pace200m.format(tp.getValue(1302));
            case 1: return MetricGroupB.pace1000m.format(tp.getValue(1304));
        }
        return null;
    }

    public static StrokeMetricSet create() {
        return new StrokeMetricSet();
    }

}
