package com.bravolix.hub.app;

import android.os.AsyncTask;

import com.bravolix.hub.WebaApp;
import com.bravolix.hub.app.stroke.Workout;
import com.bravolix.hub.database.DbTables;
import com.bravolix.hub.util.MiscUtils;
import com.bravolix.hub.util.SizedPacketBuffer;

import java.io.File;

/** Loads a stored workout from the database in the background and makes it
 * the active session. */
public class BindingController {
	/** Binding state: 1 idle, 2 loading, 3 loaded, 4 failed. */
	public int state;

	/** Workout being loaded in the current binding attempt (if active). */
	public Workout pendingDevice;
	WebaApp app;

	/////////////////////////////////////////////////////////////////////////
	public BindingController(WebaApp app) {
		this.app = app;
		reset();
	}

	// OVERRIDABLE METHODS
	/////////////////////////////////////////////////////////////////////////
	/** Hook; does nothing by default. */
	public void onStart() { }

	/////////////////////////////////////////////////////////////////////////
	/** Starts loading the given workout unless a binding is in progress. */
	public void startBinding(Workout phase) {
		// Only the idle state starts a load. After state 3 or 4, calls do nothing until reset() or
		// cancel().
		if (state != 1)  //if binding in progress
			return;
		
		// Both fields are set before the task starts, so the task never sees state 1.
		pendingDevice = phase;
		state = 2;
		
		runBindingTask();
		
		//dispatch UI continuation event
		app.dispatch(new int[]{91});
	}

	/** Hook; does nothing by default. */
	public void onBindingDone() { }

	/////////////////////////////////////////////////////////////////////////
	/**	Returns to idle state and releases the pending workout. */
	public void reset() {
		state = 1;
		pendingDevice = null;
	}
	
	/////////////////////////////////////////////////////////////////////////
	/** Cancels active task. */
	public void cancel() {
		// Only resets the fields. A task already running still finishes, but binds nothing.
		reset();
	}
	
	/////////////////////////////////////////////////////////////////////////
	protected void runBindingTask() {
		// Captured in a final local, so the task keeps this workout even if pendingDevice changes
		// or is cleared.
		final Workout device = pendingDevice;
		new AsyncTask<Void, Integer, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// Runs on a background thread; the tables must match the workout's type before it
				// is parsed.
				app.service.deviceManager.load(app.service.dataStore, 
					device.deviceTypeMode);
				
				byte[] binary = DbTables.SessionDao.getSessionData(
					app.service.dataStore, device.rowId);
				// Stays false when readBinary throws, which leads to state 4.
				boolean bound = false;
				try {
					bound = device.readBinary(new SizedPacketBuffer(-1, binary));
				}
				catch (Exception e) {
					// dump the unreadable data to a file
					MiscUtils.writeText(app, 
						new File(AppUtils.DeviceEnvironment.getDocumentsPath(), 
							device.getFileName(app) + ".bindmp"), binary);
				}
				// A reset or cancel since the start, or a newer binding, leaves this one unused.
				if (device != pendingDevice)
					return null;
				
				// The previous session is closed only if it holds a different workout, so
				// rebinding the same workout does not close it.
				if (bound) {
					// close any other active session, then set new workout	
					if ((app.service.eventListener.session.session != null) &&
					 		(app.service.eventListener.session.session != device))
						app.service.eventListener.session.clearSession();
					app.service.eventListener.session.reset();
					
					app.service.eventListener.session.setSession(device);
					state = 3;
				}
				else {
					state = 4;
				}
				
				//dispatch UI continuation event
				app.dispatch(new int[]{91});
				
				return null;
			}
		}.execute();
	}
}
