/*
 * Builds a running average force profile over 26 bins spread evenly across a length range given to
 * the constructor. Each accumulate call averages a sample's start and end positions. It then walks
 * the position array forward once, adding to each bin between those positions the force found or
 * interpolated there. Every average is recomputed as sum divided by sample count. reset clears
 * sums, averages and count but keeps bin positions; averages and bins can be written to or read
 * from JSON or a binary packet.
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

public class StrLenProfile {

    /**
     * Bounds of the bin range; the first and last bins equal them exactly.
     */
    public float rangeStart, rangeEnd;
    public float strLens[], accumulated[], forceAvgs[];
    /**
     * Running sums of start and end positions, divided by sampleCount into the two averages below.
     */
    public float sumStrLenStart, sumStrLenEnd;
    public float strLenAvgStart, strLenAvgEnd;
    public int sampleCount;

    /**
     * Linear interpolation at x between points (iA, a) and (iB, b), with float positions.
     */
    protected float lerp(float a, float iA, float b, float iB, float x) {
        return a + (b-a)/(iB-iA)*(x-iA);
    }

    public StrLenProfile(float min, float max) {
        this.rangeStart = min;
        this.rangeEnd = max;
        this.strLens = new float[26];
        this.accumulated = new float[26];
        this.forceAvgs = new float[26];
        initBins();
        reset();

    }

    public int getSerializedSize(int version) {
        // Two averages, the count and two floats per bin: 8 + 4 + 26*8 = 220 bytes for the default
        // bins.
        return 2 * 4 /* 2 floats */ + 4 /* int */ + this.forceAvgs.length * (2 * 4);
    }

    protected void initBins() {
        // Example: range 0 to 25 gives step 1 and bins 0, 1, ..., 25; both ends are set directly
        // rather than from the step.
        float td = (this.rangeEnd - this.rangeStart)/(this.strLens.length-1);
        this.strLens[0] = this.rangeStart;
        for (int i = 1 ; i < this.strLens.length -1; i++) {
            this.strLens[i] = this.rangeStart + i*td;
        }
        this.strLens[this.strLens.length-1] = this.rangeEnd;
    }

    public void writeJson(int version, PrintStream out, DecimalFormat df) {
        out.append("{");
        {
            out.append("\"str_len_avg_start\":");
            out.append(String.valueOf(this.strLenAvgStart));
            out.append(",\"str_len_avg_end\":");
            out.append(String.valueOf(this.strLenAvgEnd));
            out.append(",\"str_lens\":[");
            if (this.forceAvgs.length > 0) {
                out.append(String.valueOf(this.strLens[0]));
                for (int i = 1 ; i < this.forceAvgs.length ; i++) {
                    out.append(", ");
                    out.append(String.valueOf(this.strLens[i]));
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
            this.strLenAvgStart = (float)jsonObj.getDouble("str_len_avg_start");
            this.strLenAvgEnd = (float)jsonObj.getDouble("str_len_avg_end");
        }{
            JSONArray jsonArray = jsonObj.getJSONArray("str_lens");
            // Bin positions and averages take the JSON lengths; sums, accumulated and sampleCount
            // are left unchanged.
            this.strLens = new float[jsonArray.length()];
            for (int i = 0 ; i < this.strLens.length ; i++) {
                this.strLens[i] = (float)jsonArray.getDouble(i);
            }
        }{
            JSONArray jsonArray = jsonObj.getJSONArray("force_avgs");
            this.forceAvgs = new float[jsonArray.length()];
            for (int i = 0 ; i < this.forceAvgs.length ; i++) {
                this.forceAvgs[i] = (float)jsonArray.getDouble(i);
            }
        }
    }

    public void accumulate(float []forces, float []strCoords, int ffp, int lfp, int lsp) {
        // Returns without change when forces is null, ffp or lsp is -1, ffp is past the end or lfp
        // exceeds the length; lfp is an exclusive scan limit.
        if (forces != null && ffp != -1 && ffp < forces.length && lfp <= forces.length && lsp != -1) {

            this.sampleCount++;
            float first = strCoords[ffp], last = strCoords[lsp];
            this.sumStrLenStart += (first);
            this.sumStrLenEnd += (last);
            this.strLenAvgStart = this.sumStrLenStart/this.sampleCount;
            this.strLenAvgEnd = this.sumStrLenEnd/this.sampleCount;

            int j = this.strLens.length;
            // Finds the first bin at or past the start position; if there is none, j stays 26 and
            // no bin gets a value.
            for (int i = 0 ; i < this.strLens.length ; i++) {
                if (this.strLens[i] >= first) {
                    j = i;
                    break;
                }
            }

            // the sample index carries over from one bin to the next
            int l = ffp;
            // Stops at the first bin past the end position. Example: positions 0, 0.5, 1.5, 3 with
            // forces 10, 20, 30, 40 and bins 0..25 add 10, 25, 33.3 and 40 to bins 0 to 3, then
            // stop at bin 4.
            for (int i = j ; i < this.strLens.length ; i++) {
                float next = this.strLens[i];
                if (next > last) {
                    break;
                }
                // A break leaves l on the matched sample, so the next bin resumes there and two
                // bins in one gap both interpolate from it. Reaching lfp without a match leaves
                // this bin and every later one unchanged.
                for ( ; l < lfp ; l++) {
                    float strLen = strCoords[l];
                    if (strLen == next) {
                        this.accumulated[i] += forces[l];
                        break;
                    } else if (strLen > next) {
                        // With l 0 there is no earlier point, so the first force is used as is;
                        // when l equals an ffp above 0, sample ffp-1 serves as the earlier point.
                        this.accumulated[i] += (l==0 ? forces[l] : lerp(
                                    forces[l-1], strCoords[l-1],
                                    forces[l], strCoords[l],
                                    next
                                ));
                        break;
                    }
                }
            }
            // Bins outside the start-end span get nothing added but are still divided by the
            // larger count.
            for (int j2 = 0 ; j2 < this.forceAvgs.length ; j2++) {
                this.forceAvgs[j2] = this.accumulated[j2]/this.sampleCount;
            }
        }
    }

    public boolean writeBinary(SizedPacketBuffer packet) {
        // Layout: the two averages, the count, all bin positions, then all averages.
        Writer.writeFloat(packet, this.strLenAvgStart);
        Writer.writeFloat(packet, this.strLenAvgEnd);
        Writer.writeUnsignedInt(packet, this.forceAvgs.length);
        for (int i = 0 ; i < this.forceAvgs.length ; i++) {
            Writer.writeFloat(packet, this.strLens[i]);
        }
        for (int i = 0 ; i < this.forceAvgs.length ; i++) {
            Writer.writeFloat(packet, this.forceAvgs[i]);
        }
        return true;
    }

    public void reset() {
        for (int i = 0 ; i < this.accumulated.length ; i++) {
            this.accumulated[i] = 0;
        }
        for (int i = 0 ; i < this.forceAvgs.length ; i++) {
            this.forceAvgs[i] = 0;
        }
        this.sumStrLenStart = 0;
        this.sumStrLenEnd = 0;
        this.strLenAvgStart = 0;
        this.strLenAvgEnd = 0;
        this.sampleCount = 0;
    }

    public boolean readBinary(SizedPacketBuffer packet) {
        // The two averages are read before the count is checked, so they are replaced even when
        // false is returned.
        this.strLenAvgStart = Reader.readFloat(packet);
        this.strLenAvgEnd = Reader.readFloat(packet);
        int n = (int)Reader.readUnsignedInt(packet);
        // Counts above the 26-bin capacity, or negative after the cast, are rejected before any
        // array is replaced.
        if (n < 0 || n > this.accumulated.length) {
            return false;
        }
        this.strLens = new float[n];
        for (int i = 0 ; i < this.strLens.length ; i++) {
            this.strLens[i] = Reader.readFloat(packet);
        }
        this.forceAvgs = new float[n];
        for (int i = 0 ; i < this.forceAvgs.length ; i++) {
            this.forceAvgs[i] = Reader.readFloat(packet);
        }
        return true;
    }
    public float maxForceAvg() {
        // Starting at 0 means an empty or all-negative profile reports 0.
        float maxAvg = 0;
        for (int i = 0 ; i < this.forceAvgs.length ; i++) {
            float curVal = this.forceAvgs[i];
            if (maxAvg < curVal) {
                maxAvg = curVal;
            }
        }
        return maxAvg;
    }
}
