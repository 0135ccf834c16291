/*
 * Relays firmware-update progress and errors, received as local broadcasts, to the event
 * listener's firmwareController. The receiver is registered in onResume and removed in onPause, so
 * updates arrive only while the screen is in the foreground. Progress broadcasts pass their value
 * to onDfuEvent with error false, and error broadcasts pass the error code with error true.
 * Negative codes map to status texts or end the connection. Codes -6 and -7, and every error
 * broadcast, cancel notification 283 after 200 ms.
 */
package com.bravolix.hub.activities.base;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.bravolix.hub.R;
import com.bravolix.hub.util.MiscUtils;

public class DfuActivity extends BaseActivity2 {

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS".equals(action)) {
                // A missing extra gives progress 0 and part 1 of 1.
                final int progress = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_DATA", 0);
                final int currentPart = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_PART_CURRENT", 1);
                final int totalParts = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_PARTS_TOTAL", 1);
                onDfuEvent(progress, currentPart, totalParts, false);
            } else if ("no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR".equals(action)) {
                final int error = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_DATA", 0);
                onDfuEvent(error, 0, 0, true);
                // The cancel is posted to this thread's looper 200 ms later instead of running at
                // once.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(283);
                    }
                }, 200);
            }
        }
    };

    public void onDfuEvent(int progress, int currentPart, int totalParts, boolean error) {
        // Status text used for codes -1 and -2.
        int statusRes = R.string.dfu_status_connecting;

        if (error) {
            // Masking with ~0x3000 clears those two bits and keeps the rest of the code: 0x1005
            // gives 5.
            String errorText = a.a.a.b.a_2.b(progress) + " (" + (progress & ~0x3000) + ")";
            String msg = "DFU error " + String.valueOf(progress) + " " + errorText;
            MiscUtils.accepts(msg);
        }
        // Errors also pass through this switch, so an error whose code equals one of these cases
        // takes that case rather than the default branch.
        switch (progress) {
            case -2:
            case -1:
                app.service.eventListener.firmwareController.showStatus(statusRes);
                break;
            case -4:
                app.service.eventListener.firmwareController.showStatus(R.string.dfu_status_validating);
                break;
            case -5:
                app.service.eventListener.firmwareController.showStatus(R.string.dfu_status_disconnecting);
                break;
            case -6:
                // finishConnect gets true when this code comes from a progress broadcast and false
                // when it comes from an error.
                app.service.eventListener.firmwareController.finishConnect(!error);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(283);
                    }
                }, 200);
                break;
            case -7:
                app.service.eventListener.firmwareController.finishConnect(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(283);
                    }
                }, 200);
                break;
            default:
                // Any other error stores the text from a_2.b plus the masked code through
                // setFirmwareVersion, then fails the connection. For example, 0x1005 yields that
                // text followed by " 5".
                if (error) {
                    String errorText = a.a.a.b.a_2.b(progress);
                    app.service.eventListener.firmwareController.setFirmwareVersion(errorText + " " + (progress & ~0x3000));
                    app.service.eventListener.firmwareController.finishConnect(false);
                } else if (progress > 0) {
                    app.service.eventListener.firmwareController.setStatusText(String.valueOf(progress) + "%");
                }
                break;
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        android.support.v4.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        final IntentFilter filter = new IntentFilter();
        filter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS");
        filter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR");
        // Log broadcasts also reach the receiver, but they match neither branch and are ignored.
        filter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_LOG");
        android.support.v4.content.LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }
}
