/*
 * Splits a TimedSampleTrack into strokes and hands them out as AngleTrack data. findStrokeStart
 * smooths new values through a 6-entry and a 30-entry moving window and flips inStroke when the
 * newest 12 smoothed values all lie at or above 40, or all below it; a rise returns a stroke start
 * and a drop sets mark at the trough. detect stores the first start and the next one at least 50
 * samples later as strokeStart and strokeEnd, and accumulateDistance keeps a running total of
 * scale/100 in states. fillData copies the stroke, or the samples since lastStroke, and moves
 * lastStroke on, then advance turns strokeEnd into the next strokeStart.
 */
package com.bravolix.hub.app.stroke;

import android.util.Pair;
import com.bravolix.hub.util.CircularFloatBuffer;
import com.bravolix.hub.util.MiscUtils;

public class StrokeDetector2 extends StrokeDetector {
    /**
     * The same track as the base class holds, cast to TimedSampleTrack.
     */
    public TimedSampleTrack buffer2;
    CircularFloatBuffer shortWindow; // short moving window of past values
    CircularFloatBuffer longWindow;
    /**
     * Running sum of scale/100, or angPref/100 in addSample, since the current start; its rounded
     * value goes into states.
     */
    public float distance;
    /**
     * Ring index where the next handed-over data begins; fillData has already passed on all
     * samples before it.
     */
    public int lastStroke;
    /**
     * Set when strokeStart begins a stroke still to be handed over, rather than ending a gap
     * before it.
     */
    public boolean inStroke2;

    public StrokeDetector2(RingBuffer track) {
        super(track);
        buffer2 = (TimedSampleTrack) track;
        shortWindow = new CircularFloatBuffer(6);
        longWindow = new CircularFloatBuffer(30);
        reset();
    }

    // a stroke (or a run of samples without one) is handed over; returns
    // whether it is a valid stroke and how many samples remain after it
    @Override
    public Pair<Boolean, Integer> fillData(Object strokeData, boolean finished) {
        AngleTrack stroke = (AngleTrack) strokeData;
        boolean valid = true;
        boolean result = false;
        int remaining;
        // A finished track hands over everything up to the tail, so nothing remains.
        if (finished) {
            // lastStroke equal to strokeStart means the gap before the stroke is already handed
            // over, so the rest is the stroke.
            if (strokeStart != -1 && lastStroke == strokeStart) {
                int length = strokeDistance(strokeStart, buffer2.tail);
                int peak = lengthToMark();
                // Example: 80 samples with a lengthToMark of 30 are usable; 40 samples, or a mark
                // of 0, are not.
                boolean usable = length >= 50 && peak > 0 && length > peak;
                fillStrokeData(stroke, strokeStart, buffer2.tail, length, usable);
                if (usable) {
                    // count is set before hasSustainedForce, which searches only up to it.
                    stroke.count = peak;
                    if (!hasSustainedForce(stroke)) {
                        valid = false;
                    }
                }
                else {
                    valid = false;
                }
                lastStroke = buffer2.tail;
                if (!valid) {
                    MiscUtils.accepts("Invalid stroke duration or force peak: " + length + ", " + peak
                            + (hasSustainedForce(stroke) ? ", valid frc p" : ", invalid frc p"));
                }
                result = valid;
            }
            else {
                // Without a matching start, the leftover samples go out as non-stroke data.
                fillStrokeData(stroke, lastStroke, buffer2.tail, strokeDistance(lastStroke, buffer2.tail), false);
                MiscUtils.accepts("Invalid no stroke start");
                lastStroke = buffer2.tail;
            }
            remaining = 0;
        }
        else if (inStroke2) {
            int end;
            if (strokeEnd != -1) {
                end = strokeEnd;
            }
            else {
                // With no end yet, the stroke is cut 38 samples short of the tail.
                end = buffer2.offset(buffer2.tail, -38);
            }
            int length = strokeDistance(strokeStart, end);
            int peak = lengthToMark();
            boolean usable = length >= 50 && peak > 0 && length > peak;
            fillStrokeData(stroke, strokeStart, end, length, usable);
            if (usable) {
                stroke.count = peak;
                if (hasSustainedForce(stroke)) {
                    result = true;
                }
            }
            lastStroke = end;
            // remaining counts the samples left after the handed-over range.
            remaining = buffer2.distance(end, buffer2.tail);
            if (!result) {
                MiscUtils.accepts("Invalid stroke duration or force peak: " + length + ", " + peak
                        + (hasSustainedForce(stroke) ? ", valid frc p" : ", invalid frc p"));
            }
        }
        else if (strokeStart != -1) {
            // A start found outside a stroke: the gap from lastStroke up to it goes out as
            // non-stroke data, and the stroke follows on a later call.
            fillStrokeData(stroke, lastStroke, strokeStart, strokeDistance(lastStroke, strokeStart), false);
            MiscUtils.accepts("Invalid no stroke start");
            lastStroke = strokeStart;
            remaining = buffer2.distance(strokeStart, buffer2.tail);
        }
        else if (!buffer2.isEmpty()) {
            int end = buffer2.offset(buffer2.tail, -38);
            // Example: 250 samples from lastStroke to 38 short of the tail give a 200-sample chunk
            // and leave 88 samples.
            if (strokeDistance(lastStroke, end) > 200) {
                // too long without a stroke: hand over a fixed chunk
                int limit = buffer2.offset(lastStroke, 200);
                fillStrokeData(stroke, lastStroke, limit, 200, false);
                lastStroke = limit;
                remaining = buffer2.distance(limit, buffer2.tail);
                MiscUtils.accepts("Invalid buffer overrun");
            }
            else {
                remaining = 0;
            }
        }
        else {
            remaining = 0;
        }
        return new Pair<>(result, remaining);
    }

