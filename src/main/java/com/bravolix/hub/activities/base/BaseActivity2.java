/*
 * Warns about a low level on the connected device, reading the value from device.lastSeq on the
 * shared event listener. handleEvent routes event 38 to onBatteryUpdate, which sets the lowBattery
 * and lowBatteryDialogRequested flags. updateLowBatteryDialog then turns those flags into a shown
 * or dismissed dialog. The flags live in the state object from getState, so restoreDialog can
 * rebuild the dialog after recreation; the dialog object itself is reset in onCreate.
 */
package com.bravolix.hub.activities.base;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.bravolix.hub.R;
import com.bravolix.hub.app.AppUtils;
import com.bravolix.hub.dialogs.BatteryLowDialog;
import com.bravolix.hub.device.HubDevice;
import com.bravolix.hub.util.IntBitSet;
import com.bravolix.hub.util.MiscUtils;

public class BaseActivity2 extends ToastActivity {

    protected BaseActivityState baseState;

    public static class BaseActivityState extends FooterState {
        public boolean lowBatteryDialogRequested = false;
        public boolean lowBattery = false;
    }

    /*
     * Battery level warning.
     */

    BatteryLowDialog lowBatteryDialog;

    public void checkLowBattery() {
        String text = "";
        int level;
        // Locks the listener so the device reference and its lastSeq are read together. A missing
        // device or a lastSeq of -1 becomes 100.
        synchronized (app.service.eventListener) {
            level = app.service.eventListener.device != null && app.service.eventListener.device.lastSeq != -1
                    ? app.service.eventListener.device.lastSeq : 100;
        }
        if (AppUtils.DeviceEnvironment.isValidLevel(level)) {
            text = String.format(getResources().getString(R.string.LowBatteryInTheSensor), AppUtils.DeviceModes.getDeviceAddress(), level);
        }
        // text stays empty unless isValidLevel accepted the level, and then no toast is shown.
        if (!TextUtils.isEmpty(text)){
            showToast(text, Toast.LENGTH_LONG);
        }
    }

    protected void updateLowBatteryDialog() {
        // A dialog is built only when none exists, so repeated calls while the flag is set never
        // stack dialogs.
        if (baseState.lowBatteryDialogRequested) {
            if (lowBatteryDialog == null) {
                synchronized (app.service.eventListener) {
                    lowBatteryDialog = new BatteryLowDialog(app, activity, baseState.lowBattery, app.service.eventListener.device != null ? app.service.eventListener.device.lastSeq : 100) {
                        @Override
                        public void onDismissed() {
                            // Clearing both flags and the field means restoreDialog will not bring
                            // the dialog back, and a later onBatteryUpdate can build a new one.
                            baseState.lowBatteryDialogRequested = false;
                            baseState.lowBattery = false;
                            lowBatteryDialog = null;
                        }
                    };
                }
            }
        } else {
            if (lowBatteryDialog != null) {
                lowBatteryDialog.dismiss();
            }
        }
    }

    public void onBatteryUpdate(HubDevice hub) {
        // Reset first, so the dialog is requested only when this update finds a low value.
        baseState.lowBattery = false;
        long now = MiscUtils.nowMillis();
        // Time the low-battery warning was last dismissed; defaults to just over five minutes ago.
        long battery_low_time = app.service.preferences.getLong("battery_low_dismiss_time", now - 300001L);
        synchronized (app.service.eventListener) {
            if (app.service.eventListener.device != null && app.service.eventListener.device.lastSeq != -1) {
                // Reached only with a device present and lastSeq not -1. When no dismissal time is
                // stored, the gap passed to isTimedOut is 300001 ms.
                if (AppUtils.DeviceEnvironment.isTimedOut(now, battery_low_time)) {
                    baseState.lowBattery = AppUtils.DeviceEnvironment.isValidLevel(app.service.eventListener.device.lastSeq);
                }
            }
        }
        if (baseState.lowBattery) {
            baseState.lowBatteryDialogRequested = true;
            updateLowBatteryDialog();
        }
    }

    @Override
    public void handleEvent(IntBitSet events, Object data) {
        super.handleEvent(events,data);
        // For this event the data is cast to HubDevice without a check.
        if (events.contains(38)) {
            onBatteryUpdate((HubDevice) data);
        }
    }

    /*
     * State management.
     */

    @Override
    protected RetainedFragment createState() {
        return new BaseActivityState();
    }

    @Override
    protected RetainedFragment getState() {
        // Caches the cast result so this class reads its flags without casting again; subclasses
        // override this the same way for their own state types.
        baseState = (BaseActivityState) super.getState();
        return baseState;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog object does not carry over to a new activity instance, so it is cleared and
        // updateLowBatteryDialog builds a fresh one.
        lowBatteryDialog = null;
    }

    @Override
    protected void restoreDialog() {
        super.restoreDialog();
        updateLowBatteryDialog();
    }
}
