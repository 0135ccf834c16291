/*
 * Draws the session's sample track in a `TimeAxis` graph of three angular-velocity series. Event
 * 39 redraws at once. Events 43 and 36 redraw at most every 200 ms, timed by `lastRefreshTime`.
 * Each redraw holds the event listener's lock.
 */
package com.bravolix.hub.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravolix.hub.R;
import com.bravolix.hub.app.chart.TimeAxis;
import com.bravolix.hub.app.stroke.TimedSampleTrack;
import com.bravolix.hub.util.IntBitSet;
import com.bravolix.hub.views.graph.GraphView;

public class SessionBalanceFragment2 extends BaseCalibFragment {
    GraphView balanceGraph;
    TimeAxis balanceModel;
    long lastRefreshTime;

    public static SessionBalanceFragment2 create() {
        SessionBalanceFragment2 f = new SessionBalanceFragment2();

        return f;
    }

    @Override
    public void refresh() {
        updateModel();
    }

    @Override
    public void onEvent(IntBitSet events, Object args) {
        super.onEvent(events, args);

        // Event 39 redraws unconditionally. If the same batch also carries event 43 or 36, the
        // throttled check below can redraw a second time.
        if (events.contains(39)) {
            updateModel();
        }

        // data updates redraw at most every 200 ms
        boolean updateTime = false;

        if (events.containsAny(43, 36)) {
            if (lastRefreshTime == 0) {
                updateTime = true;
            }

            if (!updateTime) {
                long dt = (System.nanoTime() / 1000000) - lastRefreshTime;
                // For example, with the last redraw at 1000 ms, an event at 1150 ms is skipped and
                // one at 1210 ms redraws.
                updateTime = 0 <= dt && dt >= 200;
            }
        }

        if (updateTime) {
            updateModel();
            lastRefreshTime = System.nanoTime() / 1000000;
        }
    }

    public void updateModel() {
        // Takes the same lock that `CalibrationFragment.onEvent` takes before reading the session
        // data.
        synchronized (activity.app.service.eventListener) {
            balanceModel.zoomOut();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // A zero value makes the first data event redraw without waiting for the 200 ms gap.
        lastRefreshTime = 0;

        View view = inflater.inflate(R.layout.fragment_session_balance, container, false);
        balanceGraph = (GraphView) view.findViewById(R.id.gvGraph);
        balanceGraph.setTypeface(activity.typeface);

        balanceModel = new TimeAxis(getResources().getString(R.string.ANGULAR_VELOCITY0) + ", " + getResources().getString(R.string.ANGULAR_VELOCITY1) + ", " + getResources().getString(R.string.ANGULAR_VELOCITY2));
        // The session data must be a `TimedSampleTrack`; otherwise this cast throws
        // `ClassCastException`.
        balanceModel.settings = (TimedSampleTrack) activity.app.service.eventListener.sessionState.session.data;

        balanceGraph.setModel(balanceModel);

        refresh();

        return view;
    }
}
