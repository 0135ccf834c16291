/*
 * Fills the two slots of a dual center view from a pair of samples. Slot 1 comes from the right
 * sample and every other slot from the left. Each reads sample value 1009 and formats it through
 * the item that createFormatter names for that slot.
 */
package com.bravolix.hub.activities;

import com.bravolix.hub.i.slots.ItemTables;

import com.bravolix.hub.app.stroke.SwimSample;
import com.bravolix.hub.app.stroke.Trackpoint;
import com.bravolix.hub.app.stroke.WorkoutSummary;
import com.bravolix.hub.i.slots.Item;

public class DistanceSeriesProvider extends CenterDualFragment {

    public static DistanceSeriesProvider create() {
        return new DistanceSeriesProvider();
    }

    @Override
    public Item createFormatter(int index) {
        if (index != 1)
            return ItemTables.controlSlots.slot1010;
        return ItemTables.controlSlots.slot1011;
    }

    @Override
    public String formatDualValue(int index, Trackpoint trackpoint, SwimSample left,
                                  SwimSample right, WorkoutSummary summary) {
        // A missing sample shows as 0.0 instead of failing.
        if (index != 1) {
            return ItemTables.controlSlots.slot1010.format(left != null ? left.getValue(1009) : 0.0);
        }
        return ItemTables.controlSlots.slot1011.format(right != null ? right.getValue(1009) : 0.0);
    }
}
