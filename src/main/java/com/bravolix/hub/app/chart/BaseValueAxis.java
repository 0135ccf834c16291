/*
 * Describes a live chart whose points come from a RingBuffer assigned to source, by default on a
 * grid of 11 horizontal and 5 vertical ticks. The vertical scale scaleMax is recomputed by
 * updateScaleMax from getMaxValue before each zoom in or out. pixelToValue and valueToPixel
 * convert between a second series' units and that scale, and subclasses supply the series and the
 * peak.
 */
package com.bravolix.hub.app.chart;

import com.bravolix.hub.app.stroke.RingBuffer;
import com.bravolix.hub.views.graph.AxisModel;

public class BaseValueAxis extends AxisModel {
    public String label;
    /**
     * Starts at 0 and is set to a positive value only by updateScaleMax.
     */
    int scaleMax;
    public RingBuffer source;

    public BaseValueAxis(float left, float top, float right, float bottom, String label) {
        super(left, top, right, bottom);
        this.label = label;
        this.scaleMax = 0;
        this.source = null;
    }

    public float pixelToValue(float y) {
        return (y - 0) * scaleMax / 2.5f;
    }

    @Override
    public float xAt(int x) {
        // Spreads countX ticks evenly across the view: with 11 ticks and a right edge of 1000,
        // tick 3 sits at 300.
        return viewport.viewBounds.right * x / (countX() - 1);
    }

    @Override
    public float valueOfStep(int serie, int rank, int x) {
        return x;
    }

    @Override
    public int columnCount(int serie, int axis) {
        return source != null ? source.count() : 0;
    }

    public float valueToPixel(float y) {
        return 2.5f * y / scaleMax + 0;
    }

    @Override
    public float xValue(int x) {
        return viewport.viewBounds.right * super.xValue(x);
    }

    @Override
    public float yValue(int series, int y) {
        return viewport.contentRect.height() / 5f * (y + 1);
    }

    @Override
    public String xAxisTitle() {
        return label;
    }

    @Override
    public String yAxisTitle() {
        return "";
    }

    @Override
    public String formatX(int x) {
        // Integer arithmetic: with a right edge of 1000 and maxX 6, tick 5 reads 1000 / 100 * 5 /
        // 5, giving "10s".
        return x == 0 ? "0" : String.format("%ds", (int) (viewport.viewBounds.right / 100f * x) / (maxX() - 1));
    }

    @Override
    public String formatY(int serie, int y) {
        int yv = (int)yValue(serie, y);
        // Series 1 labels show the grid value converted back through valueToPixel with one
        // decimal; other series show the raw integer.
        return serie == 1 ? String.format("%.1f", valueToPixel(yv)) : String.format("%d", yv);
    }

    @Override
    public int countX() {
        return 11;
    }

    @Override
    public int countY(int series) {
        return 5;
    }

    @Override
    public int maxX() {
        return 6;
    }

    @Override
    public void zoomIn() {
        // Rescales before the base zoom so the zoom starts from bounds that match the current
        // peak.
        updateScaleMax();
        super.zoomIn();
    }

    @Override
    public void zoomOut() {
        updateScaleMax();
        super.zoomOut();
    }

    public float getMaxValue() {
        return 0f;
    }

    @Override
    public int seriesIndex() {
        return 2;
    }

    public void updateScaleMax() {
        // Below 100 the scale is fixed at 100; otherwise it rounds up to a multiple of 250, so 610
        // gives 500 and then 750, while 500 stays 500.
        int val = Math.round(getMaxValue());
        if (val < 100) {
            scaleMax = 100;
        } else {
            scaleMax = val == 0 ? 250 : val / 250 * 250;
            if (scaleMax < val) scaleMax += 250;
        }
        // The view and content bottoms both follow the new scale.
        viewport.viewBounds.bottom = scaleMax;
        viewport.contentRect.bottom = scaleMax;
    }

}
