/*
 * Shows a live graph for the current session. The model is built once in onCreateView and is
 * redrawn by calling zoomIn on it. onRefresh and event 39 go through updateGraph, which looks for
 * the newest complete trackpoint in the current split. Events 43 and 36 redraw directly. The
 * models read data from the session filter held by the service's event listener, and the split
 * scan and the event-driven redraw both hold that listener's lock.
 */
package com.bravolix.hub.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravolix.hub.R;
import com.bravolix.hub.app.chart.BalanceBarGraph;
import com.bravolix.hub.app.chart.BalanceGraph;
import com.bravolix.hub.app.chart.RightBalanceGraph;
import com.bravolix.hub.app.AppUtils.DeviceModes;
import com.bravolix.hub.app.stroke.ForceStrokeDetector;
import com.bravolix.hub.app.stroke.FloatStrokeDetector;
import com.bravolix.hub.app.stroke.StrokeBoundaryDetector;
import com.bravolix.hub.app.stroke.StrokeDetector2;
import com.bravolix.hub.app.stroke.Trackpoint;
import com.bravolix.hub.util.IntBitSet;
import com.bravolix.hub.i.slots.Item;
import com.bravolix.hub.i.slots.ItemTables;
import com.bravolix.hub.views.graph.AxisModel;
import com.bravolix.hub.views.graph.GraphView;

/**
 * A graph whose model type depends on DeviceModes.typeCategory. Redraws triggered by events 43 or
 * 36 are throttled to one per 100 ms.
 */
public class SessionBalanceFragment extends BaseSessionFragment {

    GraphView graphView;

    /**
     * Set in onCreateView according to DeviceModes.typeCategory. Every redraw path calls zoomIn on
     * it, so it must exist before onRefresh runs or any event arrives.
     */
    AxisModel graphModel;

    /**
     * Milliseconds derived from System.nanoTime, not wall-clock time. A value of 0 means no
     * throttled redraw has happened yet, so the next 43 or 36 event redraws at once.
     */
    long lastRedrawMillis;

    public static SessionBalanceFragment create() {
        return new SessionBalanceFragment();
    }

    @Override
    public void onRefresh() {

        // A refresh always zooms. With a complete trackpoint, updateGraph zooms itself. Without
        // one, it falls to onShow, which also zooms.
        updateGraph(true);

    }

    @Override
    public void onEvent(IntBitSet changes, Object extra) {
        super.onEvent(changes, extra);

        // Passes false, so event 39 zooms only when no complete trackpoint exists and onShow runs.
        // When data is present, the redraw is left to the 43 and 36 path.
        if (changes.contains(39)) {
            updateGraph(false);
        }

        if (changes.containsAny(43, 36)) {
            boolean updateGraph = lastRedrawMillis == 0;
            if (!updateGraph) {
                // Example: if the last redraw was at 5000 and now is 5080, the difference is 80
                // and the event is dropped. At 5120 the difference is 120 and the graph redraws. A
                // negative difference is also dropped.
                final long currentTime = (System.nanoTime() / 1000000L);
                final long difference = (currentTime - lastRedrawMillis);
                updateGraph = (difference >= 0L && 100L <= difference);
            }

            if (updateGraph) {
                synchronized (session.app.service.eventListener) {
                    if (updateGraph)
                        graphModel.zoomIn();
                }
                // The timestamp moves only when a redraw actually happens, so dropped events never
                // push the next allowed redraw later.
                lastRedrawMillis = (System.nanoTime() / 1000000L);
            }
        }
    }

    /**
     * Scans the current split from its end backward for the newest complete trackpoint. If one is
     * found, the graph zooms only when refreshZoom is true. If the session or split is missing or
     * empty, or no trackpoint is complete, onShow zooms regardless.
     */
    public void updateGraph(boolean refreshZoom) {
        Trackpoint trackpoint = null;
        // The unlocked check skips taking the lock when there is no session. The same condition is
        // repeated under the lock before the split is touched.
        if (session.app.service.eventListener.session.session != null) {

            synchronized (session.app.service.eventListener) {
                if (session.app.service.eventListener.session.session != null &&
                    session.app.service.eventListener.session.session.currentSplit != null &&
                    !session.app.service.eventListener.session.session.currentSplit.isEmpty()) {

                    // If no item is complete, the loop ends with trackpoint holding index 0, which
                    // is incomplete, so the check below still routes to onShow.
                    for (int i = session.app.service.eventListener.session.session.currentSplit.items.size() - 1; i >= 0; i--) {
                        trackpoint = session.app.service.eventListener.session.session.currentSplit.get(i);
                        if (trackpoint.isComplete())
                            break;
                    }
                }
            }

        }
        if (trackpoint != null && trackpoint.isComplete()) {
            if (refreshZoom)
                graphModel.zoomIn();
        } else {
            onShow();
        }
    }

