/*
 * Shows the trackpoint's power field formatted by controlSlots.slot1009, the same item
 * createSession returns; the workout summary is ignored.
 */
package com.bravolix.hub.activities;

import com.bravolix.hub.app.stroke.Trackpoint;
import com.bravolix.hub.app.stroke.WorkoutSummary;
import com.bravolix.hub.i.slots.Item;
import com.bravolix.hub.i.slots.ItemTables;

public class PowerFragment extends SessionCenterFragment {

    public static PowerFragment newInstance() {
        return new PowerFragment();
    }

    @Override
    public String formatStatus(Trackpoint point, WorkoutSummary workoutSummary) {
        return ItemTables.controlSlots.slot1009.format(point.power);
    }

    @Override
    public Item createSession() {
        return ItemTables.controlSlots.slot1009;
    }
}
