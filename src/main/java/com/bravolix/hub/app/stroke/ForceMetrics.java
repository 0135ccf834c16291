/*
 * Extends WorkoutSummary with 22 float statistics for left and right force, front, back and peak
 * force, power and cadence, and carries them along three paths. getValue looks one up by numeric
 * id, writeFields and readFields move them to and from JSON, and writeTo, byteSize and readFrom
 * move them through a SizedPacketBuffer. Every path calls the superclass first, so inherited data
 * comes before these fields. The binary writer and reader must visit the floats in the same order,
 * and byteSize must count as many floats as writeTo emits.
 */
package com.bravolix.hub.app.stroke;

import java.io.PrintStream;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

import com.bravolix.hub.util.BinaryCodec.Reader;
import com.bravolix.hub.util.BinaryCodec.Writer;
import com.bravolix.hub.util.SizedPacketBuffer;

/**
 * Each float field stays 0 until readFields, readFrom or a caller sets it, and none is checked for
 * range.
 */
public class ForceMetrics extends WorkoutSummary {
  public float frcLeftAvg;
  public float frcLeftMax;
  public float frcRightAvg;
  public float frcRightMax;
  public float frcBalAvg;

  public float pwrLeftAvg;
  public float pwrLeftMax;
  public float pwrRightAvg;
  public float pwrRightMax;
  public float pwrBalAvg;

  public float cadenceAvg;
  public float cadenceMax;

  public float frcFrontAvg;
  public float frcFrontMax;
  public float frcBackAvg;
  public float frcBackMax;
  public float frcPeakAvg;
  public float frcPeakMax;
  public float frcPeakFrontAvg;
  public float frcPeakFrontMax;
  public float frcPeakBackAvg;
  public float frcPeakBackMax;

  /**
   * Resolves an id through a switch in which each listed id maps to one field, so 2013 returns
   * frcLeftMax and 2202 returns cadenceAvg. Any other id falls through to the superclass lookup,
   * which means an id listed here hides whatever the superclass would return for it.
   */
  @Override
  public float getValue(int vid) {
    switch (vid) {

      // Force
      case 2012:
        return frcLeftAvg;
      case 2013:
        return frcLeftMax;
      case 2014:
        return frcRightAvg;
      case 2015:
        return frcRightMax;
      case 2016:
        return frcBalAvg;

      // Power
      case 2020:
        return pwrLeftAvg;
      case 2021:
        return pwrLeftMax;
      case 2022:
        return pwrRightAvg;
      case 2023:
        return pwrRightMax;
      case 2024:
        return pwrBalAvg;

      // Extra forces
      case 2026:
        return frcFrontAvg;
      case 2027:
        return frcFrontMax;
      case 2028:
        return frcBackAvg;
      case 2029:
        return frcBackMax;
      case 2030:
        return frcPeakAvg;
      case 2031:
        return frcPeakMax;
      case 2032:
        return frcPeakFrontAvg;
      case 2033:
        return frcPeakFrontMax;
      case 2034:
        return frcPeakBackAvg;
      case 2035:
        return frcPeakBackMax;

      case 2202:
        return cadenceAvg;
      case 2203:
        return cadenceMax;
    }

    return super.getValue(vid);
  }

  /******************************************
   * JSON
   ******************************************/

