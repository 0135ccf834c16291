/*
 * Turns oar force and angle signals into per-stroke rowing metrics and running summary statistics,
 * while distance, speed and pace are applied separately once a speed is known. Speed comes from
 * onTick with a measured speed or from updateStatistics, which derives it from stroke power. Both
 * paths go through applySpeed, which advances lastIndex so each sample of the current split gets
 * its speed once. onLocation tags samples with positions, and assignLaps spreads the split's
 * samples over the model's laps. reset must run before a new session, since every average comes
 * from sums kept in this object.
 */
package com.bravolix.hub.app.stats;

import android.location.Location;

import com.bravolix.hub.app.AppUtils;
import com.bravolix.hub.app.stroke.AngleTrack;
import com.bravolix.hub.app.stroke.ForceModel;
import com.bravolix.hub.app.stroke.Lap;
import com.bravolix.hub.app.stroke.OarForceModel;
import com.bravolix.hub.app.stroke.PaceLap;
import com.bravolix.hub.app.stroke.RowStats;
import com.bravolix.hub.app.stroke.RowingSample;
import com.bravolix.hub.app.stroke.Trackpoint;
import com.bravolix.hub.app.stroke.Workout;
import com.bravolix.hub.util.MiscUtils;

public class GpsStats extends StrokeCalculator
{
    /**
     * Null when the constructor receives a null model; the speed factor, the power calculation and
     * the force thresholds all fall back to defaults in that case.
     */
    OarForceModel oarModel;

    public GpsStats(Workout workout, ForceModel model)
    {
        super(workout);
        oarModel = (OarForceModel)model;
        // The oar inboard is divided by 1000, so the 850 default gives a factor of 0.85.
        speedFactor = ((oarModel != null) ? oarModel.inboard : 850) / 1000.0;
    }

    public double speedFactor;

    public float totalDistance;
    public float totalTime;
    public float sumSpeed;
    public float sumTimeValid;
    public float sumForceTime;
    public float sumDistanceTime;
    public float sumAngle;
    public float sumTActive;
    public float sumTPassive;
    public float sumFrcPeak;
    public float sumSlip;
    public float sumWash;
    public float sumFrcPeakAngle;

    
    /**
     * Sums each sample's force times the model's clampedForce value for the matching angles entry
     * and a fixed constant. It covers at most samples entries and never goes past the force array,
     * then scales the sum by strokeFactor / (strokeTime * 100). A stroke time of zero or less
     * returns 0 without reading the arrays, and calculateStroke uses the result as stroke power.
     */
    public static float computeDistance(OarForceModel oarModel, float strokeTime, int samples,
        float[] frc, short[] angles, float strokeFactor)
    {
        float strokeDistance = 0.0f;
        if (strokeTime > 0)
        {
            int maxIndex = (frc.length < samples) ? frc.length : samples;
            for (int i = 0; i < maxIndex; i++)
                strokeDistance += frc[i] * oarModel.clampedForce(angles[i]) * 0.017453292f;
            strokeDistance *= strokeFactor / (strokeTime * 100);
        }
        return strokeDistance;
    }

    @Override
    public void reset()
    {
        super.reset();

        // Starting both indices at -1 makes the next onTick, updateStatistics or onLocation begin
        // at the first sample of the split.
        lastIndex = -1;
        lastSampleIndex = -1;
        totalDistance = 0;
        totalTime = 0;
        sumSpeed = 0;
        sumTimeValid = 0;

        sumForceTime = 0;
        sumDistanceTime = 0;
        sumAngle = 0;
        sumTActive = 0;
        sumTPassive = 0;
        sumFrcPeak = 0;
        sumSlip = 0;
        sumWash = 0;
        sumFrcPeakAngle = 0;
        
    }

    public int lastIndex;

    /**
     * Gives every valid sample after lastIndex the same measured speed; invalid samples are
     * skipped without moving lastIndex.
     */
    public void onTick(float instantaneousSpeed)
    {
        if (model.currentSplit != null)
        {
            for (int i = lastIndex + 1, n = model.currentSplit.items.size(); i < n; i++)
            {
                RowingSample rs = (RowingSample)model.currentSplit.get(i);
                if (!rs.valid)
                    continue;

                applySpeed(rs, i, instantaneousSpeed);
            }
        }
    }

