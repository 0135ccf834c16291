/*
 * Checks the workout's binary form for device types 0 to 8. For each type it builds a workout with
 * a full header, a reflection-filled summary, two splits of three samples and two laps. It then
 * writes the workout with toBytes, reads the bytes into a fresh workout with readBinary, and
 * checks the byte count, the named fields, and that writing the copy gives the same bytes. fill
 * draws every value from one rising counter, so no two fields share a value and a swapped read
 * shows up.
 */
package com.bravolix.hub.rules;

import static org.junit.Assert.*;

import android.app.Application;

import com.bravolix.hub.app.AppUtils;
import com.bravolix.hub.app.stroke.Lap;
import com.bravolix.hub.app.stroke.SampleProcessor;
import com.bravolix.hub.app.stroke.Trackpoint;
import com.bravolix.hub.app.stroke.Workout;
import com.bravolix.hub.device.DeviceAddress;
import com.bravolix.hub.device.DeviceTypes;
import com.bravolix.hub.util.SizedPacketBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * The stored form of a workout (the sessions table's blob, the upload body): for every device type, what
 * toBytes writes readBinary reads back whole, field for field, as recall does it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WorkoutBinaryRulesTest
{
    /**
     * A running counter across all fill calls in one test run, so values also differ between the
     * summary, samples and laps.
     */
    int seed;

    /** Gives every number and array slot of o (and of its signal) its own value, so a field read into the wrong place shows. */
    void fill(Object o) throws Exception
    {
        // Walks up to Object so that inherited fields are filled as well.
        for (Class<?> c = o.getClass(); c != Object.class; c = c.getSuperclass())
        {
            for (Field f : c.getDeclaredFields())
            {
                // Static fields belong to no single instance and final ones are left as
                // constructed, so both are skipped.
                if (Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) continue;
                f.setAccessible(true);
                Class<?> t = f.getType();
                // Floats get a .5 fraction so lost precision or a float read as an int shows up.
                // Longs are scaled by 1000 to exceed the int range once seed passes about two
                // million.
                if (t == float.class) f.setFloat(o, ++seed + 0.5f);
                else if (t == int.class) f.setInt(o, ++seed);
                else if (t == short.class) f.setShort(o, (short) ++seed);
                else if (t == long.class) f.setLong(o, ++seed * 1000L);
                else if (t == boolean.class) f.setBoolean(o, true);
                else if (t == float[].class)
                {
                    // The length 3 + seed % 5 ranges from 3 to 7, so arrays differ in length
                    // between fields.
                    float[] a = new float[3 + seed % 5];
                    for (int i = 0; i < a.length; i++) a[i] = ++seed * 0.25f;
                    f.set(o, a);
                }
                else if (t == short[].class)
                {
                    short[] a = new short[3 + seed % 5];
                    for (int i = 0; i < a.length; i++) a[i] = (short) ++seed;
                    f.set(o, a);
                }
                else if (SampleProcessor.class.isAssignableFrom(t) && f.get(o) != null) fill(f.get(o));
            }
        }
    }

    @Test
    public void everyDeviceTypesWorkoutReadsBackExactlyWhatWasWritten() throws Exception
    {
        // Device types are registered before findById looks one up below.
        DeviceTypes.registerAll(RuntimeEnvironment.getApplication());
        for (int type = 0; type <= 8; type++)
        {
            Workout w = AppUtils.DeviceModes.createDeviceSession(type);
            w.dataVersion = AppUtils.DeviceEnvironment.Defaults.defaultValue;
            w.name = "Morning row";
            w.device = new DeviceAddress(DeviceTypes.findById((byte) 81), 123456);
            w.firmwareVersion = 0x010203;
            w.userAgentType = "phone";
            w.userAgentName = "Pixel";
            w.userAgentSerialNumber = "SN-1";
            w.application = "hub";
            w.appVersion = 42;
            w.setUtcTime(1700000000123L);
            // The non-ASCII characters check that the text encoding round-trips.
            w.description = "intervals, 4 × 500 m – easy";
            fill(w.summary);
            for (int s = 0; s < 2; s++)
            {
                w.addSplit();
                for (int k = 0; k < 3; k++)
                {
                    // Each split holds samples of the class that this type's message factory
                    // makes.
                    Trackpoint p = AppUtils.DeviceModes.createDeviceMessage(type).createSample();
                    fill(p);
                    w.currentSplit.items.add(p);
                }
            }
            for (int l = 0; l < 2; l++)
            {
                Lap lap = AppUtils.DeviceModes.createDeviceFormat(type);
                fill(lap);
                w.laps.add(lap);
            }

            byte[] bytes = w.toBytes();
            assertNotNull("type " + type, bytes);

            Workout r = AppUtils.DeviceModes.createDeviceSession(type);
            SizedPacketBuffer in = new SizedPacketBuffer(-1, bytes);
            assertTrue(r.readBinary(in));
            // The reader must consume exactly the bytes written, with nothing left over and
            // nothing read past the end.
            assertEquals("type " + type + " reads as many bytes as were written", bytes.length, in.position);
            assertEquals(w.dataVersion, r.dataVersion);
            assertEquals("Morning row", r.name);
            assertEquals(81, r.device.type.id);
            assertEquals(123456, r.device.number);
            // deviceTypeMode is never assigned here, so it carries what createDeviceSession(type)
            // gave w.
            assertEquals(type, r.deviceTypeMode);
            assertEquals(0x010203, r.firmwareVersion);
            assertEquals("Pixel", r.userAgentName);
            assertEquals(42, r.appVersion);
            assertEquals(1700000000123L, r.utcTime);
            // The date is compared with w's own value instead of a literal.
            assertEquals(w.date, r.date);
            assertEquals(w.description, r.description);
            assertEquals(2, r.splits.size());
            assertEquals(3, ((com.bravolix.hub.app.stroke.SegmentList) r.splits.get(1)).items.size());
            assertEquals(2, r.laps.size());
            // The summary time is compared with zero tolerance, as a float that must survive
            // writing unchanged.
            assertEquals("type " + type, w.summary.time, r.summary.time, 0f);
            // everything else: written again, the copy gives the same bytes
            assertArrayEquals("type " + type, bytes, r.toBytes());
        }
    }
}
