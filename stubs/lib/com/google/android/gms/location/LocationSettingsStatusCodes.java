// Stand-in for Google Play services' LocationSettingsStatusCodes (0 success and 6 resolution
// required are the codes the app's own comments name).
package com.google.android.gms.location;

public final class LocationSettingsStatusCodes {
    public static final int SUCCESS = 0;
    public static final int RESOLUTION_REQUIRED = 6;
    public static final int SETTINGS_CHANGE_UNAVAILABLE = 8;

    private LocationSettingsStatusCodes() {}
}
