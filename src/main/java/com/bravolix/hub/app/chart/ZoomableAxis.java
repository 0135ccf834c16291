/*
 * Plots up to count sources over the points list at one x unit per point: viewBounds spans the
 * data, and contentRect is the visible window inside it. viewport2 picks a ZoomStep from levels
 * for the requested width; its stepX spaces the x labels and its stepY the ticks. zoom(0) fits all
 * points, while zoom(n) shows n points pinned to the newest ones as long as atEnd holds, and
 * refreshLayout reapplies this after the data grows. setSources must come before drawing, because
 * the y methods index sources directly.
 */
package com.bravolix.hub.app.chart;

import android.content.Context;

import com.bravolix.hub.app.stroke.Trackpoint;
import com.bravolix.hub.i.slots.PlainItemB;
import com.bravolix.hub.util.IntRange;
import com.bravolix.hub.views.graph.AxisModel;
import com.bravolix.hub.views.graph.GraphStyle;
import com.bravolix.hub.views.graph.ZoomLevels;
import com.bravolix.hub.views.graph.ZoomStep;

import java.util.ArrayList;

public class ZoomableAxis extends AxisModel {
    public static final ZoomStep[] levels = {
        new ZoomStep(0, 10, 10,  2.0, 1.0),

        new ZoomStep(10, 20, 20,  5.0, 1.0),

        new ZoomStep(20, 50, 50, 10.0, 5.0),

        new ZoomStep(50, 100, 100, 20.0, 10.0),

        new ZoomStep(100, 200, 200, 50.0, 10.0),

        new ZoomStep(200, 500, 500, 100.0, 50.0),

        new ZoomStep(500, 1000, 1000, 200.0, 100.0),

        new ZoomStep(1000, 2000, 2000, 500.0, 200.0),

        new ZoomStep(2000, 5000, 5000, 1000.0, 500.0),

        new ZoomStep(5000, 10000, 10000, 2000.0, 1000.0),

        new ZoomStep(10000, 20000, 10000, 5000.0, 2000.0),

        new ZoomStep(20000, 50000, 10000, 10000.0, 5000.0),

        new ZoomStep(50000, Integer.MAX_VALUE, 10000, 20000.0, 10000.0)
    };

    public ArrayList<Trackpoint> points = null;
    public PlainItemB[] sources = new PlainItemB[0];
    /**
     * Number of sources in use, which can be fewer than sources.length; it also serves as the
     * series count.
     */
    public int count = 0;
    ZoomLevels viewport2 = new ZoomLevels(levels);
    /**
     * Set by zoom(0), so refreshLayout refits the whole data instead of keeping a window.
     */
    boolean zoomedOut = false;
    /**
     * True while the window follows the newest points; resetZoom sets it with a tolerance.
     */
    public boolean atEnd = false;
    public float scale = 1.0f;
    public String unit = "";

    public ZoomableAxis() {
        super(0, 0, 0, 100);
        // fitData can be overridden, so a subclass override runs here before that subclass's own
        // fields are initialised.
        setPoints((ArrayList<Trackpoint>)null);
    }

    @Override
    public float xAt(int index) {
        return (float) (index * viewport2.stepY);
    }

    @Override
    public float valueOfStep(int series, int group, int index) {
        return index + 1;
    }

    @Override
    public float xValue(int step) {
        return (float) (step * viewport2.stepX);
    }

    @Override
    public float yValue(int series, int group) {
        // Splits the plot height into valueIndex - 1 bands: bottom 300 and valueIndex 4 put group
        // 1 at 200.
        return viewport.viewBounds.bottom / ((float)sources[series].valueFormat.valueIndex - 1) * (group + 1);
    }

    @Override
    public float normalizedStep(int series, int group, int stepIndex) {
        float r = 0;
        if (count > 0) {
            PlainItemB som = sources[series];
            // Maps a value onto the plot height and multiplies by scale: value 50, minValue 0,
            // range 200, bottom 100 and scale 1 give 25.
            r = (points.get(stepIndex).getValue(som.typeCode) - som.valueFormat.minValue) * viewport.viewBounds.bottom / som.valueFormat.range * scale;
        }
        return r;
    }

