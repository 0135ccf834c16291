package com.bravolix.hub.activities;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravolix.hub.R;
import com.bravolix.hub.activities.base.ActionRunner;
import com.bravolix.hub.app.AppEnvironment;
import com.bravolix.hub.app.chart.BucketGraph;
import com.bravolix.hub.app.chart.LeftRangeSeries;
import com.bravolix.hub.app.chart.ListGraph;
import com.bravolix.hub.app.chart.RangeSeries;
import com.bravolix.hub.app.options.ModeAdapter;
import com.bravolix.hub.views.TabView;
import com.bravolix.hub.views.widget.DeferredAction;
import com.bravolix.hub.views.graph.AxisModel;
import com.bravolix.hub.views.graph.GraphViewBufferedDraw;

/**
 * Recall page with one graph that a tab switches between a force model and a velocity model. The
 * model types depend on the device category.
 */
public class RecallBalanceFragment extends BaseRecallFragment implements TabView.OnTabSelectedListener {
	
	ModeAdapter model;
	
	GraphViewBufferedDraw graphView;
	
	AxisModel forceModel;
	AxisModel velocityModel;
	
	public static RecallBalanceFragment newInstance() {
		RecallBalanceFragment result = new RecallBalanceFragment();
	    return result;
	}
	
	/**
	 * The casts rely on onCreateView having built the models for the same category. Without a
	 * record the models keep their old data but are still zoomed.
	 */
	@Override
	public void refreshData() {
		if (activity.app.session.data.recall.record != null) {  	    
			switch(activity.app.session.data.recall.record != null?AppEnvironment.DeviceTypes.getDeviceCategory(activity.app.session.data.recall.record.deviceType):AppEnvironment.DeviceTypes.currentCategory) {
				case 0:
					((LeftRangeSeries)forceModel).setSource(activity.app.session.data.recall.record.forceSeries);
					((ListGraph)velocityModel).items = activity.app.session.data.recall.getItems();
					((ListGraph)velocityModel).updateAxisMax(activity.app.session.data.recall.axis.max);
					break;
				case 1:
					((RangeSeries)forceModel).setSource(activity.app.session.data.recall.record.leftStroke, 0);
					((BucketGraph)velocityModel).series = activity.app.session.data.recall.record.strokes;
					((BucketGraph)velocityModel).updateAxisMax(activity.app.session.data.recall.axis.max);
					break;
			}
		}  	
		
		forceModel.zoomIn();
		velocityModel.zoomIn();
	}

	@Override
	public void onTabSelected(final int tabIndex) {
		// Reads the adapter's selection rather than tabIndex. Any index but 1 shows the force
		// model.
		switch (model.getSelectedIndex()) {
			default:
				graphView.setModel(forceModel);
				break;
			case 1:
		    	activity.runWithProgress(R.string.BigProgress, new Runnable(){
					@Override
					public void run() {
						// Renders to the cache without an immediate redraw. The cache callback
						// hides the progress on the UI thread.
						graphView.setModelDontInvalidate(velocityModel);
						graphView.cache.schedule(new DeferredAction.Callback() {
							@Override
							public void onTriggered() {		
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										activity.hideProgress();
									}
								});
							}
						});
						graphView.renderCacheAsync(activity);
					}
				}, new ActionRunner.ActionRunnableCheck() {
					public boolean shouldShowProgress() {
						// The progress overlay is requested only for records with more than 100
						// strokes.
						return activity.app.session.data.recall.record != null && activity.app.session.data.recall.record.strokes != null && activity.app.session.data.recall.record.strokes.items.size() > 100;
					}
				});
				break;
		}
	}

	@Override
	public void setupView() {
		super.setupView();
		
		activity.tabView.setModel(model);
    	// 25 dp converted to pixels, e.g. 50 px at density 2.0.
    	activity.tabView.tabSize= TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics());
    	activity.tabView.setVisibility(View.VISIBLE);
    	model.refresh();
		activity.tabView.setListener(this);
		activity.tabView.requestLayout();
		
		// Posted so the graph redraws after the requested layout has run.
		activity.tabView.post(new Runnable() {
			     	@Override public void run() {
			     		graphView.invalidate();
			     	}
			     });
		
		activity.updateLayout();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle bundle) {
		super.onCreateView(inflater, container, bundle);
		
		model = new ModeAdapter(activity);
		
    	View rootView = inflater.inflate(R.layout.fragment_recall_balance, container, false);
  	    	    
    	// Without a record, the current device type and category are used.
    	int dt = activity.app.session.data.recall.record != null?activity.app.session.data.recall.record.deviceType:AppEnvironment.DeviceTypes.currentType;
    	
	    TextView labelTopLeft = (TextView)rootView.findViewById(R.id.tvLabelTopLeft);
	    if (labelTopLeft != null) {
	    	labelTopLeft.setTypeface(activity.typeface);
	    	labelTopLeft.setText(getResources().getString(R.string.ForceN));
	    	labelTopLeft.setVisibility(View.VISIBLE);
	    }
		
		graphView = (GraphViewBufferedDraw) rootView.findViewById(R.id.gvGraph);
		graphView.setTypeface(activity.typeface);
		
		// Categories other than 0 and 1 create no models.
		switch(activity.app.session.data.recall.record != null?AppEnvironment.DeviceTypes.getDeviceCategory(activity.app.session.data.recall.record.deviceType):AppEnvironment.DeviceTypes.currentCategory) {
			case 0:
				final String l_name = activity.app.session.params.spec.balance.getName().toUpperCase();
				forceModel = new LeftRangeSeries(l_name, "");
				velocityModel = new ListGraph(l_name, "");
				break;
			case 1:
				final String r_name = getResources().getString(R.string.StrLenm);
				forceModel = new RangeSeries(dt, r_name, "");
				velocityModel = new BucketGraph(dt, r_name, "");
				break;
		}
		graphView.setModel(forceModel);
		
		// Loads the recall data into the models just created.
		refreshData();
		return rootView;
	}

}
