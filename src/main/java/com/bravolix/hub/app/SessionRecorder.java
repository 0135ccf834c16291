/*
 * Records a workout session from device samples and GPS fixes, then saves, imports, shares or
 * discards it. beginCountdown and startCountdown run a CountdownThread that waits on phaseLock and
 * then calls startRecording, which builds the session, storage and tracker. While phase is 4,
 * onEvent passes each sample event through recordSample, which turns detected strokes into points
 * in the current split, and finishSample, which updates the tracker and calls saveNewStrokes to
 * write finished points to part files. stopRecording, resumeRecording, endSession and
 * finishSession move the integer phase and take the event listener's monitor, so sample handling
 * does not interleave. Database rows and part files are created by ensureRecord and initStorage
 * and removed again by finalizeStorage unless flushStorage has kept them.
 */
package com.bravolix.hub.app;

import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Pair;

import com.bravolix.hub.WebaApp;
import com.bravolix.hub.app.AppUtils.DeviceModes;
import com.bravolix.hub.app.stats.GpsStats;
import com.bravolix.hub.app.stats.StrokeCalculator;
import com.bravolix.hub.app.stroke.ForceModel;
import com.bravolix.hub.app.stroke.ForceStrokeDetector;
import com.bravolix.hub.app.stroke.SampleFactory;
import com.bravolix.hub.app.stroke.SampleList;
import com.bravolix.hub.app.stroke.StrokeBoundaryDetector;
import com.bravolix.hub.app.stroke.StrokeDetector;
import com.bravolix.hub.app.stroke.StrokeSet;
import com.bravolix.hub.app.stroke.SwimSample;
import com.bravolix.hub.app.stroke.TimeInterval;
import com.bravolix.hub.app.stroke.Trackpoint;
import com.bravolix.hub.app.stroke.Workout;
import com.bravolix.hub.app.stroke.DataSeries;
import com.bravolix.hub.database.DbTables.SessionDao;
import com.bravolix.hub.net.Request;
import com.bravolix.hub.net.Transfer;
import com.bravolix.hub.net.requests.UploadRequest;
import com.bravolix.hub.util.IntBitSet;
import com.bravolix.hub.util.MiscUtils;
import com.bravolix.hub.util.WorkerThread;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;

