package com.bravolix.hub.views.graph;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.bravolix.hub.util.IntRange;
import com.bravolix.hub.util.ListenerRegistry;
import com.bravolix.hub.views.scroll.Viewport;

/**
 * Provides the dataset being drawn, and the graph viewport.
 */

public class AxisModel {
	
	/**
	 * Listener notified with a step code.
	 */
	public interface TickListener {

		/**
		 * @param step 2 from zoomIn(), 1 from zoomOut(), 3 from resetZoom()
		 */
		public void onTick(int step);

	}

	public class TickListenerList extends ListenerRegistry<TickListener> {

		/**
		 * Listeners are called while the listeners lock is held; this overloads Object.notifyAll()
		 * and does not override it.
		 */
		protected void notifyAll(int step) {
			synchronized (listeners) {
				for (TickListener listener : listeners) {
					listener.onTick(step);
				}
			}
		}

	}
	
	/**
	 * Holds the tick listeners that notifyTicks calls.
	 */
	protected TickListenerList style;

	/**
	 * Full bounds, visible range and drawing area of the graph.
	 */
	public Viewport viewport;

	public AxisModel() {
		this(0f, 1f, 0f, 1f);
	}

	/**
	 * Uses the same values for the bounds and the initially visible range.
	 */
	public AxisModel(float minvx, float maxvx, float minvy, float maxvy) {
		this(minvx, maxvx, minvy, maxvy, minvx, maxvx, minvy, maxvy);
	}

	public AxisModel(float minvx, float maxvx, float minvy, float maxvy, float winvx, float wmaxvx, float winvy, float wmaxvy) {

		// Viewport callbacks go through this model, so overrides in subclasses take effect.
		viewport = new Viewport(minvx, maxvx, minvy, maxvy, winvx, wmaxvx, winvy, wmaxvy) {
			@Override
			public void onViewportChanged() {
				AxisModel.this.resetZoom();
			};

			@Override
			public void onSettled() {
				AxisModel.this.onScrollStart();
			};
			
			@Override
			public boolean isAnimating() {
				return AxisModel.this.canScroll();
			}
		};
		
		// notifyTicks needs this field, so resetZoom must not run while the viewport is being
		// built.
		this.style = new TickListenerList();
	}
	
	/**
	 * By default there is an 11 by 11 grid: indexes 0 to 10 map to 0 to 1 in steps of 0.1.
	 */
	public int countX() {
		return maxX();
	}

	public int maxX() {
		return 11;
	}

	public int columnCount(int xindex, int groupIndex) {
	    return 11;
	}

	public int countY(int groupIndex) {
		return 11;
	}

	public int seriesCount() {
		return 1;
	}

	public int seriesSize(int seriesIndex)
	{
		return 1;
	}

	public float yValue(int columnIndex, int valueIndex) {
		// Counts must be at least 2; a count of 1 divides by zero. Example: count 11 and index 5
		// give 0.5.
		return (float)valueIndex / (countY(columnIndex) - 1);
	}

	public float yAt(int valueIndex) {
		return this.yValue(0, valueIndex);
	}

	public float xValue(int x) {
		return (float)x / (maxX() - 1);
	}

	public float xAt(int pointIndex) {
		return this.xValue(pointIndex);
	}

	public int offsetX(int pointIndex) {
		return 0;
	}

	public float minX(int iseries) {
		return 0;
	}

	public int offsetY(int iseries) {
		return 0;
	}

	public float minY(int iSeries) {
		return 0;
	}

	public int maxY() {
		return this.countY(0);
	}

	/**
	 * Called by the viewport when scrolling starts.
	 */
	public void onScrollStart() {
	}

	public boolean canScroll() {
		return false;
	}

	/**
	 * Hook for adjusting a paint; does nothing by default.
	 */
	public void prepareYPaint(int index, Paint paint) {
	}

	/**
	 * Hook for adjusting a paint; does nothing by default.
	 */
	public void prepareXPaint(int index, Paint paint) {
	}

