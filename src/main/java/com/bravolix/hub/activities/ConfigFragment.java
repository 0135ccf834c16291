/*
 * Shows the connected device's configuration text and a set of calibration figures from the shared
 * session state. It lets the user fetch, edit, export, import and program that text, restart the
 * device and press four function keys. Device actions go through
 * `eventListener.device.sendCommand` with negative command codes and do nothing while no device is
 * connected. Events 94 and 42 refresh the text and the figures. `refresh` clicks `refreshButton`,
 * so it may only run after `onCreateView` has bound the views, which is why `onCreateView` calls
 * it last.
 */
package com.bravolix.hub.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bravolix.hub.R;
import com.bravolix.hub.app.AppUtils;
import com.bravolix.hub.dialog.MessageDialog;
import com.bravolix.hub.dialogs.FileChooserDialog;
import com.bravolix.hub.util.IntBitSet;
import com.bravolix.hub.util.MiscUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;

public class ConfigFragment extends BaseCalibFragment {
    EditText configText;
    Button refreshButton;
    Button exportButton;
    Button importButton;
    Button restartButton;
    Button programButton;

    TextView signalView;
    TextView value0View;
    TextView value1View;
    TextView value2View;
    TextView value3View;
    TextView value4View;

    Button f0Button;
    Button f1Button;
    Button f2Button;
    Button f3Button;

    // create

    public static ConfigFragment create() {
        return new ConfigFragment();
    }

    @Override
    public void refresh() {
        // Shows the cached label and figures at once, then asks the device for fresh data through
        // the Refresh button's command.
        updateConfig();
        updateCalibrationValues();

        refreshButton.performClick();
    }

    @Override
    public void onEvent(IntBitSet events, Object args) {
        super.onEvent(events, args);

        // Event 94 replaces the field with the session label, which discards any edits not yet
        // programmed.
        if (events.contains(94)) {
            updateConfig();
        }

        if (events.contains(42)) {
            updateCalibrationValues();
        }
    }

    @Override
    public void updateConfig() {
        MiscUtils.accepts("FragmentCalibConfig updateDeviceConfig");
        // After a Program press, the label holds the text that was sent, so this shows it again.
        configText.setText(activity.app.service.eventListener.sessionState.label);
    }

    public void updateCalibrationValues() {
        // `String.format` uses the default locale, so the decimal separator follows the phone's
        // language settings. The timeout is shown as a whole number.
        value0View.setText(String.format("%.2f", activity.app.service.eventListener.sessionState.minValue));
        value1View.setText(String.format("%.2f", activity.app.service.eventListener.sessionState.maxValue));
        value2View.setText(String.format("%.2f", activity.app.service.eventListener.sessionState.offset));
        value3View.setText(String.format("%.2f", activity.app.service.eventListener.sessionState.scale));
        value4View.setText(String.valueOf(activity.app.service.eventListener.sessionState.timeoutMs));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_calib_config, container, false);

        configText = (EditText)view.findViewById(R.id.etConfig);
        refreshButton = (Button)view.findViewById(R.id.buRefresh);
        exportButton = (Button)view.findViewById(R.id.buToFile);
        importButton = (Button)view.findViewById(R.id.buFromFile);
        restartButton = (Button)view.findViewById(R.id.buRestart);
        programButton = (Button)view.findViewById(R.id.buProgram);

        signalView = (TextView)view.findViewById(R.id.tvSignal);
        value0View = (TextView)view.findViewById(R.id.tvValue0);
        value1View = (TextView)view.findViewById(R.id.tvValue1);
        value2View = (TextView)view.findViewById(R.id.tvValue2);
        value3View = (TextView)view.findViewById(R.id.tvValue3);
        value4View = (TextView)view.findViewById(R.id.tvValue4);

        f0Button = (Button)view.findViewById(R.id.buF0);
        f1Button = (Button)view.findViewById(R.id.buF1);
        f2Button = (Button)view.findViewById(R.id.buF2);
        f3Button = (Button)view.findViewById(R.id.buF3);

        configText.setTypeface(activity.typeface);
        refreshButton.setTypeface(activity.typeface);
        exportButton.setTypeface(activity.typeface);
        importButton.setTypeface(activity.typeface);
        restartButton.setTypeface(activity.typeface);
        programButton.setTypeface(activity.typeface);

