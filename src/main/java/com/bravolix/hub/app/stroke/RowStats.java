/*
 * Extends the workout summary with nineteen float rowing statistics. Thirteen base fields are
 * always carried, and six more only when the format or buffer tag is 3 or higher. getValue finds
 * fields by numeric tag, writeFields and readFields move them through JSON text, and writeTo,
 * readFrom and byteSize handle a packed binary form. The JSON methods and byteSize test the format
 * argument, while the binary methods test buf.tag. A caller must therefore give the buffer a tag
 * on the same side of 3 as the format passed to byteSize, or the size will not match the bytes
 * written.
 */
package com.bravolix.hub.app.stroke;

import java.io.PrintStream;
import java.text.DecimalFormat;

import com.bravolix.hub.util.BinaryCodec;
import com.bravolix.hub.util.SizedPacketBuffer;
import org.json.JSONException;
import org.json.JSONObject;

public class RowStats extends WorkoutSummary {
  public float dist;
  public float sdistAvg;
  public float sdistMax;
  public float spdAvg;
  public float spdMax;
  public float angAvg;
  public float angMax;
  public float srateAvg;
  public float srateMax;
  public float pace500Avg;
  public float pace500Max;
  public float pace2kAvg;
  public float pace2kMax;
  // v3 fields
  public float tActAvg;
  public float tPasAvg;
  public float frcPeakAvg;
  public float slipAvg;
  public float washAvg;
  public float frcPkAngAvg;

  @Override
  public float getValue(int dataTag) {
    // Tags are not in numeric order and span several bands: 2002–2006, 2030, 2036–2037, 2100–2101,
    // 2108–2110, 2200–2201 and 2306–2311. The six format-gated fields are returned whatever the
    // format. On an object last read below format 3 they hold their earlier value, which is 0 on a
    // fresh instance.
    switch(dataTag) {
      case 2002: return dist;
      case 2003: return sdistAvg;
      case 2004: return sdistMax;
      case 2005: return spdAvg;
      case 2006: return spdMax;
      case 2036: return tActAvg;
      case 2037: return tPasAvg;
      case 2100: return angAvg;
      case 2101: return angMax;
      case 2030: return frcPeakAvg;
      case 2108: return slipAvg;
      case 2109: return washAvg;
      case 2110: return frcPkAngAvg;
      case 2200: return srateAvg;
      case 2201: return srateMax;

      case 2306: return pace500Avg;
      case 2307: return pace500Max;
      case 2310: return pace2kAvg;
      case 2311: return pace2kMax;

      default: return super.getValue(dataTag);
    }
  }

  @Override
  public void writeFields(int format, PrintStream ps, DecimalFormat dec3f) {
    // Base keys go out for every format. Each starts with a comma, so this relies on the
    // superclass having written at least one member before them.
    super.writeFields(format, ps, dec3f);
    ps.append(",\"dist\":");
    ps.append(String.valueOf(dist));
    ps.append(",\"sdist_avg\":");
    ps.append(String.valueOf(sdistAvg));
    ps.append(",\"sdist_max\":");
    ps.append(String.valueOf(sdistMax));
    ps.append(",\"spd_avg\":");
    ps.append(String.valueOf(spdAvg));
    ps.append(",\"spd_max\":");
    ps.append(String.valueOf(spdMax));
    ps.append(",\"ang_avg\":");
    ps.append(String.valueOf(angAvg));
    ps.append(",\"ang_max\":");
    ps.append(String.valueOf(angMax));
    ps.append(",\"srate_avg\":");
    ps.append(String.valueOf(srateAvg));
    ps.append(",\"srate_max\":");
    ps.append(String.valueOf(srateMax));
    ps.append(",\"pace500_avg\":");
    ps.append(String.valueOf(pace500Avg));
    ps.append(",\"pace500_max\":");
    ps.append(String.valueOf(pace500Max));
    ps.append(",\"pace2k_avg\":");
    ps.append(String.valueOf(pace2kAvg));
    ps.append(",\"pace2k_max\":");
    ps.append(String.valueOf(pace2kMax));
    // Six more keys are added at format 3 and above. If text written below format 3 is read with
    // format 3 or higher, getDouble throws because these keys are absent. The opposite mismatch
    // just ignores them.
    if (format >= 3) {
      ps.append(",\"t_act_avg\":");
      ps.append(String.valueOf(tActAvg));
      ps.append(",\"t_pas_avg\":");
      ps.append(String.valueOf(tPasAvg));
      ps.append(",\"frc_peak_avg\":");
      ps.append(String.valueOf(frcPeakAvg));
      ps.append(",\"slip_avg\":");
      ps.append(String.valueOf(slipAvg));
      ps.append(",\"wash_avg\":");
      ps.append(String.valueOf(washAvg));
      ps.append(",\"frc_pk_ang_avg\":");
      ps.append(String.valueOf(frcPkAngAvg));
    }
  }

