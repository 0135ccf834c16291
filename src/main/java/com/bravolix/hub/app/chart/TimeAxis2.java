/*
 * Maps a time series stored as sample lists onto a zoomable chart. Samples are grouped in units of
 * 100, the view spans one unit per group, and ZoomLevels picks tick spacing from the ranges table.
 * Subclass setData stores the lists, then calls setMaxValue and setSampleCount, which size the
 * bounds, capacity and zoom. After that, columnCount, xIndexRange and the subclasses'
 * normalizedStep convert between screen columns and sample indices through getPixelsPerUnit, whose
 * zoom factor depends on the scratch and content widths and is recomputed by updateScale.
 */
package com.bravolix.hub.app.chart;

import com.bravolix.hub.app.stroke.DataSeries;
import com.bravolix.hub.util.IntRange;
import com.bravolix.hub.util.MiscUtils;
import com.bravolix.hub.views.graph.AxisModel;
import com.bravolix.hub.views.graph.ZoomLevels;
import com.bravolix.hub.views.graph.ZoomStep;

public class TimeAxis2 extends AxisModel {
    /**
     * Ordered by rising span, each step starting where the previous one ends, with the last one
     * open up to Integer.MAX_VALUE.
     */
    public static final ZoomStep[] ranges = {
            new ZoomStep(0, 1, 1, 0.2, 0.2),
            new ZoomStep(1, 3, 1, 0.5, 0.5),
            new ZoomStep(3, 5, 1, 1, 1),
            new ZoomStep(5, 20, 1, 2, 1),
            new ZoomStep(20, 2 * 60, 10, 10, 5),
            new ZoomStep(2 * 60, 5 * 60, 60, 30, 15),
            new ZoomStep(5 * 60, 10 * 60, 60, 30, 30),
            new ZoomStep(10 * 60, 20 * 60, 2 * 60, 60, 60),
            new ZoomStep(20 * 60, 60 * 60, 5 * 60, 300, 150),
            new ZoomStep(60 * 60, 2 * 60 * 60, 10 * 60, 600, 300),
            new ZoomStep(2 * 60 * 60, 5 * 60 * 60, 20 * 60, 1200, 600),
            new ZoomStep(5 * 60 * 60, 10 * 60 * 60, 60 * 60, 3600, 1800),
            new ZoomStep(10 * 60 * 60, 20 * 60 * 60, 100 * 60, 6000, 3000),
            new ZoomStep(20 * 60 * 60, Integer.MAX_VALUE, 200 * 60, 12000, 6000),
    };

    public String label;
    public int index;
    /**
     * Never below 1 once updateScale has run; getPixelsPerUnit divides by it.
     */
    float zoom;
    public int groupCount;
    ZoomLevels scale;
    /**
     * Number of samples in the current data; lookups past it clamp to the last sample.
     */
    int sampleCount;
    /**
     * groupCount * 100, the sample count rounded up to a whole group: 250 samples give 300.
     */
    int capacity;
    /**
     * Top of the vertical scale as set by setMaxValue.
     */
    int maxValue;

    public TimeAxis2(int index, String label) {
        super(0, 0, 0, 1000);
        this.index = index;
        this.zoom = 1f;
        scale = new ZoomLevels(ranges);
        this.label = label;
    }

    @Override
    public float xAt(int x) {
        return (float) (x * scale.stepY);
    }

    @Override
    public float valueOfStep(int serie, int rank, int x) {
        return x / getPixelsPerUnit();
    }

    @Override
    public int columnCount(int serie, int axis) {
        if (viewport.scratchRect.right > viewport.scratchRect.left && capacity > 0) {
            // When zoom is above 1 this equals sampleCount, one column per sample; at zoom 1 the
            // columns stride over the samples.
            return Math.round(sampleCount / (float) capacity * getPixelsPerUnit() * viewport.viewBounds.width());
        } else
            return 0;
    }

    public void setMaxValue(float maxValue) {
        int val = Math.round(maxValue);
        if (val < 100) {
            this.maxValue = 100;
        } else {
            // Above 100 the scale rounds up to a multiple of 250: 610 gives 500 and then 750,
            // while 500 stays 500.
            this.maxValue = val == 0 ? 250 : val / 250 * 250;
            if (this.maxValue < val) this.maxValue += 250;
        }
        viewport.viewBounds.bottom = this.maxValue;
        viewport.contentRect.bottom = this.maxValue;
    }

    @Override
    public void xIndexRange(int series, int rank, IntRange range) {
        int sc;
        if (groupCount >= 0) {
            double step = viewport.viewBounds.width() / (double)groupCount / getPixelsPerUnit();
            // The visible content edges, measured from the view's left edge, are divided by step
            // to give the first and last index.
            range.start = (int)Math.floor((viewport.contentRect.left - viewport.viewBounds.left) / step);
            range.end = (int)Math.ceil((viewport.contentRect.right - viewport.viewBounds.left) / step);
            sc = columnCount(series, rank);
            // Keeps the computed end only when it does not pass the drawn columns; otherwise end
            // falls back to columnCount.
            if (range.end <= sc) return;
        } else {
            range.start = -1;
            sc = -1;
        }
        range.end = sc;
    }

