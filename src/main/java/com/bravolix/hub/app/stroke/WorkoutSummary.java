/*
 * Holds nine float totals for a workout and moves them between three forms: a lookup by numeric
 * id, JSON key/value fields, and a fixed sequence of binary floats. writeJson wraps writeFields in
 * braces. Subclasses override the field methods, getValue and byteSize to extend or replace the
 * layout. writeTo and readFrom share one field order, so a change to either needs the same change
 * in the other and in byteSize.
 */
package com.bravolix.hub.app.stroke;

import com.bravolix.hub.util.BinaryCodec;
import com.bravolix.hub.util.SizedPacketBuffer;

import java.io.PrintStream;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkoutSummary {
    public float scnt;

    public float time;

    public float hrAvg;
    public float hrMax;

    public float cal;

    public float pwrAvg;
    public float pwrMax;

    public float frcAvg;
    public float frcMax;

    public float getValue(int dataId) {
        // Cases are keyed by numeric data id. Any id not listed returns -2, and subclasses that
        // defer here get the same value for unknown ids.
        switch (dataId) {
            case 2000: return scnt;
            case 2001: return time;

            case 2007: return hrAvg;
            case 2008: return hrMax;

            case 2009: return cal;

            case 2018: return pwrAvg;
            case 2019: return pwrMax;

            case 2010: return frcAvg;
            case 2011: return frcMax;
        }
        return -2;
    }

    public void writeFields(int version, PrintStream out, DecimalFormat format) {
        // The first key has no leading comma, so the output is a valid object body once writeJson
        // adds the braces. Any fields appended after it need a leading comma.
        out.append("\"scnt\":").append(String.valueOf(scnt));
        out.append(",\"time\":").append(String.valueOf(time));

        out.append(",\"hr_avg\":").append(String.valueOf(hrAvg));
        out.append(",\"hr_max\":").append(String.valueOf(hrMax));

        out.append(",\"cal\":").append(String.valueOf(cal));

        out.append(",\"frc_avg\":").append(String.valueOf(frcAvg));
        out.append(",\"frc_max\":").append(String.valueOf(frcMax));
        out.append(",\"pwr_avg\":").append(String.valueOf(pwrAvg));
        out.append(",\"pwr_max\":").append(String.valueOf(pwrMax));
    }

    public void readFields(int version, JSONObject data) throws JSONException {
        // Every key must exist and hold a number, or org.json's getDouble throws JSONException,
        // leaving the fields read before it already updated.
        scnt = (float) data.getDouble("scnt");
        time = (float) data.getDouble("time");

        hrAvg = (float) data.getDouble("hr_avg");
        hrMax = (float) data.getDouble("hr_max");

        cal = (float) data.getDouble("cal");

        frcAvg = (float) data.getDouble("frc_avg");
        frcMax = (float) data.getDouble("frc_max");

        pwrAvg = (float) data.getDouble("pwr_avg");
        pwrMax = (float) data.getDouble("pwr_max");
    }

    public boolean writeTo(SizedPacketBuffer msg) {
        // Binary order is scnt, time, hrAvg, hrMax, cal, frcAvg, frcMax, pwrAvg, pwrMax. readFrom
        // reads the same sequence, and byteSize counts it.
        BinaryCodec.Writer.writeFloat(msg, scnt);
        BinaryCodec.Writer.writeFloat(msg, time);

        BinaryCodec.Writer.writeFloat(msg, hrAvg);
        BinaryCodec.Writer.writeFloat(msg, hrMax);

        BinaryCodec.Writer.writeFloat(msg, cal);

        BinaryCodec.Writer.writeFloat(msg, frcAvg);
        BinaryCodec.Writer.writeFloat(msg, frcMax);
        BinaryCodec.Writer.writeFloat(msg, pwrAvg);
        BinaryCodec.Writer.writeFloat(msg, pwrMax);
        return true;
    }

    public boolean readFrom(SizedPacketBuffer msg) {
        scnt = BinaryCodec.Reader.readFloat(msg);
        time = BinaryCodec.Reader.readFloat(msg);

        hrAvg = BinaryCodec.Reader.readFloat(msg);
        hrMax = BinaryCodec.Reader.readFloat(msg);

        cal = BinaryCodec.Reader.readFloat(msg);

        frcAvg = BinaryCodec.Reader.readFloat(msg);
        frcMax = BinaryCodec.Reader.readFloat(msg);
        pwrAvg = BinaryCodec.Reader.readFloat(msg);
        pwrMax = BinaryCodec.Reader.readFloat(msg);
        return true;
    }

    // Nine four-byte floats.
    public int byteSize(int version) {
        return 36;
    }

    public void writeJson(int version, PrintStream out, DecimalFormat format) {
        // Example: with scnt = 12 and every other field 0, the output starts
        // {"scnt":12.0,"time":0.0, because String.valueOf(float) always prints a decimal part.
        out.append("{");
        writeFields(version, out, format);
        out.append("}");
    }
}
