/*
 * Pairs a title item with a value formatter for each index of the two-value center view.
 * createFormatter and formatParamValue branch on the index the same way, so index 1 uses slot2009
 * and every other index uses slot1003.
 */
package com.bravolix.hub.activities;

import com.bravolix.hub.i.slots.ItemTables;

import com.bravolix.hub.app.stroke.Trackpoint;
import com.bravolix.hub.app.stroke.WorkoutSummary;
import com.bravolix.hub.i.slots.Item;

/**
 * Slots mix sources. Slot 0 reads trackpoint value 1003 through itemD, while slot 1 reads summary
 * value 2009 through ItemTables.pageItemSetA.slot2009.
 */
public class StrokeRateSeriesProvider extends CenterTwoParamFragment {

    public static StrokeRateSeriesProvider create() {
        return new StrokeRateSeriesProvider();
    }

    @Override
    public Item createFormatter(int index) {
        if (index != 1)
            return ItemTables.controlSlots.slot1003;
        return ItemTables.pageItemSetA.slot2009;
    }

    @Override
    public String formatParamValue(int index, Trackpoint trackpoint, WorkoutSummary summary) {
        // Only index 1 reads summary, so this branch needs just a non-null trackpoint.
        if (index != 1) {
            return ItemTables.controlSlots.slot1003.format(trackpoint.getValue(1003));
        }
        return ItemTables.pageItemSetA.slot2009.format(summary.getValue(2009));
    }
}
