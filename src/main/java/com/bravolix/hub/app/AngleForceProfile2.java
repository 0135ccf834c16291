/*
 * Builds a running average force profile over 36 bins at equal angles around a full turn. Each
 * accumulate call resamples one force trace into the bins by linear interpolation. The first part
 * of the trace fills half the bins and the rest fills the other half. It adds to per-bin sums and
 * recomputes every average as sum divided by sample count. The constructor fills the angles, then
 * reset clears sums, averages and count. Reading JSON or a binary packet replaces the angle and
 * average arrays but leaves the sums as they were.
 */
package com.bravolix.hub.app;

import com.bravolix.hub.util.BinaryCodec.Reader;
import com.bravolix.hub.util.BinaryCodec.Writer;
import com.bravolix.hub.util.SizedPacketBuffer;

import java.io.PrintStream;
import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AngleForceProfile2 {

    /**
     * Number of accepted accumulate calls; the divisor for every average.
     */
    public int sampleCount;
    public float []angles = new float[36];
    public float []accumulated = new float[36];
    public float []forceAvgs = new float[36];

    /**
     * Value at x on the straight line through (iA, a) and (iB, b); callers only pass iA != iB.
     */
    protected float lerp(float a, int iA, float b, int iB, float x) {
        return a + (b-a)/(iB-iA)*(x-iA);
    }

    public AngleForceProfile2() {
        initAngles();
        reset();

    }

    public int getSerializedSize(int version) {
        // A 4-byte count plus one angle and one average float per bin, matching writeBinary: 4 +
        // 36*8 = 292 bytes for the default bins.
        return 4 + this.forceAvgs.length * 8;
    }

    protected void initAngles() {
        // With 36 bins the step is about 0.1745 rad, so bin i sits at i*10 degrees expressed in
        // radians.
        float td = 2 * 3.141592654f/this.angles.length;
        for (int i = 0 ; i < this.angles.length ; i++) {
            this.angles[i] = i*td;
        }
    }

    public void writeJson(int version, PrintStream out, DecimalFormat df) {
        out.append("{");
        {
            out.append("\"angles\":[");
            if (this.forceAvgs.length > 0) {
                out.append(String.valueOf(this.angles[0]));
                // Angles are looped over forceAvgs.length, so angles must be at least as long as
                // forceAvgs.
                for (int i = 1 ; i < this.forceAvgs.length ; i++) {
                    out.append(", ");
                    out.append(String.valueOf(this.angles[i]));
                }
            }
            out.append("],\"force_avgs\":[");
            if (this.forceAvgs.length > 0) {
                out.append(String.valueOf(this.forceAvgs[0]));
                for (int i = 1; i < this.forceAvgs.length; i++) {
                    out.append(", ");
                    out.append(String.valueOf(this.forceAvgs[i]));
                }

            }
            out.append("]}");
        }
    }

    public void readJson(int version, JSONObject jsonObj) throws JSONException {
        {
            JSONArray jsonArray = jsonObj.getJSONArray("angles");
            // Arrays take the JSON lengths; accumulated and sampleCount are left unchanged.
            this.angles = new float[jsonArray.length()];
            for (int i = 0; i < this.angles.length; i++) {
                this.angles[i] = (float) jsonArray.getDouble(i);
            }
        }{
            JSONArray jsonArray = jsonObj.getJSONArray("force_avgs");
            this.forceAvgs = new float[jsonArray.length()];
            for (int i = 0 ; i < this.forceAvgs.length ; i++) {
                this.forceAvgs[i] = (float)jsonArray.getDouble(i);
            }
        }

    }

    public void accumulate(float []forces, int pp) {
        // Any other input changes nothing; pp is the split index and may equal forces.length.
        if (forces != null && forces.length > 0 && pp >= 0 && pp <= forces.length) {
            this.sampleCount++;
            // samples before pp fill bins 0..17, samples from pp on fill bins 18..35
            float avgStrLens = pp / 18f;

            // Bin 0 always takes the first sample, and with pp 0 every x below is 0, so bins 0..17
            // all take forces[0].
            this.accumulated[0] += forces[0];
            for (int i = 1; i < 18 ; i++) {

                // Example: pp 27 gives a step of 1.5, so bin 1 reads x 1.5 and takes the midpoint
                // of forces[1] and forces[2]; pp 36 gives whole x and the exact sample forces[2i].
                float x = i*avgStrLens;
                int x0 = (int) Math.floor(x);
                int x1 = (int) Math.ceil(x);

                this.accumulated[i] = this.accumulated[i] + ((x0 == x1) ?
                        forces[x0] : lerp(forces[x0], x0, forces[x1], x1, x)
                );
            }
            avgStrLens = (forces.length-pp) / 18f;
            // Bin 18 takes forces[pp] only when pp lies strictly inside the trace, so with pp 0 it
            // gets nothing while bins 19..35 still do.
            if (pp > 0 && pp < forces.length) {
                this.accumulated[18] += forces[pp];
            }
            // With pp == forces.length the second half is empty and adds nothing.
            for (int i = 1; i < 18 && pp < forces.length; i++) {

                float y = i*avgStrLens;
                int y0 = (int) Math.floor(y) + pp;
                // The upper index is clamped to the last sample; with 54 forces and pp 36 the step
                // is 1 and bin 18+i takes forces[36+i].
                int y1 = Math.min((int) Math.ceil(y) + pp, forces.length - 1);

                this.accumulated[18+i] = this.accumulated[18+i] + ((y0 == y1) ?
                        forces[y0] : lerp(forces[y0], y0, forces[y1], y1, pp + y)
                );
            }
            // Every bin is divided by the new count, including bins this call added nothing to.
            for (int j = 0 ; j < this.forceAvgs.length ; j++) {
                this.forceAvgs[j] = this.accumulated[j]/this.sampleCount;
            }
        }
    }

    public boolean writeBinary(SizedPacketBuffer packet) {
        // Layout: count, then all angles, then all averages.
        Writer.writeUnsignedInt(packet, this.forceAvgs.length);
        for (int i = 0 ; i < this.forceAvgs.length ; i++) {
            Writer.writeFloat(packet, this.angles[i]);
        }
        for (int i = 0 ; i < this.forceAvgs.length ; i++) {
            Writer.writeFloat(packet, this.forceAvgs[i]);
        }
        return true;
    }

    public void reset() {
        for (int i = 0 ; i < this.accumulated.length ; i++) {
            this.accumulated[i] = this.forceAvgs[i] = 0;
        }
        this.sampleCount = 0;
    }

    public boolean readBinary(SizedPacketBuffer packet) {
        int n = (int)Reader.readUnsignedInt(packet);
        // Counts above the 36-bin capacity, or negative after the cast to int, return false before
        // any array is replaced.
        if (n < 0 || n > this.accumulated.length) {
            return false;
        }
        this.angles = new float[n];
        for (int i = 0 ; i < this.angles.length ; i++) {
            this.angles[i] = Reader.readFloat(packet);
        }
        this.forceAvgs = new float[n];
        for (int i = 0 ; i < this.forceAvgs.length ; i++) {
            this.forceAvgs[i] = Reader.readFloat(packet);
        }
        return true;
    }
}
