/*
 * Covers the hub firmware update from the offer through reconnecting. Each test starts an
 * AppServer that the app points to and a hub at the saved address. It puts a newer version on the
 * server, through the upload screen or serverHolds, opens a connection-check screen, then follows
 * the offer and the progress texts and ends with finishesOk. The failure tests register
 * FirmwareRun listeners for end codes or finished requests before the step they watch. They change
 * the update policy, the network or the hub's power between taps of TRY AGAIN.
 */
package com.bravolix.hub.firmware;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;

import com.bravolix.hub.AppRun;
import com.bravolix.hub.R;
import com.bravolix.hub.activities.ActivityConnsCheck;
import com.bravolix.hub.activities.ActivityConnsCheckCalib;
import com.bravolix.hub.activities.ActivityFirmwareUpload;
import com.bravolix.hub.activities.ActivitySession;
import com.bravolix.hub.app.AppUtils;
import com.bravolix.hub.standin.AppServer;
import com.bravolix.hub.standin.BleDevices;
import com.bravolix.hub.standin.SensorHub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import static com.bravolix.hub.firmware.FirmwareRun.dm;
import static com.bravolix.hub.firmware.FirmwareRun.finishesOk;
import static com.bravolix.hub.firmware.FirmwareRun.openCheck;
import static com.bravolix.hub.firmware.FirmwareRun.serverHolds;
import static com.bravolix.hub.AppRun.tap;
import static com.bravolix.hub.firmware.FirmwareRun.waitShows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The hub's firmware (FirmwareUpdateController): the check after connecting, the download, command
 * 12, the bootloader at address + 1, DFU with its progress on the check screen, reconnecting; the
 * firmware a maintainer uploads through ActivityFirmwareUpload.
 */
@RunWith(RobolectricTestRunner.class)
public class HubUpdateTest {
    /**
     * Texts the check screen shows, matched with waitShows.
     */
    static final String OFFER = "A new firmware version is available", FAILED = "Failed to update the firmware.";
    /**
     * Three bytes are enough, since the tests only compare the image the hub received with exactly
     * these bytes.
     */
    static final byte[] IMAGE = {1, 2, 3};
    AppServer server;
    SensorHub hub;

    /**
     * Runs before each test, so every test starts with the server up and the hub at
     * FirmwareRun.HUB saved as the one to connect.
     */
    @Before
    public void savedHub() throws Exception {
        server = AppServer.start();
        server.pointApp(AppRun.app());
        FirmwareRun.saveHub();
        hub = BleDevices.installHub(80, "OarPowerMeter12345", FirmwareRun.HUB, null);
    }

