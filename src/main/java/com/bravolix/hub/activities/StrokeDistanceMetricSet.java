/*
 * Defines a three-page metric panel on SessionBottomFragment. Page 0 formats the Trackpoint's
 * power field, and pages 1 and 2 format WorkoutSummary values. modelFor supplies the Item per
 * page, and both methods return null past page 2.
 */
package com.bravolix.hub.activities;

import com.bravolix.hub.app.stroke.Trackpoint;
import com.bravolix.hub.app.stroke.WorkoutSummary;
import com.bravolix.hub.i.slots.Item;
import com.bravolix.hub.i.slots.ItemTables;

public class StrokeDistanceMetricSet extends SessionBottomFragment {
    
    @Override
    public Item modelFor(int page) {
        switch (page) {
            case 0: return ItemTables.controlSlots.slot1009;
            case 1: return ItemTables.pageItemSetA.slot2019;
            case 2: return ItemTables.pageItemSetA.slot2024;
            default: return null;
        }
    }

    @Override
    public String formatValue(int page, Trackpoint tp, WorkoutSummary ws) {
        switch (page) {
            case 0: return ItemTables.controlSlots.slot1009.format(tp.power);
            // Page 1 reads the summary's pwrMax field directly, while page 2 goes through getValue
            // with its key.
            case 1: return ItemTables.pageItemSetA.slot2019.format(ws.pwrMax);
            case 2: return ItemTables.pageItemSetA.slot2024.format(ws.getValue(2024));
        }
        return null;
    }

    public static StrokeDistanceMetricSet create() {
        return new StrokeDistanceMetricSet();        
    }

}
