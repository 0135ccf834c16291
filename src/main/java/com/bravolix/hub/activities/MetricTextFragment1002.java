/*
 * Shows trackpoint value 1002 formatted by controlSlots.slot1002, the same item createSession
 * returns, so the value and its item stay paired. The workout summary is ignored.
 */
package com.bravolix.hub.activities;

import com.bravolix.hub.app.stroke.Trackpoint;
import com.bravolix.hub.app.stroke.WorkoutSummary;
import com.bravolix.hub.i.slots.Item;
import com.bravolix.hub.i.slots.ItemTables;

public class MetricTextFragment1002 extends SessionCenterFragment {

    public static MetricTextFragment1002 newInstance() {
        return new MetricTextFragment1002();
    }

    @Override
    public String formatStatus(Trackpoint point, WorkoutSummary workoutSummary) {
        return ItemTables.controlSlots.slot1002.format(point.getValue(1002));
    }

    @Override
    public Item createSession() {
        return ItemTables.controlSlots.slot1002;
    }
}