    @Override
    public void reset() {
        super.reset();
        // The null check lets reset run before the constructor has created the windows.
        if (shortWindow != null) {
            shortWindow.reset();
            longWindow.reset();
        }
        distance = 0;
        inStroke2 = false;
        // lastStroke starts at the oldest sample, or 0 before buffer2 is assigned.
        lastStroke = buffer2 != null ? buffer2.head : 0;
    }

    /**
     * Sets mark to the given ring index and zeroes states from there to the tail.
     */
    public void clearFrom(int start) {
        mark = start;
        int length = buffer2.distanceToTail(start);

        for (int i = 0; i < length; i++) {
            buffer2.states[start] = 0;
            start = buffer2.next(start);
        }
    }

    // copy the samples of the given range into the stroke
    public void fillStrokeData(AngleTrack stroke, int startIndex, int endIndex, int count, boolean includes_drive) {
        // count sizes every array, so it must equal the number of samples in the range; count of 0
        // or less leaves the stroke's arrays as they were.
        if (count > 0) {
            stroke.frc = new float[count];
            stroke.ids = new short[count];
            stroke.flags = new short[count];
            stroke.kinds = new short[count];
            stroke.levels = new short[count];
            stroke.angles = new short[count];
            stroke.extraIds = new short[count];

            // The track arrays land in differently named fields: values become frc, types ids, ids
            // flags, flags kinds, states angles and kinds extraIds.
            buffer2.copyRange(buffer2.values, stroke.frc, startIndex, endIndex);
            buffer2.copyRange(buffer2.types, stroke.ids, startIndex, endIndex);
            buffer2.copyRange(buffer2.ids, stroke.flags, startIndex, endIndex);
            buffer2.copyRange(buffer2.flags, stroke.kinds, startIndex, endIndex);
            buffer2.copyRange(buffer2.levels, stroke.levels, startIndex, endIndex);
            buffer2.copyRange(buffer2.states, stroke.angles, startIndex, endIndex);

            buffer2.copyRange(buffer2.kinds, stroke.extraIds, startIndex, endIndex);

        }
    }

