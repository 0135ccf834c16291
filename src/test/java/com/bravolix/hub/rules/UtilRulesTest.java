/*
 * Checks, with JUnit, the least-squares polynomial fit, two ring buffers, the timer scheduler and
 * the server URL parser. Each test builds its subject, feeds it input whose result can be worked
 * out by hand, and asserts that result exactly or within a small tolerance. The helpers list and
 * assertFit turn doubles into the solver's list form and compare coefficients, while count and
 * filter inspect the event strings the timer listener records into a list that both the timer
 * callbacks and the test thread use.
 */
package com.bravolix.hub.rules;

import static org.junit.Assert.*;

import com.bravolix.hub.app.stroke.SampleRingBuffer;
import com.bravolix.hub.net.ParsedUrl;
import com.bravolix.hub.util.CircularFloatBuffer;
import com.bravolix.hub.util.LeastSquaresSolver;
import com.bravolix.hub.util.TimerScheduler;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Rules of the small utilities the jobs rest on: the least-squares fit, the ring buffers, timers and server URLs. */
public class UtilRulesTest
{
    /**
     * Boxes the given doubles into the ArrayList<Double> form that LeastSquaresSolver.solve takes
     * for x and y.
     */
    static ArrayList<Double> list(double... v)
    {
        ArrayList<Double> l = new ArrayList<>();
        for (double d : v) l.add(d);
        return l;
    }

    /**
     * Coefficients are compared lowest power first, each within 1e-6, and the failure message
     * names the index and the whole list.
     */
    static void assertFit(double[] expected, ArrayList<Double> a)
    {
        assertEquals(expected.length, a.size());
        for (int i = 0; i < expected.length; i++) assertEquals("a" + i + " of " + a, expected[i], a.get(i), 1e-6);
    }

    @Test
    public void leastSquaresRecoversLinesAndParabolasAndRefusesSingularSystems()
    {
        ArrayList<Double> a = new ArrayList<>();
        // Two points fix a line: (0,1) and (1,3) give intercept 1 and slope 2. The same list a is
        // reused as output, and each solve leaves only its own coefficients in it.
        assertTrue(LeastSquaresSolver.solve(1, list(0, 1), list(1, 3), a));
        assertFit(new double[] {1, 2}, a);

        // noisy line, symmetric noise: the fit is the line itself
        assertTrue(LeastSquaresSolver.solve(1, list(-2, -1, 0, 1, 2), list(-6.5, -1.5, 1, 3.5, 8.5), a));
        // Against y = 1 + 3.5x the residuals are -0.5, 1, 0, -1, 0.5. They sum to zero, and so do
        // the residuals times x, so this line is the least-squares fit.
        assertFit(new double[] {1, 3.5}, a);

        // y = 2 - 3x + 0.5x^2 on unevenly spaced points, with large x to exercise pivoting
        double[] xs = {-4, 0.5, 3, 10, 25, 60};
        ArrayList<Double> y = new ArrayList<>();
        for (double x : xs) y.add(2 - 3 * x + 0.5 * x * x);
        assertTrue(LeastSquaresSolver.solve(2, list(xs), y, a));
        assertFit(new double[] {2, -3, 0.5}, a);

        // a cubic through four points is exact
        double[] cx = {1, 2, 4, 7};
        ArrayList<Double> cy = new ArrayList<>();
        for (double x : cx) cy.add(-1 + 0.25 * x * x * x);
        // Degree 3 has four coefficients for four points, so the fit passes through every point.
        assertTrue(LeastSquaresSolver.solve(3, list(cx), cy, a));
        assertFit(new double[] {-1, 0, 0, 0.25}, a);

        // all points at one x: a line is undetermined
        assertFalse(LeastSquaresSolver.solve(1, list(2, 2, 2), list(1, 2, 3), a));
        // On failure the list is left empty, so the cubic's coefficients from the previous call
        // are not left behind.
        assertTrue(a.isEmpty());
    }

