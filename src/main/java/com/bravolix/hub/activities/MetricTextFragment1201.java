/*
 * Shows trackpoint value 1201 formatted by controlSlots.slot1201, the same item createSession
 * returns, so value and item stay paired. The summary argument is ignored.
 */
package com.bravolix.hub.activities;

import com.bravolix.hub.app.stroke.Trackpoint;
import com.bravolix.hub.app.stroke.WorkoutSummary;
import com.bravolix.hub.i.slots.Item;
import com.bravolix.hub.i.slots.ItemTables;

public class MetricTextFragment1201 extends SessionCenterFragment {

    public static MetricTextFragment1201 newInstance() {
        return new MetricTextFragment1201();
    }

    @Override
    public String formatStatus(Trackpoint point, WorkoutSummary summary) {
        return ItemTables.controlSlots.slot1201.format(point.getValue(1201));
    }

    @Override
    public Item createSession() {
        return ItemTables.controlSlots.slot1201;
    }
}
