/*
 * Two-series variant of BalanceBarGraph, built with left set to true. When deviceType is 1 it
 * colors series 0 and 1 with the left and right palettes; otherwise it leaves styling to the
 * parent.
 */
package com.bravolix.hub.app.chart;

import android.content.Context;
import android.content.res.Resources;

import com.bravolix.hub.R;
import com.bravolix.hub.app.AppUtils;
import com.bravolix.hub.views.graph.GraphStyle;

public class RightBalanceGraph extends BalanceBarGraph {

    public RightBalanceGraph(String title, String subtitle) {
        super(true, title, subtitle);
    }

    @Override
    public int seriesCount() {
        return 2;
    }

    @Override
    public boolean onCustomLabel(int idx, GraphStyle style, Context context) {
        // Outside device mode 1, the parent picks the left palette from the left flag, and that
        // palette is used for both series.
        if (AppUtils.DeviceModes.deviceType != 1) return super.onCustomLabel(idx, style, context);

        style.labelCount = 6;
        style.pointRadius = 4.0f;

        Resources res = context.getResources();
        style.lineColor = idx == 0 ? res.getColor(R.color.br_balance2_left) : res.getColor(R.color.br_balance2_right);
        style.shadowColor = idx == 0 ? res.getColor(R.color.br_balance2_left_t) : res.getColor(R.color.br_balance2_right_t);

        return true;
    }
}
