/*
 * Fills a two-value center view from the latest trackpoint. createFormatter and formatParamValue
 * share one mapping: index 1 uses slot1017 and trackpoint value 1017, and any other index uses
 * slot1016 and value 1016.
 */
package com.bravolix.hub.activities;

import com.bravolix.hub.i.slots.ItemTables;

import com.bravolix.hub.app.stroke.Trackpoint;
import com.bravolix.hub.app.stroke.WorkoutSummary;
import com.bravolix.hub.i.slots.Item;
import com.bravolix.hub.i.slots.PlainItemB;

public class ElevationSeriesProvider extends CenterTwoParamFragment {

    public static ElevationSeriesProvider create() {
        return new ElevationSeriesProvider();
    }

    @Override
    public Item createFormatter(int index) {
        if (index != 1)
            return ItemTables.controlSlots.slot1016;
        return ItemTables.controlSlots.slot1017;
    }

    @Override
    public String formatParamValue(int index, Trackpoint trackpoint, WorkoutSummary summary) {
        final PlainItemB item;
        final int slotIndex;

        // Example: index 0 formats trackpoint.getValue(1016) with slot1016. Change this and
        // createFormatter together so each header stays matched to its value.
        if (index != 1) {
            item = ItemTables.controlSlots.slot1016;
            slotIndex = 1016;
        } else {
            item = ItemTables.controlSlots.slot1017;
            slotIndex = 1017;
        }

        return item.format(trackpoint.getValue(slotIndex));
    }
}
