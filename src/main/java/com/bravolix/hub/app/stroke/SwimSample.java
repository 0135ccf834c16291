/*
 * Holds one swim stroke interval: a validity flag, start and end times from TimeInterval, force,
 * power, stroke rate, stroke length and a SpectrumData signal. getValue maps several type ids onto
 * each field, and unknown ids go to TimeInterval, which returns -2. The JSON and binary methods
 * write the fields in the same order, and readBinary must read them back in that order. getSize
 * gives the byte count of that binary layout.
 */
package com.bravolix.hub.app.stroke;

import java.io.PrintStream;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

import com.bravolix.hub.util.BinaryCodec.Reader;
import com.bravolix.hub.util.BinaryCodec.Writer;
import com.bravolix.hub.util.SizedPacketBuffer;

public class SwimSample extends TimeInterval 
{
	//! Sample data
	public boolean valid = false;			//!< sample validation status
	public SpectrumData signal = new SpectrumData();
	public float force = 0.0f;			//!< force
	public float power = 0.0f;			//!< power
	public float strokeRate = 0.0f;		//!< stroke rate
	public float strokeLength = 0.0f;	//!< stroke length
	
	/*    Interface methods    */
	
	//! Generic value access by value type id
	@Override
	public float getValue(int valueType)
	{
		float value = 0.0f;
		// Groups of ids resolve to the same field; for example, 1005, 1006 and 1007 all return
		// force.
		switch (valueType)
		{
			case 1000:
			case 1020:
			case 1021:
				value = startTime;
				break;
			case 1005:	
			case 1006:	
			case 1007:	
				value = force;
				break;
			case 1009:		
			case 1010:	
			case 1011:
				value = power;
				break;
			case 1200:        
			case 1201:    
			case 1202:
			case 1203:
			case 1204:      
			case 1205:
			case 1206:		
			case 1207:
			case 1208:
				value = strokeRate;
				break;
			case 1101:
			case 1102:   
			case 1103:
				value = strokeLength;
				break;
			default:					
				value = super.getValue(valueType);
				break;
		}
		return value;
	}
	
	// Export
	public void writeJson(int modelVersion, PrintStream os, DecimalFormat f)
	{
		// Writes no braces and no leading comma, so this output opens an object. writeJsonWrapped
		// supplies the braces when a standalone object is needed.
		os.append("\"valid\":");	os.append( String.valueOf(valid) );
		os.append(",\"t_end\":");	os.append( String.valueOf(endTime) );
		os.append(",\"time\":");	os.append( String.valueOf(startTime) );
		os.append(",\"frc\":");	    os.append( String.valueOf(force) );
		os.append(",\"pwr\":");	    os.append( String.valueOf(power) );
		os.append(",\"srate\":");	os.append( String.valueOf(strokeRate) );
		os.append(",\"str_len\":");	os.append( String.valueOf(strokeLength) );
		os.append(",\"signal\":");
		signal.writeJson(modelVersion, os, f);
    }
	

	// Import
	public void readJson(int modelVersion, JSONObject json) throws JSONException
	{
		// Every key is read whatever modelVersion is, since the version is only passed on to the
		// signal. A missing key makes org.json throw JSONException.
		valid = json.getBoolean("valid");
		endTime = (float)json.getDouble("t_end");
		startTime = (float)json.getDouble("time");
		force = (float)json.getDouble("frc");
		power = (float)json.getDouble("pwr");
		strokeRate = (float)json.getDouble("srate");
		strokeLength = (float)json.getDouble("str_len");
		signal.readJson(modelVersion, json.getJSONObject("signal"));
	}
	
	// signal state
	public boolean isSignalValid()
	{
		// Reports the signal's own state, which is separate from the sample's valid flag returned
		// by isValid.
		return signal.isValid();
	}

	// valid state
	@Override
	public boolean isValid()
	{
		return valid;
	}
	
	// Binary serialization
	public boolean writeBinary(SizedPacketBuffer buf)
	{
		// valid
		Writer.writeBoolean(buf, valid);
		
		// times
		Writer.writeFloat(buf, endTime);
		// End time is written before start time, and readBinary reads them in that same order.
		Writer.writeFloat(buf, startTime);
		
		// params
		Writer.writeFloat(buf, force);
		Writer.writeFloat(buf, power);
		Writer.writeFloat(buf, strokeRate);
		Writer.writeFloat(buf, strokeLength);
		
		// signal
		signal.writeBinary(buf);
		return true;
	}
	
	public boolean readBinary(SizedPacketBuffer buf)
	{
		// valid
		valid = Reader.readBoolean(buf);
		
		// times
		endTime = Reader.readFloat(buf);
		startTime = Reader.readFloat(buf);
		
		// params
		force = Reader.readFloat(buf);
		power = Reader.readFloat(buf);
		strokeRate = Reader.readFloat(buf);
		strokeLength = Reader.readFloat(buf);
		
		// signal
		signal.readBinary(buf);
		return true;
	}
	
	public int getSize(int version)
	{
		// 1 byte for the flag, 8 for the two time floats and 16 for the four params make 25 bytes
		// before the signal. With a 100-byte signal, for example, the record is 125 bytes.
		int size = 1 + 8 + 4 * 4; // valid flag + times + params
		size += signal.byteSize(version);
		return size;
	}
	
	public void writeJsonWrapped(int modelVersion, PrintStream os, DecimalFormat f)
	{
		// Wraps the unbraced output of writeJson into a complete JSON object.
		os.append("{");
		writeJson(modelVersion, os, f);
		os.append("}");
	}
	
	//! Stroke signal access
	@Override
	public SampleProcessor getSignal()
	{
		return signal;
	}
	
}; // SwimSample
