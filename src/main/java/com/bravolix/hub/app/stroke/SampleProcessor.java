/*
 * Abstract step that takes one segment of force data with stroke counts, a time, a print stream
 * and a byte-order flag, and returns a flag and an integer.
 */
package com.bravolix.hub.app.stroke;

import android.util.Pair;

import java.io.PrintStream;

public abstract class SampleProcessor {
    public void copyFrom(SampleProcessor processor) {
    }

    public abstract Pair<Boolean, Integer> processSegment(
            PrintStream stream,
            boolean bigEndian,
            ForceModel forces,
            int strokeCount,
            int strokeComputed,
            long time
            );

    public abstract boolean isValid();
}
