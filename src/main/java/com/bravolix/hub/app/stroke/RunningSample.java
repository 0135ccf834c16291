/*
 * Holds one running sample on top of StrokeLengthSample: distance, speed, cadence, and paces per
 * 200 m, 500 m and 1 km. Every serializer calls the parent first and then handles these six floats
 * in one fixed order, which keeps JSON keys, binary positions and recordSize in step. getValue
 * maps type ids to the fields and passes other ids to the parent. The XML hooks write speed and
 * rounded cadence.
 */
package com.bravolix.hub.app.stroke;

import java.io.PrintStream;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

import com.bravolix.hub.util.BinaryCodec.Reader;
import com.bravolix.hub.util.BinaryCodec.Writer;
import com.bravolix.hub.util.SizedPacketBuffer;

public class RunningSample extends StrokeLengthSample {

	// data
	public float distance = 0.0f; // distance covered
	public float speed = 0.0f; // speed
	public float cadence = 0.0f; // stroke rate
	public float pace200 = 0.0f; // pace / 200 m
	public float pace500 = 0.0f; // pace / 500 m
	public float pace1k = 0.0f; // pace / 1k

	/* === internal interface === */
	@Override
	public void writeJson(int modelVersion, PrintStream os, DecimalFormat f) {
		// These keys follow the parent's output, each with a leading comma. Cadence uses the key
		// srate, which readJson reads back.
		super.writeJson(modelVersion, os, f);
		os.append(",\"dist\":");
		os.append(String.valueOf(distance));
		os.append(",\"spd\":");
		os.append(String.valueOf(speed));
		os.append(",\"srate\":");
		os.append(String.valueOf(cadence));
		os.append(",\"pace200\":");
		os.append(String.valueOf(pace200));
		os.append(",\"pace500\":");
		os.append(String.valueOf(pace500));
		os.append(",\"pace1k\":");
		os.append(String.valueOf(pace1k));
	}

	@Override
	public void readJson(int modelVersion, JSONObject json) throws JSONException {
		super.readJson(modelVersion, json);
		distance = (float) json.getDouble("dist");
		speed = (float) json.getDouble("spd");
		cadence = (float) json.getDouble("srate");
		pace200 = (float) json.getDouble("pace200");
		pace500 = (float) json.getDouble("pace500");
		pace1k = (float) json.getDouble("pace1k");
	}

	@Override
	public boolean writeBinary(SizedPacketBuffer buf) {
		// The stream holds no keys, so this order must match readBinary exactly.
		super.writeBinary(buf);
		Writer.writeFloat(buf, distance);
		Writer.writeFloat(buf, speed);
		Writer.writeFloat(buf, cadence);
		Writer.writeFloat(buf, pace200);
		Writer.writeFloat(buf, pace500);
		Writer.writeFloat(buf, pace1k);
		return true;
	}

	@Override
	public int recordSize(int version) {
		// Six 4-byte floats add 24 bytes to the parent's size.
		int size = super.recordSize(version);
		size += 4 * 6; // distance + speed + stroke rate + paces
		return size;
	}

	/* === interface === */
	// generic value access by value type id
	@Override
	public float getValue(int valueType) {
		// Only these six ids are answered here; any other id goes to StrokeLengthSample.
		switch (valueType) {
		case 1200:
			return cadence;
		case 1002:
			return speed;
		case 1001:
			return distance;
		case 1302:
			return pace200;
		case 1303:
			return pace500;
		case 1304:
			return pace1k;
		default:
			return super.getValue(valueType);
		}
	}

	/* === XML interface === */

	@Override
	public void writeExtensionsXml(PrintStream os) {
		os.append("<Speed>");
		os.append(String.valueOf(speed));
		os.append("</Speed>");
	}

	@Override
	public void writeHeartRateXml(PrintStream os) {
		os.append("<Cadence>");
		// Math.round(float) gives an int, so a cadence of 171.5 is written as 172.
		os.append(String.valueOf(java.lang.Math.round(cadence)));
		os.append("</Cadence>");
	}

	@Override
	public boolean readBinary(SizedPacketBuffer buf) {
		super.readBinary(buf);
		distance = Reader.readFloat(buf);
		speed = Reader.readFloat(buf);
		cadence = Reader.readFloat(buf);
		pace200 = Reader.readFloat(buf);
		pace500 = Reader.readFloat(buf);
		pace1k = Reader.readFloat(buf);
		return true;
	}
}
