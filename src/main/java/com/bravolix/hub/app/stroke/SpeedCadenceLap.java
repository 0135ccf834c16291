/*
 * Adds average and maximum speed to the stroke-cadence lap, taking distance and speed from each
 * sample, and writes them to JSON, the binary record and the XML speed elements.
 */
package com.bravolix.hub.app.stroke;

import java.io.PrintStream;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

import com.bravolix.hub.util.BinaryCodec.Reader;
import com.bravolix.hub.util.BinaryCodec.Writer;
import com.bravolix.hub.util.SizedPacketBuffer;

public class SpeedCadenceLap extends StrokeCadenceLap {
	public float avgSpeed = 0.0f;
	public float maxSpeed = 0.0f;

	@Override
	public int recordSize(int fileTag) {
		// Adds 8 bytes for the two speed floats appended after the parent's record.
		return super.recordSize(fileTag) + 8;
	}

	@Override
	public void writeJson(int fileTag, PrintStream out, DecimalFormat format) {
		super.writeJson(fileTag, out, format);
		out.append(",\"spd_avg\":");
		out.append(String.valueOf(avgSpeed));
		out.append(",\"spd_max\":");
		out.append(String.valueOf(maxSpeed));
	}

	@Override
	public void readJson(int fileTag, JSONObject json) throws JSONException {
		super.readJson(fileTag, json);
		avgSpeed = (float) json.getDouble("spd_avg");
		maxSpeed = (float) json.getDouble("spd_max");
	}

	@Override
	public void accumulate(Trackpoint block) {
		super.accumulate(block);
		// Every sample passed in must be an OutdoorCyclingSample, or the cast throws
		// ClassCastException.
		OutdoorCyclingSample ocs = (OutdoorCyclingSample) block;
		distance += ocs.distance;
		// Speed is total distance over accumulated time, e.g. 120 m over 40 s gives 3.0; zero time
		// gives 0.
		avgSpeed = (time > 0f) ? (distance / time) : 0f;
		if (maxSpeed < ocs.speed) {
			maxSpeed = ocs.speed;
		}
	}

	@Override
	public void writeAvgSpeedXml(PrintStream out) {
		out.append("<AvgSpeed>");
		out.append(String.valueOf(avgSpeed));
		out.append("</AvgSpeed>");
	}

	@Override
	public boolean writeBinary(SizedPacketBuffer buffer) {
		// Parent fields come first, so readBinary must read them first too.
		super.writeBinary(buffer);
		Writer.writeFloat(buffer, avgSpeed);
		Writer.writeFloat(buffer, maxSpeed);
		return true;
	}

	@Override
	public void writeMaxSpeedXml(PrintStream out) {
		out.append("<MaximumSpeed>");
		out.append(String.valueOf(maxSpeed));
		out.append("</MaximumSpeed>");
	}

	@Override
	public boolean readBinary(SizedPacketBuffer buffer) {
		super.readBinary(buffer);
		avgSpeed = Reader.readFloat(buffer);
		maxSpeed = Reader.readFloat(buffer);
		return true;
	}
}
