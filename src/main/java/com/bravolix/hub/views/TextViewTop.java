/*
 * A TextView that pins its text to the top: construction replaces the vertical gravity with TOP,
 * and onDraw raises the layout by the gap between the font's top and ascent metrics.
 */
package com.bravolix.hub.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class TextViewTop extends TextView {
	Paint.FontMetrics fontMetrics = new Paint.FontMetrics();

	public TextViewTop(Context context) {
		this(context, null);
	}

	public TextViewTop(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TextViewTop(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyGravity();
	}

	protected void applyGravity() {
		// Horizontal gravity bits are kept, so CENTER becomes CENTER_HORIZONTAL | TOP.
		setGravity((getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) | Gravity.TOP);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		TextPaint paint = getPaint();
		paint.setColor(getCurrentTextColor());
		paint.drawableState = getDrawableState();
		paint.getFontMetrics(fontMetrics);
		canvas.save();
		// top lies at or above ascent, so the shift is zero or negative; with top -30 and ascent
		// -26 the text moves up 4 pixels.
		canvas.translate(0, fontMetrics.top - fontMetrics.ascent);
		if (getLayout() != null) {
			getLayout().draw(canvas);
		}
		canvas.restore();
	}
}
