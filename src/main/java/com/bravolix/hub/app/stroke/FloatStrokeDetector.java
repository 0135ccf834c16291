/*
 * Finds strokes in a ValueTrack of float samples by smoothing each new value through a 6-entry and
 * then a 30-entry moving window and watching for a run of 12 smoothed values at or above 20, or
 * below 20. detect takes the first start that findStrokeStart reports and then the next start at
 * least 50 samples later as the end. Each time a start or end is found, computeRise rewrites the
 * weights of the samples from that point as their scale minus the scale there. While inStroke is
 * set, addSample writes each new value minus that baseline as its weight, and fillData copies the
 * range between start and end into a StrokeCurve.
 */
package com.bravolix.hub.app.stroke;

import android.util.Pair;
import com.bravolix.hub.util.CircularFloatBuffer;

public class FloatStrokeDetector extends StrokeDetector {
    public ValueTrack samples;
    /**
     * baseline is -1 until computeRise sets it from a sample's scale, and addSample writes
     * relative weights only once it is non-negative; relativeValue holds the latest difference
     * written.
     */
    public float baseline, relativeValue;
    CircularFloatBuffer shortWindow; // short moving window of past values
    /**
     * Receives one short-window average for each new sample; findStrokeStart judges runs of 12 of
     * these against 20.
     */
    CircularFloatBuffer longWindow;

    /**
     * The track is cast to ValueTrack, so any other kind of RingBuffer fails here.
     */
    public FloatStrokeDetector(RingBuffer track) {
        super(track);
        samples = (ValueTrack) track;
        shortWindow = new CircularFloatBuffer(6);
        longWindow = new CircularFloatBuffer(30);
        reset();
    }

    @Override
    public void reset() {
        super.reset();
        // The null check lets reset run before the constructor has created the windows.
        if (shortWindow != null) {
            shortWindow.reset();
            longWindow.reset();
        }
        relativeValue = 0;
        baseline = -1;
    }

    /**
     * Sets mark to the given ring index and zeroes the weight of every sample from there to the
     * tail, so no rise is kept past that point.
     */
    public void clearFrom(int start) {
        mark = start;
        int length = samples.distanceToTail(start);

        for (int i = 0; i < length; i++) {
            samples.weights[start] = 0;
            start = samples.next(start);
        }
    }

    // a stroke was detected; fill the relevant values
    @Override
    public Pair<Boolean, Integer> fillData(Object quickFillStru, boolean unused) {
        int n;
        // With no stroke or an empty one the result is (true, 0), and nothing is copied.
        if (!hasStroke() || (n = currentLength()) <= 0) {
            return new Pair<>(true, 0);
        }
        StrokeCurve stroke = (StrokeCurve)quickFillStru;
        stroke.indices = new short[n];
        stroke.flags = new short[n];
        stroke.force = new float[n];
        stroke.velocity = new float[n];
        stroke.distance = new float[n];

        // All five copies take the same range, so entry k of each array describes the same sample;
        // values become force, scales velocity and weights distance.
        samples.copyRange(samples.ids, stroke.indices, strokeStart, strokeEnd);
        samples.copyRange(samples.flags, stroke.flags, strokeStart, strokeEnd);
        samples.copyRange(samples.values, stroke.force, strokeStart, strokeEnd);
        samples.copyRange(samples.scales, stroke.velocity, strokeStart, strokeEnd);
        samples.copyRange(samples.weights, stroke.distance, strokeStart, strokeEnd);

        stroke.index = lengthToMark();
        // The second part of the result counts the samples after the stroke's end up to the tail.
        return new Pair<>(true, samples.distance(strokeEnd, samples.tail));
    }

    public void addSample(short id, short flags, float startValue, float value) {
        if (inStroke) {
            // i is the tail before add, which the weight write below treats as the new sample's
            // slot.
            int i = samples.tail;
            samples.add(id, flags, startValue, value);

            // Once a baseline exists, store how the data deviates from it
            if (baseline >= 0) {
                samples.weights[i] = relativeValue = value - baseline;
            }
        }
        else {
            samples.add(id, flags, startValue, value);
        }
    }

    @Override
    public boolean detect(boolean pullHandle) {
        // The parameter is not read; the stroke state alone picks the step.
        if (strokeStart == -1) {
            strokeStart = findStrokeStart();
            if (strokeStart != -1) {
                computeRise(true);
            }
        }
        else if (strokeEnd == -1) {
            int next = findStrokeStart();
            // A start fewer than 50 samples after the current one is dropped, and findStrokeStart
            // has already moved its cursor past it.
            if (next != -1 && samples.distance(strokeStart, next) >= 50) {
                // new stroke start found
                strokeEnd = next;
                computeRise(false);
                return true;
            }
        }
        return false;
    }

    /**
     * i counts samples forward from strokeStart around the ring.
     */
    public float getValueAt(int i) {
        int index = samples.offset(strokeStart, i);
        return samples.values[index];
    }

