/*
 * Defines a three-page metric panel on SessionBottomFragment that overrides formatTitle, so page
 * headings come from string resources plus the Item's unit. modelFor and formatValue use the same
 * Item per page and return null past page 2.
 */
package com.bravolix.hub.activities;

import com.bravolix.hub.R;
import com.bravolix.hub.app.stroke.Trackpoint;
import com.bravolix.hub.app.stroke.WorkoutSummary;
import com.bravolix.hub.i.slots.Item;
import com.bravolix.hub.i.slots.ItemTables;

public class StrokeLabelMetricSet extends SessionBottomFragment {

    @Override
    public Item modelFor(int page) {
        switch (page) {
        case 0: return ItemTables.controlSlots.slot1001;
        case 1: return ItemTables.controlSlots.slot1303;
        case 2: return ItemTables.controlSlots.slot1305;
        default: return null;
        }
    }

    @Override
    public String formatValue(int page, Trackpoint tp, WorkoutSummary ws) {
        switch (page) {
        case 0: return ItemTables.controlSlots.slot1001.format(tp.getValue(1001));
        case 1: return ItemTables.controlSlots.slot1303.format(tp.getValue(1303));
        case 2: return ItemTables.controlSlots.slot1305.format(tp.getValue(1305));
        }
        return null;
    }

    /**
     * Builds "<label> [<unit>]". Page 1 uses PACE500m, page 2 uses PACE2000m, and page 0 and any
     * other index use DISTANCE_PER_STROKE. The label depends only on the page, so the caller
     * should pass the matching non-null Item, whose unit is read.
     */
    @Override
    public String formatTitle(Item item, int page) {
        switch (page) {
        case 1: return (new StringBuilder()).append(getResources().getString(R.string.PACE500m)).append(" [").append(item.unit).append("]").toString();
        case 2: return (new StringBuilder()).append(getResources().getString(R.string.PACE2000m)).append(" [").append(item.unit).append("]").toString();
        default: return (new StringBuilder()).append(getResources().getString(R.string.DISTANCE_PER_STROKE)).append(" [").append(item.unit).append("]").toString();
        }
    }
    
    public static StrokeLabelMetricSet create() {
        return new StrokeLabelMetricSet();
    }

}
