/*
 * Shows two pace values from the latest trackpoint in a center view. Index 1 uses slot1305 and
 * trackpoint value 1305, and every other index uses slot1303 and value 1303. formatTitle replaces
 * the default header with a pace string resource followed by the item's unit.
 */
package com.bravolix.hub.activities;

import com.bravolix.hub.i.slots.ItemTables;

import com.bravolix.hub.R;
import com.bravolix.hub.app.stroke.Trackpoint;
import com.bravolix.hub.app.stroke.WorkoutSummary;
import com.bravolix.hub.i.slots.Item;
import com.bravolix.hub.i.slots.PlainItemB;

public class RowPaceSeriesProvider extends CenterTwoParamFragment {

    public static RowPaceSeriesProvider create() {
        return new RowPaceSeriesProvider();
    }

    @Override
    public Item createFormatter(int index) {
        if (index != 1)
            return ItemTables.controlSlots.slot1303;
        return ItemTables.controlSlots.slot1305;
    }

    @Override
    public String formatParamValue(int index, Trackpoint trackpoint, WorkoutSummary summary) {
        final PlainItemB item;
        final int slotIndex;

        // Chosen together with createFormatter: both treat any index except 1 as the first slot.
        if (index != 1) {
            item = ItemTables.controlSlots.slot1303;
            slotIndex = 1303;
        } else {
            item = ItemTables.controlSlots.slot1305;
            slotIndex = 1305;
        }

        return item.format(trackpoint.getValue(slotIndex));
    }

    @Override
    public String formatTitle(Item item, int index) {
        // The header is built as the resource string plus " [", unit, "]". For example, index 0
        // yields the PACE500m text followed by slot1303's unit in brackets.
        if (index != 1) {
            return getResources().getString(R.string.PACE500m) + " [" + item.unit + "]";
        }
        return getResources().getString(R.string.PACE2000m) + " [" + item.unit + "]";
    }
}