    /** Uploaded through the upload screen; offered when the sensor page (settings) asks for the
     *  battery of a hub not connected; sent; the hub back with those bytes. */
    @Test
    public void uploadedFirmwareIsOfferedDownloadedAndSentToTheHub() throws Exception {
        // The hub reports 25 after the update, and the START at the end reads this back as
        // protocolVersion.
        hub.versionAfterUpdate = 25;
        File dir = new File(AppUtils.DeviceEnvironment.getDocumentsPath());
        // mkdirs() returns false if the folder exists, so the documents folder must not be there
        // yet.
        assertTrue(dir.mkdirs());
        File hex = new File(dir, "hub_25.hex");
        // An Intel HEX data record with the four bytes 01 02 03 04, then the end record. Its
        // checksum F2 is the two's complement of 04 + 01 + 02 + 03 + 04 = 0E. The hub receives the
        // file's bytes unchanged, text included, as the comparison below shows.
        Files.write(hex.toPath(), ":0400000001020304F2\n:00000001FF\n".getBytes());

        Activity main = AppRun.start();
        Activity upload = AppRun.open(new Intent(main, ActivityFirmwareUpload.class));
        ((EditText) upload.findViewById(R.id.etVersionNumber)).setText("25");
        ((EditText) upload.findViewById(R.id.etVersionText)).setText("25 beta");
        upload.findViewById(R.id.tvFirmwareFileDisplay).performClick();
        FirmwareRun.choose("hub_25.hex");
        tap(upload, "UPLOAD");
        assertTrue(AppRun.waitFor(() -> FirmwareRun.inDialog("Firmware version updated.") != null, 5000));
        upload.finish();

        AppRun.tapRow(main, "SETTINGS");
        Activity list = AppRun.follow(main);
        AppRun.tapRow(list, "OAR POWER METER");
        Activity page = AppRun.follow(list);
        AppRun.tapRow(page, "Battery");
        Activity check = AppRun.follow(page);
        assertTrue(check instanceof ActivityConnsCheck);
        assertTrue(waitShows(check, OFFER, 15000));
        // The offer carries the code and label stored by the upload, so the server round trip kept
        // both.
        assertEquals(25, dm().beltConnector.pendingCode);
        assertEquals("25 beta", dm().beltConnector.pendingName);
        tap(check, "UPDATE");
        Set<String> seen = FirmwareRun.texts();
        // Texts shown while waiting are collected, because the downloading and scanning stages
        // pass before 40% is reached and are checked afterwards.
        assertTrue(waitShows(check, "Updating firmware of 12345: 40%", 15000, seen));
        finishesOk(check, 30000);

        assertTrue(seen.contains("Updating firmware: downloading…"));
        assertTrue(seen.contains("Updating firmware: scanning…"));
        assertArrayEquals(Files.readAllBytes(hex.toPath()), hub.firmwareImage);
        // Exactly one command 12 goes to the hub for the one update.
        assertEquals(1, (int) hub.commands().stream().filter(c -> c == 12).count());
        assertTrue(hub.isConnected());

        // the next START: the app holds the hub's new version and goes to the session, no offer
        AppRun.back(check, page);
        // The screens opened on the way are finished in reverse order, each one before AppRun.back
        // returns to the screen below it.
        page.finish();
        AppRun.back(page, list);
        list.finish();
        AppRun.back(list, main);
        // Granted as the session tests do before START.
        shadowOf(AppRun.app()).grantPermissions("android.permission.ACCESS_FINE_LOCATION",
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        AppRun.tile(main, R.string.START);
        Activity session = AppRun.follow(main);
        assertTrue(session instanceof ActivitySession);
        // No further screen started, so no connection check with an offer stood between START and
        // the session.
        assertNull(shadowOf(session).peekNextStartedActivity());
        // The version the hub reported after the update is the one the manager's device now holds.
        assertEquals(25, dm().device.protocolVersion);
    }

    /** The connection for calibration (ConnectController) offers and sends it the same way. */
    @Test
    public void calibrationConnectOffersAndSendsTheUpdate() throws Exception {
        // The server's version is one above the hub's, so the hub counts as outdated.
        serverHolds(server.port, 80, hub.version + 1, IMAGE);
        // Opened directly, without the settings pages, with the user message flag that makes the
        // screen wait for CONTINUE.
        Activity check = AppRun.open(new Intent(AppRun.start(), ActivityConnsCheckCalib.class).putExtra("show_user_msg", true));
        assertTrue(waitShows(check, "press CONTINUE", 5000));
        tap(check, "CONTINUE");
        assertTrue(waitShows(check, "OarPowerMeter12345", 12000));
        AppRun.tapRow(check, "OarPowerMeter12345");
        // The offer appears after the hub is picked from the list and connected.
        assertTrue(waitShows(check, OFFER, 15000));
        tap(check, "UPDATE");
        assertTrue(waitShows(check, "Updating firmware of 12345: 60%", 15000));
        finishesOk(check, 30000);
        assertArrayEquals(IMAGE, hub.firmwareImage);
        assertTrue(hub.isConnected());
    }

    /** Policy 2 (never): newer firmware on the server, nothing is asked; then policy 0 and another hub
     *  not older than the server's: asked, nothing offered. */
    @Test
    public void policyNeverOrNoNewerVersionConnectsWithoutUpdating() throws Exception {
        // Newer firmware is on the server, so only the policy can keep the check from being made.
        serverHolds(server.port, 80, hub.version + 1, IMAGE);
        FirmwareRun.prefs("firmware_update_control", 2);
        // Registered before the first screen opens, so every finished request in the rest of the
        // test is recorded.
        List<String> requests = FirmwareRun.requests();
        AppRun.start();
        finishesOk(openCheck(), 15000);
        assertTrue(hub.isConnected());
        // An empty list shows that no FirmwareCheck went out under policy 2.
        assertEquals(Arrays.asList(), requests);

        SensorHub other = otherHub();
        // The other hub's version equals the server's hub.version + 1, so it is not older and
        // nothing is offered.
        other.version = hub.version + 1;
        // Set through the service's own preferences this time, so the running service sees policy
        // 0 for the second check.
        AppRun.app().service.preferences.putInt("firmware_update_control", 0);
        finishesOk(openCheck(), 20000);
        assertTrue(other.isConnected());
        // Exactly one request was made: the check, with no download after it.
        assertEquals(Arrays.asList("FirmwareCheck"), requests);
        assertTrue(dm().device.versionOk);
        assertFalse(hub.commands().contains(12) || other.commands().contains(12));
    }

    /** The server gone at the check: the hub connects all the same; at the download: code 6; a
     *  server that never answers: code 5. */
    @Test
    public void serverUnreachable() throws Exception {
        // The server is stopped before the check, so the firmware check fails while the hub must
        // still connect.
        server.stop();
        AppRun.start();
        finishesOk(openCheck(), 15000);
        assertTrue(hub.isConnected());

        AppServer again = AppServer.start();
        again.pointManager(AppRun.app().service.serverConnection);
        SensorHub other = otherHub();
        // One version above the other hub, so the next check offers an update.
        serverHolds(again.port, 80, other.version + 1, IMAGE);
        List<Integer> codes = FirmwareRun.endCodes();
        Activity check = openCheck();
        assertTrue(waitShows(check, OFFER, 20000));
        // Stopped after the offer, so the download at UPDATE fails and ends with code 6.
        again.stop();
        tap(check, "UPDATE");
        assertTrue(waitShows(check, FAILED, 15000));

        // Saved to be put back in finally, since connectTimeout is static and would otherwise
        // carry over to later tests.
        int timeout = AppUtils.ServerConfig.connectTimeout;
        // Bound on loopback with a backlog of 5 and never accepted from, so a connection can be
        // queued but no answer ever comes; this try ends with code 5.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            AppRun.app().service.serverConnection.setPort(silent.getLocalPort());
            // Half a second keeps the failing try well inside the 15-second wait.
            AppUtils.ServerConfig.connectTimeout = 500;
            tap(check, "TRY AGAIN");
            assertTrue(AppRun.waitFor(() -> codes.size() == 2, 15000));
        } finally {
            AppUtils.ServerConfig.connectTimeout = timeout;
        }
        assertTrue(waitShows(check, FAILED, 5000));
        // The download failure comes first, then the server that never answered.
        assertEquals(Arrays.asList(6, 5), codes);
        assertFalse(other.commands().contains(12));
    }

