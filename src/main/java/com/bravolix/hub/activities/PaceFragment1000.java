/*
 * Shows trackpoint value 1304 formatted by controlSlots.slot1304, the item createSession returns,
 * under a custom title.
 */
package com.bravolix.hub.activities;

import com.bravolix.hub.R;
import com.bravolix.hub.app.stroke.Trackpoint;
import com.bravolix.hub.app.stroke.WorkoutSummary;
import com.bravolix.hub.i.slots.Item;
import com.bravolix.hub.i.slots.ItemTables;

public class PaceFragment1000 extends SessionCenterFragment {

    public static PaceFragment1000 newInstance() {
        return new PaceFragment1000();
    }

    @Override
    public String formatStatus(Trackpoint point, WorkoutSummary workoutSummary) {
        return ItemTables.controlSlots.slot1304.format(point.getValue(1304));
    }

    @Override
    public String formatSessionTitle(Item session) {
        // The title is the PACE1000m resource text followed by the item's unit in square brackets,
        // separated by a space.
        return getResources().getString(R.string.PACE1000m) + " [" + session.unit + "]";
    }

    @Override
    public Item createSession() {
        return ItemTables.controlSlots.slot1304;
    }
}