	/**
	 * Label step: 1 if maxCount * 2 is below seriesIndex(), else 2.
	 */
	public int labelStep(int maxCount) {
		int labelStep = maxCount;
		// maxCount only affects the comparison. With the default seriesIndex() of 1, only maxCount
		// of 0 or less gives step 1.
		if( labelStep * 2 < this.seriesIndex() ) {
			labelStep = 1;
		} else {
			labelStep = 2;
		}
		return labelStep;
	}

	public String formatLabel(int index) {
		return String.valueOf(index);
	}

	public String formatX(int index) {
		// String.format uses the default locale, so the decimal separator can be a comma.
		return String.format("%.1f", (float)index / (maxX() - 1));
	}

	public String formatY(int groupIndex, int index) {
		return String.format("%.1f", (float)index / (countY(groupIndex) - 1));
	}
	
	public boolean onCustomLabel(int index, GraphStyle style, Context ctx)
	{
		return false;
	}
	
	public int minIndex() {
		return 0;
	}

	public String xAxisTitle() {
		return("X Axis Label");
	}

	public float barWidthRatio(int dataLine, int dataIndex, int maxIndex) {
		return barWidthFor(dataLine, dataIndex, maxIndex) / viewport.contentRect.width();
	}
	
	public String yAxisTitle() {
		return("Y Axis Label");
	}

	/**
	 * Visible index range over countX() points along the x axis.
	 */
	public void xRangeAll(IntRange range) {

		// Example: bounds width 1 and 11 points give a step of 0.1; visible 0.25 to 0.62 gives
		// indexes 3 to 6.
		float stepx = viewport.viewBounds.width() / (countX() - 1);
		range.start = (int)Math.ceil((viewport.contentRect.left - viewport.viewBounds.left) / stepx);
		range.end = (int)Math.floor((viewport.contentRect.right - viewport.viewBounds.left) / stepx);

		// When no grid point lies inside the visible range, -1 to -1 marks it as empty.
		if(range.start > range.end) {
			range.start = range.end = -1;
		}
	}

	/**
	 * Visible index range over maxY() points along the y axis.
	 */
	public void yRange(IntRange range) {

		float stepx = viewport.viewBounds.height() / (maxY() - 1);
		range.start = (int)Math.ceil((viewport.contentRect.top - viewport.viewBounds.top) / stepx);
		range.end = (int)Math.floor((viewport.contentRect.bottom - viewport.viewBounds.top) / stepx);

		if(range.start > range.end) {
			range.start = range.end = -1;
		}
	}

	/**
	 * Visible index range over maxX() points along the x axis.
	 */
	public void xRange(IntRange range) {
		float stepx = viewport.viewBounds.width() / (maxX() - 1);
		range.start = (int)Math.ceil((viewport.contentRect.left - viewport.viewBounds.left) / stepx);
		range.end = (int)Math.floor((viewport.contentRect.right - viewport.viewBounds.left) / stepx);

		if(range.start > range.end) {
			range.start = range.end = -1;
		}
	}

	/**
	 * Range from 0 to minIndex() - 1, or -1 to -1 if that is empty.
	 */
	public void lastIndexRange(IntRange outRange) {
		// With the default minIndex() of 0, this gives -1 to -1.
		outRange.end = this.minIndex() - 1;
		outRange.start = (outRange.end >= 0) ? 0 : -1;
	}

	/**
	 * Visible index range over countY(groupIndex) points along the y axis.
	 */
	public void yIndexRange(int groupIndex, IntRange range) {
		float stepx = viewport.viewBounds.height() / (this.countY(groupIndex) - 1);
		range.start = (int)Math.ceil((viewport.contentRect.top - viewport.viewBounds.top) / stepx);
		range.end = (int)Math.floor((viewport.contentRect.bottom - viewport.viewBounds.top) / stepx);

		if(range.start > range.end) {
			range.start = range.end = -1;
		}
	}
	
