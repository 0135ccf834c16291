/*
 * Draws a recall graph of up to three stroke parameters over a zoomable range. The parameters come
 * from three saved preference codes or from the list the record dialog works on. onCreateView
 * builds the controls, the tab model and the MultiSourceAxis, then calls refreshData. refreshData
 * resolves the saved codes to items, shows their swatches and labels, and feeds them to the axis
 * with the current split and the tab zoom. setupView ties the shared tabRange to the tab model,
 * and onTabSelected saves the tab and rezooms. releaseData reads activity.state.recordIds, applies
 * that list and writes its codes back to the preference keys that refreshData reads.
 */
package com.bravolix.hub.activities;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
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
import com.bravolix.hub.views.TabView;
import com.bravolix.hub.views.graph.GraphView;
import com.bravolix.hub.views.graph.GraphZoomUtils;
import com.bravolix.hub.i.slots.ItemTables;
import com.bravolix.hub.i.slots.PlainItemB;

public class RecallStrokesFragment extends BaseRecallFragment implements TabView.OnTabSelectedListener {

	/* Controls */

	GraphView graphView;

	LinearLayout paramSelector;
	Button scaleButton;
	LinearLayout[] paramLayouts;
	View[] paramViews;
	TextView[] paramLabels;

	/* Data */

	MinuteOptionAdapter strokesModel;
	MultiSourceAxis graphData;

	/* Constructor */

	public static RecallStrokesFragment newInstance() {
		RecallStrokesFragment f = new RecallStrokesFragment();
		return f;
	}

	/* Data */

	public int addStroke(int id, PlainItemB[] strokes, int pos) {
		if (id != 0) {
			PlainItemB item = ItemTables.controlSlots.slots.getByKey(id);
			if (item != null) {
				if (activity.app.service.eventListener.session.session == null ||
					AppUtils.DeviceModes.getDeviceProductType(activity.app.service.eventListener.session.session.deviceTypeMode) != 2 ||
					id != 1000) {
					strokes[pos] = item;
					pos++;
				}
			}
		}
		return pos;
	}

	/**
	 * Reads the three saved slots in order, so a slot saved as 0 is skipped and the later slots
	 * move up. If no slot resolves, the defaults 1009, 1200 and 1003 are used, so the result is
	 * from 0 to 3.
	 */
	public int collectStrokes(PlainItemB[] strokes) {
		int pos = 0;
		pos = addStroke(activity.app.service.preferences.getInt("param_graph_recall_strokes_0", 1009), strokes, pos);
		pos = addStroke(activity.app.service.preferences.getInt("param_graph_recall_strokes_1", 1200), strokes, pos);
		pos = addStroke(activity.app.service.preferences.getInt("param_graph_recall_strokes_2", 1003),strokes, pos);
		if (pos == 0) {
			pos = addStroke(1009, strokes, pos);
			pos = addStroke(1200, strokes, pos);
			pos = addStroke(1003, strokes, pos);
		}
		return pos;
	}

	@Override
	public void refreshData() {
		// There are three slots at most, and count tells how many are filled from index 0.
		PlainItemB[] strokes = new PlainItemB[3];
		int count = collectStrokes(strokes);
		showParams(strokes, count);
		graphData.setSources(strokes, count);
		graphData.model = null; // setModel below then rebuilds the bands even for the same list
		graphData.useStart = activity.app.service.eventListener.isConnectedToDevice3();
		graphData.setModel(activity.app.service.eventListener.session.session != null ? activity.app.service.eventListener.session.session.currentSplit : null);
		// The saved tab position, defaulting to the last tab, is mapped through strokesModel to
		// the zoom index of the axis.
		graphData.zoom(strokesModel.mapIndex(activity.app.service.preferences.getInt("tab_session_strokes_pos", strokesModel.getTabCount() - 1)));
		graphData.zoomIn();
	}

	@Override
	public void onTabSelected(int pos) {
		activity.app.service.preferences.putInt("tab_session_strokes_pos", pos);
		// Zooms by the model's selected index rather than by pos itself.
		graphData.zoom(strokesModel.getSelectedIndex());
		graphData.zoomIn();
	}