    @Override
    public String xAxisTitle() {
        return "";
    }

    @Override
    public String yAxisTitle() {
        return "";
    }

    @Override
    public String formatX(int index) {
        return String.format("%d", index * (int) viewport2.stepX);
    }

    @Override
    public String formatY(int series, int group) {
        PlainItemB som = sources[series];
        // Divides the range by scale so labels match points that normalizedStep multiplied by
        // scale: minValue 0, range 300, scale 2 and valueIndex 4 give the value 100 for group 1.
        return som.valueFormat.formatValue(som.valueFormat.minValue + (som.valueFormat.range / scale / ((float)sources[series].valueFormat.valueIndex - 1) * (group + 1)), scale);
    }

    @Override
    public int countX() {
        return viewport2.countY;
    }

    @Override
    public int countY(int series) {
        return ((int)sources[series].valueFormat.valueIndex) - 1;
    }

    @Override
    public int maxX() {
        return viewport2.countX;
    }

    @Override
    public int maxY() {
        return sources[0].valueFormat.valueOrder;
    }

    @Override
    public int seriesCount() {
        return count;
    }

    @Override
    public int columnCount(int series, int group) {
        return points != null && count > 0 ? points.size() : 0;
    }

    @Override
    public int seriesIndex() {
        return count;
    }

    // With three series the middle one is drawn against its own axis.
    @Override
    public boolean isHighlighted(int series) {
        return seriesIndex() == 3 && series == 1;
    }

    @Override
    public boolean onCustomLabel(int index, GraphStyle style, Context context) {
        style.labelCount = 2;
        // The line colour comes from the source's sortIndex.
        style.lineColor = count > 0 ? sources[index].sortIndex : -1;
        style.pointRadius = 4;
        return true;
    }

    @Override
    public float yAt(int index) {
        return viewport.viewBounds.bottom / ((float)sources[0].valueFormat.valueOrder - 1) * index;
    }

    public void setScale(float scale) {
        // zoomIn is called only when the scale actually changes.
        if (this.scale != scale) {
            this.scale = scale;
            this.zoomIn();
        }
    }

    public void resetViewport() {
        viewport.contentRect.left = viewport.viewBounds.left;
        viewport.contentRect.right = viewport.viewBounds.right;
    }

    @Override
    public void xIndexRange(int series, int segment, IntRange range) {
        int r = columnCount(series, segment) - 1;
        if (r >= 0) {
            // Starts one point left of the window and ends at the last point the window reaches,
            // clamped to the data: left 10.5, right 20.2 and 30 points give 9 to 20.
            range.start = (int) Math.floor(viewport.contentRect.left - viewport.viewBounds.left);
            if (range.start > 0) range.start -= 1;

            range.end = (int) Math.ceil(viewport.contentRect.right - viewport.viewBounds.left) - 1;
            if (range.end > r) range.end = r;
        } else {
            range.start = -1;
            range.end = -1;
        }
    }

    @Override
    public void xRange(IntRange dest) {
        if (viewport2.current != null) {
            // Counts only label steps that lie inside the window: stepX 10, left 15 and right 48
            // give steps 2 to 4, and a window too narrow for any step gives -1.
            dest.start = (int) Math.ceil((viewport.contentRect.left - viewport.viewBounds.left) / viewport2.stepX);
            dest.end = (int) Math.floor((viewport.contentRect.right - viewport.viewBounds.left) / viewport2.stepX);
            if (dest.start > dest.end) {
                dest.start = -1;
                dest.end = -1;
            }
        } else {
            dest.start = -1;
            dest.end = -1;
        }
    }