    public int lastSampleIndex;

    /**
     * Tags every sample added since the previous call, valid or not, with the same location; it
     * expects currentSplit to be set.
     */
    public void onLocation(Location location)
    {
        int maxIndex = model.currentSplit.items.size() - 1;
        for (int i = lastSampleIndex + 1; i <= maxIndex; i++)
            ((RowingSample)model.currentSplit.get(i)).setPosition(location);
        lastSampleIndex = maxIndex;
    }

    /**
     * Setting lastIndex here is how onTick and updateStatistics know where to resume.
     */
    public void applySpeed(RowingSample rs, int index, float instantaneousSpeed)
    {
        lastIndex = index;
        // 1. Assign additional data to current stroke
        rs.speed = instantaneousSpeed;
        // Distance is speed times stroke duration, so 4 m/s over 2 s gives 8 m; it is added to
        // totalDistance and stored in kilometres in the summary.
        rs.distance = rs.speed * rs.startTime;
        if (rs.speed > 0)
        {
            rs.pace500 = 500f / rs.speed;
            rs.pace2k = 2000f / rs.speed;
        }

        // 2. Increment total, average and max values
        RowStats summary = (RowStats) model.summary;
        totalDistance += rs.distance;
        rs.distanceTotal = totalDistance;
        summary.dist = totalDistance / 1000f;

        // index + 1 counts every sample up to this one, including skipped invalid ones.
        summary.sdistAvg = totalDistance / (index + 1);
        if (summary.sdistMax < rs.distance)
            summary.sdistMax = rs.distance;

        totalTime += rs.startTime;
        // Average speed is total distance over total stroke time, not a mean of per-stroke speeds.
        summary.spdAvg = (totalTime > 0) ? (totalDistance / totalTime) : 0f;
        if (summary.spdAvg > 0)
        {
            summary.pace500Avg = 500f / summary.spdAvg;
            summary.pace2kAvg = 2000f / summary.spdAvg;
        }

        // The best paces change only when a new maximum speed is reached, so they follow spdMax.
        if (summary.spdMax < rs.speed)
        {
            summary.spdMax = rs.speed;
            if (summary.spdMax > 0)
            {
                summary.pace500Max = 500f / summary.spdMax;
                summary.pace2kMax = 2000f / summary.spdMax;
            }
        }
    }

