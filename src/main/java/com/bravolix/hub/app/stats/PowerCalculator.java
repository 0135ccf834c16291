/*
 * Builds on RowingCalculator. For each valid sample it adds the per-sample distance into powerSum
 * and derives total distance, average speed and top speed. After each stroke match and each
 * completed stroke it derives overall and per-side stroke rates from the stroke counts and the
 * times that RowingCalculator keeps.
 */
package com.bravolix.hub.app.stats;

import com.bravolix.hub.app.stroke.CyclingSample;
import com.bravolix.hub.app.stroke.ForceModel;
import com.bravolix.hub.app.stroke.Lap;
import com.bravolix.hub.app.stroke.OutdoorCyclingSample;
import com.bravolix.hub.app.stroke.SpeedCadenceLap;
import com.bravolix.hub.app.stroke.StrokeRateMetrics;
import com.bravolix.hub.app.stroke.SwimSample;
import com.bravolix.hub.app.stroke.Trackpoint;
import com.bravolix.hub.app.stroke.Workout;

/**
 * Adds distance, speed and stroke rate statistics to the stroke calculation
 */
public class PowerCalculator extends RowingCalculator {

    public float powerSum;

    public PowerCalculator(Workout model, ForceModel forceModel) {
        super(model);
    }

    public void reset() {
        super.reset();
        powerSum = 0;
    }

    @Override
    public void calculateStroke(Trackpoint sample0, int scnt) {
        super.calculateStroke(sample0, scnt);

        if (sample0.valid) {
            OutdoorCyclingSample sample = (OutdoorCyclingSample)sample0;

            StrokeRateMetrics summary = (StrokeRateMetrics)model.summary;

            // sample.distance was set by RowingCalculator as speed times duration; e.g. distances
            // 5 and 7 give powerSum 12, distanceTotal 12 and summary.distance 0.012, and with
            // totalDuration 4 an average speed of 3.
            powerSum += sample.distance;
            sample.distanceTotal = powerSum;
            summary.distance = powerSum / 1000;

            summary.speedAvg = ratio(totalDuration, powerSum, 1);

            // updateStatistics() runs only when the top speed rises to a positive value; it is
            // empty here.
            if (summary.speedMax < sample.speed) {
                summary.speedMax = sample.speed;
                if (summary.speedMax > 0)
                    updateStatistics();
            }

        }
    }

    public void applyMatch(CyclingSample sample, SwimSample drive, SwimSample recovery) {
        super.applyMatch(sample, drive, recovery);

        StrokeRateMetrics summary = (StrokeRateMetrics)model.summary;

        float strokes = summary.scntLeft + summary.scntRight;
        // Strokes per minute over the whole session: 30 strokes in totalDuration 60 give 60 / (60
        // / 30) = 30. This runs on every match, including re-matches from updateMatch().
        summary.strokeRateAvg = strokes > 0 ? 60 / (totalDuration / strokes) : 0;
        if (summary.strokeRateMax < sample.cadence)
            summary.strokeRateMax = sample.cadence;
    }

    @Override
    public void onStrokeComplete(SwimSample stats, int scntLeft, boolean drive) {
        super.onStrokeComplete(stats, scntLeft, drive);      // process and refresh stats

        if (stats.valid) {
            // update summary

            StrokeRateMetrics summary = (StrokeRateMetrics)model.summary;

            float strokes;

            // RowingCalculator has already counted this stroke and added its time, so e.g. 10 left
            // strokes over driveTime 20 give 30 per minute.
            if (drive) {
                strokes = summary.scntLeft;
                summary.strokeRateLeftAvg = driveTime > 0 ? 60 / (driveTime / strokes) : 0;
                if (summary.strokeRateLeftMax < stats.strokeRate)
                    summary.strokeRateLeftMax = stats.strokeRate;
            }
            else {
                strokes = summary.scntRight;
                summary.strokeRateRightAvg = recoveryTime > 0 ? 60 / (recoveryTime / strokes) : 0;
                if (summary.strokeRateRightMax < stats.strokeRate)
                    summary.strokeRateRightMax = stats.strokeRate;
            }
        }
    }

    /**
     * Override it and return a Lap subclass instance
     */
    @Override
    public Lap createStroke() {
        return new SpeedCadenceLap();
    }

    public void updateStatistics() {

    }
}
