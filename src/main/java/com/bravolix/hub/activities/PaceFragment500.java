/*
 * Shows trackpoint value 1303 formatted by controlSlots.slot1303, the item createSession returns,
 * under a custom title.
 */
package com.bravolix.hub.activities;

import com.bravolix.hub.R;
import com.bravolix.hub.app.stroke.Trackpoint;
import com.bravolix.hub.app.stroke.WorkoutSummary;
import com.bravolix.hub.i.slots.Item;
import com.bravolix.hub.i.slots.ItemTables;

public class PaceFragment500 extends SessionCenterFragment {

    public static PaceFragment500 newInstance() {
        return new PaceFragment500();
    }

    @Override
    public String formatStatus(Trackpoint point, WorkoutSummary workoutSummary) {
        return ItemTables.controlSlots.slot1303.format(point.getValue(1303));
    }

    @Override
    public String formatSessionTitle(Item session) {
        // The title is the PACE500m resource text followed by the item's unit in square brackets,
        // separated by a space.
        return getResources().getString(R.string.PACE500m) + " [" + session.unit + "]";
    }

    @Override
    public Item createSession() {
        return ItemTables.controlSlots.slot1303;
    }
}
