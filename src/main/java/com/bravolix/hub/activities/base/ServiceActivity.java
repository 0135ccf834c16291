/*
 * Base for the app's screens: binds to the app service and keeps dialog and wake-lock state in a
 * state fragment found by tag. onCreate sends the user to ActivityStartup and exits when
 * app.service is null. Otherwise it gets or creates the state, marks pendingStart and binds; the
 * connection callback then calls onLayoutReady, which runs restoreDialog once per pendingStart.
 * Dialogs are tracked by integer id, where 0 means none, and runWithDialog shows a progress dialog
 * while an action runs on a background thread.
 */
package com.bravolix.hub.activities.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.FragmentManager;
import android.view.WindowManager;
import android.widget.Toast;

import com.bravolix.hub.R;
import com.bravolix.hub.WebaApp;
import com.bravolix.hub.activities.ActivityStartup;
import com.bravolix.hub.app.AppUtils;
import com.bravolix.hub.dialog.GenericDialog;
import com.bravolix.hub.dialog.IndeterminateProgressDialog;
import com.bravolix.hub.dialog.MessageDialog;

public class ServiceActivity extends android.support.v7.app.AppCompatActivity {

    /*
     * Main.
     */

    public Activity activity = this;
    /**
     * The dialog on screen for this activity instance, or null when there is none. Its id is kept
     * in the state so the dialog can be rebuilt after recreation.
     */
    protected GenericDialog dialog;

    /*
     * App access.
     */

    public WebaApp app = null;
    /**
     * Set by the connection callbacks to record whether the service is currently connected.
     */
    private boolean bound = false;
    /**
     * Non-null once a connection has been requested.
     */
    private ServiceConnection serviceConnection = null;

    /*
     * Fonts.
     */

    public Typeface typeface;

    /**
     * Toast manager.
     */

    Toast toast;

    /**
     * App service connection
     */