  @Override
  public void writeFields(int version, PrintStream out, DecimalFormat fmt) {
    // The superclass writes its keys first, and every key here begins with a comma so that it
    // continues the same JSON object.
    super.writeFields(version, out, fmt);

    // The key order here is free to change, because readFields looks keys up by name; only the
    // binary path depends on order.
    out.append(",\"frc_l_avg\":");
    out.append(String.valueOf(frcLeftAvg));

    out.append(",\"frc_l_max\":");
    out.append(String.valueOf(frcLeftMax));

    out.append(",\"frc_r_avg\":");
    out.append(String.valueOf(frcRightAvg));

    out.append(",\"frc_r_max\":");
    out.append(String.valueOf(frcRightMax));

    out.append(",\"frc_bal_avg\":");
    out.append(String.valueOf(frcBalAvg));

    out.append(",\"frc_f_avg\":");
    out.append(String.valueOf(frcFrontAvg));

    out.append(",\"frc_f_max\":");
    out.append(String.valueOf(frcFrontMax));

    out.append(",\"frc_b_avg\":");
    out.append(String.valueOf(frcBackAvg));

    out.append(",\"frc_b_max\":");
    out.append(String.valueOf(frcBackMax));

    out.append(",\"frc_peak_avg\":");
    out.append(String.valueOf(frcPeakAvg));

    out.append(",\"frc_peak_max\":");
    out.append(String.valueOf(frcPeakMax));

    out.append(",\"frc_peak_f_avg\":");
    out.append(String.valueOf(frcPeakFrontAvg));

    out.append(",\"frc_peak_f_max\":");
    out.append(String.valueOf(frcPeakFrontMax));

    out.append(",\"frc_peak_b_avg\":");
    out.append(String.valueOf(frcPeakBackAvg));

    out.append(",\"frc_peak_b_max\":");
    out.append(String.valueOf(frcPeakBackMax));

    out.append(",\"pwr_l_avg\":");
    out.append(String.valueOf(pwrLeftAvg));

    out.append(",\"pwr_l_max\":");
    out.append(String.valueOf(pwrLeftMax));

    out.append(",\"pwr_r_avg\":");
    out.append(String.valueOf(pwrRightAvg));

    out.append(",\"pwr_r_max\":");
    out.append(String.valueOf(pwrRightMax));

    out.append(",\"pwr_bal_avg\":");
    out.append(String.valueOf(pwrBalAvg));

    out.append(",\"cadence_avg\":");
    out.append(String.valueOf(cadenceAvg));

    out.append(",\"cadence_max\":");
    out.append(String.valueOf(cadenceMax));
  }

  /**
   * Every key is required, because org.json's getDouble throws JSONException when a key is absent
   * or not numeric. Each double is narrowed to float to match the field type.
   */
  @Override
  public void readFields(int version, JSONObject json) throws JSONException {
    super.readFields(version, json);

    frcLeftAvg = (float) json.getDouble("frc_l_avg");
    frcLeftMax = (float) json.getDouble("frc_l_max");
    frcRightAvg = (float) json.getDouble("frc_r_avg");
    frcRightMax = (float) json.getDouble("frc_r_max");
    frcBalAvg = (float) json.getDouble("frc_bal_avg");

    frcFrontAvg = (float) json.getDouble("frc_f_avg");
    frcFrontMax = (float) json.getDouble("frc_f_max");
    frcBackAvg = (float) json.getDouble("frc_b_avg");
    frcBackMax = (float) json.getDouble("frc_b_max");
    frcPeakAvg = (float) json.getDouble("frc_peak_avg");
    frcPeakMax = (float) json.getDouble("frc_peak_max");
    frcPeakFrontAvg = (float) json.getDouble("frc_peak_f_avg");
    frcPeakFrontMax = (float) json.getDouble("frc_peak_f_max");
    frcPeakBackAvg = (float) json.getDouble("frc_peak_b_avg");
    frcPeakBackMax = (float) json.getDouble("frc_peak_b_max");

    pwrLeftAvg = (float) json.getDouble("pwr_l_avg");
    pwrLeftMax = (float) json.getDouble("pwr_l_max");
    pwrRightAvg = (float) json.getDouble("pwr_r_avg");
    pwrRightMax = (float) json.getDouble("pwr_r_max");
    pwrBalAvg = (float) json.getDouble("pwr_bal_avg");

    cadenceAvg = (float) json.getDouble("cadence_avg");
    cadenceMax = (float) json.getDouble("cadence_max");
  }

