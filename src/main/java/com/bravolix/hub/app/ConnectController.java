/*
 * Drives the connect-and-update flow for the saved Bluetooth device as an integer state machine.
 * It checks Bluetooth and location, finds, scans for or reconnects the saved device, asks a server
 * for firmware info through a FirmwareCheck request, and hands an update to the event listener's
 * firmware controller. Most steps act only in the state they expect and then move state on, so
 * stray or late calls do nothing; most also dispatch event 75 so listeners can re-read state and
 * failReason. Progress between steps comes from onEvent and from the scan and permission
 * callbacks. dispatchState and handleUserChoice route a user's primary and secondary action to the
 * step that fits the current state.
 */
package com.bravolix.hub.app;

import android.app.Activity;
import android.text.TextUtils;

import com.bravolix.hub.WebaApp;
import com.bravolix.hub.app.BT.DeviceMatch;
import com.bravolix.hub.app.BT.LocationPermissionHelper;
import com.bravolix.hub.app.BT.ScanMatcher;
import com.bravolix.hub.device.HubDevice;
import com.bravolix.hub.device.SilentDevice;
import com.bravolix.hub.net.Request;
import com.bravolix.hub.net.Transfer;
import com.bravolix.hub.net.requests.FirmwareCheck;
import com.bravolix.hub.util.IntBitSet;

public class ConnectController extends BaseComponent {
    /**
     * Current step; reset sets 1. Failure paths set 18 together with failReason, and 18 is left
     * only through reset, which release and the default branch of dispatchState call.
     */
    public int state;
    /**
     * Read together with state after event 75; the scan callback also sets it to 5 or 4, and that
     * value then picks state 7 or 8.
     */
    public int failReason;
    /**
     * canUpdate holds whether Bluetooth and LE are supported, ready whether the adapter is also
     * enabled; while pendingAuth is true, startDeviceSync does not reconnect the saved address.
     */
    public boolean canUpdate, autoConnect, ready, pendingAuth;
    public DeviceMatch selectedDevice;
    /**
     * Passed to startFirmwareUpdate, where false ends the flow in state 18 with failReason 8
     * without a firmware check.
     */
    public boolean forceUpdate;
    /**
     * Filled from a successful FirmwareCheck and handed to device.checkVersion; -1 and empty while
     * no check has finished.
     */
    public int deviceCode;
    public String deviceLabel;

    /**
     * The FirmwareCheck transfer in flight; onEvent compares it by identity with the event data,
     * so other transfers' results are ignored.
     */
    Transfer pendingRequest;
    /**
     * The current scan; its callback compares itself with this field, so a replaced or released
     * scan cannot move state.
     */
    public ScanMatcher activeTask;

    public ConnectController(WebaApp app) {
        super(app);
        reset();
    }

    public void reset() {
        state = 1;
        failReason = 0;

        canUpdate = false;
        ready = false;
        autoConnect = true;
        pendingAuth = false;
        activeTask = null;

        deviceCode = -1;
        deviceLabel = "";

        pendingRequest = null;
    }

    public void attachActivity(Activity activity) {
        // Asking for permission needs an Activity, so the request is made here while the flow
        // waits in state 3.
        if (state == 3) {
            stateListener.requestPermission(activity);
        }
    }

    public void startConnect() {
        if (state == 1) {
            failReason = 0;

            // Without Bluetooth or LE support the flow ends at once in state 18 with failReason 0.
            canUpdate = app.service.bluetoothManager.supported && app.service.bluetoothManager.leSupported;
            ready = canUpdate && app.service.bluetoothManager.isEnabled();

            autoConnect = true;
            selectedDevice = null;

            if (!canUpdate) {
                state = 18;
            } else if (ready) {
                // autoConnect was set true just above, so a ready adapter leads to state 3, where
                // the permission callbacks act, before startDeviceSync.
                if (!autoConnect) {
                    state = 5;
                    startDeviceSync();
                }
                else {
                    state = 3;
                }
            } else {
                // Adapter off: state 2 waits for refreshFirmwareState to look again.
                state = 2;
            }

            app.dispatch(new int[] {
                75,
            });
        }
    }

    public void refreshFirmwareState() {
        // A second look at the adapter from state 2; if it is still off the flow ends with
        // failReason 1 instead of waiting again.
        if (state == 2) {
            ready = app.service.bluetoothManager.isEnabled();

            if (ready) {
                if (!autoConnect) {
                    state = 5;
                    startDeviceSync();
                }
                else {
                    state = 3;
                }
            } else {
                failReason = 1;
                state = 18;
            }

            app.dispatch(new int[] {
                75,
            });
        }
    }

