/*
 * Defines a two-page metric panel on SessionBottomFragment. For page 0 and page 1, modelFor
 * returns an Item, and formatValue formats the Trackpoint value read under the same numeric key
 * with that Item. Other indexes give null from both methods.
 */
package com.bravolix.hub.activities;

import com.bravolix.hub.app.stroke.Trackpoint;
import com.bravolix.hub.app.stroke.WorkoutSummary;
import com.bravolix.hub.i.slots.Item;
import com.bravolix.hub.i.slots.ItemTables;

public class PaceMetricSet extends SessionBottomFragment {

    @Override
    public Item modelFor(int page) {
        switch (page) {
            case 0: return ItemTables.controlSlots.slot1015;
            case 1: return ItemTables.controlSlots.slot1106;
            default: return null;
        }
    }

    @Override
    public String formatValue(int page, Trackpoint tp, WorkoutSummary ws) {
        switch (page) {
            case 0: return ItemTables.controlSlots.slot1015.format(tp.getValue(1015));
            case 1: return ItemTables.controlSlots.slot1106.format(tp.getValue(1106));
        }
        return null;
    }

    public static PaceMetricSet create() {
        return new PaceMetricSet();        
    }

}
