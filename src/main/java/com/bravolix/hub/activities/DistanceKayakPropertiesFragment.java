/*
 * Shows the distance calibration of a paddle sensor for one side, chosen by coeffMode when the
 * fragment is created. Values come live from the connected device's profile, when it is a
 * LeftRightForceModel, and from the session state. onCreateView fills them once, and later events
 * refresh them. Nothing here writes to the device.
 */
package com.bravolix.hub.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravolix.hub.R;
import com.bravolix.hub.app.stroke.LeftRightForceModel;
import com.bravolix.hub.util.IntBitSet;

public class DistanceKayakPropertiesFragment extends SensorPropertiesFragment {

    // ========================================================
    // CLASS DATA
    // ========================================================

    /* data */
    boolean coeffMode = false; // true: left side, false: right side

    /* views */
    TextView coeffValueView, samplesValueView, distValueView;

    // ========================================================
    // OPERATIONS
    // ========================================================

    public static DistanceKayakPropertiesFragment newInstance(boolean coeffMode) {
        DistanceKayakPropertiesFragment result = new DistanceKayakPropertiesFragment();
        result.coeffMode = coeffMode;
        return result;
    }

    @Override
    public void onEvent(IntBitSet events, Object source) {
        super.onEvent(events, source);
        // Event 96 refreshes both the coefficient and the samples rows; event 119 refreshes only
        // the samples row, which also recomputes the distance.
        if (events.contains(96)) {
            updateCoeffValue();
            updateSamplesValue();
        }
        if(events.contains(119))
            updateSamplesValue();
    }

    public void updateCoeffValue() {
        // Falls back to an empty string when no device is connected or its profile is not a
        // LeftRightForceModel, so the view is cleared and the cast is never attempted.
        String s = ((activity.app.service.eventListener.device != null &&
                activity.app.service.eventListener.device.profile instanceof LeftRightForceModel) ?
                String.valueOf(coeffMode ? ((LeftRightForceModel)  activity.app.service.eventListener.device.profile).distCoefL :
                        ((LeftRightForceModel) activity.app.service.eventListener.device.profile).distCoefR) : "");
        coeffValueView.setText(s);
    }

    public void updateSamplesValue() {
        // The same sample count v is both shown and fed to distanceLeft or distanceRight, so the
        // distance row matches the sample row written in this call.
        int v = coeffMode ? activity.app.service.eventListener.sessionState.progress :
                activity.app.service.eventListener.sessionState.sampleIndex;
        samplesValueView.setText(String.valueOf(v));

        String s = ((activity.app.service.eventListener.device != null &&
                activity.app.service.eventListener.device.profile instanceof LeftRightForceModel) ?
                String.valueOf(coeffMode ? ((LeftRightForceModel)  activity.app.service.eventListener.device.profile).distanceLeft(v) :
                        ((LeftRightForceModel) activity.app.service.eventListener.device.profile).distanceRight(v)) : "");
        distValueView.setText(s);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_sensor_properties_dist_kayak, container, false);

        // Caption labels only get the app typeface; the three value views are kept as fields for
        // the update methods.
        TextView tv = (TextView) view.findViewById(R.id.tvDistCoeff);
        tv.setTypeface(activity.typeface);

        tv = (TextView) view.findViewById(R.id.tvDistSamples);
        tv.setTypeface(activity.typeface);

        tv = (TextView) view.findViewById(R.id.tvDist);
        tv.setTypeface(activity.typeface);

        coeffValueView = (TextView) view.findViewById(R.id.tvDistCoeffValue);
        samplesValueView = (TextView) view.findViewById(R.id.tvDistSamplesValue);
        distValueView = (TextView) view.findViewById(R.id.tvDistValue);

        coeffValueView.setTypeface(activity.typeface);
        samplesValueView.setTypeface(activity.typeface);
        distValueView.setTypeface(activity.typeface);


        // Initial fill, so values show before the first event; the value fields must be assigned
        // above or these calls throw.
        updateCoeffValue();
        updateSamplesValue();

        return view;
    }
}
