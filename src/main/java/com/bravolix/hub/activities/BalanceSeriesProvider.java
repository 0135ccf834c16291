/*
 * Supplies a single-value center view: createSession names slot1100 as the item to show, and
 * formatStatus renders trackpoint value 1100 through that same item, so the two must stay paired.
 */
package com.bravolix.hub.activities;

import com.bravolix.hub.i.slots.ItemTables;

import com.bravolix.hub.app.stroke.Trackpoint;
import com.bravolix.hub.app.stroke.WorkoutSummary;
import com.bravolix.hub.i.slots.Item;

public class BalanceSeriesProvider extends SessionCenterFragment {

    public static BalanceSeriesProvider create() {
        return new BalanceSeriesProvider();
    }

    @Override
    public String formatStatus(Trackpoint trackpoint, WorkoutSummary summary) {
        return ItemTables.controlSlots.slot1100.format(trackpoint.getValue(1100));
    }

    @Override
    public Item createSession() {
        return ItemTables.controlSlots.slot1100;
    }
}
