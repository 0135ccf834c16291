/*
 * Plots up to three chosen parameters over the live session's current split on a MultiSourceAxis.
 * A tab strip selects the zoom passed to graphModel.zoom, and a button cycles a scale factor. The
 * parameter choice is stored as three type codes under param_graph_session_strokes_0 to 2 and read
 * back by loadStrokes. selectParams opens a record dialog, and onHide reads the result from
 * sessionState.recordIds, applies it and stores it again. Tab position and scale have their own
 * preference keys. Flag 47 reloads the split; flag 39 attaches it if none is attached yet, or
 * otherwise only refreshes the layout.
 */
package com.bravolix.hub.activities;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravolix.hub.R;
import com.bravolix.hub.app.AppUtils;
import com.bravolix.hub.app.chart.MultiSourceAxis;
import com.bravolix.hub.app.options.MinuteOptionAdapter;
import com.bravolix.hub.i.slots.ItemTables;
import com.bravolix.hub.i.slots.PlainItemB;
import com.bravolix.hub.util.IntBitSet;
import com.bravolix.hub.views.TabView;
import com.bravolix.hub.views.graph.GraphView;
import com.bravolix.hub.views.graph.GraphZoomUtils;

public class StrokesFragment extends BaseSessionFragment implements TabView.OnTabSelectedListener {
    public static StrokesFragment create() {
        return new StrokesFragment();
    }

    TabView tabs;
    GraphView strokesGraph;
    LinearLayout selectParams;
    /**
     * Parallel arrays of three: row layout, colour swatch and label for each plotted parameter.
     */
    LinearLayout[] paramLayouts;
    View[] paramViews;
    TextView[] paramLabels;
    Button scaleButton;
    MinuteOptionAdapter tabModel;
    MultiSourceAxis graphModel;

    /**
     * Stores the slot for key defaultStroke at strokeIndex and returns the next free index. Key 0,
     * an unknown key, and key 1000 in category 2 are skipped. With keys 1009, 0 and 1003, and both
     * found, the entries land at 0 and 1 and the result is 2.
     */
    public int addStrokeIfValid (int defaultStroke, PlainItemB[] strokes, int strokeIndex){
        if (defaultStroke != 0) {
            //test if default stroke could be a valid item to plot
            PlainItemB i = ItemTables.controlSlots.slots.getByKey(defaultStroke);
            //not null, and in swimming mode the unified stroke is skipped
            boolean valid = (i != null) && (AppUtils.DeviceModes.typeCategory != 2 || defaultStroke != 1000);

            if (valid) {
                strokes[strokeIndex++] = i;
            }
        }
        return strokeIndex;
    }

    /**
     * Reads three stored keys, with defaults 1009, 1200 and 1003; if all three are 0 or unknown,
     * those defaults are tried directly. The array must hold at least three entries, and the
     * return value is how many were filled.
     */
    public int loadStrokes(PlainItemB[] strokes) {
        int strokeIndex = 0;
        strokeIndex = addStrokeIfValid(session.app.service.preferences.getInt("param_graph_session_strokes_0", 1009), strokes, strokeIndex);
        strokeIndex = addStrokeIfValid(session.app.service.preferences.getInt("param_graph_session_strokes_1", 1200), strokes, strokeIndex);
        strokeIndex = addStrokeIfValid(session.app.service.preferences.getInt("param_graph_session_strokes_2", 1003), strokes, strokeIndex);

        if (strokeIndex == 0) { //nothing stored: fall back to the default strokes
            strokeIndex = addStrokeIfValid(1009, strokes, strokeIndex);
            strokeIndex = addStrokeIfValid(1200, strokes, strokeIndex);
            strokeIndex = addStrokeIfValid(1003, strokes, strokeIndex);
        }
        return strokeIndex;
    }

    @Override
    public void onRefresh() {
        // The superclass refresh runs first; then the split is re-attached and zoomed.
        super.onRefresh();
        refreshFromSession();
    }

    @Override
    public void onTabSelected(int index) {
        // The argument is only stored; the zoom reads the adapter's selected index instead.
        session.app.service.preferences.putInt("tab_session_strokes_pos", index);
        graphModel.zoom(tabModel.getSelectedIndex());
        graphModel.zoomIn();
    }

