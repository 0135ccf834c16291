/*
 * Represents one timed sample with a timestamp, running distance, rest and validity flags, heart
 * rate, calories, force and power. It serialises that sample to JSON, a binary record and a
 * Trackpoint XML element. From file tag 4 on, both JSON and binary include the valid flag and end
 * time, so reader and writer must use the same tag. Subclasses supply a signal processor through
 * getSignal and extra XML through the empty hooks that writeXml calls.
 */
package com.bravolix.hub.app.stroke;

import android.util.Pair;

import java.io.PrintStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import com.bravolix.hub.util.BinaryCodec.Reader;
import com.bravolix.hub.util.BinaryCodec.Writer;
import com.bravolix.hub.util.SizedPacketBuffer;

public class Trackpoint extends TimeInterval {
	public long timestamp = 0;
	public float distanceTotal = 0f;
	public boolean restStroke = false;
	public boolean valid = false;
	public float heartRate = 0.0f;
	public float calories = 0.0f;
	public float force = 0.0f;
	public float power = 0.0f;

	@Override
	public float getValue(int id) {
		// Ids 1003, 1004, 1005 and 1009 return heartRate, calories, force and power; any other id
		// falls through to TimeInterval.
		switch (id) {
		case 1003:
			return heartRate;
		case 1004:
			return calories;
		case 1005:
			return force;
		case 1009:
			return power;
		default:
			return super.getValue(id);
		}
	}

	public Pair<Boolean, Integer> writeSegment(PrintStream out, ForceModel model, int leftCursor, int rightCursor, long recordingTime) {
		// Defaults to (true, 0) when there is no signal, which is always the case here because the
		// base getSignal returns null.
		Pair<Boolean, Integer> result = new Pair<Boolean, Integer>(true, 0);
		SampleProcessor signal = getSignal();
		if (signal != null) {
			result = signal.processSegment(out, valid, model, leftCursor, rightCursor, recordingTime);
		}
		return result;

	}

	/**
	 * Writes bare members for writeJsonObject to wrap; the field order matches the binary record.
	 */
	public void writeJson(int fileTag, PrintStream out, DecimalFormat format) {
		out.append("\"dt_utc\":");
		out.append(String.valueOf(timestamp));
		out.append(",\"dist_tot\":");
		out.append(String.valueOf(distanceTotal));
		out.append(",\"res_str\":");
		out.append(String.valueOf(restStroke));

		// valid and t_end appear only from tag 4 on; readJson applies the same test, so reading an
		// older file leaves both unchanged.
		if (fileTag >= 4) {
			out.append(",\"valid\":");
			out.append(String.valueOf(valid));
			out.append(",\"t_end\":");
			out.append(String.valueOf(endTime));
		}
		out.append(",\"time\":");
		out.append(String.valueOf(startTime));
		out.append(",\"hr\":");
		out.append(String.valueOf(heartRate));
		out.append(",\"cal\":");
		out.append(String.valueOf(calories));
		out.append(",\"frc\":");
		out.append(String.valueOf(force));
		out.append(",\"pwr\":");
		out.append(String.valueOf(power));
	}

	public void readJson(int fileTag, JSONObject json) throws JSONException {
		timestamp = json.getLong("dt_utc");
		distanceTotal = (float) json.getDouble("dist_tot");
		restStroke = json.getBoolean("res_str");
		if (fileTag >= 4) {
			valid = json.getBoolean("valid");
			endTime = (float) json.getDouble("t_end");
		}
		startTime = (float) json.getDouble("time");
		heartRate = (float) json.getDouble("hr");
		calories = (float) json.getDouble("cal");
		force = (float) json.getDouble("frc");
		power = (float) json.getDouble("pwr");
	}

	public void writeTimeExtraXml(PrintStream out) {
	}

	public void writeXml(PrintStream out, TimeZone tz_) {
		GregorianCalendar timePoint = new GregorianCalendar();
		// timestamp is taken as milliseconds since the epoch.
		timePoint.setTimeInMillis(timestamp);
		// The trailing Z is literal text, so the time is always formatted in UTC.
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
		out.append("<Trackpoint><Time>");
		out.append(fmt.format(timePoint.getTime()));
		out.append("</Time>");
		// Subclass hooks run in order: time extras after Time, heart rate extras after
		// HeartRateBpm, and extensions inside TPX before Watts.
		writeTimeExtraXml(out);
		out.append("<DistanceMeters>");
		out.append(String.valueOf(distanceTotal));
		out.append("</DistanceMeters>");
		// A zero or negative heart rate omits the HeartRateBpm element.
		if (heartRate > 0f) {
			out.append("<HeartRateBpm><Value>");
			out.append(String.valueOf(Math.round(heartRate)));
			out.append("</Value></HeartRateBpm>");
		}
		writeHeartRateXml(out);
		out.append("<Extensions><TPX xmlns=\"http://www.garmin.com/xmlschemas/ActivityExtension/v2\">");
		writeExtensionsXml(out);
		out.append("<Watts>");
		out.append(String.valueOf(power));
		out.append("</Watts></TPX></Extensions></Trackpoint>");
	}

	@Override
	public boolean isValid() {
		return valid;
	}

	public boolean isComplete() {
		// The base getSignal returns null, so this relies on a subclass override that returns a
		// processor.
		return getSignal().isValid();
	}

	@Override
	public SampleProcessor getSignal() {
		return null;
	}

	public boolean writeBinary(SizedPacketBuffer buffer) {
		// Layout: long timestamp, float distance, boolean restStroke, then from tag 4 a boolean
		// valid and a float endTime, then five floats; readBinary reads in the same order.
		Writer.writeLong(buffer, timestamp);
		Writer.writeFloat(buffer, distanceTotal);
		Writer.writeBoolean(buffer, restStroke);
		if (buffer.tag >= 4) {
			Writer.writeBoolean(buffer, valid);
			Writer.writeFloat(buffer, endTime);
		}
		Writer.writeFloat(buffer, startTime);
		Writer.writeFloat(buffer, heartRate);
		Writer.writeFloat(buffer, calories);
		Writer.writeFloat(buffer, force);
		Writer.writeFloat(buffer, power);
		return true;
	}

	public boolean readBinary(SizedPacketBuffer buffer) {
		timestamp = Reader.readLong(buffer);
		distanceTotal = Reader.readFloat(buffer);
		restStroke = Reader.readBoolean(buffer);
		if (buffer.tag >= 4) {
			valid = Reader.readBoolean(buffer);
			endTime = Reader.readFloat(buffer);
		}
		startTime = Reader.readFloat(buffer);
		heartRate = Reader.readFloat(buffer);
		calories = Reader.readFloat(buffer);
		force = Reader.readFloat(buffer);
		power = Reader.readFloat(buffer);
		return true;
	}

	// Size in bytes of the binary record for the given file tag
	public int recordSize(int fileTag) {
		// 33 bytes is 8 for the timestamp, 4 for each of the six floats and 1 for restStroke; tag
		// 4 adds 1 for valid and 4 for endTime, giving 38.
		return (fileTag >= 4) ? 38 : 33;
	}

	public void writeJsonObject(int fileTag, PrintStream out, DecimalFormat format) {
		out.append("{");
		writeJson(fileTag, out, format);
		out.append("}");
	}

	public void writeHeartRateXml(PrintStream out) {
	}

	public void writeExtensionsXml(PrintStream out) {
	}
}