    @Override
    public void calculateStroke(Trackpoint s, int strokeNo)
    {
        super.calculateStroke(s, strokeNo);
        RowingSample rs = (RowingSample)s;

        // 1. Assign duration
        rs.startTime = rs.signal.frc.length / 100f;
        accumulateDistance(s);
        MiscUtils.accepts("" + strokeNo + (rs.valid ? " Valid    " : " Invalid ") + " Time " + rs.startTime);
        if (rs.valid)
        {
            RowStats summary = (RowStats) model.summary;

            // 1. Assign additional data to current stroke
            rs.tActive = rs.signal.count / 100f;
            rs.tPassive = (rs.signal.frc.length - rs.signal.count) / 100f;
            rs.strokeRate = (rs.startTime > 0) ? 60f / rs.startTime : 0;

            // 2. Analyze the force curve
            SegmentResult sd = new SegmentResult();
            // A fresh SegmentResult is needed for each stroke because its average and max
            // accumulate inside analyze.
            if (sd.analyze(rs.signal, oarModel))
            {
                rs.force = sd.average;
                rs.frcPeak = sd.max;
                rs.slip = sd.startAngle;
                rs.wash = sd.range;
                rs.frcPeakAngle = sd.maxAngle;
            }

            // 3. Calculate angle
            int maxIndex = indexOfMaxShort(rs.signal.angles);
            int minIndex = (maxIndex >= 0) ? (minShortValue(rs.signal.angles, maxIndex)) : -1;

            model.forceAngleAverages.addSample(rs.signal.frc, rs.signal.angles, 
                0, rs.signal.count, maxIndex);

            // The angle is the largest angle sample minus the value minShortValue returns for the
            // samples up to that index; it is 0 when maxIndex is -1 or the second lookup returns
            // -1.
            rs.angle = (maxIndex != -1 && minIndex != -1) ? (rs.signal.angles[maxIndex] - minIndex) : 0;

            // 4. Calculate power
            rs.power = (oarModel != null) ? GpsStats.computeDistance(oarModel, rs.startTime, rs.signal.count, rs.signal.frc, rs.signal.flags, (float) speedFactor) : 0f;
            if (oarModel != null)
                if (oarModel.oarType == 2)
                    rs.power = rs.power * 2;
            rs.calories = calcEnergy(rs.power, rs.startTime);

            // 5. Increment summary values
            strokeCount++;
            summary.scnt = strokeCount;
            // The stroke rate average uses totalDuration, so 20 strokes over 50 s give 60 / 2.5 =
            // 24 per minute.
            summary.srateAvg = (totalDuration > 0) ? 60f / (totalDuration / summary.scnt) : 0;
            if (summary.srateMax < rs.strokeRate)
                summary.srateMax = rs.strokeRate;
            
            if (AppUtils.DeviceEnvironment.isValidCadence(rs.heartRate))
            {
                // sumSpeed holds heart rate times duration and sumTimeValid the duration, both
                // only for strokes whose heart rate passes the check, which gives a time-weighted
                // heart-rate average.
                sumSpeed += rs.heartRate * rs.startTime;
                sumTimeValid += rs.startTime;
                summary.hrAvg = (sumTimeValid > 0) ? sumSpeed / sumTimeValid : 0;
                if (summary.hrMax < rs.heartRate)
                    summary.hrMax = rs.heartRate;
            }

            // Force, and power through sumDistanceTime, are averaged over time, weighting each
            // stroke by its duration.
            sumForceTime += rs.force * rs.startTime;
            summary.frcAvg = (totalDuration > 0) ? sumForceTime / totalDuration : 0;
            if (summary.frcMax < rs.force)
                summary.frcMax = rs.force;

            summary.cal += rs.calories;

            sumDistanceTime += rs.power * rs.startTime;
            summary.pwrAvg = (totalDuration > 0) ? sumDistanceTime / totalDuration : 0;
            if (summary.pwrMax < rs.power)
                summary.pwrMax = rs.power;

            // Angle, active and passive times, peak force, slip, wash and peak-force angle are
            // plain per-stroke means over scnt.
            sumAngle += rs.angle;
            summary.angAvg = sumAngle / summary.scnt;
            if (summary.angMax < rs.angle)
                summary.angMax = rs.angle;
            sumTActive += rs.tActive;
            summary.tActAvg = sumTActive / summary.scnt;
            sumTPassive += rs.tPassive;
            summary.tPasAvg = sumTPassive / summary.scnt;

            sumFrcPeak += rs.frcPeak;
            summary.frcPeakAvg = sumFrcPeak / summary.scnt;

            sumSlip += rs.slip;
            summary.slipAvg = sumSlip / summary.scnt;

            sumWash += rs.wash;
            summary.washAvg = sumWash / summary.scnt;

            sumFrcPeakAngle += rs.frcPeakAngle;
            summary.frcPkAngAvg = sumFrcPeakAngle / summary.scnt;
        }
    }
    
    /**
     * Used when no measured speed arrives: speed follows from power by inverting power = 2.8 *
     * speed^3. So 224 W gives (224 / 2.8)^(1/3) = 80^(1/3) ≈ 4.31 m/s, and zero power gives zero
     * speed.
     */
    public void updateStatistics()                              
    {
        if (model.currentSplit != null)
        {
            for (int i = lastIndex + 1, n = model.currentSplit.items.size(); i < n; i++)
            {
                RowingSample rs = (RowingSample)model.currentSplit.get(i);
                if (!rs.valid)
                    continue;
                // Speed from power, power = 2.8 * speed^3
                float speed = (rs.power > 0) ? (float)(1.0 / Math.pow(2.80 / rs.power, 1.0 / 3.0)) : 0;
                applySpeed(rs, i, speed);
            }
        }
    }