        signalView.setTypeface(activity.typeface);
        value0View.setTypeface(activity.typeface);
        value1View.setTypeface(activity.typeface);
        value2View.setTypeface(activity.typeface);
        value3View.setTypeface(activity.typeface);
        value4View.setTypeface(activity.typeface);

        f0Button.setTypeface(activity.typeface);
        f1Button.setTypeface(activity.typeface);
        f2Button.setTypeface(activity.typeface);
        f3Button.setTypeface(activity.typeface);

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity.app.service.eventListener.device != null) {
                    // Asks the device for its configuration. Nothing is sent while no device is
                    // connected.
                    activity.app.service.eventListener.device.sendCommand((byte) -13);
                }
            }
        });

        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The file name is built from the stored sensor name, lower-cased with the
                    // default locale.
                    File file = new File(AppUtils.DeviceEnvironment.getDocumentsPath(), String.format("config_%s.txt", activity.app.service.preferences.getString(AppUtils.DeviceModes.getSensorBtNameKey(), "").toLowerCase()));
                    file.getParentFile().mkdirs(); // the folder may not exist yet on a new phone

                    // The text is trimmed and encoded as US-ASCII. A confirmation with the path
                    // appears only when `writeText` returns true; a false result shows nothing.
                    if (MiscUtils.writeText(activity.app, file, configText.getText().toString().trim().getBytes("US-ASCII"))) {
                        new MessageDialog(activity, getResources().getString(R.string.ExportedTo) + "\n" + file.getPath());
                    }
                } catch (UnsupportedEncodingException ex) {
                    // This catch must come before the general `Exception` catch, because Java
                    // rejects a subclass catch placed after its superclass.
                    activity.setDialogId(R.string.ConfigUnsuportedEncoding);
                } catch (Exception ex) {
                    activity.setDialogId(R.string.ConfigExportFailed);
                }
            }
        });

        importButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens in the folder used for the last import, stored under a preference key. It
                // falls back to the documents folder.
                FileChooserDialog d = new FileChooserDialog(activity, R.string.SelectConfigFile, new File(activity.app.service.preferences.getString("calib_config_import_dir", AppUtils.DeviceEnvironment.getDocumentsPath())));
                d.setFilter("txt");
                d.setListener(new FileChooserDialog.FileSelectedListener() {
                    @Override
                    public void onFileSelected(File file) {
                        // Remembers the chosen folder so the next import starts there.
                        activity.app.service.preferences.putString("calib_config_import_dir", file.getParent());

                        String config = MiscUtils.readText(file).trim();
                        // Only fills the field. The text reaches the device only after the user
                        // presses Program.
                        configText.setText(config);
                    }
                });
                d.show();
            }
        });

        restartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity.app.service.eventListener.device != null) {
                    // Restart command; nothing is sent while no device is connected.
                    activity.app.service.eventListener.device.sendCommand((byte) -11);
                }
            }
        });

        programButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity.app.service.eventListener.device != null) {
                    try {
                        String config = configText.getText().toString().trim();
                        // The configuration is sent as trimmed US-ASCII bytes. The label is
                        // updated only if encoding succeeds, so the shown config matches what was
                        // sent.
                        activity.app.service.eventListener.device.sendCommand((byte) -12, config.getBytes("US-ASCII"));

                        activity.app.service.eventListener.sessionState.label = config;
                    } catch (UnsupportedEncodingException ex) {
                        activity.setDialogId(R.string.ConfigUnsuportedEncoding);
                    }
                }
            }
        });

        f0Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFunctionKey((byte)0);
            }
        });

        f1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFunctionKey((byte)1);
            }
        });

        f2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFunctionKey((byte)2);
            }
        });

        f3Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFunctionKey((byte)3);
            }
        });

        refresh();

        return view;
    }

    /**
     * Sends command -15 with a one-byte payload holding the key number, which is 0 to 3 from the F
     * buttons.
     */
    public void sendFunctionKey(byte key) {
        if (activity.app.service.eventListener.device != null) {
            byte[] data = { key };
            activity.app.service.eventListener.device.sendCommand((byte) -15, data);
        }
    }
}
