/*
 * Base class for a per-channel sample series. Subclasses fill it from trackpoints with fromSamples
 * and then write JSON or pack bytes by position. The defaults here report a size of 0, pack
 * nothing and report the series as not consistent.
 */
package com.bravolix.hub.app.stroke;

import android.util.Pair;

import java.io.PrintStream;
import java.util.ArrayList;

/**
 *  <p>Single data series base class for data sampling.</p>
 *
 */
public class DataSeries {
    public int channel; //series channel ID
    /**
     * Peak value seen by fromSamples in subclasses. It starts at 0, so negative samples never
     * raise it.
     */
    public float maxValue; //series maximum

    public DataSeries(int id) { channel = id; maxValue = 0; }

    public void reset() { maxValue = 0; }

    public boolean matchesChannel(int ch) { return (channel == ch); }
    public int size() { return 0; }
    public Pair<Integer,byte[]> packBytes(int pos) { return null; }
    public boolean isConsistent() { return false; }

    public void writeJson(PrintStream stream) { }
    public void fromSamples(ArrayList<Trackpoint> samples) {  }
}
