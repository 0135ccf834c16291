package com.bravolix.hub.app;

import com.bravolix.hub.WebaApp;
import com.bravolix.hub.app.stroke.Workout;
import com.bravolix.hub.database.DbTables.SessionDao;
import com.bravolix.hub.net.Request;
import com.bravolix.hub.net.Transfer;
import com.bravolix.hub.net.requests.UploadRequest;
import com.bravolix.hub.util.IntBitSet;
import com.bravolix.hub.util.SizedPacketBuffer;

import java.util.ArrayList;

/** Session task that proceeds only while the server connection is online. */
public class SessionStep extends BaseComponent {
	/** Current step: 1 start, 2 uploading the stored sessions, 5 done, 6 failed. */
	public int step;
	public Transfer pendingAction;
	/** The stored sessions step 2 has still to upload. */
	protected ArrayList<Workout> sessions = new ArrayList<Workout>();
	
	public SessionStep(WebaApp app) {
		super(app);
		reset();
	}
	
	/**
	 * Takes the end (79) of the pending upload: an accepted one (200) sends the next session, any
	 * other end fails.
	 */
	@Override public void onEvent(IntBitSet msgTypes, Object msgData) {
		if (msgTypes.contains(79) && msgData != null && msgData == pendingAction) {
			if (pendingAction.request.getState() == Request.SUCCEEDED && pendingAction.request.responseCode == 200)
				advance();
			else
				fail();
		}
	}
	
	/** Prepares session data structures. */
	public void reset() {
		step = 1;
		pendingAction = null;
		sessions.clear();
	}
	
	/** Restarts from the first step. */
	public void restart() {
		reset();
	}
	
	//////////////////////////////// RUNNER ////////////////////////////////
	/** Advances to next task, if any. */
	public void advance() {
		// Step 1 goes to step 2, which uploads the stored sessions one at a time under the
		// signed-in user (onEvent calls this again for the next one); with none left the sync is
		// done (5). Every other step fails. Going offline at step 1 dispatches 68 twice, once
		// inside fail() and once here.
		if (step == 1) {
			if (app.service.serverConnection.isOnline()) {
				step = 2;
				SessionDao.loadSessions(app.service.dataStore, 0, Integer.MAX_VALUE, sessions, this);
			}
			else
				fail();
		}
		else if (step != 2) {
			fail();
			return;
		}
		
		if (step == 2 && sessions.isEmpty())
			step = 5;
			
		app.dispatch(new int[]{68});
		
		if (step == 2) {
			Workout session = sessions.remove(0);
			try {
				session.readBinary(new SizedPacketBuffer(-1, SessionDao.getSessionData(app.service.dataStore, session.rowId)));
				session.account = app.service.currentUser;
				// Held while the transfer is set: its end (79) comes from the worker thread under
				// this lock.
				synchronized (app.service.eventListener) {
					pendingAction = app.service.serverConnection.send(new UploadRequest(app, session));
				}
			}
			catch (Exception e) {
				pendingAction = null;
			}
			// offline, or a session that can't be read
			if (pendingAction == null) fail();
		}
	}
	
	/** Stops current task and marks as failed. */
	public void fail() {
		step = 6;
		
		app.dispatch(new int[]{68});
	}
}
