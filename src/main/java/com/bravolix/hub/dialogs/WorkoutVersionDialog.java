/*
 * Asks which of two upload targets, Strava and TP, a session should go to, and shows itself from
 * the constructor. Two check boxes feed the stravaChecked and tpChecked fields. Each change calls
 * refreshUploadState, so Upload is enabled only while at least one box is ticked. Upload closes
 * the dialog and passes both flags to the overridable upload callback, while Cancel only closes
 * it.
 */
package com.bravolix.hub.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.bravolix.hub.R;
import com.bravolix.hub.dialog.GenericDialog;

public class WorkoutVersionDialog extends GenericDialog {

    /**
     * The button is kept as a field so refreshUploadState can reach it from the check box
     * listeners.
     */
    Button uploadButton;
    boolean stravaChecked;
    boolean tpChecked;

    public WorkoutVersionDialog(Context context, boolean stravaDisabledNetwork, boolean tpDisabledNetwork) {

        super(context, true, R.layout.dialog_session_upload, R.style.DialogThemeTrasBgd);

        // A target starts selected only when its network is not disabled. Each box is shown
        // checked to match its flag, and a disabled box cannot be toggled, so its flag stays false.
        stravaChecked = !stravaDisabledNetwork;
        tpChecked = !tpDisabledNetwork;

        //region - Configure text views
        TextView tv = findViewById(R.id.tvMessage);
        if (tv != null)
            tv.setTypeface(typeface);
        //endregion

        //region - Configure check boxes
        CheckBox cb = findViewById(R.id.cbStrava);
        if (cb != null) {
            cb.setTypeface(typeface);
            cb.setChecked(stravaChecked);
            // The listener is attached after setChecked, so setting the initial state does not
            // fire it. This matters because uploadButton has not been assigned yet at this point.
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    stravaChecked = isChecked;
                    refreshUploadState();
                }
            });

            cb.setEnabled(!stravaDisabledNetwork);
        }

        cb = findViewById(R.id.cbTP);
        if (cb != null) {
            cb.setTypeface(typeface);
            cb.setChecked(tpChecked);
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    tpChecked = isChecked;
                    refreshUploadState();
                }
            });

            cb.setEnabled(!tpDisabledNetwork);
        }
        //endregion

        //region Configure buttons
        uploadButton = findViewById(R.id.buUpload);
        if (uploadButton != null) {
            uploadButton.setTypeface(typeface);
            uploadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                    // The flags are fields, so they still hold the final choices after dismiss().
                    upload(stravaChecked, tpChecked);
                }
            });
            // Called once here to set the starting state. For example, when both networks are
            // disabled, both flags stay false and Upload starts disabled.
            refreshUploadState();
        }

        Button bu = findViewById(R.id.buCancel);
        if (bu != null) {
            bu.setTypeface(typeface);
            bu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
        }
        //endregion

        // Show dialog
        show();
    }

    public void refreshUploadState() {
        // Either flag is enough, so Strava ticked with TP unticked still enables the button.
        uploadButton.setEnabled(stravaChecked || tpChecked);
    }

    //region Callbacks
    public void upload(boolean stravaEnabled, boolean tpEnabled) {
    }
    //endregion
}
