/*
 * Maps force to speed with a power law and fills the pace50 and pace100 fields by dividing 50 and
 * 100 by speed. This happens for each valid stroke and on the summary, which must be a
 * SprintPaceStats.
 */
package com.bravolix.hub.app.stats;

import com.bravolix.hub.app.stroke.ForceModel;
import com.bravolix.hub.app.stroke.Lap;
import com.bravolix.hub.app.stroke.PaceSplit100Sample;
import com.bravolix.hub.app.stroke.SpeedCadenceLap;
import com.bravolix.hub.app.stroke.SprintPaceStats;
import com.bravolix.hub.app.stroke.Trackpoint;
import com.bravolix.hub.app.stroke.Workout;

public class PowerCurve extends PowerCalculator
{
    public PowerCurve(Workout workout, ForceModel model)
    {
        super(workout, model);
    }

    @Override
    public float toSpeed(float force)
    {
        // Non-positive force gives 0; force 1 gives 0.64368, and force 100 gives about 3.25.
        return (force > 0.0f)
            ? (float) (Math.pow(force, 0.3517) * 0.6436799999999999)
            : 0.0f;
    }

    @Override
    public void calculateStroke(Trackpoint tp, int i)
    {
        super.calculateStroke(tp, i);

        if (tp.valid) {
            // Valid trackpoints must be PaceSplit100Sample instances, or the cast throws.
            final PaceSplit100Sample split = (PaceSplit100Sample) tp;
            if (split.speed > 0.0f) {
                // Speed 2.0 gives pace50 25 and pace100 50; a zero speed leaves the paces
                // unchanged.
                split.pace50  = 50.0f / split.speed;
                split.pace100 = 100.0f / split.speed;
            }

            final SprintPaceStats stats = (SprintPaceStats) model.summary;
            if (stats.speedAvg > 0.0f) {
                stats.pace50Avg  = 50.0f / stats.speedAvg;
                stats.pace100Avg = 100.0f / stats.speedAvg;
            }
        }
    }

    @Override
    public Lap createStroke()
    {
        return new SpeedCadenceLap();
    }

    @Override
    public void updateStatistics()
    {
        final SprintPaceStats stats = (SprintPaceStats) model.summary;
        // The highest speed yields the lowest pace: speedMax 4 gives 12.5 and 25.
        stats.pace50Max  = 50.0f / stats.speedMax;
        stats.pace100Max = 100.0f / stats.speedMax;
    }
}
