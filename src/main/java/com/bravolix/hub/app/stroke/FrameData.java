/*
 * Holds one stroke's per-frame columns, ten arrays, and four offsets, and moves them between a
 * length-prefixed binary form, a JSON form and a tab-separated text report. The binary reader and
 * writer share one fixed order: four short arrays, six float arrays, then startLeft, startRight,
 * countLeft and countRight. The JSON form carries only the two frc arrays and the two dist arrays,
 * each as Base64 of packed floats, plus the four offsets. processSegment prints frcLeft, distLeft,
 * frcRight and distRight one row per frame and can be called repeatedly to page through a long
 * stroke.
 */
package com.bravolix.hub.app.stroke;

import android.util.Base64;
import android.util.Pair;

import com.bravolix.hub.util.BinaryCodec;
import com.bravolix.hub.util.PacketBuffer;
import com.bravolix.hub.util.SizedPacketBuffer;

import java.io.PrintStream;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class FrameData extends SampleProcessor {
    /**
     * One entry per stroke frame; all ten arrays are expected to share one length, as fillData in
     * ContourTracker allocates them.
     */
    public short[] leftKeys = null;
    public short[] rightKeys = null;
    public short[] leftGains = null;
    public short[] rightGains = null;
    public float[] frcLeft = null;
    public float[] frcRight = null;
    public float[] leftEnergy = null;
    public float[] rightEnergy = null;
    public float[] distLeft = null;
    public float[] distRight = null;
    public int startLeft = 0;  // 0 is standard for start left
    public int startRight = 0; // this is where the left boundary stands in the stroke
    /**
     * Set from lengthToMark when filled by ContourTracker.
     */
    public int countLeft = 0;
    public int countRight = 0; // number of frames from left boundary to the right result or stroke end (0 if not found)

    @Override
    public boolean isValid() {
        return (frcLeft != null);
    }

    /**
     * Reads an element count and accepts it only if that many elements of elementSize bytes fit in
     * the bytes left after the read position, returning -1 otherwise. Example: a count of 10
     * shorts needs 20 remaining bytes.
     */
    private static int readLength(SizedPacketBuffer reader, int elementSize) {
        long length = BinaryCodec.Reader.readUnsignedInt(reader);
        PacketBuffer buffer = (PacketBuffer) reader;
        long available = (long) buffer.data.length - buffer.position;
        // The product is computed in long because length is a long, so a huge count cannot wrap
        // around and pass the check.
        if (length < 0 || length > Integer.MAX_VALUE || length * elementSize > available) {
            return -1;
        }
        return (int) length;
    }

    /**
     * Returns false at the first count that does not fit; arrays read before that point have
     * already been replaced, so a failed read leaves a mix of new and old data.
     */
    public boolean readBinary(SizedPacketBuffer reader) {
        int length;
        length = readLength(reader, 2);
        if (length < 0) {
            return false;
        }
        leftKeys = new short[length];
        for (int i=0; i<length; i++) {
            // The value is read unsigned and cast back to short, which restores the original
            // signed bits.
            leftKeys[i] = (short) BinaryCodec.Reader.readUnsignedShort(reader);
        }
        length = readLength(reader, 2);
        if (length < 0) {
            return false;
        }
        rightKeys = new short[length];
        for (int i=0; i<length; i++) {
            rightKeys[i] = (short) BinaryCodec.Reader.readUnsignedShort(reader);
        }
        length = readLength(reader, 2);
        if (length < 0) {
            return false;
        }
        leftGains = new short[length];
        for (int i=0; i<length; i++) {
            leftGains[i] = (short) BinaryCodec.Reader.readUnsignedShort(reader);
        }
        length = readLength(reader, 2);
        if (length < 0) {
            return false;
        }
        rightGains = new short[length];
        for (int i=0; i<length; i++) {
            rightGains[i] = (short) BinaryCodec.Reader.readUnsignedShort(reader);
        }
        length = readLength(reader, 4);
        if (length < 0) {
            return false;
        }
        frcLeft = new float[length];
        for (int i=0; i<length; i++) {
            frcLeft[i] = BinaryCodec.Reader.readFloat(reader);
        }
        length = readLength(reader, 4);
        if (length < 0) {
            return false;
        }
        frcRight = new float[length];
        for (int i=0; i<length; i++) {
            frcRight[i] = BinaryCodec.Reader.readFloat(reader);
        }
        length = readLength(reader, 4);
        if (length < 0) {
            return false;
        }
        leftEnergy = new float[length];
        for (int i=0; i<length; i++) {
            leftEnergy[i] = BinaryCodec.Reader.readFloat(reader);
        }
        length = readLength(reader, 4);
        if (length < 0) {
            return false;
        }
        rightEnergy = new float[length];
        for (int i=0; i<length; i++) {
            rightEnergy[i] = BinaryCodec.Reader.readFloat(reader);
        }
        length = readLength(reader, 4);
        if (length < 0) {
            return false;
        }
        distLeft = new float[length];
        for (int i=0; i<length; i++) {
            distLeft[i] = BinaryCodec.Reader.readFloat(reader);
        }
        length = readLength(reader, 4);
        if (length < 0) {
            return false;
        }
        distRight = new float[length];
        for (int i=0; i<length; i++) {
            distRight[i] = BinaryCodec.Reader.readFloat(reader);
        }
        // The four trailing values are read without a bounds check and cast from unsigned to int.
        startLeft = (int)BinaryCodec.Reader.readUnsignedInt(reader);
        startRight = (int)BinaryCodec.Reader.readUnsignedInt(reader);
        countLeft = (int)BinaryCodec.Reader.readUnsignedInt(reader);
        countRight = (int)BinaryCodec.Reader.readUnsignedInt(reader);
        return true;
    }

    /**
     * Writes the same layout readBinary expects; all ten arrays must be non-null, and the method
     * always returns true.
     */
    public boolean writeBinary(SizedPacketBuffer writer) {
        int length;
        length = leftKeys.length;
        BinaryCodec.Writer.writeUnsignedInt((PacketBuffer) writer, (long) length);
        for (int i=0; i<length; i++) {
            BinaryCodec.Writer.writeShort(writer, leftKeys[i]);
        }
        length = rightKeys.length;
        BinaryCodec.Writer.writeUnsignedInt((PacketBuffer) writer, (long) length);
        for (int i=0; i<length; i++) {
            BinaryCodec.Writer.writeShort(writer, rightKeys[i]);
        }
        length = leftGains.length;
        BinaryCodec.Writer.writeUnsignedInt((PacketBuffer) writer, (long) length);
        for (int i=0; i<length; i++) {
            BinaryCodec.Writer.writeShort(writer, leftGains[i]);
        }
        length = rightGains.length;
        BinaryCodec.Writer.writeUnsignedInt((PacketBuffer) writer, (long) length);
        for (int i=0; i<length; i++) {
            BinaryCodec.Writer.writeShort(writer, rightGains[i]);
        }
        length = frcLeft.length;
        BinaryCodec.Writer.writeUnsignedInt((PacketBuffer) writer, (long) length);
        for (int i=0; i<length; i++) {
            BinaryCodec.Writer.writeFloat(writer, frcLeft[i]);
        }
        length = frcRight.length;
        BinaryCodec.Writer.writeUnsignedInt((PacketBuffer) writer, (long) length);
        for (int i=0; i<length; i++) {
            BinaryCodec.Writer.writeFloat(writer, frcRight[i]);
        }
        length = leftEnergy.length;
        BinaryCodec.Writer.writeUnsignedInt((PacketBuffer) writer, (long) length);
        for (int i=0; i<length; i++) {
            BinaryCodec.Writer.writeFloat(writer, leftEnergy[i]);
        }
        length = rightEnergy.length;
        BinaryCodec.Writer.writeUnsignedInt((PacketBuffer) writer, (long) length);
        for (int i=0; i<length; i++) {
            BinaryCodec.Writer.writeFloat(writer, rightEnergy[i]);
        }
        length = distLeft.length;
        BinaryCodec.Writer.writeUnsignedInt((PacketBuffer) writer, (long) length);
        for (int i=0; i<length; i++) {
            BinaryCodec.Writer.writeFloat(writer, distLeft[i]);
        }
        length = distRight.length;
        BinaryCodec.Writer.writeUnsignedInt((PacketBuffer) writer, (long) length);
        for (int i=0; i<length; i++) {
            BinaryCodec.Writer.writeFloat(writer, distRight[i]);
        }
        BinaryCodec.Writer.writeUnsignedInt((PacketBuffer) writer, (long) startLeft);
        BinaryCodec.Writer.writeUnsignedInt((PacketBuffer) writer, (long) startRight);
        BinaryCodec.Writer.writeUnsignedInt((PacketBuffer) writer, (long) countLeft);
        BinaryCodec.Writer.writeUnsignedInt((PacketBuffer) writer, (long) countRight);
        return true;
    }

    /**
     * Counts 4 bytes per length prefix, 2 per short, 4 per float and 16 for the trailing values,
     * for any version. Example: 100 frames give 4*(4+200) + 6*(4+400) + 16 = 3256 bytes.
     */
    public int getSerializedSize(int version) {
        return 4 + leftKeys.length*2 +
                4 + rightKeys.length*2 +
                4 + leftGains.length*2 +
                4 + rightGains.length*2 +
                4 + frcLeft.length*4 +
                4 + frcRight.length*4 +
                4 + leftEnergy.length*4 +
                4 + rightEnergy.length*4 +
                4 + distLeft.length*4 +
                4 + distRight.length*4 +
                4 + 4 + 4 + 4;
    }

    public void readJson(int version, JSONObject json) throws JSONException {
        // The JSON form carries no key, gain or energy data, so those arrays become empty rather
        // than null and writeBinary can still run on the result.
        leftKeys = new short[0];
        rightKeys = new short[0];
        leftGains = new short[0];
        rightGains = new short[0];
        leftEnergy = new float[0];
        rightEnergy = new float[0];
        String frc = json.getString("frc_l");
        PacketBuffer reader = new PacketBuffer(Base64.decode(frc, Base64.DEFAULT));
        // Each array's length is the decoded byte count divided by 4; trailing bytes that do not
        // make a whole float are ignored, and an empty string yields an empty array.
        frcLeft = new float[reader.data.length/4];
        for (int i=0; i<frcLeft.length; i++) {
            frcLeft[i] = BinaryCodec.Reader.readFloat(reader);
        }
        frc = json.getString("frc_r");
        reader = new PacketBuffer(Base64.decode(frc, Base64.DEFAULT));
        frcRight = new float[reader.data.length/4];
        for (int i=0; i<frcRight.length; i++) {
            frcRight[i] = BinaryCodec.Reader.readFloat(reader);
        }
        frc = json.getString("dist_l");
        reader = new PacketBuffer(Base64.decode(frc, Base64.DEFAULT));
        distLeft = new float[reader.data.length/4];
        for (int i=0; i<distLeft.length; i++) {
            distLeft[i] = BinaryCodec.Reader.readFloat(reader);
        }
        frc = json.getString("dist_r");
        reader = new PacketBuffer(Base64.decode(frc, Base64.DEFAULT));
        distRight = new float[reader.data.length/4];
        for (int i=0; i<distRight.length; i++) {
            distRight[i] = BinaryCodec.Reader.readFloat(reader);
        }

        // getInt throws JSONException when a key is missing, as getString does above.
        startLeft = json.getInt("start_l");
        startRight = json.getInt("start_r");
        countLeft = json.getInt("cnt_l");
        countRight = json.getInt("cnt_r");
    }

    /**
     * Produces the keys readJson expects; null or empty arrays are written as empty strings, which
     * read back as empty arrays.
     */
    public void writeJson(int version, PrintStream stream, DecimalFormat formatter) {
        stream.append("{");
        int length;
        // One buffer, sized from frcLeft, is reused for all four arrays; only the first length*4
        // bytes are encoded each time, so older bytes beyond that never leak into the output.
        PacketBuffer writer = new PacketBuffer((frcLeft != null) ? frcLeft.length * 4 : 0);
        stream.append("\"frc_l\":\"");
        if (frcLeft != null && frcLeft.length > 0) {
            length = frcLeft.length;
            for (int i=0; i<length; i++) {
                BinaryCodec.Writer.writeFloat(writer, frcLeft[i]);
            }
            // NO_WRAP keeps the Base64 text free of line breaks inside the JSON string.
            stream.append(Base64.encodeToString(writer.data, 0, frcLeft.length * 4, Base64.NO_WRAP));
        }
        // Rewinding before each array makes the next floats start at byte 0 again.
        writer.position = 0;
        stream.append("\",\"frc_r\":\"");
        if (frcRight != null && frcRight.length > 0) {
            length = frcRight.length;
            for (int i=0; i<length; i++) {
                BinaryCodec.Writer.writeFloat(writer, frcRight[i]);
            }
            stream.append(Base64.encodeToString(writer.data, 0, frcRight.length * 4, Base64.NO_WRAP));
        }
        writer.position = 0;
        stream.append("\",\"dist_l\":\"");
        if (distLeft != null && distLeft.length > 0) {
            length = distLeft.length;
            for (int i=0; i<length; i++) {
                BinaryCodec.Writer.writeFloat(writer, distLeft[i]);
            }
            stream.append(Base64.encodeToString(writer.data, 0, distLeft.length * 4, Base64.NO_WRAP));
        }
        writer.position = 0;
        stream.append("\",\"dist_r\":\"");
        if (distRight != null && distRight.length > 0) {
            length = distRight.length;
            for (int i=0; i<length; i++) {
                BinaryCodec.Writer.writeFloat(writer, distRight[i]);
            }
            stream.append(Base64.encodeToString(writer.data, 0, distRight.length * 4, Base64.NO_WRAP));
        }
        stream.append("\",\"start_l\":");
        stream.append(String.valueOf(startLeft));
        stream.append(",\"start_r\":");
        stream.append(String.valueOf(startRight));
        stream.append(",\"cnt_l\":");
        stream.append(String.valueOf(countLeft));
        stream.append(",\"cnt_r\":");
        stream.append(String.valueOf(countRight));
        stream.append("}");
    }

    @Override
    public Pair<Boolean, Integer> processSegment(final PrintStream stream, final boolean left, final ForceModel model, int offset, int maxLength, long now) {
        Pair<Boolean, Integer> result = new Pair<>(true, 0);
        if (isValid()) {
            // Example: 100 frames, offset 60 and maxLength 30 write frames 60..89 and return
            // (false, 30); a next call at offset 90 writes 10 rows and returns (true, 10).
            int curLength = frcLeft.length - offset;
            if (curLength > maxLength) {
                curLength = maxLength;
                result = new Pair<>(false, curLength);
            } else {
                result = new Pair<>(true, curLength);
            }
            int end = offset + curLength;
            while (offset < end) {
                stream.append("\r\n");
                // distLeft, frcRight and distRight are indexed with the same offset, so they must
                // be at least as long as frcLeft.
                stream.append(String.format("%s\t%d\t%.2f\t%d\t%.2f",
                        com.bravolix.hub.app.ReportWriter.formatDuration(now),
                        Math.round(frcLeft[offset]),
                        distLeft[offset],
                        Math.round(frcRight[offset]),
                        distRight[offset]));
                offset++;
                // The time value grows by one per row, starting from the now passed in.
                now++;
            }
        }
        return result;
    }
}
