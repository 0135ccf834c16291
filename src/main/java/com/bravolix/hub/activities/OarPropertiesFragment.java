/*
 * Shows and edits oar sensor settings through a working copy, settings, of the connected device's
 * OarForceModel profile. onVisibleChanged copies the device's values into that copy, and
 * refreshViews writes the copy to the views. User edits to the oar side (spinner) and inboard
 * length (dialog) change the copy and call saveSettings, which writes just those two fields back
 * to the profile and sends them to the device. Slope and intercept are shown read-only, and the
 * force samples row follows the session phase counter.
 */
package com.bravolix.hub.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bravolix.hub.R;
import com.bravolix.hub.adapters.TypefaceSpinnerAdapter;
import com.bravolix.hub.app.stroke.OarForceModel;
import com.bravolix.hub.dialogs.RangedIntEditDialog;
import com.bravolix.hub.util.IntBitSet;
import com.bravolix.hub.views.TouchAwareItemListener;

public class OarPropertiesFragment extends SensorPropertiesFragment {

    // ========================================================
    // CLASS DATA
    // ========================================================

    /* data */
    OarForceModel settings = new OarForceModel();

    /* views */
    Spinner oarSpinner;
    TextView oarTypeView, inboardView, forceSlopeView, forceInterceptView, forceSamplesView;

    // ========================================================
    // OPERATIONS
    // ========================================================

    public static OarPropertiesFragment newInstance() {
        OarPropertiesFragment result = new OarPropertiesFragment();
        return result;
    }

    @Override
    public void onEvent(IntBitSet events, Object source) {
        super.onEvent(events, source);
        // Event 96 reloads the copy from the device and refreshes every settings view; event 119
        // updates only the samples row.
        if (events.contains(96)) {
            onVisibleChanged(true);
        }
        if(events.contains(119)) {
            updateForceSamples();
        }
    }

    @Override
    public void onVisibleChanged(boolean visible) {
        // With no device the copy is left as it was; fields are copied one by one, so edits made
        // here don't reach the profile until saveSettings.
        if (activity.app.service.eventListener.device != null) {
            OarForceModel temp = (OarForceModel) (activity.app.service.eventListener.device.profile);
            settings.oarLeftNotRight = temp.oarLeftNotRight;
            settings.oarType = temp.oarType;
            settings.inboard = temp.inboard;
            settings.adcGain = temp.adcGain;
            settings.forceSlope = temp.forceSlope;
            settings.forceIntercept = temp.forceIntercept;
            settings.correctedIntercept = temp.correctedIntercept;
        }
        // The superclass calls refreshViews only when visible is true.
        super.onVisibleChanged(visible);
    }

    @Override
    public void refreshViews() {
        // Spinner position 0 is Left and 1 is Right, matching the order the adapter entries are
        // added in onCreateView.
        oarSpinner.setSelection(settings.oarLeftNotRight ? 0 : 1);
        // oarType 1 shows Sweep; any other value shows Scull.
        oarTypeView.setText(getResources().getString(settings.oarType == 1 ? R.string.Sweep : R.string.Scull));
        inboardView.setText(String.valueOf(settings.inboard) + getResources().getString(R.string.InboardUnit));
        // Four decimals, so a slope of 1.5 reads "1.5000"; the intercept row shows
        // correctedIntercept, not forceIntercept.
        forceSlopeView.setText(String.format("%.4f", settings.forceSlope));
        forceInterceptView.setText(String.format("%.4f", settings.correctedIntercept));
    }

    public void updateForceSamples() {
        forceSamplesView.setText(String.valueOf(activity.app.service.eventListener.sessionState.phase));
    }

