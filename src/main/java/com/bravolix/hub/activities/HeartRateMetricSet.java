/*
 * Defines a two-page metric panel on SessionBottomFragment whose values do not come from the
 * Trackpoint. Page 0 reads live session state and page 1 reads the WorkoutSummary. Page 0 is not
 * tied to the arrival of a trackpoint, so onEvent adds a refresh when event 41 is in the change
 * set.
 */
package com.bravolix.hub.activities;

import com.bravolix.hub.app.stroke.Trackpoint;
import com.bravolix.hub.app.stroke.WorkoutSummary;
import com.bravolix.hub.i.slots.Item;
import com.bravolix.hub.i.slots.ItemTables;
import com.bravolix.hub.util.IntBitSet;

public class HeartRateMetricSet extends SessionBottomFragment {

    @Override
    public Item modelFor(int page) {
        switch (page) {
            case 0: return ItemTables.controlSlots.slot1003;
            case 1: return ItemTables.pageItemSetA.slot2009;
            default: return null;
        }
    }

    @Override
    public String formatValue(int page, Trackpoint tp, WorkoutSummary ws) {
        switch (page) {
            // Reads currentWidth from the service's event-listener session at call time, so the
            // shown value is only as fresh as the last refresh.
            case 0: return ItemTables.controlSlots.slot1003.format(session.app.service.eventListener.session.currentWidth);
            case 1: return ItemTables.pageItemSetA.slot2009.format(ws.cal);
        }
        return null;
    }

    public static HeartRateMetricSet create() {
        return new HeartRateMetricSet();
    }

    @Override
    public void onEvent(IntBitSet change, Object context) {
        super.onEvent(change, context);
        // Event 41 can change the sensor reading shown on these pages
        if (change.contains(41)) {
            onRefresh();
        }
    }

}
