/*
 * Defines a two-page metric panel on SessionBottomFragment. Page 0 formats the Trackpoint's power
 * field, and page 1 formats a keyed Trackpoint value, each with the Item that modelFor returns for
 * that page. Other indexes give null.
 */
package com.bravolix.hub.activities;

import com.bravolix.hub.app.stroke.Trackpoint;
import com.bravolix.hub.app.stroke.WorkoutSummary;
import com.bravolix.hub.i.slots.Item;
import com.bravolix.hub.i.slots.ItemTables;

public class StrokeTimeMetricSet extends SessionBottomFragment {
    
    @Override
    public Item modelFor(int page) {
        switch (page) {
            case 0: return ItemTables.controlSlots.slot1009;
            case 1: return ItemTables.controlSlots.slot1101;
            default: return null;
        }
    }

    @Override
    public String formatValue(int page, Trackpoint tp, WorkoutSummary ws) {
        switch (page) {
            case 0: return ItemTables.controlSlots.slot1009.format(tp.power);
            case 1: return ItemTables.controlSlots.slot1101.format(tp.getValue(1101));
        }
        return null;
    }

    public static StrokeTimeMetricSet create() {
        return new StrokeTimeMetricSet();        
    }

}
