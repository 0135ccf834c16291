/*
 * Recall page with left and right graphs. By default it shows two RangeSeries of each side's
 * stroke force, and on tab 1 it shows two history graphs over the current split. refreshData loads
 * both pairs, lifts the lower force axis to the larger side's average maximum, and zooms them.
 * onTabSelected swaps the pair. For the history graphs it draws both asynchronously behind a
 * progress dialog, and leftReady and rightReady make sure the dialog is dismissed only after both
 * draws finish.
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
import com.bravolix.hub.app.chart.HistoryGraph;
import com.bravolix.hub.app.chart.HistoryRightGraph;
import com.bravolix.hub.app.chart.RangeSeries;
import com.bravolix.hub.app.options.ModeAdapter;
import com.bravolix.hub.app.stroke.StrokeSet;
import com.bravolix.hub.views.TabView;
import com.bravolix.hub.views.widget.DeferredAction;
import com.bravolix.hub.views.graph.GraphViewBufferedDraw;

public class RecallTwoSidedFragment extends BaseRecallFragment implements TabView.OnTabSelectedListener {
	
	ModeAdapter model;
	
	GraphViewBufferedDraw leftGraph;
	GraphViewBufferedDraw rightGraph;
	
	RangeSeries leftModel;
	RangeSeries rightModel;
	
	HistoryGraph leftBalanceModel;
	HistoryRightGraph rightBalanceModel;
	
	/**
	 * Reset before each draw; whichever callback finishes second sees the other's flag and
	 * dismisses the dialog.
	 */
	boolean leftReady;
	boolean rightReady;
	
	public static RecallTwoSidedFragment newInstance() {
		RecallTwoSidedFragment result = new RecallTwoSidedFragment();
	    return result;
	}
	
	@Override
	public void refreshData() {
		// Each side is offset by minus its own strLenAvgStart; e.g. a start of 0.4 gives an offset
		// of -0.4.
		leftModel.setSource(activity.app.service.eventListener.session.session.forceStrokeLeft, -activity.app.service.eventListener.session.session.forceStrokeLeft.strLenAvgStart);
		rightModel.setSource(activity.app.service.eventListener.session.session.forceStrokeRight, -activity.app.service.eventListener.session.session.forceStrokeRight.strLenAvgStart);
		
		// A side whose stroke data is null counts as a maximum of 0.
		float maxLeft = activity.app.service.eventListener.session.session.forceStrokeLeft != null?activity.app.service.eventListener.session.session.forceStrokeLeft.maxForceAvg():0;
		float maxRight = activity.app.service.eventListener.session.session.forceStrokeRight != null?activity.app.service.eventListener.session.session.forceStrokeRight.maxForceAvg():0;
		
		// both sides share the larger maximum
		if (maxLeft > maxRight) rightModel.updateAxisMax(maxLeft);
		else if (maxLeft < maxRight) leftModel.updateAxisMax(maxRight);
		
		// Zooming comes after the axis maxima are settled.
		leftModel.zoomIn();
		rightModel.zoomIn();
		
		// Both history graphs get the same split cast to StrokeSet and the same brush maximum;
		// they differ only in their class.
		leftBalanceModel.data = (StrokeSet)activity.app.service.eventListener.session.session.currentSplit;
		rightBalanceModel.data = (StrokeSet)activity.app.service.eventListener.session.session.currentSplit;
		
		leftBalanceModel.updateAxisMax(activity.app.service.eventListener.session.brush.maxValue);
		rightBalanceModel.updateAxisMax(activity.app.service.eventListener.session.brush.maxValue);
		
		leftBalanceModel.zoomIn();
		rightBalanceModel.zoomIn();
	}
	
	@Override
	public void onTabSelected(final int tabIndex) {
		// Selection 1 chooses the history graphs, and any other index keeps the force pair.
		switch (model.getSelectedIndex()) {
			default:
				leftGraph.setModel(leftModel);
				rightGraph.setModel(rightModel);
				break;
			case 1:
		    	activity.runWithDialog(R.string.BigProgress, new Runnable(){
					@Override
					public void run() {
						leftReady = false;
						rightReady = false;
						
						// The models are set without invalidating; the callbacks below are
						// scheduled before either drawAsync starts.
						leftGraph.setModelDontInvalidate(leftBalanceModel);
						rightGraph.setModelDontInvalidate(rightBalanceModel);
						
						leftGraph.deferredAction.schedule(new DeferredAction.Callback() {
							@Override
							public void onTriggered() {		
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// E.g. left finishes first: rightReady is false, so
										// leftReady becomes true. When right finishes it finds
										// leftReady true and dismisses the dialog.
										if (rightReady) activity.dismissPendingDialog();
										else leftReady = true;
									}
								});
							}
						});
						
						rightGraph.deferredAction.schedule(new DeferredAction.Callback() {
							@Override
							public void onTriggered() {		
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (leftReady) activity.dismissPendingDialog();
										else rightReady = true;
									}
								});
							}
						});
						
						leftGraph.drawAsync(activity);
						rightGraph.drawAsync(activity);
					}
				}, new ServiceActivity.ActionRunnableCheck() {
					// Same gate as the other recall pages: a session whose current split has more
					// than 100 items.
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
		
		// Reassigns the activity's shared strip to this page's adapter and listener.
		activity.tabRange.setModel(model);
    	activity.tabRange.horizontalPadding= TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics());
    	activity.tabRange.setVisibility(View.VISIBLE);
    	model.notifyListeners(model.getCurrentIndex());
		activity.tabRange.setListener(this);
		activity.tabRange.requestLayout();
		
		// Posted, so both graphs redraw after the layout request.
		activity.tabRange.post(new Runnable() {
			     	@Override public void run() {
			     		leftGraph.invalidate();
			     		rightGraph.invalidate();
			     	}
			     });
		
		activity.updateDateTime();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle bundle) {
		super.onCreateView(inflater, container, bundle);
		
		model = new ModeAdapter(activity);
		
    	View rootView = inflater.inflate(R.layout.fragment_recall_balance_two_sided, container, false);
  	    	    
	    TextView labelTopLeftL = (TextView)rootView.findViewById(R.id.tvLabelTopLeftL);
	    if (labelTopLeftL != null) {
	    	labelTopLeftL.setTypeface(activity.typeface);
	    	labelTopLeftL.setText(getResources().getString(R.string.ForceLN));
	    	labelTopLeftL.setVisibility(View.VISIBLE);
	    }
	    
	    TextView labelTopLeftR = (TextView)rootView.findViewById(R.id.tvLabelTopLeftR);
	    if (labelTopLeftR != null) {
	    	labelTopLeftR.setTypeface(activity.typeface);
	    	labelTopLeftR.setText(getResources().getString(R.string.ForceRN));
	    	labelTopLeftR.setVisibility(View.VISIBLE);
	    }
	    
	    // Unlike the labels, the graphs are used without null checks, so the layout must contain
	    // both.
	    leftGraph = (GraphViewBufferedDraw) rootView.findViewById(R.id.gvGraphL);
	    rightGraph = (GraphViewBufferedDraw) rootView.findViewById(R.id.gvGraphR);
	    leftGraph.setTypeface(activity.typeface);
	    rightGraph.setTypeface(activity.typeface);
	    
	    final String l_name = getResources().getString(R.string.StrLenLm);
		final String r_name = getResources().getString(R.string.StrLenRm);
	    
	    // Without a session the global default device type is used.
	    int dt = activity.app.service.eventListener.session.session != null?activity.app.service.eventListener.session.session.deviceTypeMode:AppUtils.DeviceModes.deviceType;
	    
	    // true is given for the left model and false for the right.
	    leftModel = new RangeSeries(true, dt, l_name, "");
	    rightModel = new RangeSeries(false, dt, r_name, "");
	    
	    leftBalanceModel = new HistoryGraph(l_name, "");
	    rightBalanceModel = new HistoryRightGraph(r_name, "");
	    
	    leftGraph.setModel(leftModel);
	    rightGraph.setModel(rightModel);
	    
	    // Loads data before the view is returned, so a session with stroke data and a split must
	    // already exist.
	    refreshData();
		return rootView;
	}

}
