/*
 * Shows trackpoint value 1302 formatted by controlSlots.slot1302, the item createSession returns,
 * under a custom title.
 */
package com.bravolix.hub.activities;

import com.bravolix.hub.R;
import com.bravolix.hub.app.stroke.Trackpoint;
import com.bravolix.hub.app.stroke.WorkoutSummary;
import com.bravolix.hub.i.slots.Item;
import com.bravolix.hub.i.slots.ItemTables;

public class PaceFragment200 extends SessionCenterFragment {

    public static PaceFragment200 newInstance() {
        return new PaceFragment200();
    }

    @Override
    public String formatStatus(Trackpoint point, WorkoutSummary workoutSummary) {
        return ItemTables.controlSlots.slot1302.format(point.getValue(1302));
    }

    @Override
    public String formatSessionTitle(Item session) {
        // The title is the PACE200m resource text followed by the item's unit in square brackets,
        // separated by a space.
        return getResources().getString(R.string.PACE200m) + " [" + session.unit + "]";
    }

    @Override
    public Item createSession() {
        return ItemTables.controlSlots.slot1302;
    }
}
