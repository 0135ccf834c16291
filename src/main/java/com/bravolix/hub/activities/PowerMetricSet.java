/*
 * Defines a three-page metric panel on SessionBottomFragment that draws on both inputs. Page 0
 * reads the WorkoutSummary by key, page 1 reads the Trackpoint by key, and page 2 reads the
 * Trackpoint's power field. modelFor and formatValue must stay aligned per page, and other indexes
 * give null.
 */
package com.bravolix.hub.activities;

import com.bravolix.hub.app.stroke.Trackpoint;
import com.bravolix.hub.app.stroke.WorkoutSummary;
import com.bravolix.hub.i.slots.Item;
import com.bravolix.hub.i.slots.ItemTables;

public class PowerMetricSet extends SessionBottomFragment {

    @Override
    public Item modelFor(int page) {
        switch (page) {
            case 0: return ItemTables.pageItemSetA.slot2019;
            case 1: return ItemTables.controlSlots.slot1002;
            case 2: return ItemTables.controlSlots.slot1009;
            default: return null;
        }
    }

    @Override
    public String formatValue(int page, Trackpoint tp, WorkoutSummary ws) {
        switch (page) {
            case 0: return ItemTables.pageItemSetA.slot2019.format(ws.getValue(2019));
            case 1: return ItemTables.controlSlots.slot1002.format(tp.getValue(1002));
            // Uses the power field directly rather than getValue, the same source the other sets
            // use whenever they show slot1009.
            case 2: return ItemTables.controlSlots.slot1009.format(tp.power);
        }
        
        return null;
    }

    public static PowerMetricSet create() {
        PowerMetricSet pms = new PowerMetricSet();
        return pms;        
    }
}
