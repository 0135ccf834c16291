/*
 * Shows up to three labelled values for the current session. onCreateView asks modelFor for each
 * slot's item and titles the headers with formatTitle. onRefresh then fills the values through
 * formatValue, using the newest complete trackpoint in the current split and the session summary,
 * or falls back to onShow placeholders when there is none. Event 39 triggers the same refresh. The
 * defaults here return a null model and empty text, so the models for slots 0 and 1 must come from
 * an override.
 */
package com.bravolix.hub.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravolix.hub.R;
import com.bravolix.hub.app.stroke.Trackpoint;
import com.bravolix.hub.app.stroke.WorkoutSummary;
import com.bravolix.hub.util.IntBitSet;

public class SessionBottomFragment extends BaseSessionFragment {

    TextView header0Label;
    TextView value0Label;
    TextView header1Label;
    TextView value1Label;
    TextView header2Label;
    TextView value2Label;

    /**
     * Items for the three slots, fixed in onCreateView. thirdModel stays null when the layout has
     * no third slot or when modelFor(2) returns null, and onRefresh and onShow then both skip slot
     * 2.
     */
    com.bravolix.hub.i.slots.Item firstModel;
    com.bravolix.hub.i.slots.Item secondModel;
    com.bravolix.hub.i.slots.Item thirdModel;

    public com.bravolix.hub.i.slots.Item modelFor(int index) {
        return null;
    }

    public String formatValue(int index, Trackpoint trackpoint, WorkoutSummary summary) {
        return "";
    }

    /**
     * The default title is the item's short label, so model must not be null here.
     */
    public String formatTitle(com.bravolix.hub.i.slots.Item model, int index) {
        return model.getShortLabel();
    }

    @Override
    public void onRefresh() {
        Trackpoint trackpoint = null;
        WorkoutSummary summary = null;
        // The unlocked check avoids taking the lock when there is no session. The full condition
        // is rechecked under the lock before the split is read.
        if (session.app.service.eventListener.session.session != null) {

            synchronized (session.app.service.eventListener) {
                if (session.app.service.eventListener.session.session != null &&
                        session.app.service.eventListener.session.session.currentSplit != null &&
                        !session.app.service.eventListener.session.session.currentSplit.isEmpty()) {

                    // summary is read only when the split has items, so it stays null whenever
                    // trackpoint does.
                    summary = session.app.service.eventListener.session.session.summary;
                    // If no item is complete, the scan ends on index 0 with an incomplete
                    // trackpoint, which still fails the check below.
                    for (int i = session.app.service.eventListener.session.session.currentSplit.items.size() - 1; i >= 0; i--) {
                        trackpoint = session.app.service.eventListener.session.session.currentSplit.get(i);
                        if (trackpoint.isComplete())
                            break;
                    }
                }
            }
        }
        // With no complete trackpoint, including a missing or empty split, every value shows the
        // onShow placeholders instead.
        if (trackpoint != null && trackpoint.isComplete()) {
            value0Label.setText(formatValue(0, trackpoint, summary));
            value1Label.setText(formatValue(1, trackpoint, summary));
            if (thirdModel != null && value2Label != null) {
                value2Label.setText(formatValue(2, trackpoint, summary));
            }
        } else {
            onShow();
        }
    }

    @Override
    public void onEvent(IntBitSet changes, Object extra) {
        super.onEvent(changes, extra);

        if (changes.contains(39)) {
            onRefresh();
        }
    }

    @Override
    public void onShow() {
        // Each placeholder is the slot item's own formatting of 0.0, so firstModel and secondModel
        // must be set before this runs.
        value0Label.setText(firstModel.format(0.0));
        value1Label.setText(secondModel.format(0.0));
        if (thirdModel != null && value2Label != null) {
            value2Label.setText(thirdModel.format(0.0));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        View root = inflater.inflate(R.layout.fragment_session_bottom, container, false);

        header0Label = (TextView)root.findViewById(R.id.tvHeader0);
        value0Label = (TextView)root.findViewById(R.id.tvValue0);

        header1Label = (TextView)root.findViewById(R.id.tvHeader1);
        value1Label = (TextView)root.findViewById(R.id.tvValue1);

        header0Label.setTypeface(session.typeface);
        value0Label.setTypeface(session.typeface);
        header1Label.setTypeface(session.typeface);
        value1Label.setTypeface(session.typeface);

        firstModel = modelFor(0);
        secondModel = modelFor(1);
        header0Label.setText(formatTitle(firstModel, 0));
        header1Label.setText(formatTitle(secondModel, 1));

        header2Label = (TextView)root.findViewById(R.id.tvHeader2);
        value2Label = (TextView)root.findViewById(R.id.tvValue2);
        // The third slot is optional. A layout without tvHeader2 never calls modelFor(2), and a
        // null model hides both the header and the value view.
        if (header2Label != null) {
            thirdModel = modelFor(2);
            if (thirdModel != null) {
                header2Label.setTypeface(session.typeface);
                value2Label.setTypeface(session.typeface);
                header2Label.setText(formatTitle(thirdModel, 2));
            } else {
                header2Label.setVisibility(View.GONE);
                value2Label.setVisibility(View.GONE);
            }
        }

        // The first fill runs only after every model is set, because onShow formats through them.
        onRefresh();

        return root;

    }

}
