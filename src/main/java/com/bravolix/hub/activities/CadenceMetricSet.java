/*
 * Supplies a two-page metric panel for SessionBottomFragment. modelFor maps each page index to its
 * Item, and formatValue formats the Trackpoint value under the same key with that same Item, so
 * the two switches must stay in step page by page. Any index other than 0 or 1 gives null from
 * both.
 */
package com.bravolix.hub.activities;

import com.bravolix.hub.app.stroke.Trackpoint;
import com.bravolix.hub.app.stroke.WorkoutSummary;
import com.bravolix.hub.i.slots.Item;
import com.bravolix.hub.i.slots.ItemTables;

public class CadenceMetricSet extends SessionBottomFragment {
    
    @Override
    public Item modelFor(int page) {
        switch (page) {
            case 0: return ItemTables.controlSlots.slot1104;
            case 1: return ItemTables.controlSlots.slot1105;
            default: return null;
        }
    }

    @Override
    public String formatValue(int page, Trackpoint tp, WorkoutSummary ws) {
        switch (page) {
            case 0: return ItemTables.controlSlots.slot1104.format(tp.getValue(1104));
            case 1: return ItemTables.controlSlots.slot1105.format(tp.getValue(1105));
        }
        return null;
    }

    public static CadenceMetricSet create() {
        return new CadenceMetricSet();
    }

}
