/*
 * Shows two polar gauges, front and back. On refresh or event 39, updateGauges finds the newest
 * complete sample in the current split, holding the event listener's monitor. It then hands that
 * sample's signal to whichever side has the larger force and clears the other. With no session or
 * no complete sample, onShow clears both gauges.
 */
package com.bravolix.hub.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravolix.hub.R;
import com.bravolix.hub.app.chart.PolarSeries;
import com.bravolix.hub.app.stroke.AdvancedCyclingSample;
import com.bravolix.hub.util.IntBitSet;
import com.bravolix.hub.views.polar.PolarView;

public class GrinderBalanceFragment extends BaseSessionFragment {

    PolarView frontGauge;
    PolarView backGauge;
    PolarSeries frontModel;
    PolarSeries backModel;

    public static GrinderBalanceFragment newInstance() {
        return new GrinderBalanceFragment();
    }

    @Override
    public void onRefresh() {
        updateGauges();
    }

    @Override
    public void onEvent(IntBitSet events, Object arg) {
        super.onEvent(events, arg);

        if (events.contains(39)) {
            updateGauges();
        }
    }

    @Override
    public void onShow() {
        // A null source is the empty state for both gauges.
        frontModel.setSource(null);
        backModel.setSource(null);
    }

    public void updateGauges() {
        if (session.app.service.eventListener.session.session == null) { onShow(); return; }

        AdvancedCyclingSample strength = null;
        synchronized (session.app.service.eventListener) {
            if (session.app.service.eventListener.session.session != null
                    && session.app.service.eventListener.session.session.currentSplit != null
                    && !session.app.service.eventListener.session.session.currentSplit.isEmpty()) {
                // Walks from the newest item back to the first complete one. If none is complete,
                // strength ends as item 0, which is incomplete, so the else branch clears both
                // gauges. Every item must be an AdvancedCyclingSample or the cast throws.
                for (int i = session.app.service.eventListener.session.session.currentSplit.items.size() - 1; 0 <= i; --i) {
                    strength = (AdvancedCyclingSample) session.app.service.eventListener.session.session.currentSplit.get(i);
                    if (strength.isComplete()) break;
                }
            }
        }
        // only the side with the larger force is drawn
        if (strength != null && strength.isComplete()) {
            // Ties go to the front: frcFront 10 and frcBack 10 show the front gauge.
            if (strength.frcFront >= strength.frcBack) {
                frontModel.setSource(strength.signal);
                backModel.setSource(null);
            } else {
                frontModel.setSource(null);
                backModel.setSource(strength.signal);
            }
        } else {
            onShow();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_session_balance_grinder, container, false);

        // Both labels are dereferenced without null checks, so the layout must define tvLabelF and
        // tvLabelB.
        TextView labelF = (TextView) rootView.findViewById(R.id.tvLabelF);
        TextView labelB = (TextView) rootView.findViewById(R.id.tvLabelB);
        labelF.setTypeface(session.typeface);
        labelB.setTypeface(session.typeface);
        labelF.setText(com.bravolix.hub.i.slots.ItemTables.controlSlots.slot1013.getName());
        labelB.setText(com.bravolix.hub.i.slots.ItemTables.controlSlots.slot1014.getName());

        frontGauge = (PolarView) rootView.findViewById(R.id.vPolarF);
        backGauge = (PolarView) rootView.findViewById(R.id.vPolarB);
        frontGauge.setTypeface(session.typeface);
        backGauge.setTypeface(session.typeface);

        // The constructor argument is true for the front model and false for the back model.
        frontModel = new PolarSeries(true);
        backModel = new PolarSeries(false);

        frontGauge.setModel(frontModel);
        backGauge.setModel(backModel);

        onRefresh();

        return rootView;
    }
}
