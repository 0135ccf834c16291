/*
 * Holds one cycling sample: left and right force and power, their balances, front, back and peak
 * forces, cadence, and a ForceTrack signal, on top of the fields Trackpoint handles. Each
 * serializer calls the parent first, then handles its own twelve floats in one fixed order, then
 * the signal. getValue picks a field by numeric type id and passes unmapped ids to the parent.
 * getSignal exposes the ForceTrack as a SampleProcessor.
 */
package com.bravolix.hub.app.stroke;

import java.io.PrintStream;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

import com.bravolix.hub.util.BinaryCodec.Reader;
import com.bravolix.hub.util.BinaryCodec.Writer;
import com.bravolix.hub.util.SizedPacketBuffer;

public class AdvancedCyclingSample extends Trackpoint {

	// sample data
	public ForceTrack signal = new ForceTrack();
	public float frcLeft = 0.0f;			//!< left force
	public float frcRight = 0.0f;
	public float frcBalance = 0.0f;
	public float frcFront = 0.0f;
	public float frcBack = 0.0f;
	public float frcPeak = 0.0f;
	public float frcPeakFront = 0.0f;		//!< peak front force
	public float frcPeakBack = 0.0f;
	public float pwrLeft = 0.0f;			//!< left power
	public float pwrRight = 0.0f;
	public float pwrBalance = 0.0f;
	public float cadence = 0.0f;

	// generic value access by value type id
	@Override
	public float getValue(int valueType)
	{
		// Each listed id returns one field directly; any other id is answered by
		// Trackpoint.getValue.
		switch (valueType)
		{
			case 1201:
				return cadence;
			case 1006:
				return frcLeft;
			case 1007:
				return frcRight;
			case 1008:
				return frcBalance;
			case 1010:
				return pwrLeft;
			case 1011:
				return pwrRight;
			case 1012:
				return pwrBalance;
			case 1013:
				return frcFront;
			case 1014:
				return frcBack;
			case 1015:
				return frcPeak;
			case 1016:
				return frcPeakFront;
			case 1017:
				return frcPeakBack;
			default:
				return super.getValue(valueType);
		}
	}

	// Export
	@Override
	public void writeJson(int modelVersion, PrintStream os, DecimalFormat f)
	{
		// Parent fields come first. Every key below starts with a comma so that it continues the
		// object the parent began, and no braces are written here.
		super.writeJson(modelVersion, os, f);
		os.append(",\"frc_l\":");		os.append( String.valueOf(frcLeft) );
		os.append(",\"frc_r\":");		os.append( String.valueOf(frcRight) );
		os.append(",\"frc_bal\":"); 	os.append( String.valueOf(frcBalance) );
		os.append(",\"frc_f\":"); 	    os.append( String.valueOf(frcFront) );
		os.append(",\"frc_b\":");		os.append( String.valueOf(frcBack) );
		os.append(",\"frc_peak\":");	os.append( String.valueOf(frcPeak) );
		os.append(",\"frc_peak_f\":");	os.append( String.valueOf(frcPeakFront) );
		os.append(",\"frc_peak_b\":");	os.append( String.valueOf(frcPeakBack) );
		os.append(",\"pwr_l\":");		os.append( String.valueOf(pwrLeft) );
		os.append(",\"pwr_r\":");		os.append( String.valueOf(pwrRight) );
		os.append(",\"pwr_bal\":");		os.append( String.valueOf(pwrBalance) );
		os.append(",\"cad\":"); 	    os.append( String.valueOf(cadence) );
		os.append(",\"signal\":");
		signal.writeTo(modelVersion, os, f);
	}

	@Override
	public void readJson(int modelVersion, JSONObject json) throws JSONException
	{
		// org.json getDouble throws JSONException when a key is missing or not numeric, so every
		// key writeJson emits must be present. Each value is narrowed from double to float.
		super.readJson(modelVersion, json);
		frcLeft = (float)json.getDouble("frc_l");
		frcRight = (float)json.getDouble("frc_r");
		frcBalance = (float)json.getDouble("frc_bal");
		frcFront = (float)json.getDouble("frc_f");
		frcBack = (float)json.getDouble("frc_b");
		frcPeak = (float)json.getDouble("frc_peak");
		frcPeakFront = (float)json.getDouble("frc_peak_f");
		frcPeakBack = (float)json.getDouble("frc_peak_b");
		pwrLeft = (float)json.getDouble("pwr_l");
		pwrRight = (float)json.getDouble("pwr_r");
		pwrBalance = (float)json.getDouble("pwr_bal");
		cadence = (float)json.getDouble("cad");
		signal.readJson(modelVersion, json.getJSONObject("signal"));
	}

	@Override
	public boolean writeBinary(SizedPacketBuffer buf)
	{
		// Binary data carries no keys, so readBinary must read the parent block, these twelve
		// floats and the signal in exactly this order. Moving one line without its counterpart
		// shifts every later value.
		super.writeBinary(buf);
		Writer.writeFloat(buf, frcLeft);
		Writer.writeFloat(buf, frcRight);
		Writer.writeFloat(buf, frcBalance);
		Writer.writeFloat(buf, frcFront);
		Writer.writeFloat(buf, frcBack);
		Writer.writeFloat(buf, frcPeak);
		Writer.writeFloat(buf, frcPeakFront);
		Writer.writeFloat(buf, frcPeakBack);
		Writer.writeFloat(buf, pwrLeft);
		Writer.writeFloat(buf, pwrRight);
		Writer.writeFloat(buf, pwrBalance);
		Writer.writeFloat(buf, cadence);
		signal.writeBinary(buf);
		return true;
	}

	@Override
	public int recordSize(int version)
	{
		int size = super.recordSize(version);
		// Twelve 4-byte floats add 48 bytes. Adding or removing a float field means changing this
		// count and both binary methods together.
		size += 4 * 12;	// forces + power + cadence
		size += signal.byteSize(version);
		return size;
	}

	/* === XML interface === */

	@Override
	public void writeHeartRateXml(PrintStream os)
	{
		// Math.round(float) yields an int, so a cadence of 89.6 is written as 90.
		os.append("<Cadence>");		os.append( String.valueOf( java.lang.Math.round(cadence) ) ); os.append("</Cadence>");
	}

	//! Stroke signal access
	@Override
	public SampleProcessor getSignal()
	{
		return signal;
	}

	@Override
	public boolean readBinary(SizedPacketBuffer buf)
	{
		// Mirrors writeBinary field for field. It returns true whatever the parent and signal
		// reads report.
		super.readBinary(buf);
		frcLeft = Reader.readFloat(buf);
		frcRight = Reader.readFloat(buf);
		frcBalance = Reader.readFloat(buf);
		frcFront = Reader.readFloat(buf);
		frcBack = Reader.readFloat(buf);
		frcPeak = Reader.readFloat(buf);
		frcPeakFront = Reader.readFloat(buf);
		frcPeakBack = Reader.readFloat(buf);
		pwrLeft = Reader.readFloat(buf);
		pwrRight = Reader.readFloat(buf);
		pwrBalance = Reader.readFloat(buf);
		cadence = Reader.readFloat(buf);

		signal.readBinary(buf);
		return true;
	}
}; // AdvancedCycling