    @Override
    public void onEvent(IntBitSet enabled, Object sender) {
        super.onEvent(enabled, sender);
        // Flag 47 re-attaches the split and reapplies the zoom.
        if (enabled.contains(47)){
            refreshFromSession();
        }
        if (enabled.contains(39)) {
            // The first flag 39 after a split appears attaches it and zooms; later ones only
            // refresh the layout.
            if (graphModel.model == null && session.app.service.eventListener.session.session != null && session.app.service.eventListener.session.session.currentSplit != null){
                graphModel.setModel(session.app.service.eventListener.session.session != null ? session.app.service.eventListener.session.session.currentSplit : null);
                graphModel.zoom(tabModel.getSelectedIndex());
                graphModel.zoomIn();
            }
            else {
                graphModel.refreshLayout();
            }
        }
    }

    public void bindParams(PlainItemB[] params, int paramCount) {
        LinearLayout l;
        View v;
        TextView t;
        // All three rows are visited; rows at or beyond paramCount are set to GONE so they take no
        // space.
        for (int i = 0; i < paramLabels.length; i++) {
            PlainItemB p;
            l = paramLayouts[i];
            v = paramViews[i];
            t = paramLabels[i];

            if (i < paramCount) {
                l.setVisibility(View.VISIBLE);

                p = params[i];
                // SRC_IN recolours the swatch background with the parameter's sortIndex value
                // while keeping the drawable's shape.
                v.getBackground().setColorFilter(p.sortIndex, PorterDuff.Mode.SRC_IN);
                v.setVisibility(View.VISIBLE);

                t.setText(p.getLabel());
                t.setVisibility(View.VISIBLE);
            }
            else {
                l.setVisibility(View.GONE);

                v.setVisibility(View.GONE);
                t.setVisibility(View.GONE);
            }
        }

    }
    @Override
    public void onShow() {
        refreshFromSession();
    }

    @Override
    public void onHide() {
        // Rebuilds the plotted parameters from the ids the record dialog left in
        // sessionState.recordIds.
        PlainItemB[] params = new PlainItemB[3];
        PlainItemB p;
        int i=0, c=0;
        while (i < session.sessionState.recordIds.size() && c < params.length) {
            // Only the first three ids are looked up, and unknown ones are dropped. With ids
            // [1009, 9999, 1003, 1200] and 9999 unknown, c becomes 2 with 1009 and 1003, and 1200
            // is never checked.
            if (i < params.length){
                p = ItemTables.controlSlots.slots.getByKey(session.sessionState.recordIds.get(i));
                if (p!=null){
                    params[c++] = p;
                }
            }
            i++;
        }
        graphModel.setSources(params, c);
        // Bands are rebuilt after the sources change.
        graphModel.rebuildBands();
        bindParams(params, c);
        // Unused positions are saved as 0, which addStrokeIfValid treats as empty on the next
        // load.
        session.app.service.preferences.putInt("param_graph_session_strokes_0", c>0 ? params[0].typeCode : 0);
        session.app.service.preferences.putInt("param_graph_session_strokes_1", c>1 ? params[1].typeCode : 0);
        session.app.service.preferences.putInt("param_graph_session_strokes_2", c>2 ? params[2].typeCode : 0);
    }

    @Override
    public void onSave() {
        // Restores the saved tab, defaulting to the last tab, then selects onward from it and
        // reapplies the zoom.
        tabModel.setCurrentIndex(session.app.service.preferences.getInt("tab_session_strokes_pos", tabModel.getTabCount() - 1));
        tabModel.selectNext();
        graphModel.zoom(tabModel.getSelectedIndex());
        graphModel.zoomIn();
    }

    public void updateScaleText(){
        scaleButton.setText(GraphZoomUtils.zoomLabel(session, graphModel.scale));
    }

