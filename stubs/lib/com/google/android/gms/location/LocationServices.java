// Stand-in for Google Play services' LocationServices: the API token and the two APIs the app
// uses, both working on the platform LocationManager (see FusedLocationProviderApi, SettingsApi).
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {
    public static final Api<Object> API = new Api<Object>("LocationServices.API");
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final SettingsApi SettingsApi = new SettingsApi();

    private LocationServices() {}
}
