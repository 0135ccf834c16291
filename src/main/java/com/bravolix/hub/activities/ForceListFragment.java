/*
 * Calibration list page for force: it uses a PolynomialGraph as the model and puts the force
 * caption on both the list header and the value editor.
 */
package com.bravolix.hub.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravolix.hub.R;
import com.bravolix.hub.app.chart.PolynomialGraph;

public class ForceListFragment extends CalibrationFragment {
	
	@Override
	public void prepareViews() {
		polynomialModel = new PolynomialGraph();
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle bundle) {
		// The superclass builds the view and valueEdit; this code only relabels them, so it must
		// run after that call.
		View rootView = super.onCreateView(inflater, container, bundle);
		
		// One string serves as both the header text and the editor caption, so the two match.
		String name = getResources().getString(R.string.ForceN);
		((TextView)rootView.findViewById(R.id.tvListHeaderValue)).setText(name);
		valueEdit.setCaption(name);
		
		return rootView;
	}

}
