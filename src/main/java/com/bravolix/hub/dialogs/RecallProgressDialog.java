/*
 * Shows a full-screen end-of-recording prompt that offers to save or discard, and opens it from
 * the constructor. The connection-lost message appears only when missedConnection is set, and the
 * Save button is removed when dataToSave is false. The Save and Discard buttons only call onSave
 * or onDiscard and never dismiss, so the overriding code decides when to close. A back press or an
 * outside touch cancels, which calls onCancelled and then onDismissed.
 */
package com.bravolix.hub.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.bravolix.hub.R;
import com.bravolix.hub.app.AppUtils;
import com.bravolix.hub.dialog.BaseDialog;

public class RecallProgressDialog extends BaseDialog {

    public RecallProgressDialog(Context context, boolean missedConnection, boolean dataToSave) {

        super(context, R.style.DialogThemeTrasBgd);

        // Load layout
        setContentView(R.layout.dialog_session_end);

        Window window = getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        setCancelable(true);
        setCanceledOnTouchOutside(true);

        // Configure text views
        if (missedConnection) {
            TextView tv = findViewById(R.id.tvMessage);
            if (tv != null) {
                tv.setTypeface(typeface);
                // The text comes from AppUtils.DeviceModes.formatDeviceInfo with the
                // ConnectionToDeviceLostParam string, and then the view is made visible. Without
                // missedConnection the view keeps whatever state the layout gives it.
                tv.setText(AppUtils.DeviceModes.formatDeviceInfo(context, R.string.ConnectionToDeviceLostParam));
                tv.setVisibility(View.VISIBLE);
            }
        }

        TextView tv = findViewById(R.id.tvSaveSession);
        if (tv != null)
            tv.setTypeface(typeface);

        // Configure buttons
        Button bu = findViewById(R.id.buSave);
        if (bu != null) {

            if (dataToSave) {
                bu.setTypeface(typeface);
                bu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onSave();
                    }
                });
            }
            else
                bu.setVisibility(View.GONE);
        }

        bu = findViewById(R.id.buDiscard);
        if (bu != null) {
            bu.setTypeface(typeface);
            bu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // There is no dismiss here, so the dialog stays open until the callback or its
                    // caller closes it.
                    onDiscard();
                }
            });
        }

        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                onDismissed();
            }
        });

        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                onCancelled();
            }
        });

        // Show dialog
        show();
    }

    //region - Callbacks

    public void onSave() {
    }

    public void onDiscard() {
    }

    public void onCancelled() {
    }

    public void onDismissed() {
    }

    //endregion
}
