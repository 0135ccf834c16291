package com.bravolix.hub.app;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

/**
 * Asks for the given runtime permissions that are not granted yet and reports the outcome through
 * onPermissionCheckDone. The activity forwards its onRequestPermissionsResult calls here; only the
 * results of this helper's own request code count.
 */
public class PermissionHelper {
	/**
	 * Request code of the system permission dialog started by this helper (10325 is the location
	 * request of the sensor pick flows).
	 */
	public static final int REQUEST_CODE = 10326;

	protected String[] permissions;
	protected Activity activity;

	public PermissionHelper(String[] permissions, Activity activity) {
		this.permissions = permissions;
		this.activity = activity;
	}

	/**
	 * Reports true at once when every permission is granted; otherwise asks for the missing ones
	 * and reports when their result arrives.
	 */
	public void requestMissingPermissions() {
		ArrayList<String> missing = new ArrayList<>();
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
				missing.add(permission);
			}
		}

		if (missing.isEmpty()) {
			onPermissionCheckDone(true);
		}
		else {
			ActivityCompat.requestPermissions(activity, missing.toArray(new String[missing.size()]), REQUEST_CODE);
		}
	}

	/**
	 * An empty result, as on a cancelled request, counts as denied.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode != REQUEST_CODE) {
			return;
		}

		boolean allGranted = grantResults.length > 0;
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				allGranted = false;
			}
		}

		onPermissionCheckDone(allGranted);
	}

	/**
	 * Called once per request with whether every asked permission is granted.
	 */
	public void onPermissionCheckDone(boolean allGranted) {
	}
}