    // one call for each new sample
    public void addSample(short kind, short level, short flags, short velocity, float value, float angPref, short angle) {
        if (inStroke) {
            // i is the tail before add, which the states write below treats as the new sample's
            // slot.
            int i = buffer2.tail;
            buffer2.add(kind, level, flags, velocity, value, angPref, angle);
            // Example: distance 4.0 and angPref 150 give 5.5, stored as 6.
            distance += angPref / 100f;
            buffer2.states[i] = (short)Math.round(distance);
        }
        else {
            buffer2.add(kind, level, flags, velocity, value, angPref, angle);
        }
    }

    /**
     * Returns true when 12 frc values in a row are 40 or more, the run starting before count - 12.
     */
    public boolean hasSustainedForce(AngleTrack stroke) {
        int maxDistance = stroke.count - 12;
        boolean foundCandidate = false,
                validCandidate;
        // we have a stroke, but do we also have valid force to save it?
        for (int j = 0; !foundCandidate && j < maxDistance; j++) {
            if (stroke.frc[j] >= 40) { // potential stroke force start point
                validCandidate = true;

                for (int k = 1; k < 12; k++) {
                    if (stroke.frc[j + k] < 40) { // no, try next stroke force start point
                        validCandidate = false;
                        // j jumps to the failing sample and the loop's j++ resumes after it, so a
                        // candidate at 3 failing at 7 resumes at 8.
                        j += k;
                        break;
                    }
                }
                if (validCandidate) {
                    foundCandidate = true;
                }
            }
        }
        return foundCandidate;
    }

    @Override
    public boolean detect(boolean inputActive) {
        if (inputActive) {
            // While input is active it only reports whether samples are pending since lastStroke.
            return strokeDistance(lastStroke, buffer2.tail) > 0;
        }

        if (strokeStart == -1) {
            strokeStart = findStrokeStart();
            if (strokeStart == -1) {
                // True means the buffer is nearly full: capacity 300 with 260 pending gives 300 -
                // 260 - 38 = 2, below 3.
                return buffer2.capacity - strokeDistance(lastStroke, buffer2.tail) - 38 < 3;
            }
            else {
                accumulateDistance(true);
                // A start at the oldest sample has no gap before it; otherwise true asks for the
                // gap to be handed over first.
                inStroke2 = strokeStart == buffer2.head;
                return !inStroke2;
            }
        }

        if (strokeEnd == -1) {
            strokeEnd = findStrokeStart();
            if (strokeEnd != -1) {
                int length = buffer2.distance(strokeStart, strokeEnd);
                // A next start under 50 samples away is dropped, though true is still returned.
                if (length >= 50) {
                    accumulateDistance(false);
                }
                else {
                    strokeEnd = -1;
                }
                return true;
            }
            else {
                return buffer2.capacity - strokeDistance(lastStroke, buffer2.tail) - 38 < 3;
            }
        }
        return false;
    }

    /**
     * i counts samples forward from strokeStart around the ring.
     */
    public float getValueAt(int i) {
        int index = buffer2.offset(strokeStart, i);
        return buffer2.values[index];
    }

    /**
     * Example: scales 150 and 250 from the chosen index give distance 1.5 and 4.0, stored as 2 and
     * 4; an index of -1 returns with distance 0.
     */
    public void accumulateDistance(boolean includeHistory) {
        int index;
        distance = 0;
        if (includeHistory) {
            index = strokeStart;
        }
        else {
            index = strokeEnd;
        }
        if (index == -1) {
            return;
        }

        // These values are kept for each sample, to avoid having to iterate
        // the track counting values at stroke finish time
        int length = buffer2.distanceToTail(index);
        for (int i = 0; i < length; i++) {
            distance += buffer2.scales[index] / 100f;
            buffer2.states[index] = (short)Math.round(distance);
            index = buffer2.next(index);
        }
    }

    public short getCumulativeAt(int i) {
        int index = buffer2.offset(strokeStart, i);
        return buffer2.states[index];
    }

