package com.bravolix.hub.firmware;

import android.app.Activity;
import android.content.Intent;

import com.bravolix.hub.AppRun;
import com.bravolix.hub.activities.ActivityBLEDFU;
import com.bravolix.hub.standin.BleDevices;
import com.bravolix.hub.standin.SensorHub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Set;

import static com.bravolix.hub.AppRun.tap;
import static com.bravolix.hub.firmware.FirmwareRun.waitShows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The BLE module's firmware (ActivityBLEDFU, DfuUpdater, DfuConnector): the bundled
 * BLE/BLE_firmware.hex sent to the saved hub's module found in DFU mode ("dfu_" + the last two
 * bytes of the hub's address), progress and the end on the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class BleModuleUpdateTest {
    SensorHub hub;

    @Before
    public void savedHub() {
        FirmwareRun.saveHub();
        hub = BleDevices.installHub(80, "OarPowerMeter12345", FirmwareRun.HUB, null);
    }

    /** The screen as the DFU notification opens it. */
    static Activity openScreen() {
        return AppRun.open(new Intent(AppRun.start(), ActivityBLEDFU.class));
    }

    @Test
    public void bundledFirmwareIsSentAndActivated() throws Exception {
        hub.enterBootloader();
        Activity screen = openScreen();
        Set<String> seen = FirmwareRun.texts();
        assertTrue(waitShows(screen, "Activation successful.", 15000, seen));
        assertTrue(seen.contains("Uploading…") && seen.contains("40%"));

        byte[] asset;
        try (InputStream in = AppRun.app().getAssets().open("BLE/BLE_firmware.hex")) {
            asset = new byte[in.available()];
            assertEquals(asset.length, in.read(asset));
        }
        assertArrayEquals(asset, Files.readAllBytes(new File(AppRun.app().getFilesDir(), "ble_module_firmware.hex").toPath()));
        assertArrayEquals(asset, hub.firmwareImage);
        tap(screen, "CONTINUE");
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    /** No module in DFU mode: the search times out, the failure dialog offers a retry that then works. */
    @Test
    public void noModuleFoundThenRetryFromTheDialog() throws Exception {
        Activity screen = openScreen();
        assertTrue(waitShows(screen, "Activation failed.", 10000));
        assertNull(hub.firmwareImage);
        assertTrue(FirmwareRun.inDialog("The firmware update failed. Try again?") != null);
        hub.enterBootloader();
        FirmwareRun.inDialog("Yes").performClick();
        assertTrue(waitShows(screen, "Activation successful.", 15000));
    }

    /** The failure declined in the dialog: the screen's Restart button starts the update again. */
    @Test
    public void restartButtonAfterAFailureUpdatesAgain() throws Exception {
        Activity screen = openScreen();
        assertTrue(waitShows(screen, "Activation failed.", 10000));
        FirmwareRun.inDialog("No").performClick();
        hub.enterBootloader();
        tap(screen, "Restart");
        assertFalse("Restart does not close the screen", screen.isFinishing());
        assertTrue(waitShows(screen, "Activation successful.", 15000));
    }
}
