/*
 * Runs a step-by-step weight calibration whose step counter lives in
 * app.service.eventListener.weightCalibration, and this screen shows and drives each step.
 * onCreate builds the widgets, installs the properties fragment and registers the calibration.
 * onResume either starts ActivityConnsCheckCalib (request 10316) or resets and begins the
 * calibration. The Next button does the current step's work and then advances; at step 7 it
 * completes the calibration instead. Service events refresh the view, the oar selection and the
 * connection state. WizardState carries checkPending and deviceConnected across these calls, and
 * resetCalibration re-arms checkPending so the next resume checks the connection again.
 */
package com.bravolix.hub.activities;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bravolix.hub.R;
import com.bravolix.hub.activities.base.BaseActivity3;
import com.bravolix.hub.activities.base.RetainedFragment;
import com.bravolix.hub.app.AppUtils;
import com.bravolix.hub.app.stroke.OarForceModel;
import com.bravolix.hub.device.BaseDevice;
import com.bravolix.hub.dialog.MessageDialog;
import com.bravolix.hub.util.IntBitSet;
import com.bravolix.hub.util.MiscUtils;

/**
 * The activity reads and moves the calibration step but does not own it; every step change goes
 * through app.service.eventListener.weightCalibration.
 */
public class ActivityCalibrationWizard extends BaseActivity3 {

  /* members */

  /* widgets */
  public ProgressBar progressBar;
  public TextView messageView;

  public LinearLayout propertiesLayout;

  public EditText valueEdit;
  public RadioGroup oarTypeGroup;
  public RadioButton sweepButton, scullButton;

  /**
   * Typed reference set by getState; onResume, resetCalibration and updateConnectionState read and
   * write its flags.
   */
  protected WizardState wizardState;

  public Button nextButton;

  /* interface */
  @Override
  public void handleEvent(IntBitSet events, Object parameter) {

    // Each event in the set is checked on its own, so one call can refresh the connection, the
    // view and the oar selection together.
    super.handleEvent(events, parameter);

    if (events.contains(71)) {

      if (parameter != null) {

        BaseDevice device = (BaseDevice) parameter;

        // Locking eventListener keeps the device reference from changing during the comparison;
        // events from any other device are ignored.
        synchronized (app.service.eventListener) {

          if (device == app.service.eventListener.device) {

            updateConnectionState();
          }
        }
      }
    }

    if (events.contains(21)) {

      // When the enable request is not started, the exam state retries at once; otherwise the
      // outcome arrives in onActivityResult under request code 10301.
      if (!app.service.bluetoothManager.requestEnable(activity, 10301)) {

        app.service.eventListener.examState.retry();
      }
    }

    if (events.contains(95)) {
      updateView();
    }

    if (events.contains(96)) {
      updateOarSelection();
    }

    // The attached properties fragment receives every event set, after this activity's own
    // handling.
    OarPropertiesFragment of = (OarPropertiesFragment) getSupportFragmentManager().
            findFragmentByTag("tag_fragment_properties");

    if (of != null) {
      of.onEvent(events, parameter);
    }
  }

  @Override
  protected void createDialog(int messageId) {

    switch (messageId) {
      case R.string.ConnectionToDeviceLostParam:
        // Confirming the lost-connection dialog goes through onDisconnected, which opens the
        // connection check again.
        dialog = new MessageDialog(activity, AppUtils.DeviceModes.formatDeviceInfo(activity, R.string.ConnectionToDeviceLostParam)) {
          @Override
          public void onConfirm() {
            onDisconnected();
          }
        };
        break;
      case R.string.CalibWeightInvalid:
        // The message is filled with the bounds 10 and 100 formatted without decimals, giving "10"
        // and "100".
        dialog = new MessageDialog(activity, String.format(getResources().getString(R.string.CalibWeightInvalid),
                String.format("%.0f", 10.0F),
                String.format("%.0f", 100.0F))) {
          @Override
          public void onConfirm() {
            ActivityCalibrationWizard.this.onDialogDismissed();
          }
        };
        break;
      default:
        super.createDialog(messageId);
        break;
    }
  }

  @Override
  protected RetainedFragment createState() {

    return new WizardState();
  }

