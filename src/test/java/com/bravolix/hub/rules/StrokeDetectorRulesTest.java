package com.bravolix.hub.rules;

import static org.junit.Assert.*;

import android.util.Pair;

import com.bravolix.hub.app.AppUtils;
import com.bravolix.hub.app.stroke.AngleTrack;
import com.bravolix.hub.app.stroke.FloatStrokeDetector;
import com.bravolix.hub.app.stroke.ForceStrokeDetector;
import com.bravolix.hub.app.stroke.ForceTrack;
import com.bravolix.hub.app.stroke.FrameData;
import com.bravolix.hub.app.stroke.PlateauStrokeDetector;
import com.bravolix.hub.app.stroke.SpectrumData;
import com.bravolix.hub.app.stroke.StrokeBoundaryDetector;
import com.bravolix.hub.app.stroke.StrokeCurve;
import com.bravolix.hub.app.stroke.VelocityStrokeDetector;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * The stroke detectors of each device category (AppUtils.DeviceModes.createDeviceProtocol) on made-up force
 * curves, driven as SessionRecorder drives them: samples arrive three per packet, detect runs once per packet,
 * and each detected stroke is filled and then advanced past.
 */
public class StrokeDetectorRulesTest
{
    static final int P = 120;   // stroke period in samples: a 60-sample drive, then a 60-sample recovery

    /** Drive: a half sine of the given peak over a floor of 1; recovery: 10 falling to 4.1. */
    static float force(int i, float peak)
    {
        int t = Math.floorMod(i, P);
        return t < 60 ? (float) (1 + peak * Math.sin(Math.PI * t / 60)) : 10 - (t - 60) * 0.1f;
    }

    /** Handle travel: rises 2.5 a sample through the drive, falls back through the recovery. */
    static float travel(int i)
    {
        int t = Math.floorMod(i, P);
        return t <= 60 ? t * 2.5f : 150 - (t - 60) * 2.5f;
    }

    @Test
    public void oneSidedDetectorsCutEachStrokeWhereTheForceRises()
    {
        // category 1 (device types 2 and 7)
        FloatStrokeDetector f = (FloatStrokeDetector) AppUtils.DeviceModes.createDeviceProtocol(2);
        List<StrokeCurve> curves = new ArrayList<>();
        for (int i = 0; i < 1000; i++)
        {
            f.addSample((short) i, (short) 0, force(i, 300), travel(i));
            if (i % 3 == 2 && f.detect(false))
            {
                StrokeCurve c = new StrokeCurve();
                Pair<Boolean, Integer> r = f.fillData(c, false);
                assertEquals("samples after the stroke", f.samples.distance(f.strokeEnd, f.samples.tail), (int) r.second);
                curves.add(c);
                f.advance();
            }
        }
        assertEquals(8, curves.size());
        for (int s = 0; s < curves.size(); s++)
        {
            StrokeCurve c = curves.get(s);
            assertEquals(P, c.force.length);
            assertEquals(s * P, c.indices[0]);
            for (int t = 0; t < P; t++) assertEquals(force(s * P + t, 300), c.force[t], 0f);
            // the drive ends inside the stroke; the rise over the start is kept up to there and cleared after
            assertTrue("end of drive " + c.index, c.index >= 60 && c.index < P);
            assertEquals(50 * 2.5f, c.distance[50], 0f);
            assertEquals(0f, c.distance[c.index], 0f);
        }

        // category 0 (device type 0): the same cuts, threshold 40, with the travel summed into angles
        PlateauStrokeDetector d = (PlateauStrokeDetector) AppUtils.DeviceModes.createDeviceProtocol(0);
        List<AngleTrack> tracks = new ArrayList<>();
        for (int i = 0; i < 1000; i++)
        {
            d.addSample((short) 0, (short) i, (short) 0, (short) 0, force(i, 300), travel(i), (short) 0);
            if (i % 3 == 2 && d.detect(false))
            {
                AngleTrack a = new AngleTrack();
                if (d.fillData(a, false).first) tracks.add(a);
                d.advance();
            }
        }
        assertEquals(8, tracks.size());
        for (int s = 0; s < tracks.size(); s++)
        {
            AngleTrack a = tracks.get(s);
            assertEquals(P, a.frc.length);
            assertEquals(s * P, a.flags[0]);
            assertTrue(a.count >= 60 && a.count < P);
            assertEquals(Math.round(60 * 61 * 2.5f / 2 / 100), a.angles[60]);
        }
        // when recording stops, the stroke under way goes out up to the last sample
        for (int i = 1000; i < 1000 + 70; i++)
        {
            d.addSample((short) 0, (short) i, (short) 0, (short) 0, force(i, 300), travel(i), (short) 0);
            if (i % 3 == 2) assertFalse(d.detect(false));
        }
        assertTrue(d.detect(true));
        AngleTrack last = new AngleTrack();
        assertTrue(d.fillData(last, true).first);
        assertEquals(960, last.flags[0]);
        assertEquals(110, last.frc.length);

        // strokes below the threshold of 40 are never taken for strokes
        d = (PlateauStrokeDetector) AppUtils.DeviceModes.createDeviceProtocol(0);
        for (int i = 0; i < 900; i++)
        {
            d.addSample((short) 0, (short) i, (short) 0, (short) 0, force(i, 30), travel(i), (short) 0);
            if (i % 3 == 2 && d.detect(false))
            {
                assertFalse(d.fillData(new AngleTrack(), false).first);
                d.advance();
            }
        }
    }

