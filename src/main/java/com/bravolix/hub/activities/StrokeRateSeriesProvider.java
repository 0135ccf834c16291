package com.bravolix.hub.activities;

import static com.bravolix.hub.i.slots.ItemTables.MetricGroupB;
import static com.bravolix.hub.i.slots.ItemTables.MetricGroupC;

import com.bravolix.hub.app.stroke.Trackpoint;
import com.bravolix.hub.app.stroke.WorkoutSummary;
import com.bravolix.hub.i.slots.Item;

/**
 * Slots mix sources. Slot 0 reads trackpoint value 1003 through itemD, while slot 1 reads summary
 * value 2009 through MetricGroupC.itemJ.
 */
public class StrokeRateSeriesProvider extends CenterTwoParamFragment {

    public static StrokeRateSeriesProvider create() {
        return new StrokeRateSeriesProvider();
    }

    @Override
    public Item createFormatter(int index) {
        if (index != 1)
            return MetricGroupB.itemD;
        return MetricGroupC.itemJ;
    }

    @Override
    public String formatParamValue(int index, Trackpoint trackpoint, WorkoutSummary summary) {
        // Slot 0 needs a non-null trackpoint, and slot 1 needs a non-null summary.
        if (index != 1) {
            return MetricGroupB.itemD.format(trackpoint.getValue(1003));
        }
        return MetricGroupC.itemJ.format(summary.getValue(2009));
    }
}
