/*
 * Turns cycle samples and completed drive and recovery strokes into power, speed, force and stroke
 * statistics on the workout's PowerSummary. calculateStroke() handles each new cycle sample: its
 * duration from the signal length, power from both sides' force, then energy, speed, distance,
 * duration-weighted heart-rate and power averages, and a match with the latest strokes.
 * onStrokeComplete() handles each finished stroke: rate, force, length, power and the per-side
 * summary. It then re-matches the latest cycle, so a cycle seen before its strokes finished gets
 * its cadence and balance filled in.
 */
package com.bravolix.hub.app.stats;

import com.bravolix.hub.app.AppUtils;
import com.bravolix.hub.app.stroke.ActiveRangeDetector;
import com.bravolix.hub.app.stroke.CyclingSample;
import com.bravolix.hub.app.stroke.Lap;
import com.bravolix.hub.app.stroke.PowerSummary;
import com.bravolix.hub.app.stroke.SampleList;
import com.bravolix.hub.app.stroke.StrokeCadenceLap;
import com.bravolix.hub.app.stroke.StrokeSet;
import com.bravolix.hub.app.stroke.SwimSample;
import com.bravolix.hub.app.stroke.Trackpoint;
import com.bravolix.hub.app.stroke.Workout;

/**
 * Calculates statistics from drive and recovery strokes
 */
public class RowingCalculator extends StrokeCalculator {

    /**
     * Per-side running sums: the Work fields hold force times stroke time and the Distance fields
     * power times stroke time, for time-weighted averages.
     */
    public float driveWork, recoveryWork;
    public float driveDistance, recoveryDistance;
    public float driveStrokeSum, recoveryStrokeSum;
    public float workSum, timeSum;

    public ActiveRangeDetector stroke = new ActiveRangeDetector();
    public float strokeTimeSum;
    /**
     * cumulativeDuration sums pwrBal values and driveStrokes counts them; their quotient is
     * pwrBalAvg.
     */
    public float cumulativeDuration;
    public int driveStrokes;

    /**
     * Snapshot of driveCount + recoveryCount taken by onStop(); attachSample() counts lap strokes
     * from it.
     */
    public int totalStrokes;

    /**
     * Speed is the cube root of power / 2.8: power 22.4 gives 2.8 / 22.4 = 0.125, whose cube root
     * is 0.5, so speed is 2; zero or negative power gives 0.
     */
    public float toSpeed(float power) {
        return power > 0 ? (float)(1.0 / Math.pow(2.8 / power, 1 / 3.0)) : 0;
    }


    /**
     * Returns the integral of data over the timestamps axis divided by duration. Each step adds
     * data[i] times the gap to the next timestamp, skipping steps that do not increase, and a last
     * term adds data[cnt] times the final gap again. E.g. data {2,4,6}, timestamps {0,1,3} and
     * duration 3 give (2 + 8 + 12) / 3 = 7.33. timestamps must be at least as long as data; fewer
     * than two entries or a duration <= 0 give 0.
     */
    public float integrate(float data[], float timestamps[], float duration) {
        float r = 0;
        if (duration > 0) {
            int cnt = data.length - 1;
            if (cnt > 0) {
                float prev = timestamps[0];
                float tmp;
                for (int i = 0; i < cnt; i++) {
                    tmp = timestamps[i + 1];
                    if (tmp > prev)
                        r += data[i] * (tmp - prev);
                    prev = tmp;
                }
                if (prev > timestamps[cnt - 1])
                    r += data[cnt] * (prev - timestamps[cnt - 1]);
            }
            r /= duration;
        }
        return r;
    }

