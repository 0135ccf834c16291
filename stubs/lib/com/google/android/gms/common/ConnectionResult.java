// Stand-in for Google Play services' ConnectionResult (play-services location client): the outcome
// of GoogleApiClient.connect() as the stand-in GoogleApiClient reports it. Only the members the app
// calls, plus the code the stand-in reports when the platform has no GPS provider.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    /** Reported by the stand-in when the platform LocationManager has no GPS provider. */
    public static final int API_UNAVAILABLE = 16;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public boolean isSuccess() {
        return errorCode == SUCCESS;
    }
}
