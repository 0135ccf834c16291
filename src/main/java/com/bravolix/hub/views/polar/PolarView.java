/*
 * Draws each model series as a closed polygon over a polar grid of dashed rings, and listens to a
 * PolarModel for changes. A change recomputes the model's maximum, rounds it into the Grid's
 * scale, and lays out rings and series paths again before invalidating. onMeasure fits a square
 * into the padded area and derives the radius that scales every series. Drawing paints the grid
 * first, then each series over it.
 */
package com.bravolix.hub.views.polar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.bravolix.hub.R;
import com.bravolix.hub.util.MiscUtils;
import com.bravolix.hub.views.TypefaceView;
import com.bravolix.hub.views.widget.DeferredAction;

public class PolarView extends TypefaceView implements PolarModel.ModelListener {

	class Ring {
		Rect  bounds    = new Rect();
		float ringRadius = 0;
		String text = "";
		Rect   textBounds = new Rect();
	}
	
	/**
	 * Holds the rounded scale, four evenly spaced rings with value labels, and the axis lines;
	 * axisEnds 0 and 1 end the horizontal axis, 2 and 3 the vertical one.
	 */
	class Grid {
		int       maxValue;
		Ring[]    rings     = null;
		int       ringCount = 4;
		Point[]   axisEnds  = new Point[4];
		String    label;
		Rect      labelBounds;

		public Grid() {
			super();
			maxValue = 100;
			
			for (int i = 0; i < axisEnds.length; i++) {
				axisEnds[i] = new Point();
			}
			
			label = "0";
			labelBounds = new Rect();
		}
		
		public void updateLabel() {
			MiscUtils.measureText(label, textSize, typeface, labelBounds);
		}

		/**
		 * Rounds value up by a step that grows with size: up to 100 gives 100, up to 250 gives
		 * 250, then multiples of 250 to 1000, of 500 to 2000 and of 1000 beyond, so 612 becomes
		 * 750 and 1200 becomes 1500. Rings are relaid only when the scale changes.
		 */
		public void setMaxValue(int value) {
			int x;
			if (value > 100) {
				if (value <= 250) {
					x = 250;
				}
				else if (value <= 1000) {
					x = 250*(value/250 + (value % 250 != 0 ? 1 : 0));
				}
				else if (value <= 2000) {
					x = 500*(value/500 + (value % 500 != 0 ? 1 : 0));
				}
				else {
					x = 1000*(value/1000 + (value % 1000 != 0 ? 1 : 0));
				}
			}
			else {
				x = 100;
			}
			if (maxValue != x || ringCount != 4) {
				maxValue = x;
				ringCount = 4;
				layoutRings();
			}
		}
		
		public void draw(Canvas canvas, Paint p) {
			p.setStyle(Style.STROKE);
			p.setStrokeWidth(1);
			p.setColor(gridColor);
			
			// horizontal
			canvas.drawLine(axisEnds[0].x + 0.5f, axisEnds[0].y + 0.5f,
							axisEnds[1].x + 0.5f, axisEnds[1].y + 0.5f,
							p);	
			// vertical
			canvas.drawLine(axisEnds[2].x + 0.5f, axisEnds[2].y + 0.5f,
							axisEnds[3].x + 0.5f, axisEnds[3].y + 0.5f,
							p);

			// rings
			p.setPathEffect(new DashPathEffect(new float[] {2,3}, 0));
			for (int i = 0; i < rings.length; i++) {
				canvas.drawCircle(center.x, center.y, rings[i].ringRadius, p);
			}
			p.setPathEffect(null);
			
			// labels
			p.setStyle(Style.FILL);
			p.setTextSize(textSize);
			p.setColor(labelColor);
			p.setTextAlign(Align.LEFT);
			
			// Labels sit just right of and below the center: "0" at the center, and each ring's
			// value one ring radius further down, so they run down the vertical axis.
			float x = center.x + labelPadding,
				  y = center.y + labelPadding + 1;
			
			canvas.drawText(label, x, y + labelBounds.height(), p);

			for (int i = 0; i < rings.length; i++) {
				Ring ring = rings[i];
				canvas.drawText(ring.text, x, y + ring.ringRadius + ring.textBounds.height(), p);
			}
		}
		
