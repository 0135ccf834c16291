/*
 * Drives the location permission and location settings checks and reports the outcome through
 * onLocationResult. requestPermission checks the fine location permission on a new thread and
 * either goes on to the settings check or asks the user. The permission answer must be passed back
 * to handlePermissionResult, and a settings resolution started here returns to the activity under
 * its own request code. Denials and unavailable settings disconnect the location client.
 */
package com.bravolix.hub.app.BT;

import android.Manifest;
import android.app.Activity;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.bravolix.hub.WebaApp;

public class LocationPermissionHelper {
    WebaApp app;
    Activity activity;

    public LocationPermissionHelper(WebaApp app) {
        this.app = app;
        activity = null;
    }

    public void onLocationResult(int result /*0 = LocationUnknown, 1 = LocationDenied,  2 = LocationAllowed*/) {}

    public void disableLocation() {
        app.service.locationClient.disconnect();
    }

    /**
     * A grant reports 2 directly and does not run the settings check; a denial disconnects the
     * location client and reports 1.
     */
    public void handlePermissionResult(boolean granted) {
        int result = 2;
        if (!granted) {
            disableLocation();
            result = 1;
        }
        onLocationResult(result);
    }

    public void requestPermission(Activity activity) {
        this.activity = activity;
        new Thread() { @Override public void run() {
            if (ContextCompat.checkSelfPermission(LocationPermissionHelper.this.activity, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                checkLocationSettings(true);
            }
            else {
                // 10325 is the request code under which the answer reaches the activity's
                // permission result callback.
                ActivityCompat.requestPermissions(LocationPermissionHelper.this.activity,
                    new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
                    10325
                );
            }
        } }.start();
    }

    public void checkLocationSettings(boolean use_fine_location) {
        if (use_fine_location) {
            // When lowPowerOk is false, the client is not connected and result 0 is reported.
            if (app.service.locationClient.lowPowerOk) {
                app.service.locationClient.connect();
                app.service.locationClient.requestSettingsFor(true, new ResultCallback() {
                    public void onSettingsResult(LocationSettingsResult result) {
                        final Status status = result.getStatus();
                        int cbStatus = 0;
                        switch (status.getStatusCode()) {
                            case LocationSettingsStatusCodes.SUCCESS:
                                cbStatus = 2;
                                break;

                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                try {
                                    // let the user change the location settings
                                    status.startResolutionForResult(activity, 10320);
                                }
                                catch (IntentSender.SendIntentException ex) {}
                                // No result is reported here, even when starting the resolution
                                // fails; the outcome arrives through the activity's result for
                                // request code 10320.
                                return;

                            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            default:
                                disableLocation();
                                cbStatus = 0;
                                break;
                        }
                        onLocationResult(cbStatus);
                    }

                    @Override public void onResult(Result result) {
                        onSettingsResult((LocationSettingsResult) result);
                    }
                });
            }
            else onLocationResult(0);
        }
        else {
            // Fine location is not wanted, so the client is disconnected and the result counts as
            // denied.
            disableLocation();
            onLocationResult(1);
        }

    }
}