    /**
     * Starts a new lap at the first sample and at each rest stroke, and stops once the samples
     * would need more laps than the model has. With two laps and rest strokes at samples 5 and 9,
     * samples 0–4 go to the first lap, 5–8 to the second, and the rest are left out. Laps are not
     * cleared here, so each call adds the samples again.
     */
    public void assignLaps()
    {
        int lapCount = model.laps.size();
        int sampleCount = model.currentSplit.items.size();
        int lapIndex = -1;
        PaceLap lap = null;
        for (int i = 0; i < sampleCount; i++)
        {
            Trackpoint sample = (Trackpoint)model.currentSplit.items.get(i);
            // A lap start moves on to the next lap
            if (i == 0 || sample.restStroke)
            {
                if (++lapIndex >= lapCount)
                    return;
                lap = (PaceLap)model.laps.get(lapIndex);
            }
            lap.accumulate(sample);
        }
    }

    @Override
    public Lap createStroke()
    {
        return new PaceLap();
    }

    /**
     * Holds one force-curve analysis: average and peak force, plus the angles at engagement, at
     * peak force and over the span after release. Use one instance per analyze call, as average
     * and max build on their previous values.
     */
    public class SegmentResult
    {
        public float average = 0.0f;
        public float max = 0;
        
        public short startAngle = 0;
        public short range = 0;
        public short maxAngle = 0;

        public boolean analyze(AngleTrack s, OarForceModel oarModel)
        {
            boolean result = true;
            // Only the first count samples, bounded by the force array length, are examined.
            int count = (s.frc.length < s.count) ? s.frc.length : s.count;
            if (count > 0)
            {
                // Accumulate the average, while finding the max
                int i, maxIndex = -1;
                
                // Force thresholds for engaging and disengaging
                int engageThreshold = (oarModel != null && oarModel.oarType == 1) ? 200 : 100;
                // Both thresholds are 200 for oarType 1 and 100 otherwise, including when no oar
                // model is given.
                int disengageThreshold = (oarModel != null && oarModel.oarType == 1) ? 200 : 100;
                
                // Force based signal analysis
                int index0 = -1, index1 = -1, index2 = -1;
                
                // Process all incoming data and accumulate the average
                // and find the maximums. Also perform force based
                // analysis.
                for (i = 0; i < count; i++)
                {
                    float f = s.frc[i];
                    average += f;
                    
                    // Maximums
                    if (max < f)
                    {
                        max = f;
                        maxIndex = i;
                    }
                    
                    // Force based analysis
                    if (index0 == -1 && f >= engageThreshold)
                        index0 = i;
                    // After engagement at index0, the first sample below the disengage threshold
                    // more than 25 samples later becomes index1; an earlier drop is recorded once
                    // as index2, a short pulse. With engagement at sample 10, a drop at sample 20
                    // sets index2, and any sub-threshold sample from 36 on sets index1.
                    if (index1 == -1 && index0 != -1 && f < disengageThreshold)
                    {
                        // Check if it is a 'fake pulse' or if we have a complete segment
                        if (i > index0 + 25)
                            index1 = i;
                        else if (index2 == -1)
                            index2 = i;
                    }
                }
                
                // Return the calculated average over the full stroke
                average /= (float)count;

                // Return the angle at the time the force goes below the threshold,
                // falling back to the engage position
                int idx = (index1 != -1 ? index1 : (index2 != -1 ? index2 : index0));
                // The release position falls back from index1 to index2 to index0, and stays -1
                // when the force never reached the engage threshold.
                int range = 0;
                
                // Maximum force angle and slip angle
                maxAngle = (short)((maxIndex >= 0 && maxIndex < s.angles.length) ? s.angles[maxIndex] : (short)0);
                startAngle = (short)((index0 >= 0 && index0 < s.angles.length) ? s.angles[index0] : (short)0);
                // range is the last examined angle minus the angle at the release position. It is
                // read only when count is below the angles length and kept only when positive;
                // otherwise the field keeps its earlier value.
                if (idx >= 0 && idx < s.angles.length)
                    if (count < s.angles.length)
                        range = s.angles[count - 1] - s.angles[idx];
                if (range > 0)
                    this.range = (short)range;
            }
            // result is never changed, so analyze returns true in every case.
            return result;
        }
    }
}
