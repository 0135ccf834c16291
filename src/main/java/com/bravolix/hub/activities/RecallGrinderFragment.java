/*
 * Recall page with two polar views, front and back. The tab adapter switches each view between a
 * ring model of the session's forward or backward polar force and a multi-series model built from
 * the current split. refreshData feeds all four models. onTabSelected swaps the pair, and for the
 * multi-series pair it renders both caches asynchronously behind a progress dialog. frontReady and
 * backReady let the dialog close only after both renders finish.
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
import com.bravolix.hub.app.chart.PolarMultiSeries;
import com.bravolix.hub.app.chart.PolarRing;
import com.bravolix.hub.app.options.ModeAdapter;
import com.bravolix.hub.i.slots.ItemTables;
import com.bravolix.hub.views.PolarViewBufferedDraw;
import com.bravolix.hub.views.TabView;
import com.bravolix.hub.views.widget.DeferredAction;

public class RecallGrinderFragment extends BaseRecallFragment implements TabView.OnTabSelectedListener {
	
	ModeAdapter model;
	
	PolarViewBufferedDraw polarFront;
	PolarViewBufferedDraw polarBack;
	
	PolarRing frontModel;
	PolarRing backModel;
	
	PolarMultiSeries frontPolarModel;
	PolarMultiSeries backPolarModel;	
	
	/**
	 * Reset before each render. The first callback to finish sets its own flag, and the second
	 * sees that flag and dismisses the dialog. Both run through runOnUiThread, so their reads and
	 * writes do not interleave.
	 */
	boolean frontReady;
	boolean backReady;
	
	public static RecallGrinderFragment newInstance() {
		RecallGrinderFragment result = new RecallGrinderFragment();
	    return result;
	}
	
	@Override
	public void refreshData() {
		// There is no null check, so a session with a current split must exist whenever this runs,
		// including from onCreateView.
		frontModel.setSource(activity.app.service.eventListener.session.session.forcePolarForward);
		backModel.setSource(activity.app.service.eventListener.session.session.forcePolarBackward); 	
		
		frontModel.notifyDataSetChanged();
    	backModel.notifyDataSetChanged();
		
		// Both multi-series models get the same split items and brush maximum; they differ only in
		// the flag given to their constructors.
		frontPolarModel.setRings(activity.app.service.eventListener.session.session.currentSplit.items, activity.app.service.eventListener.session.brush.maxValue);
		backPolarModel.setRings(activity.app.service.eventListener.session.session.currentSplit.items, activity.app.service.eventListener.session.brush.maxValue);
		
		frontPolarModel.notifyDataSetChanged();
		backPolarModel.notifyDataSetChanged();
	}
	
	@Override
	public void onTabSelected(final int tabIndex) {
		// Selection 1 chooses the multi-series models, and any other index keeps the rings.
		switch (model.getSelectedIndex()) {
			default:
				polarFront.setModel(frontModel);
				polarBack.setModel(backModel);
				break;
			case 1:
		    	activity.runWithDialog(R.string.BigProgress, new Runnable(){
					@Override
					public void run() {
						frontReady = false;
						backReady = false;
						
						polarFront.setModelDontInvalidate(frontPolarModel);
						polarBack.setModelDontInvalidate(backPolarModel);
						
						// Both callbacks are scheduled before either render starts.
						polarFront.ticker.schedule(new DeferredAction.Callback() {
							@Override
							public void onTriggered() {		
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// E.g. front finishes first: backReady is false, so
										// frontReady becomes true. When back finishes it finds
										// frontReady true and dismisses the dialog.
										if (backReady) activity.dismissPendingDialog();
										else frontReady = true;
									}
								});
							}
						});
						
						polarBack.ticker.schedule(new DeferredAction.Callback() {
							@Override
							public void onTriggered() {		
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (frontReady) activity.dismissPendingDialog();
										else backReady = true;
									}
								});
							}
						});
						
						polarFront.renderCacheAsync(activity);
						polarBack.renderCacheAsync(activity);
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
		
		// Posted, so both polar views redraw after the layout request.
		activity.tabRange.post(new Runnable() {
			     	@Override 
			     	public void run() {
			     		polarFront.invalidate();
			     		polarBack.invalidate();
			     	}
			     });
		
		activity.updateDateTime();
	}
	
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle bundle) {
		super.onCreateView(inflater, container, bundle);
		
		model = new ModeAdapter(activity);
		
    	View rootView = inflater.inflate(R.layout.fragment_recall_balance_grinder, container, false);
    	    			   
    	// The labels are used without null checks, so the grinder layout must contain both.
    	TextView labelF = (TextView)rootView.findViewById(R.id.tvLabelF);
		TextView labelB = (TextView)rootView.findViewById(R.id.tvLabelB);
		
		labelF.setTypeface(activity.typeface);
		labelB.setTypeface(activity.typeface);
		
		labelF.setText(ItemTables.controlSlots.slot1013.getLabel());
		labelB.setText(ItemTables.controlSlots.slot1014.getLabel());
		
		polarFront = (PolarViewBufferedDraw) rootView.findViewById(R.id.vPolarF);
		polarBack = (PolarViewBufferedDraw) rootView.findViewById(R.id.vPolarB);
		
		polarFront.setTypeface(activity.typeface);
		polarBack.setTypeface(activity.typeface);
		
		frontModel = new PolarRing();
		backModel = new PolarRing();
		
		// true is given for the front model and false for the back.
		frontPolarModel = new PolarMultiSeries(true);
		backPolarModel = new PolarMultiSeries(false);	
		
		// The page opens on the ring models; refreshData fills them before the view is returned.
		polarFront.setModel(frontModel);
		polarBack.setModel(backModel);
		
		refreshData();
		return rootView;
	}

}
