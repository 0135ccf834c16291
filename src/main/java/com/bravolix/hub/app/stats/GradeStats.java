/*
 * Adds split times over 200 m, 500 m and 1 km to the PowerCalculator results. Each valid stroke
 * gets splits from its speed and the summary from average speed, and updateStatistics derives the
 * best splits from the maximum speed.
 */
package com.bravolix.hub.app.stats;

import com.bravolix.hub.app.stroke.ForceModel;
import com.bravolix.hub.app.stroke.PaceSplitSample;
import com.bravolix.hub.app.stroke.PaceMetrics;
import com.bravolix.hub.app.stroke.Trackpoint;
import com.bravolix.hub.app.stroke.Workout;

public class GradeStats extends PowerCalculator
{
    public GradeStats(Workout workout, ForceModel model)
    {
        super(workout, model);
    }

    @Override
    public void calculateStroke(Trackpoint s, int strokeNo)
    {
        super.calculateStroke(s, strokeNo);
        if (s.valid)
        {
            // 1. Set pace for current stroke
            PaceSplitSample rs = (PaceSplitSample)s;
            if (rs.speed > 0)
            {
                // At 5 m/s the splits are 40 s, 100 s and 200 s; a stroke with no speed keeps
                // whatever pace values it already held.
                rs.pace200 = 200f / rs.speed;
                rs.pace500 = 500f / rs.speed;
                rs.pace1k = 1000f / rs.speed;
            }

            // 2. Set average pace in summary object
            PaceMetrics summary = (PaceMetrics) model.summary;
            if (summary.speedAvg > 0)
            {
                summary.pace200Avg = 200f / summary.speedAvg;
                summary.pace500Avg = 500f / summary.speedAvg;
                summary.pace1kAvg = 1000f / summary.speedAvg;
            }
        }
    }
    
    @Override
    public void updateStatistics()
    {
        PaceMetrics summary = (PaceMetrics) model.summary;
        // The highest speed gives the shortest split times, so these are the best paces of the
        // session.
        summary.pace200Max = 200f / summary.speedMax;
        summary.pace500Max = 500f / summary.speedMax;
        summary.pace1kMax = 1000f / summary.speedMax;
    }
}
