// Stand-in for Google Play services' SettingsApi: the check reads the platform GPS provider —
// enabled gives SUCCESS, disabled gives RESOLUTION_REQUIRED (Status opens the location settings).
// A client that is not connected (no GPS provider, outdated Play services, or never connected)
// gets API_NOT_CONNECTED, as from the real API.
package com.google.android.gms.location;

import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class SettingsApi {
    /** CommonStatusCodes.API_NOT_CONNECTED */
    static final int API_NOT_CONNECTED = 17;

    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
        int code;
        if (!client.isConnected()) {
            code = API_NOT_CONNECTED;
        } else if (client.getLocationManager().isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            code = LocationSettingsStatusCodes.SUCCESS;
        } else {
            code = LocationSettingsStatusCodes.RESOLUTION_REQUIRED;
        }
        return new PendingResult<LocationSettingsResult>(new LocationSettingsResult(new Status(code)));
    }
}
