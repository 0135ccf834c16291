/*
 * Adds repetition rates to RowingCalculator. applyMatch combines left and right stroke counts into
 * the overall rate, and onStrokeComplete computes per-side averages and maxima, with oneLap
 * selecting the left side.
 */
package com.bravolix.hub.app.stats;

import com.bravolix.hub.app.stroke.CyclingSample;
import com.bravolix.hub.app.stroke.ForceModel;
import com.bravolix.hub.app.stroke.RepMetrics;
import com.bravolix.hub.app.stroke.SwimSample;
import com.bravolix.hub.app.stroke.Workout;

public class PaceLapStats extends RowingCalculator
{
    public PaceLapStats(Workout workout, ForceModel model)
    {
        super(workout);
    }

    @Override
    public void applyMatch(CyclingSample currSample, SwimSample lastSample, SwimSample firstSample)
    {
        super.applyMatch(currSample, lastSample, firstSample);

        RepMetrics summary = (RepMetrics)model.summary;
        float totalReps = summary.scntLeft + summary.scntRight;
        // With 20 left and 20 right strokes over 60 s this gives 60 / (60 / 40) = 40 per minute.
        summary.repsAvg = (totalReps > 0) ? 60f / (totalDuration / totalReps) : 0;
        if (summary.repsMax < currSample.cadence)
            summary.repsMax = currSample.cadence;
    }

    @Override
    public void onStrokeComplete(SwimSample s, int strokeNo, boolean oneLap)
    {
        super.onStrokeComplete(s, strokeNo, oneLap);
        if (s.valid)
        {
            // Rep rate average and maximum for the left or the right side
            RepMetrics summary = (RepMetrics)model.summary;
            if (oneLap)
            {
                // driveTime serves as the left-side time total, so 30 s over 15 left strokes gives
                // 60 / 2 = 30 per minute; recoveryTime plays the same role for the right side.
                summary.repsLeftAvg = (driveTime > 0) ? 60f / (driveTime / summary.scntLeft) : 0;
                if (summary.repsLeftMax < s.strokeRate)
                    summary.repsLeftMax = s.strokeRate;
            }
            else
            {
                summary.repsRightAvg = (recoveryTime > 0) ? 60f / (recoveryTime / summary.scntRight) : 0;
                if (summary.repsRightMax < s.strokeRate)
                    summary.repsRightMax = s.strokeRate;
            }
        }
    }
}
