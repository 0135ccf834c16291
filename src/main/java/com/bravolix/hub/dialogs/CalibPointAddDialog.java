/*
 * Collects a new calibration point as a force or distance value plus an integer signal in a
 * full-screen form. OK parses both fields, passes them to onConfirm and dismisses. Cancel, back or
 * an outside tap calls onCancel, and every close ends in onDismissed. The constructor shows the
 * dialog.
 */
package com.bravolix.hub.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.bravolix.hub.R;
import com.bravolix.hub.dialog.BaseDialog;
import com.bravolix.hub.i.slots.ItemTables;
import com.bravolix.hub.views.EditTextWCaption;

public class CalibPointAddDialog extends BaseDialog {

    /**
     * Holds the values from the latest OK press; they are reset at the start of each press.
     */
    double forceValue = 0;
    /**
     * Stays -1 when the signal text could not be parsed.
     */
    int signalValue = -1;

    public CalibPointAddDialog(Context context, boolean bForceMode) {

        super(context, R.style.DialogThemeTrasBgd);
        setContentView(R.layout.dialog_calib_point_add);

        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        // Resizes the window when the soft keyboard opens, so both input fields stay reachable.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        TextView tvMessage = (TextView) findViewById(R.id.tvMessage);
        if (tvMessage != null) {
            tvMessage.setTypeface(typeface);
        }

        final EditTextWCaption valueField = (EditTextWCaption) findViewById(R.id.etValue);
        if (valueField != null) {
            valueField.setTypeface(typeface);

            // Force mode uses the Newton caption, otherwise the distance label from
            // ItemTables.controlSlots.
            valueField.setCaption(bForceMode ? context.getResources().getString(R.string.ForceN)
                                             : ItemTables.controlSlots.slot1005.getLabel());
        }

        final EditTextWCaption signalField = (EditTextWCaption) findViewById(R.id.etSignal);
        if (signalField != null) {
            signalField.setTypeface(typeface);
        }

        Button buConfirm = (Button) findViewById(R.id.buOk);
        if (buConfirm != null) {
            buConfirm.setTypeface(typeface);
            buConfirm.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                // Resets both values first, so numbers from an earlier press cannot carry over
                // into this one.
                forceValue = 0f;
                signalValue = -1;

                try {
                    // The fields are parsed in order, and a failure keeps whatever was already
                    // set. For example, "2.5" with "abc" gives onConfirm(2.5, -1), while "x" with
                    // "7" gives (0, -1) because the signal parse is never reached.
                    forceValue = Double.parseDouble(valueField.getText().toString());
                    signalValue = Integer.parseInt(signalField.getText().toString());
                } catch (Exception e) {
                }
                // onConfirm runs even when parsing failed, so a 0 force or a -1 signal can come
                // from typed input or from the defaults.
                onConfirm(forceValue, signalValue);
                dismiss();
            } });
        }

        Button buCancel = (Button) findViewById(R.id.buCancel);
        if (buCancel != null) {
            buCancel.setTypeface(typeface);
            buCancel.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                onCancel();
                dismiss();
            } });
        }

        setOnCancelListener(new DialogInterface.OnCancelListener() { @Override public void onCancel(DialogInterface d) {
            // The outer qualifier avoids resolving to the listener's own
            // onCancel(DialogInterface).
            CalibPointAddDialog.this.onCancel();
        } });
        setOnDismissListener(new DialogInterface.OnDismissListener() { @Override public void onDismiss(DialogInterface d) {
            onDismissed();
        } });
        show();
    }

    /**
     * valueN is the parsed first field, and valueSignal is the parsed signal or -1.
     */
    public void onConfirm(double valueN, int valueSignal) {
        // override to do whatever
    }
    public void onCancel() {
        // override to do whatever
    }
    public void onDismissed() {
        // override to do whatever
    }
}
