/*
 * Feeds a two-series graph: series 0 draws the float values directly, and series 1 draws raw short
 * samples rescaled into the same units. setData stores the arrays, clamps the raw count and
 * records the peak. updateBounds then turns that peak into a y-axis ceiling that sizes the
 * viewport. The x axis spans 200 units over nine grid positions labelled in seconds, and zooming
 * recomputes the bounds first.
 */
package com.bravolix.hub.app.chart;

import android.content.Context;
import android.content.res.Resources;

import com.bravolix.hub.R;
import com.bravolix.hub.views.graph.AxisModel;
import com.bravolix.hub.views.graph.GraphStyle;

public class BarChart extends AxisModel
{
    public float[] values = new float[0];
    public short[] rawValues = new short[0];
    public int count;

    public String title;
    public int axisMax;
    public float peak = 0;

    public BarChart(String title)
    {
        super(0, 200f, 0, 1000);
        this.title = title;
    }

    /**
     * Maps a raw sample onto the axis scale, where 120 raw units equal axisMax; with axisMax 400,
     * a raw 60 becomes 200.
     */
    private float toValue(float pixelValue)
    {
        return (pixelValue - 0) * axisMax / 120f;
    }

    private float toPixel(float value)
    {
        return 0 + value * 120f / axisMax;
    }

    @Override
    public float valueOfStep(int axisIndex, int series, int step)
    {
        return step;
    }

    @Override
    public int seriesCount()
    {
        return 2;
    }

    @Override
    public int columnCount(int series, int index)
    {
        // Series 1 columns stop at the clamped count, not at the raw array length.
        return series == 0 ? values.length : count;
    }

    public void setData(float[] values, short[] rawValues, int count)
    {
        this.values = values != null ? values : new float[0];
        this.rawValues = rawValues != null ? rawValues : new short[0];
        // Clamps count to the raw array size, so 500 samples with count 800 give 500.
        this.count = this.rawValues.length < count ? this.rawValues.length : count;

        peak = 0;
        // Peak stays 0 for an empty array or for one with no positive value.
        for (int i = 0; i < this.values.length; i++) if (peak < this.values[i]) peak = this.values[i];
        updateBounds();
    }

    @Override
    public int seriesIndex()
    {
        return 2;
    }

    @Override
    public boolean onCustomLabel(int series, GraphStyle style, Context context)
    {
        final Resources r = context.getResources();

        switch (series) {
        case 0: {
            style.labelCount = 2;
            style.pointRadius = 4f;
            style.lineColor = r.getColor(R.color.br_balance_left);
            break;
        }
        case 1: {
            style.labelCount = 2;
            style.pointRadius = 4f;
            style.lineColor = r.getColor(R.color.br_balance_right);
            break;
        }

        default:
            return true;
        }

        return true;
    }

    @Override
    public int countY(int index)
    {
        return 6;
    }

    @Override
    public float yValue(int axisIndex, int index)
    {
        // Splits the content height into nine grid units; label 0 sits at the top, and labels 1 to
        // 5 sit at 1, 3, 5, 7 and 9 units below it.
        final int grid = Math.round(viewport.contentRect.height() / 9f);
        return viewport.contentRect.top + (index == 0 ? 0 : grid + grid * 2 * (index - 1));
    }

    @Override
    public float xAt(int index)
    {
        return 200f * index / (countX() - 1);
    }

    @Override
    public float xValue(int index)
    {
        return super.xValue(index) * 200f;
    }

    @Override
    public float normalizedStep(int series, int index, int step)
    {
        return (series == 0) ? values[step] : toValue((float) rawValues[step]);
    }

    @Override
    public String xAxisTitle()
    {
        return title;
    }

    @Override
    public String yAxisTitle()
    {
        return "";
    }

    @Override
    public String formatX(int x)
    {
        if (x == 0) return "0";
        else {
            // Even x uses integer division and odd x a float: with maxX 5, x 2 gives 4/4 = 1s and
            // x 3 gives 6/4 = 1.5s.
            if ((x % 2) == 0)
                return String.format("%ds", (int) (2 * x) / (maxX() - 1));
            else
                return String.format("%.1fs", (2 * x / (float) (maxX() - 1)));
        }
    }

    @Override
    public String formatY(int series, int y)
    {
        // The first series 1 label is left blank; the others convert the grid position back to raw
        // units through toPixel.
        if (y == 0 && series == 1)
            return "";

        final int value = (int) yValue(series, y);
        return String.format("%d", series == 1 ? Math.round(toPixel(value)) : value);
    }

    @Override
    public int countX()
    {
        return 9;
    }

    @Override
    public int maxX()
    {
        return 5;
    }

    @Override
    public void zoomIn()
    {
        updateBounds();
        super.zoomIn();
    }

    @Override
    public void zoomOut()
    {
        updateBounds();
        super.zoomOut();
    }

    public void updateBounds()
    {
        // round the peak up to a multiple of 200
        final int n = Math.round(peak);
        axisMax = n == 0 ? 200 : (n / 200) * 200;
        if (axisMax < n) axisMax += 200;
        viewport.viewBounds.bottom = axisMax;
        viewport.contentRect.bottom = axisMax;
        // Places the top edge at minus one eighth of axisMax by integer division, so 600 gives
        // -75.
        viewport.viewBounds.top = viewport.contentRect.top = -axisMax / 8;
    }
}