    @Override
    public void advance() {
        if (inStroke2) {
            // After a stroke is handed over its end becomes the next start; after a gap,
            // strokeStart is kept and now begins the stroke.
            strokeStart = strokeEnd;
        }

        // If strokeEnd was -1 this leaves no start and inStroke2 false.
        inStroke2 = strokeStart != -1;
        MiscUtils.accepts(inStroke2 ? "valid stroke start" : "invalid stroke start");
        strokeEnd = -1;
        mark = -1;
    }

    /**
     * Pushes the samples added since cursor through both windows and returns a start's ring index,
     * or -1; only the switch into a stroke returns a start.
     */
    public int findStrokeStart() {
        float total, v;
        int
                p,
                availableShort,
                from = 0,
                n = sampleCount();

        // smooth the new samples: the short moving average feeds the long window
        for (int j = 0; j < n; j++) {
            shortWindow.push(buffer2.valueAt(cursor, j));
            availableShort = shortWindow.available();
            for (total = 0, v = 0f, p = 0; p < availableShort; p++) {
                total += shortWindow.valueAt(p);
            }
            if (availableShort > 0) {
                v = total / availableShort;
            }
            longWindow.push(v);
        }

        // Moving cursor to the tail keeps the next call from pushing these samples twice.
        cursor = buffer2.tail;
        p = longWindow.available();
        if (p < 12) {
            return -1;
        }

        // Only values below 41 can be chosen in either search.
        float localMin = 41f;

        if (!inStroke) {
            int y = p - 1,
                    n1 = y,
                    numHighs = 0;
            // count the latest run of high averages
            while (y >= 0 && numHighs < 12) {
                if (longWindow.valueAt(y) < 40f) break;
                y--;
                numHighs++;
            }
            if (numHighs >= 12) {
                inStroke = true;
                for (int k = n1 - numHighs; k >= 0; k--) {
                    if (longWindow.valueAt(k) < 40f) break;
                    numHighs++;
                }

                int count = buffer2.count();
                int k;
                if (count > numHighs) {
                    // Smoothed values are matched to samples by position from the newest, so count
                    // 100 and a run of 15 give 84, searched down to 40.
                    k = count - 1 - numHighs;
                }
                else {
                    k = 0;
                }
                if (k > 44) {
                    from = k - 44;
                }

                // the lowest positive value before the rise marks the stroke start
                int startOfStroke = k;
                for (; k >= from; k--) {
                    v = buffer2.currentValue(k);
                    // Zero and negative values are skipped; if none qualifies, the sample before
                    // the run is the start.
                    if (v < localMin && v > 0f) {
                        startOfStroke = k;
                        localMin = v;
                    }
                }
                return buffer2.indexAt(startOfStroke);
            }
        }
        else {
            int y = p - 1,
                    numLows = 0;
            // count the latest run of low averages
            while (y >= 0 && numLows < 12) {
                if (longWindow.valueAt(y) >= 40f) break;
                y--;
                numLows++;
            }
            if (numLows >= 12) {
                inStroke = false;
                int count = buffer2.count();
                int last = count - 1;
                for (int k = last - numLows; k >= 0; k--) {
                    // The low run is extended with raw values below 40, not smoothed ones.
                    if (buffer2.currentValue(k) >= 40f) break;
                    numLows++;
                }

                // Example: count 100 and 20 lows give 79, and the forward search covers positions
                // 79 to 99, at most 44 samples.
                int startOfStroke = last - numLows;
                if (startOfStroke >= 0) {
                    from = startOfStroke;
                }
                int end = from + 44;
                if (count >= end) {
                    count = end;
                }

                // the lowest value after the drop marks where the next stroke begins
                for (; from < count; from++) {
                    v = buffer2.currentValue(from);
                    if (v < localMin) {
                        startOfStroke = from;
                        localMin = v;
                    }
                }

                // The trough becomes mark and states after it are zeroed; no start is returned
                // here.
                clearFrom(buffer2.indexAt(startOfStroke));
            }
        }

        return -1;
    }
}
