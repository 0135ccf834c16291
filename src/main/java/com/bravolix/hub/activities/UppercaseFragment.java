/*
 * Shows the workout summary's scnt formatted by pageItemSetA.slot2000, the item createSession
 * returns; the trackpoint is ignored.
 */
package com.bravolix.hub.activities;

import com.bravolix.hub.app.stroke.Trackpoint;
import com.bravolix.hub.app.stroke.WorkoutSummary;
import com.bravolix.hub.i.slots.Item;
import com.bravolix.hub.i.slots.ItemTables;

public class UppercaseFragment extends SessionCenterFragment {

    public static UppercaseFragment newInstance() {
        return new UppercaseFragment();
    }

    @Override
    public String formatStatus(Trackpoint point, WorkoutSummary workoutSummary) {
        return ItemTables.pageItemSetA.slot2000.format(workoutSummary.scnt);
    }

    @Override
    public String formatSessionTitle(Item session) {
        // The title is the item's name converted to upper case.
        return session.name.toUpperCase();
    }

    @Override
    public Item createSession() {
        return ItemTables.pageItemSetA.slot2000;
    }
}
