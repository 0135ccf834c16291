/*
 * Fills both slots of a dual center view with value 1101, formatted through slot1101. Slot 1 reads
 * the value from the right sample and every other slot from the left, so only the sample differs
 * between the slots.
 */
package com.bravolix.hub.activities;

import com.bravolix.hub.i.slots.ItemTables;

import com.bravolix.hub.app.stroke.SwimSample;
import com.bravolix.hub.app.stroke.Trackpoint;
import com.bravolix.hub.app.stroke.WorkoutSummary;
import com.bravolix.hub.i.slots.Item;

public class TimeSeriesProvider extends CenterDualFragment {

    public static TimeSeriesProvider create() {
        return new TimeSeriesProvider();
    }

    @Override
    public Item createFormatter(int index) {
        if (index != 1)
            return ItemTables.controlSlots.slot1101;
        return ItemTables.controlSlots.slot1101;
    }

    @Override
    public String formatDualValue(int index, Trackpoint trackpoint, SwimSample left,
                                  SwimSample right, WorkoutSummary summary) {
        // A null sample formats as 0.0, so a side with no data still shows a value.
        if (index != 1) {
            return ItemTables.controlSlots.slot1101.format(left != null ? left.getValue(1101) : 0.0);
        }
        return ItemTables.controlSlots.slot1101.format(right != null ? right.getValue(1101) : 0.0);
    }
}
