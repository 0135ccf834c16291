/*
 * Draws two bar graphs side by side, one for the left window and one for the right window of the
 * session filter, which is cast to ForceStrokeDetector. onCreateView builds both BalanceBarGraph
 * models, attaches them to the two GraphViews and runs a first strict refresh. Event 39 triggers a
 * non-strict update. Events 43 or 36 trigger a strict update at most once every 100 ms, timed with
 * lastUpdate. updateGraphs reads strokes under the event listener's monitor, gives both models the
 * same axis maximum, and calls zoomIn on each side that needs a redraw.
 */
package com.bravolix.hub.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravolix.hub.R;
import com.bravolix.hub.app.chart.BalanceBarGraph;
import com.bravolix.hub.app.stroke.ForceStrokeDetector;
import com.bravolix.hub.app.stroke.StrokeSet;
import com.bravolix.hub.app.stroke.SwimSample;
import com.bravolix.hub.util.IntBitSet;
import com.bravolix.hub.views.graph.GraphView;

public class BalanceTwoSidedFragment extends BaseSessionFragment {

    /**
     * Time in milliseconds, taken from System.nanoTime, of the last throttled redraw; 0 means none
     * has happened since the view was created.
     */
    long lastUpdate;

    GraphView graphLeft;
    GraphView graphRight;
    /**
     * Both models are created in onCreateView; updateGraphs and onShow dereference them, so
     * neither may run before the view exists.
     */
    BalanceBarGraph leftModel;
    BalanceBarGraph rightModel;

    public static BalanceTwoSidedFragment newInstance() {
        return new BalanceTwoSidedFragment();
    }

    @Override
    public void onRefresh() {
        // A strict update redraws both sides whatever the stroke data holds.
        updateGraphs(true);
    }

    @Override
    public void onEvent(IntBitSet events, Object arg) {
        super.onEvent(events, arg);

        // A non-strict update redraws a side only when no valid stroke is found for it or its axis
        // maximum was just raised.
        if (events.contains(39)) {
            updateGraphs(false);
        }

        boolean isDamagedStrokeDetected = events.containsAny(43, 36);
        if (isDamagedStrokeDetected) {
            // redraw at most once every 100 ms
            boolean nowReset = lastUpdate == 0;
            if (!nowReset) {
                long now = System.nanoTime() / 1000000;
                long gap = now - lastUpdate;
                // Worked example: lastUpdate 5000 and now 5080 gives a gap of 80, so the event is
                // skipped; at now 5100 the gap is 100 and the graphs redraw.
                nowReset = 0 <= gap && 100 <= gap;
            }

            if (nowReset) {
                // updateGraphs takes the same monitor again, which Java allows because monitors
                // are re-entrant on the same thread.
                synchronized (session.app.service.eventListener) {
                    if (nowReset)
                        updateGraphs(true);
                }
                // The timestamp is taken after drawing, so the 100 ms window counts from the end
                // of the redraw.
                lastUpdate = System.nanoTime() / 1000000;
            }
        }
    }

    /**
     * With no current session, both models are redrawn through onShow and nothing is read.
     */
    public void updateGraphs(boolean strict) {
        if (session.app.service.eventListener.session.session == null) { onShow(); return; }

        SwimSample left = null;
        SwimSample right = null;
        // Strokes are read under the sessions lock. If the current split reports itself empty,
        // both samples stay null and both sides redraw.
        synchronized (session.app.service.eventListener) {
            if (session.app.service.eventListener.session.session != null
                    && session.app.service.eventListener.session.session.currentSplit != null
                    && !session.app.service.eventListener.session.session.currentSplit.isEmpty()) {
                StrokeSet set = (StrokeSet) session.app.service.eventListener.session.session.currentSplit;
                // Walks from the newest stroke back and stops at the first valid one. If none is
                // valid, left ends as the stroke at index 0, which is invalid, so that side is
                // still redrawn. Each element must be a SwimSample or the cast throws.
                for (int i = set.leftStrokes.size() - 1; 0 <= i; --i) {
                    left = (SwimSample) set.leftStrokes.get(i);
                    if (left.isSignalValid()) break;
                }
                for (int i = set.rightStrokes.size() - 1; 0 <= i; --i) {
                    right = (SwimSample) set.rightStrokes.get(i);
                    if (right.isSignalValid()) break;
                }
            }
        }

        // A side is redrawn when it has no stroke, its chosen stroke is invalid, or the call is
        // strict.
        boolean leftUpdate = left == null || !left.isSignalValid() || strict;
        boolean rightUpdate = right == null || !right.isSignalValid() || strict;
        // both sides share the larger axis maximum
        if (leftModel.axisMax != rightModel.axisMax) {
            if (leftModel.axisMax < rightModel.axisMax) {
                leftModel.setAxisMax(rightModel.axisMax);
                leftUpdate = true;
            } else {
                rightModel.setAxisMax(leftModel.axisMax);
                rightUpdate = true;
            }
        }
        if (leftUpdate) leftModel.zoomIn();
        if (rightUpdate) rightModel.zoomIn();
    }