  /******************************************
   * BSERDE
   ******************************************/

  @Override
  public boolean writeTo(SizedPacketBuffer pb) {
    // Writes the superclass data first, then the 22 floats in a fixed sequence: five left/right
    // force values, ten front, back and peak values, five power values and two cadence values.
    // readFrom reads them back in exactly this sequence, so any reordering or insertion here needs
    // the same change in readFrom and in byteSize.
    super.writeTo(pb);

    Writer.writeFloat(pb, frcLeftAvg);
    Writer.writeFloat(pb, frcLeftMax);
    Writer.writeFloat(pb, frcRightAvg);
    Writer.writeFloat(pb, frcRightMax);
    Writer.writeFloat(pb, frcBalAvg);

    // The front, back and peak group is written between the force balance and the power group.
    // This differs from the field declaration order, where power comes first, and only the write
    // order matters on the wire.
    Writer.writeFloat(pb, frcFrontAvg);
    Writer.writeFloat(pb, frcFrontMax);
    Writer.writeFloat(pb, frcBackAvg);
    Writer.writeFloat(pb, frcBackMax);
    Writer.writeFloat(pb, frcPeakAvg);
    Writer.writeFloat(pb, frcPeakMax);
    Writer.writeFloat(pb, frcPeakFrontAvg);
    Writer.writeFloat(pb, frcPeakFrontMax);
    Writer.writeFloat(pb, frcPeakBackAvg);
    Writer.writeFloat(pb, frcPeakBackMax);

    Writer.writeFloat(pb, pwrLeftAvg);
    Writer.writeFloat(pb, pwrLeftMax);
    Writer.writeFloat(pb, pwrRightAvg);
    Writer.writeFloat(pb, pwrRightMax);
    Writer.writeFloat(pb, pwrBalAvg);

    Writer.writeFloat(pb, cadenceAvg);
    Writer.writeFloat(pb, cadenceMax);

    return true;
  }

  /**
   * Adds 22 * 4 = 88 bytes to the superclass size, one four-byte slot for each float that writeTo
   * writes. The count must change whenever a float is added to or removed from the binary layout.
   */
  @Override
  public int byteSize(int version) {
    int size = super.byteSize(version);
    size += 22 * 4;
    return size;
  }

  /**
   * Mirrors writeTo, reading the superclass data first and then the same 22 floats in the same
   * order. Because every slot is a float, reading in a different order would not fail; it would
   * put values into the wrong fields.
   */
  @Override
  public boolean readFrom(SizedPacketBuffer pb) {
    super.readFrom(pb);

    frcLeftAvg = Reader.readFloat(pb);
    frcLeftMax = Reader.readFloat(pb);
    frcRightAvg = Reader.readFloat(pb);
    frcRightMax = Reader.readFloat(pb);
    frcBalAvg = Reader.readFloat(pb);

    frcFrontAvg = Reader.readFloat(pb);
    frcFrontMax = Reader.readFloat(pb);
    frcBackAvg = Reader.readFloat(pb);
    frcBackMax = Reader.readFloat(pb);
    frcPeakAvg = Reader.readFloat(pb);
    frcPeakMax = Reader.readFloat(pb);
    frcPeakFrontAvg = Reader.readFloat(pb);
    frcPeakFrontMax = Reader.readFloat(pb);
    frcPeakBackAvg = Reader.readFloat(pb);
    frcPeakBackMax = Reader.readFloat(pb);

    pwrLeftAvg = Reader.readFloat(pb);
    pwrLeftMax = Reader.readFloat(pb);
    pwrRightAvg = Reader.readFloat(pb);
    pwrRightMax = Reader.readFloat(pb);
    pwrBalAvg = Reader.readFloat(pb);

    cadenceAvg = Reader.readFloat(pb);
    cadenceMax = Reader.readFloat(pb);

    return true;
  }
}
