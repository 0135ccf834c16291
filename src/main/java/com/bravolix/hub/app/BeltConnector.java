/*
 * Runs a Bluetooth sensor connection as a numbered state machine held in `state`, with `substate`
 * and `connectMode` recording how a run ended. The flow goes from beginConnect (1) through the
 * Bluetooth check (2/3) and the location step (4), then to the saved device or a scan (5–9) and
 * the connection (10–11). After that come the server firmware check (12–14), an optional firmware
 * update (15–18) and the saved belt under curr_hr_belt_bt_address (19–22), ending at 23. Each
 * public step acts only in one state, moves `state` on and most then dispatch id 75; onEvent moves
 * the states that wait on device or server events (10, 13, 16, 21). Saved names come from
 * app.service.preferences and live connections from app.service.eventListener, read under its
 * lock. Several steps run on new threads, so these fields are written from more than one thread.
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
import com.bravolix.hub.util.IntBitSet;
import com.bravolix.hub.net.Transfer;
import com.bravolix.hub.net.requests.FirmwareCheck;

/**
 * Component de connexion ceinture et logique de mise a jour firmware.
 * Gere le flux : verification BT -> verification permission -> selection ceinture -> connexion -> mise a jour firmware.
 */
public class BeltConnector extends BaseComponent {

    /**
     * Set to true by beginConnect and reset, and no line in this class sets it false. When false,
     * checkReady and recheckPermission skip the location step (4) and go straight to
     * connectSelected. notifyStep only disables location while it is true.
     */
    public boolean autoConnect;
    /**
     * True only when Bluetooth is supported and enabled. beginConnect computes it, and
     * recheckPermission reads isEnabled() again.
     */
    public boolean ready;
    /** Flag : mise a jour firmware en attente. */
    public boolean updatePending;
    /** Etat actuel du connecteur. */
    public int state;
    /** Dispositif selectionne par l'utilisateur dans la liste des appareils trouves. */
    public DeviceMatch selectedDevice;
    /**
     * Records the outcome behind the current state: 1 if resume left state 2, 2 if Bluetooth
     * stayed off, 3 or 4 for location codes 0 or 1. It is 5 or 6 when a scan found nothing or
     * something, 7 when a connection failed, 8 when a firmware update starts and 9 once
     * continueConnect moves past the firmware check.
     */
    public int substate;
    /**
     * 0 after reset or beginConnect, 1 when the belt connection failed (states 22 or 23), 2 when
     * the belt is connected, not saved, or skipped.
     */
    public int connectMode;
    /**
     * Requires both bluetoothManager.supported and leSupported; when false, beginConnect goes
     * straight to state 23.
     */
    public boolean supported;
    /** 0 : enchainer sur la ceinture cardio apres connexion ; 1 : l'ignorer. */
    public int connectStep = 0;
    /** Tache de scan en cours. */
    public ScanMatcher scanTask;
    /** Requete serveur en cours. */
    Transfer pendingRequest;
    /**
     * Set to -1 by reset and startFirmwareCheck, and replaced with FirmwareCheck.code only on
     * success. applyPendingResult passes it to device.checkVersion.
     */
    public int pendingCode;
    /**
     * Label from a successful FirmwareCheck, empty otherwise.
     */
    public String pendingName;

    /**
     * Gestionnaire de l'etape 4 ; onLocationResult() traite les codes 0 a 2.
     */
    public LocationPermissionHelper stepHandler = new LocationPermissionHelper(app) {
        @Override
        public void onLocationResult(int code) {
            // Results that arrive outside state 4 are dropped. Code 2 moves to 5, and
            // connectSelected may move further (6, 10, or through continueConnect) before the
            // dispatch below. Any other code leaves the state as it is but still dispatches.
            if (BeltConnector.this.state == 4) {
                switch (code) {
                    case 0:
                        BeltConnector.this.substate = 3;
                        BeltConnector.this.state = 23;
                        break;
                    case 1:
                        BeltConnector.this.substate = 4;
                        BeltConnector.this.state = 23;
                        break;
                    case 2:
                        BeltConnector.this.state = 5;
                        BeltConnector.this.connectSelected();
                        break;
                    default:
                        break;
                }
                BeltConnector.this.app.dispatch(new int[]{75});
            }
        }
    };