		/**
		 * Spaces rings evenly out to half the square's width in integer steps: a 402-wide square
		 * gives delta 50 and radii 50, 100, 150, 200, and with maxValue 750 the labels read 188,
		 * 375, 563 and 750, the outer one exact. The outer ring's bounds become extentRect, which
		 * places the axis ends and, in onMeasure, sets radius.
		 */
		public void layoutRings() {
			Rect b;
			if (ringCount > 0) {
				rings = new Ring[ringCount];
				int maxRingRadius = squareRect.width()/2,
					ringRadius = 0,
					delta = maxRingRadius/ringCount;
				Ring r = null;
				for (int i = 0; i < ringCount; i++) {
					r = new Ring();
					rings[i] = r;
					ringRadius += delta;
					r.ringRadius = ringRadius;
					r.bounds.left   = center.x - ringRadius;
					r.bounds.right  = center.x + ringRadius;
					r.bounds.top    = center.y - ringRadius;
					r.bounds.bottom = center.y + ringRadius;
					r.text = String.valueOf(i == ringCount - 1 ? maxValue : (int) Math.ceil( ((float)maxValue)/ringCount * (i + 1)));
					MiscUtils.measureText(r.text, textSize, typeface, r.textBounds);
				}
				b = r.bounds;
			}
			else {
				rings = null;
				b = squareRect;
			}
			
			extentRect.set(b);
			
			axisEnds[0].x = extentRect.left;
			axisEnds[1].x = extentRect.right;
			axisEnds[0].y = axisEnds[1].y = center.y;
			axisEnds[2].y = extentRect.top;
			axisEnds[3].y = extentRect.bottom;
			axisEnds[2].x = axisEnds[3].x = center.x;
		}
	}
	
	public class Series {
		int index;
		PolarStyle style;
		Path        path;
		
		/**
		 * Starts from a copy of the view's style so configureSeries can change this series alone;
		 * the path stays empty until updatePath runs.
		 */
		public Series(int index) {
			super();
			this.index = index;
			this.style = new PolarStyle(PolarView.this.style);
			fetchData();
			this.path  = new Path();
		}
		
		void fetchData() {
			model.configureSeries(index, style, getContext());
		}
		
		/**
		 * Fill is drawn before the stroke so the outline stays on top; a sides value of 0 strokes
		 * only.
		 */
		void draw(Canvas canvas, Paint p) {
			// bit 2: fill
			if ((style.sides & 2) != 0) {
				p.setStyle(Style.FILL);
				p.setColor(style.fillColor);
				canvas.drawPath(path, p);
			}
			// bit 1: stroke; no bits set also strokes
			if ((style.sides & 1) != 0 || style.sides == 0) {
				p.setStyle(Style.STROKE);
				p.setStrokeWidth(style.strokeWidth);
				p.setColor(style.strokeColor);
				canvas.drawPath(path, p);
			}
		}
		
		/**
		 * The first getSeriesPointCount points run from the top down the left half in steps of
		 * 180° divided by that count, and the rest run up the right half from the bottom in steps
		 * of 180° divided by their count, closing back at the top. For 3 and 4 such points, the
		 * steps are 60° and 45°. A value equal to grid.maxValue reaches radius, the outer ring. If
		 * either half has no points, the path is emptied.
		 */
		public void updatePath() {
			int pointCount = model.getPointCount(index),
				endRegionCount = model.getSeriesPointCount(index),
				leftRegionCount = pointCount - endRegionCount;
			
			if (endRegionCount > 0 && leftRegionCount > 0) {
				double	leftStep = Math.PI/endRegionCount,
						rightStep = Math.PI/leftRegionCount,
						rscale = ((double) radius)/grid.maxValue;
				
				double rp, r = model.getValue(index, 0)*rscale;
				
				path.reset();
				
				path.moveTo(center.x, (float) (((double)center.y) - r));
				
				for (int i = 1; i < endRegionCount; i++) {
					rp = model.getValue(index, i)*rscale;
					path.lineTo((float) (((double)center.x) - rp * Math.sin((double) i * leftStep)),
								(float) (((double)center.y) - rp * Math.cos((double) i * leftStep)));
				}
				
				for (int i = 0; i < leftRegionCount; i++) {
					rp = model.getValue(index, endRegionCount + i)*rscale;
					path.lineTo((float) (((double)center.x) + rp * Math.sin((double) i * rightStep)),
								(float) (((double)center.y) + rp * Math.cos((double) i * rightStep)));
				}
				
				path.close();
			}
			else {
				path.reset();
			}
		}
	}
	
	class SeriesList {
		Series[] series;
		
		public SeriesList () {
			series = new Series[0];
		}
		
		/**
		 * Reallocates the array only when the count changes, but always creates fresh Series, so
		 * every style is fetched again; their paths stay empty until updatePaths.
		 */
		void rebuild() {
			int scount = model.getSeriesCount();
			if (series.length != scount) {
				series = new Series[scount];
			}
			for (int i = 0; i < scount; i++) {
				series[i] = new Series(i);
			}
		}
		
		void drawSeries(Canvas canvas, Paint p) {
			for (int i = 0; i < series.length; i++)
				series[i].draw(canvas, p);
		}
		
		void updatePaths() {
			for (int i = 0; i < series.length; i++)
				series[i].updatePath();
		}
	}

