/*
 * Shows trackpoint value 1305 formatted by controlSlots.slot1305, the item createSession returns,
 * under a custom title.
 */
package com.bravolix.hub.activities;

import com.bravolix.hub.R;
import com.bravolix.hub.app.stroke.Trackpoint;
import com.bravolix.hub.app.stroke.WorkoutSummary;
import com.bravolix.hub.i.slots.Item;
import com.bravolix.hub.i.slots.ItemTables;

public class PaceFragment2000 extends SessionCenterFragment {

    public static PaceFragment2000 newInstance() {
        return new PaceFragment2000();
    }

    @Override
    public String formatStatus(Trackpoint point, WorkoutSummary workoutSummary) {
        return ItemTables.controlSlots.slot1305.format(point.getValue(1305));
    }

    @Override
    public String formatSessionTitle(Item session) {
        // The title is the PACE2000m resource text followed by the item's unit in square brackets,
        // separated by a space.
        return getResources().getString(R.string.PACE2000m) + " [" + session.unit + "]";
    }

    @Override
    public Item createSession() {
        return ItemTables.controlSlots.slot1305;
    }
}
