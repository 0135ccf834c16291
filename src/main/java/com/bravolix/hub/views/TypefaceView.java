/*
 * A plain View holding an optional Typeface for subclasses such as TimeSliderView, which uses it
 * to measure and draw labels; each constructor in the chain resets it to null, so it stays null
 * until setTypeface is called.
 */
package com.bravolix.hub.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

public class TypefaceView extends View {
	public Typeface typeface;

	public TypefaceView(Context context) {
		this(context, null);
		resetTypeface();
	}

	public TypefaceView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		resetTypeface();
	}

	public TypefaceView(Context context, AttributeSet attrs, int defStyle) {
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
