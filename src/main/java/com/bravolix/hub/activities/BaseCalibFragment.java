package com.bravolix.hub.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravolix.hub.activities.base.BaseActivity3;
import com.bravolix.hub.util.IntBitSet;

/**
 * Base of the calibration and sensor-properties pages. The host is ActivityCalibration,
 * ActivityCalibrationWizard or ActivitySensorProperties; they route events and dialog actions to
 * the current page through the hooks below, which do nothing unless a page overrides them.
 */
public class BaseCalibFragment extends Fragment {
	BaseActivity3 activity = null;

	/**
	 * Calibration channel of this page, taken from getSide() when the view is created.
	 */
	int channelIndex;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Always returns null. Subclasses that show a view must build their own.
		activity = (BaseActivity3) getActivity();
		channelIndex = getSide();
		return null;
	}

	public int getSide() {
		return 0;
	}

	public void onEvent(IntBitSet events, Object args) {
	}

	public void onDetachActivity() {
	}

	public void refresh() {
	}

	public void reload() {
	}

	public void updateConfig() {
	}

	// Point list actions of the calibration dialogs.

	public void addPoint(double value, int index) {
	}

	public void removePoint() {
	}

	public void clearPoints() {
	}

	public void resetSelection() {
	}

	public void applyCalibration() {
	}

	public void captureFirstPoint() {
	}

	public void captureSelectedPoint() {
	}

	public void updateEditState() {
	}

	public void calculatePolynomial() {
	}

	public void sendToSensor() {
	}
}
