/*
 * Draws two line charts side by side, one for the left strokes and one for the right strokes of
 * the current split. Each chart shows the newest stroke on its side whose signal is valid.
 * refreshGraphs scans both stroke lists while holding the event listener's lock, and only when the
 * device product type is 2. It then loads each chart's data, and afterwards raises the smaller
 * axis maximum so both charts share one scale. onShow clears both charts when there is no session.
 * onCreateView sets up the labels and models, then triggers the first refresh.
 */
package com.bravolix.hub.activities;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravolix.hub.R;
import com.bravolix.hub.app.AppUtils;
import com.bravolix.hub.app.chart.LineGraph;
import com.bravolix.hub.app.stroke.StrokeSet;
import com.bravolix.hub.app.stroke.SwimSample;
import com.bravolix.hub.app.stroke.Workout;
import com.bravolix.hub.i.slots.ItemTables;
import com.bravolix.hub.util.IntBitSet;
import com.bravolix.hub.views.graph.GraphView;

public class BalanceTwoSidedFragment2 extends BaseSessionFragment {

    public static BalanceTwoSidedFragment2 create() {
        return new BalanceTwoSidedFragment2();
    }

    /**
     * Left and right chart views, each paired with the LineGraph model of the same side.
     */
    GraphView leftGraph, rightGraph;
    LineGraph leftModel, rightModel;

    @Override
    public void onRefresh() {
        refreshGraphs();
    }

    @Override
    public void onEvent(IntBitSet enabled, Object sender) {
        super.onEvent(enabled, sender);
        // Only flag 39 redraws the charts; every flag is still passed on to the superclass.
        if (enabled.contains(39)) {
            refreshGraphs();
        }
    }

    @Override
    public void onShow() {
        //show empty graphs
        leftModel.setData(null, null, 0);
        rightModel.setData(null, null, 0);
        leftModel.zoomIn();
        rightModel.zoomIn();
    }

    public void refreshGraphs() {
        // The unlocked check skips the lock when there is no session; w below re-reads the session
        // under the lock.
        if (session.app.service.eventListener.session.session != null) {
            SwimSample l = null;
            SwimSample r = null;
            //hold lock while getting stroke
            synchronized (session.app.service.eventListener) { //synchronized data access
                Workout w = session.app.service.eventListener.session.session;
                if (w != null){ //still there?
                    if (w.currentSplit != null) {
                        if (!w.currentSplit.isEmpty()) {
                            // Only product type 2 splits are cast to StrokeSet; for any other type
                            // l and r stay null, and both charts are cleared below.
                            if (AppUtils.DeviceModes.getDeviceProductType(w.deviceTypeMode) == 2){
                                StrokeSet strokes = (StrokeSet) w.currentSplit;
                                // Each side is scanned separately from its newest stroke, so the
                                // two charts can show strokes from different moments. If no stroke
                                // on a side is valid, the variable ends on that side's oldest
                                // stroke, and the check below rejects it.
                                for (int i = strokes.leftStrokes.size() - 1; i >= 0; i--) {
                                    l = (SwimSample) strokes.leftStrokes.get(i);
                                    if (l.isSignalValid()) {
                                        break;
                                    }
                                }
                                for (int i = strokes.rightStrokes.size() - 1; i >= 0; i--) {
                                    r = (SwimSample) strokes.rightStrokes.get(i);
                                    if (r.isSignalValid()) {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (l != null && l.isSignalValid()) {
                // The point count is taken from frequencyResponse.length and used for both arrays.
                leftModel.setData(l.signal.frequencyResponse, l.signal.distortion, l.signal.frequencyResponse.length);
            } else {
                leftModel.setData(null, null, 0);
            }
            if (r != null && r.isSignalValid()) {
                rightModel.setData(r.signal.frequencyResponse, r.signal.distortion, r.signal.frequencyResponse.length);
            } else {
                rightModel.setData(null, null, 0);
            }

            //both sides share the larger axis maximum
            if (leftModel.axisMax != rightModel.axisMax) {
                if (leftModel.axisMax < rightModel.axisMax) {
                    leftModel.setAxisMax(rightModel.axisMax);
                } else {
                    rightModel.setAxisMax(leftModel.axisMax);
                }
            }
            // zoomIn runs after the axis maxima are matched, so both charts use the shared
            // maximum.
            leftModel.zoomIn();
            rightModel.zoomIn();
        } else {
            onShow();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rv = inflater.inflate(R.layout.fragment_session_balance_two_sided, container, false);
        TextView t;

        // Left-side headers use the slot1203 label and StrLenLm; right-side headers use the
        // slot1204 label and StrLenRm.
        t = rv.findViewById(R.id.tvLabelTopLeftL);
        if (t != null) {
            t.setTypeface(session.typeface);
            t.setText(ItemTables.controlSlots.slot1203.getLabel().toUpperCase());
            t.setVisibility(View.VISIBLE);
        }
        t = rv.findViewById(R.id.tvLabelTopRightL);
        if (t != null) {
            t.setTypeface(session.typeface);
            t.setText(getResources().getString(R.string.StrLenLm));
            t.setVisibility(View.VISIBLE);
        }
        t = rv.findViewById(R.id.tvLabelTopLeftR);
        if (t != null) {
            t.setTypeface(session.typeface);
            t.setText(ItemTables.controlSlots.slot1204.getLabel().toUpperCase());
            t.setVisibility(View.VISIBLE);
        }
        t = rv.findViewById(R.id.tvLabelTopRightR);
        if (t != null) {
            t.setTypeface(session.typeface);
            t.setText(getResources().getString(R.string.StrLenRm));
            t.setVisibility(View.VISIBLE);
        }

        leftGraph = rv.findViewById(R.id.gvGraphL);
        rightGraph = rv.findViewById(R.id.gvGraphR);
        leftGraph.setTypeface(session.typeface);
        rightGraph.setTypeface(session.typeface);
        // Both models get the same TIME title for the x axis.
        String titleX = getResources().getString(R.string.TIME);
        leftModel = new LineGraph(titleX);
        rightModel = new LineGraph(titleX);
        leftGraph.setModel(leftModel);
        rightGraph.setModel(rightModel);
        // The chained assignment gives both charts the same 9 dp title padding, converted to
        // pixels.
        leftGraph.xTitlePadding = rightGraph.xTitlePadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9f, getResources().getDisplayMetrics());

        // Runs after both models are attached, so the first draw already shows data or empty
        // charts.
        onRefresh();

        return rv;
    }
}
