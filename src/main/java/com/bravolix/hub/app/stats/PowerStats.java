/*
 * Computes pedalling metrics for every sample, valid or not, from its front and back force
 * signals: duration and cadence, and which direction carried more force. It also splits force
 * between the part before signal.count and the rest, and derives power, balance and calories.
 * calculateStroke folds these into the ForceMetrics summary through sums kept in this object, so
 * reset must run before a new session and calls must come in stroke order. The laps it creates are
 * CadenceLap instances.
 */
package com.bravolix.hub.app.stats;

import com.bravolix.hub.app.AppUtils;
import com.bravolix.hub.app.stroke.AdvancedCyclingSample;
import com.bravolix.hub.app.stroke.CadenceLap;
import com.bravolix.hub.app.stroke.DirectionalForceModel;
import com.bravolix.hub.app.stroke.ForceModel;
import com.bravolix.hub.app.stroke.Lap;
import com.bravolix.hub.app.stroke.ForceMetrics;
import com.bravolix.hub.app.stroke.Trackpoint;
import com.bravolix.hub.app.stroke.Workout;

public class PowerStats extends StrokeCalculator
{
    /**
     * Accumulators by content: totalWeight is time with an accepted heart rate and totalGrade is
     * force times time. sumPowerA/B are left/right force times time, and sumGradeA/B front/back
     * force times time. maxSpeed and maxSpeedLap sum front and back peaks, and maxSpeedLapSecond
     * is power times time. avgPowerLap/avgPowerSecond are left/right power times time, and
     * sumEffort and maxPowerLap sum force and power balance.
     */
    public float maxSpeedLap;
    public float maxSpeedLapSecond;
    public float avgPowerLap;
    public float avgPowerSecond;
    public float maxPowerLap;
    public float maxPowerSecond;
    public float sumPower;
    public float sumGradeA;
    public float sumGradeB;
    public float totalWeight;
    public float totalGrade;
    public float totalTimeA;
    public float totalTimeB;
    public float sumPowerA;
    public float sumPowerB;
    public float sumEffort;
    public float timeAccumA;
    public float timeAccumB;
    public int countA;
    public int countB;
    public float sumSpeedWeighted;
    public float maxSpeed;
    public float ratio;
    /**
     * Set as 2 * PI * ratio, so the default ratio 0.17 gives about 1.068.
     */
    public float circumference;

    public PowerStats(Workout workout, ForceModel model)
    {
        super(workout);
        // dragCoef is read through a cast, so a non-null model must be a DirectionalForceModel;
        // without a model the ratio defaults to 0.17.
        ratio = (model != null) ? ((DirectionalForceModel)model).dragCoef : 0.17f;
        circumference = (float)(ratio * 2 * Math.PI);
    }

    @Override
    public void reset()
    {
        super.reset();

        sumPower = 0;
        totalWeight = 0;
        totalGrade = 0;
        sumPowerA = sumPowerB = 0;
        sumEffort = 0f;
        sumSpeedWeighted = 0f;
        timeAccumA = timeAccumB = 0f;
        sumGradeA = sumGradeB = 0;
        countA = countB = 0;
        totalTimeA = totalTimeB = 0;
        maxSpeed = 0;
        maxSpeedLap = maxSpeedLapSecond = 0;
        avgPowerLap = avgPowerSecond = 0;
        maxPowerLap = maxPowerSecond = 0;
    }


