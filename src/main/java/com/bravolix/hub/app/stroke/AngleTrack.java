/*
 * AngleTrack keeps one force value per sample in frc, plus parallel short arrays (ids, flags,
 * kinds, levels, angles, extraIds) that describe each sample. processSegment prints a window of
 * samples as tab-separated report rows, starting at a caller-supplied offset and capped at
 * maxSamples, so a long track can be written over several calls. writeTo and readJson carry only
 * frc and angles, as Base64 strings in a JSON object; writeBinary and readBinary carry the same
 * two arrays with 32-bit length prefixes. copyFrom joins another track onto this one so that
 * segments read separately become one track.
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

public class AngleTrack extends SampleProcessor {

    /**
     * The length of this array is the sample count for every other method, and isValid tests only
     * this field, so the other arrays must be at least as long whenever a report is printed.
     */
    public float[] frc = null;
    public short[] ids = null;
    public short[] flags = null;
    public short[] kinds =null;
    public short[] levels = null;
    public short[] angles = null;
    public short[] extraIds;
    /**
     * processSegment uses count - 1 as the index of the row that gets the end marker. copyFrom
     * resets it to 0 after a merge, and neither the JSON nor the binary form stores it.
     */
    public int count = 0;

    /**
     * Four bytes per float and two per angle, plus 8 for the two 4-byte length prefixes that
     * writeBinary emits; the format argument plays no part. Example: 10 forces and 10 angles give
     * 40 + 8 + 20 = 68 bytes.
     */
    public int byteSize(int format) {
        return frc.length * 4 + 8 + angles.length * 2;
    }

    @Override
    public Pair<Boolean, Integer> processSegment(PrintStream out, boolean stats, ForceModel f, int offset, int maxSamples, long startTime) {
        Pair<Boolean, Integer> result = new Pair<>(true, 0);
        if (isValid() && frc.length > 0) {
            OarForceModel model = (OarForceModel) f;

            // This local count shadows the field; the field is still read below as this.count.
            int count = frc.length - offset;
            if (count > maxSamples) {
                count = maxSamples;
                result = new Pair<>(false,count);
            } else {
                result = new Pair<>(true, count);
            }

            // When the offset is at or past the end, count is zero or negative, nothing is
            // printed, and the pair returns that value with true.
            if (count > 0) {
                if (stats) {
                    // The row whose index equals samplesForce gets its fifth column set to 1.
                    int samplesForce = this.count - 1;
                    int end = offset + count;
                    int i = offset;
                    long time = startTime;
                    // Only the very first row of the track sets the fourth column to 1. Its fifth
                    // column is 1 when the count field is 0 or 1, so a one-sample track marks row
                    // 0 as both start and end.
                    if (offset == 0) {
                        out.append("\r\n");
                        String format = samplesForce <= 0 ?
                                "%s\t%d\t%d\t1\t1\t%d\t%d\t%d\t%d\t%d\t%d\t%d" :
                                "%s\t%d\t%d\t1\t0\t%d\t%d\t%d\t%d\t%d\t%d\t%d";
                        // Columns: elapsed time, rounded force, angle, the model's force for the
                        // id, the model's linear force for the flag, then the raw id, flag, kind,
                        // level and extraId. Each row is preceded by CRLF, and time advances by
                        // one per row.
                        out.append(String.format(format,
                                ReportWriter.formatDuration(time),
                                Math.round(frc[0]), angles[0], Math.round(model.forceAtAngle(ids[0])),
                                Math.round(model.linearForce(flags[0])), ids[0], flags[0], kinds[0],
                                levels[0], extraIds[0]));
                        time++;
                        i++;
                    }

                    // The loop resumes after row 0 when it was printed above, so row 0 can be
                    // marked as the end only by the first-row branch.
                    for (; i < end; i++) {
                        out.append("\r\n");
                        String format = samplesForce == i ?
                                "%s\t%d\t%d\t0\t1\t%d\t%d\t%d\t%d\t%d\t%d\t%d" :
                                "%s\t%d\t%d\t0\t0\t%d\t%d\t%d\t%d\t%d\t%d\t%d";
                        out.append(String.format(format,
                                ReportWriter.formatDuration(time),
                                Math.round(frc[i]), angles[i], Math.round(model.forceAtAngle(ids[i])),
                                Math.round(model.linearForce(flags[i])), ids[i], flags[i], kinds[i],
                                levels[i], extraIds[i]));
                        time++;
                    }
                } else {
                    int end = offset + count;
                    long time = startTime;
                    for (int i = offset; i < end; i++) {
                        out.append("\r\n");
                        out.append(String.format("%s\t%d\t%d\t0\t0\t%d\t%d\t%d\t%d\t%d\t%d\t%d",
                                ReportWriter.formatDuration(time),
                                Math.round(frc[i]), angles[i], Math.round(model.forceAtAngle(ids[i])),
                                Math.round(model.linearForce(flags[i])), ids[i], flags[i], kinds[i],
                                levels[i], extraIds[i]));
                        time++;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Writes {"frc":"…","ang":"…"}, leaving a field as an empty string when its array is null or
     * empty. One buffer serves both arrays; each encode passes an explicit byte length, so bytes
     * left over from the forces are not emitted with the angles.
     */
    public void writeTo(int format, PrintStream out, DecimalFormat df) {
        out.append("{");
        PacketBuffer b = new PacketBuffer(frc != null ? frc.length * 4 : 0);

        out.append("\"frc\":\"");

        if (frc != null && frc.length > 0) {
            for (int i = 0; i < frc.length; i++) {
                Writer.writeFloat(b, frc[i]);
            }
            out.append(Base64.encodeToString(b.data, 0, frc.length * 4, Base64.NO_WRAP));
        }

        // Rewinds the buffer so the angles are written from byte 0, which the following encode
        // call assumes.
        b.position = 0;
        out.append("\",\"ang\":\"");
        if (angles != null && angles.length > 0) {
            for (int i = 0; i < angles.length; i++) {
                Writer.writeShort(b, angles[i]);
            }
            out.append(Base64.encodeToString(b.data, 0, angles.length * 2, Base64.NO_WRAP));
        }
        out.append("\"}");
    }

    /**
     * Each array's length is the decoded byte count divided by the element size, and any trailing
     * partial element is ignored. For example, 10 bytes give 2 floats. getString throws
     * JSONException when a key is absent. The other parallel arrays are left unchanged.
     */
    public void readJson(int format, JSONObject json) throws JSONException {
        PacketBuffer data = new PacketBuffer(Base64.decode(json.getString("frc"), Base64.DEFAULT));
        this.frc = new float[data.data.length / 4];
        for (int i = 0; i < this.frc.length; i++) {
            this.frc[i] = Reader.readFloat(data);
        }
        data = new PacketBuffer(Base64.decode(json.getString("ang"), Base64.DEFAULT));
        this.angles = new short[data.data.length / 2];
        for (int i = 0; i < this.angles.length; i++) {
            // The reader returns a value from 0 to 65535, and the cast folds values above 32767
            // back to negative shorts, matching the signed shorts that writeShort emitted.
            this.angles[i] = (short) Reader.readUnsignedShort(data);
        }
    }

    @Override
    public void copyFrom(SampleProcessor source) {
        AngleTrack track = (AngleTrack) source;
        if (track.frc != null) {
            if (this.frc == null) {
                this.frc = track.frc;
                this.ids = track.ids;
                this.flags = track.flags;
                this.kinds = track.kinds;
                this.levels = track.levels;
                this.angles = track.angles;
                this.extraIds = track.extraIds;
                this.count = track.count;
                return;
            }

            // All seven new arrays are sized by the combined force count, and each copy uses its
            // own array's length.
            float[] newFrc = new float[this.frc.length + track.frc.length];
            short[] newIds = new short[newFrc.length];
            short[] newFlags = new short[newFrc.length];
            short[] newKinds = new short[newFrc.length];
            short[] newLevels = new short[newFrc.length];
            short[] newAngles = new short[newFrc.length];
            short[] newExtraIds = new short[newFrc.length];

            System.arraycopy(this.frc, 0, newFrc, 0, this.frc.length);
            System.arraycopy(this.ids, 0, newIds, 0, this.ids.length);
            System.arraycopy(this.flags, 0, newFlags, 0, this.flags.length);
            System.arraycopy(this.kinds, 0, newKinds, 0, this.kinds.length);
            System.arraycopy(this.levels, 0, newLevels, 0, this.levels.length);
            System.arraycopy(this.angles, 0, newAngles, 0, this.angles.length);
            System.arraycopy(this.extraIds, 0, newExtraIds, 0, this.extraIds.length);

            System.arraycopy(track.frc, 0, newFrc, this.frc.length, track.frc.length);
            System.arraycopy(track.ids, 0, newIds, this.ids.length, track.ids.length);
            System.arraycopy(track.flags, 0, newFlags, this.flags.length, track.flags.length);
            System.arraycopy(track.kinds, 0, newKinds, this.kinds.length, track.kinds.length);
            System.arraycopy(track.levels, 0, newLevels, this.levels.length, track.levels.length);
            System.arraycopy(track.angles, 0, newAngles, this.angles.length, track.angles.length);
            System.arraycopy(track.extraIds, 0, newExtraIds, this.extraIds.length, track.extraIds.length);

            this.frc = newFrc;
            this.ids = newIds;
            this.flags = newFlags;
            this.kinds = newKinds;
            this.levels = newLevels;
            this.angles = newAngles;
            this.extraIds = newExtraIds;

            this.count = 0;
        }
    }

    @Override
    public boolean isValid() {
        return this.frc != null;
    }

    /**
     * Layout: uint32 force count, the floats, uint32 angle count, the shorts. Both arrays must be
     * non-null. The method always returns true.
     */
    public boolean writeBinary(SizedPacketBuffer b) {
        Writer.writeUnsignedInt(b, this.frc.length);
        for (int i = 0; i < this.frc.length; i++) {
            Writer.writeFloat(b, this.frc[i]);
        }
        Writer.writeUnsignedInt(b, this.angles.length);
        for (int i = 0; i < this.angles.length; i++) {
            Writer.writeShort(b, this.angles[i]);
        }
        return true;
    }

    /**
     * Reads in the same order as writeBinary; the other parallel arrays keep their previous
     * contents.
     */
    public boolean readBinary(SizedPacketBuffer b) {
        this.frc = readFloatArray(b);
        this.angles = readShortArray(b);
        return true;
    }

    /**
     * The starting capacity is capped at 4096, so a large declared length does not allocate its
     * full size before any data is read. The array doubles as it fills and is trimmed at the end.
     * Example: a length of 10000 grows 4096, 8192, 16384, then is trimmed to 10000. A length of 0
     * returns an empty array.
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

    /**
     * Same capped, doubling read as readFloatArray, with each unsigned 16-bit value cast to a
     * signed short.
     */
    private static short[] readShortArray(SizedPacketBuffer b) {
        long length = Reader.readUnsignedInt(b);
        short[] values = new short[(int) Math.min(length, 4096)];
        int n = 0;
        for (long i = 0; i < length; i++) {
            if (n == values.length) {
                values = Arrays.copyOf(values, n * 2);
            }
            values[n++] = (short) Reader.readUnsignedShort(b);
        }
        return n == values.length ? values : Arrays.copyOf(values, n);
    }


}
