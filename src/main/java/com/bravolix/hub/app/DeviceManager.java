/*
 * Coordinates the app with two Bluetooth devices: a primary HubDevice, whose packets feed the
 * session's stroke detectors, calibration models and calibration tracks, and a SilentDevice, whose
 * packets supply a single per-stroke value. Device callbacks, scheduler timers and UI requests
 * arrive as methods that are mostly synchronized. They update state held here, in the helper
 * objects or in AppUtils, and finish with app.dispatch, usually carrying an IntBitSet of flags
 * collected during the call. Timers are integer IDs on app.service.dataHolder: one-shot timers set
 * deadlines or tap windows, and timer 1002 produces synthetic samples in place of device data.
 * Mode switches for exam, calibration, settings and device type are saved to preferences and
 * announced with their own dispatch codes.
 */
package com.bravolix.hub.app;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.location.Location;

import com.google.android.gms.common.ConnectionResult;
import com.bravolix.hub.WebaApp;
import com.bravolix.hub.app.stroke.ForceAngvelSeries;
import com.bravolix.hub.app.stroke.ForceDistSeries;
import com.bravolix.hub.app.stroke.ForceLRSeries;
import com.bravolix.hub.app.stroke.ForceRrSeries;
import com.bravolix.hub.app.stroke.ContourTracker;
import com.bravolix.hub.app.stroke.DirectionalForceModel;
import com.bravolix.hub.app.stroke.FloatStrokeDetector;
import com.bravolix.hub.app.stroke.LeftRightForceModel;
import com.bravolix.hub.app.stroke.OarForceModel;
import com.bravolix.hub.app.stroke.PlateauStrokeDetector;
import com.bravolix.hub.app.stroke.RangeTrack;
import com.bravolix.hub.app.stroke.SampleRingBuffer;
import com.bravolix.hub.app.stroke.TimedSampleTrack;
import com.bravolix.hub.app.stroke.ValueTrack;
import com.bravolix.hub.app.stroke.VelocityStrokeDetector;
import com.bravolix.hub.ble.DisconnectingGattSocket;
import com.bravolix.hub.ble.SecureBluetoothLink;
import com.bravolix.hub.device.DeviceTypes;
import com.bravolix.hub.device.DeviceAddress;
import com.bravolix.hub.device.HubDevice;
import com.bravolix.hub.device.SilentDevice;
import com.bravolix.hub.net.Transfer;
import com.bravolix.hub.util.BinaryCodec;
import com.bravolix.hub.util.IntBitSet;
import com.bravolix.hub.util.MiscUtils;
import com.bravolix.hub.util.PacketBuffer;
import com.bravolix.hub.util.TimerScheduler;

import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * Implements both the device listener and the timer listener with synchronized methods, so packet
 * handling and timer handling share one monitor. They read and write lastFrame, sessionState and
 * the tap counters without any further locking.
 */