    public void saveSettings() {
        if (activity.app.service.eventListener.device != null) {
            OarForceModel temp = (OarForceModel) activity.app.service.eventListener.device.profile;
            // A command goes out only when side or inboard differs from the profile, so
            // re-choosing the same side or confirming an unchanged inboard sends nothing. The
            // profile is updated before toBytes so the sent bytes carry the new values.
            if (temp.oarLeftNotRight != settings.oarLeftNotRight ||
                    temp.inboard != settings.inboard) {
                temp.oarLeftNotRight = settings.oarLeftNotRight;
                temp.inboard = settings.inboard;
                activity.app.service.eventListener.device.sendCommand((byte) 40,
                        temp.toBytes(activity.app.service.eventListener.isSignalAtLeast(17)));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Loads device values into the copy with visible false, so no refresh runs before the
        // views exist; refreshViews is called at the end instead.
        onVisibleChanged(false);

        View view = inflater.inflate(R.layout.fragment_sensor_properties_opm, container, false);

        TextView tv = (TextView) view.findViewById(R.id.tvOar);
        tv.setTypeface(activity.typeface);
        oarSpinner = (Spinner)view.findViewById(R.id.spOarLeftNotright);
        if(oarSpinner != null) {
            TypefaceSpinnerAdapter oarAdapter = new TypefaceSpinnerAdapter(activity, activity.typeface);
            oarAdapter.add(getResources().getString(R.string.Left));
            oarAdapter.add(getResources().getString(R.string.Right));
            oarSpinner.setAdapter(oarAdapter);

            // One object serves as both touch and selection listener; on a chosen item it sets the
            // side from the position and saves at once.
            TouchAwareItemListener oarListener =  new TouchAwareItemListener() {
                @Override
                public void onItemChosen(AdapterView<?> parent, View view, int position, long id) {
                    settings.oarLeftNotRight = position == 0;
                    saveSettings();
                }
            };
            oarSpinner.setOnTouchListener(oarListener);
            oarSpinner.setOnItemSelectedListener(oarListener);
        }

        tv = (TextView) view.findViewById(R.id.tvOarType);
        tv.setTypeface(activity.typeface);
        oarTypeView = (TextView) view.findViewById(R.id.tvOarTypeValue);
        if(oarTypeView != null)
            oarTypeView.setTypeface(activity.typeface);

        tv = (TextView) view.findViewById(R.id.tvInboard);
        tv.setTypeface(activity.typeface);
        inboardView = (TextView) view.findViewById(R.id.tvInboardValue);
        if(inboardView != null) {
            inboardView.setTypeface(activity.typeface);
            inboardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The bounds 500 and 1500 go both into the prompt text and into the allowed
                    // range, with the current inboard as the starting value.
                    new RangedIntEditDialog(activity,
                            String.format(activity.getResources().getString(R.string.EnterInboard), 500, 1500), "",
                            settings.inboard, 500, 1500) {
                        @Override
                        public void onConfirm(String newValue) {
                            // newValue is parsed as an int and also shown as typed with the unit
                            // suffix, then saved to the device.
                            settings.inboard = Integer.parseInt(newValue);
                            inboardView.setText(newValue + getResources().getString(R.string.InboardUnit));
                            saveSettings();
                        }
                    };
                }
            });
        }

        // ADC gain row is hidden
        view.findViewById(R.id.lyADCGain).setVisibility(View.GONE);

        tv = (TextView) view.findViewById(R.id.tvForceSlope);
        tv.setTypeface(activity.typeface);
        forceSlopeView = (TextView) view.findViewById(R.id.tvForceSlopeValue);
        if(forceSlopeView != null)
            forceSlopeView.setTypeface(activity.typeface);

        tv = (TextView) view.findViewById(R.id.tvForceIntercept);
        tv.setTypeface(activity.typeface);
        forceInterceptView = (TextView) view.findViewById(R.id.tvForceInterceptValue);
        if(forceInterceptView != null)
            forceInterceptView.setTypeface(activity.typeface);

        tv = (TextView) view.findViewById(R.id.tvForceSamples);
        tv.setTypeface(activity.typeface);
        forceSamplesView = (TextView) view.findViewById(R.id.tvForceSamplesValue);
        if(forceSamplesView != null)
            forceSamplesView.setTypeface(activity.typeface);

        // Views are filled only after every value field above is assigned.
        refreshViews();
        updateForceSamples();

        return view;
    }
}
