/*
 * Extends the workout summary record with sixteen float statistics for left and right force, power
 * and stroke length, plus their balance and combined figures. These move through three channels:
 * getValue looks them up by numeric tag, writeFields and readFields carry them as JSON text, and
 * writeTo, readFrom and byteSize handle a packed binary form. Every method calls the superclass
 * first, so the superclass data comes before these sixteen values. The binary writer and reader
 * must keep the same field order, and byteSize must count every float they move.
 */
package com.bravolix.hub.app.stroke;

import java.io.PrintStream;
import java.text.DecimalFormat;

import com.bravolix.hub.util.BinaryCodec;
import com.bravolix.hub.util.SizedPacketBuffer;
import org.json.JSONException;
import org.json.JSONObject;

public class BalanceStats extends WorkoutSummary {
  public float frcLAvg;
  public float frcLMax;
  public float frcRAvg;
  public float frcRMax;
  public float frcBalAvg;
  public float pwrLAvg;
  public float pwrLMax;
  public float pwrRAvg;
  public float pwrRMax;
  public float pwrBalAvg;
  public float strLenAvg;
  public float strLenMax;
  public float strLenLAvg;
  public float strLenLMax;
  public float strLenRAvg;
  public float strLenRMax;

  @Override
  public float getValue(int dataTag) {
    // Tags come in three bands: 2012–2016 for force, 2020–2024 for power and 2102–2107 for stroke
    // length. Gaps such as 2017–2019, and any other tag, fall through to the superclass. Tags 2102
    // and 2103 are the same ones StrokeLengthStats maps to its fields of the same names.
    switch(dataTag) {
      case 2012: return frcLAvg;
      case 2013: return frcLMax;
      case 2014: return frcRAvg;
      case 2015: return frcRMax;
      case 2016: return frcBalAvg;

      case 2020: return pwrLAvg;
      case 2021: return pwrLMax;
      case 2022: return pwrRAvg;
      case 2023: return pwrRMax;
      case 2024: return pwrBalAvg;

      case 2102: return strLenAvg;
      case 2103: return strLenMax;
      case 2104: return strLenLAvg;
      case 2105: return strLenLMax;
      case 2106: return strLenRAvg;
      case 2107: return strLenRMax;

      default: return super.getValue(dataTag);
    }
  }

  @Override
  public void writeFields(int format, PrintStream ps, DecimalFormat dec3f) {
    // Superclass fields are written first. Each fragment here begins with a comma, so it relies on
    // the superclass having already written at least one member. Every key must match the name
    // readFields looks up.
    super.writeFields(format, ps, dec3f);
    ps.append(",\"frc_l_avg\":");
    // String.valueOf(float) gives Java's shortest round-trip text, so 1.5f becomes 1.5 and 0.1f
    // becomes 0.1.
    ps.append(String.valueOf(frcLAvg));
    ps.append(",\"frc_l_max\":");
    ps.append(String.valueOf(frcLMax));
    ps.append(",\"frc_r_avg\":");
    ps.append(String.valueOf(frcRAvg));
    ps.append(",\"frc_r_max\":");
    ps.append(String.valueOf(frcRMax));
    ps.append(",\"frc_bal_avg\":");
    ps.append(String.valueOf(frcBalAvg));
    ps.append(",\"pwr_l_avg\":");
    ps.append(String.valueOf(pwrLAvg));
    ps.append(",\"pwr_l_max\":");
    ps.append(String.valueOf(pwrLMax));
    ps.append(",\"pwr_r_avg\":");
    ps.append(String.valueOf(pwrRAvg));
    ps.append(",\"pwr_r_max\":");
    ps.append(String.valueOf(pwrRMax));
    ps.append(",\"pwr_bal_avg\":");
    ps.append(String.valueOf(pwrBalAvg));
    ps.append(",\"str_len_avg\":");
    ps.append(String.valueOf(strLenAvg));
    ps.append(",\"str_len_max\":");
    ps.append(String.valueOf(strLenMax));
    ps.append(",\"str_len_l_avg\":");
    ps.append(String.valueOf(strLenLAvg));
    ps.append(",\"str_len_l_max\":");
    ps.append(String.valueOf(strLenLMax));
    ps.append(",\"str_len_r_avg\":");
    ps.append(String.valueOf(strLenRAvg));
    ps.append(",\"str_len_r_max\":");
    ps.append(String.valueOf(strLenRMax));
  }

