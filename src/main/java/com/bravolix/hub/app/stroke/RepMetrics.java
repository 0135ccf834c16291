/*
 * Extends PowerSummary with repetition statistics: an overall average and maximum, plus separate
 * left and right averages and maxima. The overall pair exists only from format version 5. The JSON
 * methods and byteSize take that version as an argument, while writeTo and readFrom read it from
 * the buffer's tag field. In both formats the overall pair, when present, comes before the four
 * left/right floats.
 */
package com.bravolix.hub.app.stroke;

import java.io.PrintStream;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

import com.bravolix.hub.util.BinaryCodec.Reader;
import com.bravolix.hub.util.BinaryCodec.Writer;
import com.bravolix.hub.util.SizedPacketBuffer;

public class RepMetrics extends PowerSummary {

  public float repsLeftAvg;
  public float repsLeftMax;
  public float repsRightAvg;
  public float repsRightMax;

  // Only serialized for version 5 and later
  public float repsAvg;
  public float repsMax;

  /**
   * Ids 2204 and 2205 return repsAvg and repsMax even after reading version 4 data. In that case
   * the fields still hold their earlier values, which is 0 on a fresh object.
   */
  @Override
  public float getValue(int vid) {
    switch (vid) {

      case 2204:
        return repsAvg;

      case 2205:
        return repsMax;

      case 2214:
        return repsLeftAvg;

      case 2215:
        return repsLeftMax;

      case 2216:
        return repsRightAvg;

      case 2217:
        return repsRightMax;
    }

    return super.getValue(vid);
  }

  /******************************************
   * JSON
   ******************************************/

  @Override
  public void writeFields(int version, PrintStream out, DecimalFormat fmt) {
    super.writeFields(version, out, fmt);

    // This version test must agree with the one in readFields. Otherwise a version 5 reader fails
    // with JSONException on reps_avg, or a version 4 reader ignores the extra keys.
    if (version >= 5) {
      out.append(",\"reps_avg\":");
      out.append(String.valueOf(repsAvg));

      out.append(",\"reps_max\":");
      out.append(String.valueOf(repsMax));
    }

    out.append(",\"reps_l_avg\":");
    out.append(String.valueOf(repsLeftAvg));

    out.append(",\"reps_l_max\":");
    out.append(String.valueOf(repsLeftMax));

    out.append(",\"reps_r_avg\":");
    out.append(String.valueOf(repsRightAvg));

    out.append(",\"reps_r_max\":");
    out.append(String.valueOf(repsRightMax));
  }

  @Override
  public void readFields(int version, JSONObject json) throws JSONException {
    super.readFields(version, json);
    // Below version 5 these two fields are left untouched rather than reset.
    if (version >= 5) {
      repsAvg = (float) json.getDouble("reps_avg");
      repsMax = (float) json.getDouble("reps_max");
    }
    repsLeftAvg = (float) json.getDouble("reps_l_avg");
    repsLeftMax = (float) json.getDouble("reps_l_max");
    repsRightAvg = (float) json.getDouble("reps_r_avg");
    repsRightMax = (float) json.getDouble("reps_r_max");
  }

  /******************************************
   * BSERDE
   ******************************************/

  @Override
  public boolean writeTo(SizedPacketBuffer pb) {
    super.writeTo(pb);

    // The test uses pb.tag, not a version argument. The caller must therefore set the tag to the
    // same version it passes to byteSize, or the computed size will be 8 bytes off.
    if (pb.tag >= 5) {
      Writer.writeFloat(pb, repsAvg);
      Writer.writeFloat(pb, repsMax);
    }

    Writer.writeFloat(pb, repsLeftAvg);
    Writer.writeFloat(pb, repsLeftMax);
    Writer.writeFloat(pb, repsRightAvg);
    Writer.writeFloat(pb, repsRightMax);

    return true;
  }

  @Override
  public int byteSize(int version) {
    int size = super.byteSize(version);
    // The four left/right floats give 16 bytes. Version 5 or later adds 8 bytes for a total of 24,
    // while version 4 stays at 16.
    size += 4 * 4;
    if (version >= 5) {
      size += 2 * 4;
    }
    return size;
  }

  @Override
  public boolean readFrom(SizedPacketBuffer pb) {
    super.readFrom(pb);

    // Must test the tag at the same point as writeTo. Otherwise the left/right floats, and any
    // superclass or subclass data after them, are read from slots shifted by 8 bytes.
    if (pb.tag >= 5) {
      repsAvg = Reader.readFloat(pb);
      repsMax = Reader.readFloat(pb);
    }

    repsLeftAvg = Reader.readFloat(pb);
    repsLeftMax = Reader.readFloat(pb);
    repsRightAvg = Reader.readFloat(pb);
    repsRightMax = Reader.readFloat(pb);

    return true;
  }
}
