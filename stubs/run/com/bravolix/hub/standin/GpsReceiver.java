// Stand-in for the phone's GPS receiver, on Robolectric's LocationManager shadow: from the moment
// it is started it gives a fix each second (real time, like the hub's samples) of a boat moving on a
// straight line at a steady speed, as the platform "gps" provider's location. The line (start,
// bearing) and the speed are the run's input; each fix is where the boat is at that fix's time.
//
// API:
//   GpsReceiver gps = GpsReceiver.start(lat, lon, bearingDeg, speedMps);
//       fixes go to the platform's listeners on the main looper (AppRun.waitFor lets them in);
//   gps.stop();                 no more fixes; gps.fixes() lists the ones given, in order.
// The location setting itself is the shadow's: shadowOf(locationManager).setLocationEnabled(false).
package com.bravolix.hub.standin;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

public final class GpsReceiver {

    private final Location origin;
    private final float bearing, speed;
    private final List<Location> fixes = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService clock;
    private final long startNanos = System.nanoTime(), startMillis = System.currentTimeMillis();
    private final long startElapsed = SystemClock.elapsedRealtimeNanos();

    private GpsReceiver(double lat, double lon, float bearing, float speed) {
        origin = new Location(LocationManager.GPS_PROVIDER);
        origin.setLatitude(lat);
        origin.setLongitude(lon);
        this.bearing = bearing;
        this.speed = speed;
        clock = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "standin-gps");
            t.setDaemon(true);
            return t;
        });
    }

    public static GpsReceiver start(double lat, double lon, double bearingDeg, double speedMps) {
        final GpsReceiver gps = new GpsReceiver(lat, lon, (float) bearingDeg, (float) speedMps);
        final Handler main = new Handler(Looper.getMainLooper());
        gps.clock.scheduleAtFixedRate(() -> {
            final Location fix = gps.fixAt(System.nanoTime() - gps.startNanos);
            main.post(() -> {
                if (gps.clock.isShutdown())
                    return;
                gps.fixes.add(fix);
                LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
                shadowOf(lm).simulateLocation(fix);
            });
        }, 0, 1000, TimeUnit.MILLISECONDS);
        return gps;
    }

    /**
     * Where the boat is after the given time: speed × time along the bearing, as the platform
     * measures distance (Location.distanceTo, on the WGS84 ellipsoid).
     */
    private Location fixAt(long nanos) {
        double want = speed * nanos / 1e9, d = want;
        Location l = pointAt(d);
        for (int i = 0; i < 3 && want > 0; i++) {
            d *= want / origin.distanceTo(l);
            l = pointAt(d);
        }
        l.setTime(startMillis + nanos / 1000000);
        l.setElapsedRealtimeNanos(startElapsed + nanos);
        l.setAccuracy(3f);
        l.setSpeed(speed);
        l.setBearing(bearing);
        return l;
    }

    /** The point d metres along the bearing on a sphere (the great circle from the start). */
    private Location pointAt(double d) {
        double r = 6371008.8, b = Math.toRadians(bearing);
        double lat1 = Math.toRadians(origin.getLatitude()), lon1 = Math.toRadians(origin.getLongitude());
        double lat2 = Math.asin(Math.sin(lat1) * Math.cos(d / r) + Math.cos(lat1) * Math.sin(d / r) * Math.cos(b));
        double lon2 = lon1 + Math.atan2(Math.sin(b) * Math.sin(d / r) * Math.cos(lat1), Math.cos(d / r) - Math.sin(lat1) * Math.sin(lat2));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(Math.toDegrees(lat2));
        l.setLongitude(Math.toDegrees(lon2));
        return l;
    }

    public void stop() {
        clock.shutdownNow();
    }

    public List<Location> fixes() {
        return fixes;
    }
}
