package com.bravolix.hub.rules;

import static org.junit.Assert.*;

import com.bravolix.hub.app.AppUtils;
import com.bravolix.hub.app.stats.GpsStats;
import com.bravolix.hub.app.stats.StrokeCalculator;
import com.bravolix.hub.app.stroke.AdvancedCyclingSample;
import com.bravolix.hub.app.stroke.DistanceSummary;
import com.bravolix.hub.app.stroke.ForceMetrics;
import com.bravolix.hub.app.stroke.OutdoorCyclingSample;
import com.bravolix.hub.app.stroke.RowStats;
import com.bravolix.hub.app.stroke.RowingSample;
import com.bravolix.hub.app.stroke.RunningSample;
import com.bravolix.hub.app.stroke.StrokeRateMetrics;
import com.bravolix.hub.app.stroke.StrokeSet;
import com.bravolix.hub.app.stroke.SwimSample;
import com.bravolix.hub.app.stroke.Workout;

import org.junit.Test;

/**
 * The per-stroke figures and session summaries of the stats calculators (AppUtils.DeviceModes.createProtocolHandler),
 * fed strokes with known force, travel and duration as SessionRecorder feeds them.
 */
public class StatsRulesTest
{
    static final float E = 1e-3f;

    /** n samples at 100 a second: force f over samples [3, 3 + active), travel rising to len at the end of that span. */
    static float[][] curve(int n, int active, float f, float len)
    {
        float[] force = new float[n], travel = new float[n];
        for (int i = 0; i < n; i++)
        {
            force[i] = (i >= 3 && i < 3 + active) ? f : 0;
            travel[i] = i < 3 ? 0 : i <= 3 + active ? len * (i - 3) / active : len;
        }
        return new float[][] {force, travel};
    }

    static RunningSample stroke(int n, float f, float len, float hr)
    {
        RunningSample s = new RunningSample();
        float[][] c = curve(n, 50, f, len);
        s.signal.force = c[0];
        s.signal.distance = c[1];
        s.signal.velocity = new float[n];
        s.signal.indices = new short[n];
        s.signal.flags = new short[n];
        s.valid = true;
        s.heartRate = hr;
        return s;
    }

    @Test
    public void oneSidedStrokesGivePowerSpeedAndTimeWeightedAverages()
    {
        // device type 2: one side, stroke length from the travel, speed from power by the cube-root model
        Workout w = AppUtils.DeviceModes.createDeviceSession(2);
        w.addSplit();
        StrokeCalculator calc = AppUtils.DeviceModes.createProtocolHandler(2, w, null);

        RunningSample a = stroke(100, 100, 1.2f, 120);       // 1 s, 100 over the drive, 1.2 long: 120 W
        w.currentSplit.items.add(a);
        calc.processNewSample();
        assertEquals(1f, a.startTime, E);
        assertEquals(100f, a.force, E);
        assertEquals(1.2f, a.strokeLength, E);
        assertEquals(120f, a.power, E);
        assertEquals(3.5f, a.speed, E);                       // (120 / 2.8)^(1/3)
        assertEquals(60f, a.cadence, E);
        assertEquals(3.5f, a.distance, E);
        assertEquals(500 / 3.5f, a.pace500, 0.05f);

        RunningSample b = stroke(200, 56, 0.8f, 150);        // 2 s, 56 over 0.8: 22.4 W, 2 m/s
        w.currentSplit.items.add(b);
        calc.processNewSample();
        calc.processNewSample();                              // a sample is counted once
        assertEquals(22.4f, b.power, E);
        assertEquals(2f, b.speed, E);
        assertEquals(7.5f, b.distanceTotal, E);

        DistanceSummary sum = (DistanceSummary) w.summary;
        assertEquals(2f, sum.scnt, 0f);
        assertEquals((100 * 1 + 56 * 2) / 3f, sum.frcAvg, E);
        assertEquals((120 * 1 + 22.4f * 2) / 3f, sum.pwrAvg, E);
        assertEquals(120f, sum.pwrMax, E);
        assertEquals((120 * 1 + 150 * 2) / 3f, sum.hrAvg, E);
        assertEquals(0.0075f, sum.distance, 1e-6f);
        assertEquals(2.5f, sum.spdAvg, E);
        assertEquals(40f, sum.srateAvg, E);
        assertEquals(1, w.laps.size());
    }

    static SwimSample sideStroke(int n, float f, float end)
    {
        SwimSample s = new SwimSample();
        float[][] c = curve(n, 100, f, 1f);
        s.signal.frequencyResponse = c[0];
        s.signal.distortion = c[1];
        s.signal.active = 103;
        s.valid = true;
        s.startTime = n / 100f;
        s.endTime = end;
        return s;
    }

