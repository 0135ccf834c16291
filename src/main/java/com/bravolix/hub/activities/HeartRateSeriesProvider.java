/*
 * Pairs each index of the two-value center view with a title item in createFormatter and a value
 * formatter in formatParamValue. Both methods test the index the same way, so any index other than
 * 1 falls to the first branch.
 */
package com.bravolix.hub.activities;

import com.bravolix.hub.i.slots.ItemTables;

import com.bravolix.hub.app.stroke.Trackpoint;
import com.bravolix.hub.app.stroke.WorkoutSummary;
import com.bravolix.hub.i.slots.Item;

/**
 * Slot 1 shows trackpoint value 1002 through ItemTables.controlSlots.slot1002. Other slots show summary value
 * 2002 through ItemTables.pageItemSetA.slot2002, a different item with the same name.
 */
public class HeartRateSeriesProvider extends CenterTwoParamFragment {

    public static HeartRateSeriesProvider create() {
        return new HeartRateSeriesProvider();
    }

    @Override
    public Item createFormatter(int index) {
        if (index != 1)
            return ItemTables.pageItemSetA.slot2002;
        return ItemTables.controlSlots.slot1002;
    }

    @Override
    public String formatParamValue(int index, Trackpoint trackpoint, WorkoutSummary summary) {
        // This branch dereferences summary, so callers must pass a non-null summary whenever index
        // is not 1.
        if (index != 1) {
            return ItemTables.pageItemSetA.slot2002.format(summary.getValue(2002));
        }
        return ItemTables.controlSlots.slot1002.format(trackpoint.getValue(1002));
    }
}
