/*
 * Adds average and maximum speed and an average stroke rate to the base lap, for JSON as spd_avg,
 * spd_max and srate_avg, for the binary record, and for the XML speed and cadence hooks. It leaves
 * accumulate to the base, so speed and stroke rate are not computed from samples here.
 */
package com.bravolix.hub.app.stroke;

import java.io.PrintStream;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

import com.bravolix.hub.util.BinaryCodec.Reader;
import com.bravolix.hub.util.BinaryCodec.Writer;
import com.bravolix.hub.util.SizedPacketBuffer;

public class SpeedLap extends Lap {
	public float avgSpeed = 0.0f;
	public float maxSpeed = 0.0f;
	public float avgCadence = 0.0f;

	public int strokeCount;

	@Override
	public int recordSize(int fileTag) {
		// 12 bytes for the three floats writeBinary appends.
		return super.recordSize(fileTag) + 12;
	}

	@Override
	public void reset() {
		super.reset();
		// strokeCount is zeroed here; the averages it feeds are not.
		strokeCount = 0;
	}

	@Override
	public void writeJson(int fileTag, PrintStream out, DecimalFormat format) {
		super.writeJson(fileTag, out, format);
		out.append(",\"spd_avg\":");
		out.append(String.valueOf(avgSpeed));
		out.append(",\"spd_max\":");
		out.append(String.valueOf(maxSpeed));
		out.append(",\"srate_avg\":");
		out.append(String.valueOf(avgCadence));
	}

	@Override
	public void readJson(int fileTag, JSONObject json) throws JSONException {
		super.readJson(fileTag, json);
		avgSpeed = (float) json.getDouble("spd_avg");
		maxSpeed = (float) json.getDouble("spd_max");
		avgCadence = (float) json.getDouble("srate_avg");
	}

	@Override
	public void writeAvgSpeedXml(PrintStream out) {
		out.append("<AvgSpeed>");
		out.append(String.valueOf(avgSpeed));
		out.append("</AvgSpeed>");
	}

	@Override
	public boolean writeBinary(SizedPacketBuffer buffer) {
		// avgSpeed, maxSpeed, then avgCadence after the base fields; readBinary reads them in this
		// order.
		super.writeBinary(buffer);
		Writer.writeFloat(buffer, avgSpeed);
		Writer.writeFloat(buffer, maxSpeed);
		Writer.writeFloat(buffer, avgCadence);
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
		avgCadence = Reader.readFloat(buffer);
		return true;
	}

	@Override
	public void writeCadenceXml(PrintStream out) {
		out.append("<Cadence>");
		// Stroke rate is rounded to a whole number for XML.
		out.append(String.valueOf(Math.round(avgCadence)));
		out.append("</Cadence>");
	}
}
