/*
 * Replays force and angular-velocity rows from a tab-separated file as packets to the device event
 * listener, and can write the current parameters and recorded signal to signal.txt as JSON. start
 * loads the file, sets its force model as the device profile and schedules timer event 1100;
 * sendNextSample sends one packet and cancels that event once the data runs out. Loading runs only
 * when signalTestMode is 2, and logging only when it is 1.
 */
package com.bravolix.hub.app;

import android.text.TextUtils;
import android.util.Pair;

import com.bravolix.hub.WebaApp;
import com.bravolix.hub.app.stroke.DataSeries;
import com.bravolix.hub.app.stroke.ForceAngvelSeries;
import com.bravolix.hub.app.stroke.ForceModel;
import com.bravolix.hub.app.stroke.OarForceModel;
import com.bravolix.hub.util.MiscUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

/** Loads signal test from configured filename, then submits data packets to
 * eventListener using test transmission mimicry. Also records the signal
 * log. */
public class SignalTestLoader {
	WebaApp app;
	public ForceModel signalParams;
	public DataSeries signalData;
	/**
	 * Number of samples in the loaded series and the index of the next one to pack.
	 */
	int sampleCount, lastIndex;
	File signalFile;

	/////////////////////////////////////////////////////////////////////////
	public SignalTestLoader(WebaApp app) {
		this.app = app;
		this.signalFile = new File(AppUtils.DeviceEnvironment.getDocumentsPath(),
			"signal.txt");
		this.signalParams = null;
		this.signalData = null;
	}

	/////////////////////////////////////////////////////////////////////////
	public void start() {
		loadSignalFile();
		// A missing or inconsistent file leaves sampleCount 0, so sendNextSample stops at once.
		if ((signalData == null) || !signalData.isConsistent() || 
				(signalParams == null)) {
			sampleCount = 0;
			return;
		}
		
		if (app.service.eventListener.device != null)
			app.service.eventListener.device.profile = signalParams;
		
		//initiate input data replay
		sampleCount = signalData.size();
		lastIndex = 0;
		app.service.dataHolder.schedule(1100, 30L);
	}
	
	public void stop() {
		app.service.dataHolder.cancel(1100);
	}
	
	/////////////////////////////////////////////////////////////////////////
	public void sendNextSample() {
		if ((signalData == null) || (lastIndex + 3 >= sampleCount)) {
			stop();
			return;
		}
		// packBytes returns the index after the packed data along with the packet bytes; the new
		// index divided by 3 is passed as the packet counter.
		Pair<Integer, byte[]> sample = signalData.packBytes(lastIndex);
		lastIndex = sample.first;
		app.service.eventListener.onPacket(
			app.service.eventListener.device,
			(byte) 20, sample.second, lastIndex / 3, 
			MiscUtils.nowMillis());
	}
	
	/////////////////////////////////////////////////////////////////////////
	protected PrintStream openWriter() {
		// Returns null if the folder or the file cannot be created.
		PrintStream stream = null; 
		try {
			signalFile.getParentFile().mkdirs(); // the SensorHub folder may not exist yet
			stream = new PrintStream(signalFile, "UTF-8");
		}
		catch (Exception e) { }
		return stream;
	}
	
	public void writeSignalLog() {
		if (AppUtils.signalTestMode != 1)
			return;
		
		PrintStream stream = openWriter();
		try {
			stream.append("{\"device_type\":");
			stream.append(String.valueOf(AppUtils.DeviceModes.deviceType));
			stream.append(",\"params\":");
			// Any exception from here on ends the write silently; the stream is still closed and
			// the media scan below still runs.
			signalParams.writeJson(stream);
			stream.append(",\"signal\":");
			app.service.eventListener.session.brush.writeJson(stream);
			stream.append("}");
			stream.flush();
		}
		catch (Exception e) { }
		finally {
			if (stream != null)
				stream.close();
		}
		MiscUtils.scanMediaFile(app, signalFile);
	}
	
	public void loadSignalFile() {
		FileInputStream instream = null;
		if (AppUtils.signalTestMode != 2) 
			return;
		try {
			String filename =
				app.service.preferences.getString("signal_test_file", "");
			if (TextUtils.isEmpty(filename)) return;
			// The path comes from the signal_test_file preference, not from the signalFile field
			// used for the log.
			File signalFile = new File(filename);
			if (!signalFile.exists()) return;
			
			// Model and series are set before reading, so a file with no usable rows leaves an
			// empty series for start to check.
			signalParams = new OarForceModel();
			ForceAngvelSeries signalData = new ForceAngvelSeries(0);
			this.signalData = signalData;
			
			instream = new FileInputStream(signalFile);
			BufferedReader reader = 
				new BufferedReader(new InputStreamReader(instream, "UTF-8"));
			
			//skip first and second lines
			String line = reader.readLine();
			if (line == null) return;
			line = reader.readLine();
			
			String[] fields;
			while (true) {
				line = reader.readLine();
				if (line == null) break;
				fields = line.split("\t");
				// Rows need at least 10 tab-separated columns; columns 6 to 9 hold the force and
				// three angular velocities.
				if (fields.length < 10)
				continue;
				
				signalData.force.add((float) Integer.parseInt(fields[6]));
				signalData.angVel0.add((short) Integer.parseInt(fields[7]));
				signalData.angVel1.add((short) Integer.parseInt(fields[8]));
				signalData.angVel2.add((short) Integer.parseInt(fields[9]));
			}
		}
		catch (Exception e) {
			// A non-numeric field stops reading at that row; rows added before it are kept.
			e.printStackTrace();
		}
		finally {
			if (instream != null) {
				try { instream.close(); } catch (Exception e) { }
			}
		}
	}
}
