/*
 * Builds one recall graph page in one of two modes, chosen by the signals flag. Without it, a tab
 * adapter switches a single graph between a force model and a velocity model picked by device
 * category. With it, the page shows a time axis of recorded signals with zoom options.
 * onCreateView builds the models for the mode, setupView wires the activity's shared tab strip to
 * this fragment, and refreshData loads session data into the models that exist. onTabSelected goes
 * to the zoom handler in signals mode, and onActivityCreated restores the pager position in both
 * modes.
 */
package com.bravolix.hub.activities;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravolix.hub.R;
import com.bravolix.hub.activities.base.ServiceActivity;
import com.bravolix.hub.app.AppUtils;
import com.bravolix.hub.app.chart.BalanceAxis;
import com.bravolix.hub.app.chart.BucketGraph;
import com.bravolix.hub.app.chart.DualBalanceAxis;
import com.bravolix.hub.app.chart.LeftRangeSeries;
import com.bravolix.hub.app.chart.ListGraph;
import com.bravolix.hub.app.chart.PairedBalanceAxis;
import com.bravolix.hub.app.chart.RangeSeries;
import com.bravolix.hub.app.chart.ScaledBalanceAxis;
import com.bravolix.hub.app.chart.TimeAxis2;
import com.bravolix.hub.app.options.ModeAdapter;
import com.bravolix.hub.app.options.SecondOptionAdapter;
import com.bravolix.hub.i.slots.ItemTables;
import com.bravolix.hub.views.TabView;
import com.bravolix.hub.views.widget.DeferredAction;
import com.bravolix.hub.views.graph.AxisModel;
import com.bravolix.hub.views.graph.GraphViewBufferedDraw;

/**
 * Recall page with one graph that a tab switches between a force model and a velocity model. The
 * model types depend on the device category. As the signals page (RecallSignalsFragment, signals
 * set) it shows the recorded signals over time instead, for all four categories, with zoom options.
 */
public class RecallBalanceFragment extends BaseRecallFragment implements TabView.OnTabSelectedListener {
	
	/**
	 * Tab adapter for the force/velocity switch; onTabSelected reads its selected index.
	 */
	ModeAdapter model;
	
	GraphViewBufferedDraw graphView;
	
	/**
	 * Assigned only for categories 0 and 1 in onCreateView; refreshData casts them to the concrete
	 * types created for the same category.
	 */
	AxisModel forceModel;
	AxisModel velocityModel;

	/* Signals page */

	boolean signals;

	/**
	 * Built by createSignalsView for categories 0 to 3; refreshSignals compares its index with the
	 * session category.
	 */
	TimeAxis2 graphData;
	/**
	 * Zoom options for the signals page; setupSignalsView rebuilds them from graphData.groupCount.
	 */
	SecondOptionAdapter balanceModel;
	
	public static RecallBalanceFragment newInstance() {
		RecallBalanceFragment result = new RecallBalanceFragment();
	    return result;
	}
	
	@Override
	public void refreshData() {
		// Signals mode has its own refresh and never touches forceModel or velocityModel.
		if (signals) {
			refreshSignals();
			return;
		}
		if (activity.app.service.eventListener.session.session != null) {  	    
			// Inside this if the session is non-null, so the category always comes from its
			// deviceTypeMode. The casts below hold only while that category matches the one the
			// models were built for.
			switch(activity.app.service.eventListener.session.session != null?AppUtils.DeviceModes.getDeviceProductType(activity.app.service.eventListener.session.session.deviceTypeMode):AppUtils.DeviceModes.typeCategory) {
				// Category 0: averaged force by angle feeds the force model, and the split items
				// feed the list, capped by the brush maximum.
				case 0:
					((LeftRangeSeries)forceModel).setSource(activity.app.service.eventListener.session.session.forceAngleAverages);
					((ListGraph)velocityModel).items = activity.app.service.eventListener.session.session.currentSplit.items;
					((ListGraph)velocityModel).updateAxisMax(activity.app.service.eventListener.session.brush.maxValue);
					break;
				case 1:
					((RangeSeries)forceModel).setSource(activity.app.service.eventListener.session.session.forceStrokeLeft, 0);
					((BucketGraph)velocityModel).series = activity.app.service.eventListener.session.session.currentSplit;
					((BucketGraph)velocityModel).updateAxisMax(activity.app.service.eventListener.session.brush.maxValue);
					break;
			}
		}  	
		
		// Both models are zoomed even when no session was loaded.
		forceModel.zoomIn();
		velocityModel.zoomIn();
	}

