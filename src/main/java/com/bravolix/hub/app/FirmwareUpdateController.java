/*
 * Runs a firmware update for the connected device. It queues the device under a serial from
 * incrementSerial, downloads the firmware archive to a fixed file, uses dfuCallback to find any
 * queued device that is not connected, then starts the DFU service for each queued entry in turn.
 * Progress is an integer state; failures end in state 8, with code telling dispatchRetry where to
 * resume. Each change dispatches event 76, which ConnectController reads in its state 15. Server
 * results arrive through onEvent, and device finds through dfuCallback, whose callback runs
 * onConnected on a new thread.
 */
package com.bravolix.hub.app;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.bravolix.hub.R;
import com.bravolix.hub.WebaApp;
import com.bravolix.hub.app.BT.DeviceConnector;
import com.bravolix.hub.app.BT.DeviceEntry;
import com.bravolix.hub.app.BT.DeviceList;
import com.bravolix.hub.device.HubDevice;
import com.bravolix.hub.net.Request;
import com.bravolix.hub.net.Transfer;
import com.bravolix.hub.net.requests.FirmwareDownload;
import com.bravolix.hub.util.IntBitSet;

import java.io.File;

public class FirmwareUpdateController extends BaseComponent {
    // workflow state
    public int state, code;
    // queue waiting to get updated
    public DeviceList dfuQueue;
    // step description
    public String statusText;
    // source firmware version
    public String firmwareVersion;
    public DeviceConnector dfuCallback;
    // index of current device in the queue
    public int retryIndex;
    // lets cleanup() wake a delayed UI update
    Object lock = new Object();
    // current controller request
    Transfer currentRequest;
    // downloaded firmware archive (temp)
    public File firmwareFile;

    public FirmwareUpdateController(WebaApp app) {
        super(app);

        dfuQueue = new DeviceList();

        // A fixed name in the app's external downloads folder, so the download and every DFU start
        // use the same path.
        firmwareFile = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "firmware_temp" + ".zip");
        reset();

