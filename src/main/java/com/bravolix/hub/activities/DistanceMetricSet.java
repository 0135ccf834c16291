/*
 * Defines a three-page metric panel on SessionBottomFragment. Pages 0, 1 and 2 each map to one
 * Item in modelFor, and formatValue formats that same Item from the Trackpoint value read with the
 * matching numeric key.
 */
package com.bravolix.hub.activities;

import com.bravolix.hub.app.stroke.Trackpoint;
import com.bravolix.hub.app.stroke.WorkoutSummary;
import com.bravolix.hub.i.slots.Item;
import com.bravolix.hub.i.slots.ItemTables;

public class DistanceMetricSet extends SessionBottomFragment {
    
   @Override
   public Item modelFor(int page) {
        switch (page) {
            case 0: return ItemTables.controlSlots.slot1005;
            case 1: return ItemTables.controlSlots.slot1013;
            case 2: return ItemTables.controlSlots.slot1014;
            default: return null;
        }
    }

    @Override
    public String formatValue(int page, Trackpoint tp, WorkoutSummary ws) {
        switch (page) {
            case 0: return ItemTables.controlSlots.slot1005.format(tp.getValue(1005));
            case 1: return ItemTables.controlSlots.slot1013.format(tp.getValue(1013));
            case 2: return ItemTables.controlSlots.slot1014.format(tp.getValue(1014));
        }
        // Reached for any page other than 0, 1 or 2, matching the null Item that modelFor returns
        // for those indexes.
        return null;
    }

    public static DistanceMetricSet create() {
        return new DistanceMetricSet();        
    }

}
