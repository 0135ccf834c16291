/*
 * Uploads a firmware file through ActivityFirmwareUpload twice. The first upload goes to a server
 * that has been stopped, to check the error dialog, the re-enabled button and the form fields kept
 * for the next opening. The second goes to a running AppServer, after which a FirmwareCheck for
 * type 81 must return the version code and label that were entered.
 */
package com.bravolix.hub.firmware;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.bravolix.hub.AppRun;
import com.bravolix.hub.R;
import com.bravolix.hub.activities.ActivityFirmwareUpload;
import com.bravolix.hub.app.AppUtils;
import com.bravolix.hub.net.Transfer;
import com.bravolix.hub.net.requests.FirmwareCheck;
import com.bravolix.hub.standin.AppServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static com.bravolix.hub.AppRun.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** ActivityFirmwareUpload: file, device type and version sent as FirmwareUploadRequest; a check reads it back. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUploadTest {

    /** The server down: its error, the button back; the form reopens as left; then sent and checked. */
    @Test
    public void failedUploadThenUploadAndCheckForTheType() throws Exception {
        File dir = new File(AppUtils.DeviceEnvironment.getDocumentsPath());
        // mkdirs() returns false if the folder already exists, so this also asserts that the
        // documents folder starts absent.
        assertTrue(dir.mkdirs());
        // A one-line Intel HEX file holding only the end-of-file record; its content is not
        // inspected here.
        Files.write(new File(dir, "kayak_7.hex").toPath(), ":00000001FF\n".getBytes());
        AppServer server = AppServer.start();
        server.pointApp(AppRun.app());
        // The app keeps the address of the server stopped here, so the first upload cannot
        // connect.
        server.stop();

        Activity main = AppRun.start();
        Activity form = AppRun.open(new Intent(main, ActivityFirmwareUpload.class));
        ((Spinner) form.findViewById(R.id.spDevice)).setSelection(1);
        ((EditText) form.findViewById(R.id.etVersionNumber)).setText("7");
        ((EditText) form.findViewById(R.id.etVersionText)).setText("7.0 rc");
        form.findViewById(R.id.tvFirmwareFileDisplay).performClick();
        FirmwareRun.choose("kayak_7.hex");
        tap(form, "UPLOAD");
        assertTrue(AppRun.waitFor(() -> FirmwareRun.inDialog("The server could not be reached.") != null, 5000));
        // The button must be usable again after the failure, or the second upload could not be
        // tapped.
        assertTrue(form.findViewById(R.id.buUpload).isEnabled());
        form.finish();

        Activity again = AppRun.open(new Intent(main, ActivityFirmwareUpload.class));
        assertEquals(1, ((Spinner) again.findViewById(R.id.spDevice)).getSelectedItemPosition());
        assertEquals("7", ((EditText) again.findViewById(R.id.etVersionNumber)).getText().toString());
        assertEquals(new File(dir, "kayak_7.hex").getPath(), ((TextView) again.findViewById(R.id.tvFirmwareFileDisplay)).getText().toString());
        AppServer up = AppServer.start();
        // Only the server connection is pointed at the new server here, unlike the pointApp call
        // above.
        up.pointManager(AppRun.app().service.serverConnection);
        // The reopened form is not filled in again, so the label "7.0 rc" that the check reads
        // back must also have been kept from the first form.
        tap(again, "UPLOAD");
        assertTrue(AppRun.waitFor(() -> FirmwareRun.inDialog("Firmware version updated.") != null, 5000));

        Transfer check = AppRun.app().service.serverConnection.execute(new FirmwareCheck(AppRun.app(), 81), 5000);
        // A state of 3 or more is the same end-of-transfer threshold that FirmwareRun.requests
        // uses.
        assertTrue(AppRun.waitFor(() -> check.request.getState() >= 3, 5000));
        assertEquals(7, ((FirmwareCheck) check.request).code);
        assertEquals("7.0 rc", ((FirmwareCheck) check.request).label);
    }
}
