/*
 * Left-side calibration wizard: getSide returns 2, which selects the left chart and the
 * calibration_length_l key.
 */
package com.bravolix.hub.activities;

public class CalibrationWizardLeftFragment  extends CalibrationWizardFragment {
	
	public static CalibrationWizardLeftFragment newInstance() {
		CalibrationWizardLeftFragment result = new CalibrationWizardLeftFragment();
	    return result;
	}
	
	@Override
	public int getSide() {
		return 2;
	}

}
