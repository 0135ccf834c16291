/*
 * Shows four live counters from the session state: phase in the left force view, progress in the
 * left distance view, errorCount in the right force view and sampleIndex in the right distance
 * view. They are filled once when the view is created and again on each event 119. Nothing is
 * written back.
 */
package com.bravolix.hub.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravolix.hub.R;
import com.bravolix.hub.util.IntBitSet;

public class TwoSidedPropertiesFragment extends SensorPropertiesFragment {

    // ========================================================
    // CLASS DATA
    // ========================================================

    /* views */
    TextView forceLView, distLView, forceRView, distRView;

    // ========================================================
    // OPERATIONS
    // ========================================================

    public static TwoSidedPropertiesFragment newInstance() {
        TwoSidedPropertiesFragment result = new TwoSidedPropertiesFragment();
        return result;
    }

    @Override
    public void onEvent(IntBitSet events, Object source) {
        // The superclass handles the event first; only event 119 updates the counters here.
        super.onEvent(events, source);
        if(events.contains(119))
            updateSamplesValue();
    }

    /**
     * Reads the four counters straight from sessionState on each call; the fragment caches none of
     * them.
     */
    public void updateSamplesValue() {
        forceLView.setText(String.valueOf(activity.app.service.eventListener.sessionState.phase));
        distLView.setText(String.valueOf(activity.app.service.eventListener.sessionState.progress));
        forceRView.setText(String.valueOf(activity.app.service.eventListener.sessionState.errorCount));
        distRView.setText(String.valueOf(activity.app.service.eventListener.sessionState.sampleIndex));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_sensor_properties_two_sided, container, false);

        // Caption views only receive the typeface; the four sample views are kept for
        // updateSamplesValue.
        TextView tv = (TextView) view.findViewById(R.id.tvForceL);
        tv.setTypeface(activity.typeface);

        tv = (TextView) view.findViewById(R.id.tvDistL);
        tv.setTypeface(activity.typeface);

        tv = (TextView) view.findViewById(R.id.tvForceR);
        tv.setTypeface(activity.typeface);

        tv = (TextView) view.findViewById(R.id.tvDistR);
        tv.setTypeface(activity.typeface);

        forceLView = (TextView) view.findViewById(R.id.tvForceLSamples);
        distLView = (TextView) view.findViewById(R.id.tvDistLSamples);
        forceRView = (TextView) view.findViewById(R.id.tvForceRSamples);
        distRView = (TextView) view.findViewById(R.id.tvDistRSamples);

        forceLView.setTypeface(activity.typeface);
        distLView.setTypeface(activity.typeface);
        forceRView.setTypeface(activity.typeface);
        distRView.setTypeface(activity.typeface);

        // Initial fill, which needs the four fields assigned above, so the counters show before
        // the first event 119.
        updateSamplesValue();

        return view;
    }
}
