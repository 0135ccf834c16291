/*
 * Stores and fetches typed key-value settings in the private "app_settings" SharedPreferences. A
 * few booleans go instead to the app's default preference file, which is a separate store. Each
 * put opens the store, edits one key and calls apply, which updates memory at once and writes to
 * disk in the background. Byte arrays are stored as Base64 strings, and getBytes returns the
 * caller's default when that string is empty or absent.
 */
package com.bravolix.hub.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;

/** Default preference storage method, backed by the "app_settings" shared
 * preferences. */
public class AppPreferences {
	/**
	 * Used to open the preference store on every call; no SharedPreferences object is cached.
	 */
	protected Context context;
	
	/////////////////////////////////////////////////////////////////////////
	public AppPreferences(Context ctxt) {
		context = ctxt;
	}
	
	/////////////////////////////////////////////////////////////////////////
	// setters
	/////////////////////////////////////////////////////////////////////////
	public void putFloat(String name, float value) {
		// Each setter repeats this open-edit-apply sequence for one key. Reading a key back with a
		// getter of a different type makes SharedPreferences throw ClassCastException.
		SharedPreferences prefs = 
			context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putFloat(name, value);
		editor.apply();
	}
	
	public void putInt(String name, int value) {
		SharedPreferences prefs = 
			context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(name, value);
		editor.apply();
	}
	
	public void putLong(String name, long value) {
		SharedPreferences prefs = 
			context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(name, value);
		editor.apply();
	}

	public void putString(String name, String value) {
		SharedPreferences prefs =
			context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(name, value);
		editor.apply();
	}
	
	public void putBoolean(String name, boolean value) {
		SharedPreferences prefs = 
			context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(name, value);
		editor.apply();
	}
	
	public void putBytes(String name, byte[] value) {
		// NO_WRAP keeps the encoding on one line. A null array is stored as the empty string, and
		// an empty array also encodes to it, so getBytes returns the default for both.
		String binary = (value != null)
			? Base64.encodeToString(value, 0, value.length, Base64.NO_WRAP)
			: "";
		putString(name, binary);
	}
	
	/////////////////////////////////////////////////////////////////////////
	// getters
	/////////////////////////////////////////////////////////////////////////
	public float getFloat(String name, float defaultVal) {
		SharedPreferences prefs = 
			context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
		return prefs.getFloat(name, defaultVal);
	}
	
	public int getInt(String name, int defaultVal) {
		SharedPreferences prefs = 
			context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
		return prefs.getInt(name, defaultVal);
	}
	
	public long getLong(String name, long defaultVal) {
		SharedPreferences prefs = 
			context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
		return prefs.getLong(name, defaultVal);
	}
	
	public String getString(String name, String defaultVal) {
		SharedPreferences prefs =
			context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
		return prefs.getString(name, defaultVal);
	}
	
	public boolean getBoolean(String name, boolean defaultVal) {
		SharedPreferences prefs = 
			context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
		return prefs.getBoolean(name, defaultVal);
	}
	
	public byte[] getBytes(String name, byte[] defaultVal) {
		SharedPreferences prefs = 
			context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
		// Using "" as the fallback makes a missing key and a stored null both lead to defaultVal;
		// DEFAULT decoding accepts the NO_WRAP text.
		String binary = prefs.getString(name, "");
		return (!TextUtils.isEmpty(binary))
			? Base64.decode(binary, Base64.DEFAULT) : defaultVal;
	}

	/////////////////////////////////////////////////////////////////////////
	// default preference methods
	/////////////////////////////////////////////////////////////////////////
	public void putDefaultBoolean(String name, boolean value) {
		// Writes to the default preferences file, not "app_settings", so getBoolean does not see
		// these keys.
		SharedPreferences prefs = 
			PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(name, value);
		editor.apply();
	}
	
	public boolean getDefaultBoolean(String name, boolean defaultVal) {
		SharedPreferences prefs = 
			PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(name, defaultVal);
	}
}
