/*
 * Holds one cycling sample: power balance, distance, speed, cadence and two combo flags, on top of
 * inherited timing, heart-rate, calorie and power fields, plus a FrameData signal. Its JSON and
 * binary methods write every field themselves rather than calling the parent. Some fields depend
 * on a format version: valid and end time appear from version 4, and cadence and the combo flags
 * from version 5. JSON takes that version from modelId, while binary takes it from buf.tag, so the
 * writer and the reader of one buffer must agree on its tag.
 */
package com.bravolix.hub.app.stroke;

import java.io.PrintStream;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

import com.bravolix.hub.util.BinaryCodec.Reader;
import com.bravolix.hub.util.BinaryCodec.Writer;
import com.bravolix.hub.util.SizedPacketBuffer;

public class CyclingSample extends Trackpoint {
	
	public float pwrBal = 0.0f;			//!< power balance
	public float distance = 0.0f;		//!< distance
	public float speed = 0.0f;			//!< speed
	public float cadence = 0.0f;
	public boolean comboLeft = false;
	public boolean comboRight = false;
	
	//! Signal data
	public FrameData signal = new FrameData();
	
	public CyclingSample()
	{
		super();	
	}
	
	//! Generic value access by value type id
	@Override
	public float getValue(int valueType)
	{
		float value = 0.0f;
		
		switch (valueType)
		{
			// Three ids share the cadence value, so 1200, 1201 and 1202 all return it.
			case 1200:
			case 1201:
			case 1202:
				value = cadence;
				break;
			case 1002:	
				value = speed;
				break;
			case 1001:	
				value = distance;
				break;
			case 1012:	
				value = pwrBal;
				break;
			default:
				value = super.getValue(valueType);
				break;
		}
		return value;
	}
	
	@Override
	public void writeJson(int modelId, PrintStream os, DecimalFormat f)
	{	
		// There is no parent call and no braces. The first key has no leading comma, so this
		// output must open the enclosing object.
		os.append("\"dt_utc\":");	os.append( String.valueOf(timestamp) );
		os.append(",\"dist_tot\":");	os.append( String.valueOf(distanceTotal) );
		os.append(",\"res_str\":");	os.append( String.valueOf(restStroke) );
		
		// Models below 4 omit these keys. readJson applies the same test, so it never asks for
		// keys that were not written.
		if (modelId >= 4)
		{ 
			os.append(",\"valid\":");	os.append( String.valueOf(valid) );
			os.append(",\"t_end\":");	os.append( String.valueOf(endTime) );
		}
		os.append(",\"time\":");    os.append( String.valueOf(startTime) );
		os.append(",\"hr\":");	    os.append( String.valueOf(heartRate) );
		os.append(",\"cal\":");	    os.append( String.valueOf(calories) );
		os.append(",\"pwr\":");	    os.append( String.valueOf(power) );
		os.append(",\"pwr_bal\":");	os.append( String.valueOf(pwrBal) );
		os.append(",\"dist\":"); os.append( String.valueOf(distance) );
		os.append(",\"spd\":");     os.append( String.valueOf(speed) );
		
		if (modelId >= 5)
		{
			// Cadence is stored under the key srate, and readJson reads it back from that same
			// key.
			os.append(",\"srate\":");     os.append( String.valueOf(cadence) );
			os.append(",\"combo_l\":");     os.append( String.valueOf(comboLeft) );
			os.append(",\"combo_r\":");     os.append( String.valueOf(comboRight) );
		}
		
		os.append(",\"signal\":");
		signal.writeJson(modelId, os, f);
	}
	