    /**
     * Constructeur. Initialise tous les champs via reset().
     */
    public BeltConnector(WebaApp app) {
        super(app);
        // reset does not touch updatePending, selectedDevice or connectStep, so a new connector
        // starts them at false, null and 0, and later resets keep whatever they hold.
        reset();
    }

    /**
     * Reprend le flux selon l'etat courant.
     */
    public void resume() {
        // Each branch handles one waiting state, and states not listed are ignored. State 2 ends
        // with substate 1; 15 declines the update; 20 and 22 end as if the belt had been handled
        // (connectMode 2).
        if (state == 2) {
            substate = 1;
            state = 23;
            app.dispatch(new int[]{75});
        } else if (state == 15) {
            skipFirmwareUpdate();
        } else if (state == 18) {
            // Clearing the flag before the retry means a direct match in connectSavedDevice calls
            // continueConnect(false). A connect event in state 10 sets the flag again if
            // restartPending is still set.
            updatePending = false;
            state = 11;
            retryConnect();
        } else if (state == 20 || state == 22) {
            connectMode = 2;
            state = 23;
            notifyStep();
            app.dispatch(new int[]{75});
        }
    }

    /**
     * Reinitialise le connecteur a l'etat initial.
     */
    public void reset() {
        // State 1 is the only state beginConnect acts on, so a reset is needed before a new run.
        state = 1;
        substate = 0;
        connectMode = 0;
        supported = false;
        ready = false;
        autoConnect = true;
        // teardown unregisters and stops scanTask before calling this; here the reference is only
        // dropped.
        scanTask = null;

        pendingCode = -1;
        pendingName = "";
        pendingRequest = null;
    }

    /**
     * Definit le mode de fin de connexion (voir connectStep).
     */
    public void setConnectStep(int i) {
        this.connectStep = i;
    }

    /**
     * Transmet l'activite au gestionnaire de permission (etape 4).
     */
    public void onActivityResume(Activity a) {
        if (state == 4) {
            stepHandler.requestPermission(a);
        }
    }

    /**
     * Selection d'un dispositif specifique par l'utilisateur ; enregistre son nom et son adresse.
     */
    public void selectDevice(DeviceMatch m) {
        // Only acts while the found list is shown (state 8). The device name and address are
        // stored under the DeviceModes keys, and connectSavedDevice later reads the address key
        // back.
        if (state == 8) {
            selectedDevice = m;
            String data = m.device.getName();
            app.service.preferences.putString(AppUtils.DeviceModes.getSensorBtNameKey(), data);
            String data6 = m.device.getAddress();
            app.service.preferences.putString(AppUtils.DeviceModes.getSensorBtAddressKey(), data6);
            // For category 0 the force_zero_opm preference is set to Integer.MIN_VALUE.
            if (AppUtils.DeviceModes.typeCategory == 0) {
                app.service.preferences.putInt("force_zero_opm", Integer.MIN_VALUE);
            }
            // The move to state 10 and connectSavedDevice run on a new thread, not the caller's.
            // restartPending is cleared first, so the connect event in state 10 does not force a
            // firmware check.
            new Thread() {
                @Override
                public void run() {
                    app.service.eventListener.examState.restartPending = false;
                    state = 10;
                    connectSavedDevice();
                    app.dispatch(new int[]{75});
                }
            }.start();
        }
    }