    /**
     * Example: scales 10, 12, 15 from the chosen index give baseline 10, weights 0, 2, 5 and
     * relativeValue 5; an index of -1 returns with relativeValue 0 and baseline unchanged.
     */
    public void computeRise(boolean includeHistory) {
        int j, j2;
        relativeValue = 0;
        if (includeHistory) {
            j = strokeStart;
        }
        else {
            j = strokeEnd;
        }
        if (j == -1) {
            return;
        }

        // These values are kept for each sample, to avoid having to iterate
        // the track counting values at stroke finish time
        baseline = relativeValue = samples.scales[j];
        samples.weights[j] = 0;
        int length = samples.distanceToTail(j);
        j2 = samples.next(j);

        for (int i = 1; i < length; i++) {
            relativeValue = samples.scales[j2] - baseline;
            samples.weights[j2] = relativeValue;
            j2 = samples.next(j2);
        }
    }

    public float getRiseAt(int i) {
        int index = samples.offset(strokeStart, i);
        return samples.weights[index];
    }

    /**
     * Pushes the samples added since cursor through both windows, then returns a ring index only
     * when the state switches into a stroke; the switch out of a stroke clears weights from the
     * trough on and returns -1.
     */
    public int findStrokeStart() {
        // minValue 21 caps the searches below, so only values under 21 can be chosen.
        float total, value, minValue = 21f;
        int i, v, minIndex, from = 0;
        int n = sampleCount();

        // smooth the new samples: the short moving average feeds the long window
        for (int j = 0; j < n; j++) {
            // The mean of what the short window holds, e.g. 18 for values 12 and 24, becomes the
            // next long-window entry.
            shortWindow.push(samples.valueAt(cursor, j));
            v = shortWindow.available();
            for (total = 0, value = 0, i = 0; i < v; i++) {
                total += shortWindow.valueAt(i);
            }
            if (v > 0) { value = total / v; }
            longWindow.push(value);
        }

        // Moving cursor to the tail keeps the next call from pushing these samples twice.
        cursor = samples.tail;
        v = longWindow.available();
        if (v < 12) {
            return -1;
        }

        if (!inStroke) {
            // Look for a run of high averages (force increase)
            i = v - 1;
            int numHighs = 0;
            // Counts back from the newest smoothed value while values stay at 20 or more, stopping
            // at 12.
            while (i >= 0 && numHighs < 12) {
                if (longWindow.valueAt(i) < 20f) { break; }
                i--;
                numHighs++;
            }

            if (numHighs >= 12) { // High values found
                inStroke = true;
                for (int k = v - 1 - numHighs; k >= 0; k--) {
                    if (longWindow.valueAt(k) < 20f) { break; }
                    numHighs++;
                }

                int count = samples.count();
                if (count > numHighs) {
                    // Smoothed values are matched to samples by position from the newest, so count
                    // 100 and a run of 15 give 84, and the search then covers positions 84 down to
                    // 40.
                    minIndex = count - 1 - numHighs;
                }
                else { minIndex = 0; }
                if (minIndex > 44) {
                    from = minIndex - 44;
                }

                // the lowest positive value before the rise is the new stroke start
                int switchIndex = minIndex;
                for (int j = minIndex; j >= from; j--) {
                    value = samples.currentValue(j);
                    // Zero and negative values are skipped; if nothing qualifies, the sample just
                    // before the run is the start.
                    if (value < minValue && value > 0) {
                        switchIndex = j;
                        minValue = value;
                    }
                }

                return samples.indexAt(switchIndex);
            }
        }
        else {
            // Look for a run of low averages (end of the stroke)
            i = v - 1;
            int numLows = 0;
            // Counts back the newest smoothed values below 20, up to 12.
            while (i >= 0 && numLows < 12) {
                if (longWindow.valueAt(i) >= 20f) { break; }
                i--;
                numLows++;
            }

            if (numLows >= 12) { // Low values found, reversal in stroke
                inStroke = false;
                int count = samples.count();
                int last = count - 1;
                // The low run is extended with raw values below 20, not smoothed ones.
                for (int k = last - numLows; k >= 0; k--) {
                    if (samples.currentValue(k) >= 20f) { break; }
                    numLows++;
                }

                // Example: count 100 and 20 lows give 79, and the forward search then covers
                // positions 79 to 99, at most 44 samples.
                minIndex = last - numLows;
                if (minIndex >= 0) {
                    from = minIndex;
                }
                int end = from + 44;
                if (count >= end) {
                    count = end;
                }

                // Look for the trough in force values after the drop
                for (; from < count; from++) {
                    value = samples.currentValue(from);
                    // Unlike the start search, no positive requirement applies here.
                    if (value < minValue) {
                        minIndex = from;
                        minValue = value;
                    }
                }

                // The trough becomes mark and the weights after it are zeroed.
                clearFrom(samples.indexAt(minIndex));
            }
        }
        return -1;
    }
}
