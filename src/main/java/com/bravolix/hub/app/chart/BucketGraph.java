/*
 * Draws one curve per stroke sample in a SegmentList. valueOfStep reads the distance array of
 * sample setIdx, and normalizedStep reads its force array at the same step. seriesSize is the
 * number of items, and columnCount is the length of that sample's distance array, or zero when the
 * array or the list is missing. The bound is not recomputed on zoom; the caller passes the maximum
 * to updateAxisMax.
 */
package com.bravolix.hub.app.chart;

import android.content.Context;
import android.content.res.Resources;

import com.bravolix.hub.R;
import com.bravolix.hub.app.stroke.SegmentList;
import com.bravolix.hub.app.stroke.StrokeLengthSample;
import com.bravolix.hub.views.graph.AxisModel;
import com.bravolix.hub.views.graph.GraphStyle;

public class BucketGraph extends AxisModel {
    public int index;
    public String title;
    public String subtitle;
    public SegmentList<StrokeLengthSample> series;
    int axisMax;

    public BucketGraph(int idx, String title, String subtitle) {
        super(0, 1.5f, 0, 1000);

        index = idx;
        this.title = title;
        this.subtitle = subtitle;

        series = null;
        axisMax = 0;
    }

    @Override
    public float valueOfStep(int idx, int setIdx, int step) {
        // step stays within the range from columnCount, which is bounded by the distance array
        // length.
        return series != null ? series.get(setIdx).signal.distance[step] : 0;
    }

    @Override
    public int seriesCount() {
        return 1;
    }

    @Override
    public int seriesSize(int idx) {
        return series != null ? series.items.size() : 0;
    }

    @Override
    public int columnCount(int idx, int setIdx) {
        return (series != null) && (series.get(setIdx).signal.distance != null) ? series.get(setIdx).signal.distance.length : 0;
    }

    public void updateAxisMax(float maxValue) {
        int maxv = Math.round(maxValue);
        // Example: a maximum of 1100 truncates to 1000 and is lifted to 1250. Anything below 100
        // yields 100.
        axisMax = maxv < 100 ? 100 : (maxv == 0 ? 250 : ((maxv / 250) * 250));
        if (axisMax < maxv) axisMax += 250;

        viewport.viewBounds.bottom = axisMax;
        viewport.contentRect.bottom = axisMax;
    }

    @Override
    public boolean onCustomLabel(int idx, GraphStyle style, Context context) {
        style.labelCount = 2;
        Resources res = context.getResources();
        // Uses the left palette for every index.
        style.lineColor = res.getColor(R.color.br_balance_left);
        style.shadowColor = res.getColor(R.color.br_balance_left_t);
        style.pointRadius = 4;
        return true;
    }

    @Override
    public float xValue(int idx) {
        return 0 + viewport.contentRect.width() / 6 * idx;
    }

    @Override
    public float yValue(int idx, int highlighted) {
        return viewport.contentRect.height() / 5 * (1 + highlighted);
    }

    @Override
    public float normalizedStep(int idx, int setIdx, int step) {
        // Indexes force over the same step range as distance, so for each sample force must be at
        // least as long as distance.
        return series != null ? series.get(setIdx).signal.force[step] : 0;
    }

    @Override
    public String xAxisTitle() {
        return title;
    }

    @Override
    public String yAxisTitle() {
        return subtitle;
    }

    @Override
    public String formatX(int x) {
        return String.format("%.2f", xValue(x));
    }

    @Override
    public String formatY(int setIdx, int y) {
        return String.format("%d", (int) yValue(setIdx, y));
    }

    @Override
    public int countY(int idx) {
        return 5;
    }

    @Override
    public int maxX() {
        return 7;
    }
}
