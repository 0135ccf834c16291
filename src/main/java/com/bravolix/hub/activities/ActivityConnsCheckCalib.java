/*
 * Runs a screen that tracks a sensor connection and firmware check by redrawing from the state
 * held by the service's connectController and firmwareController. onResume starts a new attempt
 * only when the retained CalibrationState says the last one finished. If the device is already
 * ready, it instead closes at once with RESULT_OK. handleEvent redraws through updateView on
 * events 75 and 76. For some controller states it also closes the screen, attaches this activity
 * to the controller, or asks for Bluetooth. finishCalibration and onBackPressed both release the
 * connection and set finished back to true, so the next onResume starts fresh, while the buttons
 * pass the user's choices to the controller.
 */
package com.bravolix.hub.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravolix.hub.R;
import com.bravolix.hub.activities.base.BaseActivity2;
import com.bravolix.hub.activities.base.DfuActivity;
import com.bravolix.hub.activities.base.RetainedFragment;
import com.bravolix.hub.app.AppUtils;
import com.bravolix.hub.app.BT.DeviceAdapter;
import com.bravolix.hub.app.FirmwareUpdateController.PendingDevice;
import com.bravolix.hub.app.BT.DeviceMatch;
import com.bravolix.hub.util.IntBitSet;

/**
 * Implements the permission callback so that a request under code 10325 reaches
 * onRequestPermissionsResult here.
 */
