package com.bravolix.hub.activities;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravolix.hub.R;
import com.bravolix.hub.app.AppUtils;
import com.bravolix.hub.app.chart.BalanceAxis;
import com.bravolix.hub.app.axes.MixedBalanceAxis;
import com.bravolix.hub.app.chart.PairedBalanceAxis;
import com.bravolix.hub.app.chart.ScaledBalanceAxis;
import com.bravolix.hub.app.chart.TimeAxis2;
import com.bravolix.hub.app.options.SecondOptionAdapter;
import com.bravolix.hub.views.TabView;
import com.bravolix.hub.views.graph.GraphView;

public class RecallBalanceFragment extends BaseRecallFragment implements TabView.OnTabSelectedListener {

	/* Controls */

	GraphView graphView;

	/* Data */

	TimeAxis2 graphData;
	SecondOptionAdapter balanceModel;

	/* Constructor */

	public static RecallBalanceFragment newInstance() {
		RecallBalanceFragment f = new RecallBalanceFragment();
		return f;
	}

	/* Events */

	@Override
	public void refreshData() {
		// Without a connected device nothing is refreshed and the graph keeps whatever it already
		// shows.
		if (activity.app.session.connection.sensor.device != null) {

			int deviceType = activity.app.session.connection.sensor.device.deviceType;
			int deviceCategory = AppUtils.DeviceTypes.getDeviceCategory(deviceType);
			// Samples are pushed only when the device's category equals graphData.index; any other
			// category leaves the axis data unchanged.
			if (deviceCategory == graphData.index) {
				graphData.setData(activity.app.session.connection.sensor.samples);
				graphData.refresh();
			}
		}
	}

	@Override
	public void onTabSelected(int pos) {
		// Zoom follows the position of the selected option, not a width value.
		graphData.setZoom(balanceModel.getSelectedIndex());
		graphData.refresh();
	}

	@Override
	public void setupView() {
		super.setupView();

		activity.graph.setModel(balanceModel);
		// 25 dp is converted to pixels for this screen, e.g. 50 px at density 2.0.
		activity.graph.markerSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics());

		activity.graph.setVisibility(View.VISIBLE);
		// Options are rebuilt from the axis group count before one is selected, so the selected
		// index refers to the new list.
		balanceModel.rebuildOptions(graphData.groupCount);
		int width = Math.round(graphData.range.bounds.width());
		// A bounds width equal to the full frame width is passed as 0, so that case selects the
		// option for 0. E.g. bounds 300.4 rounds to 300; with a frame of 300 this selects 0.
		if (width == graphData.range.frame.width()) {
			width = 0;
		}
		balanceModel.selectIndexFor(width);
		balanceModel.notifyChanged();
		activity.graph.setListener(this);
		activity.graph.requestLayout();
		activity.refreshGraph();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Restores the saved subscreen; falls back to page 0 when there is no session.
		activity.pager.setCurrentItem(activity.app.session != null ? activity.app.session.prefs.getInt("recall_subscreen_index", 0) : 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		balanceModel = new SecondOptionAdapter(activity);

		View view = inflater.inflate(R.layout.fragment_session_balance, container, false);

		TextView label = (TextView) view.findViewById(R.id.tvLabelTopLeft);
		if (label != null) {
			label.setTypeface(activity.typeface);
			label.setText(getResources().getString(R.string.ForceN));
			label.setVisibility(View.VISIBLE);
		}

		// With no device the layout is still built, using the KAYAK category.
		int deviceType = AppUtils.DeviceTypes.KAYAK;
		if (activity.app.session.connection.sensor.device != null) {
			deviceType = activity.app.session.connection.sensor.device.deviceType;
		}
		int deviceCategory = AppUtils.DeviceTypes.getDeviceCategory(deviceType);

		boolean showStrLen = true;
		// For device type 1 the right label appears only when the preference is on; other types
		// show it by default, and type 8 never does.
		if (deviceType == 1) {
			showStrLen = activity.app.session.prefs.getBoolean("pref_key_kayak_graph_strlen", false);
		}

		if (showStrLen && deviceType != 8) {

			label = (TextView) view.findViewById(R.id.tvLabelTopRight);
			if (label != null) {
				label.setTypeface(activity.typeface);
				String text = (deviceCategory == 0 ? activity.app.session.itemTables.metricGroup.defaultItem.getLabel().toUpperCase() : getResources().getString(R.string.StrLenm));
				label.setText(text);
				label.setVisibility(View.VISIBLE);
			}
		}

		graphView = (GraphView) view.findViewById(R.id.gvGraph);
		graphView.setTypeface(activity.typeface);

		// Only categories 0 to 3 create an axis here.
		switch (deviceCategory) {
		case 0:
			graphData = new ScaledBalanceAxis(deviceCategory, getResources().getString(R.string.TIME));
			break;
		case 1:
			graphData = new BalanceAxis(deviceCategory, getResources().getString(R.string.TIME));
			break;
		case 2:
			graphData = new PairedBalanceAxis(showStrLen, deviceCategory, getResources().getString(R.string.TIME));
			break;
		case 3:
			graphData = new MixedBalanceAxis(deviceCategory, getResources().getString(R.string.TIME));
			break;
		}

		graphView.setModel(graphData);
		graphView.settings.autoRange = true;
		graphView.xTitlePadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());

		// Runs after the axis is attached so any current samples load at once.
		refreshData();

		return view;
	}

}
