// Stand-in for Google Play services' GoogleApiClient (the real one never connects without the Play
// services app). This one works on android.location.LocationManager: connect() succeeds when the
// platform has a GPS provider, otherwise the failure listeners get a ConnectionResult; callbacks
// arrive on the main looper. Where the phone does have a Play services app (package
// com.google.android.gms) older than the 16.0.0 client needs, connect() fails as the real client
// does, with SERVICE_VERSION_UPDATE_REQUIRED.
package com.google.android.gms.common.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();
        private final List<Api<?>> apis = new ArrayList<Api<?>>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public Builder addApi(Api<?> api) {
            apis.add(api);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, callbacks, failedListeners);
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private final Handler handler;
    private volatile boolean connected;

    GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks, List<OnConnectionFailedListener> failedListeners) {
        this.context = context;
        this.callbacks = new ArrayList<ConnectionCallbacks>(callbacks);
        this.failedListeners = new ArrayList<OnConnectionFailedListener>(failedListeners);
        this.handler = new Handler(Looper.getMainLooper());
        this.connected = false;
    }

    /** The platform location service the stand-in APIs work on. */
    public LocationManager getLocationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** True when the platform lists a GPS provider (enabled or not). */
    public boolean hasGpsProvider() {
        LocationManager lm = getLocationManager();
        return lm != null && lm.getAllProviders().contains(LocationManager.GPS_PROVIDER);
    }

    /** The Play services version the 16.0.0 location client asks for (GOOGLE_PLAY_SERVICES_VERSION_CODE). */
    static final int REQUIRED_VERSION = 12451000;

    /** True when a Play services app is installed and older than the client needs. */
    boolean servicesOutdated() {
        try {
            return context.getPackageManager().getPackageInfo("com.google.android.gms", 0).versionCode < REQUIRED_VERSION;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void connect() {
        if (connected) return;
        if (hasGpsProvider() && !servicesOutdated()) {
            connected = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (ConnectionCallbacks c : callbacks) c.onConnected(null);
                }
            });
        } else {
            final ConnectionResult result = new ConnectionResult(servicesOutdated()
                    ? ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED : ConnectionResult.API_UNAVAILABLE);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (OnConnectionFailedListener l : failedListeners) l.onConnectionFailed(result);
                }
            });
        }
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }
}