    /**
     * Receives the location outcome in state 3: 0 and 1 end in state 18 with failReason 2 or 3,
     * and 2 moves to state 5 and startDeviceSync. Outside state 3 a result is ignored; other
     * values only dispatch event 75.
     */
    public LocationPermissionHelper stateListener = new LocationPermissionHelper(app) {
        @Override
        public void onLocationResult(int result) {
            if (state == 3) {
                switch (result) {
                    case 0:
                        failReason = 2;
                        state = 18;
                        break;
                    case 1:
                        failReason = 3;
                        state = 18;
                        break;
                    case 2:
                        state = 5;
                        startDeviceSync();
                        break;
                }

                app.dispatch(new int[] {
                    75,
                });
            }
        }
    };

    public void startDeviceSync() {
        if (state == 5) {
            // known is true when the connected device's getName() equals the saved address. The
            // check runs under the deviceManager lock, like the same check in connectSavedDevice,
            // isDeviceReady and onEvent.
            boolean known = false;

            String savedDeviceAddress = app.service.preferences.getString(AppUtils.DeviceModes.getSensorBtAddressKey(), "");
            if (!TextUtils.isEmpty(savedDeviceAddress)) {
                synchronized (app.service.deviceManager) {
                    if (app.service.eventListener.isConnectedToDevice3() && savedDeviceAddress.equals(app.service.eventListener.device.getName())) {
                        known = true;
                    }
                }
            }

            // Three outcomes: if the saved device is already connected, the flow goes straight to
            // the firmware step. If an address is saved and pendingAuth is false, it reconnects
            // through state 9. Otherwise it waits in state 4, where retryConnect starts a scan.
            if (known) {
                startFirmwareUpdate(forceUpdate);
            }
            else if (!TextUtils.isEmpty(savedDeviceAddress) && !pendingAuth) {
                app.service.eventListener.examState.restartPending = false;
                state = 9;
                connectSavedDevice();
            }
            else {
                state = 4;
            }

            app.dispatch(new int[] {
                75,
            });
        }
    }

    public void startFirmwareUpdate(boolean force) {
        // A check runs only when forced and the firmware_update_control preference is not 2. For
        // example, force true with preference 0 goes to state 11, while force false ends in state
        // 18 with failReason 8.
        if (force && app.service.preferences.getInt("firmware_update_control", 0) != 2) {
            state = 11;
            startFirmwareRequest();
        } else {
            failReason = 8;
            state = 18;
            showError();
        }
    }


    public void startFirmwareRequest() {
        if (state == 11) {
            // Command 18 goes to a device whose protocolVersion is -1 before the check, whether or
            // not the server is reachable.
            if (app.service.eventListener.device != null && app.service.eventListener.device.protocolVersion == -1) {
                app.service.eventListener.device.sendCommand((byte) 18);
            }

            if (app.service.serverConnection.isOnline()) {
                state = 12;
                // Cleared so values from an earlier check are not applied if this one fails.
                deviceCode = -1;
                deviceLabel = "";
                // Held until pendingRequest is set: the check's end (event 79) comes from the
                // worker thread under this lock.
                synchronized (app.service.eventListener) {
                pendingRequest = app.service.serverConnection.execute(
                        new FirmwareCheck(app, AppUtils.DeviceModes.defaultPort),
                        AppUtils.ServerConfig.connectTimeout
                );
                }
            } else {
                // Offline, the device's versionOk is set and the flow ends with failReason 8, the
                // same end as a skipped update.
                if (app.service.eventListener.device != null) {
                    app.service.eventListener.device.versionOk = true;
                }

                failReason = 8;
                state = 18;
                showError();
            }
        }
    }

