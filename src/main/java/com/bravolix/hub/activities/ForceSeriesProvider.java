/*
 * Shows two trackpoint values side by side in a center view, each formatted by the same item that
 * titles its slot. Index 1 maps to slot1011 and value 1011, and every other index maps to slot1010
 * and value 1010.
 */
package com.bravolix.hub.activities;

import com.bravolix.hub.i.slots.ItemTables;

import com.bravolix.hub.app.stroke.Trackpoint;
import com.bravolix.hub.app.stroke.WorkoutSummary;
import com.bravolix.hub.i.slots.Item;
import com.bravolix.hub.i.slots.PlainItemB;

public class ForceSeriesProvider extends CenterTwoParamFragment {

    public static ForceSeriesProvider create() {
        return new ForceSeriesProvider();
    }

    @Override
    public Item createFormatter(int index) {
        if (index != 1)
            return ItemTables.controlSlots.slot1010;
        return ItemTables.controlSlots.slot1011;
    }

    @Override
    public String formatParamValue(int index, Trackpoint trackpoint, WorkoutSummary summary) {
        final PlainItemB item;
        final int slotIndex;

        // Keep these item and value pairs identical to createFormatter, which supplies the title
        // item for the same index.
        if (index != 1) {
            item = ItemTables.controlSlots.slot1010;
            slotIndex = 1010;
        } else {
            item = ItemTables.controlSlots.slot1011;
            slotIndex = 1011;
        }

        return item.format(trackpoint.getValue(slotIndex));
    }
}
