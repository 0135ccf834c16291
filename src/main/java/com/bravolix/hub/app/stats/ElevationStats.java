/*
 * Adds rowing pace to the PowerCalculator results. Each valid stroke's speed and the summary's
 * average speed become seconds per 500 m and per 2 km, and updateStatistics derives the best paces
 * from the maximum speed.
 */
package com.bravolix.hub.app.stats;

import com.bravolix.hub.app.stroke.ForceModel;
import com.bravolix.hub.app.stroke.PaceSplit2kSample;
import com.bravolix.hub.app.stroke.RowPaceStats;
import com.bravolix.hub.app.stroke.Trackpoint;
import com.bravolix.hub.app.stroke.Workout;

public class ElevationStats extends PowerCalculator
{
    public ElevationStats(Workout workout, ForceModel model)
    {
        super(workout, model);
    }

    @Override
    public void calculateStroke(Trackpoint s, int strokeNo)
    {
        super.calculateStroke(s, strokeNo);
        if (s.valid)
        {
            // 1. Assign 500 m and 2 km pace to current stroke
            PaceSplit2kSample rs = (PaceSplit2kSample)s;
            if (rs.speed > 0)
            {
                // At 4 m/s this gives 125 s per 500 m and 500 s per 2 km; with zero speed the
                // stroke keeps the pace values it already held.
                rs.pace500 = 500f / rs.speed;
                rs.pace2k = 2000f / rs.speed;
            }
            
            // 2. Set average 500 m and 2 km pace in summary object
            RowPaceStats summary = (RowPaceStats) model.summary;
            if (summary.speedAvg > 0)
            {
                summary.pace500Avg = 500f / summary.speedAvg;
                summary.pace2kAvg = 2000f / summary.speedAvg;
            }
        }
    }
    
    @Override
    public void updateStatistics()
    {
        RowPaceStats summary = (RowPaceStats) model.summary;
        // The fastest pace follows from the highest speed, so these fields hold the smallest pace
        // reached.
        summary.pace500Max = 500f / summary.speedMax;
        summary.pace2kMax = 2000f / summary.speedMax;
    }
}
