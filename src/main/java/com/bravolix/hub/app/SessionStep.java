package com.bravolix.hub.app;

import com.bravolix.hub.WebaApp;
import com.bravolix.hub.net.Transfer;
import com.bravolix.hub.util.IntBitSet;

/** Session task that proceeds only while the server connection is online. */
public class SessionStep extends BaseComponent {
	/** Current step: 1 start, 2 online, 6 failed. */
	public int step;
	public Transfer pendingAction;
	
	public SessionStep(WebaApp app) {
		super(app);
		reset();
	}
	
	/**
	 * Ignores every event.
	 */
	@Override public void onEvent(IntBitSet msgTypes, Object msgData) {
		
	}
	
	/** Prepares session data structures. */
	public void reset() {
		step = 1;
		pendingAction = null;
	}
	
	/** Restarts from the first step. */
	public void restart() {
		reset();
	}
	
	//////////////////////////////// RUNNER ////////////////////////////////
	/** Advances to next task, if any. */
	public void advance() {
		// Only step 1 can advance. Every other step, including 2, fails. Going offline at step 1
		// dispatches 68 twice, once inside fail() and once here.
		if (step == 1) {
			if (app.service.serverConnection.isOnline())
				step = 2;
			else
				fail();
				
			app.dispatch(new int[]{68});
		}
		else fail();
	}
	
	/** Stops current task and marks as failed. */
	public void fail() {
		step = 6;
		
		app.dispatch(new int[]{68});
	}
}
