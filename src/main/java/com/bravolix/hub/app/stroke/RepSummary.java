/*
 * Adds an average and a maximum repetition value to StrokeLengthStats. They can be read by ids
 * 2204 and 2205, appear as the JSON keys reps_avg and reps_max, and follow the superclass data as
 * two floats in a packet. Unlike RepMetrics, nothing here depends on the version, so both values
 * are always written and read.
 */
package com.bravolix.hub.app.stroke;

import java.io.PrintStream;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

import com.bravolix.hub.util.BinaryCodec.Reader;
import com.bravolix.hub.util.BinaryCodec.Writer;
import com.bravolix.hub.util.SizedPacketBuffer;

public class RepSummary extends StrokeLengthStats {

  public float repsAvg;
  public float repsMax;

  @Override
  public float getValue(int vid) {
    switch (vid) {

      case 2204:
        return repsAvg;

      case 2205:
        return repsMax;
    }

    return super.getValue(vid);
  }

  /******************************************
   * JSON
   ******************************************/

  @Override
  public void writeFields(int version, PrintStream out, DecimalFormat fmt) {
    super.writeFields(version, out, fmt);

    out.append(",\"reps_avg\":");
    out.append(String.valueOf(repsAvg));

    out.append(",\"reps_max\":");
    out.append(String.valueOf(repsMax));
  }

  @Override
  public void readFields(int version, JSONObject json) throws JSONException {
    super.readFields(version, json);

    // Both keys are required, since getDouble throws JSONException when either one is absent.
    repsAvg = (float) json.getDouble("reps_avg");
    repsMax = (float) json.getDouble("reps_max");
  }

  /******************************************
   * BSERDE
   ******************************************/

  @Override
  public boolean writeTo(SizedPacketBuffer pb) {
    super.writeTo(pb);

    Writer.writeFloat(pb, repsAvg);
    Writer.writeFloat(pb, repsMax);

    return true;
  }

  @Override
  public int byteSize(int version) {
    int size = super.byteSize(version);
    // Two floats at 4 bytes each add 8 bytes to the superclass size for every version.
    size += 2 * 4;
    return size;
  }

  @Override
  public boolean readFrom(SizedPacketBuffer pb) {
    super.readFrom(pb);

    repsAvg = Reader.readFloat(pb);
    repsMax = Reader.readFloat(pb);

    return true;
  }
}
