/*
 * Derives running metrics for each valid RunningSample on top of HeartRateStats. Cadence comes
 * from the sample duration, speed from power by the same cube-root formula as
 * RowingCalculator.toSpeed(), and distance and paces from the speed. Running totals and averages
 * then go to the DistanceSummary.
 */
package com.bravolix.hub.app.stats;

import com.bravolix.hub.app.stroke.DistanceSummary;
import com.bravolix.hub.app.stroke.ForceModel;
import com.bravolix.hub.app.stroke.Lap;
import com.bravolix.hub.app.stroke.RunningSample;
import com.bravolix.hub.app.stroke.SpeedSplitLap;
import com.bravolix.hub.app.stroke.Trackpoint;
import com.bravolix.hub.app.stroke.Workout;

public class SpeedCalculator extends HeartRateStats {

    public float speedSum;

    public SpeedCalculator(Workout model, ForceModel forceModel) {
        super(model);
    }

    public void reset() {
        super.reset();
        speedSum = 0;
    }

    @Override
    public void calculateStroke(Trackpoint sample0, int scnt) {
        super.calculateStroke(sample0, scnt);

        RunningSample sample = (RunningSample)sample0;

        if (sample.valid) {

            sample.cadence = sample.startTime > 0 ? 60 / sample.startTime : 0;
            // Power 22.4 gives speed 2; with startTime 3 that is a distance of 6 and a pace500 of
            // 500 / 2 = 250.
            sample.speed = sample.power > 0 ? (float)(1.0 / Math.pow(2.8 / sample.power, 1 / 3.0)) : 0;
            sample.distance = sample.speed * sample.startTime;
            if (sample.speed > 0) {
                sample.pace200 = 200 / sample.speed;
                sample.pace500 = 500 / sample.speed;
                sample.pace1k = 1000 / sample.speed;
            }

            DistanceSummary summary = (DistanceSummary)this.model.summary;

            // 30 strokes in totalDuration 60 give 30 per minute. This counts with summary.scnt,
            // while sdistAvg below divides by the scnt argument.
            summary.srateAvg = totalDuration > 0 ? 60 / (totalDuration / summary.scnt) : 0;
            if (summary.srateMax < sample.cadence)
                summary.srateMax = sample.cadence;

            // speedSum holds the summed distance; it feeds the running distance total, the
            // per-sample mean distance and the average speed.
            speedSum += sample.distance;
            sample.distanceTotal = speedSum;

            summary.distance = speedSum / 1000;

            summary.sdistAvg = speedSum / scnt;
            if (summary.sdistMax < sample.distance) {
                summary.sdistMax = sample.distance;
            }

            summary.spdAvg = ratio(totalDuration, speedSum, 1);
            // Paces are updated only for positive speeds, so a zero speed keeps the earlier
            // values.
            if (summary.spdAvg > 0) {
                summary.pace200Avg = 200 / summary.spdAvg;
                summary.pace500Avg = 500 / summary.spdAvg;
                summary.pace1kAvg = 1000 / summary.spdAvg;
            }

            if (summary.spdMax < sample.speed) {
                summary.spdMax = sample.speed;
                if (summary.spdMax > 0) {
                    summary.pace200Max = 200 / summary.spdMax;
                    summary.pace500Max = 500 / summary.spdMax;
                    summary.pace1kMax = 1000 / summary.spdMax;
                }
            }

        }
    }

    /**
     * Override it and return a Lap subclass instance
     */
    @Override
    public Lap createStroke() {
        return new SpeedSplitLap();
    }

}