    @Test
    public void twoSidedDetectorCutsFixedBlocksAndEachSideItsOwnStrokesEvenLightOnes()
    {
        // category 2 (device types 1, 3-6); the right side is half a period behind the left
        for (float peak : new float[] {300, 30})
        {
            ForceStrokeDetector fs = (ForceStrokeDetector) AppUtils.DeviceModes.createDeviceProtocol(1);
            List<FrameData> blocks = new ArrayList<>();
            List<SpectrumData> left = new ArrayList<>(), right = new ArrayList<>();
            for (int i = 0; i < 1000; i++)
            {
                fs.addFrame((short) i, (short) -i, (short) 0, (short) 0, force(i, peak), force(i - 60, peak), travel(i), travel(i - 60));
                if (i % 3 != 2) continue;
                if (fs.detect(false))
                {
                    FrameData fd = new FrameData();
                    fs.fillData(fd, false);
                    blocks.add(fd);
                    fs.advance();
                }
                for (StrokeBoundaryDetector w : new StrokeBoundaryDetector[] {fs.leftWindow2, fs.rightWindow2})
                {
                    if (w.detect(false))
                    {
                        SpectrumData sd = new SpectrumData();
                        w.fillData(sd, false);
                        (w == fs.leftWindow2 ? left : right).add(sd);
                        w.advance();
                    }
                }
            }
            assertEquals(3, blocks.size());
            for (int b = 0; b < 3; b++)
            {
                FrameData fd = blocks.get(b);
                assertEquals(300, fd.frcLeft.length);
                assertEquals(300, fd.countLeft);
                assertEquals(b * 300 + 7, fd.leftKeys[7]);
                assertEquals(-(b * 300 + 7), fd.rightKeys[7]);
                assertEquals(force(b * 300 + 7, peak), fd.frcLeft[7], 0f);
                assertEquals(force(b * 300 + 7 - 60, peak), fd.frcRight[7], 0f);
                assertEquals(travel(b * 300 + 7), fd.distLeft[7], 0f);
                assertEquals(travel(b * 300 + 7 - 60), fd.distRight[7], 0f);
            }

            // each side: a stroke per period from the start of its rise, active up to where the travel turns
            assertEquals("left strokes at peak " + peak, 8, left.size());
            assertEquals("right strokes at peak " + peak, 7, right.size());
            for (List<SpectrumData> side : java.util.Arrays.asList(left, right))
            {
                for (SpectrumData sd : side)
                {
                    assertEquals(P, sd.frequencyResponse.length);
                    assertEquals(1f, sd.frequencyResponse[0], 0f);
                    assertEquals(0f, sd.distortion[0], 0f);
                    assertEquals(150f, sd.distortion[60], 0f);
                    assertTrue("active " + sd.active, sd.active >= 60 && sd.active <= 63);
                }
            }
        }

        // when recording stops, the main detector hands over what it holds
        ForceStrokeDetector fs = (ForceStrokeDetector) AppUtils.DeviceModes.createDeviceProtocol(3);
        for (int i = 0; i < 120; i++) fs.addFrame((short) i, (short) 0, (short) 0, (short) 0, 1, 1, 0, 0);
        assertFalse(fs.detect(false));
        assertTrue(fs.detect(true));
        FrameData fd = new FrameData();
        assertEquals(0, (int) fs.fillData(fd, true).second);
        assertEquals(120, fd.frcLeft.length);
    }

