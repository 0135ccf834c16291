/*
 * Shows a full-screen prompt before zeroing, with a message chosen by device type, and opens
 * itself from the constructor. The Cancel button, a back press or an outside touch leads to
 * onCancel2, and Continue leads to onContinue. Every close ends in onDismissed, so a subclass
 * overrides these callbacks to act on the answer.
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
import com.bravolix.hub.dialog.GenericDialog;

public class ZeroOarsDialog extends GenericDialog {

    public ZeroOarsDialog(Context context) {

        super(context);

        // Load layout
        setContentView(R.layout.dialog_zero_oars);

        Window window = getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        setCancelable(true);
        setCanceledOnTouchOutside(true);

        // Set text
        TextView tv = findViewById(R.id.tvMessage);
        if (tv != null) {
            tv.setTypeface(typeface);

            int idRes = R.string.SetZeroMsgDefault;

            // A deviceType of 0 selects the OPM message and 1 selects the kayak message; any other
            // value keeps SetZeroMsgDefault.
            switch (AppUtils.DeviceModes.deviceType) {
                case 0: idRes = R.string.SetZeroMsgOPM; break;
                case 1: idRes = R.string.SetZeroMsgKayak; break;
                default: break;
            }

            tv.setText(idRes);
        }

        // Configure buttons
        Button bu = findViewById(R.id.buCancel);
        if (bu != null) {
            bu.setTypeface(typeface);
            bu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // dismiss() does not trigger the cancel listener, so onCancel2 runs only once
                    // on this path.
                    onCancel2();
                    dismiss();
                }
            });
        }

        bu = findViewById(R.id.buContinue);
        if (bu != null) {
            bu.setTypeface(typeface);
            bu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onContinue();
                    dismiss();
                }
            });
        }

        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // A back press or an outside touch counts as Cancel and calls the same callback as
                // the Cancel button.
                onCancel2();
            }
        });

        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                onDismissed();
            }
        });

        // Show dialog
        show();
    }

    //region Callbacks

    public void onContinue() {
    }

    /**
     * This overrides the base class method with an empty body, so nothing runs on cancel unless a
     * subclass overrides it again.
     */
    @Override
    public void onCancel2() {
    }

    @Override
    public void onDismissed() {
    }

    //endregion
}
