/*
 * Draws a horizontal time track with a progress segment plus three labels: the clock's elapsed
 * text, the total time text and a percent text. onMeasure turns the spec size minus padding into
 * contentBounds and calls layoutLabels, which measures the label templates, positions labels and
 * track for labelMode and sets contentHeight; onDraw then draws from those rectangles, so it
 * depends on a prior measure pass.
 */
package com.bravolix.hub.views;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.bravolix.hub.util.MiscUtils;
import com.bravolix.hub.views.widget.ElapsedTimer;

public class TimeSliderView extends TypefaceView {
	
	int labelMode;
	float strokeWidth;
	int trackColor;
	int elapsedColor;
	int totalColor;
	int progressColor;
	float labelGap;
	float inset;
	float elapsedTextSize;
	float totalTextSize;
	public double progress;
	public int totalTime;
	public ElapsedTimer clock;
	public String totalTimeText;
	public String percentText;
	
	Rect viewBounds;
	Rect contentBounds;
	Rect trackBounds;
	Rect elapsedBounds;
	Rect totalBounds;
	Rect percentBounds;
	int contentHeight;

	public void setPosition(long progress) {
		clock.shiftBy(progress);
	}

	public boolean isRunning() {
		return clock.isRunning();
	}

	/**
	 * Sizes come from fixed templates rather than the current text, so label boxes keep one size
	 * as the time changes; the percent box uses the total text size.
	 */
	public void updateLabels() {
		MiscUtils.measureText("00:00", elapsedTextSize, typeface, elapsedBounds);
		MiscUtils.measureText("00:00", totalTextSize, typeface, totalBounds);
		MiscUtils.measureText("100%", totalTextSize, typeface, percentBounds);
	}

	public void layoutLabels() {
		updateLabels();
		int inset = (int) Math.ceil(this.inset);
		int stroke = (int) Math.ceil(strokeWidth);
		int leftStroke = (int) Math.floor(strokeWidth / 2);
		int gap = (int) Math.ceil(labelGap);
		// Unknown modes fall through to mode 2, track at the bottom. Each offsetTo subtracts the
		// rectangle's measured left and top from the target, and onDraw passes the resulting left
		// and top to drawText as x and baseline.
		switch (labelMode) {
		default:
		case 2:
			trackBounds.top = contentBounds.bottom - leftStroke;
			elapsedBounds.offsetTo(contentBounds.left + (contentBounds.width() - elapsedBounds.width()) / 2 - elapsedBounds.left, trackBounds.top	- leftStroke - gap - elapsedBounds.height() - elapsedBounds.top);
			totalBounds.offsetTo(contentBounds.left + inset - totalBounds.left, elapsedBounds.top);
			percentBounds.offsetTo(contentBounds.right - inset - percentBounds.left, totalBounds.top);
			// Height uses whichever label has the larger text size, compared by size rather than
			// by measured height.
			contentHeight = stroke + gap + (elapsedTextSize >= totalTextSize ? elapsedBounds.height()
					: totalBounds.height()); 
			break;
		case 1:
			elapsedBounds.offsetTo(contentBounds.left + (contentBounds.width() - elapsedBounds.width()) / 2 - elapsedBounds.left, contentBounds.top + (contentBounds.height() - elapsedBounds.height()) / 2 - elapsedBounds.top);
			totalBounds.offsetTo(contentBounds.left + inset - totalBounds.left, elapsedBounds.top);
			percentBounds.offsetTo(contentBounds.right - inset - percentBounds.left, totalBounds.top);
			contentHeight = stroke + 2 * gap + (elapsedTextSize >= totalTextSize ? elapsedBounds.height()
					: totalBounds.height()); 
			// In mode 1 the labels are centred vertically and the track sits labelGap below the
			// elapsed label's top.
			trackBounds.top = elapsedBounds.top + (int) Math.ceil(labelGap);
			break;
		case 0:
			trackBounds.top = contentBounds.top + leftStroke;
			elapsedBounds.offsetTo(contentBounds.left + (contentBounds.width() - elapsedBounds.width()) / 2 - elapsedBounds.left, trackBounds.top + leftStroke + gap - elapsedBounds.top);
			// The total label is raised by the height difference of the two labels.
			totalBounds.offsetTo(contentBounds.left + inset - totalBounds.left, elapsedBounds.top - (elapsedBounds.height() - totalBounds.height()));
			percentBounds.offsetTo(contentBounds.right - inset - percentBounds.left, totalBounds.top);
			contentHeight = stroke + gap + (elapsedTextSize >= totalTextSize ? elapsedBounds.height()
					: totalBounds.height());
			break;
		}
		trackBounds.left = contentBounds.left;
		trackBounds.right = contentBounds.right;
		trackBounds.bottom = trackBounds.top;
	}

	protected TimeSliderView() {
		super(null);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		if (typeface != null)
			paint.setTypeface(typeface);
		
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(strokeWidth);
		paint.setColor(trackColor);
		canvas.drawLine(trackBounds.left, trackBounds.top, trackBounds.right, trackBounds.bottom, paint);
		
		paint.setColor(progressColor);
		// progress is a fraction of the track width: width 200 and progress 0.25 draw 50 pixels,
		// floored.
		canvas.drawLine(trackBounds.left, trackBounds.top, trackBounds.left + (int) Math.floor(trackBounds.width() * progress), trackBounds.bottom, paint);
		
		paint.setStyle(Paint.Style.FILL);
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setColor(elapsedColor);
		paint.setTextSize(elapsedTextSize);
		canvas.drawText(clock.text, elapsedBounds.left, elapsedBounds.top, paint);
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setColor(totalColor);
		paint.setTextSize(totalTextSize);
		canvas.drawText(totalTimeText, totalBounds.left, totalBounds.top, paint);
		// The percent text is right-aligned, so its x marks where the text ends, near the right
		// inset.
		paint.setTextAlign(Paint.Align.RIGHT);
		canvas.drawText(percentText, percentBounds.left, percentBounds.top, paint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		viewBounds.left = 0;
		viewBounds.top = 0;
		viewBounds.right = widthSize;
		viewBounds.bottom = heightSize;
		
		contentBounds.left = viewBounds.left + getPaddingLeft();
		contentBounds.top = viewBounds.top + getPaddingTop();
		contentBounds.right = viewBounds.right - getPaddingRight();
		contentBounds.bottom = viewBounds.bottom - getPaddingBottom();

		layoutLabels();

		// Content height 40 with padding 8 top and bottom gives 56; AT_MOST 50 or EXACTLY keeps
		// the spec height, otherwise 56 is used. Width is always the spec size.
		int measuredHeight = contentHeight + getPaddingTop() + getPaddingBottom();

		setMeasuredDimension(widthSize, 
				heightMode == MeasureSpec.EXACTLY
				|| (heightMode == MeasureSpec.AT_MOST && heightSize <= measuredHeight) ? heightSize
				: measuredHeight);
	}

	public void setTotalTime(int totalTime) {
		this.totalTime = totalTime;
		// The total label text is refreshed here through the clock's formatSeconds.
		totalTimeText = clock.formatSeconds((double) this.totalTime);
	}
}