	public void xIndexRange(int lineIndex, int groupIndex, IntRange range) {
		int lineCount = columnCount(lineIndex, groupIndex) - 1;
		// Zero columns give an empty range.
		if(lineCount < 0) {
			range.start = range.end = -1;
		} else {
			float stepx = viewport.viewBounds.width() / lineCount;
			// Floor and ceil take in one point beyond each visible edge. Only end is clamped, so
			// start can be negative when the visible range reaches left of the bounds.
			range.start = (int)Math.floor((viewport.contentRect.left - viewport.viewBounds.left) / stepx);
			range.end = (int)Math.ceil((viewport.contentRect.right - viewport.viewBounds.left) / stepx);
			if(range.end > lineCount) {
				range.end = lineCount;
			}
		}
	}

	/**
	 * Normalized X of a value in the visible range.
	 */
	public float normalizedX(int iseries, int groupIndex, int valueIndex) {
		float x = this.valueOfStep(iseries, groupIndex, valueIndex);

		return (x - viewport.contentRect.left) / (viewport.contentRect.width());
	}

	/**
	 * Normalized Y of a value in the visible range.
	 */
	public float normalizedY(int iseries, int groupIndex, int valueIndex) {
		float y = this.normalizedStep(iseries, groupIndex, valueIndex);
		return (y - viewport.contentRect.top) / (viewport.contentRect.height());
	}

	/**
	 * Value of an index, from 0 through to 1.
	 */
	public float valueOfStep(int iseries, int groupIndex, int valueIndex) {
		float value = (float)valueIndex / (columnCount(iseries, groupIndex) - 1);
		return value;
	}

	/**
	 * Distance of the index from the nearer end, relative to the last index.
	 */
	public float normalizedStep(int iseries, int xindex, int pointIndex) {
		int lineCount = this.columnCount(iseries, xindex);
		int countBefore = pointIndex;
		
		int maxIndex = lineCount - 1;
		// Example: 11 columns give maxIndex 10; index 3 gives 0.3, index 7 counts from the end and
		// also gives 0.3, and index 5 gives the peak of 0.5.
		if(pointIndex > (maxIndex / 2)) {
			countBefore = maxIndex - pointIndex;
		}
		
		return (countBefore) / ((float)maxIndex);
	}

	public int columnsFor(int seriesIndex, int groupIndex) {
		
		int lineCount = this.columnCount(seriesIndex, groupIndex);

		int maxLen = lineCount;

		return maxLen;
	}

	public int seriesIndex() {
		return 1;
	}

	public int paintColor(int seriesIndex, int dataIndex) {
		return 0xffff7f00;
	}

	public float barWidthFor(int iseries, int groupIndex, int index) {
		return 10;
	}

	public float normalizedPointX(int iseries) {
		return (this.minX(iseries) - viewport.contentRect.left) / viewport.contentRect.width();
	}

	public float normalizedPointY(int iseries) {
		return (this.minY(iseries) - viewport.contentRect.top) / viewport.contentRect.height();
	}

	public float normalizedYAt(int line, int column) {
		return (this.yValue(line, column) - viewport.contentRect.top) / viewport.contentRect.height();
	}

	public float normalizedXAt(int index) {
		return (this.xValue(index) - viewport.contentRect.left) / viewport.contentRect.width();
	}

	public float normalizedXScaled(int index) {
		return (this.xAt(index) - viewport.contentRect.left) / viewport.contentRect.width();
	}

	public float normalizedYScaled(int index) {
		return (this.yAt(index) - viewport.contentRect.top) / viewport.contentRect.height();
	}

	/**
	 * Drawing area coordinates of a point, with y growing upwards from the bottom.
	 */
	public void normalizedPointAt(int iSeries, int iPointIndex, int maxIndex, PointF outPoint) {
		this.pointAt(iSeries, iPointIndex, maxIndex, outPoint);

		outPoint.x = viewport.scratchRect.left + outPoint.x * (viewport.scratchRect.right - viewport.scratchRect.left);
		outPoint.y = viewport.scratchRect.bottom - outPoint.y * (viewport.scratchRect.bottom - viewport.scratchRect.top);
	}

	public void pointAt(int iSeries, int index, int maxIndex, PointF outPoint) {
		float normalX = this.normalizedX(iSeries, index, maxIndex);
		float normalY = this.normalizedY(iSeries, index, maxIndex);

		outPoint.x = normalX;
		outPoint.y = normalY;
	}