    /**
     * Traite les evenements recus selon l'etat courant.
     */
    @Override
    public void onEvent(IntBitSet ids, Object parameter) {
        switch (state) {
            case 10: {
                // State 10 reacts to id 73 or 71. A match needs the saved address to equal the
                // current device's name while isConnectedToDevice3() holds. Id 71 without a match
                // does nothing; id 73 without a match sets substate 7 and state 11, which waits
                // for retryConnect.
                boolean connected = ids.contains(73);
                if (connected || ids.contains(71)) {
                    final String address = app.service.preferences.getString(AppUtils.DeviceModes.getSensorBtAddressKey(), "");
                    final boolean autoMatch;
                    if (!TextUtils.isEmpty(address)) {
                        synchronized (app.service.eventListener) {
                            autoMatch = app.service.eventListener.isConnectedToDevice3() && address.equals(app.service.eventListener.device.getName());
                        }
                    } else {
                        autoMatch = false;
                    }
                    if (connected || autoMatch) {
                        // state leaves 10 here so a later connect event does not start another worker.
                        state = 12;
                        new Thread() {
                            @Override
                            public void run() {
                                if (autoMatch) {
                                    // restartPending forces the firmware check even if
                                    // updatePending was false.
                                    if (app.service.eventListener.examState.restartPending) {
                                        updatePending = true;
                                    }
                                    continueConnect(updatePending);
                                } else {
                                    substate = 7;
                                    state = 11;
                                }
                                app.dispatch(new int[]{75});
                            }
                        }.start();
                    }
                }
                break;
            }
            case 13: {
                // Only the reply to the Transfer stored in pendingRequest counts, and only once
                // its request state is at or above SUCCEEDED. Any such state other than SUCCEEDED
                // skips the version check through continueConnect(false).
                if (ids.contains(79) && pendingRequest != null && pendingRequest == parameter
                        && pendingRequest.request.getState() >= Request.SUCCEEDED) {
                    if (pendingRequest.request.getState() == Request.SUCCEEDED) {
                        // The cast holds because startFirmwareCheck is the only place that sets
                        // pendingRequest, always with a FirmwareCheck.
                        pendingCode = ((FirmwareCheck) pendingRequest.request).code;
                        pendingName = ((FirmwareCheck) pendingRequest.request).label;
                        state = 14;
                        applyPendingResult();
                    } else {
                        continueConnect(false);
                    }
                    new Thread() {
                        @Override
                        public void run() {
                            app.dispatch(new int[]{75});
                        }
                    }.start();
                }
                break;
            }
            case 21: {
                // State 21 reacts to id 73 or 72 for the belt (secondaryDevice). A name match ends
                // with connectMode 2. Id 73 without a match sets connectMode 1 and state 22, which
                // waits for resume or resumeLastBelt. Id 72 alone without a match does nothing.
                boolean connected = ids.contains(73);
                if (connected || ids.contains(72)) {
                    final String address = app.service.preferences.getString("curr_hr_belt_bt_address", "");
                    final boolean autoMatch;
                    if (!TextUtils.isEmpty(address)) {
                        synchronized (app.service.eventListener) {
                            autoMatch = app.service.eventListener.secondaryDevice != null && app.service.eventListener.secondaryDevice.state == 3
                                    && address.equals(app.service.eventListener.secondaryDevice.getName());
                        }
                    } else {
                        autoMatch = false;
                    }
                    if (connected || autoMatch) {
                        new Thread() {
                            @Override
                            public void run() {
                                if (autoMatch) {
                                    connectMode = 2;
                                    state = 23;
                                    notifyStep();
                                } else {
                                    connectMode = 1;
                                    state = 22;
                                }
                                app.dispatch(new int[]{75});
                            }
                        }.start();
                    }
                }
                break;
            }
            case 16: {
                // Only id 76 while firmwareController.state is 8 counts. A code other than 1 goes
                // to state 17, where continueFirmwareTransfer can retry. Code 1 clears both
                // restart flags and goes to 10 to reconnect the updated device.
                if (ids.contains(76) && app.service.eventListener.firmwareController.state == 8) {
                    if (app.service.eventListener.firmwareController.code != 1) {
                        state = 17;
                    } else {
                        app.service.eventListener.examState.restartPending = false;
                        updatePending = false;
                        state = 10;
                    }
                    new Thread() {
                        @Override
                        public void run() {
                            // acknowledge() runs before the dispatch, so listeners see the updater
                            // already acknowledged. It stops the connection loop, so the reconnect
                            // (state 10) starts after it.
                            app.service.eventListener.firmwareController.cleanup();
                            // connectSavedDevice only acts in state 10, so after a failed update
                            // (state 17) this call does nothing.
                            connectSavedDevice();
                            app.dispatch(new int[]{75});
                        }
                    }.start();
                }
                break;
            }
        }
    }

    /**
     * Definit si une mise a jour firmware est en attente.
     */
    public void setUpdatePending(boolean p) {
        updatePending = p;
    }

    /**
     * Transmet le premier choix au gestionnaire de permission.
     */
    public void applyFirstOption(boolean p) {
        if (state == 4) {
            stepHandler.checkLocationSettings(p);
        }
    }

    /**
     * Transmet le second choix au gestionnaire de permission.
     */
    public void applySecondOption(boolean p) {
        if (state == 4) {
            stepHandler.handlePermissionResult(p);
        }
    }

