/*
 * Shows a message built from an HTML string resource with OK and Cancel buttons. OK calls onOk and
 * Cancel calls onCancel2, each followed by dismiss. Back or an outside tap calls neither hook and
 * reaches only onDismissed. All hooks are empty for subclasses, and the constructor shows the
 * dialog.
 */
package com.bravolix.hub.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.bravolix.hub.R;

public class LocationEnableDialog extends com.bravolix.hub.dialog.GenericDialog {

    public LocationEnableDialog(Context context) {

        super(context, true, R.layout.dialog_location_msg, R.style.DialogThemeTrasBgd);

        setContentView(R.layout.dialog_location_msg);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        TextView tvMessage = (TextView) findViewById(R.id.tvMessage);
        if (tvMessage != null) {
            tvMessage.setTypeface(typeface);
            // Html.fromHtml turns markup in the resource text into styled text before display.
            tvMessage.setText(Html.fromHtml(context.getResources().getString(R.string.LocationEnableMsg)));
        }

        Button buOk = (Button) findViewById(R.id.buOk);
        if (buOk != null) {
            buOk.setTypeface(typeface);
            buOk.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                onOk();
                dismiss();
            } });
        }

        Button buCancel = (Button) findViewById(R.id.buCancel);
        if (buCancel != null) {
            buCancel.setTypeface(typeface);
            buCancel.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                onCancel2();
                dismiss();
            } });
        }

        // Replaces any cancel listener set earlier with one that does nothing, so cancelling skips
        // onOk and onCancel2.
        setOnCancelListener(new DialogInterface.OnCancelListener() { @Override public void onCancel(DialogInterface d) {
        } });
        setOnDismissListener(new DialogInterface.OnDismissListener() { @Override public void onDismiss(DialogInterface d) {
            onDismissed();
        } });
        show();
    }

    public void onOk() {
    }
    /**
     * Empty override, so the Cancel button adds no behaviour beyond dismissing.
     */
    @Override
    public void onCancel2() {
    }
    @Override
    public void onDismissed() {
    }

}