public class SessionRecorder extends BaseComponent
{
	/**
	 * Sent as the dispatch token by endSession and finishSession, so receivers can tell which kind
	 * of stop produced the event.
	 */
	public static final Object stopToken = new Object();
	public static final Object finishToken = new Object();
	/**
	 * Shared by all instances. Each constructor reapplies the pattern "#.####", which gives at
	 * most four fraction digits with English separators.
	 */
	public static final DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.ENGLISH);

	public Workout session;
	public SplitReportWriter storage;
	public StrokeCalculator tracker;
	ForceModel forceModel;
	Object threadLock;
	CountdownThread countdownThread;
	Transfer uploadRequest;

	public StrokeDetector filter;
	public DataSeries brush;
	public SampleFactory strokeFactory;

	/**
	 * Read once by finishSession and then reset to 2. Value 2 adds message 63, 3 aborts the
	 * session, and 1 ends the recording.
	 */
	public int nextAction;

	public long recordId;
	public File primaryFile;
	public File backupFile;
	public int cursor;
	public long lastSaveTime;
	public long savedCount;

	public TimedValue timer;

	public boolean dirty;
	public boolean pendingSave;
	public boolean pendingRestart;
	public boolean uploading;
	public boolean initialSent;
	public boolean finalSent;
	public boolean startSent;
	public boolean endSent;
	public int drawIndex;

	public boolean deviceSide;
	public PrintStream logStream;

	public long lastTime;
	public boolean firstPoint;
	public boolean stopped;
	public boolean stopRequested;
	public Stopwatch clock;
	public int currentWidth;
	public long lastStrokeTime;
	public int maxRetries;

	private Location lastLocation;
	private Location newLocation;

	private long lastSpeedTime;
	private float speed;
	/**
	 * Used by endSession: a speed computed longer ago than this is not reused for the final point.
	 */
	private long speedTimeoutMillis = 20 * 1000; // ignore speed values older than 20 s

	// tracks recording phase
	public int phase;
	public boolean isCountingDown() { return phase == 2; }
	public boolean isCountdownDone() { return phase == 3; }
	public boolean isIdle() { return (phase == 1) || (phase == 6) || (phase == 7) || (phase == 8); }
	public boolean isRecording() { return phase == 4; }
	public boolean isFinishing() { return phase == 5; }
	public boolean isSaving() { return phase == 6; }
	public boolean isImported() { return phase == 7; }
	public boolean isEnded() { return phase == 8; }

	/**
	 * Guards countdownSignaled and carries the wait and notify between the countdown thread and
	 * cancelCountdown or skipCountdown.
	 */
	protected final Object phaseLock = new Object();
	protected boolean countdownSignaled = false;
	public long countdownMillis;
	public long pauseStartedAt;

	/**
	 * initialize must run before createSession can work, because it creates the filter, brush and
	 * sample factory. clearSession then clears storage, record id and flags from a clean state.
	 */
	public SessionRecorder(WebaApp app)
	{
		super(app);

		decimalFormat.applyPattern("#.####");

		phase = 1;
		maxRetries = 10;

		filter = null;
		brush = null;
		strokeFactory = null;

		clock = new Stopwatch();
		firstPoint = true;
		stopped = true;

		countdownThread = null;
		threadLock = new Object();

		initialize();
		clearSession();
		resetDefaults();
	}

	/**
	 * Setting the flag under the lock and notifying wakes a waiting countdown thread. That thread
	 * then sees the signal and does not start recording.
	 */
	public void cancelCountdown()
	{
		synchronized(phaseLock)
		{
			countdownSignaled = true;
			phaseLock.notify();
		}

		phase = 1; // discard recording
	}

	/**
	 * Called by the countdown thread when its wait times out, or directly when the countdown is 0.
	 * lastTime is read after createSession has reset the clock.
	 */
	public void startRecording()
	{
		createSession();
		phase = 4;
		nextAction = 2;
		lastTime = clock.getElapsed();

		app.dispatch(new int[]{43, 51});
	}

	/**
	 * Only acts while recording. Phase becomes 5 before recordSample runs with recordingStopped
	 * true, so the stroke in progress is flushed as the last one. Listeners are notified on a new
	 * thread rather than the caller's.
	 */
	public void stopRecording()
	{
		if(phase == 4)
		{
			final IntBitSet event = IntBitSet.of(43, 52);
			synchronized(app.service.eventListener)
			{
				phase = 5;
				if(recordSample(event, lastTime, true))
				{
					finishSample(event);
				}

				clock.pause();
				lastLocation = null;
				newLocation = null;
			}

			new Thread()
			{
				@Override
				public void run()
				{
					app.dispatch(event);
				}
			}.start();
		}
	}

	/**
	 * Only acts from phase 5. Resetting the filter discards stroke data from before the pause.
	 * lastTime restarts from the resumed clock.
	 */
	public void resumeRecording()
	{
		if(phase == 5)
		{
			filter.reset();
			stopRequested = true; // marks the next stroke as the first one after resuming
			if(tracker != null)
			{
				tracker.onStop();
			}

			clock.resume();
			firstPoint = false;
			lastTime = clock.elapsed;
			phase = 4;
			app.dispatch(new int[]{43, 53});
		}
	}

	/**
	 * The end time is the packet time minus clock.elapsed, in seconds, and never below 0. For
	 * example, 125000 and 5000 give 120. Valid intervals go to both lists. An invalid one is
	 * merged into a preceding invalid entry, so a run of invalid intervals becomes one entry, and
	 * the second list only ever receives valid ones.
	 */
	private void appendInterval(final SampleList list, final SampleList unused, TimeInterval interval, final long lastStrokePacketTime)
	{
		final long rawTime = lastStrokePacketTime;
		final long elapsed = (rawTime > clock.elapsed) ? (rawTime - clock.elapsed) : 0;
		interval.setEndTime((float) elapsed / 1000);

		if(interval.isValid())
		{
			list.addSample(interval);
			if(unused != null)
			{
				unused.addSample(interval);
			}
		}
		else
		{
			final int size = list.size();
			if(size > 0)
			{
				TimeInterval lastSample = (TimeInterval) list.get(size - 1);
				if(!lastSample.isValid())
				{
					lastSample.accumulate(interval);
					list.setRunningTotal(interval.endTime);
					return;
				}
			}

			list.addSample(interval);
		}
	}

	public void deleteTempFiles()
	{
		if(primaryFile != null)
		{
			primaryFile.delete();
		}

		if(backupFile != null)
		{
			backupFile.delete();
		}
	}

	public void closeLog()
	{
		if(logStream != null)
		{
			logStream.flush();
			logStream.close();
		}
	}

	/**
	 * Drops the session, storage parts, tracker and log and returns to phase 1 with record id -1.
	 * A failure to close the log is ignored, and the log reference is still cleared.
	 */
	public void releaseSession()
	{
		timer = null;
		if(storage != null)
		{
			storage.deletePartFiles();
			storage = null;
		}
		session = null;

		phase = 1;
		recordId = -1;

		if(filter != null)
		{
			filter.reset();
		}

		onSessionStart();
		releasePen();

		tracker = null;
		if(logStream != null)
		{
			try
			{
				logStream.close();
			}
			catch(Exception e)
			{
				// ;; cant' close stream
			}
			finally
			{
				logStream = null;
			}
		}

		deleteTempFiles();

		cursor = -1;
		lastSaveTime = -1;
		savedCount = 0;
		clock.reset();

		lastLocation = null;
		newLocation = null;
	}

	/**
	 * Once the row exists, flushStorage clears recordId. A later finalizeStorage then has no row
	 * to delete, so the saved row is kept. If the insert fails, 62 is dispatched instead.
	 */
	public void saveSession()
	{
		if(ensureRecord())
		{
			flushStorage();
			endRecording(true); // update database record
		}
		else
		{
			app.dispatch(new int[]{62});
		}
	}

	/**
	 * When merging the parts fails, they are deleted and storage is dropped, but a database row is
	 * still ensured.
	 */
	public boolean validateStorage()
	{
		if(storage != null)
		{
			storage.closeCurrentPart();
			if(!storage.mergeParts(app))
			{
				storage.deletePartFiles();
				storage = null;
			}
		}

		return ensureRecord();
	}

	public void flushStorage()
	{
		if(storage != null)
		{
			storage.clearCompleted();
		}
		recordId = -1;
	}

	/**
	 * While recordId is set, the row inserted by ensureRecord is deleted here. The result is false
	 * only when that delete fails.
	 */
	public boolean finalizeStorage()
	{
		if(storage != null)
		{
			storage.deleteCompleted();
		}

		return isRecordSaved();
	}

	/**
	 * Merges the parts and inserts the row, then clears recordId so the row survives. It then
	 * restarts the external task and moves to phase 8.
	 */
	public void abortSession()
	{
		validateStorage();
		flushStorage();
		resetTracker();
		endRecording(true);
	}

	/**
	 * Requires a session. If the session already has a row id, this returns true and leaves
	 * recordId as it is.
	 */
	public boolean ensureRecord()
	{
		boolean result = true;
		if(session.rowId == -1)
		{
			recordId = SessionDao.insertSession(app.service.dataStore, session.account.account.getTypeEmail(), session);
			result = (recordId != -1);
		}

		return result;
	}

	public boolean isRecordSaved()
	{
		return (recordId == -1) || SessionDao.deleteSession(app.service.dataStore, recordId);
	}

	public void notifyDone()
	{
		endRecording(true);
	}

	/**
	 * Does nothing without a session. The file is exposed through FileProvider under the authority
	 * packageName + ".provider" and dispatched with 58, or 57 is dispatched when writing fails.
	 */
	public void shareFile()
	{
		if(session != null)
		{
			File reportFile = ReportFiles.writeReport(app, session);
			if(reportFile != null)
			{
				final Uri uri = FileProvider.getUriForFile(app, app.getApplicationContext().getPackageName() + ".provider", reportFile);
				app.dispatch(uri, new int[]{58});
			}
			else
			{
				app.dispatch(new int[]{57});
			}
		}
	}

	@Override
	public void onEvent(final IntBitSet event, Object token) // tracks samples and location updates
	{
		// Upload completions are handled in every phase. They count only if the request is exactly
		// an UploadRequest for the current session. A 200 response finishes the session; any other
		// code adds 46 to this event.
		if(event.contains(79) && token != null)
		{
			if(uploadRequest == token)
			{
				if(uploadRequest.request.getClass() == UploadRequest.class && ((UploadRequest) uploadRequest.request).session == session)
				{
					if(uploadRequest.request.getState() == Request.SUCCEEDED)
					{
						if(uploadRequest.request.responseCode == 200)
						{
							final long createdTime = session.createdTime;
							notifyDone();
						}
						else
						{
							event.add(46);
						}
					}
				}
			}
		}

		if(isRecording())
		{
			// Location handling applies only to device type 0 with location settings on. A fix
			// arriving before the split exists is not stored, but it still triggers the optional
			// beep.
			if((DeviceModes.deviceType == 0) && app.service.eventListener.useLocationSettings())
			{
				if(event.contains(81))
				{
					if(session.currentSplit != null)
					{
						if(lastLocation == null)
						{
							lastLocation = (Location) token; // no speed computed for first point
							((GpsStats) tracker).onLocation(lastLocation);
						}
						else
						{
							Location location = (Location) token;
							// ignore earlier locations
							if(location.getTime() > lastLocation.getTime() && (newLocation == null || location.getTime() > newLocation.getTime()))
							{
								newLocation = location;
								updateLastPoint(event);
							}
						}
					}

					if(app.service.preferences.getDefaultBoolean("pref_key_location_update_beep", false))
					{
						MiscUtils.playAsset(app, "sounds/beep.mp3");
					}
				}
			}

			// Event 36 carries a new sample. Its time comes from the event listener and is kept so
			// that stop and end can flush with the same time.
			if(event.contains(36))
			{
				lastTime = app.service.eventListener.lastTime;
				if(recordSample(event, lastTime, false))
				{
					finishSample(event);
				}
			}

			// initialize calls releaseSession, which clears the session and sets phase 1, so this
			// ends the current recording.
			if(event.contains(125))
			{
				initialize();
			}

			// Ends the recording without dispatching 56.
			if(event.contains(97) && app.service.eventListener.stravaTask.state == 9)
			{
				app.service.eventListener.stravaTask.unregister();
				endRecording(false);
			}
		}
	}

	/**
	 * With location settings on, a speed is computed only when both a last and a pending fix
	 * exist, and the pending fix then becomes the last. Without location settings, GpsStats
	 * updates its statistics instead. Finished points are then written and flag 39 is set.
	 */
	protected void finishSample(IntBitSet event)
	{
		if(tracker != null)
		{
			tracker.processNewSample();
			if(DeviceModes.deviceType == 0)
			{
				if(app.service.eventListener.useLocationSettings())
				{
					if(lastLocation != null && newLocation != null)
					{
						computeSpeed();
						lastLocation = newLocation;
						newLocation = null;
					}
				}
				else
				{
					((GpsStats) tracker).updateStatistics();
				}
			}
		}

		saveNewStrokes(false);
		event.set(39);
	}

	/**
	 * Only called after a new fix has been stored next to a last one, so both are present for
	 * computeSpeed. If GpsStats has already reached the newest point, it returns without computing
	 * speed or setting 39.
	 */
	protected void updateLastPoint(IntBitSet event)
	{
		if(tracker != null)
		{
			if(DeviceModes.deviceType == 0)
			{
				final int numPoints = session.currentSplit.items.size();
				if(((GpsStats) tracker).lastSampleIndex < numPoints - 1 && (newLocation != null || lastLocation != null))
				{
					((GpsStats) tracker).onLocation(newLocation != null ? newLocation : lastLocation);
				}

				final int lastStroke = numPoints - 1;
				if(((GpsStats) tracker).lastIndex >= lastStroke)
				{
					return;
				}
				{
					computeSpeed();

					lastLocation = newLocation;
					newLocation = null;
				}
			}

			event.set(39);
		}
	}

	/**
	 * Location.distanceTo is in metres, so this is metres per second. For example, 12 m over 4000
	 * ms gives 3. The nanoTime stamp lets endSession judge how fresh the speed is.
	 */
	protected void computeSpeed()
	{
		final float delta = newLocation.distanceTo(lastLocation);
		final float elapsedSeconds = (float) (newLocation.getTime() - lastLocation.getTime()) / 1000;
		speed = delta / elapsedSeconds;

		lastSpeedTime = System.nanoTime();
		((GpsStats) tracker).onTick(speed);
	}

	protected void setTrackerEnabled(IntBitSet event, boolean leftTracker)
	{
		if(tracker != null)
		{
			tracker.processLatestStroke(leftTracker);
		}
	}

	/**
	 * Writes the points the tracker has finished. For example, with cursor 3 and frontCursor 7,
	 * points 4, 5 and 6 are written and cursor becomes 6. Point 7 is written, and cursor set to 7,
	 * only if it is valid or the session is ending. Nothing is written without storage, which
	 * initStorage creates only when the device has a profile.
	 */
	public void saveNewStrokes(boolean endSession)
	{
		if(session != null && session.currentSplit != null && session.currentSplit.items.size() > 0 && tracker != null && storage != null)
		{
			final int frontCursor = ((DeviceModes.deviceType == 0) && !endSession) ? ((GpsStats) tracker).lastIndex : tracker.strokeIndex;
			if(frontCursor >= 0)
			{
				final int oldCursor = session.currentSplit.cursor;
				if(oldCursor < frontCursor - 1)
				{
					for(int i = oldCursor + 1; i < frontCursor; ++i)
					{
						final Trackpoint sample = session.currentSplit.get(i);
						savedCount = storage.writeRecords(app, sample, forceModel);
					}

					session.currentSplit.cursor = frontCursor - 1; // mark all except last point as saved
				}

				// the last point is saved once it is valid or the session ends
				Trackpoint item = session.currentSplit.get(frontCursor);
				if(session.currentSplit.cursor < frontCursor && (endSession || item.valid))
				{
					savedCount = storage.writeRecords(app, item, forceModel);
					session.currentSplit.cursor = frontCursor;
				}
			}
		}
	}

	public void clearLiveFlags()
	{
		initialSent = false;
		finalSent = false;
		startSent = false;
		endSent = false;
	}

	public void endRecording(boolean finished)
	{
		// Phase 8 counts as idle. Only a finished end dispatches 56.
		phase = 8;

		if(finished)
		{
			app.dispatch(new int[]{56});
		}
	}

	/**
	 * Everything under the lock runs without interleaving with sample events: the last stroke is
	 * flushed, the final speed and location are given to the tracker, and the remaining points are
	 * written. The demo source is stopped and listeners are notified after the lock is released.
	 */
	public void endSession(boolean notifyLive, boolean recordEnd, boolean storageAction)
	{
		Object liveToken;
		final IntBitSet event = IntBitSet.of(new int[]{54});

		synchronized(app.service.eventListener)
		{
			if(timer != null)
			{
				timer.timestamp = System.currentTimeMillis();
			}
			phase = 6;
			if(recordSample(event, lastTime, true))
			{
				finishSample(event);
			}

			if(tracker != null)
			{
				if(DeviceModes.deviceType == 0 && app.service.eventListener.useLocationSettings())
				{
					GpsStats calculator = (GpsStats) tracker;
					int numSamples = session.currentSplit.items.size();

					// reuse the last speed if it is recent enough
					if(calculator.lastIndex >= 0 && calculator.lastIndex < numSamples - 1 && (System.nanoTime() - lastSpeedTime) / 1000000 < speedTimeoutMillis)
					{
						calculator.onTick(speed);
					}

					if(calculator.lastSampleIndex < numSamples - 1 && (newLocation != null || lastLocation != null))
					{
						calculator.onLocation(newLocation != null ? newLocation : lastLocation);
					}
				}

				tracker.onUpdate();
			}

			// write last samples after tracker has updated
			saveNewStrokes(true);

			closeLog();
			if(storageAction)
			{
				validateStorage(); // merge file parts
			}

			stopped = true;
			clock.startWithOffset(session.getSampleIntervalMillis());
			// notifyLive takes precedence over recordEnd; with neither, no token is sent.
			liveToken = notifyLive ? stopToken : recordEnd ? finishToken : null;
		}

		// The demo device's samples (signal replay or timer) stop outside the device manager lock.
		if(AppUtils.demoMode)
		{
			if(AppUtils.signalTestMode == 2)
			{
				app.service.eventListener.signalTestLoader.stop();
			}
			else
			{
				app.service.eventListener.cancelTimer1002();
			}
		}

		app.dispatch(liveToken, new int[]{54});
	}

	/**
	 * finalizeStorage must come before releaseSession, because releaseSession drops storage and
	 * sets recordId to -1. After that, the completed parts and any unsaved row could no longer be
	 * removed.
	 */
	public void clearSession()
	{
		finalizeStorage();
		phase = 1;
		releaseSession();
		clearLiveFlags();
		nextAction = 2;
		uploadRequest = null;
	}

	/**
	 * An unreadable stream or a null result dispatches 59, and a runtime failure while reading
	 * dispatches 60. On success the device manager is loaded for the imported device mode before
	 * the session replaces the current one in phase 7.
	 */
	public void importFile(Uri uri)
	{
		try
		{
			final Workout imported = ReportFiles.readReport(app.getContentResolver().openInputStream(uri));
			if(imported != null)
			{
				if(session != null)
				{
					session.clear();
				}
				clearSession();
				app.service.deviceManager.load(app.service.dataStore, imported.deviceTypeMode);
				setSession(imported);

				phase = 7;
				app.dispatch(new int[]{61});
			}
			else
			{
				app.dispatch(new int[]{59});
			}
		}
		catch(IOException e)
		{
			app.dispatch(new int[]{59});
		}
		catch(RuntimeException e)
		{
			app.dispatch(new int[]{60});
		}
	}

	/**
	 * Chooses an encoder for the session's product type, so the drawing matches the recorded
	 * device rather than the connected one.
	 */
	public void loadStrokes()
	{
		if(session != null && session.currentSplit != null)
		{
			selectPen(DeviceModes.getDeviceProductType(session.deviceTypeMode));
			brush.fromSamples(session.currentSplit.items);
		}
	}

	public boolean isStrokeVisible()
	{
		// All points are shown for a missing session, a dataVersion below 4, or when the
		// preference is set. Otherwise getVisibleStrokes returns the index list, which
		// appendInterval fills only with valid points.
		return (session == null) || (session.dataVersion < 4) || app.service.preferences.getDefaultBoolean("pref_key_show_invalid_strokes", false);
	}

	public ArrayList<Trackpoint> getVisibleStrokes()
	{
		return (session != null && session.currentSplit != null) ? (isStrokeVisible()) ? session.currentSplit.items : session.currentSplit.index : null;
	}

	public void onSessionStart()
	{
	}

	public void onSessionStop()
	{
	}

	public void setSession(Workout session)
	{
		this.session = session;
		onSessionStart();
		onSessionStop();
		releasePen();
		loadStrokes();
	}

	public void resetDefaults()
	{
		dirty = false;
		pendingSave = false;
		pendingRestart = false;
		uploading = false;
		drawIndex = -1;
	}

	public void reset()
	{
		clearSession();
		resetDefaults();
	}

	public boolean isEmpty()
	{
		return (session == null) || session.isEmpty();
	}

	public void resetTracker()
	{
		app.service.eventListener.stravaTask.unregister();
		app.service.eventListener.stravaTask.reset();
		app.service.eventListener.stravaTask.start3(3, 0);
	}

	/**
	 * Requires the filter from initialize. The split must exist before any point is appended, and
	 * without a device profile the storage stays null. The clock and save counters restart, so
	 * times are relative to this start.
	 */
	public void createSession()
	{
		session = DeviceModes.createDeviceSession(DeviceModes.deviceType);
		initStorage();
		tracker = DeviceModes.createProtocolHandler(DeviceModes.deviceType, session, (app.service.eventListener.device != null) ? app.service.eventListener.device.profile : null);

		deviceSide = app.service.preferences.getBoolean("device_side", true);

		session.dataVersion = AppUtils.DeviceEnvironment.Defaults.defaultValue;
		session.device = (app.service.eventListener.device != null) ? app.service.eventListener.device.address : null;
		session.deviceTypeMode = DeviceModes.deviceType;
		session.firmwareVersion = (app.service.eventListener.device != null) ? app.service.eventListener.device.protocolVersion : 0;
		session.userAgentType = "onboard";
		session.userAgentName = Build.MANUFACTURER + "; " + Build.PRODUCT + "; " + Build.MODEL;
		session.userAgentSerialNumber = Build.SERIAL;
		session.application = "acmetrack";
		session.appVersion = 1;

		final Account2 account = new Account2(app.service.preferences.getString("user", ""), "", (byte) 5);
		session.account = new AccountStatus(account);
		session.setUtcTime(System.currentTimeMillis());

		session.startNewSplit(); // first split

		currentWidth = 0;
		lastStrokeTime = 0;

		filter.reset();
		tracker.onReset();
		stopRequested = false;
		firstPoint = false;
		stopped = false;
		clock.reset();
		lastSaveTime = -1;
		savedCount = 0;

		app.dispatch(new int[]{43, 47});
	}

	public void initStorage()
	{
		if(app.service.eventListener.device != null && app.service.eventListener.device.profile != null)
		{
			forceModel = app.service.eventListener.device.profile;
			storage = new SplitReportWriter(session, app.service.preferences.getInt("file_partition", 0));
		}
	}

	public long beginCountdown()
	{
		// The preference is in seconds. The default of 5 gives 5000 ms, and 0 makes startCountdown
		// record at once.
		countdownMillis = app.service.preferences.getInt("session_countdown_seconds", 5) * 1000;

		if(AppUtils.demoMode)
		{
			if(AppUtils.signalTestMode == 2)
			{
				app.service.eventListener.signalTestLoader.start();
			}
			else
			{
				app.service.eventListener.startTimer1002();
			}
		}

		startCountdown(true);
		return countdownMillis;
	}

	/**
	 * Only acts during a countdown. It stops the waiting thread from starting the recording and
	 * moves to phase 3 without recording.
	 */
	public void skipCountdown()
	{
		if(phase == 2) // counting down
		{
			synchronized(phaseLock)
			{
				countdownSignaled = true;
				phaseLock.notify();
			}
			phase = 3;
			app.dispatch(new int[]{49});
		}
	}

	/**
	 * doWork waits once, up to countdownMillis. If the wait ends without a signal, recording
	 * starts on this thread. Any exception from the wait is ignored. The shared reference is
	 * cleared when the thread finishes.
	 */
	protected class CountdownThread extends WorkerThread
	{
		@Override
		public void requestStop()
		{
			super.requestStop();
			cancelCountdown();
		}

		@Override
		public void doWork()
		{
			if(running)
			{
				if(countdownMillis > 0)
				{
					synchronized(phaseLock)
					{
						if(!countdownSignaled)
						{
							try
							{
								pauseStartedAt = MiscUtils.nowMillis();
								phaseLock.wait(countdownMillis);
							}
							catch(Exception e)
							{
							}
						}
					}

					if(!countdownSignaled) // timed out
					{
						startRecording();
					}
				}
			}

			synchronized(threadLock)
			{
				countdownThread = null;
			}
		}
	}

	public void startCountdown(final boolean recording)
	{
		if(countdownMillis > 0)
		{
			// A countdown of 0 or less starts recording at once on the caller's thread.
			CountdownThread previous;
			synchronized(threadLock)
			{
				previous = countdownThread;
			}

			// Stopping it runs cancelCountdown, which sets phase 1, so this comes before phase 2.
			if(previous != null)
			{
				previous.stopAndWait();
			}

			phase = 2;
			app.dispatch(new int[]{43, recording ? 48 : 50});

			// The flag is cleared only after the old thread has stopped, so its cancellation
			// cannot make the new thread skip recording.
			synchronized(threadLock) // the signal is cleared before the new thread starts
			{
				synchronized(phaseLock)
				{
					countdownSignaled = false;
				}

				countdownThread = new CountdownThread();
				countdownThread.start();
			}
		}
		else
		{
			startRecording();
		}
	}

	public void selectPen(int deviceType)
	{
		// The current brush is kept when it already matches the requested channel.
		if(brush == null || !brush.matchesChannel(deviceType))
		{
			brush = DeviceModes.createDeviceEncoder(deviceType);
		}
	}

	public void initialize()
	{
		releaseSession();
		filter = DeviceModes.createDeviceProtocol(DeviceModes.deviceType);
		selectPen(DeviceModes.typeCategory);
		strokeFactory = DeviceModes.createDeviceMessage(DeviceModes.deviceType);
	}

	public void releasePen()
	{
		if(brush != null)
		{
			brush.reset();
		}
	}

	/**
	 * The main filter turns a finished stroke into a track point and decides the return value. For
	 * type category 2, the left and right windows also add intervals to the split's side lists and
	 * notify the tracker of the side, but they do not change the return value.
	 */
	public boolean recordSample(IntBitSet event, long lastStrokePacketTime, boolean recordingStopped)
	{
		boolean sampleFinished = false;
		if(filter.detect(recordingStopped))
		{
			recordPoint(lastStrokePacketTime, recordingStopped);
			filter.advance();
			event.set(39);
			sampleFinished = true;
		}

		if(DeviceModes.typeCategory == 2)
		{
			ForceStrokeDetector forceFilter = (ForceStrokeDetector) filter;
			if(forceFilter.leftWindow2.detect(recordingStopped))
			{
				appendSamples(forceFilter.leftWindow2, ((StrokeSet) session.currentSplit).leftStrokes, ((StrokeSet) session.currentSplit).leftSummary, lastStrokePacketTime, recordingStopped);
				forceFilter.leftWindow2.advance();

				setTrackerEnabled(event, true);

				event.set(40);
				event.set(39);
			}

			if(forceFilter.rightWindow2.detect(recordingStopped))
			{
				appendSamples(forceFilter.rightWindow2, ((StrokeSet) session.currentSplit).rightStrokes, ((StrokeSet) session.currentSplit).rightSummary, lastStrokePacketTime, recordingStopped);
				forceFilter.rightWindow2.advance();

				setTrackerEnabled(event, false);

				event.set(40);
				event.set(39);
			}
		}
		return sampleFinished;
	}

	/**
	 * The window end is shifted back by lastWindow.second times 10 ms; for example, 30 moves it
	 * 300 ms before the packet time. Failures are printed and the sample is dropped.
	 */
	public void appendSamples(StrokeBoundaryDetector detector, final SampleList leftList, final SampleList rightList, final long lastStrokePacketTime, boolean recordingStopped)
	{
		try
		{
			final SwimSample sample = new SwimSample();
			Pair<Boolean, Integer> lastWindow = detector.fillData(sample.getSignal(), recordingStopped);
			sample.valid = lastWindow.first;
			if(sample.isSignalValid())
			{
				long rawTime = lastStrokePacketTime - lastWindow.second * 1000 / 100;
				appendInterval(leftList, rightList, sample, rawTime);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The first point after a resume is marked as a rest stroke. The current width is copied only
	 * if the last stroke was less than 15000 ms ago; lastStrokeTime starts at 0, so this is false
	 * until it is set. Incomplete samples are not appended.
	 */
	public void recordPoint(final long lastStrokePacketTime, final boolean recordingStopped)
	{
		try
		{
			Trackpoint sample = strokeFactory.createSample();
			sample.timestamp = System.currentTimeMillis();
			if(stopRequested)
			{
				sample.restStroke = true;
				stopRequested = false;
				firstPoint = false;
			}

			Pair<Boolean, Integer> lastWindow = filter.fillData(sample.getSignal(), recordingStopped);
			sample.valid = lastWindow.first;
			if(sample.isComplete())
			{
				if(MiscUtils.nowMillis() - lastStrokeTime < 15000)
				{
					sample.heartRate = currentWidth;
				}
				long rawTime = lastStrokePacketTime - lastWindow.second * 1000 / 100;
				appendInterval(session.currentSplit.items, session.currentSplit.index, sample, rawTime);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Only acts on a session that is neither imported nor ended. Action 3 aborts the session
	 * first, and message 54 is added if endSession has not run. Action 1 ends the recording and
	 * adds 56; otherwise the phase becomes 7.
	 */
	public void finishSession(boolean finished)
	{
		final IntBitSet messages = IntBitSet.of(43, 55);
		final Object liveToken = finished ? stopToken : null;

		if(session != null && phase < 7)
		{
			switch(nextAction)
			{
				case 2:
					messages.set(63);
					break;
				case 3:
					abortSession();
					break;
			}

			final int action = nextAction;
			nextAction = 2;
			if(phase < 6)
			{
				messages.set(54);
			}

			if(action == 1)
			{
				endRecording(false);
				messages.set(56);
			}
			else if(phase < 7)
			{
				phase = 7;
			}

			app.dispatch(liveToken, messages);
		}
	}
}
