/*
 * Defines a three-page metric panel on SessionBottomFragment that also overrides formatTitle. Each
 * page heading is therefore a string resource plus the Item's unit. modelFor and formatValue pick
 * the same Item per page and return null past page 2.
 */
package com.bravolix.hub.activities;

import com.bravolix.hub.R;
import com.bravolix.hub.app.stroke.Trackpoint;
import com.bravolix.hub.app.stroke.WorkoutSummary;
import com.bravolix.hub.i.slots.Item;
import com.bravolix.hub.i.slots.ItemTables;

public class PaceLabelMetricSet extends SessionBottomFragment {
    
    @Override
    public Item modelFor(int page) {
        switch (page) {
        case 0: return ItemTables.controlSlots.slot1302;
        case 1: return ItemTables.controlSlots.slot1303;
        case 2: return ItemTables.controlSlots.slot1304;
        default: return null;
        }
    }

    @Override
    public String formatValue(int page, Trackpoint tp, WorkoutSummary ws) {
        switch (page) {
        case 0: return ItemTables.controlSlots.slot1302.format(tp.getValue(1302));
        case 1: return ItemTables.controlSlots.slot1303.format(tp.getValue(1303));
        case 2: return ItemTables.controlSlots.slot1304.format(tp.getValue(1304));
        }
        return null;
    }

    /**
     * Builds "<label> [<unit>]". Page 1 uses PACE500m, page 2 uses PACE1000m, and page 0 and every
     * other index fall back to PACE200m. The label follows the page, not the item, so the caller
     * should pass the Item that modelFor returned for that page. The item must be non-null because
     * its unit is read.
     */
    @Override
    public String formatTitle(Item item, int page) {
        switch (page) {
        case 1: return (new StringBuilder()).append(getResources().getString(R.string.PACE500m)).append(" [").append(item.unit).append("]").toString();
        case 2: return (new StringBuilder()).append(getResources().getString(R.string.PACE1000m)).append(" [").append(item.unit).append("]").toString();
        default: return (new StringBuilder()).append(getResources().getString(R.string.PACE200m)).append(" [").append(item.unit).append("]").toString();
        }
    }
    
    public static PaceLabelMetricSet create() {
        return new PaceLabelMetricSet();
    }

}
