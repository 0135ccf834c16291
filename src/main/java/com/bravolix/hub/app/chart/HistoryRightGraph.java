/*
 * Reuses all of HistoryGraph's data and axis logic but reads rightStrokes, since every accessor
 * goes through getItems, and draws in the right-hand colors.
 */
package com.bravolix.hub.app.chart;

import android.content.Context;
import android.content.res.Resources;

import com.bravolix.hub.R;
import com.bravolix.hub.app.stroke.SwimSample;
import com.bravolix.hub.views.graph.GraphStyle;

import java.util.ArrayList;

public class HistoryRightGraph extends HistoryGraph {

    public HistoryRightGraph(String title, String subtitle) {
        super(title, subtitle);
    }

    @Override
    public boolean onCustomLabel(int idx, GraphStyle style, Context context) {
        // The base call sets the label count and point radius; only the two colors are replaced
        // afterwards.
        super.onCustomLabel(idx, style, context);

        Resources res = context.getResources();
        style.lineColor = res.getColor(R.color.br_balance2_right);
        style.shadowColor = res.getColor(R.color.br_balance2_right_t);

        return true;
    }

    @Override
    public ArrayList<SwimSample> getItems() {
        return data != null ? data.rightStrokes : null;
    }
}
