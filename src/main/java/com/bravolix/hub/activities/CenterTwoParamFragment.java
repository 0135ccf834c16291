/*
 * Shows two header and value pairs taken from the newest complete stroke of the live session's
 * current split. onCreateView binds the four text views, asks createFormatter for index 0 and
 * index 1, sets the headers through formatTitle, and then refreshes. onRefresh finds the newest
 * complete stroke while holding the event listener's lock, and passes it with the workout summary
 * to formatParamValue. Without a session or a complete stroke, onShow writes each formatter's text
 * for 0.0. Subclasses provide the formatters and the value text; the base versions return null and
 * an empty string.
 */
package com.bravolix.hub.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravolix.hub.R;
import com.bravolix.hub.app.stroke.Trackpoint;
import com.bravolix.hub.app.stroke.Workout;
import com.bravolix.hub.app.stroke.WorkoutSummary;
import com.bravolix.hub.i.slots.Item;
import com.bravolix.hub.util.IntBitSet;

public class CenterTwoParamFragment extends BaseSessionFragment {

    /**
     * Header and value text views for slots 0 and 1, bound in onCreateView.
     */
    TextView header0, header1, value0, value1;
    /**
     * One formatter per slot, used for the header text and for the 0.0 placeholder.
     */
    Item formatter0, formatter1;

    /**
     * Called once per index in onCreateView; formatTitle and onShow both call methods on the
     * returned Item.
     */
    public Item createFormatter(int index) {
        return null;
    }

    public String formatParamValue(int index, Trackpoint trackpoint, WorkoutSummary workoutSummary) {
        return "";
    }

    /**
     * By default, the header is the formatter's short label; the index lets an override vary the
     * title per slot.
     */
    public String formatTitle(Item formatter, int index) {
        return formatter.getShortLabel();
    }

    @Override
    public void onRefresh(){
        // The unlocked check avoids taking the lock when there is no session; w is re-read under
        // the lock.
        if (session.app.service.eventListener.session.session != null) {
            Trackpoint t = null; // get latest stroke if possible
            Workout w;
            //hold lock while getting stroke
            synchronized (session.app.service.eventListener) { //synchronized data access
                w = session.app.service.eventListener.session.session;
                if (w != null){ //still there?
                    if (w.currentSplit != null){
                        if (!w.currentSplit.isEmpty()) {
                            // Walks back from the newest stroke; if none is complete, t ends on
                            // the oldest stroke.
                            for (int i = w.currentSplit.items.size() - 1; i >= 0; i--) {
                                t = w.currentSplit.get(i);
                                if (t.isComplete()) {
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            // The completeness check is repeated to reject the oldest incomplete stroke left by
            // the loop; the value text is built after the lock is released.
            if (w != null && t != null && t.isComplete()) {
                value0.setText(formatParamValue(0, t, w.summary));
                value1.setText(formatParamValue(1, t, w.summary));
                // Returning here skips onShow, so the formatted values stay on screen.
                return;
            }
        }

        onShow();
    }

    @Override
    public void onEvent(IntBitSet enabled, Object sender) {
        super.onEvent(enabled, sender);
        if (enabled.contains(39)) {
            // Flag 39 triggers a refresh; every flag is still passed on to the superclass.
            onRefresh();
        }
    }

    @Override
    public void onShow(){
        value0.setText(formatter0.format(0.0));
        value1.setText(formatter1.format(0.0));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rv = inflater.inflate(R.layout.fragment_session_center_2param, container, false);

        header0 = rv.findViewById(R.id.tvHeader0);
        header1 = rv.findViewById(R.id.tvHeader1);
        value0 = rv.findViewById(R.id.tvValue0);
        value1 = rv.findViewById(R.id.tvValue1);

        header0.setTypeface(session.typeface);
        header1.setTypeface(session.typeface);
        value0.setTypeface(session.typeface);
        value1.setTypeface(session.typeface);

        // The formatters must exist before formatTitle runs, and before onRefresh, which can call
        // onShow.
        formatter0 = createFormatter(0);
        formatter1 = createFormatter(1);

        header0.setText(formatTitle(formatter0, 0));
        header1.setText(formatTitle(formatter1, 1));

        // Runs last, so the values are filled before the view is returned.
        onRefresh();

        return rv;
    }
}