  @Override
  public void readFields(int format, JSONObject data) throws JSONException {
    // getDouble throws JSONException if a key is absent or not numeric, so all sixteen keys must
    // be present. Values are narrowed from double to float.
    super.readFields(format, data);
    frcLAvg = (float) data.getDouble("frc_l_avg");
    frcLMax = (float) data.getDouble("frc_l_max");
    frcRAvg = (float) data.getDouble("frc_r_avg");
    frcRMax = (float) data.getDouble("frc_r_max");
    frcBalAvg = (float) data.getDouble("frc_bal_avg");
    pwrLAvg = (float) data.getDouble("pwr_l_avg");
    pwrLMax = (float) data.getDouble("pwr_l_max");
    pwrRAvg = (float) data.getDouble("pwr_r_avg");
    pwrRMax = (float) data.getDouble("pwr_r_max");
    pwrBalAvg = (float) data.getDouble("pwr_bal_avg");
    strLenAvg = (float) data.getDouble("str_len_avg");
    strLenMax = (float) data.getDouble("str_len_max");
    strLenLAvg = (float) data.getDouble("str_len_l_avg");
    strLenLMax = (float) data.getDouble("str_len_l_max");
    strLenRAvg = (float) data.getDouble("str_len_r_avg");
    strLenRMax = (float) data.getDouble("str_len_r_max");
  }

  @Override
  public boolean writeTo(SizedPacketBuffer buf) {
    // Superclass data goes in first, then the sixteen floats in declaration order. readFrom reads
    // them in this exact order, so reordering either side shifts every later value.
    super.writeTo(buf);
    BinaryCodec.Writer.writeFloat(buf, frcLAvg);
    BinaryCodec.Writer.writeFloat(buf, frcLMax);
    BinaryCodec.Writer.writeFloat(buf, frcRAvg);
    BinaryCodec.Writer.writeFloat(buf, frcRMax);
    BinaryCodec.Writer.writeFloat(buf, frcBalAvg);
    BinaryCodec.Writer.writeFloat(buf, pwrLAvg);
    BinaryCodec.Writer.writeFloat(buf, pwrLMax);
    BinaryCodec.Writer.writeFloat(buf, pwrRAvg);
    BinaryCodec.Writer.writeFloat(buf, pwrRMax);
    BinaryCodec.Writer.writeFloat(buf, pwrBalAvg);
    BinaryCodec.Writer.writeFloat(buf, strLenAvg);
    BinaryCodec.Writer.writeFloat(buf, strLenMax);
    BinaryCodec.Writer.writeFloat(buf, strLenLAvg);
    BinaryCodec.Writer.writeFloat(buf, strLenLMax);
    BinaryCodec.Writer.writeFloat(buf, strLenRAvg);
    BinaryCodec.Writer.writeFloat(buf, strLenRMax);
    return true;
  }

  @Override
  public int byteSize(int format) {
    // Adds 16 × Float.BYTES = 64 bytes to the superclass size whatever the format, since none of
    // these fields depend on it.
    return super.byteSize(format)
      +Float.BYTES * 16;
  }

  @Override
  public boolean readFrom(SizedPacketBuffer buf) {
    // Reads in the same order writeTo writes. The superclass must consume exactly its own bytes
    // first, or every float here is taken from the wrong offset.
    super.readFrom(buf);
    frcLAvg = BinaryCodec.Reader.readFloat(buf);
    frcLMax = BinaryCodec.Reader.readFloat(buf);
    frcRAvg = BinaryCodec.Reader.readFloat(buf);
    frcRMax = BinaryCodec.Reader.readFloat(buf);
    frcBalAvg = BinaryCodec.Reader.readFloat(buf);
    pwrLAvg = BinaryCodec.Reader.readFloat(buf);
    pwrLMax = BinaryCodec.Reader.readFloat(buf);
    pwrRAvg = BinaryCodec.Reader.readFloat(buf);
    pwrRMax = BinaryCodec.Reader.readFloat(buf);
    pwrBalAvg = BinaryCodec.Reader.readFloat(buf);
    strLenAvg = BinaryCodec.Reader.readFloat(buf);
    strLenMax = BinaryCodec.Reader.readFloat(buf);
    strLenLAvg = BinaryCodec.Reader.readFloat(buf);
    strLenLMax = BinaryCodec.Reader.readFloat(buf);
    strLenRAvg = BinaryCodec.Reader.readFloat(buf);
    strLenRMax = BinaryCodec.Reader.readFloat(buf);
    return true;
  }
}
