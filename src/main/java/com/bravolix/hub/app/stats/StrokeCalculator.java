/*
 * Runs the per-sample and per-stroke pipeline on a Workout. processNewSample() takes the newest
 * item of the current split once and runs calculateStroke(). It opens a new lap from
 * createStroke() when there is none or the sample is a rest stroke, then adds the sample to the
 * last lap. processLatestStroke() takes the newest left or right stroke, recalculates it through
 * onStrokeComplete() when its signal is valid, and passes it to the last lap. The constructor
 * calls reset() before subclass field initializers run.
 */
package com.bravolix.hub.app.stats;

import com.bravolix.hub.app.stroke.Lap;
import com.bravolix.hub.app.stroke.StrokeSet;
import com.bravolix.hub.app.stroke.SwimSample;
import com.bravolix.hub.app.stroke.Trackpoint;
import com.bravolix.hub.app.stroke.Workout;
import com.bravolix.hub.util.MiscUtils;

import java.util.ArrayList;

/**
 * Base class that collects stroke data and calculates statistics
 */
public class StrokeCalculator {
    public Workout model;

    /**
     * -1 until a sample with a valid signal has been processed; after that it is the index of that
     * sample.
     */
    public int strokeIndex;

    public int strokeCount, driveCount, recoveryCount;

    public float totalDuration;
    /**
     * Sums of valid stroke durations per side, kept by accumulateStroke().
     */
    public float driveTime, recoveryTime;


    public StrokeCalculator(Workout model) {
        this.model = model;
        reset();
    }

    public static float ratio (float cnt, float part, float factor) {
        // e.g. ratio(4, 12, 1) = 3; a zero or negative cnt gives 0 instead of a division.
        return cnt > 0 ? (part * factor) / cnt : 0;
    }

    public static float calcEnergy(float watts, float duration) {
        // e.g. 100 watts over a duration of 3600 give (344.16 + 300) * 3600 / 3600 = 644.16.
        return (watts * 4 * 0.8604f + 300) * duration / 3600f;
    }

    // find lowest value below 2.5 in the first count entries, -1 if none
    public static float minValue(float[] v, int count) {
        // Starting at 2.5 means only smaller entries count; e.g. {3, 1.2, 0.4} with count 3 gives
        // 0.4. count must not exceed v.length.
        float m = 2.5f;
        boolean zero = true;
        for (int i = 0; i < count; i++) {
            if (m > v[i]) {
                m = v[i];
                zero = false;
            }
        }
        return zero ? -1 : m;
    }

    public static int indexOfMax(float[] data) {
        return indexOfMaxRange(data, 0, -1);
    }

    /**
     * Returns -1 if no value is above zero
     */
    public static int indexOfMaxRange(float[] data, int offset, int count) {
        // max starts at 0, so zero and negative entries are never chosen, and the first of equal
        // maxima wins. A negative count scans to the end; e.g. {0, 3, 5, 5} gives 2.
        float max = 0;
        int ix = -1;
        if (count >= 0)
            count += offset;
        else
            count = data.length;
        for (int i = offset; i < count; i++) {
            if (max < data[i]) {
                max = data[i];
                ix = i;
            }
        }
        return ix;
    }


    public static int indexOfMaxShort(short[] data) {
        // Same search over a whole short array, ignoring values that are not above 0.
        short max = 0;
        int ix = -1;
        for (int i = 0; i < data.length; i++) {
            if (max < data[i]) {
                max = data[i];
                ix = i;
            }
        }
        return ix;
    }

    // find lowest value below 150 in the first count entries, -1 if none
    public static int minShortValue(short[] v, int count) {
        // Same as minValue, but with a threshold of 150 and short values.
        short m = 150;
        boolean zero = true;
        for (int i = 0; i < count; i++) {
            if (m > v[i]) {
                m = v[i];
                zero = false;
            }
        }
        return zero ? -1 : (int)m;
    }


    public void reset() {
        strokeIndex = -1;

        strokeCount = driveCount = recoveryCount = 0;
        totalDuration = 0;
        driveTime = recoveryTime = 0;
    }


    public void attachStroke(Lap newStroke) {
    }

    public void attachSample(Lap stroke, Trackpoint sample) {
        stroke.accumulate(sample);
    }

    /**
     * Passes the stroke statistics to the lap
     */
    public void attachStrokeRecord(Lap stroke, SwimSample stats) {
        stroke.onStroke(stats);
    }

    public void accumulateDistance(Trackpoint sample) {
        if (sample.valid) {
            // Only valid samples add their duration, so every average taken over totalDuration
            // leaves invalid ones out.
            totalDuration += sample.startTime;
        }
    }

    // implement in subclass
    public void calculateStroke(Trackpoint sample, int scnt) {
        MiscUtils.accepts(String.valueOf(scnt) + " calculateStroke");
    }

    public void accumulateStroke(SwimSample stats, boolean drive) {
        if (stats.valid) {
            if (drive)
                driveTime += stats.startTime;
            else
                recoveryTime += stats.startTime;
        }
    }

    public void onStrokeComplete(SwimSample stats, int scntLeft, boolean drive) {
    }

    /**
     * Called when new stroke info has arrived
     *
     * @param drive Stroke type: true=drive/left, false=recovery/right
     */
    public void processLatestStroke(boolean drive) {
        // grab latest completed stroke data
        if (model.currentSplit != null) {
            StrokeSet stickySplit = (StrokeSet)model.currentSplit;

            ArrayList<SwimSample> strokes = drive ? stickySplit.leftStrokes : stickySplit.rightStrokes;

            int scnt = strokes.size();
            if (scnt > 0) {
                SwimSample stats = strokes.get(scnt - 1);
                // Recalculation comes first so the lap receives the updated stats. A stroke whose
                // stats stay invalid, or that arrives before any lap exists, is not passed to a
                // lap.
                if (stats.getSignal().isValid()) {
                    onStrokeComplete(stats, scnt, drive);                    // recalculate stroke
                }
                if (stats.valid) {
                    if (model.laps.size() > 0)
                        attachStrokeRecord((Lap) model.laps.get(model.laps.size() - 1), stats);
                }
            }
        }
    }


    /**
     * Override it and return a Lap subclass instance
     */
    public Lap createStroke() {
        return null;
    }


    public void onUpdate() {
    }
    public void onReset() {
    }
    public void onStop() {
    }

    /**
     * Processes the latest sample of the current split
     */
    public void processNewSample() {
        if (model.currentSplit != null) {
            int scnt = model.currentSplit.items.size();
            // summary.scnt below scnt means the newest item has not been handled yet. summary.time
            // is updated even when that item's signal is invalid, and then nothing else runs.
            if (scnt > 0 && model.summary.scnt < scnt) {
                Trackpoint sample = model.currentSplit.get(scnt - 1);

                model.summary.time = sample.endTime;

                if (sample.getSignal().isValid()) {
                    strokeIndex = scnt - 1;
                    calculateStroke(sample, scnt);
                    // calculateStroke() runs before the new lap is created, and the sample is then
                    // added to that lap, so a rest stroke starts the lap it belongs to.
                    if (model.laps.size() == 0 || sample.restStroke) {
                        Lap nextStroke = createStroke();
                        attachStroke(nextStroke);
                        model.laps.add(nextStroke);
                    }
                    attachSample((Lap) model.laps.get(model.laps.size() - 1), sample);
                }
            }
        }
    }

}
