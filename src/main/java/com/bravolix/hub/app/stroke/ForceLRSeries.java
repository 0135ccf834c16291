/*
 * Collects the left and right force and distance curves of each sample's FrameData signal into
 * four parallel float lists, with maxValue tracking the largest force from either side. writeJson
 * writes them as four arrays of rounded integers. packBytes encodes three points at a time into a
 * shared 15-byte buffer, five bytes per point. fromSamples appends, so reset() has to run before a
 * fresh fill. size() counts only the left forces, and packBytes reads all four lists at the same
 * index, so it depends on the equal lengths that isConsistent checks.
 */
package com.bravolix.hub.app.stroke;

import android.util.Pair;

import java.io.PrintStream;
import java.util.ArrayList;

public class ForceLRSeries extends DataSeries {
    public ArrayList<Float> forceLeft;
    public ArrayList<Float> forceRight;
    public ArrayList<Float> distLeft;
    public ArrayList<Float> distRight;

    public ForceLRSeries(int seriesId) {
        super(seriesId);
        // Three points of five bytes fill these 15 bytes exactly. Every packBytes call returns
        // this same array, so a caller must consume it before the next call.
        packed = new byte[15];
        forceLeft = new ArrayList<>(1 << 20);
        forceRight = new ArrayList<>(1 << 20);
        distLeft = new ArrayList<>(1 << 20);
        distRight = new ArrayList<>(1 << 20);
    }

    @Override
    public void reset() {
        super.reset();
        forceLeft.clear();
        forceRight.clear();
        distLeft.clear();
        distRight.clear();
    }

    @Override
    public void writeJson(PrintStream out) {
        // The output shape is {"force_l":[...],"force_r":[...],"dist_l":[...],"dist_r":[...]},
        // with each value rounded by Math.round. An empty list yields [].
        out.append("{\"force_l\":[");
        if (forceLeft.size() > 0) {
            out.append(String.valueOf(Math.round(forceLeft.get(0))));
            for (int i = 1, s = forceLeft.size(); i < s; i++) {
                out.append(",");
                out.append(String.valueOf(Math.round(forceLeft.get(i))));
            }
        }
        out.append("],\"force_r\":[");
        if (forceRight.size() > 0) {
            out.append(String.valueOf(Math.round(forceRight.get(0))));
            for (int i = 1, s = forceRight.size(); i < s; i++) {
                out.append(",");
                out.append(String.valueOf(Math.round(forceRight.get(i))));
            }
        }
        out.append("],\"dist_l\":[");
        if (distLeft.size() > 0) {
            out.append(String.valueOf(Math.round(distLeft.get(0))));
            for (int i = 1, s = distLeft.size(); i < s; i++) {
                out.append(",");
                out.append(String.valueOf(Math.round(distLeft.get(i))));
            }
        }
        out.append("],\"dist_r\":[");
        if (distRight.size() > 0) {
            out.append(String.valueOf(Math.round(distRight.get(0))));
            for (int i = 1, s = distRight.size(); i < s; i++) {
                out.append(",");
                out.append(String.valueOf(Math.round(distRight.get(i))));
            }
        }
        out.append("]}");
    }

    @Override
    public void fromSamples(ArrayList<Trackpoint> samples) {
        maxValue = 0;
        for (int i = 0, s = samples.size(); i < s; i++) {
            FrameData stData = (FrameData) samples.get(i).getSignal();
            // Only the left force array is checked for null, and the scan stops at the first
            // sample that lacks it.
            if (stData.frcLeft == null) {
                break;
            }

            for (int j = 0; j < stData.frcLeft.length; j++) {
                float v = stData.frcLeft[j];
                forceLeft.add(v);
                if (maxValue < v) {
                    maxValue = v;
                }
            }
            // Right forces update the same maxValue as the left ones, so the maximum covers both
            // sides.
            for (int j = 0; j < stData.frcRight.length; j++) {
                float v = stData.frcRight[j];
                forceRight.add(v);
                if (maxValue < v) {
                    maxValue = v;
                }
            }
            for (int j = 0; j < stData.distLeft.length; j++) {
                distLeft.add(stData.distLeft[j]);
            }
            for (int j = 0; j < stData.distRight.length; j++) {
                distRight.add(stData.distRight[j]);
            }
        }
    }

    byte[] packed;

    @Override
    public int size() { return forceLeft.size(); }

    // Packs three samples, each as four 10-bit values (left force, left distance,
    // right force, right distance) in five bytes.
    @Override
    public Pair<Integer, byte[]> packBytes(int n) {
        // n advances by three only when n + 3 < size(); otherwise it comes back unchanged and the
        // buffer keeps its previous contents.
        if (n + 3 < this.size()) {
            for (int k = 0; k < 3; k++) {
                int idx = k * 5;
                int lfv = Math.round(forceLeft.get(n));
                int rfv = Math.round(forceRight.get(n));
                int ldv = Math.round(distLeft.get(n));
                int rdv = Math.round(distRight.get(n));

                // Bit layout, byte by byte: lfv bits 9–2 | lfv 1–0, ldv 9–4 | ldv 3–0, rfv 9–6 |
                // rfv 5–0, rdv 9–8 | rdv 7–0. For example, lfv = 1, ldv = 2, rfv = 3 and rdv = 4
                // give 0x00, 0x40, 0x20, 0x0C, 0x04.
                packed[idx] = (byte) ((lfv & 0x3fc) >> 2);
                packed[idx + 1] = (byte) ((lfv & 0x3) << 6 | (ldv & 0x3f0) >> 4);
                packed[idx + 2] = (byte) ((ldv & 0xf) << 4 | (rfv & 0x3c0) >> 6);
                packed[idx + 3] = (byte) ((rfv & 0x3f) << 2 | (rdv & 0x300) >> 8);
                packed[idx + 4] = (byte) (rdv & 0xff);
                n++;
            }
        }

        return new Pair<>(n, packed);
    }

    @Override
    public boolean isConsistent() {
        int s = forceLeft.size();
        return s == forceRight.size() && s == distLeft.size() && s == distRight.size();
    }
}
