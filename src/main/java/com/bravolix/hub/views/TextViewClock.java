/*
 * Shows an ElapsedTimer's text in a TextView: every constructor ends in init, which creates the
 * timer and copies its current text, and the timer's onTick and onTextChanged callbacks write new
 * text and invalidate the view. setTime moves the timer by the given delta.
 */
package com.bravolix.hub.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.bravolix.hub.views.widget.ElapsedTimer;

public class TextViewClock extends TextView {
	public ElapsedTimer clock;

	public void setTime(long delta) {
		clock.shiftBy(delta);
	}
	
	public TextViewClock(Context context) {
		this(context, null);
	}

	public TextViewClock(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TextViewClock(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	protected void init() {
    	clock = new ElapsedTimer(2) {
			@Override
			public void onTick() {
				setText(text);
				refreshText();
				invalidate();
			}

			@Override
			public void onTextChanged(String newText) {
				setText(newText);
				refreshText();
				invalidate();
			}
		};
		setText(clock.text);
	}

	private void refreshText() {
	}
}