        dfuCallback = new DeviceConnector(app) {
            @Override
            public void onStateChanged(int newState) {
                // Only newState 2 is handled, and onConnected runs on a new thread rather than
                // inside the callback.
                if (newState == 2) {
                    new Thread() {
                        @Override
                        public void run() {
                            onConnected();
                        }
                    }.start();
                }
            }
        };
        // dfuCallback gets the queue itself rather than a copy, so entries added by
        // prepareFirmware reach it.
        dfuCallback.devices = dfuQueue;
    }

    public void reset() {
        state = 1;
        // retryIndex is not reset here; each pass sets it to -1 before use.
        code = 1;
        dfuQueue.clear();
        currentRequest = null;
        statusText = "";
        firmwareVersion = "";
    }

    public void showStatus(int res) {
        Resources r = app.getResources();
        setStatusText(r.getString(res));
    }

    // launches the DFU service for the given device
    private boolean startDfuService(String displayName, String systemName, File arc) {
        boolean active = false;

        // Acts only in state 7, which transferNext sets before calling. An empty name or address
        // returns false, and transferNext then fails with code 8. The archive goes to the service
        // both as a path and as a file Uri.
        if (state == 7) {
            if (!TextUtils.isEmpty(displayName) && !TextUtils.isEmpty(systemName)) {
                final Intent service = new Intent(app, DfuService.class);
                service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_NAME", displayName);
                service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS", systemName);
                service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_MIME_TYPE", "application/zip");
                service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_TYPE", 0);

                // setup file resources
                Uri arcFile = Uri.fromFile(arc);
                service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH", arcFile.getPath());
                service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_URI", arcFile);

                app.startService(service);

                active = true;
            }
        }

        return active;
    }

    private void onConnected() {
        app.listeners.removeListener(dfuCallback);

        // Every queued device must be found before transfers start; otherwise code 7, and
        // dispatchRetry runs dfuCallback again.
        if (dfuCallback.allDevicesFound()) {
            state = 6;
            retryIndex = -1;
            transferNext();
        } else {
            code = 7;
            state = 8;
        }

        app.dispatch(new int[] {
            76,
        });
    }

    @Override
    public void onEvent(IntBitSet types, Object args) {
        if (state == 3 && types.contains(79) && currentRequest != null && currentRequest == args) {
            // return request status
            if (currentRequest.request.getState() >= Request.SUCCEEDED) {
                int requestType = currentRequest.request.getState();

                if (requestType == 3) {
                    state = 4;
                    prepareTransfers();
                } else {
                    code = (
                        requestType == 4
                        ? 5
                        : 6
                    );
                    state = 8;
                }

                new Thread() {
                    @Override
                    public void run() {
                        app.dispatch(new int[] {
                            76,
                        });
                    }
                }.start();
            }
        }
    }

    public void setStatusText(String text) {
        if (state == 7) {
            statusText = text;
            app.dispatch(new int[] {
                76,
            });
        }
    }

    public void setFirmwareVersion(String version) {
        firmwareVersion = version;
    }

    public void finishConnect(boolean matched) {
        // Takes the outcome for the entry being started in state 7. On a match the next entry
        // starts; if that reaches state 8, the event 76 dispatch waits up to 3000 ms on lock,
        // which cleanup notifies. A non-match ends with code 9.
        if (state == 7) {
            boolean delayedUi = false;

            if (matched) {
                state = 6;
                transferNext();

                if (state == 8) {
                    delayedUi = true;
                }
            } else {
                code = 9;
                state = 8;
            }

            final boolean finalDelayedUi = delayedUi;
            new Thread() {
                @Override
                public void run() {
                    if (finalDelayedUi) {
                        synchronized (lock) {
                            try {
                                lock.wait(3000);
                            } catch (Exception ignored) {
                            }
                        }
                    }

                    app.dispatch(new int[] {
                        76,
                    });
                }
            }.start();
        }
    }


    public void cleanup() {
        // notify at the end cuts short finishConnect's wait, so its delayed event 76 follows this
        // cleanup.
        app.listeners.removeListener(dfuCallback);
        dfuCallback.stop();

        app.service.eventListener.examState.stop();
        app.service.eventListener.examState.shutdown();

        // The DFU error text outlives the reset: the conns-check screens show it after this call.
        String error = firmwareVersion;
        reset();
        firmwareVersion = error;

        synchronized (lock) {
            lock.notify();
        }
    }

    public void prepareFirmware() {
        // Builds a one-entry queue from state 1. Offline gives code 4, no connected device gives
        // code 2 and an empty incremented serial gives code 3, each ending in state 8; otherwise
        // the download starts.
        if (state == 1) {
            boolean started = false;

            if (app.service.serverConnection.isOnline()) {
                // create queue
                if (app.service.eventListener.isConnectedToDevice3()) {
                    String serial = AppUtils.SerialNumbers.incrementSerial(app.service.eventListener.device.getName());
                    if (!TextUtils.isEmpty(serial)) {
                        dfuQueue.add(new PendingDevice(app.service.eventListener.device, serial));
                        started = true;
                    } else {
                        code = 3;
                    }
                } else {
                    code = 2;
                }
            } else {
                code = 4;
            }

            if (started) {
                state = 2;
                startRequest();
            }
            else {
                state = 8;
            }

            app.dispatch(new int[] {
                76,
            });
        }
    }

    public void dispatchRetry() {
        // Resumes by code: 4, 5 and 6 download again, 8 and 9 restart transfers from the first
        // entry, and 7 runs dfuCallback again. Any other code restarts from prepareFirmware.
        switch (code) {
            case 4:
            case 5:
            case 6:
                state = 2;
                startRequest();
                break;
            case 8:
            case 9:
                state = 6;
                retryIndex = -1;
                transferNext();
                break;
            case 7:
                state = 5;
                startTransfer();
                break;
            default:
                state = 1;
                prepareFirmware();
                break;
        }

        // Event 76 goes out from a new thread after the retry step has run.
        new Thread()
        {
            @Override
            public void run() {
                app.dispatch(new int[] {
                    76,
                });
            }
        }.start();
    }

    public void startRequest() {
        if (state == 2) {
            state = 3;
            // The download gets twice the connect timeout. The end (event 79) comes from the
            // worker thread under the eventListener lock: held here, a quick failure is not
            // seen before currentRequest is set.
            synchronized (app.service.eventListener) {
            currentRequest = app.service.serverConnection.execute(
                    new FirmwareDownload(
                            app,
                            AppUtils.DeviceModes.defaultPort,
                            firmwareFile),
                            AppUtils.ServerConfig.connectTimeout * 2);
            }
        }
    }

    public void prepareTransfers() {
        // Each queued entry whose connected flag is false gets command 12 on its session, and
        // dfuCallback is then started; if all are connected, transfers begin at once.
        if (state == 4) {
            boolean waitFound = false;
            int length = dfuQueue.size();
            for (int i = 0; i < length; ++i) {
                PendingDevice device = (PendingDevice)dfuQueue.get(i);
                if (!device.connected) {
                    device.session.sendCommand((byte) 12);
                    waitFound = true;
                }
            }

            if (waitFound) {
                state = 5;
                startTransfer();
            }
            else {
                state = 6;
                retryIndex = -1;
                transferNext();
            }
        }
    }

    public void startTransfer() {
        if (state == 5) {
            app.listeners.addListener(dfuCallback);
            dfuCallback.startDelayed();
        }
    }

    public void transferNext() {
        if (state == 6) {
            // For example, with one entry and retryIndex -1, index 0 starts in state 7. The next
            // call, from finishConnect, finds index 1 past the end and sets code 1 and state 8.
            retryIndex++;
            if (retryIndex < dfuQueue.size()) {
                PendingDevice device = (PendingDevice) dfuQueue.get(retryIndex);

                // Set directly because setStatusText acts only in state 7, which is set on the
                // next line.
                statusText = app.getResources().getString(R.string.dfu_status_connecting);
                state = 7;
                if (startDfuService(
                        AppUtils.BluetoothUtils.passThroughName(
                                AppUtils.DeviceModes.currentConfig,
                                device.target.name
                        ),
                        device.address,
                        firmwareFile)) {
                    return;
                }

                code = 8;
            }
            else {
                code = 1;
            }
            state = 8;
        }
    }

    /**
     * A queue entry that keeps the HubDevice next to the values given to DeviceEntry, so
     * prepareTransfers can send commands through its session.
     */
    public class PendingDevice extends DeviceEntry {
        HubDevice session;

        public PendingDevice(HubDevice info, String target) {
            super(info.getAddress(), target);
            session = info;
        }
    }
}