	@Override
	public void onTabSelected(final int tabIndex) {
		if (signals) {
			onZoomSelected(tabIndex);
			return;
		}
		// The tabIndex argument is not used; the adapter's selection decides. Index 1 picks
		// velocity, and anything else picks force.
		switch (model.getSelectedIndex()) {
			default:
				graphView.setModel(forceModel);
				break;
			case 1:
		    	// canRun is true only for a session whose current split has more than 100 items;
		    	// e.g. 101 passes and 100 does not.
		    	activity.runWithDialog(R.string.BigProgress, new Runnable(){
					@Override
					public void run() {
						// The model is set without invalidating, and the dismiss callback is
						// scheduled before drawAsync starts.
						graphView.setModelDontInvalidate(velocityModel);
						graphView.deferredAction.schedule(new DeferredAction.Callback() {
							@Override
							public void onTriggered() {		
								// Dismissal is posted to the UI thread, where the dialog lives.
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										activity.dismissPendingDialog();
									}
								});
							}
						});
						graphView.drawAsync(activity);
					}
				}, new ServiceActivity.ActionRunnableCheck() {
					public boolean canRun() {
						return activity.app.service.eventListener.session.session != null && activity.app.service.eventListener.session.session.currentSplit != null && activity.app.service.eventListener.session.session.currentSplit.items.size() > 100;
					}
				});
				break;
		}
	}

	@Override
	public void setupView() {
		super.setupView();
		if (signals) {
			setupSignalsView();
			return;
		}
		
		// The tab strip belongs to the activity and is shared by pages, so each setup reassigns
		// its model and listener.
		activity.tabRange.setModel(model);
    	// 25 dp converted to pixels for the screen; e.g. at density 2.0 this is 50 px.
    	activity.tabRange.horizontalPadding= TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics());
    	activity.tabRange.setVisibility(View.VISIBLE);
    	// The current index is sent to listeners before this fragment is registered as the strip's
    	// listener.
    	model.notifyListeners(model.getCurrentIndex());
		activity.tabRange.setListener(this);
		activity.tabRange.requestLayout();
		
		// Posted, so the graph is invalidated later on the UI thread, after the layout request
		// above.
		activity.tabRange.post(new Runnable() {
			     	@Override public void run() {
			     		graphView.invalidate();
			     	}
			     });
		
		activity.updateDateTime();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle bundle) {
		super.onCreateView(inflater, container, bundle);
		// In signals mode none of the force/velocity fields are created.
		if (signals) {
			return createSignalsView(inflater, container);
		}
		
		// A new adapter is made on each view creation, so the tab selection is not kept across
		// view rebuilds.
		model = new ModeAdapter(activity);
		
    	View rootView = inflater.inflate(R.layout.fragment_recall_balance, container, false);
  	    	    
    	// Without a session the global default device type is used; only category 1 models take
    	// it.
    	int dt = activity.app.service.eventListener.session.session != null?activity.app.service.eventListener.session.session.deviceTypeMode:AppUtils.DeviceModes.deviceType;
    	
	    TextView labelTopLeft = (TextView)rootView.findViewById(R.id.tvLabelTopLeft);
	    if (labelTopLeft != null) {
	    	labelTopLeft.setTypeface(activity.typeface);
	    	labelTopLeft.setText(getResources().getString(R.string.ForceN));
	    	labelTopLeft.setVisibility(View.VISIBLE);
	    }
		
		graphView = (GraphViewBufferedDraw) rootView.findViewById(R.id.gvGraph);
		graphView.setTypeface(activity.typeface);
		
		// The same category choice as refreshData; its casts depend on the types created here.
		switch(activity.app.service.eventListener.session.session != null?AppUtils.DeviceModes.getDeviceProductType(activity.app.service.eventListener.session.session.deviceTypeMode):AppUtils.DeviceModes.typeCategory) {
			case 0:
				// Category 0 titles both models with the upper-cased slot name.
				final String l_name = ItemTables.controlSlots.slot1100.getName().toUpperCase();
				forceModel = new LeftRangeSeries(l_name, "");
				velocityModel = new ListGraph(l_name, "");
				break;
			case 1:
				// Category 1 titles both models with the stroke length text and also passes the
				// device type.
				final String r_name = getResources().getString(R.string.StrLenm);
				forceModel = new RangeSeries(dt, r_name, "");
				velocityModel = new BucketGraph(dt, r_name, "");
				break;
		}
		// The page opens on the force model; refreshData then fills it.
		graphView.setModel(forceModel);
		
		refreshData();
		return rootView;
	}

	/* Signals page: the recorded signals over time */

	public void refreshSignals() {
		// Without a recalled session nothing is refreshed and the graph keeps whatever it already
		// shows.
		if (activity.app.service.eventListener.session.session != null) {

			int deviceType = activity.app.service.eventListener.session.session.deviceTypeMode;
			int deviceCategory = AppUtils.DeviceModes.getDeviceProductType(deviceType);
			// Samples are pushed only when the session's category equals graphData.index; any other
			// category leaves the axis data unchanged.
			if (deviceCategory == graphData.index) {
				graphData.setData(activity.app.service.eventListener.session.brush);
				graphData.zoomIn();
			}
		}
	}

	/**
	 * pos is not used; the zoom comes from balanceModel's selection and zoomIn applies it.
	 */
	public void onZoomSelected(int pos) {
		graphData.setZoom(balanceModel.getSelectedIndex());
		graphData.zoomIn();
	}

	public void setupSignalsView() {
		// Mirrors setupView for the signals page, using balanceModel instead of the mode adapter.
		activity.tabRange.setModel(balanceModel);
		activity.tabRange.horizontalPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics());

		activity.tabRange.setVisibility(View.VISIBLE);
		// Options are rebuilt before selectIndexFor so that a matching option exists to select.
		balanceModel.rebuildOptions(graphData.groupCount);
		int width = Math.round(graphData.viewport.contentRect.width());
		// A visible width equal to the full width is passed as 0, so that case selects the
		// option for 0. E.g. a visible width of 300.4 rounds to 300; with a full width of 300 this selects 0.
		if (width == graphData.viewport.viewBounds.width()) {
			width = 0;
		}
		balanceModel.selectIndexFor(width);
		balanceModel.notifyListeners(balanceModel.getCurrentIndex());
		activity.tabRange.setListener(this);
		activity.tabRange.requestLayout();
		activity.updateDateTime();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Restores the saved subscreen; falls back to page 0 when there is no service. Posted, so
		// the pages the pager is still adding have their views when the restored one is set up.
		activity.pager.post(new Runnable() {
			@Override
			public void run() {
				activity.pager.setCurrentItem(activity.app.service != null ? activity.app.service.preferences.getInt("recall_subscreen_index", 0) : 0);
			}
		});
	}

	public View createSignalsView(LayoutInflater inflater, ViewGroup container) {
		// balanceModel is created only here, so setupSignalsView needs this to have run first.
		balanceModel = new SecondOptionAdapter(activity);

		View view = inflater.inflate(R.layout.fragment_recall_balance, container, false);

		TextView label = (TextView) view.findViewById(R.id.tvLabelTopLeft);
		if (label != null) {
			label.setTypeface(activity.typeface);
			label.setText(getResources().getString(R.string.ForceN));
			label.setVisibility(View.VISIBLE);
		}

		// With no session the layout is still built, using the kayak type (1).
		int deviceType = 1;
		if (activity.app.service.eventListener.session.session != null) {
			deviceType = activity.app.service.eventListener.session.session.deviceTypeMode;
		}
		int deviceCategory = AppUtils.DeviceModes.getDeviceProductType(deviceType);

		// Every type other than 1 shows stroke length; type 1 follows the kayak preference, which
		// defaults to off.
		boolean showStrLen = true;
		if (deviceType == 1) {
			showStrLen = activity.app.service.preferences.getDefaultBoolean("pref_key_kayak_graph_strlen", false);
		}

		// Type 8 never gets the top-right label, even when showStrLen is true.
		if (showStrLen && deviceType != 8) {

			label = (TextView) view.findViewById(R.id.tvLabelTopRight);
			if (label != null) {
				label.setTypeface(activity.typeface);
				// Category 0 labels with the upper-cased slot label, and every other category with
				// the stroke length text.
				String text = (deviceCategory == 0 ? ItemTables.controlSlots.slot1100.getLabel().toUpperCase() : getResources().getString(R.string.StrLenm));
				label.setText(text);
				label.setVisibility(View.VISIBLE);
			}
		}

		graphView = (GraphViewBufferedDraw) view.findViewById(R.id.gvGraph);
		graphView.setTypeface(activity.typeface);

		// Only categories 0 to 3 create an axis here, each over the sample series its category records.
		switch (deviceCategory) {
		case 0:
			graphData = new ScaledBalanceAxis(deviceCategory, getResources().getString(R.string.TIME));
			break;
		case 1:
			graphData = new DualBalanceAxis(deviceCategory, getResources().getString(R.string.TIME));
			break;
		case 2:
			// Only the paired axis receives showStrLen, so for category 2 the same choice reaches
			// the graph as well as the label.
			graphData = new PairedBalanceAxis(showStrLen, deviceCategory, getResources().getString(R.string.TIME));
			break;
		case 3:
			graphData = new BalanceAxis(deviceCategory, getResources().getString(R.string.TIME));
			break;
		}

		graphView.setModel(graphData);
		// 8 dp of padding under the x-axis title, in pixels for this screen.
		graphView.xTitlePadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());

		// Loads the signals once at creation; later loads come through refreshData.
		refreshSignals();

		return view;
	}

}
