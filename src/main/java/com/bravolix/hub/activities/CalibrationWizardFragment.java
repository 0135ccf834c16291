/*
 * Runs a length calibration wizard for one side. The controller is that side's chart from the
 * current session. refreshState turns controller.step (1 to 6) into which widgets show and what
 * the message says. The Next button checks and stores the entered length on step 3, restarts on
 * step 6, and otherwise advances the controller. getSide() equal to 2 selects the left chart and
 * preference key, and any other value selects the right. Events carrying bit 95 re-run
 * refreshState, and each event is also passed to the child properties fragment when it exists.
 */
package com.bravolix.hub.activities;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bravolix.hub.R;
import com.bravolix.hub.app.AppUtils;
import com.bravolix.hub.app.LengthCalibration;
import com.bravolix.hub.app.calibration.WeightChartSet;
import com.bravolix.hub.util.IntBitSet;

public class CalibrationWizardFragment extends BaseCalibFragment {
	
	public ProgressBar progressBar;
	public LinearLayout propertiesLayout;
	public RadioGroup oarTypeGroup;
	public EditText valueInput;
	public Button nextButton;
	public TextView messageView;
	
	/**
	 * Chosen in onCreateView from the session's WeightChartSet; its step drives both refreshState
	 * and the click handler.
	 */
	LengthCalibration controller;		

	@Override
	public void onEvent(final IntBitSet changed, final Object sender) {
		super.onEvent(changed, sender);
		// Only bit 95 redraws the wizard; other bits reach just the superclass and the child
		// fragment.
		if (changed.contains(95)) refreshState();
    	
	    // Looked up by the tag onCreateView used; a fragment transaction commit is not immediate,
	    // so this can be null and the forward is then skipped.
	    DistanceKayakPropertiesFragment fMain = (DistanceKayakPropertiesFragment)getChildFragmentManager().findFragmentByTag("tag_fragment_properties");
	    if (fMain != null) fMain.onEvent(changed, sender);
	}
	
