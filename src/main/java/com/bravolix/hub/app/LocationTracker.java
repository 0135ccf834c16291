/*
 * Keeps a Google Play services location client and checks whether the device's location settings
 * can serve two kinds of request. The constructor builds the client and then calls setupRequests.
 * That method builds a high-accuracy request and a balanced-power request, wraps each in a
 * settings request, and starts checkSettings. checkSettings connects, queries the two settings one
 * after the other, records the outcome in settingsOk and lowPowerOk, and then disconnects.
 * startUpdates and stopUpdates register and remove passiveListener, which forwards each fix to the
 * overridable onLocation hook.
 */
package com.bravolix.hub.app;

import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.bravolix.hub.WebaApp;

public class LocationTracker
  implements
  GoogleApiClient.ConnectionCallbacks,
  GoogleApiClient.OnConnectionFailedListener
{
  protected WebaApp app;
  protected ServiceApp service;
  /**
   * Both flags are reset to false in setupRequests. They become true only when a settings check
   * answers SUCCESS or RESOLUTION_REQUIRED, so they stay false until the asynchronous callbacks
   * arrive.
   */
  public boolean lowPowerOk, settingsOk;
  protected LocationRequest locationRequest, lowPowerRequest;
  protected LocationSettingsRequest settingsRequest, lowPowerSettings;
  public GoogleApiClient apiClient;

  LocationListener locationListener = new LocationListener()
  {
    public void onLocationChanged(Location location)
    {
      onLocation(location);
    }
  };

  LocationListener passiveListener = new LocationListener()
  {
    public void onLocationChanged(Location location)
    {
      onLocation(location);
    }
  };

  /**
   * service must be assigned before setupRequests runs, because that method reads
   * service.preferences; creating the object therefore also starts a settings check.
   */
  public LocationTracker(WebaApp app0, ServiceApp service0) {
    app = app0;
    service = service0;
    // Build the GoogleApiClient
    GoogleApiClient.Builder gb = new GoogleApiClient.Builder(service)
      .addConnectionCallbacks(this)
      .addOnConnectionFailedListener(this).addApi(LocationServices.API);
    apiClient = gb.build();
    setupRequests();
  }

	@Override
	public void onConnected(Bundle connectionHint)
  {
	}

	@Override
	public void onConnectionFailed(ConnectionResult result)
  {
		// Only SERVICE_VERSION_UPDATE_REQUIRED reaches onConnectionError; every other failure code
		// is dropped here.
		if (result.getErrorCode() == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
      onConnectionError(result);
    }
	}

	@Override
	public void onConnectionSuspended(int cause) {
  }

	/**
	 * Empty hook called by both listeners for every fix; a subclass overrides it to consume
	 * locations.
	 */
	public void onLocation(Location loc) {
  }

	public void onConnectionError(ConnectionResult result) {
  }

	public void requestSettings(ResultCallback<LocationSettingsResult> callback) {
    requestSettingsWith(callback, settingsRequest);
  }

	public void requestSettingsWith
    (ResultCallback<LocationSettingsResult> callback, LocationSettingsRequest request)
  {
		PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi
      .checkLocationSettings(apiClient, request);
		result.setResultCallback(callback);
	}

	/**
	 * Picks one of the two prebuilt settings requests; both results are delivered to the same
	 * callback type.
	 */
	public void requestSettingsFor
    (boolean lowPower, ResultCallback<LocationSettingsResult> callback) {
    if (lowPower) {
      requestLowPowerSettings(callback);
    } else {
      requestSettings(callback);
    }
	}
	public void requestLowPowerSettings
    (ResultCallback<LocationSettingsResult> callback) {
    requestSettingsWith(callback, lowPowerSettings);
	}

	private void checkSettings() {
		connect();
		requestSettings(new ResultCallback<LocationSettingsResult>() {
			@Override
			public void onResult(LocationSettingsResult result) {
				Status status = result.getStatus();
				switch (status.getStatusCode()) {
				case LocationSettingsStatusCodes.SUCCESS:
				case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
					settingsOk = true;
					break;
				default:
					settingsOk = false;
					break;
				}
				// The low-power check starts only inside the first callback. The two checks
				// therefore run in sequence, and settingsOk is set before lowPowerOk.
				requestLowPowerSettings(new ResultCallback<LocationSettingsResult>() {
          @Override
					public void onResult(LocationSettingsResult result) {
						Status status = result.getStatus();
						switch (status.getStatusCode()) {
						case LocationSettingsStatusCodes.SUCCESS:
						case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
							lowPowerOk = true;
							break;
						default:
							lowPowerOk = false;
							break;
						}
						// Disconnect waits until both results are in, so the client stays
						// connected across the whole check.
						disconnect();
					}
				});
			}
		});
	}

	public void connect() {
		apiClient.connect();
	}

	public void disconnect() {
		// Guarded, so calling it while not connected does nothing.
		if (apiClient.isConnected())
			apiClient.disconnect();
	}

	public void setupRequests() {
		locationRequest = new LocationRequest();
		locationRequest.setInterval(1000);
		locationRequest.setMaxWaitTime(1000);
		locationRequest.setFastestInterval(500);
    // Falls back to 4 metres when the preference has not been stored.
    int displacement = service.preferences.getInt
      ("location_smallest_displacement", 4);
		locationRequest.setSmallestDisplacement(displacement);
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
		builder.addLocationRequest(locationRequest);
		builder.setAlwaysShow(true);
		settingsRequest = builder.build();
		settingsOk = false;

		lowPowerRequest = new LocationRequest();
		lowPowerRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

		builder = new LocationSettingsRequest.Builder();
		builder.addLocationRequest(lowPowerRequest);
		builder.setAlwaysShow(true);
		lowPowerSettings = builder.build();
		lowPowerOk = false;

    checkSettings();
	}

    /**
     * Changes the high-accuracy request in place; updates requested through startUpdates after
     * this call use the new value.
     */
    public void setDisplacement(int meters) {
        locationRequest.setSmallestDisplacement(meters);
    }

    public int getDisplacement() {
        // The stored float is truncated, for example 4.7 becomes 4.
        return (int) locationRequest.getSmallestDisplacement();
    }

  @SuppressWarnings("MissingPermission")
  public void startUpdates() {
	  // Updates are requested only while the client is connected. Otherwise the call does nothing
	  // and nothing retries it.
	  if (apiClient.isConnected()) {
        LocationServices.FusedLocationApi.requestLocationUpdates
          (apiClient, locationRequest, passiveListener);
      }
	}
  public void stopUpdates() {
	  if (apiClient.isConnected()) {
        LocationServices.FusedLocationApi.removeLocationUpdates
          (apiClient, passiveListener);
      }
	}
}
