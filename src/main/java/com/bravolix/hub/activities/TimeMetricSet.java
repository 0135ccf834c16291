/*
 * Defines a three-page metric panel on SessionBottomFragment that mixes sources. Page 0 uses the
 * Trackpoint's power field, page 1 uses live session state, and page 2 uses a keyed Trackpoint
 * value. onEvent keeps page 1 current by calling onRefresh when event 41 is in the change set.
 */
package com.bravolix.hub.activities;

import com.bravolix.hub.app.stroke.Trackpoint;
import com.bravolix.hub.app.stroke.WorkoutSummary;
import com.bravolix.hub.i.slots.Item;
import com.bravolix.hub.i.slots.ItemTables;
import com.bravolix.hub.util.IntBitSet;

public class TimeMetricSet extends SessionBottomFragment {

    @Override
    public Item modelFor(int page) {
        switch (page) {
            case 0: return ItemTables.controlSlots.slot1009;
            case 1: return ItemTables.controlSlots.slot1003;
            case 2: return ItemTables.controlSlots.slot1100;
            default: return null;
        }
    }

    @Override
    public String formatValue(int page, Trackpoint tp, WorkoutSummary ws) {
        switch (page) {
            case 0: return ItemTables.controlSlots.slot1009.format(tp.power);
            case 1: return ItemTables.controlSlots.slot1003.format(session.app.service.eventListener.session.currentWidth);
            case 2: return ItemTables.controlSlots.slot1100.format(tp.getValue(1100));
        }
        return null;
    }

    public static TimeMetricSet create() {
        return new TimeMetricSet();        
    }

    @Override
    public void onEvent(IntBitSet change, Object context) {
        // Calling super first preserves whatever the base class does for every event; the refresh
        // is only added on top of it.
        super.onEvent(change, context);
        // Event 41 can change the sensor reading shown on these pages
        if (change.contains(41)) {
            onRefresh();
        }
    }

}