    public void refreshFromSession(){
        // useStart is read again from the device connection on every refresh.
        graphModel.useStart = session.app.service.eventListener.isConnectedToDevice3();
        // A null split is passed when there is no session.
        graphModel.setModel(session.app.service.eventListener.session.session != null ? session.app.service.eventListener.session.session.currentSplit : null);
        graphModel.zoom(tabModel.getSelectedIndex());
        graphModel.zoomIn();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rv = inflater.inflate(R.layout.fragment_recall_strokes, container, false);

        tabs = rv.findViewById(R.id.vTabRangeSession);
        strokesGraph = rv.findViewById(R.id.gvStrokes);
        selectParams = rv.findViewById(R.id.lySelectParams);
        scaleButton = rv.findViewById(R.id.buScale);
        paramLayouts = new LinearLayout[3];
        paramLayouts[0] = rv.findViewById(R.id.lyParam0);
        paramLayouts[1] = rv.findViewById(R.id.lyParam1);
        paramLayouts[2] = rv.findViewById(R.id.lyParam2);
        paramViews = new View[3];
        paramViews[0] = rv.findViewById(R.id.vParam0);
        paramViews[1] = rv.findViewById(R.id.vParam1);
        paramViews[2] = rv.findViewById(R.id.vParam2);
        paramLabels = new TextView[3];
        paramLabels[0] = rv.findViewById(R.id.tvParam0);
        paramLabels[1] = rv.findViewById(R.id.tvParam1);
        paramLabels[2] = rv.findViewById(R.id.tvParam2);

        tabs.setTypeface(session.typeface);
        strokesGraph.setTypeface(session.typeface);
        scaleButton.setTypeface(session.typeface);
        paramLabels[0].setTypeface(session.typeface);
        paramLabels[1].setTypeface(session.typeface);
        paramLabels[2].setTypeface(session.typeface);

        tabModel = new MinuteOptionAdapter(session);
        tabs.setModel(tabModel);
        // The adapter is reset before the saved position is applied; here the default position is
        // 0.
        tabModel.resetDefault();
        tabModel.setCurrentIndex(session.app.service.preferences.getInt("tab_session_strokes_pos", 0));
        tabModel.selectNext();
        tabs.setListener(this);
        tabs.requestLayout();

        graphModel = new MultiSourceAxis();
        // Restores the scale saved by the button below, defaulting to 1.
        graphModel.scale = session.app.service.preferences.getFloat("graph_session_strokes_scale", 1f);
        updateScaleText();
        scaleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Moves to the next zoom step and saves it at once, so the next onCreateView
                // restores the same scale.
                graphModel.setScale(GraphZoomUtils.nextZoom(graphModel.scale));
                session.app.service.preferences.putFloat("graph_session_strokes_scale", graphModel.scale);
                updateScaleText();
            }
        });
        graphModel.useStart = session.app.service.eventListener.isConnectedToDevice3();
        graphModel.setModel(session.app.service.eventListener.session.session != null ? session.app.service.eventListener.session.session.currentSplit : null);
        // Sources are set and zoomed before the model is attached to the view.
        PlainItemB[] params = new PlainItemB[3];
        int paramCount = loadStrokes(params);

        bindParams(params, paramCount);
        graphModel.setSources(params, paramCount);
        graphModel.zoom(tabModel.getSelectedIndex());
        strokesGraph.setModel(graphModel);

        selectParams.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Category 2 offers itemList in the dialog; every other category offers
                // controlSlots.
                session.sessionState.recordSource = AppUtils.DeviceModes.typeCategory == 2 ? ItemTables.itemList : ItemTables.controlSlots;
                session.sessionState.recordIds.clear();
                // The current source type codes are handed to the dialog through sessionState.
                session.sessionState.recordIds.ensureCapacity(graphModel.count);
                for (int j=0;j<graphModel.count;j++){
                    session.sessionState.recordIds.add(graphModel.sources[j].typeCode);
                }
                // The selection is limited to three, matching the three parameter rows.
                session.sessionState.selectedCount = 3;
                session.sessionState.recordDialogRequested = true;
                session.showRecordDialog();
            }
        });

        LinearLayout backdrop = rv.findViewById(R.id.lyToolbar);
        // If the layout has a toolbar, its bottom margin is set to 0 and its other margins are
        // kept.
        if (backdrop != null){
            LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) backdrop.getLayoutParams();
            llp.setMargins(llp.leftMargin, llp.topMargin, llp.rightMargin, 0);
        }

        return rv;
    }

}