    @Test
    public void flaggedDetectorCutsAtFrontFlagsAndCountsToTheBackFlag()
    {
        // category 3 (device type 8): the device marks the stroke's front and back boundaries itself
        VelocityStrokeDetector v = (VelocityStrokeDetector) AppUtils.DeviceModes.createDeviceProtocol(8);
        List<ForceTrack> strokes = new ArrayList<>();
        for (int i = 0; i < 620; i++)
        {
            int t = i % P;
            // a spurious front flag 20 samples into a stroke is too close to count as the next stroke
            boolean front = t == 0 || (i < P && t == 20);
            v.addSample((short) i, (short) 0, force(i, 300), force(i - 60, 300), front, t == 70);
            if (i % 3 == 2 && v.detect(false))
            {
                ForceTrack ft = new ForceTrack();
                v.fillData(ft, false);
                if (ft.isValid()) strokes.add(ft);   // SessionRecorder keeps only filled samples
                v.advance();
            }
        }
        assertEquals(5, strokes.size());
        for (int s = 0; s < strokes.size(); s++)
        {
            ForceTrack ft = strokes.get(s);
            // (the first stroke's start may be taken at the end of the packet holding its flag)
            int first = ft.unusedShorts[0];
            if (s > 0) assertEquals(s * P, first);
            assertEquals((s + 1) * P - first, ft.forceFront.length);
            assertEquals(force(first + 5, 300), ft.forceFront[5], 0f);
            assertEquals(force(first + 5 - 60, 300), ft.forceBack[5], 0f);
            assertEquals(s * P + 70 - first, ft.count);
        }
    }

    @Test
    public void aRestingOarSetsTheForceZeroFromTheRestingSamplesOnly()
    {
        PlateauStrokeDetector d = (PlateauStrokeDetector) AppUtils.DeviceModes.createDeviceProtocol(0);
        // no plateau before the rest position is known
        for (int i = 0; i < 60; i++) feedRest(d, i, 512, 100);
        assertTrue(d.isPlateauUnset());

        d = (PlateauStrokeDetector) AppUtils.DeviceModes.createDeviceProtocol(0);
        d.setRange(500);
        int i = 0;
        // oar moving (angular velocity far from rest) under a high force, then resting with a steady raw force near 100
        for (; i < 42; i++) feedRest(d, i, 800, 400);
        for (; i < 100; i++) feedRest(d, i, 510 + i % 7, 100 + (i % 5) - 2);
        assertTrue(d.isPlateauUnset());
        for (; i < 130; i++) feedRest(d, i, 900, 300);
        assertFalse(d.isPlateauUnset());
        assertEquals(100, d.plateauAverage);

        // a steady force that wanders more than 10 is no rest
        d = (PlateauStrokeDetector) AppUtils.DeviceModes.createDeviceProtocol(0);
        d.setRange(500);
        for (i = 0; i < 200; i++) feedRest(d, i, 500, 100 + (i % 12));
        assertTrue(d.isPlateauUnset());
    }

    /** One sample as DeviceManager gives it to the category-0 detector; detect once per packet of three. */
    static void feedRest(PlateauStrokeDetector d, int i, int angVel, int rawForce)
    {
        d.addSample((short) rawForce, (short) 0, (short) 0, (short) angVel, rawForce, 0, (short) 0);
        if (i % 3 == 2 && d.detect(false)) d.advance();
    }
}
