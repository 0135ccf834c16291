package com.bravolix.hub.app;

import com.bravolix.hub.WebaApp;
import com.bravolix.hub.app.calibration.SeriesGroup;
import com.bravolix.hub.util.IntBitSet;

/**
 * Holds the display state of a session and the series group created for it.
 */

public class SessionState extends BaseComponent {

	public byte mode;
	public boolean enabled;
	public int phase;

	public int progress;
	public int errorCount;

	public int sampleIndex;
	public float minValue;
	public float maxValue;

	public float offset;
	public float scale;
	public int timeoutMs;
	public String label;

	public SeriesGroup session = null;

	public SessionState(WebaApp app) {
		super(app);
		// session is still null here, so construction never refreshes a session.
		reset();
	}

	/* Reset semantic properties */
	public void reset() {
		/* Clear session data on reset */
		if (session != null) {
			// The existing session is refreshed, not replaced; reset keeps the same group.
			session.refresh();
		}

		/* Clear remaining user variables */
		mode = -1;
		enabled = false;
		phase = 0;
		progress = 0;
		errorCount = 0;
		sampleIndex = 0;
		minValue = 0f;
		maxValue = 0f;
		offset = 0f;
		scale = 0f;
		timeoutMs = 0;
	}

	public void openSession() {
		session = AppUtils.DeviceModes.createSensorHandler(
				AppUtils.DeviceModes.deviceType, app
		);
		// create may return null; then open and close do nothing.
		if (session != null) session.onResume();
	}

	public void closeSession() {
		if (session != null) session.onPause();
	}

	@Override
	public void onEvent(IntBitSet types, Object data) {}
}