    public void applyFirmwareSettings() {
        // Entered from onEvent after a successful check; checkVersion gets deviceCode before
        // versionOk is read. With versionOk set, or with no device, the flow ends with failReason
        // 8.
        if (state == 13) {
            if (app.service.eventListener.device != null) {
                app.service.eventListener.device.checkVersion(deviceCode);

                if (!app.service.eventListener.device.versionOk) {
                    // With restartPending set, the flow waits in state 17, where dispatchState
                    // starts the update and handleUserChoice reconnects instead.
                    if (app.service.eventListener.examState.restartPending) {
                        state = 17;
                        return;
                    }

                    final int autoUpdateOption = app.service.preferences.getInt(
                            "firmware_update_control",
                            0
                    );

                    // Preference 0 waits in state 14 for startDfu or skipDfu, and 1 starts the
                    // update at once. 2 falls through to the failReason 8 end, and any other value
                    // returns with state still 13.
                    switch (autoUpdateOption) {
                        case 0: state = 14; return;
                        case 1: failReason = 7; state = 15; stopDfu(); return;
                        case 2: break;
                        default: return;
                    }
                }
            }

            failReason = 8;
            state = 18;
            showError();
        }
    }

    public void connectDevice(DeviceMatch match) {
        // Acts only in state 7, after a scan found devices. The choice is written to preferences
        // first because connectSavedDevice reads the address back from there.
        if (state == 7) {
            selectedDevice = match;

            app.service.preferences.putString(
                    AppUtils.DeviceModes.getSensorBtNameKey(),
                    selectedDevice.device.getName()
            );
            app.service.preferences.putString(
                    AppUtils.DeviceModes.getSensorBtAddressKey(),
                    selectedDevice.device.getAddress()
            );

            // The connect and its event 75 run on a new thread, not on the caller's.
            new Thread() {
                @Override
                public void run() {
                    app.service.eventListener.examState.restartPending = false;
                    state = 9;
                    connectSavedDevice();
                    app.dispatch(new int[] {
                        75,
                    });
                }
            }.start();
        }
    }

    public void connectSavedDevice() {
        // An empty saved address, or a false result from connectWithTimeout, ends in state 18 with
        // failReason 6. On true the method returns still in state 9, and onEvent completes the
        // step when event 73 or 71 arrives.
        if (state == 9) {
            String savedDeviceAddress = app.service.preferences.getString(AppUtils.DeviceModes.getSensorBtAddressKey(), "");
            if (!TextUtils.isEmpty(savedDeviceAddress)) {
                boolean known = false;

                synchronized (app.service.deviceManager) {
                    if (app.service.eventListener.isConnectedToDevice3() && savedDeviceAddress.equals(app.service.eventListener.device.getName())) {
                        known = true;
                    }
                }

                if (known) {
                    startFirmwareUpdate(forceUpdate);
                    return;
                }

                // Before each fresh connect, exam work is stopped, shut down and its commands
                // cleared, in that order.
                app.service.eventListener.examState.stop();
                app.service.eventListener.examState.shutdown();
                app.service.eventListener.examState.clearCommands();

                if (app.service.eventListener.examState.connectWithTimeout(
                        AppUtils.DeviceModes.currentConfig,
                        (selectedDevice != null)? selectedDevice.device : null,
                        (selectedDevice != null)? selectedDevice.matchedCode : -1,
                        true)
                        ) {
                    return;
                }
            }

            // fail
            failReason = 6;
            state = 18;
            showError();
        }
    }

    public void showError() {
        // Only when autoConnect is set does a failure call disableLocation on the permission
        // helper.
        if (autoConnect) stateListener.disableLocation();
    }

    public void restartConnect() {
        // Either scan result, 7 with devices found or 8 with none, can start a fresh scan.
        if (state == 7 || state == 8) {
            state = 6;
            startDiscovery();

            app.dispatch(new int[] {
                75,
            });
        }
    }

    public void startDiscovery() {
        if (state == 6) {
            // The old scan is unregistered and stopped first, so its callback cannot move state
            // once replaced.
            if (activeTask != null) {
                app.listeners.removeListener(activeTask);
                activeTask.stop();
                activeTask = null;
            }

            // On scan end, failReason becomes 5 if devices were found and 4 if none were, then
            // state becomes 7 or 8 on a new thread, only while state is still 6 and this scan is
            // still activeTask. If activeTask was cleared first, failReason keeps its old value.
            activeTask = new ScanMatcher(app) {
                @Override
                public void onStateChanged(int newState) {
                    if (newState == 1) {
                        if (activeTask != null) {
                            if (activeTask.found.size() > 0) {
                                failReason = 5;
                            } else {
                                failReason = 4;
                            }
                        }

                        // search captures this scan so the worker can tell whether it is still the
                        // active one when it runs.
                        final ScanMatcher search = this;
                        new Thread() {
                            @Override
                            public void run() {
                                if (state != 6 || activeTask != search) return;
                                state = (failReason == 5)? 7 : 8;
                                app.dispatch(new int[] {
                                    75,
                                });
                            }
                        }.start();
                    }
                }
            };

            // Exam work is stopped and the active and silent devices are set to null before the
            // scan is registered and reset.
            app.service.eventListener.examState.stop();
            app.service.eventListener.examState.shutdown();

            if (app.service.eventListener.device != null) app.service.eventListener.setActiveDevice((HubDevice)null);
            if (app.service.eventListener.secondaryDevice != null) app.service.eventListener.setSilentDevice((SilentDevice)null);
            app.listeners.addListener(activeTask);
            activeTask.reset();
        }
    }

