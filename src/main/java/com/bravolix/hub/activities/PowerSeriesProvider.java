/*
 * Shows two trackpoint values in a center view. createFormatter and formatParamValue use one
 * mapping: index 1 uses slot1012 and value 1012, and every other index uses slot1009 and value
 * 1009.
 */
package com.bravolix.hub.activities;

import com.bravolix.hub.i.slots.ItemTables;

import com.bravolix.hub.app.stroke.Trackpoint;
import com.bravolix.hub.app.stroke.WorkoutSummary;
import com.bravolix.hub.i.slots.Item;
import com.bravolix.hub.i.slots.PlainItemB;

public class PowerSeriesProvider extends CenterTwoParamFragment {

    public static PowerSeriesProvider create() {
        return new PowerSeriesProvider();
    }

    @Override
    public Item createFormatter(int index) {
        if (index != 1)
            return ItemTables.controlSlots.slot1009;
        return ItemTables.controlSlots.slot1012;
    }

    @Override
    public String formatParamValue(int index, Trackpoint trackpoint, WorkoutSummary summary) {
        final PlainItemB item;
        final int slotIndex;

        // Example: index 0 formats trackpoint.getValue(1009) through slot1009. Keep this mapping
        // in step with createFormatter so the title and value refer to the same item.
        if (index != 1) {
            item = ItemTables.controlSlots.slot1009;
            slotIndex = 1009;
        } else {
            item = ItemTables.controlSlots.slot1012;
            slotIndex = 1012;
        }

        return item.format(trackpoint.getValue(slotIndex));
    }
}