    /**
     * @param regionEnd Only samples before this index are integrated
     */
    public float integrateUpTo(float data[], float timestamps[], float duration, int regionEnd) {
        float r = 0;
        if (duration > 0) {
            // Unlike integrate(), the steps stop at regionEnd, decreasing timestamps are not
            // skipped and there is no last term; e.g. data {2,4,6}, timestamps {0,1,3} and
            // regionEnd 1 give 2 / duration.
            int cnt = data.length - 1;
            if (cnt > regionEnd)
                cnt = regionEnd;
            if (cnt > 0) {
                float prev = timestamps[0], tmp;
                for (int i = 0; i < cnt; i++) {
                    tmp = timestamps[i + 1];
                    r += data[i] * (tmp - prev);
                    prev = tmp;
                }
            }
            r /= duration;
        }
        return r;
    }

    public void reset() {
        super.reset();

        // reset() first runs from the StrokeCalculator constructor, before this class's field
        // initializers, when stroke is still null; the initializer then supplies a new detector.
        if (stroke != null)
            stroke.reset();

        driveWork = recoveryWork = 0;
        driveDistance = recoveryDistance = 0;
        driveStrokeSum = recoveryStrokeSum = 0;
        workSum = timeSum = 0;

        strokeTimeSum = 0;
        cumulativeDuration = 0;
        driveStrokes = 0;

        totalStrokes = 0;
    }

    public RowingCalculator(Workout model) {
        super(model);
    }

    public void attachSample(Lap stroke, Trackpoint sample) {
        // e.g. driveCount 12 and recoveryCount 11 after a snapshot of 20 give 3. The lap must be a
        // StrokeCadenceLap or the cast fails.
        int s = driveCount + recoveryCount;
        ((StrokeCadenceLap)stroke).strokeCount = s > totalStrokes ? (s - totalStrokes) : 0;    // strokes counted since the last onStop()
        super.attachSample(stroke, sample);
    }

    public void calculateStroke(Trackpoint sample0, int scnt) {
        super.calculateStroke(sample0, scnt);

        CyclingSample sample = (CyclingSample)sample0;

        // calc top-level data

        sample.startTime = sample.signal.frcLeft.length / 100.0f;
        // Must follow the startTime assignment, because it adds startTime to totalDuration; 250
        // left-force entries give 2.5.
        accumulateDistance(sample);

        // integrated power (accumulated over force/time)
        sample.power = integrate(sample.signal.frcLeft, sample.signal.distLeft, sample.startTime);
        // distLeft and distRight serve as the integration axis and startTime as the divisor, and
        // the two sides' results are added.
        sample.power += integrate(sample.signal.frcRight, sample.signal.distRight, sample.startTime);     // both sides summed
        sample.calories = calcEnergy(sample.power, sample.startTime);

        sample.speed = toSpeed(sample.power);

        sample.distance = sample.speed * sample.startTime;

        // accumulate data for stroke summary

        PowerSummary summary = (PowerSummary)model.summary;

        // Storing scnt here is what makes processNewSample() skip this item on later calls, since
        // it proceeds only while summary.scnt is below the item count.
        summary.scnt = scnt;

        if (AppUtils.DeviceEnvironment.isValidCadence(sample.heartRate)) {
            // hrAvg is weighted by duration: 120 for 2 and 150 for 1 give (240 + 150) / 3 = 130.
            workSum += sample.heartRate * sample.startTime;
            timeSum += sample.startTime;

            summary.hrAvg = ratio(timeSum, workSum, 1);

            if (summary.hrMax < sample.heartRate)
                summary.hrMax = sample.heartRate;
        }

        summary.cal += sample.calories;

        strokeTimeSum += sample.power * sample.startTime;
        // pwrAvg divides the summed power times duration by totalDuration, which counts every
        // valid sample.
        summary.pwrAvg = ratio(totalDuration, strokeTimeSum, 1);
        if (summary.pwrMax < sample.power)
            summary.pwrMax = sample.power;

        // average the power balance of the previous sample
        if (scnt > 1) {
            // The previous sample is used because the current one gets its pwrBal only in
            // matchStrokes() below, and updateMatch() can still change it later.
            CyclingSample prev = (CyclingSample)model.currentSplit.get(scnt - 2);
            if (prev.hasCombo()) {
                cumulativeDuration += prev.pwrBal;
                driveStrokes++;
                summary.pwrBalAvg = cumulativeDuration / driveStrokes;
            }
        }

        matchStrokes(sample);
    }

