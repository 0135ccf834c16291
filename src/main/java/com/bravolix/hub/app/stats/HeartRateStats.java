/*
 * Computes per-stroke force, stroke length, power and calories from a stroke-length signal, and
 * keeps running heart-rate, force, power and stroke-length statistics in the model summary.
 * calculateStroke must run once per stroke in order, because the summary averages are built from
 * sums held in this object. reset clears those sums together with the active-range detector, and
 * subclasses such as CadenceStats call calculateStroke first and then add their own values.
 */
package com.bravolix.hub.app.stats;

import com.bravolix.hub.app.AppUtils;
import com.bravolix.hub.app.stroke.ActiveRangeDetector;
import com.bravolix.hub.app.stroke.StrokeLengthSample;
import com.bravolix.hub.app.stroke.StrokeLengthStats;
import com.bravolix.hub.app.stroke.Trackpoint;
import com.bravolix.hub.app.stroke.Workout;

public class HeartRateStats extends StrokeCalculator
{
    /**
     * Reused for every stroke; it is reset before each use so its start and end indices describe
     * only the current stroke's force curve.
     */
    public ActiveRangeDetector cadenceCalc = new ActiveRangeDetector();

    public HeartRateStats(Workout workout)
    {
        super(workout);
    }

    @Override
    public void reset()
    {
        super.reset();
        // cadenceCalc is assigned only after super(workout) returns, so this check matters if
        // reset runs during superclass construction.
        if (cadenceCalc != null)
            cadenceCalc.reset();
        sumPowerTime = 0f;
        sumTime = 0f;
        sumEffort = 0f;
        sumHr = 0f;
        sumCadence = 0f;
    }
    
    public float sumPowerTime;
    public float sumTime;
    public float sumEffort;
    public float sumHr;
    public float sumCadence;

    @Override
    public void calculateStroke(Trackpoint s, int strokeNo)
    {
        super.calculateStroke(s, strokeNo);
        StrokeLengthSample rs = (StrokeLengthSample)s;

        // 1. Assign duration
        rs.startTime = rs.signal.force.length / 100f;
        accumulateDistance(s);

        if (rs.valid)
        {
            // 1. Calculate instantaneous force
            cadenceCalc.reset();
            rs.force = cadenceCalc.averageOf(rs.signal.force);

            // 2. Calculate stroke length
            int maxIndex = indexOfMax(rs.signal.distance);
            float minIndex = (maxIndex >= 0) ? minValue(rs.signal.distance, maxIndex) : -1f;

            model.forceStrokeLeft.accumulate(rs.signal.force, rs.signal.distance,
                cadenceCalc.startIndex, cadenceCalc.endIndex, maxIndex);
            
            // The length is the largest distance sample minus the value minValue returns for the
            // part of the signal up to that sample.
            rs.strokeLength = (maxIndex != -1 && minIndex != -1) ? (rs.signal.distance[maxIndex] - minIndex) : 0f;

            // 3. Calculate power
            rs.power = ratio(rs.startTime, rs.force, rs.strokeLength);
            rs.calories = calcEnergy(rs.power, rs.startTime);

            // 4. Calculate next total, average and max values
            StrokeLengthStats summary = (StrokeLengthStats) model.summary;
            strokeCount++;
            summary.scnt = strokeCount;
            
            if (AppUtils.DeviceEnvironment.isValidCadence(rs.heartRate))
            {
                // sumPowerTime and sumTime give a time-weighted heart-rate average: 120 bpm for 2
                // s and 150 bpm for 1 s average to 130.
                sumPowerTime += rs.heartRate * rs.startTime;
                sumTime += rs.startTime;
                summary.hrAvg = (sumTime > 0) ? sumPowerTime / sumTime : 0;
                if (summary.hrMax < rs.heartRate)
                    summary.hrMax = rs.heartRate;
            }

            summary.cal += rs.calories;

            sumEffort += rs.force * rs.startTime;
            summary.frcAvg = (totalDuration > 0) ? sumEffort / totalDuration : 0;
            if (summary.frcMax < rs.force)
                summary.frcMax = rs.force;

            // sumHr accumulates power times duration and sumCadence accumulates stroke length.
            // Force and power averages divide by totalDuration, while stroke length is averaged
            // per stroke.
            sumHr += rs.power * rs.startTime;
            summary.pwrAvg = (totalDuration > 0) ? sumHr / totalDuration : 0;
            if (summary.pwrMax < rs.power)
                summary.pwrMax = rs.power;

            sumCadence += rs.strokeLength;
            summary.strLenAvg = sumCadence / summary.scnt;
            if (summary.strLenMax < rs.strokeLength)
                summary.strLenMax = rs.strokeLength;
        }
    }
}
