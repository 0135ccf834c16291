/*
 * A Preference that carries a Typeface, null after construction until setTypeface or direct field
 * access replaces it; the constructor chain resets it to null at each level.
 */
package com.bravolix.hub.views;

import android.content.Context;
import android.graphics.Typeface;
import android.preference.Preference;
import android.util.AttributeSet;

public class TypefacePreference extends Preference {
	public Typeface typeface;

	public TypefacePreference(Context context) {
		this(context, null);
		resetTypeface();
	}

	public TypefacePreference(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		resetTypeface();
	}

	public TypefacePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		resetTypeface();
	}

	private void resetTypeface() {
		typeface = null;
	}

	public void setTypeface(Typeface typeface) {
		this.typeface = typeface;
	}
}
