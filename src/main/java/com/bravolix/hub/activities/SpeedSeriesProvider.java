/*
 * Shows two trackpoint values in a center view. Index 1 uses slot1014 and value 1014, and every
 * other index uses slot1013 and value 1013. createFormatter picks the title item with the same
 * test.
 */
package com.bravolix.hub.activities;

import com.bravolix.hub.i.slots.ItemTables;

import com.bravolix.hub.app.stroke.Trackpoint;
import com.bravolix.hub.app.stroke.WorkoutSummary;
import com.bravolix.hub.i.slots.Item;
import com.bravolix.hub.i.slots.PlainItemB;

public class SpeedSeriesProvider extends CenterTwoParamFragment {

    public static SpeedSeriesProvider create() {
        return new SpeedSeriesProvider();
    }

    @Override
    public Item createFormatter(int index) {
        if (index != 1)
            return ItemTables.controlSlots.slot1013;
        return ItemTables.controlSlots.slot1014;
    }

    @Override
    public String formatParamValue(int index, Trackpoint trackpoint, WorkoutSummary summary) {
        final PlainItemB item;
        final int slotIndex;

        // Example: index 0 formats trackpoint.getValue(1013) through slot1013. Keep these pairs
        // identical to createFormatter so each header matches its value.
        if (index != 1) {
            item = ItemTables.controlSlots.slot1013;
            slotIndex = 1013;
        } else {
            item = ItemTables.controlSlots.slot1014;
            slotIndex = 1014;
        }

        return item.format(trackpoint.getValue(slotIndex));
    }
}
