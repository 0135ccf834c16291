/*
 * Walks the user through Bluetooth readiness as a state machine held in state, and subState
 * records the outcome when state ends in 7. startCheck moves to 2, and checkState sorts the
 * adapter into unsupported (7), off (3, which evaluateState checks again later) or on. When on, it
 * goes to 4 for the location-permission step, or straight to 5 when autoEnable is false. Reaching
 * 5 calls finishEnable, which shuts down the exam state and asks signalState to send messages. An
 * event 74 arriving in state 5 moves to 6 and starts a ScanMatcher; its result either selects a
 * device or sets subState, and then state returns to 7. Transitions are followed by a dispatch of
 * 69.
 */
package com.bravolix.hub.app;

import android.app.Activity;

import com.bravolix.hub.WebaApp;
import com.bravolix.hub.app.BT.DeviceMatch;
import com.bravolix.hub.app.BT.LocationPermissionHelper;
import com.bravolix.hub.app.BT.ScanMatcher;
import com.bravolix.hub.util.IntBitSet;

public class BluetoothEnabler extends BaseComponent {
    public int subState;
    public boolean btEnabled;
    public DeviceMatch selectedDevice;
    public int state;
    public ScanMatcher enabler;
    public boolean btSupported;
    public boolean autoEnable;

    public BluetoothEnabler(WebaApp app) {
        super(app);
        reset();
        register();
    }

    /**
     * Results count only in state 4: code 0 ends in 7 with subState 1, code 1 ends in 7 with
     * subState 2, and code 2 moves to 5 and finishes. Any other code leaves state as it is but
     * still dispatches 69.
     */
    public LocationPermissionHelper pickerHelper = new LocationPermissionHelper(app) {
        @Override
        public void onLocationResult(int requestCode) {
            if(BluetoothEnabler.this.state == 4) {
                switch (requestCode) {
                    case 0:
                        BluetoothEnabler.this.subState = 1;
                        BluetoothEnabler.this.state = 7;
                        break;
                    case 1:
                        BluetoothEnabler.this.subState = 2;
                        BluetoothEnabler.this.state = 7;
                        break;
                    case 2:
                        BluetoothEnabler.this.state = 5;
                        BluetoothEnabler.this.finishEnable();
                        break;
                    default:
                        break;
                }
                BluetoothEnabler.this.app.dispatch(new int[]{69});
            }
        }
    };

    public void reset() {
        state = 1;
        subState = 3;
        btSupported = false;
        btEnabled = false;
        autoEnable = true;
        enabler = null;
    }

    public void requestEnable(Activity activity) {
        if(state == 4) {
            pickerHelper.requestPermission(activity);
        }
    }

    public void onDeviceSelected(DeviceMatch match) {
        // Accepted only after a scan found several matches (subState 4). The dispatch runs on its
        // own thread, so listeners do not run on the caller's thread.
        if((state == 7) && (subState == 4)) {
            selectedDevice = match;
            subState = 5;
            new Thread() {
                @Override
                public void run() {
                    app.dispatch(new int[]{69});
                }
            }.start();
        }
    }

    @Override
    public void onEvent(IntBitSet eventList, Object payload) {
        if(eventList.contains(74) && (state == 5)) {
            // The switch to 6 and the picker start run on a new thread, outside the dispatch that
            // delivered event 74.
            new Thread() {
                @Override
                public void run() {
                    state = 6;
                    showPicker();
                }
            }.start();
        }
    }

    public void setAutoEnable(boolean state) {
        if(this.state == 4) {
            // Passes the flag to the helper's location-settings check; the autoEnable field itself
            // stays as it is.
            pickerHelper.checkLocationSettings(state);
        }
    }

    public void setDiscoverable(boolean state) {
        if(this.state == 4) {
            pickerHelper.handlePermissionResult(state);
        }
    }

    public void destroy() {
        if (enabler != null) {
            app.listeners.removeListener(enabler);
            enabler.stop();
        }
        reset();
    }

    public void onStart() {
        if (state == 1) {
            app.dispatch(new int[]{69});
        }
    }

    public void startCheck() {
        // A check can start only from the initial state or from a finished one (7).
        if (state == 1 || state == 7) {
            state = 2;
            checkState();
        }
    }

    public void checkState() {
        if (state == 2) {
            selectedDevice = null;
            // Both Bluetooth and Bluetooth LE support are required; without them the flow ends in
            // 7.
            btSupported = app.service.bluetoothManager.supported && app.service.bluetoothManager.leSupported;
            btEnabled = btSupported && app.service.bluetoothManager.isEnabled();
            if (btSupported) {
                if (btEnabled) {
                    if (! autoEnable) {
                        state = 5;
                        finishEnable();
                    } else {
                        state = 4;
                    }
                } else {
                    // Bluetooth has to be enabled first
                    state = 3;
                }
            } else {
                // Bluetooth is not supported
                state = 7;
            }
            app.dispatch(new int[]{69});
        }
    }

    public void evaluateState() {
        if (state == 3) {
            btEnabled = app.service.bluetoothManager.isEnabled();
            if (btEnabled) {
                if (!autoEnable) {
                    state = 5;
                    finishEnable();
                } else {
                    state = 4;
                }
            } else {
                // subState 0 records that Bluetooth was still off when checked again.
                subState = 0;
                state = 7;
            }
            app.dispatch(new int[]{69});
        }
    }

    public void cancelEnable() {
        if(autoEnable) {
            pickerHelper.disableLocation();
        }
    }

    public void finishEnable() {
        if (state == 5) {
            app.service.eventListener.examState.shutdown();
            app.service.eventListener.examState.clearCommands();
            app.service.eventListener.signalState.sendMessages(1);
        }
    }

    public void showPicker() {
        if(state == 6) {
            // Any earlier matcher is unregistered and stopped first, so only one scan reports
            // back.
            if (enabler != null) {
                app.listeners.removeListener(enabler);
                enabler.stop();
            }
            enabler = new ScanMatcher(app) {
                @Override
                public void onStateChanged(int newState) {
                    // Matcher state 1 ends the scan. No match gives subState 3, one match is
                    // selected at once with subState 5, and more than one gives subState 4 and
                    // waits for onDeviceSelected.
                    if (newState == 1) {
                        if(BluetoothEnabler.this.enabler != null) {
                            int found = BluetoothEnabler.this.enabler.found.size();
                            if(found == 0) {
                                BluetoothEnabler.this.subState = 3;
                            } else if(found == 1) {
                                BluetoothEnabler.this.selectedDevice = (DeviceMatch) BluetoothEnabler.this.enabler.found.get(0);
                                BluetoothEnabler.this.subState = 5;
                            } else {
                                BluetoothEnabler.this.subState = 4;
                            }
                        }
                        new Thread() {
                            @Override
                            public void run() {
                                // The end of the flow, along with the helper's location shutdown
                                // when autoEnable is set, runs on its own thread.
                                BluetoothEnabler.this.state = 7;
                                BluetoothEnabler.this.cancelEnable();
                                BluetoothEnabler.this.app.dispatch(new int[]{69});
                            }
                        }.start();
                    }
                }
            };
            app.listeners.addListener(enabler);
            enabler.reset();
            app.dispatch(new int[]{69});
        }
    }
}
