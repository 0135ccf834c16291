/*
 * Flattens the force and distance curve of each sample's StrokeCurve signal into two parallel
 * float lists, recording the largest force in maxValue. The lists are then written either as a
 * JSON object of rounded integer arrays or, three points at a time, as packed 10-bit values
 * through packBytes. fromSamples appends to whatever the lists already hold, so reset() has to run
 * before a fresh fill.
 */
package com.bravolix.hub.app.stroke;

import android.util.Pair;

import java.io.PrintStream;
import java.util.ArrayList;

public class ForceDistSeries extends DataSeries {
    public ArrayList<Float> forces;
    public ArrayList<Float> dists;

    public ForceDistSeries(int seriesId) {
        super(seriesId);
        // The same array is reused and returned by every packBytes call, which fills only its
        // first nine bytes. A caller must consume it before making the next call.
        packed = new byte[15];
        // Initial capacity is 1 << 20 (1,048,576) elements for each list.
        forces = new ArrayList<>(1 << 20);
        dists = new ArrayList<>(1 << 20);
    }

    @Override
    public void reset() {
        super.reset();
        forces.clear();
        dists.clear();
    }

    @Override
    public void writeJson(PrintStream out) {
        out.append("{\"force\":[");
        if (forces.size() > 0) {
            out.append(String.valueOf(Math.round(forces.get(0))));
            for (int i = 1, s = forces.size(); i < s; i++) {
                out.append(",");
                out.append(String.valueOf(Math.round(forces.get(i))));
            }
        }
        out.append("],\"dist\":[");
        if (dists.size() > 0) {
            out.append(String.valueOf(Math.round(dists.get(0))));
            for (int i = 1, s = dists.size(); i < s; i++) {
                out.append(",");
                out.append(String.valueOf(Math.round(dists.get(i))));
            }
        }
        out.append("]}");
    }

    @Override
    public void fromSamples(ArrayList<Trackpoint> samples) {
        // maxValue starts at 0, so it stays 0 when every force is negative or when no sample is
        // read.
        maxValue = 0;
        for (int i = 0, s = samples.size(); i < s; i++) {
            StrokeCurve stData = (StrokeCurve) samples.get(i).getSignal();
            // The first sample without a force curve ends the scan, and later samples are skipped
            // even if they carry data.
            if (stData.force == null) {
                break;
            }

            for (int j = 0; j < stData.force.length; j++) {
                float v = stData.force[j];
                forces.add(v);
                if (maxValue < v) {
                    maxValue = v;
                }
            }
            // The distance length is not tied to the force length. isConsistent reports whether
            // the two lists ended up the same size.
            for (int j = 0; j < stData.distance.length; j++) {
                dists.add(stData.distance[j]);
            }
        }
    }

    byte[] packed;

    @Override
    public int size() { return forces.size(); }

    // Packs three samples, each as a 10-bit force and a 10-bit distance in three bytes.
    @Override
    public Pair<Integer, byte[]> packBytes(int n) {
        // Packs only while n + 3 < size(). For example, with size 10, n = 6 packs points 6 to 8
        // and returns 9, but n = 7 returns 7 unchanged with the buffer as last filled.
        if (n + 3 < this.size()) {
            for (int k = 0; k < 3; k++) {
                int idx = k * 3;
                int fv = Math.round(forces.get(n));
                int dv = Math.round(dists.get(n));

                // Example: fv = 1023 and dv = 341 (0x155) give the bytes 0xFF, 0xD5 and 0x50. Bits
                // above the tenth are masked off, and the low nibble of the third byte stays zero.
                packed[idx] = (byte) ((fv & 0x3fc) >> 2);
                packed[idx + 1] = (byte) ((fv & 0x3) << 6 | (dv & 0x3f0) >> 4);
                packed[idx + 2] = (byte) ((dv & 0xf) << 4);
                n++;
            }
        }

        return new Pair<>(n, packed);
    }

    @Override
    public boolean isConsistent() { return forces.size() == dists.size(); }
}
