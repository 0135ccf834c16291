/*
 * Describes a three-series time graph fed by a TimedSampleTrack: series 0, 1 and 2 plot the
 * track's id, type and level for each step, with one column per stored sample. The x axis spans
 * unit, taken from RingBuffer.capacityFor(10), over eleven grid positions labelled in seconds. The
 * y grid splits the content height into quarters.
 */
package com.bravolix.hub.app.chart;

import android.content.Context;

import com.bravolix.hub.R;
import com.bravolix.hub.app.stroke.RingBuffer;
import com.bravolix.hub.app.stroke.TimedSampleTrack;
import com.bravolix.hub.views.graph.AxisModel;
import com.bravolix.hub.views.graph.GraphStyle;

public class TimeAxis extends AxisModel
{
    /**
     * Shared by every instance; it sets both the axis extent and the second labels.
     */
    public static final float unit = RingBuffer.capacityFor(10);

    public String title;
    public TimedSampleTrack settings = null;

    public TimeAxis(String title)
    {
        super(0, unit, 0, 1024);
        this.title = title;
    }

    @Override
    public float valueOfStep(int axisIndex, int series, int step)
    {
        return step;
    }

    @Override
    public int seriesCount()
    {
        return 3;
    }

    @Override
    public int columnCount(int series, int index)
    {
        // Without settings, the graph draws no columns.
        return settings != null ? settings.count() : 0;
    }

    @Override
    public boolean onCustomLabel(int series, GraphStyle style, Context context)
    {
        style.labelCount = 2;
        style.pointRadius = 4f;
        switch (series) {
        case 0: {
            style.lineColor = context.getResources().getColor(R.color.weba_green_l);
            break;
        }
        case 1: {
            style.lineColor = context.getResources().getColor(R.color.br_balance_left);
            break;
        }
        case 2: {
            style.lineColor = context.getResources().getColor(R.color.br_balance_right);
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
        return 5;
    }

    @Override
    public float yValue(int axisIndex, int index)
    {
        // Labels fall at one to five quarters of the content height as index runs from 0 to 4.
        return viewport.contentRect.height() / 4 * (index + 1);
    }

    @Override
    public float xAt(int index)
    {
        return unit * index / (countX() - 1);
    }

    @Override
    public float xValue(int index)
    {
        return super.xValue(index) * unit;
    }

    @Override
    public float normalizedStep(int series, int index, int step)
    {
        if (settings != null) {
            // Steps past the track's count, and series numbers other than 0 to 2, read as 0.
            switch (series) {
            case 0:
                return step < settings.count() ? settings.currentId(step) : 0;
            case 1:
                return step < settings.count() ? settings.currentType(step) : 0;
            case 2:
                return step < settings.count() ? settings.currentLevel(step) : 0;
            }
        }

        return 0;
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
        // Scales x by unit over 100, truncates, then divides by maxX - 1, which is 5, in integer
        // arithmetic.
        return x == 0 ? "0" : String.format("%ds", (int) (unit / 100 * x) / (maxX() - 1));
    }

    @Override
    public String formatY(int series, int y)
    {
        // Shows the grid position minus one, truncated to an int.
        return String.format("%d", (int) yValue(series, y) - 1);
    }

    @Override
    public int countX()
    {
        return 11;
    }

    @Override
    public int maxX()
    {
        return 6;
    }
}
