// Stand-in for Google Play services' FusedLocationProviderApi: passes the platform GPS provider's
// location updates to the listener, at the request's interval, and only after a movement of at
// least the request's smallest displacement since the last location passed on. It makes up no
// locations. removeLocationUpdates stops them.
package com.google.android.gms.location;

import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

/**
 * Routes fused-location requests to the platform GPS provider alone, ignoring the request's
 * priority, fastest interval and max wait time, whereas the real fused provider picks its sources
 * by priority and may deliver faster or batched updates.
 */
public class FusedLocationProviderApi {
    private static final int STATUS_SUCCESS = 0;
    private static final int STATUS_ERROR = 13;

    private final Map<LocationListener, android.location.LocationListener> active =
            new HashMap<LocationListener, android.location.LocationListener>();

    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        if (!client.isConnected() || listener == null) return new PendingResult<Status>(new Status(STATUS_ERROR));
        LocationManager lm = client.getLocationManager();
        final float minDistance = request.getSmallestDisplacement();

        android.location.LocationListener platform = new android.location.LocationListener() {
            Location last;

            @Override
            public void onLocationChanged(Location location) {
                if (location == null) return;
                if (last != null && minDistance > 0 && last.distanceTo(location) < minDistance) return;
                last = location;
                listener.onLocationChanged(location);
            }

            @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
            @Override public void onProviderEnabled(String provider) {}
            @Override public void onProviderDisabled(String provider) {}
        };

        synchronized (active) {
            android.location.LocationListener old = active.remove(listener);
            if (old != null) lm.removeUpdates(old);
            try {
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), minDistance, platform, Looper.getMainLooper());
            } catch (RuntimeException e) { // no permission or no GPS provider
                return new PendingResult<Status>(new Status(STATUS_ERROR));
            }
            active.put(listener, platform);
        }
        return new PendingResult<Status>(new Status(STATUS_SUCCESS));
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener platform;
        synchronized (active) {
            platform = active.remove(listener);
        }
        if (platform != null) client.getLocationManager().removeUpdates(platform);
        return new PendingResult<Status>(new Status(STATUS_SUCCESS));
    }
}
