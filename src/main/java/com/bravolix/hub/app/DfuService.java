/*
 * Supplies ActivityBLEDFU as the activity class returned by the superclass hook a().
 */
package com.bravolix.hub.app;

import a.a.a.a.c;

import android.app.Activity;

import com.bravolix.hub.activities.ActivityBLEDFU;

//////////////////////// DFU SERVICE ////////////////////////
public class DfuService extends c {
	@Override protected Class<? extends Activity> a() {
		return ActivityBLEDFU.class;
	}
}
