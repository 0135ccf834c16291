/*
 * Main menu screen: a grid of buttons backed by MenuAdapter, where only enabled items are shown
 * and their enabled flags are recomputed from the service and the demo/calibration flags whenever
 * handleEvent or an activity result calls refreshMenu. Button clicks go through
 * checkPermissionsThen, which chains runtime permission requests through the PermissionHelper held
 * in MainActivityState and runs the action only after every requested permission is granted.
 * onResume shows the privacy-policy agreement once while the stored agreed version is below 1, and
 * otherwise forwards a VIEW intent to ActivityReports. Exit paths stop recording first and, when a
 * device is active, leave finishing to a replayCallback set on the event listener.
 */
package com.bravolix.hub.activities;

import android.Manifest;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravolix.hub.R;
import com.bravolix.hub.activities.base.RetainedFragment;
import com.bravolix.hub.activities.base.BaseActivity2;
import com.bravolix.hub.activities.master_detail.ActivityMDList;
import com.bravolix.hub.app.AppUtils;
import com.bravolix.hub.app.PermissionHelper;
import com.bravolix.hub.app.ServiceApp;
import com.bravolix.hub.dialog.AgreementDialog;
import com.bravolix.hub.dialog.BaseDialog;
import com.bravolix.hub.util.IntBitSet;
import com.bravolix.hub.util.MiscUtils;

import java.util.ArrayList;

