/*
 * Shows two pace values from the latest trackpoint in a center view. Index 1 uses slot1304 and
 * value 1304, and every other index uses slot1302 and value 1302. formatTitle builds each header
 * from a pace string resource and the item's unit.
 */
package com.bravolix.hub.activities;

import com.bravolix.hub.i.slots.ItemTables;

import com.bravolix.hub.R;
import com.bravolix.hub.app.stroke.Trackpoint;
import com.bravolix.hub.app.stroke.WorkoutSummary;
import com.bravolix.hub.i.slots.Item;
import com.bravolix.hub.i.slots.PlainItemB;

public class SwimPaceSeriesProvider extends CenterTwoParamFragment {

    public static SwimPaceSeriesProvider create() {
        return new SwimPaceSeriesProvider();
    }

    @Override
    public Item createFormatter(int index) {
        if (index != 1)
            return ItemTables.controlSlots.slot1302;
        return ItemTables.controlSlots.slot1304;
    }

    @Override
    public String formatParamValue(int index, Trackpoint trackpoint, WorkoutSummary summary) {
        final PlainItemB item;
        final int slotIndex;

        // Mirrors createFormatter: both treat any index except 1 as the first slot.
        if (index != 1) {
            item = ItemTables.controlSlots.slot1302;
            slotIndex = 1302;
        } else {
            item = ItemTables.controlSlots.slot1304;
            slotIndex = 1304;
        }

        return item.format(trackpoint.getValue(slotIndex));
    }

    @Override
    public String formatTitle(Item item, int index) {
        // The header is the resource string plus " [", unit, "]". For example, index 0 yields the
        // PACE200m text followed by slot1302's unit in brackets.
        if (index != 1) {
            return getResources().getString(R.string.PACE200m) + " [" + item.unit + "]";
        }
        return getResources().getString(R.string.PACE1000m) + " [" + item.unit + "]";
    }
}