    @Test
    public void twoSidedStrokesGiveSideFiguresAndTheLeftShareOfPower()
    {
        // device type 4: left and right strokes come separately and are matched to the cycle they overlap
        Workout w = AppUtils.DeviceModes.createDeviceSession(4);
        w.addSplit();
        StrokeSet split = (StrokeSet) w.currentSplit;
        StrokeCalculator calc = AppUtils.DeviceModes.createProtocolHandler(4, w, null);

        OutdoorCyclingSample cycle = new OutdoorCyclingSample();
        float[][] c = curve(300, 200, 0, 2f);
        cycle.signal.frcLeft = c[0];
        cycle.signal.frcRight = c[0];
        cycle.signal.distLeft = c[1];
        cycle.signal.distRight = c[1];
        cycle.valid = true;
        cycle.endTime = 10f;                                  // 3 s ending at 10 s
        split.items.add(cycle);
        calc.processNewSample();
        assertEquals(3f, cycle.startTime, E);
        assertFalse(cycle.hasCombo());

        SwimSample left = sideStroke(150, 100, 9f), right = sideStroke(150, 50, 9.5f);
        split.leftStrokes.add(left);
        split.leftSummary.add(left);
        calc.processLatestStroke(true);
        assertEquals(40f, left.strokeRate, E);               // 1.5 s a stroke
        assertEquals(100f, left.force, E);
        assertEquals(1f, left.strokeLength, E);
        assertEquals(100f / 1.5f, left.power, E);            // 100 over 1.0 of travel in 1.5 s
        assertEquals(100f, cycle.pwrBal, E);                  // left only so far
        assertEquals(40f, cycle.cadence, E);

        split.rightStrokes.add(right);
        split.rightSummary.add(right);
        calc.processLatestStroke(false);
        assertEquals(50f / 1.5f, right.power, E);
        assertEquals(100f * 2 / 3, cycle.pwrBal, E);          // left share of both sides' power
        assertEquals(80f, cycle.cadence, E);

        StrokeRateMetrics sum = (StrokeRateMetrics) w.summary;
        assertEquals(1f, sum.scntLeft, 0f);
        assertEquals(1f, sum.scntRight, 0f);
        assertEquals(100f, sum.frcLeftAvg, E);
        assertEquals(50f, sum.frcRightAvg, E);
        assertEquals(100f / 1.5f, sum.pwrLeftAvg, E);
        assertEquals(1f, sum.strLenRightAvg, E);
        assertEquals(40f, sum.strokeRateLeftAvg, E);
        assertEquals(40f, sum.strokeRateAvg, E);              // two strokes in the cycle's 3 s
    }

    static AdvancedCyclingSample grinderStroke(int n, int split, float f)
    {
        AdvancedCyclingSample s = new AdvancedCyclingSample();
        s.signal.forceFront = new float[n];
        java.util.Arrays.fill(s.signal.forceFront, f);
        s.signal.forceBack = new float[n];
        s.signal.count = split;
        s.valid = true;
        return s;
    }

    @Test
    public void grinderStrokesWithNoForceOrNoBackPartKeepTheBalancesAndTheProfile()
    {
        // device type 8: a stroke with no force has a balance of 0, and one with no back part fills the profile's front half
        Workout w = AppUtils.DeviceModes.createDeviceSession(8);
        w.addSplit();
        StrokeCalculator calc = AppUtils.DeviceModes.createProtocolHandler(8, w, null);
        w.currentSplit.items.add(grinderStroke(100, 50, 0));
        calc.processNewSample();
        w.currentSplit.items.add(grinderStroke(100, 100, 40));
        calc.processNewSample();

        ForceMetrics sum = (ForceMetrics) w.summary;
        assertEquals(50f, sum.frcBalAvg, E);                  // 0, then 100: all of the force before the split
        assertEquals(50f, sum.pwrBalAvg, E);
        assertEquals(2, w.forcePolarForward.sampleCount);
        assertEquals(20f, w.forcePolarForward.forceAvgs[17], E);
    }

    @Test
    public void gpsSpeedGoesOnceOnEachNewValidStroke()
    {
        // device type 0: the speed comes from the location, and each tick stamps the strokes recorded since the last
        Workout w = AppUtils.DeviceModes.createDeviceSession(0);
        w.addSplit();
        GpsStats gps = (GpsStats) AppUtils.DeviceModes.createProtocolHandler(0, w, null);
        RowingSample a = new RowingSample(), rest = new RowingSample(), b = new RowingSample();
        a.valid = b.valid = true;
        a.startTime = 2.5f;
        b.startTime = 2f;
        w.currentSplit.items.add(a);
        w.currentSplit.items.add(rest);
        gps.onTick(4f);
        assertEquals(10f, a.distance, E);
        assertEquals(125f, a.pace500, E);
        assertEquals(0f, rest.speed, 0f);

        w.currentSplit.items.add(b);
        gps.onTick(2f);
        gps.onTick(3f);
        assertEquals(4f, a.speed, 0f);
        assertEquals(2f, b.speed, 0f);
        assertEquals(14f, b.distanceTotal, E);
        RowStats sum = (RowStats) w.summary;
        assertEquals(0.014f, sum.dist, 1e-6f);
        assertEquals(14f / 4.5f, sum.spdAvg, E);
        assertEquals(125f, sum.pace500Max, E);
    }
}
