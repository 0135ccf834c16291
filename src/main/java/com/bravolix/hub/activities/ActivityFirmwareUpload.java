/*
 * Builds a form that sends a firmware file with its device type, numeric version and version text
 * as a FirmwareUploadRequest. Each field writes to the service preferences on every change and
 * reads them back on creation, so the values outlive the screen. The upload button reads the
 * chosen file and starts a transfer, then disables itself. handleEvent enables the button again
 * when that same transfer's request ends, and on a success whose result is 1 it shows a
 * confirmation dialog.
 */
package com.bravolix.hub.activities;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bravolix.hub.R;
import com.bravolix.hub.activities.base.BaseActivity3;
import com.bravolix.hub.activities.base.RetainedFragment;
import com.bravolix.hub.app.AppUtils;
import com.bravolix.hub.net.requests.FirmwareUploadRequest;
import com.bravolix.hub.dialogs.FileChooserDialog;
import com.bravolix.hub.net.Request;
import com.bravolix.hub.util.IntBitSet;
import com.bravolix.hub.util.MiscUtils;
import com.bravolix.hub.views.EditTextWCaption;

import java.io.File;

public class ActivityFirmwareUpload extends BaseActivity3 {

    /**
     * Adds no members, and it exists so getState can cast the retained state to a type owned by
     * this screen.
     */
    public static class FirmwareUploadState extends BaseActivity3.BaseAuthState {
    }

    protected FirmwareUploadState firmwareUploadState;

    /**
     * Each setter writes straight to preferences, so there is no unsaved form state to lose.
     */
    public void setDeviceType(int type) { app.service.preferences.putInt("firmware_upload_device_type", type); }
    public void setVersion(int version) {
        app.service.preferences.putInt("firmware_upload_version", version);
    }
    public void setVersionText(String text) {
        app.service.preferences.putString("firmware_upload_version_text", text);
    }
    public void setFilePath(String path) {
        app.service.preferences.putString("firmware_upload_file", path);
    }

    /**
     * The getters' defaults are device type 80, version 0, and an empty version text and file
     * path.
     */
    public int getDeviceType() { return app.service.preferences.getInt("firmware_upload_device_type", 80); }
    public int getVersion() {
        return app.service.preferences.getInt("firmware_upload_version", 0);
    }
    public String getVersionText() {
        return app.service.preferences.getString("firmware_upload_version_text", "");
    }
    public String getFilePath() {
        return app.service.preferences.getString("firmware_upload_file", "");
    }

    @Override
    public void handleEvent(IntBitSet evt, Object args) {

        super.handleEvent(evt, args);

        // network event
        if (evt.contains(79) && args != null) {

            // The check is by identity, so network events for any other transfer are ignored.
            if (firmwareUploadState.transfer == args) {

                // Any request state at or above Request.SUCCEEDED enables the button again, and
                // the dialog needs exactly SUCCEEDED plus a result of 1.
                if (firmwareUploadState.transfer.request.getState() >= Request.SUCCEEDED) {

                    Button buActivate = (Button) findViewById(R.id.buUpload);
                    if (buActivate != null)
                        buActivate.setEnabled(true);

                    if (firmwareUploadState.transfer.request.getState() == Request.SUCCEEDED && ((FirmwareUploadRequest) firmwareUploadState.transfer.request).result == 1)
                        setDialogId(R.string.FirmwareVersionUpdated);
                }
            }
        }
    }

    @Override
    protected RetainedFragment createState() {
        return new FirmwareUploadState();
    }

    @Override
    protected RetainedFragment getState() {
        firmwareUploadState = (FirmwareUploadState) super.getState();
        return firmwareUploadState;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firmware_upload);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        Spinner spDevice = (Spinner) findViewById(R.id.spDevice);
        if (spDevice != null) {

            ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, R.layout.list_item_file_chooser);

            adapter.add(getResources().getString(R.string.OPM));
            adapter.add("right - izbaciti");

            spDevice.setAdapter(adapter);
            // The stored type is offset by 80, so 80 selects position 0 and 81 selects position 1.
            spDevice.setSelection(getDeviceType() - 80);

            spDevice.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // This is the reverse of the offset above: position 1 is stored as 81.
                    setDeviceType(position + 80);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) { }
            });
        }

        final EditTextWCaption versionInput = (EditTextWCaption) findViewById(R.id.etVersionNumber);
        if (versionInput != null) {
            versionInput.setText(String.valueOf(getVersion()));
            versionInput.setTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable s) {

                    // Empty text, non-numeric text or a number beyond int range such as
                    // 99999999999 makes parseInt throw, and 0 is stored.
                    int version = 0;
                    try {
                        version = Integer.parseInt(versionInput.getText().toString());
                    } catch (Exception e) {
                    }
                    setVersion(version);
                }
            });
        }

        final EditTextWCaption versionTextInput = (EditTextWCaption) findViewById(R.id.etVersionText);
        if (versionTextInput != null) {
            versionTextInput.setText(getVersionText());
            versionTextInput.setTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) { }

                @Override
                public void afterTextChanged(Editable s) {
                    // Every edit is saved at once, including a field left empty, which stores an
                    // empty string.
                    setVersionText(versionTextInput.getText().toString());
                }
            });
        }

        final TextView fileDisplay = (TextView) findViewById(R.id.tvFirmwareFileDisplay);
        if (fileDisplay != null) {

            fileDisplay.setText(getFilePath());
            fileDisplay.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // The dialog opens in the folder last chosen, or in the documents path if no
                    // folder was saved yet, and lists only files matching the hex filter.
                    FileChooserDialog fileDialog = new FileChooserDialog(activity, R.string.SelectFirmwareFile,
                        new File(app.service.preferences.getString("firmware_upload_dir", AppUtils.DeviceEnvironment.getDocumentsPath())));

                    fileDialog.setFilter("hex");
                    // set listener
                    fileDialog.setListener(new FileChooserDialog.FileSelectedListener() {

                        @Override
                        public void onFileSelected(File file) {

                            // Saves the parent folder so the next chooser opens there.
                            app.service.preferences.putString("firmware_upload_dir", file.getParent());

                            String filePath = file.getPath();
                            fileDisplay.setText(filePath);
                            setFilePath(filePath);
                        }
                    });
                    // show dialog
                    fileDialog.show();
                }
            });
        }

        // Declared final so the click listener can disable this same button.
        final Button buUpload = (Button) findViewById(R.id.buUpload);
        if (buUpload != null) {

            buUpload.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // read firmware upload binary...
                    byte[] firmwareBytes = null;
                    // A read error is logged and shown, and leaves firmwareBytes null. An empty path or an
                    // empty file sends nothing.
                    if (!TextUtils.isEmpty(getFilePath())) {

                        try {
                            firmwareBytes = MiscUtils.readFileBytes(getFilePath());
                        } catch (Exception e) {

                            e.printStackTrace();
                            Toast.makeText(activity, e.toString(), Toast.LENGTH_LONG).show();
                        }
                    }

                    // No request is made for a missing path, a failed read or a zero-length file.
                    if (firmwareBytes != null && firmwareBytes.length > 0) {

                        // All four values are read from preferences at click time, so the latest
                        // edits are sent.
                        FirmwareUploadRequest request = new FirmwareUploadRequest(activity, getDeviceType(), getVersion(), getVersionText(), firmwareBytes);
                        // The button is disabled only when createTransfer returns a task. handleEvent
                        // enables it again at step 3 or later.
                        if (createTransfer(request, 12000, 0) != null) {

                            buUpload.setEnabled(false);
                        }
                    }
                }
            });
        }
    }
}