    /**
     * Termine la connexion et reinitialise le connecteur.
     */
    public void teardown() {
        app.service.eventListener.examState.shutdown();
        app.service.eventListener.examState.resumeWorker();
        if (scanTask != null) {
            app.listeners.removeListener(scanTask);
            scanTask.stop();
        }
        reset();
    }

    /**
     * Apres connexion, decide de lancer la verification firmware ou de passer a la ceinture cardio.
     */
    public void continueConnect(boolean hasUpdatePending) {
        // The firmware check is skipped when no update is pending or firmware_update_control is 2.
        // For example, with an update pending and the control at 0, state becomes 12 and
        // startFirmwareCheck runs. Otherwise connectStep 0 goes on to the belt (19) and 1 ends at
        // 23.
        if (!hasUpdatePending || app.service.preferences.getInt("firmware_update_control", 0) == 2) {
            if (connectStep == 0) {
                substate = 9;
                state = 19;
                connectLastBelt();
            } else {
                substate = 9;
                state = 23;
                notifyStep();
            }
        } else {
            state = 12;
            startFirmwareCheck();
        }
    }

    /**
     * Teste si l'appareil sauvegarde (et la ceinture cardio si requise) est connecte.
     */
    public boolean isConnectedToSavedBelt() {
        // True only when a device address is saved, the current device is in state 3 and its name
        // equals that address. The belt must also pass: connectStep is 1, no belt is saved, or the
        // secondary device is in state 3 with a name equal to the saved belt address.
        String address = app.service.preferences.getString(AppUtils.DeviceModes.getSensorBtAddressKey(), "");
        if (!TextUtils.isEmpty(address)) {
            final String sensorBtAddress = app.service.preferences.getString("curr_hr_belt_bt_address", "");
            synchronized (app.service.eventListener) {
                final boolean autoMatch = app.service.eventListener.device != null && app.service.eventListener.device.state == 3 && address.equals(app.service.eventListener.device.getName());
                if (autoMatch && (connectStep == 1 || TextUtils.isEmpty(sensorBtAddress)
                        || (app.service.eventListener.secondaryDevice != null && app.service.eventListener.secondaryDevice.state == 3 && sensorBtAddress.equals(app.service.eventListener.secondaryDevice.getName())))) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Demarre le flux de connexion.
     */
    public void beginConnect() {
        // Only starts from state 1. In demo mode the flow stays in state 2 until dispatchState
        // calls checkReady.
        if (state == 1) {
            substate = 0;
            connectMode = 0;
            supported = app.service.bluetoothManager.supported && app.service.bluetoothManager.leSupported;
            ready = supported && app.service.bluetoothManager.isEnabled();
            autoConnect = true;

            selectedDevice = null;
            if (supported) {
                state = 2;
                if (!AppUtils.demoMode) {
                    checkReady();
                }
            } else {
                state = 23;
            }
            app.dispatch(new int[]{75});
        }
    }

    /**
     * Passe a l'etape de permission ou a la connexion selon la disponibilite.
     */
    public void checkReady() {
        // Callers dispatch afterwards; this method does not. When Bluetooth is not ready, state 3
        // waits for recheckPermission.
        if (state == 2) {
            if (ready) {
                if (!autoConnect) {
                    state = 5;
                    connectSelected();
                } else {
                    state = 4;
                }
            } else {
                state = 3;
            }
        }
    }

    /**
     * Re-evalue la disponibilite apres retour de l'utilisateur.
     */
    public void recheckPermission() {
        // Bluetooth still off after the user returns ends the run with substate 2 and state 23.
        if (state == 3) {
            ready = app.service.bluetoothManager.isEnabled();
            if (ready) {
                if (!autoConnect) {
                    state = 5;
                    connectSelected();
                } else {
                    state = 4;
                }
            } else {
                substate = 2;
                state = 23;
            }
            app.dispatch(new int[]{75});
        }
    }

    /**
     * Tells the location helper to disable location, only when autoConnect is set. The connection
     * and belt steps call it when they move to state 23.
     */
    public void notifyStep() {
        if (autoConnect) {
            stepHandler.disableLocation();
        }
    }

    /**
     * Connecte l'appareil sauvegarde, ou passe au scan s'il n'y en a pas.
     */
    public void connectSelected() {
        // No saved address leads to state 6, which waits for startScanPhase. A saved device that
        // is already connected (state 3, matching name) skips the reconnect and goes through
        // continueConnect. Otherwise restartPending is cleared and connectSavedDevice runs in
        // state 10.
        if (state == 5) {
            String address = app.service.preferences.getString(AppUtils.DeviceModes.getSensorBtAddressKey(), "");
            if (TextUtils.isEmpty(address)) {
                state = 6;
            } else {
                final boolean autoMatch;
                synchronized (app.service.eventListener) {
                    autoMatch = app.service.eventListener.device != null && app.service.eventListener.device.state == 3 && address.equals(app.service.eventListener.device.getName());
                }
                if (autoMatch) {
                    continueConnect(updatePending);
                } else {
                    app.service.eventListener.examState.restartPending = false;
                    state = 10;
                    connectSavedDevice();
                }
            }
            app.dispatch(new int[]{75});
        }
    }

    /**
     * Passe a la phase de scan.
     */
    public void startScanPhase() {
        // Only moves from 6 to 7; startScan itself requires state 7.
        if (state == 6) {
            state = 7;
            startScan();
            app.dispatch(new int[]{75});
        }
    }

    /**
     * Lance le scan des appareils disponibles.
     */
    public void startScan() {
        if (state == 7) {
            // The previous scan is unregistered and stopped before it is replaced. Its late
            // callbacks are also filtered by the scanTask != search check below.
            if (scanTask != null) {
                app.listeners.removeListener(scanTask);
                scanTask.stop();
                scanTask = null;
            }
            scanTask = new ScanMatcher(app) {
                @Override
                public void onStateChanged(int scanState) {
                    // When the scan reports state 1, substate records the outcome (6 if any device
                    // was found, 5 if not), and the worker thread turns it into state 8 (list
                    // shown) or 9 (nothing found), only while state is still 7 and this scan is
                    // still scanTask. If scanTask is null at that moment, substate keeps its value.
                    if (scanState == 1) {
                        if (BeltConnector.this.scanTask != null) {
                            // Determine la phase suivante en fonction des resultats
                            if (BeltConnector.this.scanTask.found.size() > 0) {
                                BeltConnector.this.substate = 6;
                            } else {
                                BeltConnector.this.substate = 5;
                            }
                        }
                        final ScanMatcher search = this;
                        new Thread() {
                            @Override
                            public void run() {
                                if (BeltConnector.this.state != 7 || BeltConnector.this.scanTask != search) return;
                                if (BeltConnector.this.substate == 6) {
                                    BeltConnector.this.state = 8;
                                } else {
                                    BeltConnector.this.state = 9;
                                }
                                BeltConnector.this.app.dispatch(new int[]{75});
                            }
                        }.start();
                    }
                }
            };
            // Before scanning, examState is shut down and stopped and the active device is
            // cleared. If a belt is saved but not connected, its address goes to
            // examState.sendCommand and the silent device is cleared.
            app.service.eventListener.examState.shutdown();
            app.service.eventListener.examState.stop();
            if (app.service.eventListener.device != null) {
                app.service.eventListener.setActiveDevice((HubDevice) null);
            }
            // Lecture de l'adresse de la ceinture sauvegardee
            String address = app.service.preferences.getString("curr_hr_belt_bt_address", "");
            if (!TextUtils.isEmpty(address)) {
                final boolean autoMatch;
                synchronized (app.service.eventListener) {
                    autoMatch = app.service.eventListener.secondaryDevice != null && app.service.eventListener.secondaryDevice.state == 3 && address.equals(app.service.eventListener.secondaryDevice.getName());
                }
                if (!autoMatch) {
                    app.service.eventListener.examState.sendCommand(address);
                    if (app.service.eventListener.secondaryDevice != null) {
                        app.service.eventListener.setSilentDevice((SilentDevice) null);
                    }
                }
            }
            app.listeners.addListener(scanTask);
            scanTask.reset();
        }
    }

    /**
     * Relance le scan apres affichage des resultats.
     */
    public void restartScan() {
        // Only moves from the result states (8 or 9) back into a scan.
        if (state == 8 || state == 9) {
            state = 7;
            startScan();
            app.dispatch(new int[]{75});
        }
    }

    /**
     * Connecte l'appareil sauvegarde.
     */
    public void connectSavedDevice() {
        // A device already connected under the saved address goes straight to continueConnect.
        // Otherwise examState is reset and connectWithTimeout runs with selectedDevice, or null
        // and -1 when none is chosen. On true the flow stays in 10 until onEvent sees the connect
        // event; false or no saved address ends with substate 7 and state 23.
        if (state == 10) {
            String address = app.service.preferences.getString(AppUtils.DeviceModes.getSensorBtAddressKey(), "");
            if (!TextUtils.isEmpty(address)) {
                final boolean autoMatch;
                synchronized (app.service.eventListener) {
                    autoMatch = app.service.eventListener.device != null && app.service.eventListener.device.state == 3 && address.equals(app.service.eventListener.device.getName());
                }
                if (autoMatch) {
                    continueConnect(updatePending);
                    return;
                }
                app.service.eventListener.examState.shutdown();
                app.service.eventListener.examState.stop();
                app.service.eventListener.examState.clearCommands();

                if (app.service.eventListener.examState.connectWithTimeout(AppUtils.DeviceModes.currentConfig, selectedDevice != null ? selectedDevice.device : null, selectedDevice != null ? selectedDevice.matchedCode : -1, true)) {
                    return;
                }
            }
            substate = 7;
            state = 23;
            notifyStep();
        }
    }

    /**
     * Relance la connexion apres un echec.
     */
    public void retryConnect() {
        // Only moves from 11, the state set when a connect event came without a matching device.
        if (state == 11) {
            state = 10;
            connectSavedDevice();
            app.dispatch(new int[]{75});
        }
    }

    /**
     * Demarre la verification firmware aupres du serveur.
     */
    public void startFirmwareCheck() {
        if (state == 12) {
            // A device whose protocolVersion is still -1 is sent byte 0x12 before the check.
            if (app.service.eventListener.device != null && app.service.eventListener.device.protocolVersion == -1) {
                app.service.eventListener.device.sendCommand((byte) 0x12);
            }
            // Online, the flow waits in 13 for id 79 with this Transfer. Offline, the version is
            // marked as accepted and the connection goes on without any update.
            if (app.service.serverConnection.isOnline()) {
                state = 13;
                pendingCode = -1;
                pendingName = "";
                // Held until pendingRequest is set: the check's end (event 79) comes from the
                // worker thread under this lock.
                synchronized (app.service.eventListener) {
                pendingRequest = app.service.serverConnection.execute(
                        new FirmwareCheck(app, AppUtils.DeviceModes.defaultPort),
                        AppUtils.ServerConfig.connectTimeout);
                }
            } else {
                // Pas de verification serveur
                if (app.service.eventListener.device != null) {
                    app.service.eventListener.device.versionOk = true;
                }
                continueConnect(false);
            }
        }
    }

    /**
     * Applique le resultat de la verification firmware.
     */
    public void applyPendingResult() {
        // A null device, an accepted version, or policy 2 all lead to continueConnect(false). A
        // rejected version with restartPending set stops at 18. Any policy value other than 0, 1
        // or 2 leaves state at 14, which only dispatchState's default restart leaves.
        if (state == 14) {
            if (app.service.eventListener.device != null) {
                app.service.eventListener.device.checkVersion(pendingCode);
                if (!app.service.eventListener.device.versionOk) {
                    if (app.service.eventListener.examState.restartPending) {
                        state = 18;
                        return;
                    }
                    // Lit la politique de mise à jour (0=demander, 1=auto, 2=refuser)
                    switch (app.service.preferences.getInt("firmware_update_control", 0)) {
                        case 0:
                            state = 15;
                            return;
                        case 1:
                            substate = 8;
                            state = 16;
                            prepareFirmwareUpdate();
                            return;
                        case 2:
                            break; // Continue le flux normal
                        default:
                            return;
                    }
                }
            }
            continueConnect(false);
        }
    }

    /**
     * Accepte la mise a jour firmware proposee.
     */
    public void resumeFirmwareUpdate() {
        // Accepts the update offered in state 15 and starts it in 16.
        if (state == 15) {
            substate = 8;
            state = 16;
            prepareFirmwareUpdate();
            app.dispatch(new int[]{75});
        }
    }

    /**
     * Refuse la mise a jour firmware et continue la connexion.
     */
    public void skipFirmwareUpdate() {
        // Declines the update; continueConnect(false) goes on to the belt or to 23.
        if (state == 15) {
            continueConnect(false);
            app.dispatch(new int[]{75});
        }
    }

    /**
     * Lance la mise a jour firmware.
     */
    public void prepareFirmwareUpdate() {
        // selectedDevice is cleared, so the reconnect after the update passes null and -1 to
        // connectWithTimeout. The controller is reset, registered and then prepared, and its end
        // arrives in onEvent as id 76 while state is 16.
        if (state == 16) {
            selectedDevice = null;
            app.service.eventListener.firmwareController.reset();
            app.service.eventListener.firmwareController.register();
            app.service.eventListener.firmwareController.prepareFirmware();
        }
    }

    /**
     * Relance la mise a jour firmware.
     */
    public void continueFirmwareTransfer() {
        // Retries from 17 by going back to 16 and asking the controller to retry after a reset.
        if (state == 17) {
            state = 16;
            app.service.eventListener.firmwareController.reset();
            app.service.eventListener.firmwareController.dispatchRetry();
            app.dispatch(new int[]{75});
        }
    }

    /**
     * Connexion a la ceinture cardio sauvegardee si elle n'est pas deja connectee.
     */
    public void connectLastBelt() {
        // A saved belt that is not connected moves to 21 and connectLastDevice. With no saved
        // belt, or one already connected, the run ends with connectMode 2.
        if (state == 19) {
            String address = app.service.preferences.getString("curr_hr_belt_bt_address", "");
            if (!TextUtils.isEmpty(address)) {
                final boolean autoMatch;
                synchronized (app.service.eventListener) {
                    autoMatch = app.service.eventListener.secondaryDevice != null && app.service.eventListener.secondaryDevice.state == 3 && address.equals(app.service.eventListener.secondaryDevice.getName());
                }
                if (!autoMatch) {
                    state = 21;
                    connectLastDevice();
                    return;
                }
            }
            connectMode = 2;
            state = 23;
            notifyStep();
        }
    }

    /**
     * Relance la connexion a la ceinture cardio.
     */
    public void retryLastBelt() {
        // Only moves from 20 back into the belt connection.
        if (state == 20) {
            state = 21;
            connectLastDevice();
            app.dispatch(new int[]{75});
        }
    }

    /**
     * Execute la connexion vers la ceinture cardio sauvegardee.
     */
    public void connectLastDevice() {
        // If connectSavedBelt returns true, the flow waits in 21 for onEvent. If it returns false,
        // the run ends with connectMode 1. A missing or already connected belt ends with
        // connectMode 2.
        if (state == 21) {
            String address = app.service.preferences.getString("curr_hr_belt_bt_address", "");
            if (!TextUtils.isEmpty(address)) {
                final boolean autoMatch;
                synchronized (app.service.eventListener) {
                    autoMatch = app.service.eventListener.secondaryDevice != null && app.service.eventListener.secondaryDevice.state == 3 && address.equals(app.service.eventListener.secondaryDevice.getName());
                }
                if (!autoMatch) {
                    app.service.eventListener.examState.shutdown();
                    app.service.eventListener.examState.sendCommand(address);
                    if (app.service.eventListener.examState.connectSavedBelt(null, true)) {
                        return;
                    }
                    connectMode = 1;
                } else {
                    connectMode = 2;
                }
            } else {
                connectMode = 2;
            }
            state = 23;
            notifyStep();
        }
    }

    /**
     * Reprend la connexion a la ceinture cardio.
     */
    public void resumeLastBelt() {
        // Only moves from 22, set when a belt connect event came without a match.
        if (state == 22) {
            state = 21;
            connectLastDevice();
            app.dispatch(new int[]{75});
        }
    }

    /**
     * Execute l'action principale de l'etat courant, ou relance le flux.
     */
    public void dispatchState() {
        // Runs the user's main action for the waiting state. State 18 starts the update here,
        // whereas resume clears the pending update. Every other state, including 1 and 23, tears
        // the run down and starts again from state 1.
        switch (state) {
            case 2:
                app.service.eventListener.setSignalTestMode(false);
                checkReady();
                app.dispatch(new int[]{75});
                break;
            case 6:
                startScanPhase();
                break;
            case 11:
                retryConnect();
                break;
            case 15:
                resumeFirmwareUpdate();
                break;
            case 20:
                retryLastBelt();
                break;
            case 22:
                resumeLastBelt();
                break;
            case 8:
            case 9:
                restartScan();
                break;
            case 17:
                continueFirmwareTransfer();
                break;
            case 18:
                state = 16;
                prepareFirmwareUpdate();
                break;
            default:
                teardown();
                beginConnect();
                break;
        }
    }
}