    @Test
    public void ringBuffersKeepTheNewestValuesInOrderAcrossTheWrap()
    {
        // With capacity 5, pushing 1 to 13 keeps only 9 to 13, and valueAt(0) is the oldest kept
        // value, not the newest.
        CircularFloatBuffer c = new CircularFloatBuffer(5);
        for (int i = 1; i <= 3; i++) c.push(i);
        assertEquals(3, c.available());
        assertEquals(1f, c.valueAt(0), 0f);
        for (int i = 4; i <= 13; i++) c.push(i);
        assertEquals(5, c.available());
        for (int lag = 0; lag < 5; lag++) assertEquals(9f + lag, c.valueAt(lag), 0f);

        SampleRingBuffer r = new SampleRingBuffer();
        int cap = r.capacity;
        assertTrue(r.isEmpty());
        // The buffer wraps, and only samples 0 to 9 carry force 1000. peak still reads 1000 after
        // those samples are overwritten, so it tracks the largest force pushed, not the largest
        // force held.
        for (int i = 0; i < cap + 37; i++) r.push((short) i, (short) -i, i, i < 10 ? 1000 : 0);
        assertEquals(cap, r.count());
        assertEquals(1000f, r.peak, 0f);
        // the oldest kept sample is number 37, the newest cap + 36
        assertEquals(37f, r.firstLevelOffset(0), 0f);
        assertEquals(cap + 36f, r.firstLevelOffset(cap - 1), 0f);
        // The newest sample is cap - 1 slots from head, so indexAt counts from the oldest sample.
        assertEquals(cap - 1, r.distance(r.head, r.indexAt(cap - 1)));

        // a range that wraps is copied in time order
        int from = r.indexAt(cap - 40), to = r.indexAt(cap - 30);
        short[] codes = new short[r.distance(from, to)];
        assertTrue(from > to);
        r.copyRange(r.firstCodes, codes, from, to);
        short[] expected = new short[codes.length];
        for (int i = 0; i < expected.length; i++) expected[i] = (short) (cap - 3 + i);
        assertArrayEquals(expected, codes);
    }

    @Test(timeout = 10000)
    public void aCancelledOrReplacedTimerNeverFires() throws Exception
    {
        TimerScheduler timers = new TimerScheduler();
        final List<String> events = new CopyOnWriteArrayList<>();
        timers.listeners.addListener(new TimerScheduler.Listener()
        {
            @Override public void onFinished(int id) { events.add("tick" + id); }
            @Override public void onTick(int id, int remaining) { events.add("rep" + id + ":" + remaining); }
            @Override public void onCancelled(int id) { events.add("once" + id); }
        });

        // Every callback appends a tagged string, so the assertions can count each kind of event
        // per id.
        timers.scheduleOnce(1, 150);
        timers.scheduleOnce(2, 150);
        timers.scheduleOnce(2, 60);      // replaces the first id-2 timer
        // Three repeats give onTick with remaining 2, 1, then 0.
        timers.scheduleRepeating(3, 20, 3);
        timers.schedule(4, 20);
        // cancel is true only when a pending timer was removed, so the second call finds nothing.
        assertTrue(timers.cancel(1));
        assertFalse(timers.cancel(1));
        Thread.sleep(400);
        assertTrue(timers.cancel(4));
        Thread.sleep(30);                 // lets a tick already under way finish
        // The count is taken after cancelling and settling, and the final check shows no tick4
        // arrived in the next 150 ms.
        int ticks = count(events, "tick4");
        Thread.sleep(150);

        assertEquals(0, count(events, "once1"));
        assertEquals(1, count(events, "once2"));
        assertEquals(Arrays.asList("rep3:2", "rep3:1", "rep3:0"), filter(events, "rep3"));
        assertTrue(ticks >= 2);
        assertEquals(ticks, count(events, "tick4"));
    }

    static int count(List<String> l, String s)
    {
        int n = 0;
        for (String e : l) if (e.equals(s)) n++;
        return n;
    }

    static List<String> filter(List<String> l, String prefix)
    {
        List<String> r = new ArrayList<>();
        for (String e : l) if (e.startsWith(prefix)) r.add(e);
        return r;
    }

    @Test
    public void serverUrlsParseIntoPartsAndFormatBack()
    {
        // Surrounding spaces and the trailing slash are dropped, and the path keeps no leading
        // slash.
        ParsedUrl u = new ParsedUrl(" https://example.test:8443/api/v1/ ");
        assertTrue(u.parse());
        assertEquals("https", u.scheme);
        assertEquals("example.test", u.host);
        assertEquals(8443, u.port);
        assertEquals("api/v1", u.path);
        assertEquals("https://example.test:8443/api/v1", u.toUrl());

        // With http and no explicit port, the port reads 80 and toUrl gives only host and path.
        u = new ParsedUrl("http://127.0.0.1/sync");
        assertTrue(u.parse());
        assertEquals("http", u.scheme);
        assertEquals("127.0.0.1", u.host);
        assertEquals(80, u.port);
        assertEquals("sync", u.path);
        assertEquals("127.0.0.1/sync", u.toUrl());

        u = new ParsedUrl("host:9000");
        assertTrue(u.parse());
        assertEquals("host", u.host);
        assertEquals(9000, u.port);
        assertEquals("", u.path);

        // A port that is not a number, or an empty host, makes parse fail.
        assertFalse(new ParsedUrl("host:abc/x").parse());
        assertFalse(new ParsedUrl(":80").parse());

        u = new ParsedUrl("host/a:b");
        assertTrue("a colon in the path is no port", u.parse());
        assertEquals("host", u.host);
        assertEquals("a:b", u.path);
    }
}
