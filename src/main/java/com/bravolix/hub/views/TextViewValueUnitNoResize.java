/*
 * Draws a value string and a smaller unit string side by side, placed by gravity with a gap
 * between them and the unit's bottom shifted by bottomOffset. onMeasure and setValue measure both
 * strings into valueBounds and unitBounds; onDraw moves those rectangles into place and draws each
 * string with its rectangle's bottom as baseline, so setUnit should precede setValue.
 */
package com.bravolix.hub.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;

import com.bravolix.hub.R;
import com.bravolix.hub.util.MiscUtils;

public class TextViewValueUnitNoResize extends TextViewOffset {
	public int bottomOffset;
	public int gap;
	public float valueSize;
	public float unitSize;
	public String unit;
	Rect valueBounds, unitBounds;
	
	public TextViewValueUnitNoResize(Context context) {
		this(context, null);
	}

	public TextViewValueUnitNoResize(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TextViewValueUnitNoResize(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = getContext().obtainStyledAttributes(attrs,
				R.styleable.TextViewValueUnitNoResize);

		DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
		// The value size default of 56 is used as pixels, while the unit, gap and bottom-offset
		// defaults are converted from sp or dp with the display metrics.
		valueSize = a.getDimension(3, 56f);
		unitSize = a.getDimension(2, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
				20f,
				dm));
		gap = (int) Math
				.ceil(a.getDimension(0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				5f,
				dm)));
		bottomOffset = (int) Math
				.ceil(a.getDimension(1, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				0f,
				dm)));
		a.recycle();

		initLayout();
	}

	/**
	 * Also runs from the TextViewOffset constructor, so construction runs it twice and the unit
	 * ends up empty.
	 */
	@Override
	protected void initLayout() {
		unit = "";
		valueBounds = new Rect();
		unitBounds = new Rect();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int contentL = getCompoundPaddingLeft();
		int contentT = getCompoundPaddingTop();
		int contentR = getCompoundPaddingRight();
		int contentB = getCompoundPaddingBottom();

		int measuredW = getWidth();
		int measuredH = getHeight();

		int contentMask = getGravity();
		int horizontal = contentMask & Gravity.HORIZONTAL_GRAVITY_MASK;
		// Any vertical gravity other than TOP and CENTER_VERTICAL places the value against the
		// bottom padding; centring uses the full height, e.g. height 100 and value height 40 give
		// top 30 before offsetTop.
		int vertical = contentMask & Gravity.VERTICAL_GRAVITY_MASK;

		// Read text position
		int textT = vertical == Gravity.TOP ? contentT + offsetTop
				: vertical == Gravity.CENTER_VERTICAL ? ((measuredH - valueBounds
						.height()) / 2) + offsetTop : measuredH - contentB
						- valueBounds.height() + offsetTop;

		if (horizontal == Gravity.LEFT) {
			valueBounds.offsetTo(contentL, textT);
			unitBounds.offsetTo(valueBounds.right + gap, valueBounds.bottom - unitBounds.height() + bottomOffset);
		}
		else if (horizontal == Gravity.CENTER_HORIZONTAL) {
			// The gap only counts when the unit has width; the block is centred in the full view
			// width, so 200 wide with value 80, gap 5 and unit 30 gives left (200 - 115) / 2 = 42.
			int totalWidth = unitBounds.width() > 0 ?
					valueBounds.width() + gap + unitBounds.width() :
						valueBounds.width();

			int contentRect = getWidth();
			int left = (contentRect - totalWidth) / 2;

			valueBounds.offsetTo(left, textT);
			unitBounds.offsetTo(valueBounds.right + gap, valueBounds.bottom - unitBounds.height() + bottomOffset);
		}
		else {
			// Right and other gravities put the unit flush with the right padding and the value
			// gap pixels to its left, or the value itself flush right when the unit has no width.
			unitBounds.offsetTo(measuredW - contentR - unitBounds.width(), valueBounds.height() + textT  - unitBounds.height() + bottomOffset);
			valueBounds.offsetTo(unitBounds.width() > 0 ? unitBounds.left - gap - valueBounds.width() : measuredW - contentR - valueBounds.width(), textT);
		}
		
		TextPaint paint = getPaint();
		paint.setColor(getCurrentTextColor());
		paint.setTextSize(valueSize);
		paint.setTextAlign(Paint.Align.LEFT);
 		canvas.drawText(getText().toString(), valueBounds.left, valueBounds.bottom, paint);		
 		
		paint.setTextSize(unitSize);
		paint.setTextAlign(Paint.Align.LEFT);
 		canvas.drawText(unit, unitBounds.left, unitBounds.bottom, paint);		
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// width and height of parent View.
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		Typeface tf = getTypeface();
		
		MiscUtils.measureText(getText().toString(), valueSize, tf, valueBounds);
		MiscUtils.measureText(unit, unitSize, tf, unitBounds);

		int measured = getPaddingLeft() + getPaddingRight() + valueBounds.width() + gap + unitBounds.width();
		
		// EXACTLY, or AT_MOST smaller than the content, takes the spec width, otherwise the
		// content width including the gap: content 150 with AT_MOST 120 gives 120, with AT_MOST
		// 300 gives 150. Height is always the spec size.
		setMeasuredDimension(widthMode == MeasureSpec.EXACTLY
				|| (widthMode == MeasureSpec.AT_MOST && widthSize <= measured) ? widthSize
				: measured, heightSize);
	
	}
	
	public void setUnit(String unit) {
		this.unit = unit;
	}

	public void setValue(String value) {
		setText(value);
		Typeface tf = getTypeface();		
		MiscUtils.measureText(getText().toString(), valueSize, tf, valueBounds);
		MiscUtils.measureText(unit, unitSize, tf, unitBounds);
		invalidate();
	}
}
