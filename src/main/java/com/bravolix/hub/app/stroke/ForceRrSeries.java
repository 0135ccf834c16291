/*
 * Collects front and back force curves from trackpoints whose signals are ForceTrack. It also
 * keeps marker positions, rrLeft and rrRight, that index into the concatenated front-force list.
 * The data is written as JSON or packed as 15-byte packets of three samples. For each trackpoint,
 * fromSamples records where its front samples begin and that position plus the track's count.
 * packBytes then flags the samples that sit at those positions. reset clears all lists, and
 * isConsistent compares only the two force lists.
 */
package com.bravolix.hub.app.stroke;

import android.util.Pair;

import java.io.PrintStream;
import java.util.ArrayList;

/**
 * <p>Forceplot series class for data sampling.</p>
 *
 */
public class ForceRrSeries extends DataSeries {
    public ArrayList<Float> forceFront;
    public ArrayList<Float> forceBack;
    /**
     * Each entry is the forceFront index where one trackpoint's samples begin. The entries ascend
     * because each is taken from the growing list size.
     */
    public ArrayList<Integer> rrLeft;
    /**
     * Each entry is the matching rrLeft entry plus that track's count.
     */
    public ArrayList<Integer> rrRight;

    /**
     * Reused by every packBytes call, so the returned array is overwritten by the next call.
     */
    byte[] packBuffer;

    /**
     * Create series for the given channel.
     */
    public ForceRrSeries(int ch) {
        super(ch);
        forceFront = new ArrayList<>(1048576);
        forceBack = new ArrayList<>(1048576);
        rrLeft = new ArrayList<>(1048576);
        rrRight = new ArrayList<>(1048576);
        packBuffer = new byte[15];
    }

    @Override public void reset() {
        super.reset();
        forceFront.clear();
        forceBack.clear();
        rrLeft.clear();
        rrRight.clear();
    }

    @Override public void writeJson(PrintStream stream) {
        stream.append("{\"force_f\":[");
        if (forceFront.size() > 0) {
            stream.append(String.valueOf(Math.round(forceFront.get(0))));
            int count = forceFront.size();
            for (int i=1; i<count; ++i) {
                stream.append(",");
                stream.append(String.valueOf(Math.round(forceFront.get(i))));
            }
        }
        stream.append("],\"force_b\":[");
        if (forceBack.size() > 0) {
            stream.append(String.valueOf(Math.round(forceBack.get(0))));
            int count = forceBack.size();
            for (int i=1; i<count; ++i) {
                stream.append(",");
                stream.append(String.valueOf(Math.round(forceBack.get(i))));
            }
        }
        stream.append("],\"rr_l\":[");
        if (rrLeft.size() > 0) {
            stream.append(String.valueOf(rrLeft.get(0)));
            int count = rrLeft.size();
            for (int i=1; i<count; ++i) {
                stream.append(",");
                stream.append(String.valueOf(rrLeft.get(i)));
            }
        }
        stream.append("],\"rr_r\":[");
        if (rrRight.size() > 0) {
            stream.append(String.valueOf(rrRight.get(0)));
            int count = rrRight.size();
            for (int i=1; i<count; ++i) {
                stream.append(",");
                stream.append(String.valueOf(rrRight.get(i)));
            }
        }
        stream.append("]}");
    }

    /**
     * Appends without clearing, and maxValue covers both front and back force. Front and back are
     * appended by their own lengths, so they can drift apart, which isConsistent detects. For
     * example, a first track with 40 front samples and count 25 adds rrLeft 0 and rrRight 25. The
     * next track then adds rrLeft 40.
     */
    @Override public void fromSamples(ArrayList<Trackpoint> trackpoints) {
        maxValue = 0.0f;
        final int trackPointCount = trackpoints.size();
        for (int i=0; i<trackPointCount; ++i) {
            Trackpoint trackpoint = trackpoints.get(i);
            ForceTrack forceTrack = (ForceTrack)trackpoint.getSignal();
            // A track without front force ends the loop, and later trackpoints are ignored.
            if (forceTrack.forceFront == null) break;
            int frontLength = forceFront.size();
            rrLeft.add(frontLength);
            rrRight.add(frontLength + forceTrack.count);
            for (int j=0; j<forceTrack.forceFront.length; ++j) {
                float val = forceTrack.forceFront[j];
                forceFront.add(val);
                if (maxValue < val)
                    maxValue = val;
            }
            for (int j=0; j<forceTrack.forceBack.length; ++j) {
                float val = forceTrack.forceBack[j];
                forceBack.add(val);
                if (maxValue < val)
                    maxValue = val;
            }
        }
    }

    @Override public int size() { return forceFront.size(); }
    @Override public Pair<Integer,byte[]> packBytes(int start) {
        // Packs only when at least four samples remain from start. Otherwise start comes back
        // unchanged with the old buffer contents.
        if ((start+3) < size()) {
            int rrListIndexL = 0;
            int rrListIndexR = 0;
            int totalSize = rrLeft.size();
            while (rrListIndexL < totalSize && rrLeft.get(rrListIndexL) < start) ++rrListIndexL;
            int leftVal = (totalSize > rrListIndexL) ? rrLeft.get(rrListIndexL) : -1;
            totalSize = rrRight.size();
            while (rrListIndexR < totalSize && rrRight.get(rrListIndexR) < start) ++rrListIndexR;
            int rightVal = (totalSize > rrListIndexR) ? rrRight.get(rrListIndexR) : -1;

            for (int i=0; i<3; ++i) {
                final int packPos = i*5;
                final int fval = Math.round(forceFront.get(start));
                final int bval = Math.round(forceBack.get(start));
                int rl = 0;
                int rr = 0;
                // When a marker is hit, move on to the next marker so that later samples in this
                // packet can match it. For example, with rrLeft [0,40] and start 39, leftVal
                // starts at 40. The second packed sample therefore gets rl=1, and leftVal becomes
                // -1.
                if (start == leftVal) {
                    ++rrListIndexL;
                    totalSize = rrLeft.size();
                    leftVal = (totalSize > rrListIndexL) ? rrLeft.get(rrListIndexL) : -1;
                    rl = 1;
                }
                if (start == rightVal) {
                    ++rrListIndexR;
                    totalSize = rrRight.size();
                    rightVal = (totalSize > rrListIndexR) ? rrRight.get(rrListIndexR) : -1;
                    rr = 1;
                }
                //10 bits each: front force, left marker, back force, right marker
                packBuffer[packPos] = (byte) ((fval & 0x03fc) >> 2);
                packBuffer[packPos+1] = (byte) ((fval & 0x0003) << 6 | (rl & 0x03f0) >> 4);
                // Markers are only 0 or 1, so a set left marker shows up as 0x10 in byte 2 and a
                // set right marker as 0x01 in byte 4. The forces keep only their low 10 bits.
                packBuffer[packPos+2] = (byte) ((rl & 0x000f) << 4 | (bval & 0x03c0) >> 6);
                packBuffer[packPos+3] = (byte) ((bval & 0x003f) << 2 | (rr & 0x0300) >> 8);
                packBuffer[packPos+4] = (byte) (rr & 0x00ff);
                ++start;
            }
        }
        return new Pair<>(Integer.valueOf(start), packBuffer);
    }

    @Override public boolean isConsistent() { return (forceFront.size() == forceBack.size()); }
}
