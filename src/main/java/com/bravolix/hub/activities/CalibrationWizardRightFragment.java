/*
 * Right-side calibration wizard: getSide returns 3, so the base uses the right chart and
 * calibration_length_r.
 */
package com.bravolix.hub.activities;

public class CalibrationWizardRightFragment  extends CalibrationWizardFragment {
	
	public static CalibrationWizardRightFragment newInstance() {
		CalibrationWizardRightFragment result = new CalibrationWizardRightFragment();
	    return result;
	}
	
	@Override
	public int getSide() {
		return 3;
	}

}