    public void setData(DataSeries table) { }

    @Override
    public void xRange(IntRange range) {
        if (scale.current != null) {
            // Start rounds up and end rounds down so only ticks inside the content are listed; an
            // empty result, or no current zoom step, gives -1 for both.
            range.start = (int)Math.ceil((viewport.contentRect.left - viewport.viewBounds.left) / scale.stepX);
            range.end = (int)Math.floor((viewport.contentRect.right - viewport.viewBounds.left) / scale.stepX);
            if (range.start <= range.end) return;
        }
        range.end = -1;
        range.start = -1;
    }

    public float pixelToValue(float y) {
        // Inverse of valueToPixel: with maxValue 500, 1.0 maps to 200 and back.
        return (y - 0) * maxValue / 2.5f;
    }

    @Override
    public float xValue(int x) {
        return (float) (x * scale.stepX);
    }

    @Override
    public float yValue(int series, int y) {
        // Five lines at fifths of the content height: with a height of 500 they sit at 100, 200,
        // 300, 400 and 500.
        return viewport.contentRect.height() / 5f * (y + 1);
    }

    @Override
    public String xAxisTitle() {
        return label;
    }

    @Override
    public void xRangeAll(IntRange range) {
        if (scale.current != null) {
            // Same as xRange but spaced by stepY, the spacing xAt uses.
            range.start = (int)Math.ceil((viewport.contentRect.left - viewport.viewBounds.left) / scale.stepY);
            range.end = (int)Math.floor((viewport.contentRect.right - viewport.viewBounds.left) / scale.stepY);
            if (range.start <= range.end) return;
        }
        range.end = -1;
        range.start = -1;
    }

    public float valueToPixel(float y) {
        return 2.5f * y / maxValue + 0;
    }

    @Override
    public String yAxisTitle() {
        return "";
    }

    @Override
    public String formatX(int x) {
        // Steps below 1 keep their fraction through formatSeconds; larger steps are truncated to
        // int and go through formatHms.
        return scale.stepX < 1 ? MiscUtils.formatSeconds(x * scale.stepX) : MiscUtils.formatHms(x * (int) scale.stepX);
    }

    @Override
    public String formatY(int serie, int y) {
        int yv = (int)yValue(serie, y);
        return serie == 1 ? String.format("%.1f", valueToPixel(yv)) : String.format("%d", yv);
    }

    @Override
    public int countX() {
        return scale.countY;
    }

    @Override
    public int countY(int series) {
        return 5;
    }

    @Override
    public int maxX() {
        return scale.countX;
    }

    public void setSampleCount(int n) {
        sampleCount = n;
        // Groups of 100 samples, rounded up: 250 samples give 3 groups and a view 3 units wide.
        groupCount = (int)Math.ceil(sampleCount / 100f);
        scale.zoomTo(groupCount);
        viewport.viewBounds.right = (float)groupCount;
        viewport.contentRect.left = 0;
        viewport.contentRect.right = (float)groupCount;
        // With more than 10 groups only 10 units are shown at first, zoomed to that span.
        if (groupCount > 10) {
            scale.applyFor(10);
            setVisibleWidth(10, false);
        }
        // capacity must be set before updateScale, which leaves zoom at 1 while capacity is 0.
        capacity = groupCount * 100;
        updateScale();
    }

    public void setZoom(int time) {
        final int foo = (int)Math.ceil(sampleCount / 100f);
        // A time of 0, or any span at or beyond the data, shows everything from 0 to the group
        // count.
        if (time == 0 || time >= foo) {
            scale.applyFor(foo);
            viewport.contentRect.left = 0;
            viewport.contentRect.right = (float)foo;
            return;
        }
        scale.applyFor((float)time);
        setVisibleWidth((float)time, false);
    }

    public void updateScale() {
        if (viewport.scratchRect.right > viewport.scratchRect.left && capacity > 0) {
            // When the scratch area has more pixels than the visible samples, zoom exceeds 1 and
            // getPixelsPerUnit becomes capacity / viewBounds.width, so each column lands on one
            // sample; fewer pixels leave zoom at 1.
            zoom = viewport.scratchRect.width() * viewport.viewBounds.width() / (viewport.contentRect.width() * capacity);
            if (zoom < 1f) zoom = 1f;
        } else
            zoom = 1f;
    }

    @Override
    public int seriesIndex() {
        return 2;
    }

    public float getPixelsPerUnit() {
        // A scratch width of 600, zoom 1 and content width 3 give 200 pixels per unit.
        return viewport.scratchRect.width() / zoom / viewport.contentRect.width();
    }

    @Override
    public void resetZoom() {
        updateScale();
        super.resetZoom();
    }

    @Override
    public boolean canScroll() {
        // Returns true only when the width-dependent zoom changed, after resetting the base zoom;
        // the base resetZoom is called directly because zoom is already current.
        float prev = zoom;
        updateScale();
        if (prev != zoom) {
            super.resetZoom();
            return true;
        }
        return false;
    }

}