	int gridColor;
	public DeferredAction ticker;
	int labelColor;
	int radius;
	float labelPadding;
	float textSize;
	SeriesList seriesList;
	PolarModel model;
	PolarStyle style;
	Rect contentRect;
	Rect squareRect;
	Rect extentRect;
	Point center;
	Grid grid;
	
	public PolarView(Context context) {
		super(context);
		init();
	}

	public PolarView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PolarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
		
		// Attributes are read by index into R.styleable.PolarView; the one-argument constructor
		// skips this and keeps init's values.
		TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.PolarView);
		gridColor = array.getColor(4, 0xFFFFFFFF);
		textSize  = array.getDimension(7, 14.0f);
		labelColor = array.getColor(5, 0xFFFFFFFF);
		labelPadding = array.getDimension(6, 3.0f);
		
		style.sides = array.getInt(3, 3);
		style.strokeWidth = array.getDimension(2, 4.0f);
		style.strokeColor = array.getInt(1, 0xFFFF0000);
		style.fillColor   = array.getInt(0, 0x33FF0000);
		
		array.recycle();
	}

	@Override
	public void onChanged(int kind) {
		// DATA_UPDATED keeps the existing Series and their styles; any other kind rebuilds them
		// from the model first.
		if (kind != PolarModel.DATA_UPDATED) {
			seriesList.rebuild();
		}
		model.computeMaxValue();
		grid.setMaxValue(model.maxValue);
		updateLayout();
		invalidate();
	}
	
	/**
	 * Order matters: style and model must exist before seriesList.rebuild builds Series from them,
	 * and the rects and center before grid.setMaxValue lays out rings, which all get radius 0
	 * since the square is still empty.
	 */
	public void init() {
		gridColor = 0xffffffff;
        style = new PolarStyle();
		contentRect = new Rect();
		squareRect = new Rect();
		extentRect = new Rect();
		center = new Point();
		radius = 0;
		model  = new PolarModel();
        model.listeners.addListener(this);
		grid   = new Grid();
		grid.setMaxValue(PolarModel.defaultMax);
		seriesList = new SeriesList();
		seriesList.rebuild();

        ticker = new DeferredAction();
	}
	
	public void updateLayout() {
        grid.layoutRings();
        seriesList.updatePaths();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// A new anti-aliased Paint is made for each frame, and the ticker fires after the frame's
		// content is drawn.
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setTypeface(typeface);
		
		grid.draw(canvas, p);
		seriesList.drawSeries(canvas, p);
		
		ticker.fire();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Sizes come straight from the specs whatever their mode, and the view always claims them
		// in full.
		int w = View.MeasureSpec.getSize(widthMeasureSpec), h = View.MeasureSpec.getSize(heightMeasureSpec);
        contentRect.left = getPaddingLeft();
        contentRect.top = getPaddingTop();
        contentRect.right = w - getPaddingRight();
        contentRect.bottom = h - getPaddingBottom();

        grid.updateLabel();
		
		int width = contentRect.width(),
			height = contentRect.height();

		// Room for the "0" label and its padding is taken off the height; the compound assignment
		// truncates the float result back to int.
		if (height > 0) {
			height -= grid.labelBounds.height() + labelPadding;
		}
		
		// The square's side is the smaller of width and reduced height, centered along the longer
		// side: 600 by 383 gives a 383 square starting 108 pixels in.
		if (width >= height) {
			squareRect.left = contentRect.left + (width-height)/2;
			squareRect.top = contentRect.top;
			squareRect.right = squareRect.left + height;
			squareRect.bottom = squareRect.top + height;
		}
		else {
			squareRect.left = contentRect.left;
			squareRect.top = contentRect.top + (height-width)/2;
			squareRect.right = squareRect.left + width;
			squareRect.bottom = squareRect.top + width;
		}
		
		center.x = squareRect.left + squareRect.width() / 2;
		center.y = squareRect.top + squareRect.height()/2;
		// This first layout sets extentRect so radius can be read from it; updateLayout then lays
		// out again and rebuilds the paths with that radius.
		grid.layoutRings();
		radius = extentRect.width()/2;
		updateLayout();
		
		setMeasuredDimension(w, h);
	}
	
	public void setModel(PolarModel model) {
		setModelDontInvalidate(model);
		invalidate();
	}
	
	/**
	 * Detaches from the old model first, so its notifications no longer reach this view, then
	 * rebuilds series, scale and layout from the new model without a redraw.
	 */
	public void setModelDontInvalidate(PolarModel model) {
        this.model.listeners.removeListener(this);
		this.model = model;
		this.model.listeners.addListener(this);
		seriesList.rebuild();
		this.model.computeMaxValue();
		grid.setMaxValue(this.model.maxValue);
		updateLayout();
	} 
}