	/**
	 * Shows one tinted swatch and one label for each of the first active strokes and hides the
	 * other rows. The swatch background is filtered with the item's sortIndex used as a colour.
	 * With active = 2, rows 0 and 1 are visible and row 2 is gone.
	 */
	public void showParams(PlainItemB[] strokes, int active) {
		for (int i=0; i<paramLabels.length; i++) {
			LinearLayout lyParam = paramLayouts[i];
			View vParam = paramViews[i];
			TextView tvParam = paramLabels[i];
			if (i < active) {
				lyParam.setVisibility(View.VISIBLE);
				Drawable background = vParam.getBackground();
				background.setColorFilter(strokes[i].sortIndex, PorterDuff.Mode.SRC_IN);
				vParam.setVisibility(View.VISIBLE);
				tvParam.setText(strokes[i].getLabel());
				tvParam.setVisibility(View.VISIBLE);
			}
			else {
				lyParam.setVisibility(View.GONE);
				vParam.setVisibility(View.GONE);
				tvParam.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void setupView() {
		super.setupView();
		activity.tabRange.setModel(strokesModel);
		// Converts 12 dp to pixels for this screen's density.
		activity.tabRange.horizontalPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
		activity.tabRange.setVisibility(View.VISIBLE);
		int pos = activity.app.service.preferences.getInt("tab_session_strokes_pos", strokesModel.getTabCount() - 1);
		strokesModel.setCurrentIndex(pos);
		strokesModel.notifyListeners(strokesModel.getCurrentIndex());
		activity.tabRange.setListener(this);
		activity.tabRange.requestLayout();
		activity.updateDateTime();
	}

	@Override
	public void releaseData() {
		PlainItemB[] strokes = new PlainItemB[3];
		// Rebuilds the list from state.recordIds, skipping codes that do not resolve and
		// stopping at three.
		int size = activity.state.recordIds.size();
		int pos = 0;
		// Stops at three even if recordIds holds more codes; codes with no item leave no gap.
		for (int i=0; i<size && pos < strokes.length; i++) {
			PlainItemB item = ItemTables.controlSlots.slots.getByKey(activity.state.recordIds.get(i));
			if (item != null) {
				strokes[pos] = item;
				pos++;
			}
		}
		graphData.setSources(strokes, pos);
		graphData.fitData();
		showParams(strokes, pos);
		// Empty slots are saved as 0, which addStroke skips on the next refreshData.
		activity.app.service.preferences.putInt("param_graph_recall_strokes_0", pos > 0 ? strokes[0].typeCode : 0);
		activity.app.service.preferences.putInt("param_graph_recall_strokes_1", pos > 1 ? strokes[1].typeCode : 0);
		activity.app.service.preferences.putInt("param_graph_recall_strokes_2", pos > 2 ? strokes[2].typeCode : 0);
	}

	public void updateScaleText() {
		String zoom = GraphZoomUtils.zoomLabel(activity, graphData.scale);
		scaleButton.setText(zoom);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		strokesModel = new MinuteOptionAdapter(activity);
		strokesModel.resetDefault(); // the same four options as the live strokes page, whose tab position it shares

		View view = inflater.inflate(R.layout.fragment_recall_strokes, container, false);

		graphView = (GraphView) view.findViewById(R.id.gvStrokes);

		paramSelector = (LinearLayout) view.findViewById(R.id.lySelectParams);
		scaleButton = (Button) view.findViewById(R.id.buScale);

		paramLayouts = new LinearLayout[3];
		paramLayouts[0] = (LinearLayout) view.findViewById(R.id.lyParam0);
		paramLayouts[1] = (LinearLayout) view.findViewById(R.id.lyParam1);
		paramLayouts[2] = (LinearLayout) view.findViewById(R.id.lyParam2);

		paramViews = new View[3];
		paramViews[0] = view.findViewById(R.id.vParam0);
		paramViews[1] = view.findViewById(R.id.vParam1);
		paramViews[2] = view.findViewById(R.id.vParam2);

		paramLabels = new TextView[3];
		paramLabels[0] = (TextView) view.findViewById(R.id.tvParam0);
		paramLabels[1] = (TextView) view.findViewById(R.id.tvParam1);
		paramLabels[2] = (TextView) view.findViewById(R.id.tvParam2);

		// Row 1 starts hidden here; showParams sets every row's visibility again on each refresh.
		view.findViewById(R.id.vParam1).setVisibility(View.GONE);
		view.findViewById(R.id.tvParam1).setVisibility(View.GONE);
		view.findViewById(R.id.vTabRangeSession).setVisibility(View.GONE);

		graphView.setTypeface(activity.typeface);
		scaleButton.setTypeface(activity.typeface);
		paramLabels[0].setTypeface(activity.typeface);
		paramLabels[1].setTypeface(activity.typeface);
		paramLabels[2].setTypeface(activity.typeface);

		paramSelector.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog lists ItemTables.itemList when a session's device product type is 2,
				// and controlSlots otherwise.
				activity.state.recordSource = activity.app.service.eventListener.session.session != null && AppUtils.DeviceModes.getDeviceProductType(activity.app.service.eventListener.session.session.deviceTypeMode) == 2 ?
								ItemTables.itemList : ItemTables.controlSlots;
				activity.state.recordIds.clear();
				// Copies the codes of the sources now on the graph into recordIds, in graph order.
				activity.state.recordIds.ensureCapacity(graphData.count);
				for (int i=0; i<graphData.count; i++) {
					activity.state.recordIds.add(graphData.sources[i].typeCode);
				}
				// The limit of three matches the three-slot arrays used by releaseData and
				// refreshData.
				activity.state.selectedCount = 3;
				activity.state.recordDialogRequested = true;
				activity.showRecordDialog();
			}
		});

		graphData = new MultiSourceAxis();
		// The zoom scale is restored from preferences, defaulting to 1.0.
		graphData.scale = activity.app.service.preferences.getFloat("graph_recall_strokes_scale", 1.0f);
		updateScaleText();

		scaleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Steps to the next zoom level and saves it under the same key that onCreateView
				// reads.
				graphData.setScale(GraphZoomUtils.nextZoom(graphData.scale));
				activity.app.service.preferences.putFloat("graph_recall_strokes_scale", graphData.scale);
				updateScaleText();
			}
		});

		// refreshData runs before graphView.setModel, so the axis already has sources, a model and
		// a zoom when the graph receives it.
		refreshData();
		graphView.setModel(graphData);

		return view;
	}

}