public class ActivityMain extends BaseActivity2 implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Container whose measured height and width decide the grid's column count and width;
     * updateGridLayout returns early while it is null.
     */
    RelativeLayout layoutButtons;
    GridView buttonsGrid;
    MenuAdapter menuAdapter;
    /**
     * Assigned by getState from the object built in createState; the code below reads it without
     * null checks, so getState must have run first.
     */
    protected MainActivityState mainActivityState;

    public static class MainActivityState extends BaseActivityState {
        public boolean settingsRequested;
        public boolean privacyShown;
        /**
         * Read when event 74 arrives: true leads to shutdownAndExit, false only releases the wake
         * lock. resetSession(true) from exitApp sets it to true, stopSession sets it to false.
         */
        public boolean exitOnFinish;
        /**
         * The single in-flight permission request, or null when none is pending;
         * onRequestPermissionsResult forwards system results only to this object.
         */
        public PermissionHelper permissionRequest;
        /**
         * Starts true and is cleared by the first onResume that has a service, so the privacy
         * check runs once for each state object; resumes without a service leave it set and retry
         * later.
         */
        public boolean privacyCheckPending;

        public MainActivityState() {
            this.privacyCheckPending = true;
            // The footer offers sign-in to a guest and the user menu (the drawer) to a signed-in user.
            this.showSignIn = true;
            this.showMenu = true;
            this.settingsRequested = false;
            this.privacyShown = false;
            this.exitOnFinish = false;
            this.permissionRequest = null;
        }
    }

    /**
     * Runs once_granted synchronously when no permission is asked for. Otherwise location is
     * requested first and storage (read and write) only after location is granted. A denial at
     * either step drops once_granted without notice. Example: (true, true) leads to a location
     * request, then on grant a storage request, then on grant the run.
     */
    public void checkPermissionsThen(boolean fineLocation, boolean readWriteStorage, final Runnable once_granted) {
      if (!fineLocation && !readWriteStorage) {
        once_granted.run();
        return;
      }
      if (fineLocation) {
        // Captured by the anonymous helper and read only later, inside its callback, when the
        // location result has arrived.
        final boolean read_write_storage = readWriteStorage;
        String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        // The pending helper is kept in mainActivityState so that onRequestPermissionsResult can route the
        // system result to it. Each callback clears it before continuing.
        mainActivityState.permissionRequest = new PermissionHelper(permissions, activity) {
          @Override
          public void onPermissionCheckDone(boolean granted) {
            mainActivityState.permissionRequest = null;
            if (granted) {
              if (read_write_storage) {
                String[] permissions = new String[]{
                  Manifest.permission.READ_EXTERNAL_STORAGE,
                  Manifest.permission.WRITE_EXTERNAL_STORAGE,
                };
                // Replaces the location helper in permissionRequest so that the next
                // onRequestPermissionsResult reaches the storage helper.
                mainActivityState.permissionRequest = new PermissionHelper(permissions, ActivityMain.this.activity) {
                  @Override
                  public void onPermissionCheckDone(boolean granted2) {
                    mainActivityState.permissionRequest = null;
                    if (granted2) {
                      once_granted.run();
                    }
                  }
                };
                mainActivityState.permissionRequest.requestMissingPermissions();
              } else {
                once_granted.run();
              }
            }
          }
        };
      } else {
        String[] permissions = new String[]{
          Manifest.permission.READ_EXTERNAL_STORAGE,
          Manifest.permission.WRITE_EXTERNAL_STORAGE,
        };
        mainActivityState.permissionRequest = new PermissionHelper(permissions, activity) {
          @Override
          public void onPermissionCheckDone(boolean granted) {
            mainActivityState.permissionRequest = null;
            if (granted) {
              once_granted.run();
            }
          }
        };
      }
      // Issues the first request for whichever branch built the helper; the follow-up storage
      // request is issued from inside the location callback.
      mainActivityState.permissionRequest.requestMissingPermissions();
    }

    @Override
    public void handleEvent(IntBitSet events, Object data) {
        // The base handler runs first; the checks below are independent, so one event set can
        // refresh the menu several times, which stays cheap because refreshMenu only redraws on a
        // change.
        super.handleEvent(events, data);

        boolean exam_def = events.contains(123);
        boolean calib_def = events.contains(124);

        if (exam_def || calib_def) {
            refreshMenu(false);

            // A toast appears only when the matching mode is now off. When both bits are set and
            // calibMode is false, only CalibModeOff is shown because the else-if is skipped.
            if (calib_def && !AppUtils.calibMode) {
                Toast toast = Toast.makeText(this, getResources().getString(R.string.CalibModeOff), Toast.LENGTH_SHORT);
                toast.show();
            } else if (exam_def && !AppUtils.demoMode) {
                Toast toast = Toast.makeText(this, getResources().getString(R.string.ExamModeOff), Toast.LENGTH_SHORT);
                toast.show();
            }
        }

        if (events.containsAny(24, 25, 126)) {
            refreshMenu(false);
            // When no device remains on the listener, the wake lock is no longer held.
            if (app.service.eventListener.device == null)
                releaseWakeLock();
        }

        if (events.contains(125)) {
            refreshMenu(false);
        }
        if (events.containsAny(24, 25))
            onPrepareUi();

        if (events.containsAny(28, 29))
            onRefreshState();

        if (events.contains(74)) {
            // exitOnFinish decides whether this event ends the app or only drops the wake lock.
            if (mainActivityState.exitOnFinish)
                shutdownAndExit();
            else
                releaseWakeLock();
        }
    }

    public void refreshMenu(boolean full_rebuild) {
        // updateItemStates is evaluated before full_rebuild, so item states are recomputed even on
        // a forced rebuild; the adapter is notified and the grid resized only on a change or when
        // forced.
        if (menuAdapter.updateItemStates() || full_rebuild) {
            menuAdapter.notifyDataSetChanged();
            updateGridLayout();
        }
    }

    @Override
    protected void createDialog(int dialogRes) {
        // Only the privacy-policy message gets the AgreementDialog; every other id goes to the
        // base dialog factory.
        if (dialogRes != R.string.PrivacyPolicyMsg)
            super.createDialog(dialogRes);
        else {
            dialog = new AgreementDialog(activity, R.string.PrivacyPolicyMsg, R.string.PrivacyPolicyMsgCB) {
                @Override
                public void onPositive() {
                    // Stores version 1, which is exactly what onResume compares against (< 1), so
                    // the prompt is not shown again; handleViewIntent then resumes the VIEW intent
                    // that the prompt held back.
                    app.service.preferences.putInt("privacy_policy_version_agreed", 1);
                    handleViewIntent();
                }

                @Override
                public void onLinkClick(String link) {
                    Intent intent = new Intent(activity, ActivityWebView.class);
                    intent.putExtra("key_viewer_content", 4);
                    // Request code 10323 has no case in onActivityResult, so the return only
                    // triggers onUiReady.
                    startActivityForResult(intent, 10323);
                }

                @Override
                public void onDismissed() {
                    onDialogDismissed();
                }

                @Override
                public void onNegative() {
                    // Declining the policy leaves the app through the normal exit path.
                    exitApp();
                }
            };
        }
    }

    /**
     * Does nothing when the service is absent. exitOnFinish is stored before the signal broadcast,
     * so the handling that follows reads the intended exit choice.
     */
    protected void resetSession(boolean exit_on_finish_or_by_question) {
        if (app.service != null) {
            app.service.eventListener.session.stopRecording();
            mainActivityState.exitOnFinish = exit_on_finish_or_by_question;
            app.service.eventListener.signalState.sendAll();
        }
    }

    @Override
    public boolean signOut() {
        // Makes the service's userSession the current user, then rebuilds the views and menu; it
        // always reports success.
        app.service.setCurrentUser(app.service.userSession);
        setupViews();
        refreshMenu(false);
        return true;
    }

    @Override
    protected RetainedFragment createState() {
        return new MainActivityState();
    }

    @Override
    protected RetainedFragment getState() {
        // The cast depends on createState returning a MainActivityState.
        mainActivityState = (MainActivityState) super.getState();
        return mainActivityState;
    }

    @Override
    protected void onLayoutReady() {
        super.onLayoutReady();

        MiscUtils.accepts("test test test");

        app.showForegroundNotification();

        refreshMenu(false);
        onPrepareUi();
        onRefreshState();
    }

    public void updateGridLayout() {
        if (layoutButtons == null)
            return;
        // Posted so that getHeight and getWidth are read after layout has measured the container.
        layoutButtons.post(new Runnable() {
            @Override
            public void run() {
                int ly_h = layoutButtons.getHeight();

                int vert_count = menuAdapter.getCount();

                Resources r = getResources();
                DisplayMetrics metrics = r.getDisplayMetrics();
                int btn_size = (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 74, metrics));
                int margin_size = (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, r.getDisplayMetrics()));
                // Height of one column of all visible buttons: 74dp each plus 12dp between them.
                // Example at density 2: 4 items give 4*148 + 3*24 = 664px; a 600px container then
                // gets 2 columns. With no visible items the total is 0, giving one column.
                int vert_total_h = btn_size * vert_count + ((vert_count > 0) ? (vert_count - 1) * margin_size : 0);

                int hcnt = (ly_h >= vert_total_h) ? 1 : 2; // hcnt – число столбцов формируемой сетки.
                int ly_w = layoutButtons.getWidth();
                // Each column is given 50mm; when the container is narrower than that total, the
                // grid fills the parent instead.
                int hrz_total_w = (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 50, r.getDisplayMetrics())) * hcnt;

                LayoutParams lp = buttonsGrid.getLayoutParams();
                lp.width = (ly_w < hrz_total_w) ? LayoutParams.MATCH_PARENT : hrz_total_w;
                buttonsGrid.setNumColumns(hcnt);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 10312, 10315, 10318 and 10313 are the codes used here to start the session, reports,
        // calibration and ActivityMDList screens. Each forces a menu rebuild, 10313 also re-reads
        // the orientation from the device type, and onUiReady runs for every code, including
        // unhandled ones.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 10302:
                setupViews();
                setupDrawer();
                refreshMenu(true);
                break;
            case 10312:
            case 10315:
            case 10318:
                refreshMenu(true);
                break;
            case 10313:
                setRequestedOrientation(AppUtils.DeviceModes.getDeviceConnType(AppUtils.DeviceModes.deviceType));
                refreshMenu(true);
                break;
            default:
                break;
        }
        onUiReady();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        dialog = null;
        // Orientation follows the configured device type.
        setRequestedOrientation(AppUtils.DeviceModes.getDeviceConnType(AppUtils.DeviceModes.deviceType));

        menuAdapter = new MenuAdapter();

        // List order is display order. TEST starts disabled, and updateItemStates never changes
        // it, nor START or SETTINGS; only DISCONNECT, EXITDEMOMODE and WORKOUTS are re-evaluated.
        menuAdapter.items.add(new MenuItem(R.string.START, true));
        menuAdapter.items.add(new MenuItem(R.string.WORKOUTS, true));
        menuAdapter.items.add(new MenuItem(R.string.DISCONNECTParam, true));
        menuAdapter.items.add(new MenuItem(R.string.SETTINGS, true));
        menuAdapter.items.add(new MenuItem(R.string.TEST, false));
        menuAdapter.items.add(new MenuItem(R.string.EXITDEMOMODE, true));

        buttonsGrid = (GridView) findViewById(R.id.gvButtons);
        if (buttonsGrid != null) {
            buttonsGrid.setAdapter(menuAdapter);

            buttonsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent intent;

                    // The id is the item's titleRes (see getItemId), so the cases switch on string
                    // resource ids.
                    switch ((int) id) {
                        case R.string.START:
                            checkPermissionsThen(true, true, new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent;
                                    int requestCode;
                                    // In calibration mode START opens calibration; otherwise the
                                    // session is reset before ActivitySession starts.
                                    if (AppUtils.calibMode) {
                                        intent = new Intent(activity, ActivityCalibration.class);
                                        requestCode = 10318;
                                    } else {
                                        app.service.eventListener.session.reset();
                                        intent = new Intent(activity, ActivitySession.class);
                                        requestCode = 10312;
                                    }
                                    startActivityForResult(intent, requestCode);
                                }
                            });
                            break;
                        case R.string.TEST:
                            intent = new Intent(activity, ActivityMDList.class);
                            startActivityForResult(intent, 10313);
                            break;
                        case R.string.DISCONNECTParam:
                            // Disconnecting needs only location permission; stopSession is posted
                            // to the UI thread because it opens a progress dialog.
                            checkPermissionsThen(true, false, new Runnable() {
                                @Override
                                public void run() {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            stopSession();
                                        }
                                    });
                                }
                            });
                            break;
                        case R.string.SETTINGS:
                            // Consumed and cleared by the next onResume.
                            mainActivityState.settingsRequested = true;
                            intent = new Intent(activity, ActivityMDList.class);
                            startActivityForResult(intent, 10313);
                            break;
                        case R.string.WORKOUTS:
                            checkPermissionsThen(false, true, new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(activity, ActivityReports.class);
                                    startActivityForResult(intent, 10315);
                                }
                            });
                            break;
                        case R.string.EXITDEMOMODE:
                            // Demo mode is left first; calibration mode is disabled only when demo
                            // mode is off.
                            if (AppUtils.demoMode) {
                                app.service.eventListener.disableExamMode();
                                break;
                            }
                            if (AppUtils.calibMode) {
                                app.service.eventListener.disableCalibMode();
                            }
                            break;
                    }
                }
            });
        }

        layoutButtons = (RelativeLayout) findViewById(R.id.lyButtons);

        // updateItemStates reads app.service.eventListener, so the service must already exist when
        // onCreate runs.
        refreshMenu(true);

        TextView tvNotification = (TextView) findViewById(R.id.tvHR);
        if (tvNotification != null) {
            tvNotification.setTypeface(typeface);
            tvNotification.setVisibility(View.GONE);
        }

        onUiReady();

        ServiceApp serviceApp = app.service;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results that arrive while no helper is pending are ignored.
        if (mainActivityState.permissionRequest != null) {
            mainActivityState.permissionRequest.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without a service, the UI refresh and the privacy check are both skipped;
        // privacyCheckPending then stays true for a later resume.
        if (app.service != null) {
            onPrepareUi();
            onRefreshState();
            // With no current user, signOut switches to the service's userSession.
            if (app.service.currentUser == null)
                signOut();
            else {
                if (mainActivityState.settingsRequested) {
                    mainActivityState.settingsRequested = false;
                    String deviceName = app.service.preferences.getString(AppUtils.DeviceModes.getSensorBtNameKey(), "");
                    if (TextUtils.isEmpty(deviceName)) {
                    }
                }
            }
        }

        // Если политика конфиденциальности ещё не принята, покажем запрос согласия.
        if (mainActivityState.privacyCheckPending && app.service != null) {
            // Example: a stored value of 0 opens the agreement dialog and defers the VIEW intent
            // to onPositive; a stored value of 1 handles the intent immediately.
            if ((!mainActivityState.privacyShown) && (app.service.preferences.getInt("privacy_policy_version_agreed", 0) < 1)) {
                setDialogId(R.string.PrivacyPolicyMsg);
                mainActivityState.privacyShown = true;
            } else {
                handleViewIntent();
            }
            mainActivityState.privacyCheckPending = false;
        }
    }

    /**
     * Only ACTION_VIEW is acted on. After storage permission, the action and data URI are
     * forwarded to ActivityReports with read-URI permission, and that return (10315) rebuilds the
     * menu.
     */
    public void handleViewIntent() {
        final Intent intent = getIntent();
        final String action = intent.getAction();
        if (!TextUtils.isEmpty(action) && action.equals(Intent.ACTION_VIEW)) {
            checkPermissionsThen(false, true, new Runnable() {
                @Override
                public void run() {
                    Intent intent2 = new Intent(activity, ActivityReports.class);
                    intent2.setAction(action);
                    intent2.setData(intent.getData());
                    intent2.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivityForResult(intent2, 10315);
                }
            });
        }
    }

    /**
     * Called from onLayoutReady, onResume and events 24/25.
     */
    public void onPrepareUi() {
        // the progress of DISCONNECT ends once no hub is active any more
        if (!app.service.eventListener.isAnyDeviceActive())
            dismissPendingDialog();
    }

    public void onRefreshState() {
    }

    /**
     * Acts only when a device exists and its state is 1 or 3. Inside the progress dialog it stops
     * recording and clears exitOnFinish, so the matching event 74 only releases the wake lock
     * instead of exiting.
     */
    protected void stopSession() {
        if (app.service.eventListener.device != null) {
            int sessionState = app.service.eventListener.device.state;
            if ((sessionState == 1) || (sessionState == 3)) {
                runWithDialog(R.string.BigProgress, new Runnable() {
                    public void run() {
                        app.service.eventListener.session.stopRecording();
                        mainActivityState.exitOnFinish = false;
                        app.service.eventListener.signalState.sendMessages(1);
                    }
                });
            }
        }
    }

    /**
     * With an active device, the finish happens in the replayCallback after the progress dialog
     * runs resetSession(true). Without one, the session is reset and the activity finishes at
     * once.
     */
    protected void exitApp() {
        if (app.service.eventListener.isAnyDeviceActive()) {
            // Завершим активити, когда сервис освободит ресурсы.
            app.service.eventListener.replayCallback = new Runnable() {
                @Override
                public void run() {
                    // Hops to the UI thread so that finish() runs there, whichever thread invokes
                    // replayCallback.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MiscUtils.accepts("ReleaseAndExit finish()");
                            releaseWakeLock();
                            finish();
                        }
                    });
                }
            };
            runWithDialog(R.string.BigProgress, new Runnable() {
                public void run() {
                    resetSession(true);
                }
            });
        } else {
            resetSession(true);
            finish();
        }
    }

    /**
     * Unlike the replayCallback path, this also removes the foreground notification before
     * finishing.
     */
    public void shutdownAndExit() {
        app.stopForegroundNotification();
        releaseWakeLock();
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back always goes through exitApp, so recording is stopped before the activity closes.
        exitApp();
    }

    public void onUiReady() {

    }

    /**
     * titleRes serves as the label source, the item id and the click switch key; enabled decides
     * whether the item is shown at all.
     */
    public class MenuItem {
        int titleRes;
        boolean enabled;

        public MenuItem(int r, boolean enabled) {
            this.titleRes = r;
            this.enabled = enabled;
        }
    }

    /**
     * Positions count enabled items only; disabled items are skipped by getCount, getItemAt and
     * getView alike.
     */
    public class MenuAdapter extends BaseAdapter {
        public ArrayList<MenuItem> items = new ArrayList<MenuItem>();

        /**
         * Maps a visible position to its item by counting down over enabled items. Example: [START
         * on, WORKOUTS off, DISCONNECT on] with at = 1 returns DISCONNECT. It returns null when at
         * is not below getCount().
         */
        public MenuItem getItemAt(int at) {
            int total = items.size();
            int i = 0;
            MenuItem item;
            while (i < total) {
                item = items.get(i);
                if (item.enabled) {
                    if (at == 0)
                        return item;
                    at--;
                }
                i++;
            }
            return null;
        }

        protected View bindView(final int position, final MenuItem item, View view, final ViewGroup parent) {

            // Uses BaseAdapter's isEnabled, since this adapter does not override it.
            view.setEnabled(isEnabled(position));

            TextView tvLabel = (TextView) view.findViewById(R.id.tvLabel);
            if (tvLabel != null) {
                tvLabel.setTypeface(typeface);
                String label = "";
                if (item.titleRes != 0) {
                    switch (item.titleRes) {
                        case R.string.DISCONNECTParam:
                            // The disconnect label is built from the current device info and
                            // upper-cased.
                            label = AppUtils.DeviceModes.formatDeviceInfo(ActivityMain.this, R.string.DISCONNECTParam).toUpperCase();
                            break;
                        case R.string.EXITDEMOMODE: {
                            // The label is left empty when neither mode is on, but
                            // updateItemStates hides the item in that case.
                            if (AppUtils.demoMode) {
                                label = getResources().getString(R.string.EXITDEMOMODE);
                            } else if (AppUtils.calibMode) {
                                label = getResources().getString(R.string.EXITCALIBMODE);
                            }
                            break;
                        }
                        case R.string.START: {
                            if (AppUtils.calibMode)
                                label = getResources().getString(R.string.CALIBRATION);
                            else {
                                label = getResources().getString(R.string.START);
                            }
                            break;
                        }
                        default: {
                            label = getResources().getString(item.titleRes);
                            break;
                        }
                    }
                }
                tvLabel.setText(label);
            }

            // The tag holds the same resource id that getItemId returns.
            view.setTag(item.titleRes);
            return view;
        }

        /**
         * Recomputes the three state-dependent items and returns true only when at least one
         * enabled flag actually flipped, which is what lets refreshMenu skip redraws.
         */
        public boolean updateItemStates() {
            boolean changed = false;
            int total = items.size();
            int i = 0;
            while (i < total) {
                MenuItem item = items.get(i);
                boolean old_state = item.enabled;
                switch (item.titleRes) {
                    case R.string.DISCONNECTParam:
                        // Disconnect is offered only while connected and no replay has been
                        // requested.
                        item.enabled = app.service.eventListener.isConnectedToDevice3() && !app.service.eventListener.replayRequested;
                        break;
                    case R.string.EXITDEMOMODE:
                        item.enabled = AppUtils.demoMode || AppUtils.calibMode;
                        break;
                    case R.string.WORKOUTS:
                        item.enabled = !AppUtils.calibMode;
                        break;
                }
                if (old_state != item.enabled)
                    changed = true;
                i++;
            }
            return changed;
        }

        @Override
        public int getCount() {
            // A linear scan that counts enabled items, matching the positions getItemAt resolves.
            int count = 0;
            int total = items.size();
            int i = 0;
            while (i < total) {
                if (items.get(i).enabled)
                    count++;
                i++;
            }
            return count;
        }

        @Override
        public Object getItem(int at) {
            return getItemAt(at);
        }

        @Override
        public long getItemId(int at) {
            return getItemAt(at).titleRes;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Reuses the recycled view when one is given and otherwise inflates a new menu cell,
            // then binds the item for this visible position.
            return bindView(position, getItemAt(position), (view == null) ? LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_main_menu, null) : view, parent);
        }
    }

}