public class ActivityConnsCheckCalib extends DfuActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Assigned only in getState, and onResume, onBackPressed and finishCalibration read it without
     * a null check, so getState must have run first.
     */
    protected CalibrationState calibrationState;

    /**
     * Kept in a RetainedFragment so it outlives activity re-creation. It starts with finished set
     * to true, so the first onResume always begins a connection.
     */
    public static class CalibrationState extends BaseActivity2.BaseActivityState {

        {
            // This instance initializer runs before the constructor body for every
            // CalibrationState.
            hasBack = true;
        }

        /**
         * True whenever no connection attempt belongs to this screen. onResume clears it when it
         * starts one, and finishCalibration and onBackPressed set it again.
         */
        public boolean finished;

        public CalibrationState() {
            super();
            finished = true;
        }
    }

    public TextView messageView;
    public ListView devicesList;
    public CheckBox checkBox;
    public Button tryAgainButton;
    public Button skipButton;
    public ProgressBar progressBar;

    @Override
    public void handleEvent(IntBitSet evt, Object args) {

        super.handleEvent(evt, args);

        // updateView runs before the state switch, so the last state is drawn even when the switch
        // then closes the screen.
        if (evt.contains(75)) {

            updateView();

            switch (app.service.eventListener.connectController.state) {

                default:
                    break;

                // failReason 1, 2 or 3 closes the screen without setting a result, and 8 closes it
                // with RESULT_OK. Any other reason leaves the screen open.
                case 18:
                    switch (app.service.eventListener.connectController.failReason) {

                        default:
                            break;

                        case 1:
                        case 2:
                        case 3:
                            finishCalibration(false);
                            break;

                        case 8:
                            finishCalibration(true);
                            break;
                    }
                    break;

                case 3:
                    app.service.eventListener.connectController.attachActivity(this);
                    break;

                case 2:
                    // Acts only when autoConnect is set and the controller is not ready. If
                    // requestEnable returns false, the refresh runs now. If it returns true, the
                    // refresh runs later in onActivityResult under request code 10301.
                    if (app.service.eventListener.connectController.autoConnect && !app.service.eventListener.connectController.ready && !app.service.bluetoothManager.requestEnable(this, 10301))
                        app.service.eventListener.connectController.refreshFirmwareState();
                    break;
            }
        }

        // Event 76 only redraws and never closes the screen.
        if (evt.contains(76))
            updateView();
    }

    /**
     * releaseConnection runs on a new background thread, so the UI thread is not held while the
     * controller unregisters and releases. Only the result, finish() and the flag are posted back
     * to the UI thread.
     */
    public void finishCalibration(final boolean finished) {

        new Thread() {

            @Override
            public void run() {

                releaseConnection();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // When finished is false, no result is set here, so the caller gets
                        // whatever result the activity already had.
                        if (finished)
                            setResult(RESULT_OK);

                        // zatvara ekran
                        finish();
                        // Set after finish() so that a retained state read by a later onResume
                        // starts a new attempt.
                        calibrationState.finished = true;
                    }
                });
            }

        }.start();
    }

    @Override
    protected RetainedFragment createState() {
        return new CalibrationState();
    }

    @Override
    protected RetainedFragment getState() {
        // Caches the retained state in calibrationState. The cast relies on createState always returning a
        // CalibrationState.
        calibrationState = (CalibrationState) super.getState();
        return calibrationState;
    }

    /**
     * Does nothing without a service. Otherwise it unregisters the controller before releasing it,
     * the reverse of the register call at the end of onCreate.
     */
    protected void releaseConnection() {
        if (app.service != null) {
            app.service.eventListener.connectController.unregister();
            app.service.eventListener.connectController.release();
        }
    }

    /**
     * Every listed state sets the visibility of all six views, so no view keeps a stale visibility
     * from the previous state. A state not listed leaves the screen exactly as it was.
     */
    public void updateView() {

        if (app.service == null)
            return;

        // must be called when bluetooth connection state changes

        setTitle(AppUtils.DeviceModes.formatDeviceInfo(this, R.string.CONNECTParam).toUpperCase());

        switch (app.service.eventListener.connectController.state) {

            default:
                break;

            case 1:
            case 2:
            case 3:
            case 5:
            case 18:
                progressBar.setVisibility(View.GONE);
                messageView.setVisibility(View.INVISIBLE);
                devicesList.setVisibility(View.GONE);
                checkBox.setVisibility(View.GONE);
                tryAgainButton.setVisibility(View.GONE);
                skipButton.setVisibility(View.GONE);
                break;

            case 14:
                progressBar.setVisibility(View.GONE);
                messageView.setText(R.string.UpdateFirmwareUserMsg);
                messageView.setVisibility(View.VISIBLE);
                devicesList.setVisibility(View.GONE);
                checkBox.setText(R.string.DoThisFromNowOn);
                // Every redraw in this state clears the box, so a tick is lost if another event
                // arrives before the user taps a button.
                checkBox.setChecked(false);
                checkBox.setVisibility(View.VISIBLE);
                tryAgainButton.setText(R.string.UPDATE);
                tryAgainButton.setVisibility(View.VISIBLE);
                skipButton.setText(R.string.DONTUPDATE);
                skipButton.setVisibility(View.VISIBLE);
                break;

            case 15:

                progressBar.setVisibility(View.VISIBLE);

                // Only the message text depends on the firmwareController state. An unlisted state
                // keeps the text that was last set.
                switch(app.service.eventListener.firmwareController.state) {

                    default:
                        break;

                    case 1:
                    case 2:
                    case 4:
                    case 8:
                        messageView.setText(R.string.UpdatingFirmwarePleaseWait);
                        break;

                    case 3:
                        messageView.setText(R.string.UpdatingFirmwareDownloading);
                        break;

                    case 5:
                        messageView.setText(R.string.UpdatingFirmwareScanning);
                        break;

                    case 6:
                        // The bounds check guards dfuQueue.get. With a queue of 2, retryIndex 2 or
                        // -1 falls back to the plain uploading message instead of naming a device.
                        if (app.service.eventListener.firmwareController.retryIndex >= 0 && app.service.eventListener.firmwareController.retryIndex < app.service.eventListener.firmwareController.dfuQueue.size()) {

                            messageView.setText(String.format(
                                    getResources().getString(R.string.UpdatingFirmwareUploadingProgressParam),
                                    AppUtils.BluetoothUtils.passThroughName(AppUtils.DeviceModes.currentConfig, ((PendingDevice) app.service.eventListener.firmwareController.dfuQueue.get(app.service.eventListener.firmwareController.retryIndex)).target.name),
                                    app.service.eventListener.firmwareController.statusText));
                        } else
                            messageView.setText(R.string.UpdatingFirmwareUploading);
                        break;

                    case 7:
                        // Same as the branch above: the device name and statusText are shown only
                        // while retryIndex is a valid queue index.
                        if (app.service.eventListener.firmwareController.retryIndex >= 0 && app.service.eventListener.firmwareController.retryIndex < app.service.eventListener.firmwareController.dfuQueue.size()) {

                            messageView.setText(String.format(
                                    getResources().getString(R.string.UpdatingFirmwareUploadingProgressParam),
                                    AppUtils.BluetoothUtils.passThroughName(AppUtils.DeviceModes.currentConfig, ((PendingDevice) app.service.eventListener.firmwareController.dfuQueue.get(app.service.eventListener.firmwareController.retryIndex)).target.name),
                                    app.service.eventListener.firmwareController.statusText));
                        } else
                            messageView.setText(R.string.UpdatingFirmwareUploading);
                        break;
                }

                messageView.setVisibility(View.VISIBLE);
                devicesList.setVisibility(View.GONE);
                checkBox.setVisibility(View.GONE);
                tryAgainButton.setVisibility(View.GONE);
                skipButton.setVisibility(View.GONE);
                break;

            case 4:

                progressBar.setVisibility(View.GONE);
                messageView.setText(AppUtils.DeviceModes.formatDeviceInfo(activity, R.string.TurnOnSensorParam));
                messageView.setVisibility(View.VISIBLE);
                devicesList.setVisibility(View.GONE);
                checkBox.setVisibility(View.GONE);
                tryAgainButton.setText(R.string.CONTINUE);
                tryAgainButton.setVisibility(View.VISIBLE);
                skipButton.setVisibility(View.GONE);
                break;

            case 10:

                progressBar.setVisibility(View.GONE);
                messageView.setText(AppUtils.DeviceModes.formatDeviceInfo(activity, R.string.UnableToConnectDeviceTurnOnParam));
                messageView.setVisibility(View.VISIBLE);
                devicesList.setVisibility(View.GONE);
                checkBox.setVisibility(View.GONE);
                tryAgainButton.setText(R.string.TRYAGAIN);
                tryAgainButton.setVisibility(View.VISIBLE);
                skipButton.setVisibility(View.GONE);
                break;

            case 11:
            case 12:
            case 13:
                progressBar.setVisibility(View.VISIBLE);
                messageView.setText(R.string.CheckingFirmwareVersion);
                messageView.setVisibility(View.VISIBLE);
                devicesList.setVisibility(View.GONE);
                checkBox.setVisibility(View.GONE);
                tryAgainButton.setVisibility(View.GONE);
                skipButton.setVisibility(View.GONE);
                break;

            case 6:

                progressBar.setVisibility(View.VISIBLE);
                messageView.setText(R.string.Scanning);
                messageView.setVisibility(View.VISIBLE);
                devicesList.setVisibility(View.GONE);
                checkBox.setVisibility(View.GONE);
                tryAgainButton.setVisibility(View.GONE);
                skipButton.setVisibility(View.GONE);
                break;

            case 7:

                progressBar.setVisibility(View.GONE);
                messageView.setText(R.string.SelectYourDevice);
                messageView.setVisibility(View.VISIBLE);
                // A new adapter over activeTask.found is built and attached on each redraw in this
                // state.
                final DeviceAdapter adapter = new DeviceAdapter(app.service.eventListener.connectController.activeTask.found, R.layout.list_item_settings_categories, typeface);
                devicesList.setAdapter(adapter);

                devicesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                        // The chosen match goes to the controller first. The adapter is then reset
                        // and detached, so the list stays empty until the next redraw in this
                        // state attaches a fresh one.
                        app.service.eventListener.connectController.connectDevice((DeviceMatch) adapter.getItem(position));
                        // reinitialize scan, refresh gui
                        adapter.reset();
                        devicesList.setAdapter(null);
                    }
                });
                devicesList.setVisibility(View.VISIBLE);
                checkBox.setVisibility(View.GONE);
                tryAgainButton.setText(R.string.REFRESH);
                tryAgainButton.setVisibility(View.VISIBLE);
                skipButton.setVisibility(View.GONE);
                break;

            case 8:

                progressBar.setVisibility(View.GONE);
                messageView.setText(AppUtils.DeviceModes.formatDeviceInfo(this, R.string.NotDetectedMakeSureTurnedOnParam));
                messageView.setVisibility(View.VISIBLE);
                devicesList.setVisibility(View.GONE);
                checkBox.setVisibility(View.GONE);
                tryAgainButton.setText(R.string.TRYAGAIN);
                tryAgainButton.setVisibility(View.VISIBLE);
                skipButton.setVisibility(View.GONE);
                break;

            case 9:

                progressBar.setVisibility(View.VISIBLE);
                // Shows the address stored under the sensor key, or an empty string if none is
                // stored.
                messageView.setText(String.format(getResources().getString(R.string.CalibPlsWaitConnectingParam), app.service.preferences.getString(AppUtils.DeviceModes.getSensorBtAddressKey(), "")));
                messageView.setVisibility(View.VISIBLE);
                devicesList.setVisibility(View.GONE);
                checkBox.setVisibility(View.GONE);
                tryAgainButton.setVisibility(View.GONE);
                skipButton.setVisibility(View.GONE);
                break;

            case 16:

                progressBar.setVisibility(View.GONE);
                // A null or empty firmwareVersion selects the message without a version.
                if (!TextUtils.isEmpty(app.service.eventListener.firmwareController.firmwareVersion))
                    messageView.setText(String.format(getResources().getString(R.string.FailedToUpdateFirmwareMsg), app.service.eventListener.firmwareController.firmwareVersion));
                else
                    messageView.setText(R.string.FailedToUpdateFirmware);
                messageView.setVisibility(View.VISIBLE);
                devicesList.setVisibility(View.GONE);
                checkBox.setVisibility(View.GONE);
                tryAgainButton.setText(R.string.TRYAGAIN);
                tryAgainButton.setVisibility(View.VISIBLE);
                skipButton.setVisibility(View.GONE);
                break;

            case 17:

                progressBar.setVisibility(View.GONE);
                messageView.setText(R.string.FailedToUpdateFirmwareRetry);
                messageView.setVisibility(View.VISIBLE);
                devicesList.setVisibility(View.GONE);
                checkBox.setVisibility(View.GONE);
                tryAgainButton.setText(R.string.TRYAGAIN);
                tryAgainButton.setVisibility(View.VISIBLE);
                skipButton.setText(R.string.SKIP);
                skipButton.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * 10301 asks the connection for location again. 10320 reports whether the Bluetooth enable
     * prompt ended with RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any other request code is ignored, and the base class's onActivityResult is not called.
        switch (requestCode) {

            case 10301:
                // check location permission
                app.service.eventListener.connectController.refreshFirmwareState();
                break;

            case 10320:
                app.service.eventListener.connectController.setScanEnabled(resultCode == RESULT_OK);
                break;
        }
    }

    @Override
    public void onBackPressed() {

        // The connection is released and the flag set before super.onBackPressed(), so both are
        // done even though the activity then closes.
        releaseConnection();
        calibrationState.finished = true;

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_conns_check);

        // different input flag whether PORTRAIT is requested
        // prevent orientation change
        int forcePortrait = getIntent().getIntExtra("extra_orientation_fixed_portrait", -1);
        // With no extra, the default -1 lets the device's connection type choose the orientation.
        // Any other value goes to setRequestedOrientation unchanged.
        setRequestedOrientation(forcePortrait == -1 ? AppUtils.DeviceModes.getDeviceConnType(AppUtils.DeviceModes.deviceType) : forcePortrait);

        setTitle(AppUtils.DeviceModes.formatDeviceInfo(this, R.string.CONNECTParam).toUpperCase());

        // updates progress indicator color.
        progressBar = (ProgressBar) findViewById(R.id.pbProgress);
        // Each view is null-checked because the layout may lack it, and it then gets no typeface
        // or listener.
        if (progressBar != null)
            progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.weba_prog_bar), android.graphics.PorterDuff.Mode.SRC_IN);

        messageView = (TextView) findViewById(R.id.tvMessage);
        if (messageView != null)
            messageView.setTypeface(typeface);

        devicesList = (ListView) findViewById(R.id.lvDevices);

        checkBox = (CheckBox) findViewById(R.id.cbCheckBox);
        if (checkBox != null)
            checkBox.setTypeface(typeface);

        tryAgainButton = (Button) findViewById(R.id.buTryAgain);
        if (tryAgainButton != null) {

            tryAgainButton.setTypeface(typeface);
            tryAgainButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The preference is written only in state 14 with the box ticked, storing 1
                    // here. dispatchState runs in every state.
                    if (app.service.eventListener.connectController.state == 14 && checkBox.isChecked())
                        app.service.preferences.putInt("firmware_update_control", 1);
                    app.service.eventListener.connectController.dispatchState();
                }
            });
        }

        skipButton = (Button) findViewById(R.id.buSkip);
        if (skipButton != null) {

            skipButton.setTypeface(typeface);
            skipButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Stores 2 for this button under the same key and the same condition, then
                    // passes control to handleUserChoice.
                    if (app.service.eventListener.connectController.state == 14 && checkBox.isChecked())
                        app.service.preferences.putInt("firmware_update_control", 2);
                    app.service.eventListener.connectController.handleUserChoice();
                }
            });
        }

        // The first draw happens before registering, and it returns early when there is no
        // service.
        updateView();

        if (app.service != null)
            app.service.eventListener.connectController.register();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            case 10325:

                // Only a result for exactly one permission is handled. An empty result, as when
                // the request was interrupted, returns without change.
                if (permissions.length != 1)
                    return;

                if (permissions[0].equals("android.permission.ACCESS_FINE_LOCATION")) {

                    // check location permission
                    boolean location = grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    app.service.eventListener.connectController.setPairEnabled(location);
                }
                break;
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Runs only when the previous attempt ended, so returning to this screen mid-connection
        // does not restart it.
        if (calibrationState.finished && app.service != null) {

            // creates a new connection
            if (!app.service.eventListener.connectController.isDeviceReady()) {
                // newly initialized
                calibrationState.finished = false;
                // The old connection is released before force update is set and startConnect runs,
                // so the new attempt does not reuse earlier controller state.
                app.service.eventListener.connectController.release();
                // sets active scan mode
                app.service.eventListener.connectController.setForceUpdate(true);
                // gets param from intent
                app.service.eventListener.connectController.pendingAuth = getIntent().getBooleanExtra("show_user_msg", false);
                app.service.eventListener.connectController.startConnect();
            } else {
                // An already ready device skips connecting and closes the screen with RESULT_OK.
                finishCalibration(true);
            }
        }
    }
}
