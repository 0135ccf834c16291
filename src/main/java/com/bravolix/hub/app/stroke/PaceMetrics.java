/*
 * Adds six pace statistics on top of StrokeRateMetrics: average and maximum for each of the 200,
 * 500 and 1k pace fields. They are exposed by id, as JSON keys and as binary floats. Each method
 * calls the superclass first, so these values follow all inherited ones in both the JSON object
 * and the packet, and the binary read and write order must match.
 */
package com.bravolix.hub.app.stroke;

import java.io.PrintStream;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

import com.bravolix.hub.util.BinaryCodec.Reader;
import com.bravolix.hub.util.BinaryCodec.Writer;
import com.bravolix.hub.util.SizedPacketBuffer;

public class PaceMetrics extends StrokeRateMetrics {
  public float pace200Avg;
  public float pace200Max;
  public float pace500Avg;
  public float pace500Max;
  public float pace1kAvg;
  public float pace1kMax;

  /**
   * Ids 2304 to 2309 map to the six pace fields in declaration order, and any other id goes to
   * StrokeRateMetrics.
   */
  @Override
  public float getValue(int vid) {
    switch (vid) {
      case 2304:
        return pace200Avg;

      case 2305:
        return pace200Max;

      case 2306:
        return pace500Avg;

      case 2307:
        return pace500Max;

      case 2308:
        return pace1kAvg;

      case 2309:
        return pace1kMax;
    }

    return super.getValue(vid);
  }

  /******************************************
   * JSON
   ******************************************/

  @Override
  public void writeFields(int version, PrintStream out, DecimalFormat fmt) {
    super.writeFields(version, out, fmt);

    out.append(",\"pace200_avg\":");
    out.append(String.valueOf(pace200Avg));

    out.append(",\"pace200_max\":");
    out.append(String.valueOf(pace200Max));

    out.append(",\"pace500_avg\":");
    out.append(String.valueOf(pace500Avg));

    out.append(",\"pace500_max\":");
    out.append(String.valueOf(pace500Max));

    out.append(",\"pace1k_avg\":");
    out.append(String.valueOf(pace1kAvg));

    out.append(",\"pace1k_max\":");
    out.append(String.valueOf(pace1kMax));
  }

  @Override
  public void readFields(int version, JSONObject json) throws JSONException {
    super.readFields(version, json);

    // All six keys are required whatever the version, since getDouble throws JSONException when a
    // key is missing.
    pace200Avg = (float) json.getDouble("pace200_avg");
    pace200Max = (float) json.getDouble("pace200_max");
    pace500Avg = (float) json.getDouble("pace500_avg");
    pace500Max = (float) json.getDouble("pace500_max");
    pace1kAvg = (float) json.getDouble("pace1k_avg");
    pace1kMax = (float) json.getDouble("pace1k_max");
  }

  /******************************************
   * BSERDE
   ******************************************/

  @Override
  public boolean writeTo(SizedPacketBuffer pb) {
    super.writeTo(pb);

    Writer.writeFloat(pb, pace200Avg);
    Writer.writeFloat(pb, pace200Max);
    Writer.writeFloat(pb, pace500Avg);
    Writer.writeFloat(pb, pace500Max);
    Writer.writeFloat(pb, pace1kAvg);
    Writer.writeFloat(pb, pace1kMax);

    return true;
  }

  /**
   * Adds 6 * 4 = 24 bytes, one slot for each pace float that writeTo writes, with no version
   * condition.
   */
  @Override
  public int byteSize(int version) {
    int size = super.byteSize(version);
    size += 6 * 4;
    return size;
  }

  @Override
  public boolean readFrom(SizedPacketBuffer pb) {
    super.readFrom(pb);

    // Reads in the same order as writeTo: 200, then 500, then 1k, with the average before the
    // maximum each time.
    pace200Avg = Reader.readFloat(pb);
    pace200Max = Reader.readFloat(pb);
    pace500Avg = Reader.readFloat(pb);
    pace500Max = Reader.readFloat(pb);
    pace1kAvg = Reader.readFloat(pb);
    pace1kMax = Reader.readFloat(pb);

    return true;
  }
}
