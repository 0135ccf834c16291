/*
 * Adds an average and a maximum stroke length to the workout summary. Both are carried through tag
 * lookup, JSON text and the binary buffer, always after the superclass's fields.
 */
package com.bravolix.hub.app.stroke;

import java.io.PrintStream;
import java.text.DecimalFormat;

import com.bravolix.hub.util.BinaryCodec;
import com.bravolix.hub.util.SizedPacketBuffer;
import org.json.JSONException;
import org.json.JSONObject;

public class StrokeLengthStats extends WorkoutSummary {
  public float strLenAvg;
  public float strLenMax;


  @Override
  public float getValue(int dataTag) {
    // Tags 2102 and 2103 are the same ones BalanceStats maps to its fields of the same names.
    // Other tags go to the superclass.
    switch(dataTag) {
      case 2102: return strLenAvg;
      case 2103: return strLenMax;
      default: return super.getValue(dataTag);
    }
  }

  @Override
  public void writeFields(int format, PrintStream ps, DecimalFormat dec3f) {
    super.writeFields(format, ps, dec3f);
    ps.append(",\"str_len_avg\":");
    ps.append(String.valueOf(strLenAvg));
    ps.append(",\"str_len_max\":");
    ps.append(String.valueOf(strLenMax));
  }

  @Override
  public void readFields(int format, JSONObject data) throws JSONException {
    super.readFields(format, data);
    strLenAvg = (float) data.getDouble("str_len_avg");
    strLenMax = (float) data.getDouble("str_len_max");
  }

  @Override
  public boolean writeTo(SizedPacketBuffer buf) {
    super.writeTo(buf);
    BinaryCodec.Writer.writeFloat(buf, strLenAvg);
    BinaryCodec.Writer.writeFloat(buf, strLenMax);
    return true;
  }

  @Override
  public int byteSize(int format) {
    // Two floats add 8 bytes to the superclass size for every format.
    return super.byteSize(format)
      +Float.BYTES * 2;
  }

  @Override
  public boolean readFrom(SizedPacketBuffer buf) {
    // Must read in writeTo's order: superclass data, then strLenAvg, then strLenMax.
    super.readFrom(buf);
    strLenAvg = BinaryCodec.Reader.readFloat(buf);
    strLenMax = BinaryCodec.Reader.readFloat(buf);
    return true;
  }
}
