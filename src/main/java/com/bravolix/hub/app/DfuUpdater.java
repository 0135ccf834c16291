/*
 * Updates the Bluetooth module's firmware in phases held in state. restart clears the fields for
 * one run and sets state 1, and startDfu then creates a DfuConnector whose callbacks map to states
 * 2, 3 or 5. At 3, the connector's device becomes the target, the bundled firmware asset is copied
 * into app storage, and the DFU service is started with an intent that names the device and the
 * file. onProgress and onError act only in states 3 and 4, updating percent or moving to 5.
 * Changes made through these callbacks dispatch 67.
 */
package com.bravolix.hub.app;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;

import com.bravolix.hub.WebaApp;
import com.bravolix.hub.app.BT.DfuConnector;
import com.bravolix.hub.util.IntBitSet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class DfuUpdater extends BaseComponent {
    public DfuConnector dfuThread;
    public boolean forceFlag;
    public String firmwarePath;
    public int progress;
    public BluetoothDevice target;
    public int state;
    public boolean started;
    public int percent;
    public boolean finished;
    public boolean errorFlag;


    private boolean startDfuService(File target) {
        boolean started = false;
        // Needs a target device. It returns true once startService has been called, whatever the
        // service does afterwards.
        if(this.target != null) {
            Intent dfuIntent = new Intent(app, DfuService.class);
            dfuIntent.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS", this.target.getAddress());
            dfuIntent.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_NAME", this.target.getName());
            dfuIntent.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_MIME_TYPE", "application/octet-stream");
            // The file is passed both as a path and as a Uri, under the DFU service's extra keys,
            // with file type 4 and a generic binary MIME type.
            dfuIntent.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_TYPE", 4);
            Uri source = Uri.fromFile(target);
            dfuIntent.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH", source.getPath());
            dfuIntent.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_URI", source);
            app.startService(dfuIntent);
            started = true;
        }
        return started;
    }

    private File extractFirmware() {
        File result = null;
        InputStream in = null;
        FileOutputStream fOut = null;
        AssetManager assets = app.getAssets();
        if(assets != null) {
            try {
                in = assets.open("BLE/BLE_firmware.hex");

                // The copy is written to the same file in app-private storage each time, replacing
                // any earlier copy.
                result = new File(app.getFilesDir(), "ble_module_firmware.hex");
                fOut = new FileOutputStream(result);

                byte[] buffer = new byte[1024];
                int bytesRead;
                // read returns -1 at end of stream, which ends the copy.
                while ((bytesRead = in.read(buffer)) > 0) {
                    fOut.write(buffer, 0, bytesRead);
                }

            } catch (Exception ign) {
                // Any failure while opening or copying returns null, and installFirmware then
                // reports that nothing was started.
                result = null;
            } finally {
                // Each stream is closed in its own try, so a failed close of the input still lets
                // the output be closed.
                if(in != null) {
                    try {
                        in.close();
                    } catch(Exception ignored) {
                    }
                }
                if(fOut != null) {
                    try {
                        fOut.close();
                    } catch(Exception ignored) {
                    }
                }
            }
        }
        return result;
    }

    public DfuUpdater(WebaApp app) {
        super(app);
        reset();
    }

    public void reset() {
        state = 0;
        progress = 0;
        firmwarePath = "";
        forceFlag = false;
        dfuThread = null;
        started = false;
        target = null;
        percent = 0;
        errorFlag = false;
        finished = false;
    }

    public void onProgress(int percent) {
        // The first progress report moves state from 3 to 4; reports that arrive in any other
        // state are ignored.
        if( (state == 3) || (state == 4) ) {
            this.state = 4;
            this.percent = percent;
            this.app.dispatch(new int[]{67});
        }
    }

    @Override
    public void onEvent(IntBitSet eventList, Object payload) {
    }

    public void onError(boolean oadUpload) {
        if( (state == 3) || (state == 4) ) {
            this.state = 5;
            // Stores the caller's flag for listeners to read once 67 arrives.
            this.errorFlag = oadUpload;
            this.app.dispatch(new int[]{67});
        }
    }

    public void release() {
        if(dfuThread != null) {
            dfuThread.stop();
        }
        reset();
    }

    public void restart() {
        // Clears the per-run fields but keeps progress, forceFlag and an existing firmwarePath;
        // state 1 lets startDfu go ahead.
        if(dfuThread != null) {
            dfuThread.stop();
        }
        dfuThread = null;
        started = false;
        target = null;
        errorFlag = false;
        state = 1;
        // No caller names the device: the module of the saved hub.
        if (firmwarePath.isEmpty()) firmwarePath = app.service.preferences.getString(AppUtils.DeviceModes.getSensorBtAddressKey(), "");
        startDfu();
    }

    public void startDfu() {
        if (state == 1) {
            dfuThread = new DfuConnector(app) {
                @Override
                public void onStateChanged(int newState) {
                    // Connector state 1 fails the run, 2 becomes state 2, 3 starts the install,
                    // and 4 fails the run unless an install is already in progress (3 or 4).
                    switch(newState) {
                        case 1:
                            DfuUpdater.this.state = 5;
                            break;

                        case 2:
                            DfuUpdater.this.state = 2;
                            break;

                        case 3:
                            if( (DfuUpdater.this.dfuThread != null) && (DfuUpdater.this.dfuThread.dfuDevice != null) ) {
                                DfuUpdater.this.target = DfuUpdater.this.dfuThread.dfuDevice;
                                DfuUpdater.this.state = 3;
                                DfuUpdater.this.started = true;
                                // If the asset cannot be copied or no target is set, the run fails
                                // with state 5.
                                if(!DfuUpdater.this.installFirmware()) {
                                    DfuUpdater.this.state = 5;
                                }
                            } else {
                                DfuUpdater.this.state = 5;
                            }
                            break;

                        case 4:
                            if( (DfuUpdater.this.state != 3) && (DfuUpdater.this.state != 4) ) {
                                DfuUpdater.this.state = 5;
                            }
                            break;

                        default:
                            break;
                    }
                    app.dispatch(new int[]{67});
                }
            };
            app.listeners.addListener(dfuThread);
            // The connector gets the kept progress, firmwarePath and forceFlag values.
            dfuThread.configure(progress, firmwarePath, forceFlag);
        }
    }

    public boolean installFirmware() {
        boolean started = false;
        File source = extractFirmware();
        if(source != null) {
            started = startDfuService(source);
        }
        return started;
    }
}