    public void retryConnect() {
        // Reached from state 4, when no address was saved; starts the first scan.
        if (state == 4) {
            state = 6;
            startDiscovery();

            app.dispatch(new int[]{
                    75
            });
        }
    }

    public void setForceUpdate(boolean update) {
        forceUpdate = update;
    }

    /**
     * The same test as startDeviceSync's known flag, usable in any state: true only when an
     * address is saved and the connected device's name equals it.
     */
    public boolean isDeviceReady() {
        boolean active = false;

        String savedDeviceAddress = app.service.preferences.getString(AppUtils.DeviceModes.getSensorBtAddressKey(), "");
        if (!TextUtils.isEmpty(savedDeviceAddress)) {
            synchronized (app.service.deviceManager) {
                if (app.service.eventListener.isConnectedToDevice3()) {
                    String currentSensor = app.service.eventListener.device.getName();
                    if (savedDeviceAddress.equals(currentSensor)) {
                        active = true;
                    }
                }
            }
        }

        return active;
    }

    public void startDfu() {
        // The user accepted the update in state 14; this sets the same failReason 7 and state 15
        // as the automatic branch of applyFirmwareSettings.
        if (state == 14) {
            failReason = 7;
            state = 15;
            stopDfu();

            app.dispatch(new int[] {
                75,
            });
        }
    }

    public void setScanEnabled(boolean enabled) {
        if (state == 3) {
            stateListener.checkLocationSettings(enabled);
        }
    }

    public void setPairEnabled(boolean enabled) {
        if (state == 3) {
            stateListener.handlePermissionResult(enabled);
        }
    }

    public void skipDfu() {
        // The user declined the update in state 14; this ends the flow like an up-to-date device.
        if (state == 14) {
            failReason = 8;
            state = 18;
            showError();

            app.dispatch(new int[] {
                75,
            });
        }
    }

    /**
     * Acts only in state 15. Clears selectedDevice, then resets the dfu controller and registers
     * it before prepare starts its request, so a quick end is not missed.
     */
    public void stopDfu() {
        // Callers set state 15 first: startDfu, applyFirmwareSettings and dispatchState's branch
        // for 17.
        if (state == 15) {
            selectedDevice = null;

            app.service.eventListener.firmwareController.reset();
            app.service.eventListener.firmwareController.register();
            app.service.eventListener.firmwareController.prepareFirmware();
        }
    }

    public void resumeDfu() {
        // State 16 follows an update whose firmware controller code was not 1; the controller is
        // reset before dispatchRetry runs.
        if (state == 16) {
            state = 15;
            app.service.eventListener.firmwareController.reset();
            app.service.eventListener.firmwareController.dispatchRetry();

            app.dispatch(new int[] {
                75,
            });
        }
    }

    public void retryAfterPair() {
        // State 10 follows a connect event for a device other than the saved one, or the user's
        // choice in state 17; this tries the saved device again.
        if (state == 10) {
            state = 9;
            connectSavedDevice();

            app.dispatch(new int[] {
                75,
            });
        }
    }

    public void release() {
        // The scan is stopped before reset clears activeTask, and reset's state 1 also makes a
        // pending scan worker return without acting.
        app.service.eventListener.examState.stop();
        app.service.eventListener.examState.shutdown();

        if (activeTask != null) {
            app.listeners.removeListener(activeTask);
            activeTask.stop();
        }

        reset();
    }