    @Override
    public void onShow() {
        graphModel.zoomIn();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        // Reset on each view creation so the first 43 or 36 event after rebuilding redraws without
        // waiting 100 ms.
        lastRedrawMillis = 0L;

        View root = inflater.inflate(R.layout.fragment_session_balance, container, false);

        /*
         * Label header
         */

        {
            TextView tv = (TextView)root.findViewById(R.id.tvLabelTopLeft);
            // The label is optional in the layout. When present, it gets the session typeface and
            // the ForceN text and is made visible.
            if (tv != null) {
                tv.setTypeface(session.typeface);
                tv.setText(getResources().getString(R.string.ForceN));
                tv.setVisibility(View.VISIBLE);
            }
        }

        /*
         * Graph
         */

        graphView = (GraphView)root.findViewById(R.id.gvGraph);
        graphView.setTypeface(session.typeface);

        // The category decides both the model class and the detector type the session filter is
        // cast to: category 1 expects a FloatStrokeDetector and category 0 expects a
        // StrokeDetector2.
        switch (DeviceModes.typeCategory) {

            case 1: {
                String typeLabel = getResources().getString(R.string.StrLenm);
                String typeInstance = "";

                // Bar model. normalizedStep returns getValueAt and valueOfStep returns getRiseAt
                // for the step, and both return 0 while the session has no filter.
                graphModel = new BalanceBarGraph(true, typeLabel, typeInstance) {
                    @Override
                    public float valueOfStep(int seriesIndex, int stripIndex, int stepIndex) {
                        float result = 0;
                        // The null test reads the session's current filter, but the value comes
                        // from stats, which is the filter assigned just after this model is built.
                        if (session.app.service.eventListener.session.filter != null)
                            result = ((FloatStrokeDetector) stats).getRiseAt(stepIndex);
                        return result;
                    }
                    @Override
                    public float normalizedStep(int seriesIndex, int stripIndex, int stepIndex) {
                        float result = 0;
                        if (session.app.service.eventListener.session.filter != null)
                            result = ((FloatStrokeDetector) stats).getValueAt(stepIndex);
                        return result;
                    }
                };
                ((BalanceBarGraph)graphModel).stats =
                        session.app.service.eventListener.session.filter;
                break;
            }

            case 2: {
                String typeLabel = getResources().getString(R.string.StrLenm);
                String typeInstance = "";

                // Category 2 expects a ForceStrokeDetector. Series 0 draws leftWindow2 and every
                // other series draws rightWindow2.
                graphModel = new RightBalanceGraph(typeLabel, typeInstance) {
                    @Override
                    public float normalizedStep(int seriesIndex, int stripIndex, int stepIndex) {
                        float result = 0;
                        if (session.app.service.eventListener.session.filter != null) {
                            StrokeBoundaryDetector boundary = (seriesIndex == 0 ?
                                    ((ForceStrokeDetector) stats).leftWindow2
                                    :
                                    ((ForceStrokeDetector) stats).rightWindow2);
                            result = boundary.getValueAt(stepIndex);
                        }
                        return result;
                    }
                    @Override
                    public float valueOfStep(int seriesIndex, int stripIndex, int stepIndex) {
                        float result = 0;
                        if (session.app.service.eventListener.session.filter != null) {
                            StrokeBoundaryDetector boundary = (seriesIndex == 0 ?
                                    ((ForceStrokeDetector) stats).leftWindow2
                                    :
                                    ((ForceStrokeDetector) stats).rightWindow2);
                            // Rise is measured from step 0, so the series starts at zero. For
                            // example, a rise of 3 at step 0 and 10 at step 5 plots 7.
                            result = boundary.getRiseAt(stepIndex) - boundary.getRiseAt(0);
                        }
                        return result;
                    }
                    @Override
                    public int columnCount(int seriesIndex, int stripIndex) {
                        int result = 0;
                        if (session.app.service.eventListener.session.filter != null) {
                            // typeCategory is read at draw time. If it no longer equals 2, the
                            // column count comes from stats.lengthToMark instead of the chosen
                            // window's strokeOffset.
                            if (DeviceModes.typeCategory == 2) {
                                StrokeBoundaryDetector boundary = (seriesIndex == 0 ?
                                        ((ForceStrokeDetector) stats).leftWindow2
                                        :
                                        ((ForceStrokeDetector) stats).rightWindow2);
                                result = boundary.strokeOffset();
                            } else {
                                result = stats.lengthToMark();
                            }
                        }
                        return result;
                    }
                };
                ((RightBalanceGraph)graphModel).stats =
                        session.app.service.eventListener.session.filter;
                break;
            }

            case 0: {
                Item model = ItemTables.controlSlots.slot1100;
                String typeLabel = model.getLabel();
                String typeInstance = "";

                // Titled with slot1100's label in upper case. Its series is the session filter
                // cast to StrokeDetector2, and that cast throws ClassCastException if a non-null
                // filter is of another type.
                graphModel = new BalanceGraph(true, typeLabel.toUpperCase(), typeInstance);
                ((BalanceGraph) graphModel).series = (StrokeDetector2) session.app.service.eventListener.session.filter;
                break;
            }
        }
        graphView.setModel(graphModel);

        // Draws once with whatever data the session already holds. onRefresh zooms in either way.
        onRefresh();

        return root;

    }

}