  @Override
  protected RetainedFragment getState() {

    // Keeps a typed reference in wizardState for the rest of the activity.
    wizardState = (WizardState) super.getState();

    return wizardState;
  }

  public void completeCalibration() {

    new Thread() {
      // The reset runs before finish is posted, so the calibration is unregistered before the
      // activity closes with RESULT_OK.
      public void run() {

        resetCalibration();

        ActivityCalibrationWizard.this.runOnUiThread(new Runnable() {
          public void run() {

            setResult(RESULT_OK);

            finish();
          }
        });
      }
    }.start();
  }

  protected void resetCalibration() {

    // Setting checkPending makes the next onResume run the connection check and restart the
    // calibration; the unregister and reset are skipped when the service is null.
    wizardState.checkPending = true;

    if (app.service != null) {
      app.service.eventListener.weightCalibration.unregister();
      app.service.eventListener.weightCalibration.reset();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    boolean resume = false;

    switch (requestCode) {
      case 10301:
        // Request 10301 is the Bluetooth enable request: once enabled, the exam state retries; if
        // it is still off, the wizard resets and closes.
        if (app.service.bluetoothManager.isEnabled()) {

          app.service.eventListener.examState.retry();
        } else {
          resetCalibration();

          finish();
        }
        break;
      case 10316:
        // The check counts as passed only with RESULT_OK and a non-empty stored sensor name;
        // otherwise the wizard resets and closes.
        if (resultCode == RESULT_OK && !TextUtils.isEmpty(app.service.preferences.getString(
                AppUtils.DeviceModes.getSensorBtNameKey(), ""))) {

          OarPropertiesFragment of =
                  (OarPropertiesFragment) getSupportFragmentManager().findFragmentByTag("tag_fragment_properties");

          if (of != null) {
            of.onVisibleChanged(true);
          }

          updateConnectionState();

          // Reset followed by begin restarts the calibration from its first step, the same
          // sequence onResume uses.
          app.service.eventListener.weightCalibration.reset();

          app.service.eventListener.weightCalibration.begin();

          resume = true;
        } else {
          resetCalibration();

          finish();
        }
        break;
    }

    // The wake lock is taken only when the calibration restarted here, matching onResume.
    if (resume) {
      acquireWakeLock(true);
    }
  }

  @Override
  public void onBackPressed() {

    // Back steps the calibration back while there is a step to undo; otherwise it is reset before
    // leaving.
    if (!app.service.eventListener.weightCalibration.rollback()) {
      resetCalibration();

      super.onBackPressed();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_calib_wizard);

    // The extra's -1 default means no fixed orientation was passed, so the device connection type
    // for the current device type supplies it.
    int orientation = getIntent().getIntExtra("extra_orientation_fixed_portrait", -1);

    if (orientation == -1) {

      orientation = AppUtils.DeviceModes.getDeviceConnType(AppUtils.DeviceModes.deviceType);
    }

    setRequestedOrientation(orientation);

    progressBar = (ProgressBar) findViewById(R.id.pbProgress);

    if (progressBar != null) {
      progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.weba_prog_bar), PorterDuff.Mode.SRC_IN);
    }

    messageView = (TextView) findViewById(R.id.tvMessage);

    if (messageView != null) {
      messageView.setTypeface(typeface);
    }

    propertiesLayout = (LinearLayout) findViewById(R.id.lyProperties);

    valueEdit = (EditText) findViewById(R.id.etValue);

    if (valueEdit != null) {
      valueEdit.setTypeface(typeface);

      float weight = app.service.preferences.getFloat("calibration_weight", 20.0F);
      // The stored weight, 20 by default, prefills the field: 20.0 shows as "20" and 20.5 as
      // "20.500".
      int wholeWeight = (int) weight;

      String sample = weight == wholeWeight ? String.format("%d", wholeWeight) : String.format("%.3f", weight);

      valueEdit.setText(sample);
    }

    oarTypeGroup = (RadioGroup) findViewById(R.id.rgOarType);

    sweepButton = (RadioButton) findViewById(R.id.rbSweep);

    scullButton = (RadioButton) findViewById(R.id.rbScull);

    sweepButton.setTypeface(typeface);
    scullButton.setTypeface(typeface);

    // The radio buttons take the oar type from the device profile before the first step is shown.
    updateOarSelection();