    @Override
    public void onShow() {
        // Redraws both sides unconditionally; it also serves as the no-session path of
        // updateGraphs.
        leftModel.zoomIn();
        rightModel.zoomIn();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Cleared so that the first throttled event after the view is recreated redraws at once.
        lastUpdate = 0;

        View rootView = inflater.inflate(R.layout.fragment_session_balance_two_sided, container, false);

        TextView ltvLabelTopLeft = (TextView) rootView.findViewById(R.id.tvLabelTopLeftL);
        if (ltvLabelTopLeft != null) {
            ltvLabelTopLeft.setTypeface(session.typeface);
            ltvLabelTopLeft.setText(getResources().getString(R.string.ForceLN));
            ltvLabelTopLeft.setVisibility(View.VISIBLE);
        }
        TextView rtvLabelTopLeft = (TextView) rootView.findViewById(R.id.tvLabelTopLeftR);
        if (rtvLabelTopLeft != null) {
            rtvLabelTopLeft.setTypeface(session.typeface);
            rtvLabelTopLeft.setText(getResources().getString(R.string.ForceRN));
            rtvLabelTopLeft.setVisibility(View.VISIBLE);
        }

        graphLeft = (GraphView) rootView.findViewById(R.id.gvGraphL);
        graphRight = (GraphView) rootView.findViewById(R.id.gvGraphR);
        graphLeft.setTypeface(session.typeface);
        graphRight.setTypeface(session.typeface);
        // valueOfStep is the rise at a step minus the rise at step 0, so bars are relative to the
        // window start; with no filter it returns 0. normalizedStep returns the window's raw value
        // at the step.
        leftModel = new BalanceBarGraph(true, getResources().getString(R.string.StrLenLm), "") {
            @Override
            public float valueOfStep(int frame, int completedFrame, int step) {
                return session.app.service.eventListener.session.filter != null ?
                        ((ForceStrokeDetector) session.app.service.eventListener.session.filter).leftWindow2.getRiseAt(step) - ((ForceStrokeDetector) session.app.service.eventListener.session.filter).leftWindow2.getRiseAt(0) : 0;
            }

            @Override
            public float normalizedStep(int frame, int completedFrame, int step) {
                return session.app.service.eventListener.session.filter != null ? ((ForceStrokeDetector) session.app.service.eventListener.session.filter).leftWindow2.getValueAt(step) : 0;
            }
        };
        rightModel = new BalanceBarGraph(false, getResources().getString(R.string.StrLenRm), "") {
            @Override
            public float valueOfStep(int frame, int completedFrame, int step) {
                return session.app.service.eventListener.session.filter != null ?
                        ((ForceStrokeDetector) session.app.service.eventListener.session.filter).rightWindow2.getRiseAt(step) - ((ForceStrokeDetector) session.app.service.eventListener.session.filter).rightWindow2.getRiseAt(0) : 0;
            }

            @Override
            public float normalizedStep(int frame, int completedFrame, int step) {
                return session.app.service.eventListener.session.filter != null ? ((ForceStrokeDetector) session.app.service.eventListener.session.filter).rightWindow2.getValueAt(step) : 0;
            }
        };

        // The filter is cast here without a null check, so a ForceStrokeDetector filter must exist
        // when the view is created.
        leftModel.stats = ((ForceStrokeDetector) session.app.service.eventListener.session.filter).leftWindow2;
        rightModel.stats = ((ForceStrokeDetector) session.app.service.eventListener.session.filter).rightWindow2;

        graphLeft.setModel(leftModel);
        graphRight.setModel(rightModel);

        // Runs only after both models are set, because updateGraphs reads both of them.
        onRefresh();

        return rootView;
    }
}
