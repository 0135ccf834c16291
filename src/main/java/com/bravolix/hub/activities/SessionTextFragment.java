/*
 * Shows slot1003 formatting eventListener.session.currentWidth, read straight from the session
 * rather than from the arguments. onRefresh writes the text into valueView, and event 41 triggers
 * that refresh after the base handling has run.
 */
package com.bravolix.hub.activities;

import com.bravolix.hub.app.stroke.Trackpoint;
import com.bravolix.hub.app.stroke.WorkoutSummary;
import com.bravolix.hub.i.slots.Item;
import com.bravolix.hub.i.slots.ItemTables;
import com.bravolix.hub.util.IntBitSet;

/**
 * Shows the live heart rate. formatStatus ignores both arguments, which is why onRefresh can
 * pass nulls.
 */
public class SessionTextFragment extends SessionCenterFragment {

    public static SessionTextFragment newInstance() {
        return new SessionTextFragment();
    }

    @Override
    public String formatStatus(Trackpoint point, WorkoutSummary workoutSummary) {
        return ItemTables.controlSlots.slot1003.format(session.app.service.eventListener.session.currentWidth);
    }

    @Override
    public void onRefresh() {
        valueView.setText(formatStatus(null, null));
    }

    @Override
    public void onEvent(IntBitSet events, Object arg) {
        super.onEvent(events, arg);

        // Only event 41 refreshes this value; all other events go to the base class alone.
        if (events.contains(41)) {
            onRefresh();
        }
    }

    @Override
    public Item createSession() {
        return ItemTables.controlSlots.slot1003;
    }

}