    public void matchStrokes(CyclingSample sample0) {
        SwimSample drive = findStroke(sample0, true);
        SwimSample recovery = findStroke(sample0, false);

        applyMatch(sample0, drive, recovery);
    }

    public void applyMatch(CyclingSample sample, SwimSample drive, SwimSample recovery) {
        // With both strokes, cadence is their sum and pwrBal is the drive share, e.g. powers 60
        // and 40 give 60. Drive only gives 100 with only comboLeft set. Recovery only gives 0,
        // with comboRight set by the shared last line. With neither stroke, everything is cleared.
        if (drive == null || recovery == null) {
            if (drive != null) {
                sample.cadence = drive.strokeRate;
                sample.pwrBal = 100;
                sample.comboLeft = true;
                sample.comboRight = false;
                return;
            }
            else if (recovery == null) {
                sample.cadence = 0;
                sample.pwrBal = 0;
                sample.comboLeft = false;
                sample.comboRight = false;
                return;
            }
            else {
                sample.cadence = recovery.strokeRate;
                sample.pwrBal = 0;
                sample.comboLeft = false;
            }
        }
        else {
            sample.cadence = drive.strokeRate + recovery.strokeRate;

            float total = drive.power + recovery.power;
            sample.pwrBal = total > 0 ? (drive.power / total) * 100 : 0;
            sample.comboLeft = true;
        }
        sample.comboRight = true;
    }

    @Override
    public void onStrokeComplete(SwimSample stats, int scntLeft, boolean drive0) {
        super.onStrokeComplete(stats, scntLeft, drive0);

        stats.startTime = stats.signal.frequencyResponse.length / 100.0f;
        // Must run before the averages below, which divide by driveTime or recoveryTime; e.g. 150
        // entries give 1.5, so strokeRate is 40.
        accumulateStroke(stats, drive0);

        if (stats.valid) {
            stats.strokeRate = stats.startTime > 0 ? (60 / stats.startTime) : 0;
            // The detector is shared across strokes and reset before averageRange(); its
            // startIndex and endIndex are then read for the side's force model.
            stroke.reset();
            stats.force = stroke.averageRange(stats.signal.frequencyResponse, 0, stats.signal.frequencyResponse.length);
            // Stroke length is the largest positive distortion minus the lowest value under 2.5
            // before it. E.g. {1.0, 0.5, 3.0, 2.0} gives 3.0 - 0.5 = 2.5. A peak at index 0, or no
            // value under 2.5 before the peak, gives 0.
            int maxAngleIx = indexOfMax(stats.signal.distortion);
            float minAngleValue;
            if (maxAngleIx >= 0)
                minAngleValue = minValue(stats.signal.distortion, maxAngleIx);
            else
                minAngleValue = -1;
            (drive0 ? model.forceStrokeLeft : model.forceStrokeRight).accumulate(stats.signal.frequencyResponse, stats.signal.distortion, stroke.startIndex, stroke.endIndex, maxAngleIx);
            stats.strokeLength = (maxAngleIx != -1 && minAngleValue != -1) ? stats.signal.distortion[maxAngleIx] - minAngleValue : 0;
            // Power integrates the response over the distortion axis, only up to signal.active.
            stats.power = integrateUpTo(stats.signal.frequencyResponse, stats.signal.distortion, stats.startTime, stats.signal.active);

            // accumulate stroke summary data

            PowerSummary summary = (PowerSummary)model.summary;

            if (drive0) {       // drive
                // The side counters rise only for strokes that are still valid after
                // recalculation, so scntLeft and scntRight count just those strokes.
                driveCount++;
                summary.scntLeft = driveCount;

                driveWork += stats.force * stats.startTime;
                summary.frcLeftAvg = ratio(driveTime, driveWork, 1);
                if (summary.frcLeftMax < stats.force) {
                    summary.frcLeftMax = stats.force;
                }

                driveDistance += stats.power * stats.startTime;
                summary.pwrLeftAvg = ratio(driveTime, driveDistance, 1);

                if (summary.pwrLeftMax < stats.power)
                    summary.pwrLeftMax = stats.power;

                // Force and power averages are weighted by stroke time, but stroke length is a
                // plain mean over the side's stroke count.
                driveStrokeSum += stats.strokeLength;
                summary.strLenLeftAvg = driveStrokeSum / summary.scntLeft;

                if (summary.strLenLeftMax < stats.strokeLength)
                    summary.strLenLeftMax = stats.strokeLength;
            }
            else {              // recovery
                recoveryCount++;
                summary.scntRight = recoveryCount;

                recoveryWork += stats.force * stats.startTime;
                summary.frcRightAvg = ratio(recoveryTime, recoveryWork, 1);
                if (summary.frcRightMax < stats.force) {
                    summary.frcRightMax = stats.force;
                }

                recoveryDistance += stats.power * stats.startTime;
                summary.pwrRightAvg = ratio(recoveryTime, recoveryDistance, 1);

                if (summary.pwrRightMax < stats.power)
                    summary.pwrRightMax = stats.power;

                recoveryStrokeSum += stats.strokeLength;
                summary.strLenRightAvg = recoveryStrokeSum / summary.scntRight;

                if (summary.strLenRightMax < stats.strokeLength)
                    summary.strLenRightMax = stats.strokeLength;
            }

            updateMatch(stats, drive0);
        }

    }

