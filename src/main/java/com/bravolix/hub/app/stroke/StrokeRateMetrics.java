/*
 * Extends PowerSummary with distance, average and maximum speed, and stroke-rate statistics
 * (overall, left and right), exposed by id through getValue and moved through JSON and a
 * SizedPacketBuffer. The overall stroke-rate pair is present only from version 5. The JSON methods
 * and byteSize check their version argument, while writeTo and readFrom check pb.tag, so the two
 * must agree. PaceMetrics extends this class, so any change to the layout here shifts where its
 * fields sit in the packet.
 */
package com.bravolix.hub.app.stroke;

import java.io.PrintStream;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

import com.bravolix.hub.util.BinaryCodec.Reader;
import com.bravolix.hub.util.BinaryCodec.Writer;
import com.bravolix.hub.util.SizedPacketBuffer;

public class StrokeRateMetrics extends PowerSummary {
  public float distance;

  public float speedAvg;
  public float speedMax;

  // Only serialized for version 5 and later
  public float strokeRateAvg;
  public float strokeRateMax;

  public float strokeRateLeftAvg;
  public float strokeRateLeftMax;
  public float strokeRateRightAvg;
  public float strokeRateRightMax;

  /**
   * Ids 2002, 2005 and 2006 give distance and the two speeds, 2200 and 2201 the overall rate, and
   * 2206 to 2209 the left and right rates. Any other id is passed to PowerSummary.
   */
  @Override
  public float getValue(int vid) {
    switch (vid) {
      case 2002:
        return distance;

      case 2005:
        return speedAvg;

      case 2006:
        return speedMax;

      case 2200:
        return strokeRateAvg;

      case 2201:
        return strokeRateMax;

      case 2206:
        return strokeRateLeftAvg;

      case 2207:
        return strokeRateLeftMax;

      case 2208:
        return strokeRateRightAvg;

      case 2209:
        return strokeRateRightMax;
    }

    return super.getValue(vid);
  }

  /******************************************
   * JSON
   ******************************************/

  @Override
  public void writeFields(int version, PrintStream out, DecimalFormat fmt) {
    super.writeFields(version, out, fmt);

    out.append(",\"dist\":");
    out.append(String.valueOf(distance));

    out.append(",\"spd_avg\":");
    out.append(String.valueOf(speedAvg));

    out.append(",\"spd_max\":");
    out.append(String.valueOf(speedMax));

    // These keys are written only from version 5, and readFields requires them under the same
    // condition. A version 5 read of JSON written for an older version therefore fails with
    // JSONException on srate_avg.
    if (version >= 5) {
      out.append(",\"srate_avg\":");
      out.append(String.valueOf(strokeRateAvg));

      out.append(",\"srate_max\":");
      out.append(String.valueOf(strokeRateMax));
    }

    out.append(",\"srate_l_avg\":");
    out.append(String.valueOf(strokeRateLeftAvg));

    out.append(",\"srate_l_max\":");
    out.append(String.valueOf(strokeRateLeftMax));

    out.append(",\"srate_r_avg\":");
    out.append(String.valueOf(strokeRateRightAvg));

    out.append(",\"srate_r_max\":");
    out.append(String.valueOf(strokeRateRightMax));
  }

  @Override
  public void readFields(int version, JSONObject json) throws JSONException {
    super.readFields(version, json);

    distance = (float) json.getDouble("dist");
    speedAvg = (float) json.getDouble("spd_avg");
    speedMax = (float) json.getDouble("spd_max");
    // Below version 5 the overall pair keeps its previous value rather than being reset.
    if (version >= 5) {
      strokeRateAvg = (float) json.getDouble("srate_avg");
      strokeRateMax = (float) json.getDouble("srate_max");
    }
    strokeRateLeftAvg = (float) json.getDouble("srate_l_avg");
    strokeRateLeftMax = (float) json.getDouble("srate_l_max");
    strokeRateRightAvg = (float) json.getDouble("srate_r_avg");
    strokeRateRightMax = (float) json.getDouble("srate_r_max");
  }

  /******************************************
   * BSERDE
   ******************************************/

  @Override
  public boolean writeTo(SizedPacketBuffer pb) {
    super.writeTo(pb);

    Writer.writeFloat(pb, distance);
    Writer.writeFloat(pb, speedAvg);
    Writer.writeFloat(pb, speedMax);

    // The overall pair is written between the speed floats and the left/right rates. readFrom must
    // test the same tag at the same point; otherwise every later float, including those of
    // subclasses such as PaceMetrics, is read from a slot shifted by 8 bytes.
    if (pb.tag >= 5) {
      Writer.writeFloat(pb, strokeRateAvg);
      Writer.writeFloat(pb, strokeRateMax);
    }

    Writer.writeFloat(pb, strokeRateLeftAvg);
    Writer.writeFloat(pb, strokeRateLeftMax);
    Writer.writeFloat(pb, strokeRateRightAvg);
    Writer.writeFloat(pb, strokeRateRightMax);

    return true;
  }

  @Override
  public int byteSize(int version) {
    int size = super.byteSize(version);
    // Seven unconditional floats (distance, two speeds and four left/right rates) make 28 bytes.
    // Version 5 or later adds 8 bytes for the overall pair, giving 36.
    size += 7 * 4;
    if (version >= 5) {
      size += 2 * 4;
    }

    return size;
  }

  @Override
  public boolean readFrom(SizedPacketBuffer pb) {
    super.readFrom(pb);

    // Reads in the same order as writeTo: distance, then the two speeds, then the optional overall
    // pair, then the left and right rates.
    distance = Reader.readFloat(pb);
    speedAvg = Reader.readFloat(pb);
    speedMax = Reader.readFloat(pb);

    if (pb.tag >= 5) {
      strokeRateAvg = Reader.readFloat(pb);
      strokeRateMax = Reader.readFloat(pb);
    }

    strokeRateLeftAvg = Reader.readFloat(pb);
    strokeRateLeftMax = Reader.readFloat(pb);
    strokeRateRightAvg = Reader.readFloat(pb);
    strokeRateRightMax = Reader.readFloat(pb);

    return true;
  }
}
