/*
 * Supplies two cells for the session bottom panel: cell 0 takes its item and value from the
 * workout summary (key 2002), cell 1 from the current trackpoint (key 1002).
 */
package com.bravolix.hub.activities;

import com.bravolix.hub.app.stroke.Trackpoint;
import com.bravolix.hub.app.stroke.WorkoutSummary;
import com.bravolix.hub.i.slots.Item;
import com.bravolix.hub.i.slots.ItemTables;

public class BasicMetrics extends SessionBottomFragment {

    /* factory method */
    public static BasicMetrics newInstance() {
        BasicMetrics result = new BasicMetrics();
        return result;
    }

    @Override
    public Item modelFor(int cell) {
        // Any cell other than 0 or 1 has no model and yields null.
        Item result = null;
        switch(cell) {
            case 0:
                result = ItemTables.pageItemSetA.slot2002;
                break;
            case 1:
                result = ItemTables.controlSlots.slot1002;
                break;
            default:
                break;
        }
        return result;
    }

    @Override
    public String formatValue(int cell, Trackpoint pack, WorkoutSummary summary) {
        // Each cell formats its raw value with the same item that modelFor returns for it; unknown
        // cells return null.
        String result = null;
        switch(cell) {
            case 0:
                result = ItemTables.pageItemSetA.slot2002.format(summary.getValue(2002));
                break;
            case 1:
                result = ItemTables.controlSlots.slot1002.format(pack.getValue(1002));
                break;
            default:
                break;
        }
        return result;
    }
}