    @Override
    public void calculateStroke(Trackpoint s, int strokeNo)
    {
        super.calculateStroke(s, strokeNo);
        AdvancedCyclingSample cs = (AdvancedCyclingSample)s;

        // 1. Assign duration
        cs.startTime = cs.signal.forceFront.length / 100f;
        accumulateDistance(s);

        float durationA = (cs.signal.count / 100f);
        float durationB = (cs.signal.forceFront.length > cs.signal.count) ?
            ((cs.signal.forceFront.length - cs.signal.count) / 100f) : 0f;

        // 2. Calculate cadence
        cs.cadence = (cs.startTime > 0) ? 60f / cs.startTime : 0;

        // 3. Sum up the forces of both directions
        float effortA = 0;
        for (int i = 0; i < cs.signal.forceFront.length; i++)
            effortA += cs.signal.forceFront[i];
        float effortB = 0;
        for (int i = 0; i < cs.signal.forceBack.length; i++)
            effortB += cs.signal.forceBack[i];

        // 4. Calculate averages, find individual element having the highest force
        boolean front = effortA >= effortB;
        if (front)
        {
            cs.frcFront = effortA / cs.signal.forceFront.length;
            cs.frcBack = 0;
            cs.force = cs.frcFront;
            effortB = effortA = 0f;
            for (int i = 0; i < cs.signal.forceFront.length; i++)
            {
                float frc = cs.signal.forceFront[i];
                // The peak starts from whatever frcPeakFront the sample already holds, so this
                // branch can only raise it.
                if (cs.frcPeakFront < frc)
                    cs.frcPeakFront = frc;
                // effortA and effortB are reused here to split the chosen force curve into the
                // samples before count and those from count on, which become frcLeft and frcRight.
                if (i < cs.signal.count)
                    effortA += frc;
                else
                    effortB += frc;
            }
            cs.frcPeak = cs.frcPeakFront;
            model.forcePolarForward.accumulate(cs.signal.forceFront, cs.signal.count);
        }
        else
        {
            cs.frcFront = 0f;
            cs.frcBack = effortB / cs.signal.forceBack.length;
            cs.force = cs.frcBack;
            effortB = effortA = 0f;
            for (int i = 0; i < cs.signal.forceBack.length; i++)
            {
                float frc = cs.signal.forceBack[i];
                if (cs.frcPeakBack < frc)
                    cs.frcPeakBack = frc;
                if (i < cs.signal.count)
                    effortA += frc;
                else
                    effortB += frc;
            }
            cs.frcPeak = cs.frcPeakBack;
            model.forcePolarBackward.accumulate(cs.signal.forceBack, cs.signal.count);
        }

        cs.frcLeft = (cs.signal.count > 0) ? (effortA / cs.signal.count) : 0;
        cs.frcRight = (cs.signal.forceFront.length > cs.signal.count) ?
            (effortB / (cs.signal.forceFront.length - cs.signal.count)) : 0;
        // Balance is the left share in percent: left 60 N and right 40 N give 60 / 100 * 100 = 60,
        // and it is 0 when the two sum to zero.
        cs.frcBalance = (cs.frcLeft + cs.frcRight != 0) ?
            (cs.frcLeft / (cs.frcLeft + cs.frcRight) * 100f) : 0;

        // 5. Calculate power
        cs.pwrLeft = ratio(durationA, cs.frcLeft, circumference / 2);
        cs.pwrRight = ratio(durationB, cs.frcRight, circumference / 2);

        cs.power = ratio(cs.startTime, cs.force, circumference);
        cs.pwrBalance = (cs.pwrLeft + cs.pwrRight != 0) ?
            (cs.pwrLeft / (cs.pwrLeft + cs.pwrRight) * 100f) : 0;
        cs.calories = calcEnergy(cs.power, cs.startTime);

        // 6. Calculate next summary values

        ForceMetrics summary = (ForceMetrics)model.summary;
        // scnt takes strokeNo rather than a counter, and the per-stroke averages below divide by
        // it, so they equal stroke means only when strokeNo numbers strokes from 1.
        summary.scnt = strokeNo;

// Cadence and Heart Rate ==============================================================================================

        totalTimeA += durationA;
        totalTimeB += durationB;

        // 30 strokes over 45 s give 60 / 1.5 = 40 per minute.
        summary.cadenceAvg = (totalDuration > 0) ? 60f / (totalDuration / summary.scnt) : 0;
        if (summary.cadenceMax < cs.cadence)
            summary.cadenceMax = cs.cadence;

        // Heart rate is averaged over time using only samples whose value passes the check, so 100
        // bpm for 1 s and 130 bpm for 2 s give 120.
        if (AppUtils.DeviceEnvironment.isValidCadence(cs.heartRate))
        {
            sumPower += cs.heartRate * cs.startTime;
            totalWeight += cs.startTime;
            summary.hrAvg = (totalWeight > 0) ? sumPower / totalWeight : 0;
            if (summary.hrMax < cs.heartRate)
                summary.hrMax = cs.heartRate;
        }

// Force ===============================================================================================================

        summary.cal += cs.calories;

        // Average force
        totalGrade += cs.force * cs.startTime;
        summary.frcAvg = (totalDuration > 0) ? totalGrade / totalDuration : 0;
        if (summary.frcMax < cs.force)
            summary.frcMax = cs.force;

        // Left
        sumPowerA += cs.frcLeft * durationA;
        summary.frcLeftAvg = (totalTimeA > 0) ? sumPowerA / totalTimeA : 0;
        if (summary.frcLeftMax < cs.frcLeft)
            summary.frcLeftMax = cs.frcLeft;

        // Right
        sumPowerB += cs.frcRight * durationB;
        summary.frcRightAvg = (totalTimeB > 0) ? sumPowerB / totalTimeB : 0;
        if (summary.frcRightMax < cs.frcRight)
            summary.frcRightMax = cs.frcRight;

        // Effort Balance
        sumEffort += cs.frcBalance;
        summary.frcBalAvg = sumEffort / summary.scnt;

        // Peak
        sumSpeedWeighted += cs.frcPeak;
        summary.frcPeakAvg = sumSpeedWeighted / summary.scnt;
        if (summary.frcPeakMax < cs.frcPeak)
            summary.frcPeakMax = cs.frcPeak;

        // Front or back direction
        if (front)
        {
            timeAccumA += cs.startTime;
            sumGradeA += cs.frcFront * cs.startTime;
            summary.frcFrontAvg = (timeAccumA > 0) ? sumGradeA / timeAccumA : 0;
            if (summary.frcFrontMax < cs.frcFront)
                summary.frcFrontMax = cs.frcFront;

            // Maximums
            countA++;
            maxSpeed += cs.frcPeakFront;
            summary.frcPeakFrontAvg = maxSpeed / countA;
            if (summary.frcPeakFrontMax < cs.frcPeakFront)
                summary.frcPeakFrontMax = cs.frcPeakFront;
        }
        else
        {
            timeAccumB += cs.startTime;
            sumGradeB += cs.frcBack * cs.startTime;
            summary.frcBackAvg = (timeAccumB > 0) ? sumGradeB / timeAccumB : 0;
            if (summary.frcBackMax < cs.frcBack)
                summary.frcBackMax = cs.frcBack;

            // Maximums
            countB++;
            maxSpeedLap += cs.frcPeakBack;
            summary.frcPeakBackAvg = maxSpeedLap / countB;
            if (summary.frcPeakBackMax < cs.frcPeakBack)
                summary.frcPeakBackMax = cs.frcPeakBack;
        }

// Total ===============================================================================================================

        // Running average
        maxSpeedLapSecond += cs.power * cs.startTime;
        summary.pwrAvg = (totalDuration > 0) ? maxSpeedLapSecond / totalDuration : 0;
        if (summary.pwrMax < cs.power)
            summary.pwrMax = cs.power;

        // Left
        avgPowerLap += cs.pwrLeft * durationA;
        summary.pwrLeftAvg = (totalTimeA > 0) ? avgPowerLap / totalTimeA : 0;
        if (summary.pwrLeftMax < cs.pwrLeft)
            summary.pwrLeftMax = cs.pwrLeft;

        // Right
        avgPowerSecond += cs.pwrRight * durationB;
        summary.pwrRightAvg = (totalTimeB > 0) ? avgPowerSecond / totalTimeB : 0;
        if (summary.pwrRightMax < cs.pwrRight)
            summary.pwrRightMax = cs.pwrRight;

        // Balance
        maxPowerLap += cs.pwrBalance;
        summary.pwrBalAvg = maxPowerLap / summary.scnt;
    }

    @Override
    public Lap createStroke()
    {
        return new CadenceLap();
    }
}
