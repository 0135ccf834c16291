/*
 * Holds a frequency-response curve, a distortion curve and an active count, and moves them to and
 * from JSON and a binary packet. In JSON each float array is packed with BinaryCodec into bytes
 * and written as one Base64 string under frc and dist. readJson reverses this, taking four bytes
 * per float. The binary form writes each array as an unsigned length followed by its floats, then
 * active, and readBinary reads them in that same order. processSegment returns null, and isValid
 * is true once a frequency response is present.
 */
package com.bravolix.hub.app.stroke;

import android.util.Base64;
import android.util.Pair;

import com.bravolix.hub.util.BinaryCodec;
import com.bravolix.hub.util.PacketBuffer;
import com.bravolix.hub.util.SizedPacketBuffer;

import java.io.PrintStream;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class SpectrumData extends SampleProcessor {
	public float[] frequencyResponse;
	public float[] distortion;
	public int active;
	
	public SpectrumData() {
		frequencyResponse = null;
		distortion = null;
		active = 0;
	}
	
	/**
	 * Example: 10 response values and 5 distortion values give 12 + 40 + 20 = 72 bytes, that is 12
	 * bytes of fixed fields plus four per float.
	 */
	public int byteSize(int version) {
		return 12 + frequencyResponse.length * 4 + distortion.length * 4;
	}
	
	@Override
	public Pair<Boolean, Integer> processSegment(PrintStream os, boolean preStrokePhase, ForceModel model, int from, int to, long absFrom) {
		return null;
	}
	
	public void writeJson(int version, PrintStream nps, DecimalFormat dc) {
		nps.append("{");
		
		// One scratch buffer sized for the larger array serves both encodings; a null array counts
		// as 0 bytes.
		PacketBuffer packet = new PacketBuffer(Math.max(frequencyResponse != null ? frequencyResponse.length * 4 : 0, distortion != null ? distortion.length * 4 : 0));
		nps.append("\"frc\"");
		nps.append(":");
		nps.append("\"");

		// A null or empty array leaves the quoted string empty.
		if(frequencyResponse != null && frequencyResponse.length > 0) {
			
			for(int i = 0; i < frequencyResponse.length; i++) {
				BinaryCodec.Writer.writeFloat(packet, frequencyResponse[i]);				
			}
			
			// Only this array's bytes are encoded, since the shared buffer may be longer.
			nps.append(Base64.encodeToString(packet.data, 0, frequencyResponse.length * 4, Base64.NO_WRAP));
			
		}
		
		// Rewinding the write position lets the distortion floats overwrite the response bytes
		// from the start.
		packet.position = 0;
		nps.append("\"");
		nps.append(",");
		nps.append("\"dist\"");
		nps.append(":");
		nps.append("\"");
		
		if(distortion != null && distortion.length > 0) {
			
			for(int i = 0; i < distortion.length; i++) {
				BinaryCodec.Writer.writeFloat(packet, distortion[i]);				
			}
			
			nps.append(Base64.encodeToString(packet.data, 0, distortion.length * 4, Base64.NO_WRAP));
			
		}

		nps.append("\"");
		
		nps.append(",");
		nps.append("\"active\"");
		nps.append(":");
		// active is written as a bare JSON number, not as a string.
		nps.append(String.valueOf(active));
		
		nps.append("}");
	}

	public void readJson(int version, JSONObject tree) throws JSONException {
		PacketBuffer packet = new PacketBuffer(Base64.decode(tree.getString("frc"), Base64.DEFAULT));		
		// The float count is the decoded byte length divided by four, so leftover bytes are
		// ignored. An empty frc string gives an empty, non-null array, and isValid is then true.
		frequencyResponse = new float[packet.data.length / 4];
		for(int i = 0; i < frequencyResponse.length; ++i) {
			frequencyResponse[i] = BinaryCodec.Reader.readFloat(packet);
		}
		
		packet = new PacketBuffer(Base64.decode(tree.getString("dist"), Base64.DEFAULT));		
		distortion = new float[packet.data.length / 4];
		for(int i = 0; i < distortion.length; ++i) {
			distortion[i] = BinaryCodec.Reader.readFloat(packet);
		}
		
		active = tree.getInt("active");
	}
	
	@Override
	public boolean isValid() {
		return frequencyResponse != null;
	}

	public boolean writeBinary(SizedPacketBuffer packet) {
		BinaryCodec.Writer.writeUnsignedInt(packet, frequencyResponse.length);
		for(int i = 0; i < frequencyResponse.length; ++i) {
			BinaryCodec.Writer.writeFloat(packet, frequencyResponse[i]);
		}
		BinaryCodec.Writer.writeUnsignedInt(packet, distortion.length);
		for(int i = 0; i < distortion.length; ++i) {
			BinaryCodec.Writer.writeFloat(packet, distortion[i]);
		}
		BinaryCodec.Writer.writeUnsignedInt(packet, active);
		return true;
	}

	public boolean readBinary(SizedPacketBuffer packet) {
		// Each length is read just before its array is allocated, in the order writeBinary wrote
		// them.
		frequencyResponse = new float[(int)BinaryCodec.Reader.readUnsignedInt(packet)];
		for(int i = 0; i < frequencyResponse.length; ++i) {
			frequencyResponse[i] = BinaryCodec.Reader.readFloat(packet);
		}
		distortion = new float[(int)BinaryCodec.Reader.readUnsignedInt(packet)];
		for(int i = 0; i < distortion.length; ++i) {
			distortion[i] = BinaryCodec.Reader.readFloat(packet);
		}
		active = (int)BinaryCodec.Reader.readUnsignedInt(packet);
		return true;
	}
}
