/*
 * Supplies three cells for the session bottom panel: cell 0 from the workout summary (key 2002),
 * cells 1 and 2 from the current trackpoint (keys 1303 and 1305). Cells 1 and 2 get titles from
 * the 500 m and 2000 m pace strings instead of the default title.
 */
package com.bravolix.hub.activities;

import com.bravolix.hub.R;
import com.bravolix.hub.app.stroke.Trackpoint;
import com.bravolix.hub.app.stroke.WorkoutSummary;
import com.bravolix.hub.i.slots.Item;
import com.bravolix.hub.i.slots.ItemTables;

public class PaceLongMetrics extends SessionBottomFragment {

    /* factory method */
    public static PaceLongMetrics newInstance() {
        PaceLongMetrics result = new PaceLongMetrics();
        return result;
    }

    @Override
    public Item modelFor(int cell) {
        // Cells outside 0 to 2 have no model and give null.
        Item result = null;
        switch(cell) {
            case 0:
                result = ItemTables.pageItemSetA.slot2002;
                break;
            case 1:
                result = ItemTables.controlSlots.slot1303;
                break;
            case 2:
                result = ItemTables.controlSlots.slot1305;
                break;
            default:
                break;
        }
        return result;
    }

    @Override
    public String formatValue(int cell, Trackpoint pack, WorkoutSummary summary) {
        // Each value is formatted by the same item modelFor returns for that cell; other cells
        // give null.
        String result = null;
        switch(cell) {
            case 0:
                result = ItemTables.pageItemSetA.slot2002.format(summary.getValue(2002));
                break;
            case 1:
                result = ItemTables.controlSlots.slot1303.format(pack.getValue(1303));
                break;
            case 2:
                result = ItemTables.controlSlots.slot1305.format(pack.getValue(1305));
                break;
            default:
                break;
        }
        return result;
    }

    @Override
    public String formatTitle(Item item, int cell) {
        // The title is the resource string plus the item unit in brackets, so a unit of "s" gives
        // "<string> [s]". Cell 0 and any other cell use the superclass title.
        String result = null;
        switch(cell) {
            case 1:
                result = getResources().getString(R.string.PACE500m) +
                        " [" + item.unit + "]";
                break;
            case 2:
                result = getResources().getString(R.string.PACE2000m) +
                        " [" + item.unit + "]";
                break;
            default:
                result = super.formatTitle(item, cell);
                break;
        }
        return result;
    }
}