	public void refreshState() {
		// Without a service nothing changes, since step 4 reads preferences through it.
		if (activity.app.service == null) return;
		
		// A step outside 1 to 6 leaves every widget as it was.
		switch(controller.step) {
			case 1:case 2:
		        progressBar.setVisibility(View.GONE);
		        messageView.setText(R.string.CalibMsgLength0);
		        propertiesLayout.setVisibility(View.GONE);
		        valueInput.setVisibility(View.GONE);
		        nextButton.setVisibility(View.VISIBLE);
		        nextButton.setText(R.string.NEXT);
				break;
			case 3:
		        progressBar.setVisibility(View.GONE);
		        messageView.setText(R.string.CalibMsgEnterLength);
		        propertiesLayout.setVisibility(View.GONE);
		        valueInput.setVisibility(View.VISIBLE);
		        nextButton.setVisibility(View.VISIBLE);
		        nextButton.setText(R.string.NEXT);
				break;
			case 4:
				// Falls back to 100 when no length is stored for this side; e.g. a stored 120 on
				// the left makes the CalibMsgLength text show 120.
				int length = activity.app.service.preferences.getInt(getSide()==2?"calibration_length_l":"calibration_length_r", 100);
				
		        progressBar.setVisibility(View.GONE);
		        messageView.setText(String.format(getResources().getString(R.string.CalibMsgLength), String.format("%d", length)));
		        propertiesLayout.setVisibility(View.GONE);
		        valueInput.setVisibility(View.GONE);
		        nextButton.setVisibility(View.VISIBLE);
		        nextButton.setText(R.string.NEXT);
				break;
			case 5:
		        // While step 5 waits, the spinner shows and the button is hidden, so the user
		        // cannot advance.
		        progressBar.setVisibility(View.VISIBLE);
		        messageView.setText(R.string.PleaseWait);
		        propertiesLayout.setVisibility(View.GONE);
		        valueInput.setVisibility(View.GONE);
		        nextButton.setVisibility(View.GONE);
		        nextButton.setText(R.string.FINISH);
				break;
			case 6:
		        progressBar.setVisibility(View.GONE);
		        messageView.setText(R.string.CalibSuccessful);
		        // The properties, which hold the child fragment, appear only on the success step.
		        propertiesLayout.setVisibility(View.VISIBLE);
		        valueInput.setVisibility(View.GONE);
		        nextButton.setVisibility(View.VISIBLE);
		        nextButton.setText(R.string.FINISH);
				break;
		}
	}
    
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle bundle) {
		super.onCreateView(inflater, container, bundle);
		
		final View rootView = inflater.inflate(R.layout.activity_calib_wizard, container, false);
		// Needs the service and a session that is a WeightChartSet; side 2 takes leftChart and any
		// other side takes rightChart.
		controller = getSide()==2?((WeightChartSet)activity.app.service.eventListener.sessionState.session).leftChart:((WeightChartSet)activity.app.service.eventListener.sessionState.session).rightChart;
	    
	    progressBar = (ProgressBar) rootView.findViewById(R.id.pbProgress);
		if (progressBar != null) progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.weba_prog_bar), PorterDuff.Mode.SRC_IN);

		messageView = (TextView) rootView.findViewById(R.id.tvMessage);
		if (messageView != null) messageView.setTypeface(activity.typeface);

		propertiesLayout = (LinearLayout) rootView.findViewById(R.id.lyProperties);
		
		valueInput = (EditText)rootView.findViewById(R.id.etValue);
		if (valueInput != null) {
			valueInput.setTypeface(activity.typeface);
			valueInput.setRawInputType(InputType.TYPE_CLASS_NUMBER);
			
			// Prefilled with the stored length for this side, or 100 when none is stored.
			int length = activity.app.service.preferences.getInt(getSide()==2?"calibration_length_l":"calibration_length_r", 100);
			valueInput.setText(String.format("%d", length));
		}
		
		oarTypeGroup = (RadioGroup)rootView.findViewById(R.id.rgOarType);
		// The oar type choice is hidden in this wizard.
		if (oarTypeGroup != null) oarTypeGroup.setVisibility(View.GONE);
		
		nextButton = (Button) rootView.findViewById(R.id.buNext);
		if (nextButton != null) {
			nextButton.setTypeface(activity.typeface);
			nextButton.setOnClickListener(new View.OnClickListener() {
	      	    public void onClick(final View v) {
	      	    	// Step 3 validates and stores before advancing, step 6 restarts instead of
	      	    	// advancing, and every other step only advances.
	      	    	switch(controller.step) {
	      	    		case 3:
	      	    			// Empty or non-numeric text leaves length at 0, which then goes
	      	    			// through the same validity check as any other number.
	      	    			int length = 0;
	      	    			try {
	      	    				length = Integer.parseInt(valueInput.getText().toString().trim());
	      	    			} catch (NumberFormatException e) {
	      	    				// unparsable input keeps length at 0
	      	    			}
	      	    			
	    	    			// An invalid value shows a dialog and returns without storing or
	    	    			// advancing, so the wizard stays on step 3.
	    	    			if (!AppUtils.DeviceEnvironment.isValidPower(length)) {
	    	    				activity.setDialogId(R.string.CalibLengthInvalid);
	    	    				return;
	    	    			}
	    	   				activity.app.service.preferences.putInt(getSide()==2?"calibration_length_l":"calibration_length_r", length);
	      	    			
	    	    			break;
	    	    		// Finish restarts the controller and begins again; the return skips
	    	    		// advance().
	    	    		case 6:
	    	    			controller.restart();
	    	    			controller.begin();
	    	    			return;
	    	    		default: 
	      	    	}
	      	    	controller.advance();
	      	    }
	      	});
		}
		
		// Adds the properties child for this side (true for left) under the tag that onEvent looks
		// up.
		getChildFragmentManager()
			.beginTransaction()
			.replace(R.id.lyContainterProperties, DistanceKayakPropertiesFragment.newInstance(getSide()==2), "tag_fragment_properties")
			.commit();

    	// Shows the initial step before any event arrives.
    	refreshState();
		return rootView;
	}

}
