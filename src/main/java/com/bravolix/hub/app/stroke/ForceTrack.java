/*
 * ForceTrack stores two parallel per-sample force series, forceFront and forceBack, plus a count
 * that marks one sample. processSegment prints a window of samples as tab-separated rows with two
 * marker columns, paged by offset and maxSamples like the other sample processors. writeTo and
 * readJson use Base64 strings for both series plus the count under "cnt_l". writeBinary and
 * readBinary write and read the same data as length-prefixed floats followed by the count.
 */
package com.bravolix.hub.app.stroke;

import android.util.Base64;
import android.util.Pair;

import java.io.PrintStream;
import java.text.DecimalFormat;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import com.bravolix.hub.app.ReportWriter;
import com.bravolix.hub.util.PacketBuffer;
import com.bravolix.hub.util.SizedPacketBuffer;
import com.bravolix.hub.util.BinaryCodec.Reader;
import com.bravolix.hub.util.BinaryCodec.Writer;

public class ForceTrack extends SampleProcessor {

    /**
     * Both short arrays are only ever set to empty arrays, by writeBinary and readBinary, and are
     * not otherwise read here.
     */
    public short[] unusedShorts = null;
    public short[] unusedShortsB = null;
    public float[] forceFront = null;
    public float[] forceBack = null;
    /**
     * processSegment marks the row at index count - 1. Unlike in AngleTrack, this value is kept in
     * both the JSON ("cnt_l") and the binary form.
     */
    public int count = 0;


    /**
     * Four bytes per float in each series, plus 8 for the two length prefixes and 4 for the
     * trailing count. Example: 5 front and 5 back samples give 20 + 8 + 4 + 20 = 52 bytes.
     */
    public int byteSize(int format) {
        return forceFront.length * 4 + 8 + 4 + forceBack.length * 4;
    }

    @Override
    public Pair<Boolean, Integer> processSegment(PrintStream out, boolean stats, ForceModel model, int offset, int maxSamples, long startTime) {
        Pair<Boolean, Integer> result = new Pair<>(true, 0);
        if (isValid()) {
            int count = forceFront.length - offset;
            if (count > maxSamples) {
                count = maxSamples;
                result = new Pair<>(false, count);
            } else {
                result = new Pair<>(true, count);
            }

            if (count > 0) {
                int samplesForce = this.count - 1;
                int end = offset + count;
                long time = startTime;
                int i = offset;

                // In these rows the fifth column marks the first row and the fourth marks the
                // count - 1 row. This is the reverse of AngleTrack's column order. The first row's
                // fourth column is 1 when count is 0 or 1.
                if (offset == 0) {
                    out.append("\r\n");
                    out.append(String.format(samplesForce <= 0 ? "%s\t%d\t%d\t1\t1" : "%s\t%d\t%d\t0\t1",
                            ReportWriter.formatDuration(time),
                            Math.round(forceFront[0]), Math.round(forceBack[0])));
                    i++;
                    time++;
                }
                // Rows after the first get the fourth column set to 1 only where i equals count -
                // 1, and the fifth column is always 0.
                for (; i < end; i++) {
                    out.append("\r\n");
                    out.append(String.format(samplesForce == i ? "%s\t%d\t%d\t1\t0" : "%s\t%d\t%d\t0\t0",
                            ReportWriter.formatDuration(time),
                            Math.round(forceFront[i]), Math.round(forceBack[i])));
                    time++;
                }
            }
        }
        return result;
    }

    /**
     * Writes {"frc_f":"…","frc_b":"…","cnt_l":n}, with an empty string for a null or empty series.
     * The buffer is sized for forceFront and reused for forceBack.
     */
    public void writeTo(int format, PrintStream out, DecimalFormat df) {
        out.append("{");
        PacketBuffer b = new PacketBuffer(forceFront != null ? forceFront.length * 4 : 0);


        out.append("\"frc_f\":\"");
        if (forceFront != null && forceFront.length > 0) {
            for (int i = 0; i < forceFront.length; i++) {
                Writer.writeFloat(b, forceFront[i]);
            }
            out.append(Base64.encodeToString(b.data, 0, forceFront.length * 4, Base64.NO_WRAP));
        }

        // Rewinds so the back series is encoded from byte 0; the encode call's explicit length
        // limits the output to this series.
        b.position = 0;
        out.append("\",\"frc_b\":\"");
        if (forceBack != null && forceBack.length > 0) {
            for (int i = 0; i < forceBack.length; i++) {
                Writer.writeFloat(b, forceBack[i]);
            }
            out.append(Base64.encodeToString(b.data, 0, forceBack.length * 4, Base64.NO_WRAP));
        }
        out.append("\"");


        out.append(",\"cnt_l\":");
        out.append(String.valueOf(count));
        out.append("}");
    }

    /**
     * Each series gets one float per 4 decoded bytes, and trailing bytes are dropped. getString
     * and getInt throw JSONException when a key is missing.
     */
    public void readJson(int format, JSONObject json) throws JSONException {
        PacketBuffer data = new PacketBuffer(Base64.decode(json.getString("frc_f"), Base64.DEFAULT));
        this.forceFront = new float[data.data.length / 4];
        for (int i = 0; i < this.forceFront.length; i++) {
            this.forceFront[i] = Reader.readFloat(data);
        }
        data = new PacketBuffer(Base64.decode(json.getString("frc_b"), Base64.DEFAULT));
        this.forceBack = new float[data.data.length / 4];
        for (int i = 0; i < this.forceBack.length; i++) {
            this.forceBack[i] = Reader.readFloat(data);
        }
        this.count = json.getInt("cnt_l");
    }

    @Override
    public boolean isValid() {
        return this.forceFront != null;
    }

    /**
     * Layout: uint32 front count, front floats, uint32 back count, back floats, uint32 count. Both
     * series must be non-null.
     */
    public boolean writeBinary(SizedPacketBuffer b) {
        this.unusedShorts = new short[0];
        this.unusedShortsB = new short[0];

        Writer.writeUnsignedInt(b, this.forceFront.length);
        for (int i = 0; i < this.forceFront.length; i++) {
            Writer.writeFloat(b, this.forceFront[i]);
        }
        Writer.writeUnsignedInt(b, this.forceBack.length);
        for (int i = 0; i < this.forceBack.length; i++) {
            Writer.writeFloat(b, this.forceBack[i]);
        }
        Writer.writeUnsignedInt(b, this.count);
        return true;
    }

    /**
     * Reads in the same order as writeBinary. The count is read as an unsigned 32-bit value and
     * cast to int.
     */
    public boolean readBinary(SizedPacketBuffer b) {
        this.unusedShorts = new short[0];
        this.unusedShortsB = new short[0];

        this.forceFront = readFloatArray(b);
        this.forceBack = readFloatArray(b);
        this.count = (int) Reader.readUnsignedInt(b);

        return true;
    }

    /**
     * Capped first allocation with doubling growth and a final trim, the same as AngleTrack's
     * reader. For example, a length of 5000 grows 4096 to 8192, then trims to 5000.
     */
    private static float[] readFloatArray(SizedPacketBuffer b) {
        long length = Reader.readUnsignedInt(b);
        float[] values = new float[(int) Math.min(length, 4096)];
        int n = 0;
        for (long i = 0; i < length; i++) {
            if (n == values.length) {
                values = Arrays.copyOf(values, n * 2);
            }
            values[n++] = Reader.readFloat(b);
        }
        return n == values.length ? values : Arrays.copyOf(values, n);
    }
}
