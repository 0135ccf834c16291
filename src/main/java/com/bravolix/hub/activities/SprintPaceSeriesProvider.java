/*
 * Shows two pace values from the latest trackpoint in a center view. Index 1 uses slot1301 and
 * value 1301, and every other index uses slot1300 and value 1300. formatTitle builds each header
 * from a pace string resource and the item's unit instead of the default.
 */
package com.bravolix.hub.activities;

import com.bravolix.hub.i.slots.ItemTables;

import com.bravolix.hub.R;
import com.bravolix.hub.app.stroke.Trackpoint;
import com.bravolix.hub.app.stroke.WorkoutSummary;
import com.bravolix.hub.i.slots.Item;
import com.bravolix.hub.i.slots.PlainItemB;

public class SprintPaceSeriesProvider extends CenterTwoParamFragment {

    public static SprintPaceSeriesProvider create() {
        return new SprintPaceSeriesProvider();
    }

    @Override
    public Item createFormatter(int index) {
        if (index != 1)
            return ItemTables.controlSlots.slot1300;
        return ItemTables.controlSlots.slot1301;
    }

    @Override
    public String formatParamValue(int index, Trackpoint trackpoint, WorkoutSummary summary) {
        final PlainItemB item;
        final int slotIndex;

        // Mirrors createFormatter: both treat any index except 1 as the first slot.
        if (index != 1) {
            item = ItemTables.controlSlots.slot1300;
            slotIndex = 1300;
        } else {
            item = ItemTables.controlSlots.slot1301;
            slotIndex = 1301;
        }

        return item.format(trackpoint.getValue(slotIndex));
    }

    @Override
    public String formatTitle(Item item, int index) {
        // The header is the resource string plus " [", unit, "]". For example, index 0 yields the
        // PACE50m text followed by slot1300's unit in brackets.
        if (index != 1) {
            return getResources().getString(R.string.PACE50m) + " [" + item.unit + "]";
        }
        return getResources().getString(R.string.PACE100m) + " [" + item.unit + "]";
    }
}
