// Stand-in for Google Play services' LocationRequest: the parameters of a location update request,
// kept for the stand-in FusedLocationProviderApi (interval and smallest displacement are used).
package com.google.android.gms.location;

/**
 * Uses the real class's defaults, but its setters store any value, whereas the real ones throw
 * IllegalArgumentException on a negative interval or displacement.
 */
public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private long interval = 3600000L;
    private long fastestInterval = 600000L;
    private long maxWaitTime = 0L;
    private float smallestDisplacement = 0f;
    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;

    public LocationRequest setInterval(long millis) { interval = millis; return this; }
    public long getInterval() { return interval; }

    public LocationRequest setFastestInterval(long millis) { fastestInterval = millis; return this; }
    public long getFastestInterval() { return fastestInterval; }

    public LocationRequest setMaxWaitTime(long millis) { maxWaitTime = millis; return this; }
    public long getMaxWaitTime() { return maxWaitTime; }

    public LocationRequest setSmallestDisplacement(float meters) { smallestDisplacement = meters; return this; }
    public float getSmallestDisplacement() { return smallestDisplacement; }

    public LocationRequest setPriority(int priority) { this.priority = priority; return this; }
    public int getPriority() { return priority; }
}