    protected void bindAppService() {
        serviceConnection = app.connectService(this, new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                bound = true;
                // Connecting triggers onLayoutReady, which is where a pending dialog restore runs.
                onLayoutReady();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                bound = false;
                onServiceLost();
            }

        });
    }

    protected void onServiceLost() {

    }

    public interface ActionRunnableCheck {
        boolean canRun();
    }

    /*
     * Wake-lock and dialog management.
     */

    public static class ServiceState extends RetainedFragment {

        /**
         * Set only by a launch without saved state.
         */
        public boolean freshStart = false;
        /**
         * True while restoreDialog still has to run for the current start. onCreate and onPause
         * set it, and restoreIfReady clears it.
         */
        public boolean pendingStart = true;
        public int dialogId = 0;

        /**
         * Id of the progress dialog started by runWithDialog, or 0 when there is none.
         */
        public int pendingDialogId = 0;

        /**
         * Kept in the state so a lock acquired by one instance can be released by a later one.
         */
        protected PowerManager.WakeLock wakeLock = null;
    }

    public RetainedFragment state;

    protected void releaseWakeLock() {
        // Needs state to be set, which getState does in onCreate.
        ServiceState state = (ServiceState) this.state;
        if (state.wakeLock != null) {
            state.wakeLock.release();
            state.wakeLock = null;
        }
        // Keep-screen-on is cleared even if acquireWakeLock was called without it.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void showCurrentDialog() {
        if (state != null && dialog == null) { // not again when this screen shows it already (onResume came first)
            setDialogId(((ServiceState) state).dialogId);
        }
    }

    public void hideCurrentDialog() {
        if (state != null) {
            clearDialogId(((ServiceState) state).dialogId);
        }
    }

    public void dismissPendingDialog() {
        if (state != null) {
            ServiceState state = (ServiceState) this.state;
            if (state.pendingDialogId != 0) {
                clearDialogId(state.pendingDialogId);
                state.pendingDialogId = 0;
            }
        }
    }

    protected void restoreIfReady() {
        ServiceState state = (ServiceState) this.state;
        // Restores at most once per pendingStart, and only once the service exists. Whichever of
        // onLayoutReady or onCreateDialog gets here first does the work.
        if (state.pendingStart && app.service != null) {
            state.pendingStart = false;
            restoreDialog();
        }
    }

    public void runWithDialog(int dialogId, Runnable action) {
        runWithDialog(dialogId, action, null);
    }

    public void runWithDialog(final int dialogId, final Runnable action, ActionRunnableCheck check) {
        // A check that refuses lets the action run at once on the caller's thread, without a
        // dialog. Otherwise the progress dialog is shown and the action runs on a new thread. With
        // state null, the action never runs.
        if (check != null && !check.canRun()) {
            action.run();
        } else {
            if (state != null) {
                ServiceState state = (ServiceState) this.state;
                state.pendingDialogId = dialogId;
                setDialogId(state.pendingDialogId);
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        try {
                            // The action then runs off the UI thread, so any UI work it does must
                            // be posted back.
                            Thread.sleep(100L);
                        } catch (Exception ignored) {
                        }
                        action.run();
                    }
                };
                t.start();
            }
        }
    }

    protected void showToast(String text, int duration) {
        // Cancelling the previous toast keeps only one toast from this activity on screen.
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(this, text, duration);
        toast.show();
    }

    protected void createDialog(int dialogId) {
        // The id given to runWithDialog gets a progress dialog; any other id becomes a message
        // dialog built from that id.
        if (dialogId == ((ServiceState) state).pendingDialogId) {
            // Show an indeterminate pending dialog
            dialog = new IndeterminateProgressDialog(activity, dialogId) {
                @Override
                public void onDismissed() {
                    onDialogDismissed();
                }
            };

        } else {
            dialog = new MessageDialog(activity, dialogId) {
                @Override
                public void onDismissed() {
                    onDialogDismissed();
                }
            };
        }
    }

    protected void acquireWakeLock(boolean keepScreenOn) {
        ServiceState state = (ServiceState) this.state;
        if (state.wakeLock == null) {
            // A partial wake lock named after the app, created only when none is held, so repeated
            // calls never acquire it twice.
            state.wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getString(R.string.app_name));
            state.wakeLock.acquire();
        }
        if (keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public boolean isDialogShowing(int dialogId) {
        // True only when the id matches and this instance holds a dialog object.
        return state != null && ((ServiceState) state).dialogId == dialogId && dialog != null;
    }

    public void setDialogId(int dialogId) {
        if (state != null) {
            ServiceState state = (ServiceState) this.state;

            // Passing 0 dismisses the current dialog and records no new id.
            if (dialog != null) {
                dialog.dismiss();
            }

            state.dialogId = dialogId;
            if (state.dialogId != 0) {
                createDialog(state.dialogId);
            }
        }
    }

    public void clearDialogId(int dialogId) {
        if (state != null) {
            ServiceState state = (ServiceState) this.state;
            // Ids that are not current are ignored, so a late clear does not close a newer dialog.
            // For example, with dialog 5 showing, clearDialogId(3) does nothing.
            if (state.dialogId == dialogId) {
                state.dialogId = 0;
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
            }
        }
    }

    /**
     * Called from the onDismissed callbacks built in createDialog. Resetting the id keeps
     * restoreDialog from recreating a dialog the user closed.
     */
    protected void onDialogDismissed() {
        ((ServiceState) state).dialogId = 0;
        dialog = null;
    }

    /*
     * State management.
     */

    protected RetainedFragment createState() {
        return new ServiceState();
    }

    protected RetainedFragment getState() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Reuses the fragment left by an earlier instance, so its fields carry over across
        // recreation. The first time, it is created through createState, which each subclass
        // overrides to supply its own state type.
        state = (RetainedFragment) fragmentManager.findFragmentByTag("fgmt_data");
        if (state == null) {
            state = createState();
            fragmentManager.beginTransaction().add(state, "fgmt_data").commit();
        }
        return state;
    }

    protected void restoreDialog() {
        showCurrentDialog();
    }

    protected void onLayoutReady() {
        restoreIfReady();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        app = (WebaApp) getApplication();

        super.onCreate(savedInstanceState);

        // Without the service, every screen except ActivityStartup restarts the app at
        // ActivityStartup in a new, cleared task and ends the process.
        if (app.service == null && !(this instanceof ActivityStartup)) {
            Intent intent = new Intent(this, ActivityStartup.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            System.exit(0);
        }

        /*
         * State
         */

        dialog = null;
        typeface = AppUtils.Fonts.getDefaultFont(activity);
        toast = null;

        /*
         * State management.
         */

        getState();
        ((ServiceState) state).pendingStart = true;

        // freshStart is set only when there is no saved state, not on recreation.
        if (savedInstanceState == null) {
            ((ServiceState) state).freshStart = true;
        }

        /*
         * Service binding.
         */

        bindAppService();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Also attempts the pending restore whenever the framework asks for a managed dialog.
        restoreIfReady();
        return super.onCreateDialog(id);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disconnects whenever a connection was requested, whether or not a callback has arrived.
        if (serviceConnection != null) {
            app.disconnectService(this, serviceConnection);
        }
    }

    @Override
    protected void onPause() {
        // Marks a restore as pending, so the next restoreIfReady call shows the current dialog
        // again.
        super.onPause();
        ((ServiceState) state).pendingStart = true;
    }
}
