/*
 * Shows the signal of the newest complete stroke in the live session's current split as a chart.
 * onCreateView builds a BarChart or a LineGraph depending on AppUtils.DeviceModes.typeCategory (0
 * or 1), attaches it to the GraphView and triggers a first refresh. onRefresh, and onEvent when
 * flag 39 is set, both call refreshGraph. refreshGraph picks the stroke while holding the event
 * listener's lock, then passes that stroke's signal arrays to the model. When there is no session
 * or no complete stroke, onShow clears the chart instead.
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
import com.bravolix.hub.app.chart.BarChart;
import com.bravolix.hub.app.chart.LineGraph;
import com.bravolix.hub.app.stroke.RowingSample;
import com.bravolix.hub.app.stroke.StrokeLengthSample;
import com.bravolix.hub.app.stroke.Trackpoint;
import com.bravolix.hub.i.slots.ItemTables;
import com.bravolix.hub.util.IntBitSet;
import com.bravolix.hub.views.graph.AxisModel;
import com.bravolix.hub.views.graph.GraphView;

/**
 * Session page that plots the signal of the latest complete stroke. The chart kind is picked by
 * AppUtils.DeviceModes.typeCategory, and every cast below must match the model that onCreateView
 * built for that category.
 */
public class BalanceFragment extends BaseSessionFragment {
    /**
     * The fragment takes no arguments; all setup happens in onCreateView.
     */
    public static BalanceFragment create() {
        return new BalanceFragment();
    }

    /**
     * Chart view taken from the inflated layout in onCreateView.
     */
    GraphView graphView;
    /**
     * A BarChart for category 0 or a LineGraph for category 1, built once in onCreateView; onShow
     * and refreshGraph cast it back to the same concrete type, so typeCategory must not change
     * while this fragment lives.
     */
    AxisModel model;

    @Override
    public void onRefresh() {
        refreshGraph();
    }

    @Override
    public void onEvent(IntBitSet enabled, Object sender) {
        super.onEvent(enabled, sender);
        // Only flag 39 causes a redraw here; every flag is still passed on to the superclass
        // first.
        if (enabled.contains(39)) {
            refreshGraph();
        }
    }

    /**
     * Null arrays with a count of 0 empty the chart; zoomIn follows every setData call in this
     * class, on both the empty and the filled path.
     */
    @Override
    public void onShow() {
        //show an empty graph
        switch (AppUtils.DeviceModes.typeCategory){
            case 0:
                ((BarChart) model).setData(null, null, 0);
                break;
            case 1:
                ((LineGraph) model).setData(null, null, 0);
                break;
        }
        model.zoomIn();
    }

    public void refreshGraph() {
        // This unlocked check avoids taking the lock when there is no session; it is repeated
        // inside the lock because the session can be dropped between the two reads.
        if (session.app.service.eventListener.session.session != null) {
            // s stays null for an empty split; if no stroke is complete, the loop ends with s
            // holding the oldest stroke. For strokes [A complete, B, C] the loop visits C, then B,
            // and stops at A.
            Trackpoint s = null; // get latest stroke if possible
            //hold lock while getting stroke
            synchronized (session.app.service.eventListener) { //synchronized data access
                if (session.app.service.eventListener.session.session != null) { //still there?
                    if (session.app.service.eventListener.session.session.currentSplit != null) {
                        if (!session.app.service.eventListener.session.session.currentSplit.isEmpty()) {
                            // Walks back from the newest stroke and stops at the first complete
                            // one. Strokes are scanned only while isEmpty() is false.
                            for (int i = session.app.service.eventListener.session.session.currentSplit.items.size() - 1; i >= 0; i--) {
                                s = session.app.service.eventListener.session.session.currentSplit.get(i);
                                if (s.isComplete()) {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            // The completeness check is repeated to reject the oldest incomplete stroke the loop
            // leaves behind; the signal is read after the lock is released.
            if (s != null && s.isComplete()) {
                switch (AppUtils.DeviceModes.typeCategory){
                    case 0:
                        // The cast relies on category 0 splits holding RowingSample strokes, and
                        // category 1 splits holding StrokeLengthSample strokes.
                        RowingSample rs = (RowingSample) s;
                        ((BarChart) model).setData(rs.signal.frc, rs.signal.angles, rs.signal.count);
                        break;
                    case 1:
                        StrokeLengthSample sls = (StrokeLengthSample) s;
                        ((LineGraph) model).setData(sls.signal.force, sls.signal.distance, sls.signal.index);
                        break;
                }
                model.zoomIn();
            }
            else {
                // When no complete stroke is found, the chart is cleared rather than left showing
                // the last plotted stroke.
                onShow();
            }
        }
        else {
            onShow();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View rv = inflater.inflate(R.layout.fragment_session_balance, container, false);
        TextView t;

        t = (TextView) rv.findViewById(R.id.tvLabelTopLeft);
        // Each label is optional in the layout; a missing view is skipped.
        if (t != null) {
            t.setTypeface(session.typeface);
            t.setText(getResources().getString(R.string.ForceN));
            t.setVisibility(View.VISIBLE);
        }

        t = (TextView) rv.findViewById(R.id.tvLabelTopRight);
        if (t != null) {
            t.setTypeface(session.typeface);
            String text;
            // Category 0 shows the upper-cased label of slot1001 and category 1 shows the StrLenm
            // string; any other category keeps the layout's text but still makes it visible.
            switch (AppUtils.DeviceModes.typeCategory){
                case 0:
                    text = ItemTables.controlSlots.slot1001.getLabel().toUpperCase();
                    t.setText(text);
                    break;
                case 1:
                    text = getResources().getString(R.string.StrLenm);
                    t.setText(text);
                    break;
            }

            t.setVisibility(View.VISIBLE);
        }

        graphView = (GraphView) rv.findViewById(R.id.gvGraph);
        graphView.setTypeface(session.typeface);
        switch (AppUtils.DeviceModes.typeCategory){
            case 0:
                model = new BarChart(getResources().getString(R.string.TIME));
                break;
            case 1:
                model = new LineGraph(getResources().getString(R.string.TIME));
                break;
        }
        graphView.setModel(model);
        // Converts 9 dp to pixels for the screen's density; at a density of 2.0 this gives 18 px.
        graphView.xTitlePadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9f, getResources().getDisplayMetrics());

        // The refresh runs after setModel so the first draw already shows data or an empty chart.
        onRefresh();

        return rv;
    }
}
