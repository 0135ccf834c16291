/*
 * Adds a no-network message and tracking of a single current server Transfer on top of the battery
 * warning. createTransfer stores the Transfer of the latest request in BaseAuthState. handleEvent
 * shows the message on event 78, and on events 79 and 80 it lets transferDialog show the
 * transfer's own dialog, but only for the Transfer that is still current. Dismissing the message
 * calls onRetry, which subclasses override.
 */
package com.bravolix.hub.activities.base;

import com.bravolix.hub.R;
import com.bravolix.hub.dialog.GenericDialog;
import com.bravolix.hub.dialog.MessageDialog;
import com.bravolix.hub.net.Request;
import com.bravolix.hub.net.Transfer;
import com.bravolix.hub.util.IntBitSet;

public class BaseActivity3 extends BaseActivity2 {

    protected BaseAuthState authState;

    public static class BaseAuthState extends BaseActivityState {
        public Transfer transfer = null;
        public boolean netDialogEnabled = true;
        public GenericDialog netDialog = null;
    }

    /*
     * Default network dialog initiation and acknowledgement.
     */

    protected void dismissNetDialog() {
        // Clears both kinds of network dialog, so a new one never stacks on an old one.
        if (authState.netDialog != null) {
            authState.netDialog.dismiss();
            authState.netDialog = null;
        }
        if (authState.transfer != null) {
            authState.transfer.dismissDialog();
        }
    }

    protected void showNetDialog() {
        dismissNetDialog();
        // When netDialogEnabled is false, the old dialogs are still dismissed but nothing replaces
        // them.
        if (authState.netDialogEnabled) {
            authState.netDialog = new MessageDialog(activity, R.string.NoNetMsg) {
                @Override
                public void onDismissed() {
                    onRetry();
                }
            };
        }
    }

    protected void onRetry() {
    }

    protected GenericDialog transferDialog(Transfer transfer) {
        GenericDialog d = null;

        // Identity check: a transfer replaced by a later createTransfer gets no dialog, and null
        // is returned.
        if (authState.transfer == transfer) {
            if (authState.netDialog != null) {
                authState.netDialog.dismiss();
                authState.netDialog = null;
            }

            if (authState.netDialogEnabled) {
                d = authState.transfer.showDialog(this);
            }
        }
        return d;
    }

    protected Transfer createTransfer(Request request) {
        // Overwrites the current transfer, so events for earlier transfers are ignored from then
        // on.
        authState.transfer = app.service.serverConnection.send(request);
        return authState.transfer;
    }

    protected Transfer createTransfer(Request request, int delay, int offset) {
        authState.transfer = app.service.serverConnection.executeWithTimeouts(request, delay, offset);
        return authState.transfer;
    }

    @Override
    public void handleEvent(IntBitSet events, Object data) {
        super.handleEvent(events, data);

        if (events.contains(78)) {
            showNetDialog();
        }

        if (events.contains(79)) {
            // For event 79 the request state must also be at or past Request.SUCCEEDED.
            if (data != null && authState.transfer == data && authState.transfer.request.getState() >= Request.SUCCEEDED) {
                transferDialog((Transfer) data);
            }
        }

        if (events.contains(80)) {
            if (data != null) {
                transferDialog((Transfer) data);
            }
        }
    }

    /*
     * State management.
     */

    @Override
    protected RetainedFragment createState() {
        return new BaseAuthState();
    }

    @Override
    protected RetainedFragment getState() {
        authState = (BaseAuthState) super.getState();
        return authState;
    }
}
