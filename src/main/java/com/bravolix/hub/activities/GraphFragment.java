/*
 * Draws one graph of the filter's buffer. The axis model class is chosen by
 * DeviceModes.typeCategory, and a right-hand label appears depending on the device type and a
 * preference. Event 39 updates the graph directly. Events 43 or 36 update it at most once every
 * 100 ms, timed with lastUpdate. Each update calls zoomIn on the series while holding the event
 * listener's monitor.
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
import com.bravolix.hub.app.chart.BalanceSeries;
import com.bravolix.hub.app.chart.BaseValueAxis;
import com.bravolix.hub.app.chart.PlainValueAxis;
import com.bravolix.hub.app.chart.ScaledValueAxis;
import com.bravolix.hub.app.chart.ValueSeriesAxis;
import com.bravolix.hub.i.slots.ItemTables;
import com.bravolix.hub.util.IntBitSet;
import com.bravolix.hub.views.graph.GraphView;

public class GraphFragment extends BaseSessionFragment {

    /**
     * Time in milliseconds of the last throttled redraw; 0 means none has happened since
     * onCreateView.
     */
    long lastUpdate;

    GraphView graph;
    /**
     * Assigned in onCreateView only for typeCategory values 0 to 3.
     */
    BaseValueAxis graphSeries;

    public static GraphFragment newInstance() {
        return new GraphFragment();
    }

    @Override
    public void onRefresh() {
        updateGraph();
    }

    @Override
    public void onEvent(IntBitSet events, Object arg) {
        super.onEvent(events, arg);

        if (events.contains(39)) {
            updateGraph();
        }

        boolean isDamagedStrokeDetected = events.containsAny(43, 36);
        if (isDamagedStrokeDetected) {
            // redraw at most once every 100 ms
            boolean nowReset = lastUpdate == 0;
            if (!nowReset) {
                long now = System.nanoTime() / 1000000;
                long gap = now - lastUpdate;
                // Example: a gap of 99 ms skips the redraw and a gap of 100 ms allows it.
                nowReset = 0 <= gap && 100 <= gap;
            }

            if (nowReset) {
                // Unlike the two-sided fragment, the lock is taken inside updateGraph itself.
                updateGraph();
                lastUpdate = System.nanoTime() / 1000000;
            }
        }
    }

    @Override
    public void onShow() {
        updateGraph();
    }

    public void updateGraph() {
        // Holds the event listener's monitor, the same lock other fragments take while reading
        // session data.
        synchronized (session.app.service.eventListener) {
            graphSeries.zoomIn();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        lastUpdate = 0;

        View rootView = inflater.inflate(R.layout.fragment_session_balance, container, false);

        TextView tvLabelTopLeft = (TextView) rootView.findViewById(R.id.tvLabelTopLeft);
        if (tvLabelTopLeft != null) {
            tvLabelTopLeft.setTypeface(session.typeface);
            tvLabelTopLeft.setText(getResources().getString(R.string.ForceN));
            tvLabelTopLeft.setVisibility(View.VISIBLE);
        }
        // useStrlen is true unless deviceType is 1. In that case the stored preference decides,
        // and an unset preference gives false, which hides the right label and is passed to
        // BalanceSeries.
        boolean useStrlen = true;
        if (AppUtils.DeviceModes.deviceType == 1) {
            useStrlen = session.app.service.preferences.getDefaultBoolean("pref_key_kayak_graph_strlen", false);
        }
        // deviceType 8 never shows the right label, whatever useStrlen is.
        if (useStrlen && AppUtils.DeviceModes.deviceType != 8) {
            TextView tvLabelTopRight = (TextView) rootView.findViewById(R.id.tvLabelTopRight);
            if (tvLabelTopRight != null) {
                tvLabelTopRight.setTypeface(session.typeface);
                String s;
                // For typeCategory 0 the label is slot1100's label in upper case; for other
                // categories it comes from a string resource.
                if (AppUtils.DeviceModes.typeCategory == 0) {
                    s = ItemTables.controlSlots.slot1100.getLabel().toUpperCase();
                } else {
                    s = getResources().getString(R.string.StrLenm);
                }
                tvLabelTopRight.setText(s);
                tvLabelTopRight.setVisibility(View.VISIBLE);
            }
        }

        graph = (GraphView) rootView.findViewById(R.id.gvGraph);
        graph.setTypeface(session.typeface);

        switch (AppUtils.DeviceModes.typeCategory) {
            case 0:
                graphSeries = new ScaledValueAxis(getResources().getString(R.string.TIME));
                break;
            case 1:
                graphSeries = new PlainValueAxis(getResources().getString(R.string.TIME));
                break;
            case 2:
                graphSeries = new BalanceSeries(useStrlen, getResources().getString(R.string.TIME));
                break;
            case 3:
                graphSeries = new ValueSeriesAxis(getResources().getString(R.string.TIME));
                break;
        }

        // Requires a non-null filter; the series reads the filter's buffer directly.
        graphSeries.source = session.app.service.eventListener.session.filter.buffer;
        graph.setModel(graphSeries);

        // Converts 8 dp to pixels for the current display density.
        graph.xTitlePadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());

        // Called only once graphSeries is set, because updateGraph dereferences it.
        onRefresh();

        return rootView;
    }
}
