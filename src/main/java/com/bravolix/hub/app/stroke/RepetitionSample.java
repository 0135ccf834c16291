/*
 * Adds a repetition count to the stroke-length sample and appends it after the parent's data in
 * JSON, binary and size calculations. getValue returns the count for id 1202. writeHeartRateXml
 * writes the rounded count in the Cadence element.
 */
package com.bravolix.hub.app.stroke;

import java.io.PrintStream;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

import com.bravolix.hub.util.BinaryCodec.Reader;
import com.bravolix.hub.util.BinaryCodec.Writer;
import com.bravolix.hub.util.SizedPacketBuffer;

//! Repetition based training sample
public class RepetitionSample extends StrokeLengthSample
{
	public float reps = 0.0f;				//!< number of repetitions
	
	/* === internal interface === */
	@Override
	public void writeJson(int modelVersion, PrintStream os, DecimalFormat f)
	{
		super.writeJson(modelVersion, os, f);
		os.append(",\"reps\":"); 	os.append( String.valueOf(reps) );
	}
	// import
	@Override
	public void readJson(int modelVersion, JSONObject json) throws JSONException
	{
		super.readJson(modelVersion, json);
		reps = (float)json.getDouble("reps");
	}
	
	//! binary serialization
	@Override
	public boolean writeBinary(SizedPacketBuffer buf)
	{
		// reps follows the parent's binary block, and readBinary reads it at the same position
		// right after super.readBinary.
		super.writeBinary(buf);
		Writer.writeFloat(buf, reps);
		return true;
	}
	
	@Override
	public int recordSize(int version)
	{
		int size = super.recordSize(version);
		// The single float reps adds 4 bytes to the parent's size.
		size += 4;
		return size;
	}

	/* === interface === */
	@Override
	public float getValue(int valueType)
	{
		float value = 0.0f;

		switch (valueType)
		{
			case 1202:
				value = reps;// override cadence with repetitions
				break;
			default:
				value = super.getValue(valueType);
				break;
		}
		return value;
	}

	/* === XML interface === */

	@Override
	public void writeHeartRateXml(PrintStream os)
	{
		// Math.round turns a count of 11.6 into 12.
		os.append("<Cadence>");		os.append( String.valueOf( java.lang.Math.round(reps) ) ); os.append("</Cadence>");
    }

	//! constructor
	public RepetitionSample()
	{
		super();
	}
	
	//! binary deserialization
	@Override
	public boolean readBinary(SizedPacketBuffer buf)
	{
		super.readBinary(buf);
		reps = Reader.readFloat(buf);
		return true;
	}
}; // RepetitionSample