    public void dispatchState() {
        // The primary action for each waiting state: 7 and 8 rescan, 4 scans, 16 retries the
        // update, 14 accepts it, 10 reconnects and 17 starts the update. Any other state, 18
        // included, restarts the whole flow from state 1.
        switch (state) {
            case 7:
            case 8:
                restartConnect();
                break;
            case 4:
                retryConnect();
                break;
            case 16:
                resumeDfu();
                break;
            case 14:
                startDfu();
                break;
            case 10:
                retryAfterPair();
                break;
            case 17:
                state = 15;
                stopDfu();

                app.dispatch(new int[] {
                    75,
                });
                break;
            default:
                release();
                startConnect();
                break;
        }
    }

    public void handleUserChoice() {
        // The secondary action: in 14 it skips the update; in 17 it clears forceUpdate and
        // reconnects through state 10.
        switch (state) {
            case 14:
                skipDfu();
                break;
            case 17:
                forceUpdate = false;
                state = 10;
                retryAfterPair();
                break;
        }
    }

    @Override
    public void onEvent(IntBitSet T, Object data) {
        // Only states 9, 12 and 15 react; other states return at once.
        switch (state) {
            case 9:
                // In state 9, event 73 always completes the step. Event 71 completes it only when
                // the connected device matches the saved address; otherwise state stays 9.
                if (T.contains(73) || T.contains(71)) {
                    boolean isSaved = false;

                    String savedDeviceAddress = app.service.preferences.getString(AppUtils.DeviceModes.getSensorBtAddressKey(), "");
                    if (!TextUtils.isEmpty(savedDeviceAddress)) {
                        synchronized (app.service.deviceManager) {
                            if (app.service.eventListener.isConnectedToDevice3()) {
                                String currentSensor = app.service.eventListener.device.getName();

                                if (savedDeviceAddress.equals(currentSensor)) {
                                    isSaved = true;
                                }
                            }
                        }
                    }

                    if (T.contains(73) || isSaved) {
                        final boolean finalIsSaved = isSaved;
                        // state leaves 9 here so a later connect event does not start another worker.
                        state = 11;
                        new Thread() {
                            @Override
                            public void run() {
                                // A matching device goes on to the firmware step, forced when
                                // restartPending is set. Event 73 from another device leaves state
                                // 10 with failReason 6, ready for retryAfterPair.
                                if (finalIsSaved) {
                                    if (app.service.eventListener.examState.restartPending) {
                                        forceUpdate = true;
                                    }

                                    startFirmwareUpdate(forceUpdate);
                                } else {
                                    failReason = 6;
                                    state = 10;
                                }

                                app.dispatch(new int[] {
                                    75
                                });
                            }
                        }.start();
                    }
                }
                break;
            case 12:
                // Only the end of pendingRequest counts: it must be the same object as the event
                // data and have reached at least SUCCEEDED.
                if (T.contains(79) && pendingRequest != null && pendingRequest == data && pendingRequest.request.getState() >= Request.SUCCEEDED) {
                    if (pendingRequest.request.getState() == Request.SUCCEEDED) {
                        deviceCode = ((FirmwareCheck)pendingRequest.request).code;
                        deviceLabel = ((FirmwareCheck)pendingRequest.request).label;
                        state = 13;

                        applyFirmwareSettings();
                    } else {
                        failReason = 8;
                        state = 18;
                        showError();
                    }

                    // Event 75 is dispatched from a new thread rather than from inside this
                    // onEvent call.
                    new Thread() {
                        @Override
                        public void run() {
                            app.dispatch(new int[] {
                                75,
                            });
                        }
                    }.start();
                }
                break;
            case 15:
                // In state 15, the firmware controller's state 8 ends the update. Code 1 clears
                // restartPending and forceUpdate and goes to state 9 to reconnect; any other code
                // waits in state 16 for resumeDfu.
                if (T.contains(76)) {
                    final int dfuState = app.service.eventListener.firmwareController.state;

                    if (dfuState == 8) {
                        if (app.service.eventListener.firmwareController.code == 1) {
                            app.service.eventListener.examState.restartPending = false;
                            forceUpdate = false;
                            state = 9;
                        } else {
                            state = 16;
                        }

                        new Thread() {
                            @Override
                            public void run() {
                                // clearState runs on the new thread before the dispatch. It stops
                                // the connection loop, so the reconnect (state 9) starts after it.
                                app.service.eventListener.firmwareController.cleanup();
                                // connectSavedDevice acts only in state 9, so after a failed
                                // update in state 16 only cleanup and the dispatch take effect.
                                connectSavedDevice();

                                app.dispatch(new int[] {
                                    75,
                                });
                            }
                        }.start();
                    }
                }
                break;
            default:
                return;
        }
    }
}
