/*
 * A TextView whose text layout is drawn shifted down by offsetTop pixels, read from the view's
 * styled attributes. The constructor reads the offset and then calls the initLayout hook, which
 * subclasses override.
 */
package com.bravolix.hub.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.bravolix.hub.R;

public class TextViewOffset extends TextView {
	public int offsetTop;

	public TextViewOffset(Context context) {
		this(context, null);
	}

	public TextViewOffset(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TextViewOffset(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = getContext().obtainStyledAttributes(attrs,
				R.styleable.TextViewOffsetTop);

		// Pixel dimension of the first styled attribute, default 0; the cast truncates, so 3.7
		// becomes 3.
		offsetTop = (int) a.getDimension(0, 0f);
		a.recycle();
		
		initLayout();
	}

	protected void initLayout() {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		TextPaint paint = getPaint();
		paint.setColor(getCurrentTextColor());
		paint.drawableState = getDrawableState();
		canvas.save();
        canvas.translate(0, offsetTop);
		// Only the layout is drawn, without calling super.onDraw; the null check covers draws that
		// happen before a layout exists.
		if (getLayout() != null) {
			getLayout().draw(canvas);
		}
		canvas.restore();
	}

}
