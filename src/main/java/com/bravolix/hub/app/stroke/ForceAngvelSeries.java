/*
 * Collects handle force, three angular-velocity channels and auxiliary angle values from
 * trackpoints whose signals are AngleTrack. It then writes them as JSON or packs three samples at
 * a time into an 18-byte buffer. fromSamples appends to the lists and tracks the peak force in
 * maxValue, and reset empties everything. isConsistent checks that the force list and the three
 * angular-velocity lists have equal length, which packBytes needs because it reads all four at the
 * same position.
 */
package com.bravolix.hub.app.stroke;

import android.util.Pair;

import java.io.PrintStream;
import java.util.ArrayList;

/**
 * <p>Forceplot series class for data sampling.</p>
 *
 */
public class ForceAngvelSeries extends DataSeries {
    public ArrayList<Float> force;
    public ArrayList<Short> angVel0;
    public ArrayList<Short> angVel1;
    public ArrayList<Short> angVel2;
    public ArrayList<Short> auxValues;

    /**
     * Reused by every packBytes call, so the returned array is overwritten by the next call and
     * must be consumed first.
     */
    byte[] packBuffer;

    /**
     * Create series for the given channel.
     */
    public ForceAngvelSeries(int ch) {
        super(ch);
        // Capacity is reserved up front so that long recordings rarely force the lists to
        // reallocate while appending.
        force = new ArrayList<>(1048576);
        angVel0 = new ArrayList<>(1048576);
        angVel1 = new ArrayList<>(1048576);
        angVel2 = new ArrayList<>(1048576);
        auxValues = new ArrayList<>(1048576);
        packBuffer = new byte[18];
    }

    @Override public void reset() {
        super.reset();
        force.clear();
        angVel0.clear();
        angVel1.clear();
        angVel2.clear();
        auxValues.clear();
    }

    /**
     * Force values are rounded to whole numbers, and auxValues are not written.
     */
    @Override public void writeJson(PrintStream stream) {
        stream.append("{\"force\":[");
        if (force.size() > 0) {
            stream.append(String.valueOf(Math.round(force.get(0))));
            int count = force.size();
            for (int i=1; i<count; ++i) {
                stream.append(",");
                stream.append(String.valueOf(Math.round(force.get(i))));
            }
        }
        stream.append("],\"angvel0\":[");
        if (angVel0.size() > 0) {
            stream.append(String.valueOf(angVel0.get(0)));
            int count = angVel0.size();
            for (int i=1; i<count; ++i) {
                stream.append(",");
                stream.append(String.valueOf(angVel0.get(i)));
            }
        }
        stream.append("],\"angvel1\":[");
        if (angVel1.size() > 0) {
            stream.append(String.valueOf(angVel1.get(0)));
            int count = angVel1.size();
            for (int i=1; i<count; ++i) {
                stream.append(",");
                stream.append(String.valueOf(angVel1.get(i)));
            }
        }
        stream.append("],\"angvel2\":[");
        if (angVel2.size() > 0) {
            stream.append(String.valueOf(angVel2.get(0)));
            int count = angVel2.size();
            for (int i=1; i<count; ++i) {
                stream.append(",");
                stream.append(String.valueOf(angVel2.get(i)));
            }
        }
        stream.append("]}");
    }

    /**
     * Appends to the existing lists rather than replacing them, so call reset first to get a fresh
     * series. Every signal must be an AngleTrack, or the cast throws ClassCastException.
     */
    @Override public void fromSamples(ArrayList<Trackpoint> trackpoints) {
        maxValue = 0.0f;
        final int trackPointCount = trackpoints.size();
        for (int i=0; i<trackPointCount; ++i) {
            Trackpoint trackpoint = trackpoints.get(i);
            AngleTrack angleTrack = (AngleTrack)trackpoint.getSignal();
            // A trackpoint without force data ends the whole loop, so later trackpoints are
            // skipped even if they carry data.
            if (angleTrack.frc == null) break;
            for (int j=0; j<angleTrack.frc.length; ++j) {
                float val = angleTrack.frc[j];
                force.add(val);
                if (maxValue < val)
                    maxValue = val;
            }
            for (int j=0; j<angleTrack.angles.length; ++j)
                auxValues.add(angleTrack.angles[j]);
            if (angleTrack.flags != null) {
                // kinds and levels are read with the index range of flags, so both must be at
                // least as long as flags.
                for (int j=0; j<angleTrack.flags.length; ++j) {
                    angVel0.add(angleTrack.flags[j]);
                    angVel1.add(angleTrack.kinds[j]);
                    angVel2.add(angleTrack.levels[j]);
                }
            }
        }
    }

    @Override public int size() { return force.size(); }
    @Override public Pair<Integer,byte[]> packBytes(int start) {
        // Packs only when at least four samples remain from start (start+3 < size). Otherwise it
        // returns start unchanged with the old buffer contents. Each of the three samples takes 6
        // bytes: a 10-bit force, three 10-bit angular velocities and a zero byte. Only the low 10
        // bits of each value survive. For example, force 1000 (0x3E8) gives byte0 0xFA, and the
        // top two bits of byte1 are 0. The returned integer is the next unpacked position.
        if ((start+3) < size()) {
            for (int i=0; i<3; ++i) {
                final int packPos = i*6;
                final int fval = Math.round(force.get(start));
                final short av0 = angVel0.get(start);
                final short av1 = angVel1.get(start);
                final short av2 = angVel2.get(start);
                packBuffer[packPos] = (byte) ((fval & 0x03fc) >> 2);
                packBuffer[packPos+1] = (byte) ((fval & 0x0003) << 6 | (av0 & 0x03f0) >> 4);
                packBuffer[packPos+2] = (byte) ((av0 & 0x000f) << 4 | (av1 & 0x03c0) >> 6);
                packBuffer[packPos+3] = (byte) ((av1 & 0x003f) << 2 | (av2 & 0x0300) >> 8);
                packBuffer[packPos+4] = (byte) (av2 & 0x00ff);
                packBuffer[packPos+5] = 0;  //padding byte
                ++start;
            }
        }
        return new Pair<>(Integer.valueOf(start), packBuffer);
    }

    @Override public boolean isConsistent() {
        final int ofs = force.size();
        return ((ofs == angVel0.size()) && (ofs == angVel1.size()) && (ofs == angVel2.size()));
    }
}
