/*
 * Defines a three-page metric panel on SessionBottomFragment. Page 0 formats live session state,
 * and pages 1 and 2 format fields of the WorkoutSummary; the Trackpoint argument is never read.
 * onEvent keeps the base handling and adds a refresh on event 41.
 */
package com.bravolix.hub.activities;

import com.bravolix.hub.app.stroke.Trackpoint;
import com.bravolix.hub.app.stroke.WorkoutSummary;
import com.bravolix.hub.i.slots.Item;
import com.bravolix.hub.i.slots.ItemTables;
import com.bravolix.hub.util.IntBitSet;

public class SpeedMetricSet extends SessionBottomFragment {
    
    @Override
    public Item modelFor(int page) {
        switch (page) {
            case 0: return ItemTables.controlSlots.slot1003;
            case 1: return ItemTables.pageItemSetA.slot2008;
            case 2: return ItemTables.pageItemSetA.slot2009;
            default: return null;
        }
    }

    @Override
    public String formatValue(int page, Trackpoint tp, WorkoutSummary ws) {
        switch (page) {
            // Taken from the service's session at the moment formatValue runs, not from tp. The
            // event-driven refresh below exists for this page.
            case 0: return ItemTables.controlSlots.slot1003.format(session.app.service.eventListener.session.currentWidth);
            case 1: return ItemTables.pageItemSetA.slot2008.format(ws.hrMax);
            case 2: return ItemTables.pageItemSetA.slot2009.format(ws.cal);
        }
        return null;
    }

    public static SpeedMetricSet create() {
        return new SpeedMetricSet();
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
