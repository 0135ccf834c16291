/*
 * Adds an average stroke rate to the base lap. It is stored in JSON and binary only for file tag 5
 * and above, but is always written to XML.
 */
package com.bravolix.hub.app.stroke;

import java.io.PrintStream;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

import com.bravolix.hub.util.BinaryCodec.Reader;
import com.bravolix.hub.util.BinaryCodec.Writer;
import com.bravolix.hub.util.SizedPacketBuffer;

public class StrokeCadenceLap extends Lap {
	public float cadenceAvg = 0.0f;

	public int strokeCount;

	@Override
	public int recordSize(int fileTag) {
		int size = super.recordSize(fileTag);
		// Tag 5 or newer adds 4 bytes for cadenceAvg: 28 at tag 4, 32 at tag 5.
		return (fileTag >= 5) ? size + 4 : size;
	}

	@Override
	public void reset() {
		super.reset();
		strokeCount = 0;
	}

	@Override
	public void writeJson(int fileTag, PrintStream out, DecimalFormat format) {
		super.writeJson(fileTag, out, format);
		if (fileTag >= 5) {
			out.append(",\"srate_avg\":");
			out.append(String.valueOf(cadenceAvg));
		}
	}

	@Override
	public void readJson(int fileTag, JSONObject json) throws JSONException {
		super.readJson(fileTag, json);
		if (fileTag >= 5) {
			cadenceAvg = (float) json.getDouble("srate_avg");
		}
	}

	@Override
	public void accumulate(Trackpoint block) {
		super.accumulate(block);
		// The rate is 60 over seconds per stroke. This class only resets strokeCount, so the rate
		// stays 0 until strokeCount is raised elsewhere.
		cadenceAvg = (strokeCount > 0) ? 60.0f / (time / (float) strokeCount) : 0.0f;
	}

	@Override
	public boolean writeBinary(SizedPacketBuffer buffer) {
		super.writeBinary(buffer);
		// The binary check uses buffer.tag and the JSON check uses the fileTag argument; both must
		// agree with recordSize for the same tag.
		if (buffer.tag >= 5) {
			Writer.writeFloat(buffer, cadenceAvg);
		}
		return true;
	}

	@Override
	public boolean readBinary(SizedPacketBuffer buffer) {
		super.readBinary(buffer);
		if (buffer.tag >= 5) {
			cadenceAvg = Reader.readFloat(buffer);
		}
		return true;
	}

	@Override
	public void writeCadenceXml(PrintStream out) {
		out.append("<Cadence>");
		out.append(String.valueOf(Math.round(cadenceAvg)));
		out.append("</Cadence>");
	}
}