public class DeviceManager
implements HubDevice.Listener, TimerScheduler.Listener
{
    public static byte[] sineTable = new byte[1];

    /**
     * phase is the position in the 150-step synthetic wave. resetCycle sets it to 0, and each 1002
     * tick advances it three steps through nextPhase.
     */
    int phase;
    int cycleStep;
    /**
     * counter wraps at 256 through nextCounter and becomes lastFrame for synthetic frames, so
     * simulated frame numbers run 1 to 255 and then 0.
     */
    int counter;
    int sampleIndex;
    /**
     * Direction of the lastSeq sweep in readDeviceState. It starts false, so the first call with
     * lastSeq at 0 only flips it to true and leaves the value where it is.
     */
    boolean rising;
    public DfuUpdater profile;
    public WebaApp app;
    public HubDevice device;
    public SilentDevice secondaryDevice;
    /**
     * Frame reference and timestamp of the last accepted sample batch. For device packets these
     * are the messageRef and errorCode arguments; for synthetic frames they are the counter and
     * the wall clock. Both go back to -1 whenever a primary device is installed.
     */
    public int lastFrame;
    public long lastTime;

    /**
     * Helper objects, each created in the constructor from the same app. The timer and packet
     * handlers below call several of them (zeroOpmController, consentStep, deviceRequest,
     * signalTestLoader, sessionState) to settle the requests those helpers started.
     */
    public SessionRecorder session;
    public PhaseHolder bleState;
    public SessionStep hardwareState;
    public DeviceScanController sensorState;
    public BluetoothEnabler calibState;
    public PairingFlow deviceInfo;
    public BleConnector examState;
    public MessageSender signalState;
    public BeltConnector beltConnector;
    public ConnectController connectController;
    public ZeroOpmController zeroOpmController;
    public ConsentStep consentStep;
    public SignalTestLoader signalTestLoader;
    public DeviceRequest deviceRequest;
    public ReportsScreen reportsScreen;
    public DeviceListController deviceListController;
    public BindingController bindingController;
    public PairingController pairingController;
    public SessionState sessionState;
    public WeightCalibration weightCalibration;
    public FirmwareUpdateController firmwareController;
    public StravaUploadTask stravaTask;
    public int recallMode = 1; // ActivityRecall's mode: 1 live session, 2 from the workouts list, 3 imported file
    /**
     * finishReplay releases the devices only when examStarted and replayRequested are both true.
     * onConnected clears both flags for each new primary connection.
     */
    public boolean examStarted;
    public boolean replayRequested;
    /**
     * stopReplay runs this once and then sets it to null in a finally block, so it is cleared even
     * when it throws.
     */
    public Runnable replayCallback;
    /**
     * Tap counters for the four 800 ms tap windows. Each goes back to 0 when its timer runs out in
     * onCancelled, or when it reaches ten taps.
     */
    public int timerCount1005;
    public int timerCount1006;
    public int timerCount1007;
    public int timerCount1008;

    /**
     * Starts with no devices and with lastFrame and lastTime at -1. Every helper field is assigned
     * here, before any listener method can reach it.
     */
    public DeviceManager(WebaApp app)
    {
        this.app = app;
        device = null;
        secondaryDevice = null;
        lastFrame = -1;
        lastTime = -1;

        sineTable[0] = 0x3;

        session = new SessionRecorder(app);
        bleState = new PhaseHolder(app);
        hardwareState = new SessionStep(app);
        sensorState = new DeviceScanController(app);
        calibState = new BluetoothEnabler(app);
        deviceInfo = new PairingFlow(app);
        examState = new BleConnector(app);
        signalState = new MessageSender(app);
        beltConnector = new BeltConnector(app);
        connectController = new ConnectController(app);
        zeroOpmController = new ZeroOpmController(app);
        consentStep = new ConsentStep(app);
        signalTestLoader = new SignalTestLoader(app);
        deviceRequest = new DeviceRequest(app);
        reportsScreen = new ReportsScreen(app);
        deviceListController = new DeviceListController(app);
        bindingController = new BindingController(app);
        pairingController = new PairingController(app);
        sessionState = new SessionState(app);
        weightCalibration = new WeightCalibration(app);
        firmwareController = new FirmwareUpdateController(app);
        stravaTask = new StravaUploadTask(app);
        profile = new DfuUpdater(app);
        examStarted = false;
        replayRequested = false;
        replayCallback = null;

        timerCount1005 = 0;
        timerCount1006 = 0;
        timerCount1007 = 0;
        timerCount1008 = 0;
    }
    /**
     * Bundles the three arguments of onDeviceData into one object so they can travel through
     * app.dispatch with code 13. The int argument becomes type and the byte array becomes payload.
     */
    public class DeviceMessage
    {
        public DeviceMessage(BluetoothDevice device, int deviceRef, byte[] message)
        {
            this.device = device;
            type = deviceRef;
            payload = message;
        }

        public BluetoothDevice device;
        public int type;
        public byte[] payload;
    }

    /**
     * One-shot 800 ms window. If it runs out before the next tap, onCancelled resets
     * timerCount1005 to 0 and the count starts over.
     */
    public synchronized void startTimer1005()
    {
        app.service.dataHolder.scheduleOnce(1005, 800L);
    }

    public synchronized void cancelTimer1005()
    {
        app.service.dataHolder.cancel(1005);
    }

    // ten taps within the timer window toggle exam mode access
    public synchronized void retryTimer1005()
    {
        // The window restarts on every tap, so each gap between taps must be under 800 ms; the ten
        // taps do not have to fit inside 800 ms in total. Example: nine quick taps and then a 1 s
        // pause let the timer expire, the count returns to 0, and the next tap counts as one.
        cancelTimer1005();
        timerCount1005++;
        if (timerCount1005 >= 10)
        {
            // The count is reset and the timer is not restarted, so an eleventh tap begins a new
            // count of one rather than toggling again.
            timerCount1005 = 0;
            setExamModeAccess(!AppUtils.examModeAccess);
            return;
        }

        startTimer1005();
    }

    /**
     * The preference is written and 122 dispatched only on an actual change, so repeating the
     * current value has no effect.
     */
    public synchronized void setExamModeAccess(boolean access)
    {
        if (AppUtils.examModeAccess != access)
        {
            AppUtils.examModeAccess = access;
            app.service.preferences.putBoolean("exam_mode_access", AppUtils.examModeAccess);
            app.dispatch(new int[] {122});
        }
    }

    /**
     * Saves AppUtils.demoMode under the exam_mode key and releases the active device. When demo
     * mode is now off, it also clears the session and the signal test state.
     */
    public synchronized void applyExamMode()
    {
        app.service.preferences.putBoolean("exam_mode", AppUtils.demoMode);

        // Disconnect the active device when exam mode state changes
        Thread thread = new Thread()
        {
            @Override
            public void run()
            {
                setActiveDevice((HubDevice) null);
            }
        };
        // The thread enters setActiveDevice's synchronized blocks only after this method and its
        // synchronized caller release the monitor, so the flags and preferences below are already
        // written when the device is dropped. It also reads demoMode after that point, which means
        // that with demo mode on, the device field keeps its value.
        thread.start();

        if (!AppUtils.demoMode)
        {
            session.reset();
            // Leaving demo mode sets signal test mode to 0 both in memory and in preferences. It
            // also stops signalTestLoader, whose next sample is otherwise sent each time timer
            // 1100 ends in onFinished.
            AppUtils.signalTestMode = 0;
            app.service.preferences.putInt("signal_test", AppUtils.signalTestMode);
            signalTestLoader.stop();
        }
    }

    /**
     * Does nothing unless demo mode is on. The order is: clear the flag, apply it, then announce
     * 123. setSignalTestMode and setCalibMode use the same sequence.
     */
    public synchronized void disableExamMode()
    {
        if (!AppUtils.demoMode)
        {
            return;
        }

        AppUtils.demoMode = false;
        applyExamMode();
        app.dispatch(new int[] {123});
    }

    public synchronized void startTimer1007()
    {
        app.service.dataHolder.scheduleOnce(1007, 800L);
    }

    public synchronized void cancelTimer1007()
    {
        app.service.dataHolder.cancel(1007);
    }

    // ten taps within the timer window toggle settings mode
    public synchronized void retryTimer1007()
    {
        // Counts taps the same way as retryTimer1005, restarting the window on each tap. The
        // flipped flag is saved through saveSettingsMode before 121 is dispatched.
        cancelTimer1007();
        timerCount1007++;
        if (timerCount1007 >= 10)
        {
            timerCount1007 = 0;

            AppUtils.settingsMode = !AppUtils.settingsMode;
            saveSettingsMode();
            app.dispatch(new int[] {121});
            return;
        }

        startTimer1007();
    }

    public synchronized void saveSettingsMode()
    {
        app.service.preferences.putBoolean("settings_mode", AppUtils.settingsMode);
    }

    /**
     * Acts only when settings mode is on, so 121 is never dispatched for a mode that is already
     * off.
     */
    public synchronized void disableSettingsMode()
    {
        if (!AppUtils.settingsMode)
        {
            return;
        }

        AppUtils.settingsMode = false;
        saveSettingsMode();
        app.dispatch(new int[] {121});
    }

    public synchronized void startTimer1006()
    {
        app.service.dataHolder.scheduleOnce(1006, 800L);
    }

    public synchronized void cancelTimer1006()
    {
        app.service.dataHolder.cancel(1006);
    }

    // ten taps within the timer window toggle calibration mode
    public synchronized void retryTimer1006()
    {
        // Goes through setCalibMode instead of flipping the flag directly, so turning calibration
        // on also forces demo mode off.
        cancelTimer1006();
        timerCount1006++;
        if (timerCount1006 >= 10)
        {
            timerCount1006 = 0;
            setCalibMode(!AppUtils.calibMode);
            return;
        }

        startTimer1006();
    }

    public synchronized void saveCalibMode()
    {
        app.service.preferences.putBoolean("calib_mode", AppUtils.calibMode);
    }

    /**
     * Guarded like disableSettingsMode. It leaves demo mode alone because it can only turn
     * calibration off, and only turning calibration on conflicts with demo mode.
     */
    public synchronized void disableCalibMode()
    {
        if (!AppUtils.calibMode)
        {
            return;
        }

        AppUtils.calibMode = false;
        saveCalibMode();
        app.dispatch(new int[] {124});
    }

    /**
     * Unlike the other setters, this one saves and dispatches 124 even when the value does not
     * change.
     */
    public synchronized void setCalibMode(boolean mode)
    {
        AppUtils.calibMode = mode;
        saveCalibMode();
        app.dispatch(new int[] {124});
        // calibration and exam mode exclude each other
        if (AppUtils.calibMode && AppUtils.demoMode)
        {
            AppUtils.demoMode = false;
            applyExamMode();
            app.dispatch(new int[] {123});
        }
    }

    public synchronized void startTimer1008()
    {
        app.service.dataHolder.scheduleOnce(1008, 800L);
    }

    public synchronized void cancelTimer1008()
    {
        app.service.dataHolder.cancel(1008);
    }

    // ten taps within the timer window trigger the action
    public synchronized void retryTimer1008()
    {
        // Counts taps the same way as the other windows. Reaching ten only dispatches 120 and
        // changes no stored flag.
        cancelTimer1008();
        timerCount1008++;
        if (timerCount1008 >= 10)
        {
            timerCount1008 = 0;
            app.dispatch(new int[] {120});
            return;
        }

        startTimer1008();
    }

    /**
     * 3 s deadline started by sendFloatList. When it runs out, onCancelled clears
     * sessionState.enabled and reports false; a command 35 reply in calibration mode cancels it
     * and reports true.
     */
    public synchronized void startTimer1009()
    {
        app.service.dataHolder.scheduleOnce(1009, 3000L);
    }

    public synchronized void cancelTimer1009()
    {
        app.service.dataHolder.cancel(1009);
    }

    /**
     * 2 s timer whose end calls zeroOpmController.applyZeroOpm(false). A command 14 packet from
     * the primary device calls the same method with true.
     */
    public synchronized void startTimer1010()
    {
        app.service.dataHolder.scheduleOnce(1010, 2000L);
    }

    public synchronized void cancelTimer1010()
    {
        app.service.dataHolder.cancel(1010);
    }

    /**
     * 3 s timer whose end calls consentStep.confirm(false). A command 15 packet with at least one
     * byte calls confirm(true).
     */
    public synchronized void startTimer1011()
    {
        app.service.dataHolder.scheduleOnce(1011, 3000L);
    }

    public synchronized void cancelTimer1011()
    {
        app.service.dataHolder.cancel(1011);
    }

    /**
     * Waits 3 s for command 46. Expiry calls deviceRequest.finishWithTarget(false, -1).
     */
    public synchronized void startTimer1012()
    {
        app.service.dataHolder.scheduleOnce(1012, 3000L);
    }

    public synchronized void cancelTimer1012()
    {
        app.service.dataHolder.cancel(1012);
    }

    /**
     * Not synchronized as a whole. The old device is read under the monitor, disconnected outside
     * it, and the new device is installed under the monitor again, so the disconnect call does not
     * run while the lock is held. The demo device, recognised by its fixed address, is never
     * disconnected here.
     */
    public void setActiveDevice(HubDevice newDevice)
    {
        HubDevice oldDevice;
        synchronized (this)
        {
            oldDevice = device;
            // The label decoded from command -12 belongs to the old device, so it is cleared on
            // every switch, including a switch to null.
            sessionState.label = "";
        }

        if (oldDevice != null && !oldDevice.getName().equals("00:11:22:33:AA:BB"))
        {
            oldDevice.disconnect();
        }

        // While demo mode is on, the field keeps its previous value. Only the disconnect above and
        // the dispatch of 24 below take place.
        if (!AppUtils.demoMode)
        {
            synchronized (this)
            {
                device = newDevice;
                // Resetting lastFrame and lastTime records that no sample has yet arrived from the
                // newly installed device.
                lastFrame = -1;
                lastTime = -1;
                // Only a device in state 0 is told to connect. A device in any other state is
                // installed as it is.
                if (device != null && device.state == 0)
                {
                    device.connect();
                }
            }
        }

        app.dispatch(new int[] {24});
    }

    /**
     * Cancels the 15 s timer 1014 and zeroes session.currentWidth first, so a value from the
     * previous secondary device cannot linger. The rest follows setActiveDevice, without the demo
     * address and demo mode checks, and dispatches 28.
     */
    public void setSilentDevice(SilentDevice newDevice)
    {
        SilentDevice oldDevice;

        app.service.dataHolder.cancel(1014);

        session.currentWidth = 0;

        synchronized (this)
        {
            oldDevice = secondaryDevice;
        }

        if (oldDevice != null)
        {
            oldDevice.disconnect();
        }

        synchronized (this)
        {
            secondaryDevice = newDevice;
            if (secondaryDevice != null && secondaryDevice.state == 0)
            {
                secondaryDevice.connect();
            }
        }
        app.dispatch(new int[] {28});
    }

    // Creates a simulated device bound to the demo address
    public void connectDemoDevice()
    {
        SecureBluetoothLink link;
        try
        {
            // Builds a link to the fixed demo address on the default adapter. Any exception,
            // including a null adapter, leaves link null, and the HubDevice is still created with
            // that null link.
            link = new SecureBluetoothLink(new DisconnectingGattSocket(app.service,
                    BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:AA:BB")));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            link = null;
        }
        HubDevice demoDevice = new HubDevice(app, new DeviceAddress(AppUtils.DeviceModes.currentConfig, 101), link, this);
        synchronized (this)
        {
            device = demoDevice;
            lastFrame = -1;
            lastTime = -1;
            if (device != null)
            {
                // The state is set to 3 instead of calling connect. This makes
                // isConnectedToDevice3 and isAnyDeviceActive report the demo device as active.
                device.state = 3;
            }
        }
        app.dispatch(new int[] {24});
    }

    /**
     * These three methods only announce a request, with codes 2, 4 and 5; no state changes here.
     */
    public synchronized void requestStart()
    {
        app.dispatch(new int[] {2});
    }

    public synchronized void requestStop()
    {
        app.dispatch(new int[] {4});
    }

    public synchronized void requestReset()
    {
        app.dispatch(new int[] {5});
    }

    /**
     * Does nothing when no primary device is set. sendBytes behaves the same way.
     */
    public synchronized void sendByte(byte command)
    {
        if (device != null)
        {
            device.sendCommand(command);
        }
    }

    /**
     * Writes the command byte, then the values in reverse order as 4-byte floats, and sends the
     * whole buffer as the payload of command 35. Example: values [a, b, c] give a 13-byte payload
     * laid out as command, c, b, a.
     */
    public synchronized void sendFloatList(byte command, ArrayList<Double> values)
    {
        if (device != null)
        {
            byte[] payload = new byte[values.size() * 4 + 1];
            PacketBuffer buf = new PacketBuffer(payload);
            BinaryCodec.Writer.writeByte(buf, command);

            for (int i = values.size() - 1; i >= 0; i--)
            {
                BinaryCodec.Writer.writeFloat(buf, values.get(i).floatValue());
            }

            // Restarts the 3 s timer 1009 with sessionState.enabled set. Either the command 35
            // reply (in calibration mode) or the timer's end clears enabled later, reporting true
            // or false.
            device.sendCommand((byte) 35, payload);
            cancelTimer1009();
            sessionState.enabled = true;
            startTimer1009();
        }
    }

    public synchronized void sendBytes(byte command, byte[] data)
    {
        if (device != null)
        {
            device.sendCommand(command, data);
        }
    }

    /**
     * Scan callbacks only forward the Bluetooth device, with code 8 or 6. The signal argument of
     * onDeviceRssi is not passed on.
     */
    public synchronized void onDeviceFound(BluetoothDevice deviceref)
    {
        app.dispatch(deviceref, new int[] {8});
    }

    public synchronized void onDeviceRssi(BluetoothDevice deviceref, int signal)
    {
        app.dispatch(deviceref, new int[] {6});
    }

    /**
     * Passes the state change to whichever device is in state 1 and whose name equals the event's
     * address. The primary device is checked first, and at most one device receives the event.
     * Code 9 is dispatched in every case.
     */
    public synchronized void onDeviceSignal(BluetoothDevice deviceref, int previousState, int newState)
    {
        if (device != null && device.state == 1 && deviceref != null && deviceref.getAddress().equals(device.getName()))
        {
            device.onBluetoothEvent(deviceref, previousState, newState);
        }
        else if (secondaryDevice != null && secondaryDevice.state == 1 && deviceref != null && deviceref.getAddress().equals(secondaryDevice.getName()))
        {
            secondaryDevice.onBluetoothEvent(deviceref, previousState, newState);
        }

        app.dispatch(deviceref, new int[] {9});
    }

    /**
     * The int and byte-array arguments are wrapped in a DeviceMessage and dispatched with code 13.
     */
    public synchronized void onDeviceData(BluetoothDevice deviceref, int previousState, byte[] newState)
    {
        app.dispatch(new DeviceMessage(deviceref, previousState, newState), new int[] {13});
    }

    /**
     * Location updates and Play services connection results are forwarded unchanged, with codes 81
     * and 82.
     */
    public synchronized void onLocationChanged(Location location)
    {
        app.dispatch(location, new int[] {81});
    }

    public synchronized void onConnectionResult(ConnectionResult result)
    {
        app.dispatch(result, new int[] {82});
    }

    /**
     * True when either device is in state 1 or 3. Because connectDemoDevice sets state 3 directly,
     * the demo device counts as active.
     */
    public synchronized boolean isAnyDeviceActive()
    {
        return device != null && (device.state == 1 || device.state == 3) ||
                secondaryDevice != null && (secondaryDevice.state == 1 || secondaryDevice.state == 3);
    }

    /**
     * Requires both the location client's settingsOk flag and the preference; the preference is
     * read as true when it has never been stored.
     */
    public boolean useLocationSettings()
    {
        return app.service.locationClient.settingsOk &&
                app.service.preferences.getDefaultBoolean("pref_key_use_location_settings", true);
    }

    public synchronized void requestLocationUpdate()
    {
        app.dispatch(new int[] {78});
    }

    public synchronized void logError(String message)
    {
    }

    /**
     * Restarts the synthetic wave and the frame counter at 0, so the first 1002 tick produces
     * phases 1 to 3 and frame number 1.
     */
    private void resetCycle()
    {
        phase = 0;
        cycleStep = phase + 5;
        counter = 0;
        sampleIndex = 0;
    }

    public synchronized void startTimer1002()
    {
        resetCycle();
        // Unlike the other timers, this one uses schedule rather than scheduleOnce. Its interval
        // is the current device type's default value times ten, and each end arrives in onFinished
        // case 1002.
        app.service.dataHolder.schedule(1002, AppUtils.DeviceModes.getDefaultValue(AppUtils.DeviceModes.deviceType) * 10);
    }

    public synchronized void cancelTimer1002()
    {
        app.service.dataHolder.cancel(1002);
    }

    /**
     * A full wave is 150 steps. At three steps per 1002 tick, one simulated stroke spans 50 ticks.
     */
    private int nextPhase(int phaseValue)
    {
        return (phaseValue + 1) % 150;
    }

    /**
     * Maps the remainder mod 5 of its argument to 0.8, 0.85, 0.9, 0.95 or 1.0, computed as (r + 1)
     * / 5 × 0.25 + 0.75. Because it is fed the split's item count, successive simulated strokes
     * differ in size.
     */
    private float scaleFactor(int phaseValue)
    {
        return ((phaseValue % 5) + 1) / 5.0f * 0.5f / 2.0f + 0.75f;
    }

    /**
     * Produces a positive half sine for phases 0 to 74 and 0 for phases 75 to 149. It peaks at 55
     * on channel 0 and 85 on other channels, scaled by scaleFactor. Example: phase 37 with sign 4
     * gives round(1.0 × 55 × sin(2π·37/150)) = 55.
     */
    private short amplitudeWave(final int channel, final int phaseValue, int sampleSign)
    {
        if (phaseValue < 75)
        {
            return (short) Math.round(0 + scaleFactor(sampleSign) * ((channel == 0 ? 55 : 85) - 0) * (float) Math.sin(Math.PI * phaseValue * 2 / 150));
        }

        return 0;
    }

    /**
     * Wraps at 256, so 255 is followed by 0.
     */
    private int nextCounter(int counterValue)
    {
        return (counterValue + 1) % 256;
    }

    /**
     * Full-cycle rectified sine on a base of 185. Values run from 185 up to 185 plus the scaled
     * channel peak, with the highest values near phases 37 and 112.
     */
    private short absWave(final int channel, final int phaseValue, int sampleSign)
    {
        return (short) Math.round(185 + Math.abs(scaleFactor(sampleSign) * ((channel == 0 ? 55 : 85) - 0) * (float) Math.sin(Math.PI * phaseValue * 2 / 150)));
    }

    /**
     * Triangle ramp that rises for 75 phases and then falls back, starting at 509. The slope is 16
     * per phase on channel 0 and 18 on other channels. Example: channel 0 at phase 75 gives 16 ×
     * 75 + 509 = 1709; at phase 100 the folded phase is 50, giving 1309.
     */
    private short rampWave(final int channel, final int phaseValue)
    {
        return (short) Math.round((channel == 0 ? 24 : 27) * 100.0f / 150 * (phaseValue > 75 ? 150 - phaseValue : phaseValue) + 509);
    }

    /**
     * Sine of amplitude 100 around 509, so values run from 409 to 609. The channel argument does
     * not affect the result.
     */
    private short sineY(final int channel, final int phaseValue)
    {
        return (short) Math.round(509 + 1 * 100.0f * (float) Math.sin(Math.PI * phaseValue * 2 / 150));
    }

    /**
     * Same wave as sineY shifted forward by a third of a cycle (2π/3), so the two waves peak 50
     * phases apart.
     */
    private short cosineY(final int channel, final int phaseValue)
    {
        return (short) Math.round(509 + 1 * 100.0f * (float) Math.sin(Math.PI * phaseValue * 2 / 150 + (Math.PI * 2 / 3)));
    }

    /**
     * The result depends only on sampleSign. peakScale is 8 × ((s mod 10) / 2), ranging from 0 to
     * 32. The result is peakScale / 2 when s mod 20 is below 10, and 20 − peakScale otherwise.
     * Example: s = 7 gives peakScale 24 and returns 12; s = 17 also gives 24 but returns −4.
     */
    private short triangleWave(final int channel, final int phaseValue, int sampleSign)
    {
        short peakScale = (short) (4 * ((sampleSign % 10) / 2) * 2);

        return (short) (((sampleSign % 20) < 10) ? (peakScale / 2) : (20 - peakScale));
    }

    /**
     * Transfer callbacks are forwarded with codes 79 and 80 and change no other state.
     */
    public synchronized void onRequestAccepted(Transfer request)
    {
        app.dispatch(request, new int[] {79});
    }

    public synchronized void onRequestPending(Transfer request)
    {
        app.dispatch(request, new int[] {80});
    }

    /**
     * Boxes the flag so it can travel as the dispatch payload with code 3.
     */
    public synchronized void setReplayActive(boolean replayActive)
    {
        app.dispatch(Boolean.valueOf(replayActive), new int[] {3});
    }

    /**
     * Compares against the protocolVersion stored from command 18. Returns false when no primary
     * device is set.
     */
    public synchronized boolean isSignalAtLeast(int minSignal)
    {
        return device != null && device.protocolVersion >= minSignal;
    }

    /**
     * Releases both devices, runs and clears the callback, and adds flag 26 to the caller's set.
     * It runs while the monitor is held; setActiveDevice and setSilentDevice lock the same monitor
     * again, which Java's reentrant monitors allow.
     */
    private void stopReplay(IntBitSet dirtyFlags)
    {
        MiscUtils.accepts("DeviceReleased startReplay");
        setActiveDevice((HubDevice) null);
        setSilentDevice((SilentDevice) null);
        MiscUtils.accepts("DeviceReleased end");
        try
        {
            if (replayCallback != null)
            {
                replayCallback.run();
            }
        }
        catch (Exception ignored)
        {
        }
        finally
        {
            replayCallback = null;
        }
        dirtyFlags.add(26);

    }

    /**
     * force only decides whether timer 1001 is cancelled. The release itself still requires
     * examStarted and replayRequested to both be true.
     */
    public synchronized void finishReplay(boolean force, IntBitSet dirtyFlags)
    {
        if (force)
        {
            app.service.dataHolder.cancel(1001);
        }
        if (examStarted && replayRequested)
        {
            stopReplay(dirtyFlags);
        }
    }

    /**
     * Ticks do no work in this class; timer work happens in onFinished and onCancelled.
     */
    @Override
    public synchronized void onTick(int messageRef, int intervalTime)
    {

    }

    /**
     * Handles timers 1002, 1013 and 1100. Timer 1002 feeds synthetic samples to session.filter,
     * 1013 steps the lastSeq sweep, and 1100 sends the next signal-test sample.
     */
    @Override
    public synchronized void onFinished(int queueRef)
    {
        IntBitSet dirtyFlags = IntBitSet.createEmpty();
        Object notification = null;

        switch (queueRef)
        {
            case 1002:
                // generates synthetic samples while recording
                counter = nextCounter(counter);
                long timeNow = MiscUtils.nowMillis();
                // Samples are generated only while a primary device is set and the session is
                // recording. Otherwise only the counter advances and no flag is set.
                if (device != null && session.isRecording())
                {
                    switch (AppUtils.DeviceModes.typeCategory)
                    {
                        case 0:
                        {
                            // These casts assume device.profile and session.filter match
                            // typeCategory, with no instanceof check. The detector setup matches
                            // the packet path: an unset range takes angVelZero2, and a finished
                            // plateau becomes the auto zero and is then cleared. Unlike the packet
                            // path, the average is not saved to preferences here.
                            OarForceModel oarAux = (OarForceModel) device.profile;
                            PlateauStrokeDetector detector = (PlateauStrokeDetector) session.filter;

                            if (detector.isRangeUnset())
                            {
                                detector.setRange(oarAux.angVelZero2);
                            }
                            else if (!detector.isPlateauUnset())
                            {
                                oarAux.setAutoZero(detector.plateauAverage);
                                detector.clearPlateau();
                            }

                            // The split's item count seeds scaleFactor and triangleWave, so the
                            // simulated stroke changes shape as items are added to the split.
                            int widthAsSign = session.session.currentSplit.items.size();

                            // Three samples per tick, the same count a command 20 packet carries.
                            for (int i = 0; i < 3; i++)
                            {
                                phase = nextPhase(phase);

                                short velocity = amplitudeWave(0, phase, widthAsSign);
                                short force1 = (short) (triangleWave(0, phase, widthAsSign) + velocity);
                                short angvel2 = sineY(0, phase);

                                // The fourth argument is the wave offset by angVelZero2, so the
                                // simulated value moves around the calibrated zero.
                                detector.addSample(force1, angvel2, cosineY(0, phase), (short) (velocity + oarAux.angVelZero2),
                                        oarAux.forceAtStroke(force1), oarAux.clampedForce(angvel2), oarAux.autoZero);
                            }
                        }
                        break;
                        case 1:
                        {
                            // Feeds left-side samples only: force from amplitudeWave and distance
                            // from rampWave. The conversions get -1 as the second argument, where
                            // the packet path passes source.retries.
                            LeftRightForceModel model = (LeftRightForceModel) device.profile;
                            int widthAsSign = session.session.currentSplit.items.size();
                            for (int i = 0; i < 3; i++)
                            {
                                phase = nextPhase(phase);
                                short velocity = amplitudeWave(0, phase, widthAsSign);
                                short angvel2 = rampWave(0, phase);
                                ((FloatStrokeDetector) session.filter).addSample(velocity, angvel2, model.forceLeft(velocity, -1), model.distanceLeft(angvel2));
                            }
                        }
                        break;
                        case 2:
                        {
                            LeftRightForceModel angleModel = (LeftRightForceModel) device.profile;
                            int widthAsSign = session.session.currentSplit.items.size();
                            for (int i = 0; i < 3; i++)
                            {
                                phase = nextPhase(phase);
                                short velocity = amplitudeWave(0, phase, widthAsSign);
                                // For device type 1 the second channel runs half a cycle (75
                                // phases) apart from the first, so left and right alternate. Other
                                // device types keep both channels in phase.
                                int phaseValue = (AppUtils.DeviceModes.deviceType == 1) ? ((phase + 75) % 150) : phase;
                                short force2 = amplitudeWave(1, phaseValue, widthAsSign);
                                short angvel2 = rampWave(0, phase);
                                phaseValue = (AppUtils.DeviceModes.deviceType == 1) ? ((phase + 75) % 150) : phase;
                                short angvel3 = rampWave(1, phaseValue);

                                ((ContourTracker) session.filter).addFrame(
                                        velocity, force2, angvel2, angvel3,
                                        angleModel.forceLeft(velocity, -1), angleModel.forceRight(force2, -1),
                                        angleModel.distanceLeft(angvel2), angleModel.distanceRight(angvel3)
                                );
                            }
                        }
                        break;
                        case 3:
                        {
                            DirectionalForceModel oarAux = (DirectionalForceModel) device.profile;
                            int widthAsSign = session.session.currentSplit.items.size();
                            for (int i = 0; i < 3; i++)
                            {
                                phase = nextPhase(phase);

                                short velocity = absWave(0, phase, widthAsSign);
                                // evenInner flips every ten split items, moving the simulated
                                // force between the front input and the back input. Example: items
                                // 0 to 9 feed the front, items 10 to 19 feed the back.
                                boolean evenInner = ((widthAsSign / 10) % 2) == 0;
                                // The two boolean flags are true only at phase 0 and at phase 75
                                // respectively, so each is set once per 150-step cycle.
                                int angVel2sample = phase % 150;
                                boolean angVel3sample = ((phase + 75) % 150) == 0;

                                if (evenInner)
                                {
                                    ((VelocityStrokeDetector) session.filter).addSample(velocity, (short) 0, oarAux.forceFront(velocity), 0.0f, angVel2sample == 0, angVel3sample);
                                }
                                else
                                {
                                    ((VelocityStrokeDetector) session.filter).addSample((short) 0, velocity, 0.0f, oarAux.forceFront(velocity), angVel2sample == 0, angVel3sample);
                                }
                            }
                        }
                        break;
                        default:
                            break;
                    }
                    // The synthetic frame number is the wrapped counter and the time is the wall
                    // clock. Device packets use their own messageRef and errorCode instead.
                    lastFrame = counter;
                    lastTime = timeNow;
                    dirtyFlags.add(36);
                }
                break;
            case 1013:
                notification = readDeviceState(dirtyFlags);
                break;
            case 1100:
                signalTestLoader.sendNextSample();
                break;
            default:
                break;
        }

        // Exactly one dispatch per call, even when no flag was set. notification is non-null only
        // for 1013 when a primary device exists.
        app.dispatch(notification, dirtyFlags);
    }

    /**
     * Handles the ends of one-shot timers. Tap windows reset their counters, deadlines call their
     * handlers with false, and timer 1014 clears the secondary device's value. Everything is
     * reported in one dispatch at the end.
     */
    @Override
    public synchronized void onCancelled(int timerRef)
    {
        IntBitSet dirtyFlags = IntBitSet.createEmpty();
        Boolean notification = null;

        switch (timerRef)
        {
            case 1001:
                // The end of timer 1001 itself counts as the replay request. finishReplay is
                // called without force because this timer has already run out.
                replayRequested = true;
                finishReplay(false, dirtyFlags);
                break;
            case 1014:
                // When no new secondary-device value arrives within 15 s of the last one,
                // currentWidth is zeroed and flag 41 is set.
                session.currentWidth = 0;
                dirtyFlags.add(41);
                break;
            case 1005:
                timerCount1005 = 0;
                break;
            case 1006:
                timerCount1006 = 0;
                break;
            case 1007:
                timerCount1007 = 0;
                break;
            case 1008:
                timerCount1008 = 0;
                break;
            case 1009:
                // Because of this check, nothing is reported when enabled has already been
                // cleared.
                if (sessionState.enabled)
                {
                    sessionState.enabled = false;
                    dirtyFlags.set(93);
                    notification = new Boolean(false);
                }
                break;
            case 1010:
                zeroOpmController.applyZeroOpm(false);
                break;
            case 1011:
                consentStep.confirm(false);
                break;
            case 1012:
                deviceRequest.finishWithTarget(false, -1);
                break;
            default:
                break;
        }

        app.dispatch(notification, dirtyFlags);
    }

    /**
     * Moves lastSeq by 10 per call between 0 and 100, reversing at either end: from 0 it goes 10,
     * 20 … 100 and then back down. A value from command 15 that is not a multiple of 10, such as
     * 95, can overshoot to 105 before turning. Flag 37 is always set when a device exists, and
     * flag 38 only when isValidLevel accepts the new level.
     */
    public synchronized Object readDeviceState(IntBitSet dirtyFlags)
    {
        HubDevice result = null;
        if (device != null)
        {
            if (rising)
            {
                if (device.lastSeq < 100) device.lastSeq += 10;
                if (device.lastSeq >= 100) rising = false;
            }
            else
            {
                if (device.lastSeq > 0) device.lastSeq -= 10;
                if (device.lastSeq <= 0) rising = true;
            }
            dirtyFlags.add(37);
            result = device;
            if (AppUtils.DeviceEnvironment.isValidLevel(device.lastSeq))
            {
                dirtyFlags.add(38);
            }
        }

        return result;
    }

    @Override
    public synchronized void onWriteComplete(HubDevice source, Object packet)
    {
    }

    /**
     * Decodes packets from the primary device by command ID. In calibration mode it then runs a
     * second switch on the same packet, so command 20 can feed both the session and the
     * calibration track. Packets from the secondary device carry an 8- or 16-bit value. Any other
     * source still causes one dispatch, with empty flags.
     */
    @Override
    public synchronized void onPacket(HubDevice source, byte commandId, byte[] parameters, int messageRef, long errorCode)
    {
        IntBitSet dirtyFlags = IntBitSet.createEmpty();
        Object notification = null;

        if (source == device)
        {
            switch (commandId)
            {
                case 14:
                    // Calls applyZeroOpm(true), the counterpart of the false call made when timer
                    // 1010 runs out.
                    zeroOpmController.applyZeroOpm(true);
                    break;
                case 15:
                    if (parameters != null && parameters.length > 0)
                    {
                        // The first byte is taken as a signed Java byte, so values 0x80 to 0xFF
                        // become negative.
                        source.lastSeq = parameters[0];
                        consentStep.confirm(true);
                        dirtyFlags.add(37);
                        if (AppUtils.DeviceEnvironment.isValidLevel(source.lastSeq))
                        {
                            dirtyFlags.add(38);
                        }
                        notification = source;
                    }
                    break;
                case 16:
                    boolean forceCond;
                    switch (AppUtils.DeviceModes.typeCategory)
                    {
                        case 0:
                            // Layout of at least 14 bytes: two floats in bytes 0 to 7, three
                            // 10-bit zero values packed into bytes 8 to 11, two flag bits in the
                            // low bits of byte 11, and a little-endian 16-bit inboard in bytes 12
                            // and 13. Example: byte 12 = 0x2C and byte 13 = 0x01 give inboard 300.
                            if (parameters != null && parameters.length >= 14)
                            {
                                PacketBuffer buf = new PacketBuffer(parameters);
                                OarForceModel angleModel = (OarForceModel) device.profile;
                                angleModel.forceSlope = BinaryCodec.Reader.readFloat(buf);
                                angleModel.forceIntercept = BinaryCodec.Reader.readFloat(buf);
                                // Each 10-bit value straddles two bytes. Example: byte 8 = 0xFF
                                // and byte 9 = 0xC0 give (0xFF << 2) | (0xC0 >>> 6) = 1020 | 3 =
                                // 1023, the largest possible value.
                                angleModel.angVelZero0 = (short) (((parameters[8] & 0xFF) << 2) | (((parameters[9] & 0xFF) >>> 6)));
                                angleModel.angVelZero1 = (short) (((parameters[9] & 0x3F) << 4) | (((parameters[10] & 0xFF) >>> 4)));
                                angleModel.angVelZero2 = (short) (((parameters[10] & 0xF) << 6) | (((parameters[11] & 0xFF) >>> 2)));
                                // A clear bit gives true for oarLeftNotRight and oarType 1; a set
                                // bit gives false and oarType 2.
                                forceCond = (parameters[11] & 0x2) == 0;
                                angleModel.oarLeftNotRight = forceCond;
                                forceCond = (parameters[11] & 0x1) == 0;
                                angleModel.oarType = forceCond ? 1 : 2;
                                angleModel.inboard = ((parameters[13] & 0xFF) << 8) | (parameters[12] & 0xFF);
                                // The optional byte 14 is read only from devices reporting
                                // protocolVersion 17 or higher; otherwise the gain is 0.
                                angleModel.adcGain = (source.protocolVersion >= 17 && parameters.length > 14) ? parameters[14] : (byte) 0;
                                // The auto zero comes from the force_zero_opm preference saved by
                                // the live command 20 path. Integer.MIN_VALUE is passed when
                                // nothing has been stored.
                                angleModel.setAutoZero(app.service.preferences.getInt("force_zero_opm", Integer.MIN_VALUE));
                                dirtyFlags.add(96);
                            }
                            break;
                        case 1:
                        case 2:
                            // 18 bytes read in order by the PacketBuffer cursor: three floats, an
                            // unsigned short zero and a float distance coefficient for the left
                            // side. Command 17 fills the right side with the same layout.
                            if (parameters != null && parameters.length >= 18)
                            {
                                PacketBuffer buf = new PacketBuffer(parameters);
                                LeftRightForceModel lrForce1 = (LeftRightForceModel) device.profile;
                                lrForce1.forceAL = BinaryCodec.Reader.readFloat(buf);
                                lrForce1.forceBL = BinaryCodec.Reader.readFloat(buf);
                                lrForce1.forceCL = BinaryCodec.Reader.readFloat(buf);
                                lrForce1.zeroL = (short) BinaryCodec.Reader.readUnsignedShort(buf);
                                lrForce1.distCoefL = BinaryCodec.Reader.readFloat(buf);
                                dirtyFlags.add(96);
                            }
                            break;
                        case 3:
                            if (parameters != null && parameters.length >= 14)
                            {
                                PacketBuffer buf = new PacketBuffer(parameters);
                                DirectionalForceModel dirForce = (DirectionalForceModel) device.profile;
                                dirForce.forceAFront = BinaryCodec.Reader.readFloat(buf);
                                dirForce.forceBFront = BinaryCodec.Reader.readFloat(buf);
                                dirForce.forceCFront = BinaryCodec.Reader.readFloat(buf);
                                dirForce.zeroFront = (short) BinaryCodec.Reader.readUnsignedShort(buf);
                                if (parameters.length >= 18)
                                {
                                    dirForce.dragCoef = BinaryCodec.Reader.readFloat(buf);
                                }
                                dirForce.dragCoef = 0.17f;
                                dirtyFlags.add(96);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 17:
                    switch (AppUtils.DeviceModes.typeCategory)
                    {
                        case 1:
                        case 2:
                            if (parameters != null && parameters.length >= 18)
                            {
                                PacketBuffer rr = new PacketBuffer(parameters);
                                LeftRightForceModel lrForce2 = (LeftRightForceModel) device.profile;
                                lrForce2.forceAR = BinaryCodec.Reader.readFloat(rr);
                                lrForce2.forceBR = BinaryCodec.Reader.readFloat(rr);
                                lrForce2.forceCR = BinaryCodec.Reader.readFloat(rr);
                                lrForce2.zeroR = (short) BinaryCodec.Reader.readUnsignedShort(rr);
                                lrForce2.distCoefR = BinaryCodec.Reader.readFloat(rr);
                                dirtyFlags.add(96);
                            }
                            break;
                        case 3:
                            if (parameters != null && parameters.length >= 14)
                            {
                                PacketBuffer buf = new PacketBuffer(parameters);
                                DirectionalForceModel dirForce = (DirectionalForceModel) device.profile;
                                dirForce.forceABack = BinaryCodec.Reader.readFloat(buf);
                                dirForce.forceBBack = BinaryCodec.Reader.readFloat(buf);
                                dirForce.forceCBack = BinaryCodec.Reader.readFloat(buf);
                                dirForce.zeroBack = (short) BinaryCodec.Reader.readUnsignedShort(buf);
                                dirtyFlags.add(96);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 18:
                    // Stores the protocolVersion that gates byte 14 of command 16 and that
                    // isSignalAtLeast compares against.
                    device.protocolVersion = BinaryCodec.Reader.readCount(new PacketBuffer(parameters));
                    break;
                case 20:
                    // Only packets of exactly 18 bytes are decoded; any other length is dropped
                    // without a flag.
                    if (parameters != null && parameters.length == 18)
                    {
                        // && binds tighter than ||, so the status branch runs when not recording,
                        // or in demo mode with signal test mode other than 2. Example: recording
                        // in demo mode with signal test mode 2 reaches the sample branch; the same
                        // with mode 0 or 1 does not.
                        if (!session.isRecording() || AppUtils.demoMode && AppUtils.signalTestMode != 2)
                        {
                            int category = AppUtils.DeviceModes.typeCategory;
                            if (category == 0)
                            {
                                // Category 0 shows only the first 10-bit field of the third
                                // sample, from bytes 12 and 13. Categories 1 and 3 update nothing
                                // in this branch.
                                sessionState.phase = (short) (((parameters[12] & 0xFF) << 2) | ((parameters[13] & 0xFF) >>> 6));
                                dirtyFlags.add(119);
                            }
                            else if (category == 2)
                            {
                                // Category 2 takes all four 10-bit fields of the third 5-byte
                                // group, which spans bytes 10 to 14.
                                sessionState.phase = (short) (((parameters[10] & 0xFF) << 2) | ((parameters[11] & 0xFF) >>> 6));
                                sessionState.progress = (short) (((parameters[11] & 0x3F) << 4) | ((parameters[12] & 0xFF) >>> 4));
                                sessionState.errorCount = (short) (((parameters[12] & 0xF) << 6) | ((parameters[13] & 0xFF) >>> 2));
                                sessionState.sampleIndex = (short) (((parameters[13] & 0x3) << 8) | (parameters[14] & 0xFF));
                                dirtyFlags.add(119);
                            }
                        }
                        else
                        {
                            switch (AppUtils.DeviceModes.typeCategory)
                            {
                                case 0:
                                    // Unlike the 1002 path, each case checks the filter type with
                                    // instanceof, so a session built for another category drops
                                    // the packet without a flag.
                                    if (session.filter instanceof PlateauStrokeDetector)
                                    {
                                        OarForceModel oarAux = (OarForceModel) device.profile;
                                        PlateauStrokeDetector detector = (PlateauStrokeDetector) session.filter;
                                        if (detector.isRangeUnset())
                                        {
                                            detector.setRange(oarAux.angVelZero2);
                                        }
                                        else if (!detector.isPlateauUnset())
                                        {
                                            // The plateau average is saved as force_zero_opm so
                                            // that the next command 16 reply restores the same
                                            // auto zero.
                                            app.service.preferences.putInt("force_zero_opm", detector.plateauAverage);
                                            oarAux.setAutoZero(detector.plateauAverage);
                                            detector.clearPlateau();
                                        }
                                        // Three samples in 6-byte groups at offsets 0, 6 and 12.
                                        // Four 10-bit fields fill the first five bytes of each
                                        // group, and the sixth byte is not read here.
                                        for (int i = 0; i < 3; i++)
                                        {
                                            short force1 = (short) (((parameters[i * 6 + 0] & 0xFF) << 2) | (((parameters[i * 6 + 1] & 0xFF) >>> 6)));
                                            short angvel0 = (short) (((parameters[i * 6 + 1] & 0x3F) << 4) | (((parameters[i * 6 + 2] & 0xFF) >>> 4)));
                                            short angvel1 = (short) (((parameters[i * 6 + 2] & 0xF) << 6) | (((parameters[i * 6 + 3] & 0xFF) >>> 2)));
                                            short angvel2 = (short) (((parameters[i * 6 + 3] & 0x3) << 8) | ((parameters[i * 6 + 4] & 0xFF)));
                                            // The second angular field is mirrored and passed in
                                            // its place, so the detector receives the mirrored
                                            // value rather than the raw angvel1.
                                            short angvel3 = (short) (oarAux.mirrorAngle(angvel1));

                                            detector.addSample(force1, angvel0, angvel3, angvel2, oarAux.forceAtStroke(force1), oarAux.clampedForce(angvel0), oarAux.autoZero);

                                            // Signal test mode 1 also appends the raw values to
                                            // session.brush, cast to the series type that belongs
                                            // to this category.
                                            if (AppUtils.signalTestMode == 1)
                                            {
                                                ((ForceAngvelSeries) session.brush).force.add((float) force1);
                                                ((ForceAngvelSeries) session.brush).angVel0.add(angvel0);
                                                ((ForceAngvelSeries) session.brush).angVel1.add(angvel3);
                                                ((ForceAngvelSeries) session.brush).angVel2.add(angvel2);
                                            }
                                        }
                                        // Real packets record their own messageRef and errorCode
                                        // as the frame reference and time.
                                        lastFrame = messageRef;
                                        lastTime = errorCode;
                                        dirtyFlags.add(36);
                                    }
                                    break;
                                case 1:
                                    if (session.filter instanceof FloatStrokeDetector)
                                    {
                                        LeftRightForceModel model = (LeftRightForceModel) device.profile;
                                        // Each 5-byte group holds four 10-bit fields.
                                        // session.deviceSide picks the left pair (fields 0 and 1)
                                        // or the right pair (fields 2 and 3), and the other pair
                                        // in the packet is ignored.
                                        for (int i = 0; i < 3; i++)
                                        {
                                            if (session.deviceSide)
                                            {
                                                short velocity = (short) (((parameters[i * 5 + 0] & 0xFF) << 2) | (((parameters[i * 5 + 1] & 0xFF) >>> 6)));
                                                short angvel2 = (short) (((parameters[i * 5 + 1] & 0x3F) << 4) | (((parameters[i * 5 + 2] & 0xFF) >>> 4)));

                                                ((FloatStrokeDetector) session.filter).addSample(velocity, angvel2, model.forceLeft(velocity, source.retries), model.distanceLeft(angvel2));
                                                if (AppUtils.signalTestMode == 1)
                                                {
                                                    ((ForceDistSeries) session.brush).forces.add((float) velocity);
                                                    ((ForceDistSeries) session.brush).dists.add((float) angvel2);
                                                }
                                            }
                                            else
                                            {
                                                short angvel3 = (short) (((parameters[i * 5 + 2] & 0xF) << 6) | (((parameters[i * 5 + 3] & 0xFF) >>> 2)));
                                                short angvel4 = (short) (((parameters[i * 5 + 3] & 0x3) << 8) | ((parameters[i * 5 + 4] & 0xFF)));

                                                ((FloatStrokeDetector) session.filter).addSample(angvel3, angvel4, model.forceRight(angvel3, source.retries), model.distanceRight(angvel4));
                                                if (AppUtils.signalTestMode == 1)
                                                {
                                                    ((ForceDistSeries) session.brush).forces.add((float) angvel3);
                                                    ((ForceDistSeries) session.brush).dists.add((float) angvel4);
                                                }
                                            }
                                        }
                                        lastFrame = messageRef;
                                        lastTime = errorCode;
                                        dirtyFlags.add(36);
                                    }
                                    break;
                                case 2:
                                    if (session.filter instanceof ContourTracker)
                                    {
                                        LeftRightForceModel model = (LeftRightForceModel) device.profile;
                                        for (int i = 0; i < 3; i++)
                                        {
                                            // The fields go to addFrame in the order 0, 2, 1, 3.
                                            // Fields 0 and 2 pass through forceLeft and
                                            // forceRight, and fields 1 and 3 through distanceLeft
                                            // and distanceRight.
                                            short velocity = (short) (((parameters[i * 5 + 0] & 0xFF) << 2) | (((parameters[i * 5 + 1] & 0xFF) >>> 6)));
                                            short force2 = (short) (((parameters[i * 5 + 1] & 0x3F) << 4) | (((parameters[i * 5 + 2] & 0xFF) >>> 4)));
                                            short angvel4 = (short) (((parameters[i * 5 + 2] & 0xF) << 6) | (((parameters[i * 5 + 3] & 0xFF) >>> 2)));
                                            short angvel5 = (short) (((parameters[i * 5 + 3] & 0x3) << 8) | ((parameters[i * 5 + 4] & 0xFF)));

                                            ((ContourTracker) session.filter).addFrame(velocity, angvel4, force2, angvel5, model.forceLeft(velocity, source.retries), model.forceRight(angvel4, source.retries), model.distanceLeft(force2), model.distanceRight(angvel5));
                                            if (AppUtils.signalTestMode == 1)
                                            {
                                                ((ForceLRSeries) session.brush).forceLeft.add((float) velocity);
                                                ((ForceLRSeries) session.brush).forceRight.add((float) angvel4);
                                                ((ForceLRSeries) session.brush).distLeft.add((float) force2);
                                                ((ForceLRSeries) session.brush).distRight.add((float) angvel5);
                                            }
                                        }
                                        lastFrame = messageRef;
                                        lastTime = errorCode;
                                        dirtyFlags.add(36);
                                    }
                                    break;
                                case 3:
                                    if (session.filter instanceof VelocityStrokeDetector)
                                    {
                                        DirectionalForceModel oarAux = (DirectionalForceModel) device.profile;
                                        for (int i = 0; i < 3; i++)
                                        {
                                            short force1 = (short) (((parameters[i * 5 + 0] & 0xFF) << 2) | (((parameters[i * 5 + 1] & 0xFF) >>> 6)));
                                            short angvel0 = (short) (((parameters[i * 5 + 1] & 0x3F) << 4) | (((parameters[i * 5 + 2] & 0xFF) >>> 4)));
                                            short angvel1 = (short) (((parameters[i * 5 + 2] & 0xF) << 6) | (((parameters[i * 5 + 3] & 0xFF) >>> 2)));
                                            short timestamp = (short) (((parameters[i * 5 + 3] & 0x3) << 8) | ((parameters[i * 5 + 4] & 0xFF)));
                                            // Fields 1 and 3 are only tested for non-zero and
                                            // become the two event flags; fields 0 and 2 are the
                                            // front and back forces.
                                            boolean angVel0sample = angvel0 != 0;
                                            boolean angVel1sample = timestamp != 0;

                                            ((VelocityStrokeDetector) session.filter).addSample(force1, angvel1, oarAux.forceFront(force1), oarAux.forceBack(angvel1), angVel0sample, angVel1sample);
                                            if (AppUtils.signalTestMode == 1)
                                            {
                                                // The recorded index is the size of forceFront
                                                // before this sample is added, which is the position
                                                // the sample takes in that list.
                                                if (angVel0sample)
                                                {
                                                    ((ForceRrSeries) session.brush).rrLeft.add(((ForceRrSeries) session.brush).forceFront.size());
                                                }
                                                if (angVel1sample)
                                                {
                                                    ((ForceRrSeries) session.brush).rrRight.add(((ForceRrSeries) session.brush).forceFront.size());
                                                }
                                                ((ForceRrSeries) session.brush).forceFront.add((float) force1);
                                                ((ForceRrSeries) session.brush).forceBack.add((float) angvel1);
                                            }
                                        }
                                        lastFrame = messageRef;
                                        lastTime = errorCode;
                                        dirtyFlags.add(36);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    break;
                case 45:
                    if (parameters != null && parameters.length > 0)
                    {
                        // Commands 45 and 46 both store the first byte in device.retries, which
                        // the command 20 path passes to forceLeft and forceRight. Command 46 also
                        // passes it to finishWithTarget; timer 1012's end calls the same method
                        // with false and -1.
                        device.retries = parameters[0];
                        deviceRequest.finish(true);
                        dirtyFlags.add(87);
                    }
                    break;
                case 46:
                    if (parameters != null && parameters.length > 0)
                    {
                        device.retries = parameters[0];
                        deviceRequest.finishWithTarget(true, device.retries);
                        dirtyFlags.add(87);
                    }
                    break;
                default:
                    break;
            }

            // This second switch runs after the first one on the same packet, and only while
            // calibration mode is on.
            if (AppUtils.calibMode)
            {
                switch (commandId)
                {
                    case 20:
                        if (parameters != null && parameters.length == 18)
                        {
                            switch (AppUtils.DeviceModes.typeCategory)
                            {
                                case 0:
                                    // Uses the same 6-byte grouping as the first switch. After the
                                    // loop, the sessionState fields hold the four fields of the
                                    // last of the three samples.
                                    if (sessionState.session != null && sessionState.session.data instanceof TimedSampleTrack)
                                    {
                                        short sample2 = 0;
                                        short sample3 = 0;
                                        short sample4 = 0;
                                        short sample5 = 0;

                                        for (int i = 0; i < 3; i++)
                                        {
                                            sample2 = (short) (((parameters[i * 6 + 0] & 0xFF) << 2) | (((parameters[i * 6 + 1] & 0xFF) >>> 6)));
                                            sample3 = (short) (((parameters[i * 6 + 1] & 0x3F) << 4) | (((parameters[i * 6 + 2] & 0xFF) >>> 4)));
                                            sample4 = (short) (((parameters[i * 6 + 2] & 0xF) << 6) | (((parameters[i * 6 + 3] & 0xFF) >>> 2)));
                                            sample5 = (short) (((parameters[i * 6 + 3] & 0x3) << 8) | ((parameters[i * 6 + 4] & 0xFF)));

                                            ((TimedSampleTrack) sessionState.session.data).add(sample2, sample3, sample4, sample5, 0.0f, 0.0f, (short) 0);
                                        }

                                        sessionState.phase = sample2;
                                        sessionState.progress = sample3;
                                        sessionState.errorCount = sample4;
                                        sessionState.sampleIndex = sample5;

                                        lastFrame = messageRef;
                                        lastTime = errorCode;
                                        dirtyFlags.add(36);
                                    }

                                    break;

                                case 1:
                                    if (sessionState.session != null && sessionState.session.data instanceof ValueTrack)
                                    {
                                        short sample2 = 0;
                                        short sample3 = 0;

                                        for (int i = 0; i < 3; i++)
                                        {
                                            sample2 = (short) (((parameters[i * 5 + 0] & 0xFF) << 2) | (((parameters[i * 5 + 1] & 0xFF) >>> 6)));
                                            sample3 = (short) (((parameters[i * 5 + 1] & 0x3F) << 4) | (((parameters[i * 5 + 2] & 0xFF) >>> 4)));

                                            ((ValueTrack) sessionState.session.data).add(sample2, sample3, 0.0f, 0.0f);
                                        }

                                        sessionState.phase = sample2;
                                        sessionState.progress = sample3;

                                        lastFrame = messageRef;
                                        lastTime = errorCode;
                                        dirtyFlags.add(36);
                                    }

                                    break;

                                case 2:
                                    if (sessionState.session != null && sessionState.session.data instanceof RangeTrack)
                                    {
                                        short sample2 = 0;
                                        short sample3 = 0;
                                        short sample4 = 0;
                                        short sample5 = 0;

                                        // RangeTrack receives the fields in the order 0, 2, 1, 3,
                                        // matching the left/right pairing of the category 2 frame
                                        // above. sessionState keeps them in field order.
                                        for (int i = 0; i < 3; i++)
                                        {
                                            sample2 = (short) (((parameters[i * 5 + 0] & 0xFF) << 2) | (((parameters[i * 5 + 1] & 0xFF) >>> 6)));
                                            sample3 = (short) (((parameters[i * 5 + 1] & 0x3F) << 4) | (((parameters[i * 5 + 2] & 0xFF) >>> 4)));
                                            sample4 = (short) (((parameters[i * 5 + 2] & 0xF) << 6) | (((parameters[i * 5 + 3] & 0xFF) >>> 2)));
                                            sample5 = (short) (((parameters[i * 5 + 3] & 0x3) << 8) | ((parameters[i * 5 + 4] & 0xFF)));

                                            ((RangeTrack) sessionState.session.data).add(sample2, sample4, sample3, sample5, 0.0f, 0.0f, 0.0f, 0.0f);
                                        }

                                        sessionState.phase = sample2;
                                        sessionState.progress = sample3;
                                        sessionState.errorCount = sample4;
                                        sessionState.sampleIndex = sample5;

                                        lastFrame = messageRef;
                                        lastTime = errorCode;
                                        dirtyFlags.add(36);
                                    }

                                    break;

                                case 3:
                                    // The ring buffer stores only fields 0 and 2. Fields 1 and 3
                                    // reach sessionState only.
                                    if (sessionState.session != null && sessionState.session.data instanceof SampleRingBuffer)
                                    {
                                        short sample2 = 0;
                                        short sample3 = 0;
                                        short sample4 = 0;
                                        short sample5 = 0;

                                        for (int i = 0; i < 3; i++)
                                        {
                                            sample2 = (short) (((parameters[i * 5 + 0] & 0xFF) << 2) | (((parameters[i * 5 + 1] & 0xFF) >>> 6)));
                                            sample3 = (short) (((parameters[i * 5 + 1] & 0x3F) << 4) | (((parameters[i * 5 + 2] & 0xFF) >>> 4)));
                                            sample4 = (short) (((parameters[i * 5 + 2] & 0xF) << 6) | (((parameters[i * 5 + 3] & 0xFF) >>> 2)));
                                            sample5 = (short) (((parameters[i * 5 + 3] & 0x3) << 8) | ((parameters[i * 5 + 4] & 0xFF)));

                                            ((SampleRingBuffer) sessionState.session.data).push(sample2, sample4, 0.0f, 0.0f);
                                        }

                                        sessionState.phase = sample2;
                                        sessionState.progress = sample3;
                                        sessionState.errorCount = sample4;
                                        sessionState.sampleIndex = sample5;

                                        lastFrame = messageRef;
                                        lastTime = errorCode;
                                        dirtyFlags.add(36);
                                    }

                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 35:
                        // Reply to the command 35 sent by sendFloatList: it stops timer 1009 and
                        // reports true, the counterpart of the timer's false. With calibration
                        // mode off, this reply is not handled.
                        if (sessionState.enabled)
                        {
                            cancelTimer1009();
                            sessionState.enabled = false;
                            dirtyFlags.set(93);
                            notification = new Boolean(true);
                        }
                        break;
                    // commandId is a signed byte, so the negative cases match IDs 0x80 and above;
                    // for example, -12 is 0xF4.
                    case -12:
                        // The payload is read as ASCII and trimmed, which strips leading and
                        // trailing spaces and control characters such as NUL padding.
                        // setActiveDevice clears this label on every device switch.
                        sessionState.label = new String(parameters, Charset.forName("US-ASCII")).trim();

                        MiscUtils.accepts("CtrlerMain device config");
                        dirtyFlags.add(94);

                        break;
                    case -16:
                        // Four floats fill bytes 0 to 15, followed by a little-endian 16-bit
                        // timeout in bytes 16 and 17. Example: 0xE8 then 0x03 give 1000.
                        if (parameters != null && parameters.length >= 18)
                        {
                            PacketBuffer buf2 = new PacketBuffer(parameters);
                            sessionState.minValue = BinaryCodec.Reader.readFloat(buf2);
                            sessionState.maxValue = BinaryCodec.Reader.readFloat(buf2);
                            sessionState.offset = BinaryCodec.Reader.readFloat(buf2);
                            sessionState.scale = BinaryCodec.Reader.readFloat(buf2);
                            sessionState.timeoutMs = (parameters[17] & 0xFF) << 8 | (parameters[16] & 0xFF);

                            dirtyFlags.add(42);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        else if (source == secondaryDevice)
        {
            // Bit 0 of byte 0 selects the width of the value: clear means one unsigned byte at
            // index 1, set means a little-endian 16-bit value at indexes 1 and 2. Example: 00 48
            // gives 72, and 01 2C 01 gives 300. A set bit with only two bytes leaves stroke at -1
            // for isValidCadence to judge.
            if (parameters != null && parameters.length >= 2)
            {
                int stroke = -1;
                if ((parameters[0] & 0x1) == 0)
                {
                    stroke = parameters[1] & 0xFF;
                }
                else if (parameters.length >= 3)
                {
                    stroke = (parameters[1] & 0xFF) + ((parameters[2] & 0xFF) << 8);
                }

                if (AppUtils.DeviceEnvironment.isValidCadence((double) stroke))
                {
                    app.service.dataHolder.cancel(1014);
                    session.currentWidth = stroke;
                    session.lastStrokeTime = errorCode;

                    // While recording, the value is written to the last item of the current split,
                    // unless the tracker's strokeIndex has already reached that item's index.
                    if (session.session != null && session.session.currentSplit != null && session.isRecording())
                    {
                        int historyLength = session.session.currentSplit.items.size();
                        if (historyLength > 0)
                        {
                            int w = historyLength - 1;
                            if (session.tracker == null || session.tracker.strokeIndex < w)
                            {
                                session.session.currentSplit.get(w).heartRate = session.currentWidth;
                            }
                        }
                    }
                    // Re-arms the 15 s timeout after each accepted value; when it runs out,
                    // onCancelled zeroes currentWidth.
                    app.service.dataHolder.scheduleOnce(1014, 15000L);
                    dirtyFlags.add(41);
                }
            }
        }

        // One dispatch per packet, after both switches, carrying whatever flags and notification
        // they produced.
        app.dispatch(notification, dirtyFlags);
    }

    /**
     * For the primary device, state 2 ends replay with force, cancelling timer 1001; any other
     * state only goes to logError. The primary device's error sets flag 25 in the final dispatch.
     * The secondary device's error gets an immediate dispatch of 29 before that final dispatch.
     */
    @Override
    public synchronized void onError(HubDevice source)
    {
        IntBitSet dirtyFlags = IntBitSet.createEmpty();

        Object notification = null;

        if (device == source)
        {
            if (device.state == 2)
            {
                replayRequested = true;
                finishReplay(true, dirtyFlags);
            }
            else
            {
                logError("CtrlerMain.OnDeviceError");
            }

            dirtyFlags.add(25);
            notification = device;
        }
        else if (secondaryDevice == source)
        {
            app.dispatch(new int[] {29});
            notification = secondaryDevice;
        }

        app.dispatch(notification, dirtyFlags);
    }

    /**
     * On a new primary connection it sends command 15, and depending on the port and calibration
     * mode also commands 45 and -13; onPacket decodes their replies. The replay flags start over.
     * Sources that match neither device return without a dispatch.
     */
    @Override
    public synchronized void onConnected(HubDevice source)
    {
        WebaApp appAux;
        HubDevice deviceAux;
        int msgAux;
        if (device == source)
        {
            source.sendCommand((byte) 15);
            if (AppUtils.DeviceModes.defaultPort == 81)
            {
                source.sendCommand((byte) 45);
            }
            if (AppUtils.calibMode)
            {
                source.sendCommand((byte) -13);
            }
            examStarted = false;
            replayRequested = false;
            appAux = app;
            deviceAux = device;
            msgAux = 25;
        }
        else if (secondaryDevice == source)
        {
            appAux = app;
            deviceAux = secondaryDevice;
            msgAux = 29;
        }
        else return;
        appAux.dispatch(deviceAux, new int[] {msgAux});

    }

    /**
     * Uses the same codes as onConnected, 25 for the primary device and 29 for the secondary, and
     * dispatches the source itself. Other sources are ignored.
     */
    @Override
    public synchronized void onConnectFailed(HubDevice source)
    {
        WebaApp appAux;
        int msgAux;
        if (device == source)
        {
            appAux = app;
            msgAux = 25;
        }
        else if (secondaryDevice == source)
        {
            appAux = app;
            msgAux = 29;
        }
        else return;
        appAux.dispatch(source, new int[] {msgAux});
    }

    /**
     * Sets AppUtils.demoMode, not signalTestMode, and only when the value changes. The sequence
     * matches disableExamMode.
     */
    public synchronized void setSignalTestMode(boolean mode)
    {
        if (AppUtils.demoMode != mode)
        {
            AppUtils.demoMode = mode;
            applyExamMode();
            app.dispatch(new int[] {123});
        }
    }

    /**
     * typeCategory is recomputed before the port change, the data reload and session.initialize.
     * The sample paths switch on typeCategory and cast session.filter and device.profile according
     * to it.
     */
    public synchronized void setDeviceMode(int mode)
    {
        if (AppUtils.DeviceModes.deviceType != mode)
        {
            AppUtils.DeviceModes.deviceType = mode;
            AppUtils.DeviceModes.typeCategory = AppUtils.DeviceModes.getDeviceProductType(AppUtils.DeviceModes.deviceType);
            setDeviceType(AppUtils.DeviceModes.getPortForType(mode));
            app.service.preferences.putInt("device_type_mode", AppUtils.DeviceModes.deviceType);
            app.service.deviceManager.load(app.service.dataStore, AppUtils.DeviceModes.deviceType);
            session.initialize();
            app.dispatch(new int[] {125});
        }
    }

    /**
     * On a port change it drops the active device on a separate thread, stores the port, and looks
     * up the matching config by the port's byte value; connectDemoDevice later builds the demo
     * device from that config.
     */
    public synchronized void setDeviceType(int port)
    {
        if (AppUtils.DeviceModes.defaultPort != port)
        {
            Thread thread = new Thread()
            {
                @Override
                public void run()
                {
                    setActiveDevice((HubDevice) null);
                }
            };
            thread.start();
            AppUtils.DeviceModes.defaultPort = port;
            app.service.preferences.putInt("device_type", AppUtils.DeviceModes.defaultPort);
            AppUtils.DeviceModes.currentConfig = DeviceTypes.findById((byte) AppUtils.DeviceModes.defaultPort);
            // Switching to port 80 also turns calibration mode off.
            if (AppUtils.DeviceModes.defaultPort == 80)
            {
                disableCalibMode();
            }
            app.dispatch(new int[] {126});
        }
    }

    /**
     * The demo device is identified only by the fixed demo address, the same check setActiveDevice
     * uses to skip disconnecting it.
     */
    public synchronized boolean isDemoDevice()
    {
        return device != null && device.getName().equals("00:11:22:33:AA:BB");
    }

    /**
     * True only for a primary device in state 3, the state connectDemoDevice sets directly.
     */
    public synchronized boolean isConnectedToDevice3()
    {
        return device != null && device.state == 3;
    }

    /**
     * Registers the components that must hear dispatches from the start and that no screen
     * registers: the session recorder (frames, GPS, transfers), the workouts list, the reports and
     * the sync (its uploads' ends).
     */
    public synchronized void startListening()
    {
        session.register();
        deviceListController.register();
        reportsScreen.register();
        hardwareState.register();
    }


}
