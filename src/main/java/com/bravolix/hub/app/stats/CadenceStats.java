/*
 * Adds cadence to the per-stroke statistics that HeartRateStats computes. Repetitions per minute
 * come from each valid stroke's duration and feed the summary's average and maximum, and the laps
 * it creates are PlainLap instances.
 */
package com.bravolix.hub.app.stats;

import com.bravolix.hub.app.stroke.ForceModel;
import com.bravolix.hub.app.stroke.Lap;
import com.bravolix.hub.app.stroke.PlainLap;
import com.bravolix.hub.app.stroke.RepSummary;
import com.bravolix.hub.app.stroke.RepetitionSample;
import com.bravolix.hub.app.stroke.Trackpoint;
import com.bravolix.hub.app.stroke.Workout;

public class CadenceStats extends HeartRateStats
{
    public CadenceStats(Workout workout, ForceModel model)
    {
        super(workout);
    }

    @Override
    public void calculateStroke(Trackpoint s, int strokeNo)
    {
        super.calculateStroke(s, strokeNo);
        if (s.valid)
        {
            // 1. Set cadence
            RepetitionSample rs = (RepetitionSample)s;
            // A 1.5 s stroke gives 60 / 1.5 = 40 per minute; a zero duration yields 0 instead of
            // dividing.
            rs.reps = (rs.startTime > 0) ? 60f / rs.startTime : 0;

            // 2. Average and maximum cadence in summary
            RepSummary summary = (RepSummary)model.summary;
            // This runs after the superclass has counted the current stroke into scnt, so 20
            // strokes over 30 s give 60 / 1.5 = 40.
            summary.repsAvg = (totalDuration > 0) ? 60f / (totalDuration / summary.scnt) : 0;
            if (summary.repsMax < rs.reps)
                summary.repsMax = rs.reps;
        }
    }

    @Override
    public Lap createStroke()
    {
        return new PlainLap();
    }
}