    nextButton = (Button) findViewById(R.id.buNext);

    if (nextButton != null) {
      nextButton.setTypeface(typeface);
      nextButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {

          boolean success = true;
          // The step is read once per click, so the step-specific work and the advance refer to
          // the same step.
          int step = app.service.eventListener.weightCalibration.step;

          switch (step) {
            case 2:
              // With no device at step 2 the click does nothing and the step does not advance.
              if (app.service.eventListener.device == null) {
                return;
              }

              OarForceModel dc = (OarForceModel) app.service.eventListener.device.profile;

              // 1 = sweep, 2 = scull
              dc.oarType = sweepButton.isChecked() ? 1 : 2;

              app.service.eventListener.device.sendCommand((byte) 40,
                      dc.toBytes(app.service.eventListener.isSignalAtLeast(17)));
              break;
            case 4:
              float weight = 0f;

              try {
                weight = Float.parseFloat(valueEdit.getText().toString().trim());
              } catch (NumberFormatException e) {
                // unparsable input stays 0 and fails the range check
              }

              // An invalid weight shows the range dialog and blocks the advance; a valid one is
              // stored for step 5 and for the next prefill.
              if (!AppUtils.DeviceEnvironment.PercentValidator.isValidPercent(weight)) {
                setDialogId(R.string.CalibWeightInvalid);

                success = false;
              } else {
                app.service.preferences.putFloat("calibration_weight", weight);
              }
              break;
          }

          if (success) {

            // Step 7 is the last step, so it finishes the wizard instead of advancing.
            if (step == 7) {
              completeCalibration();
            } else {
              app.service.eventListener.weightCalibration.advance();
            }
          }
        }
      });
    }

    OarPropertiesFragment of = OarPropertiesFragment.newInstance();

    // The tag set here is the one handleEvent and onActivityResult use to find the fragment.
    getSupportFragmentManager().beginTransaction().replace(R.id.lyContainterProperties, of,
            "tag_fragment_properties").commit();

    updateView();

    if (app.service != null) {

      // Registration comes after the views exist, so events that call updateView find its widgets.
      app.service.eventListener.weightCalibration.register();
    }
  }

  @Override
  protected void onPause() {

    super.onPause();

    // The wake lock is held only while this activity is in the foreground; onResume takes it
    // again.
    releaseWakeLock();
  }

  @Override
  protected void onResume() {

    super.onResume();

    boolean resume = true;

    // The flag is cleared before the check so a later resume does not repeat it. While the check
    // activity runs, the wake lock is left to onActivityResult.
    if (wizardState.checkPending) {
      wizardState.checkPending = false;

      if (!app.service.eventListener.isConnectedToDevice3()) {
        resume = false;

        startActivityForResult(new Intent(activity, ActivityConnsCheckCalib.class).
                putExtra("extra_orientation_fixed_portrait",
                getIntent().getIntExtra("extra_orientation_fixed_portrait", -1)),
                10316);

      } else {
        updateConnectionState();

        app.service.eventListener.weightCalibration.reset();

        app.service.eventListener.weightCalibration.begin();
      }
    }

    if (resume) {
      acquireWakeLock(true);
    }
  }

  protected void onDisconnected() {

    // The connection check is started before the dialog is dismissed through the base class.
    showConnectionCheck();

    super.onDialogDismissed();
  }

  public void updateConnectionState() {

    boolean connected;

    synchronized (app.service.eventListener) {
      // A device counts as connected only when it exists and its state is 3.
      connected = app.service.eventListener.device != null &&
              app.service.eventListener.device.state == 3;
    }

    // Work is done only when the connection state changes, so repeated events do not replay the
    // ringtone or the dialog; UI work is posted with runOnUiThread.
    if (wizardState.deviceConnected != connected) {
      wizardState.deviceConnected = connected;

      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (wizardState.deviceConnected) {
            updateOarSelection();
          }

          // Outside demo mode, a lost connection plays the ringtone and shows the dialog that
          // leads back to the connection check.
          if (!wizardState.deviceConnected && !AppUtils.demoMode) {
            MiscUtils.playDefaultRingtone(activity);

            setDialogId(R.string.ConnectionToDeviceLostParam);
          }
        }
      });
    }
  }

  /**
   * Starts the connection check activity for the calibration.
   */
  protected void showConnectionCheck() {

    startActivityForResult(new Intent(activity, ActivityConnsCheckCalib.class).
            putExtra("show_user_msg", true).
            putExtra("extra_orientation_fixed_portrait",
            getIntent().getIntExtra("extra_orientation_fixed_portrait", -1)),
            10316);
  }

  public void updateView() {

    if (app.service != null) {

      // Steps 1 to 5 fall through to show Next, step 6 hides it while waiting, and step 7 shows
      // FINISH with the properties. Unknown steps leave the views unchanged, and nothing changes
      // when the service is null.
      switch (app.service.eventListener.weightCalibration.step) {
        case 1:
        case 2:
          progressBar.setVisibility(View.GONE);
          messageView.setText(R.string.SelectOarType);
          propertiesLayout.setVisibility(View.GONE);
          valueEdit.setVisibility(View.GONE);
          oarTypeGroup.setVisibility(View.VISIBLE);
          break;
        case 3:
          progressBar.setVisibility(View.GONE);
          messageView.setText(R.string.CalibMsgWeight0);
          propertiesLayout.setVisibility(View.GONE);
          valueEdit.setVisibility(View.GONE);
          oarTypeGroup.setVisibility(View.GONE);
          break;
        case 4:
          progressBar.setVisibility(View.GONE);
          messageView.setText(R.string.CalibMsgEnterWeight);
          propertiesLayout.setVisibility(View.GONE);
          valueEdit.setVisibility(View.VISIBLE);
          oarTypeGroup.setVisibility(View.GONE);
          break;
        case 5:
          float weight = app.service.preferences.getFloat("calibration_weight", 20.0F);
          int wholeWeight = (int) weight;

          // The same formatting as the prefill, so 12.25 appears in the message as "12.250".
          String sample = weight == wholeWeight ? String.format("%d", wholeWeight) : String.format("%.3f", weight);

          progressBar.setVisibility(View.GONE);
          messageView.setText(String.format(getResources().getString(R.string.CalibMsgWeight), sample));
          propertiesLayout.setVisibility(View.GONE);
          valueEdit.setVisibility(View.GONE);
          oarTypeGroup.setVisibility(View.GONE);
          break;
        case 6:
          progressBar.setVisibility(View.VISIBLE);
          messageView.setText(R.string.PleaseWait);
          propertiesLayout.setVisibility(View.GONE);
          valueEdit.setVisibility(View.GONE);
          oarTypeGroup.setVisibility(View.GONE);
          nextButton.setVisibility(View.GONE);
          // The label is set while the button is hidden so it already reads FINISH when step 7
          // shows it.
          nextButton.setText(R.string.FINISH);
          return;
        case 7:
          progressBar.setVisibility(View.GONE);
          messageView.setText(R.string.CalibWeightSuccessful);
          propertiesLayout.setVisibility(View.VISIBLE);
          valueEdit.setVisibility(View.GONE);
          oarTypeGroup.setVisibility(View.GONE);
          nextButton.setVisibility(View.VISIBLE);
          nextButton.setText(R.string.FINISH);
          return;
        default:
          return;
      }

      nextButton.setVisibility(View.VISIBLE);
      nextButton.setText(R.string.NEXT);
    }
  }

  public void updateOarSelection() {

    // Oar type 1 checks sweep and any other value checks scull; with no device the buttons keep
    // their current state.
    if (app.service.eventListener.device != null) {

      OarForceModel dc = (OarForceModel) app.service.eventListener.device.profile;

      boolean sweep = dc.oarType == 1;

      sweepButton.setChecked(sweep);
      scullButton.setChecked(!sweep);
    }
  }

  /* classes */

//** WizardState ********************************************************************************//
  /**
   * Calibration wizard activity state.
   */
  public static class WizardState extends BaseAuthState {

    /* members */
    public boolean deviceConnected, checkPending;

    /**
     * Creates a new object.
     */
    public WizardState() {

      // Starting false means the first connected check counts as a change and syncs the oar
      // selection, and a true checkPending makes the first onResume run the connection check.
      deviceConnected = false;

      checkPending = true;
    }
  }
//** WizardState ********************************************************************************//
}
