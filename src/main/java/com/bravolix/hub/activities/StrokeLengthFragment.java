/*
 * Shows trackpoint value 1101 formatted by controlSlots.slot1101, the item createSession returns.
 */
package com.bravolix.hub.activities;

import com.bravolix.hub.R;
import com.bravolix.hub.app.stroke.Trackpoint;
import com.bravolix.hub.app.stroke.WorkoutSummary;
import com.bravolix.hub.i.slots.Item;
import com.bravolix.hub.i.slots.ItemTables;

public class StrokeLengthFragment extends SessionCenterFragment {

    public static StrokeLengthFragment newInstance() {
        return new StrokeLengthFragment();
    }

    @Override
    public String formatStatus(Trackpoint point, WorkoutSummary workoutSummary) {
        return ItemTables.controlSlots.slot1101.format(point.getValue(1101));
    }

    @Override
    public String formatSessionTitle(Item session) {
        // The title is the StrLenm string resource alone, with no unit appended.
        return getResources().getString(R.string.StrLenm);
    }

    @Override
    public Item createSession() {
        return ItemTables.controlSlots.slot1101;
    }
}
