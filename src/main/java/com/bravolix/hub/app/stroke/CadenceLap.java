/*
 * Extends the base lap with an average cadence derived from how many samples were accumulated, and
 * carries that value through JSON, the binary record and the XML Cadence element.
 */
package com.bravolix.hub.app.stroke;

import java.io.PrintStream;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

import com.bravolix.hub.util.BinaryCodec.Reader;
import com.bravolix.hub.util.BinaryCodec.Writer;
import com.bravolix.hub.util.SizedPacketBuffer;

public class CadenceLap extends Lap {
	public float cadenceAvg = 0.0f;
	public int strokeCount;

	@Override
	public int recordSize(int fileTag) {
		// Adds 4 bytes for cadenceAvg, the one float writeBinary appends after the base record.
		return super.recordSize(fileTag) + 4;
	}

	@Override
	public void reset() {
		super.reset();
		strokeCount = 0;
	}

	@Override
	public void writeJson(int fileTag, PrintStream out, DecimalFormat format) {
		super.writeJson(fileTag, out, format);
		out.append(",\"cadence_avg\":");
		out.append(String.valueOf(cadenceAvg));
	}

	@Override
	public void readJson(int fileTag, JSONObject json) throws JSONException {
		super.readJson(fileTag, json);
		cadenceAvg = (float) json.getDouble("cadence_avg");
	}

	@Override
	public void accumulate(Trackpoint block) {
		super.accumulate(block);
		strokeCount++;
		// Each sample counts as one stroke, so the rate is 60 over seconds per stroke: 3 samples
		// over 6 seconds give 60 / (6 / 3) = 30. Zero time yields 0 instead of a division by zero.
		cadenceAvg = (time > 0f) ? (60.0f / (time / strokeCount)) : 0.0f;
	}

	@Override
	public boolean writeBinary(SizedPacketBuffer buffer) {
		super.writeBinary(buffer);
		Writer.writeFloat(buffer, cadenceAvg);
		return true;
	}

	@Override
	public boolean readBinary(SizedPacketBuffer buffer) {
		super.readBinary(buffer);
		cadenceAvg = Reader.readFloat(buffer);
		return true;
	}

	@Override
	public void writeCadenceXml(PrintStream out) {
		out.append("<Cadence>");
		// Rounded to a whole number for XML, while JSON and binary keep the float.
		out.append(String.valueOf(Math.round(cadenceAvg)));
		out.append("</Cadence>");
	}
}
