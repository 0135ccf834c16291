/*
 * Defines a two-page metric panel on SessionBottomFragment. For pages 0 and 1, modelFor returns an
 * Item, and formatValue formats the Trackpoint value under the matching key with that same Item.
 * The switches must stay aligned, and other indexes give null.
 */
package com.bravolix.hub.activities;

import com.bravolix.hub.app.stroke.Trackpoint;
import com.bravolix.hub.app.stroke.WorkoutSummary;
import com.bravolix.hub.i.slots.Item;
import com.bravolix.hub.i.slots.ItemTables;

public class SplitTimeMetricSet extends SessionBottomFragment {
    
    @Override
    public Item modelFor(int page) {
        switch (page) {
            case 0: return ItemTables.controlSlots.slot1018;
            case 1: return ItemTables.controlSlots.slot1019;
            default: return null;
        }
    }

    @Override
    public String formatValue(int page, Trackpoint tp, WorkoutSummary ws) {
        switch (page) {
            case 0: return ItemTables.controlSlots.slot1018.format(tp.getValue(1018));
            case 1: return ItemTables.controlSlots.slot1019.format(tp.getValue(1019));
        }
        return null;
    }

    public static SplitTimeMetricSet create() {
        return new SplitTimeMetricSet();
    }

}