    /** Policy 1 updates without asking; the hub gone from its bootloader: the DFU error's text is shown. */
    @Test
    public void dfuErrorIsShownWithItsText() throws Exception {
        // Newer firmware with policy 1, so the update starts without an offer.
        serverHolds(server.port, 80, hub.version + 1, IMAGE);
        FirmwareRun.prefs("firmware_update_control", 1);
        List<Integer> codes = FirmwareRun.endCodes();
        AppRun.start();
        Activity check = openCheck();
        Set<String> seen = FirmwareRun.texts();
        // Polled without runServices; the hub is powered off only once the controller has reached
        // state 7.
        assertTrue(AppRun.waitFor(() -> {
            seen.addAll(AppRun.visibleTexts(check));
            return dm().firmwareController.state == 7;
        }, 20000));
        // Powered off at that point, so the DFU step cannot find the device and its error text is
        // shown.
        hub.powerOff();
        assertTrue(waitShows(check, "Failed to update the firmware: DFU DEVICE NOT FOUND 0", 10000, seen));
        assertFalse(seen.toString().contains(OFFER));
        // One end code, 9, for the DFU failure.
        assertEquals(Arrays.asList(9), codes);
        assertNull(hub.firmwareImage);
    }

    /** Offline at UPDATE: code 4; the bootloader never shows: code 7; the hub gone: code 2. */
    @Test
    public void offlineBootloaderMissingAndHubGoneEndTheUpdate() throws Exception {
        serverHolds(server.port, 80, hub.version + 1, IMAGE);
        List<Integer> codes = FirmwareRun.endCodes();
        AppRun.start();
        Activity check = openCheck();
        assertTrue(waitShows(check, OFFER, 15000));
        ConnectivityManager cm = (ConnectivityManager) AppRun.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, UPDATE fails at once with code 4.
        shadowOf(cm).setActiveNetworkInfo(null);
        tap(check, "UPDATE");
        assertTrue(waitShows(check, FAILED, 5000));

        // The network is put back so that the second try gets past the download.
        shadowOf(cm).setActiveNetworkInfo(network);
        tap(check, "TRY AGAIN");
        // The hub goes off as it restarts into its bootloader; scans are heard only while the
        // main looper runs, which it does not here.
        long end = System.currentTimeMillis() + 10000;
        while (!hub.commands().contains(12) && System.currentTimeMillis() < end)
            Thread.sleep(1);
        // Off before the bootloader can be seen, so this try ends with code 7.
        hub.powerOff();
        assertTrue(AppRun.waitFor(() -> codes.size() == 2, 20000));
        assertTrue(waitShows(check, FAILED, 5000));

        // The hub stays off, so this try ends with code 2.
        tap(check, "TRY AGAIN");
        assertTrue(AppRun.waitFor(() -> codes.size() == 3, 5000));
        assertTrue(waitShows(check, FAILED, 5000));
        assertEquals(Arrays.asList(4, 7, 2), codes);
    }

    /** A second hub, saved as the one to connect. */
    static SensorHub otherHub() {
        // Overwrites the saved hub, so later checks connect to this one and not to the hub from
        // the setup.
        FirmwareRun.prefs("curr_sensor_bt_name_opm", "OarPowerMeter5678");
        FirmwareRun.prefs("curr_sensor_bt_address_opm", "C0:FF:EE:00:56:78");
        return BleDevices.installHub(80, "OarPowerMeter5678", "C0:FF:EE:00:56:78", null);
    }
}