	@Override
	public void readJson(int modelId, JSONObject json) throws JSONException
	{
		timestamp = json.getLong("dt_utc");
		distanceTotal = (float)json.getDouble("dist_tot");
		restStroke = json.getBoolean("res_str");
		
		if (modelId >= 4)
		{
			valid = json.getBoolean("valid");
			endTime = (float)json.getDouble("t_end");
		}
		
		startTime = (float)json.getDouble("time");
		heartRate = (float)json.getDouble("hr");
		calories = (float)json.getDouble("cal");
		power = (float)json.getDouble("pwr");
		pwrBal = (float)json.getDouble("pwr_bal");
		distance = (float)json.getDouble("dist");
		speed = (float)json.getDouble("spd");
		
		// getDouble and getBoolean throw JSONException on a missing key, so this version test must
		// match the one in writeJson for the same modelId.
		if (modelId >= 5)
		{
			cadence = (float)json.getDouble("srate");
			comboLeft = json.getBoolean("combo_l");
			comboRight = json.getBoolean("combo_r");
		}
		signal.readJson(modelId, json.getJSONObject("signal"));		
	}	
	
	@Override
	public boolean writeBinary(SizedPacketBuffer buf)
	{
		Writer.writeLong(buf, timestamp);
		Writer.writeFloat(buf, distanceTotal);
		Writer.writeBoolean(buf, restStroke);
		
		// The version here comes from the buffer's tag, not from a parameter. readBinary tests the
		// same tag, so reading with a different tag than was written misaligns every later field.
		if (buf.tag >= 4)
		{
			Writer.writeBoolean(buf, valid);
			Writer.writeFloat(buf, endTime);
		}
		
		Writer.writeFloat(buf, startTime);
		Writer.writeFloat(buf, heartRate);
		Writer.writeFloat(buf, calories);
		Writer.writeFloat(buf, power);
		Writer.writeFloat(buf, pwrBal);
		Writer.writeFloat(buf, distance);
		Writer.writeFloat(buf, speed);
		
		if (buf.tag >= 5)
		{
			Writer.writeFloat(buf, cadence);
			Writer.writeBoolean(buf, comboLeft);
			Writer.writeBoolean(buf, comboRight);
		}
		signal.writeBinary(buf);
		return true;
	}
	
	@Override
	public int recordSize(int version)
	{
		// Adds the 8-byte timestamp and the signal's serialized size. From version 5 it also adds
		// 6 bytes for cadence and the two combo flags.
		int size = super.recordSize(version);	
		size += 8; 								// dt_utc
		size += signal.getSerializedSize(version);
		if (version >= 5)  size += 6;
		return size;
	}
	
	public boolean hasCombo()
	{
		return comboLeft || comboRight;
	}
	
	/* ==== XML Interface === */
	
	@Override
	public void writeExtensionsXml(PrintStream os)
    {
		os.append("<Speed>");			os.append( String.valueOf(speed) );				os.append("</Speed>");
    }
	
	@Override
	public void writeHeartRateXml(PrintStream os)
    {
		// Cadence is rounded to an integer, so 72.4 is written as 72.
		os.append("<Cadence>");			os.append( String.valueOf( java.lang.Math.round(cadence) ) );				os.append("</Cadence>");
    }
	
	@Override
	public boolean readBinary(SizedPacketBuffer buf)
	{
		// Reads in exactly writeBinary's order, with the same tag tests. A change to either method
		// must be made to the other.
		timestamp = Reader.readLong(buf);
		distanceTotal = Reader.readFloat(buf);
		restStroke = Reader.readBoolean(buf);
		
		if (buf.tag >= 4)
		{
			valid = Reader.readBoolean(buf);
			endTime = Reader.readFloat(buf);
		}
		
		startTime = Reader.readFloat(buf);
		heartRate = Reader.readFloat(buf);
		calories = Reader.readFloat(buf);
		power = Reader.readFloat(buf);
		pwrBal = Reader.readFloat(buf);
		distance = Reader.readFloat(buf);
		speed = Reader.readFloat(buf);
		
		if (buf.tag >= 5)
		{
			cadence = Reader.readFloat(buf);
			comboLeft = Reader.readBoolean(buf);
			comboRight = Reader.readBoolean(buf);
		}
		signal.readBinary(buf);
		return true;
	}
	
	//! Stroke signal access
	@Override
	public SampleProcessor getSignal()
	{
		return signal;
	}
}; // Cycling
