/*
 * Shows a one-button notice whose text is a formatted low-battery message when lowBatteryMessage
 * is true and empty otherwise; the dialog shows itself from the constructor. Pressing the button
 * runs onCancel2 and then dismisses, and onCancel2 stores the current time in the app preferences,
 * but only for the low-battery variant.
 */
package com.bravolix.hub.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bravolix.hub.R;
import com.bravolix.hub.WebaApp;
import com.bravolix.hub.app.AppUtils;
import com.bravolix.hub.util.MiscUtils;

public class BatteryLowDialog extends com.bravolix.hub.dialog.GenericDialog {

    WebaApp app;
    /**
     * Chooses the message text and also decides whether closing the dialog writes the dismiss
     * time.
     */
    boolean lowBatteryMessage;

    public BatteryLowDialog(WebaApp app, Context context, boolean lowBatteryMessage, int batteryLevel) {

        super(context, true, R.layout.dialog_battery_level_critical, R.style.DialogThemeTrasBgd);

        this.app = app;
        this.lowBatteryMessage = lowBatteryMessage;

        TextView tvMessage = (TextView) findViewById(R.id.tvMessage);
        if (tvMessage != null) {
            tvMessage.setTypeface(typeface);
            // The format string gets the device address first and the battery level second, so a
            // level of 12 fills the second placeholder.
            tvMessage.setText(lowBatteryMessage
                    ? String.format(getContext().getResources().getString(R.string.SensorBatteryLowMsg), AppUtils.DeviceModes.getDeviceAddress(), batteryLevel)
                    : "");
        }

        Button buConfirm = (Button) findViewById(R.id.buNegative);
        if (buConfirm != null) {
            buConfirm.setTypeface(typeface);
            buConfirm.setText(android.R.string.ok);
            buConfirm.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                // onCancel2 is called by hand before dismiss, so the timestamp is written while
                // the dialog is still open.
                onCancel2();
                dismiss();
            } });
        }

        show();
    }

    @Override
    public void onCancel2() {
        super.onCancel2();

        // remember when the low battery warning was dismissed
        if (lowBatteryMessage) {
            // The value is stored under a fixed key and replaces any earlier dismiss time.
            app.service.preferences.putLong("battery_low_dismiss_time", MiscUtils.nowMillis());
        }
    }

}