  @Override
  public void readFields(int format, JSONObject data) throws JSONException {
    super.readFields(format, data);
    dist = (float) data.getDouble("dist");
    sdistAvg = (float) data.getDouble("sdist_avg");
    sdistMax = (float) data.getDouble("sdist_max");
    spdAvg = (float) data.getDouble("spd_avg");
    spdMax = (float) data.getDouble("spd_max");
    angAvg = (float) data.getDouble("ang_avg");
    angMax = (float) data.getDouble("ang_max");
    srateAvg = (float) data.getDouble("srate_avg");
    srateMax = (float) data.getDouble("srate_max");
    pace500Avg = (float) data.getDouble("pace500_avg");
    pace500Max = (float) data.getDouble("pace500_max");
    pace2kAvg = (float) data.getDouble("pace2k_avg");
    pace2kMax = (float) data.getDouble("pace2k_max");
    // Below format 3 these six fields are left untouched, so they keep whatever value the object
    // already held.
    if (format >= 3) {
      tActAvg = (float) data.getDouble("t_act_avg");
      tPasAvg = (float) data.getDouble("t_pas_avg");
      frcPeakAvg = (float) data.getDouble("frc_peak_avg");
      slipAvg = (float) data.getDouble("slip_avg");
      washAvg = (float) data.getDouble("wash_avg");
      frcPkAngAvg = (float) data.getDouble("frc_pk_ang_avg");
    }
  }

  @Override
  public boolean writeTo(SizedPacketBuffer buf) {
    super.writeTo(buf);
    BinaryCodec.Writer.writeFloat(buf, dist);
    BinaryCodec.Writer.writeFloat(buf, sdistAvg);
    BinaryCodec.Writer.writeFloat(buf, sdistMax);
    BinaryCodec.Writer.writeFloat(buf, spdAvg);
    BinaryCodec.Writer.writeFloat(buf, spdMax);
    BinaryCodec.Writer.writeFloat(buf, angAvg);
    BinaryCodec.Writer.writeFloat(buf, angMax);
    BinaryCodec.Writer.writeFloat(buf, srateAvg);
    BinaryCodec.Writer.writeFloat(buf, srateMax);
    BinaryCodec.Writer.writeFloat(buf, pace500Avg);
    BinaryCodec.Writer.writeFloat(buf, pace500Max);
    BinaryCodec.Writer.writeFloat(buf, pace2kAvg);
    BinaryCodec.Writer.writeFloat(buf, pace2kMax);
    // The gate here is buf.tag rather than a format argument. With a tag of 3 or higher, 24 more
    // bytes follow the 13 base floats. readFrom uses the same test, so the writing and reading
    // buffers must agree on their tag.
    if (buf.tag >= 3) {
      BinaryCodec.Writer.writeFloat(buf, tActAvg);
      BinaryCodec.Writer.writeFloat(buf, tPasAvg);
      BinaryCodec.Writer.writeFloat(buf, frcPeakAvg);
      BinaryCodec.Writer.writeFloat(buf, slipAvg);
      BinaryCodec.Writer.writeFloat(buf, washAvg);
      BinaryCodec.Writer.writeFloat(buf, frcPkAngAvg);
    }
    return true;
  }

  @Override
  public int byteSize(int format) {
    // With format 2 the size is super + 13 × 4 = super + 52 bytes. With format 3 it is super + 52
    // + 24 = super + 76.
    int res = super.byteSize(format) + Float.BYTES * 13;
    if (format >= 3) {
      res += Float.BYTES * 6;
    }
    return res;
  }

  @Override
  public boolean readFrom(SizedPacketBuffer buf) {
    super.readFrom(buf);
    dist = BinaryCodec.Reader.readFloat(buf);
    sdistAvg = BinaryCodec.Reader.readFloat(buf);
    sdistMax = BinaryCodec.Reader.readFloat(buf);
    spdAvg = BinaryCodec.Reader.readFloat(buf);
    spdMax = BinaryCodec.Reader.readFloat(buf);
    angAvg = BinaryCodec.Reader.readFloat(buf);
    angMax = BinaryCodec.Reader.readFloat(buf);
    srateAvg = BinaryCodec.Reader.readFloat(buf);
    srateMax = BinaryCodec.Reader.readFloat(buf);
    pace500Avg = BinaryCodec.Reader.readFloat(buf);
    pace500Max = BinaryCodec.Reader.readFloat(buf);
    pace2kAvg = BinaryCodec.Reader.readFloat(buf);
    pace2kMax = BinaryCodec.Reader.readFloat(buf);
    // If buf.tag is below 3 the six fields keep their earlier values, as they do in readFields.
    if (buf.tag >= 3) {
      tActAvg = BinaryCodec.Reader.readFloat(buf);
      tPasAvg = BinaryCodec.Reader.readFloat(buf);
      frcPeakAvg = BinaryCodec.Reader.readFloat(buf);
      slipAvg = BinaryCodec.Reader.readFloat(buf);
      washAvg = BinaryCodec.Reader.readFloat(buf);
      frcPkAngAvg = BinaryCodec.Reader.readFloat(buf);
    }
    return true;
  }
}
