/*
 * Shows the workout's cal total: createSession returns slot2009, and formatStatus formats
 * workoutSummary.cal with that same slot, ignoring the trackpoint.
 */
package com.bravolix.hub.activities;

import com.bravolix.hub.app.stroke.Trackpoint;
import com.bravolix.hub.app.stroke.WorkoutSummary;
import com.bravolix.hub.i.slots.Item;
import com.bravolix.hub.i.slots.ItemTables;

public class CaloriesFragment extends SessionCenterFragment {

    public static CaloriesFragment newInstance() {
        return new CaloriesFragment();
    }

    @Override
    public String formatStatus(Trackpoint point, WorkoutSummary workoutSummary) {
        return ItemTables.pageItemSetA.slot2009.format(workoutSummary.cal);
    }

    @Override
    public Item createSession() {
        return ItemTables.pageItemSetA.slot2009;
    }
}
