/*
 * Defines a two-page metric panel on SessionBottomFragment. For pages 0 and 1, modelFor returns an
 * Item, and formatValue formats the Trackpoint value read with that page's key using the same
 * Item. Any other index gives null from both methods.
 */
package com.bravolix.hub.activities;

import com.bravolix.hub.app.stroke.Trackpoint;
import com.bravolix.hub.app.stroke.WorkoutSummary;
import com.bravolix.hub.i.slots.Item;
import com.bravolix.hub.i.slots.ItemTables;

public class SplitMetricSet extends SessionBottomFragment {

    @Override
    public Item modelFor(int page) {
        switch (page) {
            case 0: return ItemTables.controlSlots.slot1302;
            case 1: return ItemTables.controlSlots.slot1303;
            default: return null;
        }
    }

    @Override
    public String formatValue(int page, Trackpoint tp, WorkoutSummary ws) {
        switch (page) {
            case 0: return ItemTables.controlSlots.slot1302.format(tp.getValue(1302));
            case 1: return ItemTables.controlSlots.slot1303.format(tp.getValue(1303));
        }
        return null;
    }
    
    public static SplitMetricSet create() {
        return new SplitMetricSet();
    }

}