    @Override
    public void xRangeAll(IntRange dest) {
        if (viewport2.current != null) {
            dest.start = (int) Math.ceil((viewport.contentRect.left - viewport.viewBounds.left) / viewport2.stepY);
            dest.end = (int) Math.floor((viewport.contentRect.right - viewport.viewBounds.left) / viewport2.stepY);
            if (dest.start > dest.end) {
                dest.start = -1;
                dest.end = -1;
            }
        } else {
            dest.start = -1;
            dest.end = -1;
        }
    }

    @Override
    public void yIndexRange(int series, IntRange range) {
        // ps is the pixel height of one band, and the end drops one band.
        float ps = this.viewport.viewBounds.height() / (this.sources[series].valueFormat.valueIndex - 1);
        range.start = (int) Math.ceil((this.viewport.contentRect.top - this.viewport.viewBounds.top) / ps);
        range.end = (int) Math.floor((this.viewport.contentRect.bottom - this.viewport.viewBounds.top) / ps) - 1;
        if (range.start > range.end) {
            range.start = -1;
            range.end = -1;
        }
    }

    /**
     * The level follows the window width maxX, while the bounds cover the whole data width maxY.
     */
    protected void setRange(int maxX, int maxY) {
        viewport2.zoomTo(maxX);
        this.viewport.viewBounds.left = 0;
        this.viewport.viewBounds.right = maxY;
    }

    protected void resize(int maxX) {
        viewport2.zoomTo(maxX);
        this.viewport.viewBounds.left = 0;
        // The bounds end at the index viewport2 holds after zoomTo, not at the data size.
        this.viewport.viewBounds.right = viewport2.index;
    }

    public void setPoints(ArrayList<Trackpoint> points) {
        this.points = points;
        fitData();
    }

    public void setSources(PlainItemB[] sources, int count) {
        this.sources = sources;
        this.count = count;
    }

    public void zoom(int maxX)
    {
        if (maxX == 0) {
            this.zoomedOut = true;
            atEnd = true;

            fitData();
            resetViewport();
        } else {
            this.zoomedOut = false;
            int maxY = points != null ? points.size() : 0;

            if (maxX <= maxY) {
                setRange(maxX, maxY);
                // Pins the window to the end when it follows the data or would run past it: right
                // bound 500, left 450 and width 100 give a window from 400 to 500.
                if (atEnd || viewport.contentRect.left + maxX >= viewport.viewBounds.right) {
                    viewport.contentRect.right = viewport.viewBounds.right;
                    viewport.contentRect.left = viewport.contentRect.right - maxX;
                } else {
                    viewport.contentRect.right = viewport.contentRect.left + maxX;
                    // Returning skips atEnd = true, so a panned window stays put on later
                    // refreshes.
                    return;
                }
            } else {
                // A window wider than the data switches to that level and shows everything.
                resize(maxX);
                resetViewport();
            }

            atEnd = true;
        }
    }

    public void fitData()
    {
        resize(points != null ? points.size() : 0);
    }

    @Override
    public void resetZoom() {
        super.resetZoom();

        // Counts as at the end when the right edge is within a twentieth of the window width: at
        // width 100 a gap of 4 qualifies and a gap of 6 does not.
        atEnd = Math.abs(viewport.contentRect.right - viewport.viewBounds.right) <= viewport.contentRect.width() / 20;
    }

    public void refreshLayout() {
        if (zoomedOut) {
            // Refits only once the data has outgrown the current level's index.
            if (viewport2.index < (points != null ? points.size() : 0))
                fitData();
            resetViewport();
        } else {
            // Keeps the current window width; the bounds grow to the data size only when the data
            // is at least as wide as the window.
            int maxX = (int) viewport.contentRect.width();
            int maxY = points != null ? points.size() : 0;
            if (maxX <= maxY)
                setRange(maxX, maxY);

            // Slides the window to the newest data: width 100 with 600 points gives a window from
            // 500 to 600.
            if (atEnd) {
                viewport.contentRect.right = viewport.viewBounds.right;
                viewport.contentRect.left = viewport.contentRect.right - maxX;
            }
        }
        this.zoomIn();
    }
}
