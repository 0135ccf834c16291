/*
 * Extends the inherited stroke-length statistics with distance, stroke distance, speed, stroke
 * rate, and 200, 500 and 1000 pace figures, each as an average and a maximum held in a float.
 * getValue maps numeric ids to these fields and passes any other id to the parent. writeFields and
 * readFields carry the fields through JSON keys, and writeTo and readFrom carry them through a
 * flat sequence of binary floats. Each of these methods runs the parent's version first, so the
 * parent's data always comes before these thirteen values, and each format must be read back by
 * the matching method of this class.
 */
package com.bravolix.hub.app.stroke;

import com.bravolix.hub.util.BinaryCodec;
import com.bravolix.hub.util.SizedPacketBuffer;

import java.io.PrintStream;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class DistanceSummary extends StrokeLengthStats {
    public float distance;

    public float spdAvg;
    public float spdMax;

    public float sdistAvg;
    public float sdistMax;

    public float pace1kAvg;
    public float pace1kMax;

    public float pace500Avg;
    public float pace500Max;

    public float pace200Avg;
    public float pace200Max;

    public float srateAvg;
    public float srateMax;

    @Override
    public float getValue(int n) {
        // Any id not listed here falls through to super.getValue, so the parent's ids stay
        // reachable. An id listed here is answered by this class first.
        switch (n) {
            case 2002: return distance;
            case 2005: return spdAvg;
            case 2006: return spdMax;
            case 2003: return sdistAvg;
            case 2004: return sdistMax;

            case 2200: return srateAvg;
            case 2201: return srateMax;

            case 2304: return pace200Avg;
            case 2305: return pace200Max;
            case 2306: return pace500Avg;
            case 2307: return pace500Max;
            case 2308: return pace1kAvg;
            case 2309: return pace1kMax;
        }
        return super.getValue(n);
    }

    @Override
    public void writeFields(int version, PrintStream out, DecimalFormat format) {
        // Parent fields are written first. Every key below starts with a comma, so the parent must
        // already have written at least one field for the result to be a valid JSON object body.
        super.writeFields(version, out, format);
        out.append(",\"dist\":").append(String.valueOf(distance));

        out.append(",\"sdist_avg\":").append(String.valueOf(sdistAvg));
        out.append(",\"sdist_max\":").append(String.valueOf(sdistMax));

        out.append(",\"spd_avg\":").append(String.valueOf(spdAvg));
        out.append(",\"spd_max\":").append(String.valueOf(spdMax));

        out.append(",\"srate_avg\":").append(String.valueOf(srateAvg));
        out.append(",\"srate_max\":").append(String.valueOf(srateMax));

        out.append(",\"pace200_avg\":").append(String.valueOf(pace200Avg));
        out.append(",\"pace200_max\":").append(String.valueOf(pace200Max));

        out.append(",\"pace500_avg\":").append(String.valueOf(pace500Avg));
        out.append(",\"pace500_max\":").append(String.valueOf(pace500Max));

        out.append(",\"pace1k_avg\":").append(String.valueOf(pace1kAvg));
        out.append(",\"pace1k_max\":").append(String.valueOf(pace1kMax));

    }

    @Override
    public void readFields(int version, JSONObject data) throws JSONException {
        super.readFields(version, data);

        // org.json's getDouble throws JSONException when a key is missing or is not numeric, so
        // all thirteen keys, plus the parent's keys, must be present. Each double is narrowed to a
        // float.
        distance = (float) data.getDouble("dist");

        sdistAvg = (float) data.getDouble("sdist_avg");
        sdistMax = (float) data.getDouble("sdist_max");

        spdAvg = (float) data.getDouble("spd_avg");
        spdMax = (float) data.getDouble("spd_max");

        srateAvg = (float) data.getDouble("srate_avg");
        srateMax = (float) data.getDouble("srate_max");

        pace200Avg = (float) data.getDouble("pace200_avg");
        pace200Max = (float) data.getDouble("pace200_max");

        pace500Avg = (float) data.getDouble("pace500_avg");
        pace500Max = (float) data.getDouble("pace500_max");

        pace1kAvg = (float) data.getDouble("pace1k_avg");
        pace1kMax = (float) data.getDouble("pace1k_max");
    }

    @Override
    public boolean writeTo(SizedPacketBuffer msg) {
        // The parent's bytes go first and its result is ignored, so this method always returns
        // true. The float order that follows is what readFrom must reproduce: distance, stroke
        // distance, speed, stroke rate, then pace 200, 500 and 1000, each average before maximum.
        super.writeTo(msg);
        BinaryCodec.Writer.writeFloat(msg, distance);

        BinaryCodec.Writer.writeFloat(msg, sdistAvg);
        BinaryCodec.Writer.writeFloat(msg, sdistMax);

        BinaryCodec.Writer.writeFloat(msg, spdAvg);
        BinaryCodec.Writer.writeFloat(msg, spdMax);

        BinaryCodec.Writer.writeFloat(msg, srateAvg);
        BinaryCodec.Writer.writeFloat(msg, srateMax);

        BinaryCodec.Writer.writeFloat(msg, pace200Avg);
        BinaryCodec.Writer.writeFloat(msg, pace200Max);

        BinaryCodec.Writer.writeFloat(msg, pace500Avg);
        BinaryCodec.Writer.writeFloat(msg, pace500Max);

        BinaryCodec.Writer.writeFloat(msg, pace1kAvg);
        BinaryCodec.Writer.writeFloat(msg, pace1kMax);
        return true;
    }

    @Override
    public int byteSize(int version) {
        // 52 is the thirteen floats written by writeTo at four bytes each (13 × 4), added to the
        // parent's size. Adding or removing a float in writeTo means this constant must change
        // too.
        return super.byteSize(version) + 52;
    }

    @Override
    public boolean readFrom(SizedPacketBuffer msg) {
        // Mirrors writeTo field for field. Every value is a float, so reading in any other order
        // would load values into the wrong fields with no error.
        super.readFrom(msg);
        distance = BinaryCodec.Reader.readFloat(msg);

        sdistAvg = BinaryCodec.Reader.readFloat(msg);
        sdistMax = BinaryCodec.Reader.readFloat(msg);

        spdAvg = BinaryCodec.Reader.readFloat(msg);
        spdMax = BinaryCodec.Reader.readFloat(msg);

        srateAvg = BinaryCodec.Reader.readFloat(msg);
        srateMax = BinaryCodec.Reader.readFloat(msg);

        pace200Avg = BinaryCodec.Reader.readFloat(msg);
        pace200Max = BinaryCodec.Reader.readFloat(msg);

        pace500Avg = BinaryCodec.Reader.readFloat(msg);
        pace500Max = BinaryCodec.Reader.readFloat(msg);

        pace1kAvg = BinaryCodec.Reader.readFloat(msg);
        pace1kMax = BinaryCodec.Reader.readFloat(msg);

        return true;
    }
}
