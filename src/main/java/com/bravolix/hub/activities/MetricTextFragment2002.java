/*
 * Shows value 2002 taken from the workout summary, not the trackpoint, formatted by
 * pageItemSetA.slot2002, the same item createSession returns.
 */
package com.bravolix.hub.activities;

import com.bravolix.hub.app.stroke.Trackpoint;
import com.bravolix.hub.app.stroke.WorkoutSummary;
import com.bravolix.hub.i.slots.Item;
import com.bravolix.hub.i.slots.ItemTables;

public class MetricTextFragment2002 extends SessionCenterFragment {

    public static MetricTextFragment2002 newInstance() {
        return new MetricTextFragment2002();
    }

    @Override
    public String formatStatus(Trackpoint point, WorkoutSummary workoutSummary) {
        return ItemTables.pageItemSetA.slot2002.format(workoutSummary.getValue(2002));
    }

    @Override
    public Item createSession() {
        return ItemTables.pageItemSetA.slot2002;
    }
}