    public CyclingSample findMatchingCycle(SwimSample stroke) {
        if (model.currentSplit != null && model.currentSplit.items.size() > 0) {
            int i = model.currentSplit.items.size() - 1;
            CyclingSample latestCycle = (CyclingSample)model.currentSplit.get(i);
            // Returns null when the split is empty or when the newest cycle does not overlap the
            // stroke; older cycles are never revisited.
            if (latestCycle.overlapsInterval(stroke))
                return latestCycle;
        }
        return null;
    }

    public SwimSample findStroke(Trackpoint cycle, boolean drive) {
        if (model.currentSplit != null) {
            StrokeSet stickySplit = (StrokeSet)model.currentSplit;

            SampleList items = drive ? stickySplit.leftSummary : stickySplit.rightSummary;

            int i = items.size();
            if (i > 0) {
                i--;
                SwimSample item = (SwimSample)items.get(i);

                // Only the newest stroke of that side is tried, with a range from getDuration() to
                // endTime + 2.
                if (cycle.overlapsRange(item.getDuration(), item.endTime + 2))
                    return item;
            }
        }
        return null;
    }

    public void updateMatch(SwimSample stroke, boolean drive) {
        CyclingSample cycle = findMatchingCycle(stroke);
        if (cycle != null) {                                // only the latest cycle sample is matched
            SwimSample other = findStroke(cycle, !drive);
            if (drive)
                applyMatch(cycle, stroke, other);
            else
                applyMatch(cycle, other, stroke);
        }
    }

    @Override
    public void onStop() {
        // attachSample() counts a lap's strokes from this snapshot onward.
        totalStrokes = driveCount + recoveryCount;
    }

    @Override
    public void onUpdate() {
        if (model.currentSplit != null) {
            PowerSummary summary = (PowerSummary)model.summary;

            int scnt = model.currentSplit.items.size();
            // Unlike calculateStroke(), this adds the pwrBal of the newest item rather than the
            // one before it.
            if (scnt > 1) {
                CyclingSample prev = (CyclingSample)model.currentSplit.get(scnt - 1);
                if (prev.hasCombo()) {
                    cumulativeDuration += prev.pwrBal;
                    driveStrokes++;
                    summary.pwrBalAvg = cumulativeDuration / driveStrokes;
                }
            }
        }
    }

    public Lap createStroke() {
        return new StrokeCadenceLap();
    }
}