	/**
	 * Drawing area coordinates of a point, with y growing downwards from the top.
	 */
	public void scaledPointAt(int index, PointF outPoint) {
		this.indexToPoint(index, outPoint);

		outPoint.x = viewport.scratchRect.left + outPoint.x * (viewport.scratchRect.right - viewport.scratchRect.left);
		outPoint.y = viewport.scratchRect.top + outPoint.y * (viewport.scratchRect.bottom - viewport.scratchRect.top);
	}

	public void indexToPoint(int index, PointF outPoint) {
		outPoint.x = this.normalizedPointX(index);
		outPoint.y = this.normalizedPointY(index);
	}

	public boolean isHighlighted(int index) {
		return false;
	}

	public void notifyTicks(int step) {
		style.notifyAll(step);
	}

	public void zoomIn() {
		this.notifyTicks(2);
	}

	public void zoomOut() {
		this.notifyTicks(1);
	}

	public void resetZoom() {
		this.notifyTicks(3);
	}

	/**
	 * Calculates the bounding rectangle of a bar, from its point down to the bottom of the drawing area.
	 * @param maxIndex Number of bars the width is divided by; nothing is done if not positive
	 * @param rectangle Rectangle that shall be filled out
	 */
	public void barBounds(int iSeries, int groupIndex, int index, int maxIndex, GraphStyle style, RectF rectangle) {
		// The rectangle is left unchanged in this case.
		if(maxIndex <= 0) {
			return;
		}
		// The origin is the bottom edge of the drawing area; y grows upwards from it.
		float currentOriginY = viewport.scratchRect.top + viewport.scratchRect.height();
		PointF tempPoint = new PointF();
		this.pointAt(iSeries, groupIndex, index, tempPoint);

		tempPoint.x = viewport.scratchRect.left + tempPoint.x * (viewport.scratchRect.width());
		tempPoint.y = currentOriginY - tempPoint.y * (viewport.scratchRect.height());

		float width;

		if(style.barWidth >= 0) {
			int colCount = maxIndex;
			width = (viewport.scratchRect.width() * style.barWidth) / colCount;
		} else {
			// A negative style width falls back to the model's width: barWidthFor / visible width,
			// scaled to the area.
			width = this.barWidthRatio(iSeries, groupIndex, index) * viewport.scratchRect.width();
		}

		// Flooring and adding 0.5 puts the left and top edges on pixel centres.
		rectangle.left = (float)Math.floor(tempPoint.x - width / 2) + 0.5f;
		rectangle.right = rectangle.left + width;
		rectangle.top = (float)Math.floor(tempPoint.y) + 0.5f;

		float tempHeight = currentOriginY - rectangle.top;
		// A point below the area bottom gives a height of 0, not a negative one.
		rectangle.bottom = rectangle.top + ((tempHeight > 0) ? tempHeight:0);
	}

	/**
	 * Sets the width of the visible x range, limited to the width of the bounds.
	 * Keeps the left edge if anchorLeft is set, else the right edge, unless that would leave the bounds.
	 */
	public void setVisibleWidth(float width, boolean anchorLeft) {
		// Example: bounds 0 to 10 and visible 6 to 9. Width 5 anchored left would pass 10, so the
		// result is 5 to 10. Anchored right, it is 4 to 9.
		if(width > viewport.viewBounds.width()) {
			width = viewport.viewBounds.width();
		}
		if(anchorLeft) {
			if(!(viewport.contentRect.left + width <= viewport.viewBounds.right)) {
				viewport.contentRect.right = viewport.viewBounds.right;
				viewport.contentRect.left = viewport.contentRect.right - width;
				return;
			}
		} else {
			if(viewport.contentRect.right - width >= viewport.viewBounds.left) {
				viewport.contentRect.left = viewport.contentRect.right - width;
				return;
			}
			viewport.contentRect.left = viewport.viewBounds.left;
		}
		viewport.contentRect.right = viewport.contentRect.left + width;
	}
}
