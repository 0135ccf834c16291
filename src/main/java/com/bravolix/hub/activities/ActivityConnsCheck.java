/*
 * Runs the on-screen flow that connects to a device and, optionally, checks and updates its
 * firmware, driven by a shared connector object (app.service.eventListener.beltConnector).
 * onResume starts the flow, unless it is already connected to the saved belt, in which case the
 * activity finishes with RESULT_OK. Each connector state change arrives in handleEvent as event
 * 75, and event 76 also redraws. updateUi maps the connector's numeric state to the title,
 * message, progress bar, device list and buttons. The two buttons feed the user's choice back
 * through dispatchState or resume. Activity and permission results are forwarded to the connector
 * by request code. The retained ConnsCheckState.finished flag decides whether a resume restarts
 * the flow.
 */
package com.bravolix.hub.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravolix.hub.R;
import com.bravolix.hub.activities.base.BaseActivity2;
import com.bravolix.hub.activities.base.DfuActivity;
import com.bravolix.hub.activities.base.RetainedFragment;
import com.bravolix.hub.app.BT.DeviceAdapter;
import com.bravolix.hub.app.BT.DeviceMatch;
import com.bravolix.hub.app.FirmwareUpdateController.PendingDevice;
import com.bravolix.hub.app.AppUtils.BluetoothUtils;
import com.bravolix.hub.app.AppUtils.DeviceModes;
import com.bravolix.hub.util.IntBitSet;

public class ActivityConnsCheck extends DfuActivity
		implements ActivityCompat.OnRequestPermissionsResultCallback
{
	/**
	 * Set by getState; onBackPressed, onResume and disconnectAndFinish read it, so it stays null
	 * until getState has run.
	 */
	protected ConnsCheckState state;


	/**
	 * Screen state kept in the retained fragment, so the finished flag is not reset when the
	 * activity is recreated, for example on rotation.
	 */
	public static class ConnsCheckState extends BaseActivity2.BaseActivityState
	{
		// true when the connection flow has to be started again on resume
		public boolean finished;

		/**
		 * finished starts true, so the first onResume after creation starts a connection flow;
		 * hasBack enables the base class's back handling.
		 */
		public ConnsCheckState()
		{
			hasBack = true;
			finished = true;
		}
	}

	/**
	 * Supplies a fresh ConnsCheckState whenever the base class has no retained state yet.
	 */
	@Override
	protected RetainedFragment createState()
	{
		return new ConnsCheckState();
	}

	@Override
	protected RetainedFragment getState()
	{
		// Caches the cast result in the state field so the rest of the class can use the typed
		// flag without casting again.
		state = (ConnsCheckState)super.getState();
		return state;
	}

	/**
	 * Undoes the register call made in onCreate and then tears the connector down; nothing happens
	 * when the service is absent.
	 */
	protected void releaseDevice()
	{
		if(app.service != null)
		{
			app.service.eventListener.beltConnector.unregister();
			app.service.eventListener.beltConnector.teardown();
		}
	}

	@Override
	public void onBackPressed()
	{
		// The connector is released and the flow marked finished before leaving, so a later launch
		// of this screen starts a new connection instead of resuming a half-done one.
		releaseDevice();
		state.finished = true;
		super.onBackPressed();
	}

	/**
	 * releaseDevice runs on a new worker thread. setResult, finish and the flag update are posted
	 * back to the UI thread. With setResultOk false no result is set, so the caller gets Android's
	 * default RESULT_CANCELED.
	 */
	public void disconnectAndFinish(final boolean setResultOk)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				releaseDevice();

				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						if(setResultOk == true)
							setResult(RESULT_OK);
						finish();
						// Marking finished makes the next onResume on this retained state start a
						// new flow rather than skip it.
						state.finished = true;
					}
				});
			}
		}.start();
	}

	/**
	 * Looked up once in onCreate; updateUi calls them without null checks, so it relies on the
	 * layout providing every one of these views.
	 */
	public ProgressBar pb;
	public TextView tv;
	public ListView listView;
	public CheckBox cbCheckBox;
	public Button buTryAgain, buSkip;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_conns_check);


		// An explicit orientation extra wins. If the extra is missing or unspecified, the
		// orientation comes from the current device type's connection type.
		int orientation = getIntent().getIntExtra("extra_orientation_fixed_portrait", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		if(orientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
			orientation = DeviceModes.getDeviceConnType(DeviceModes.deviceType);
		setRequestedOrientation(orientation);


		setTitle(DeviceModes.formatDeviceInfo(this, R.string.CONNECTParam).toUpperCase());


		pb = (ProgressBar)findViewById(R.id.pbProgress);
		if(pb != null)
		{
			ProgressBar p = (ProgressBar) pb;
			// SRC_IN keeps the spinner's shape but paints it entirely in the app's progress
			// colour.
			p.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.weba_prog_bar), PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView)findViewById(R.id.tvMessage);
		if(tv != null)
			tv.setTypeface(typeface);
		listView = (ListView)findViewById(R.id.lvDevices);
		cbCheckBox = (CheckBox)findViewById(R.id.cbCheckBox);
		if(cbCheckBox != null)
			cbCheckBox.setTypeface(typeface);

		buTryAgain = (Button)findViewById(R.id.buTryAgain);
		if(buTryAgain != null)
		{
			buTryAgain.setTypeface(typeface);
			buTryAgain.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Only in state 15, the state where updateUi shows the update prompt and the
					// "do this from now on" box, is the choice stored: 1 when the user picks
					// UPDATE. Either way dispatchState lets the connector act on the current
					// state.
					if(app.service.eventListener.beltConnector.state == 15)
						if(cbCheckBox.isChecked() == true)
							app.service.preferences.putInt("firmware_update_control", 1);

					app.service.eventListener.beltConnector.dispatchState();
				}
			});
		}
		buSkip = (Button)findViewById(R.id.buSkip);
		if(buSkip != null)
		{
			buSkip.setTypeface(typeface);
			buSkip.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Same gate as the other button, but stores 2 (DONTUPDATE), and calls resume
					// on the connector instead of dispatchState.
					if(app.service.eventListener.beltConnector.state == 15)
						if(cbCheckBox.isChecked() == true)
							app.service.preferences.putInt("firmware_update_control", 2);

					app.service.eventListener.beltConnector.resume();
				}
			});
		}


		// The first render shows whatever state the connector is already in, before the activity
		// starts receiving its events.
		updateUi();

		if(app.service != null)
			app.service.eventListener.beltConnector.register();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 10301 is the code handleEvent passes to requestEnable, so the connector rechecks once
		// the enable dialog closes, whatever the user chose. 10320 reports only whether the result
		// was RESULT_OK.
		if(requestCode == 10301)
		{
			app.service.eventListener.beltConnector.recheckPermission();
		}
		else if(requestCode == 10320)
		{
			app.service.eventListener.beltConnector.applyFirstOption(resultCode == RESULT_OK);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Only a single-permission request for fine location with code 10325 is handled. An empty
		// grant array, as returned when the request is interrupted, counts as not allowed.
		if(requestCode == 10325 && permissions.length == 1 &&
				permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION))
		{
			boolean allowed = (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
			app.service.eventListener.beltConnector.applySecondOption(allowed);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Runs only when no flow is in progress: on first creation, or after back or
		// disconnectAndFinish set finished.
		if(state.finished == true && app.service != null)
		{
			if(app.service.eventListener.beltConnector.isConnectedToSavedBelt() == false)
			{
				// finished is cleared first so later resumes, for example returning from the
				// Bluetooth or permission dialogs, do not restart the flow. The connector is torn
				// down before the step (extra_mode, default 0) and the update-check flag
				// (extra_check_frmver, default true) are set and beginConnect is called.
				state.finished = false;
				app.service.eventListener.beltConnector.teardown();
				app.service.eventListener.beltConnector.setConnectStep(getIntent().getIntExtra("extra_mode", 0));
				app.service.eventListener.beltConnector.setUpdatePending(getIntent().getBooleanExtra("extra_check_frmver", true));
				app.service.eventListener.beltConnector.beginConnect();
			}
			else
				disconnectAndFinish(true);
		}
	}

	/**
	 * Rebuilds the whole screen from the connector's state on every call, so each case sets every
	 * widget's visibility rather than relying on the previous state. Unknown states leave the
	 * widgets as they were.
	 */
	public void updateUi()
	{
		if(app.service != null)
		{
			// update title
			String title = "";
			// When connectStep is 0, the title follows the state: 19 to 22 show the HR title, 23
			// clears it, and 15 keeps whatever title is already shown. Any other connectStep
			// always uses the device connect title.
			if(app.service.eventListener.beltConnector.connectStep == 0)
			{
				switch(app.service.eventListener.beltConnector.state)
				{
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
				case 16:
				case 17:
				case 18:
					title = DeviceModes.formatDeviceInfo(this, R.string.CONNECTParam).toUpperCase();
					setTitle(title);
					break;
				case 19:
				case 20:
				case 21:
				case 22:
					setTitleRes(R.string.CONNECTHR);
					break;
				case 23:
					title = "";
					setTitle(title);
					break;
				}
			}
			else
			{
				title = DeviceModes.formatDeviceInfo(this, R.string.CONNECTParam).toUpperCase();
				setTitle(title);
			}

			switch(app.service.eventListener.beltConnector.state)
			{
			// States without a visible step of their own hide everything, and the message is made
			// INVISIBLE rather than GONE so the layout keeps its space.
			case 1:
			case 3:
			case 4:
			case 5:
			case 19:
			case 23:
				pb.setVisibility(View.GONE);
				tv.setVisibility(View.INVISIBLE);
				listView.setVisibility(View.GONE);
				cbCheckBox.setVisibility(View.GONE);
				buTryAgain.setVisibility(View.GONE);
				buSkip.setVisibility(View.GONE);
				break;
			case 2:
				pb.setVisibility(View.GONE);
				tv.setText(DeviceModes.formatDeviceInfo(activity, R.string.UnableToConnectInExamMode));
				tv.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
				cbCheckBox.setVisibility(View.GONE);
				buTryAgain.setText(R.string.EXITDEMOMODE);
				buTryAgain.setVisibility(View.VISIBLE);
				buSkip.setText(R.string.CANCEL);
				buSkip.setVisibility(View.VISIBLE);
				break;
			case 6:
				pb.setVisibility(View.GONE);
				tv.setText(DeviceModes.formatDeviceInfo(activity, R.string.TurnOnSensorParam));
				tv.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
				cbCheckBox.setVisibility(View.GONE);
				buTryAgain.setText(R.string.CONTINUE);
				buTryAgain.setVisibility(View.VISIBLE);
				buSkip.setVisibility(View.GONE);
				break;
			case 7:
				pb.setVisibility(View.VISIBLE);
				tv.setText(R.string.Scanning);
				tv.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
				cbCheckBox.setVisibility(View.GONE);
				buTryAgain.setVisibility(View.GONE);
				buSkip.setVisibility(View.GONE);
				break;
			case 8:
				pb.setVisibility(View.GONE);
				tv.setText(R.string.SelectYourDevice);
				tv.setVisibility(View.VISIBLE);
				// The adapter wraps the scan task's list of found devices. Tapping an entry hands
				// that match to the connector, then resets the adapter and detaches it, so the
				// list can't be tapped twice before the next state arrives.
				final DeviceAdapter adapter = new DeviceAdapter(app.service.eventListener.beltConnector.scanTask.found,
						R.layout.list_item_settings_categories, typeface);
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id)
					{
						app.service.eventListener.beltConnector.selectDevice((DeviceMatch)adapter.getItem(position));
						adapter.reset();
						listView.setAdapter(null);
					}
				});
				listView.setVisibility(View.VISIBLE);
				cbCheckBox.setVisibility(View.GONE);
				buTryAgain.setText(R.string.REFRESH);
				buTryAgain.setVisibility(View.VISIBLE);
				buSkip.setVisibility(View.GONE);
				break;
			case 9:
				pb.setVisibility(View.GONE);
				tv.setText(DeviceModes.formatDeviceInfo(this, R.string.NotDetectedMakeSureTurnedOnParam));
				tv.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
				cbCheckBox.setVisibility(View.GONE);
				buTryAgain.setText(R.string.TRYAGAIN);
				buTryAgain.setVisibility(View.VISIBLE);
				buSkip.setVisibility(View.GONE);
				break;
			case 10:
				pb.setVisibility(View.VISIBLE);
				tv.setText(DeviceModes.formatDeviceInfo(this, R.string.PlsWaitConnectingParam));
				tv.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
				cbCheckBox.setVisibility(View.GONE);
				buTryAgain.setVisibility(View.GONE);
				buSkip.setVisibility(View.GONE);
				break;
			case 11:
				pb.setVisibility(View.GONE);
				tv.setText(DeviceModes.formatDeviceInfo(activity, R.string.UnableToConnectDeviceTurnOnParam));
				tv.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
				cbCheckBox.setVisibility(View.GONE);
				buTryAgain.setText(R.string.TRYAGAIN);
				buTryAgain.setVisibility(View.VISIBLE);
				buSkip.setVisibility(View.GONE);
				break;
			case 12:
			case 13:
			case 14:
				pb.setVisibility(View.VISIBLE);
				tv.setText(R.string.CheckingFirmwareVersion);
				tv.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
				cbCheckBox.setVisibility(View.GONE);
				buTryAgain.setVisibility(View.GONE);
				buSkip.setVisibility(View.GONE);
				break;
			case 15:
				pb.setVisibility(View.GONE);
				tv.setText(R.string.UpdateFirmwareUserMsg);
				tv.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
				cbCheckBox.setText(R.string.DoThisFromNowOn);
				cbCheckBox.setChecked(false);
				cbCheckBox.setVisibility(View.VISIBLE);
				buTryAgain.setText(R.string.UPDATE);
				buTryAgain.setVisibility(View.VISIBLE);
				buSkip.setText(R.string.DONTUPDATE);
				buSkip.setVisibility(View.VISIBLE);
				break;
			case 16:
				pb.setVisibility(View.VISIBLE);
				// During an update the message depends on the firmware controller's own state. Its
				// states 1, 2, 4 and 8 share one generic message, and any other value keeps the
				// previous text.
				switch(app.service.eventListener.firmwareController.state)
				{
				case 1:
				case 2:
				case 4:
				case 8:
					tv.setText(R.string.UpdatingFirmwarePleaseWait);
					break;
				case 3:
					tv.setText(R.string.UpdatingFirmwareDownloading);
					break;
				case 5:
					tv.setText(R.string.UpdatingFirmwareScanning);
					break;
				case 6:
					// The per-device progress text is used only when retryIndex points into
					// dfuQueue. For example, with two queued devices, index 1 shows that device's
					// name and status text, while -1 or 2 falls back to the plain uploading
					// message.
					if(app.service.eventListener.firmwareController.retryIndex < 0 || app.service.eventListener.firmwareController.retryIndex >= app.service.eventListener.firmwareController.dfuQueue.size())
						tv.setText(R.string.UpdatingFirmwareUploading);
					else
						tv.setText(String.format(getResources().getString(R.string.UpdatingFirmwareUploadingProgressParam),
							BluetoothUtils.passThroughName(DeviceModes.currentConfig, ((PendingDevice)app.service.eventListener.firmwareController.dfuQueue.get(app.service.eventListener.firmwareController.retryIndex)).target.name),
							app.service.eventListener.firmwareController.statusText));
					break;
				case 7:
					if(app.service.eventListener.firmwareController.retryIndex < 0 || app.service.eventListener.firmwareController.retryIndex >= app.service.eventListener.firmwareController.dfuQueue.size())
						tv.setText(R.string.UpdatingFirmwareUploading);
					else
						tv.setText(String.format(getResources().getString(R.string.UpdatingFirmwareUploadingProgressParam),
							BluetoothUtils.passThroughName(DeviceModes.currentConfig, ((PendingDevice)app.service.eventListener.firmwareController.dfuQueue.get(app.service.eventListener.firmwareController.retryIndex)).target.name),
							app.service.eventListener.firmwareController.statusText));
					break;
				}
				tv.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
				cbCheckBox.setVisibility(View.GONE);
				buTryAgain.setVisibility(View.GONE);
				buSkip.setVisibility(View.GONE);
				break;
			case 17:
				pb.setVisibility(View.GONE);
				// Names the firmware version in the failure message when one is known; a null or
				// empty version gives the generic message.
				if(TextUtils.isEmpty(app.service.eventListener.firmwareController.firmwareVersion) == false)
					tv.setText(String.format(getResources().getString(R.string.FailedToUpdateFirmwareMsg), app.service.eventListener.firmwareController.firmwareVersion));
				else
					tv.setText(R.string.FailedToUpdateFirmware);
				tv.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
				cbCheckBox.setVisibility(View.GONE);
				buTryAgain.setText(R.string.TRYAGAIN);
				buTryAgain.setVisibility(View.VISIBLE);
				buSkip.setVisibility(View.GONE);
				break;
			case 18:
				pb.setVisibility(View.GONE);
				tv.setText(R.string.FailedToUpdateFirmwareRetry);
				tv.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
				cbCheckBox.setVisibility(View.GONE);
				buTryAgain.setText(R.string.TRYAGAIN);
				buTryAgain.setVisibility(View.VISIBLE);
				buSkip.setText(R.string.SKIP);
				buSkip.setVisibility(View.VISIBLE);
				break;
			case 20:
				pb.setVisibility(View.GONE);
				tv.setText(R.string.TurnOnHR);
				tv.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
				cbCheckBox.setVisibility(View.GONE);
				buTryAgain.setText(R.string.CONTINUE);
				buTryAgain.setVisibility(View.VISIBLE);
				buSkip.setText(R.string.SKIP);
				buSkip.setVisibility(View.VISIBLE);
				break;
			case 21:
				pb.setVisibility(View.VISIBLE);
				tv.setText(R.string.PlsWaitConnectingHR);
				tv.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
				cbCheckBox.setVisibility(View.GONE);
				buTryAgain.setVisibility(View.GONE);
				buSkip.setVisibility(View.GONE);
				break;
			case 22:
				pb.setVisibility(View.GONE);
				tv.setText(R.string.UnableToConnectTurnOnHR);
				tv.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
				cbCheckBox.setVisibility(View.GONE);
				buTryAgain.setText(R.string.TRYAGAIN);
				buTryAgain.setVisibility(View.VISIBLE);
				buSkip.setText(R.string.SKIP);
				buSkip.setVisibility(View.VISIBLE);
				break;
			}
		}
	}

	@Override
	public void handleEvent(IntBitSet events, Object params)
	{
		super.handleEvent(events, params);

		// Event 75 signals a connector state change. The screen is redrawn first, then states 3, 4
		// and 23 may also need the activity to act.
		if(events.contains(75))
		{
			updateUi();

			switch(app.service.eventListener.beltConnector.state)
			{
			case 3:
				// Asks the user to enable Bluetooth only when it is supported and not ready. If
				// requestEnable returns false, no dialog result will come back to
				// onActivityResult, so the recheck is run at once.
				if(app.service.eventListener.beltConnector.supported == true && app.service.eventListener.beltConnector.ready == false &&
						app.service.bluetoothManager.requestEnable(this, 10301) == false)
					app.service.eventListener.beltConnector.recheckPermission();
				break;
			case 4:
				app.service.eventListener.beltConnector.onActivityResume(this);
				break;
			case 23:
				// State 23 ends the flow. Substates 1 to 4 finish without a result. Substate 9
				// finishes with RESULT_OK, but when connectStep is 0 only if connectMode is also
				// 2; for example, substate 9 with connectStep 0 and connectMode 1 leaves the
				// activity open.
				if(app.service.eventListener.beltConnector.substate == 1 ||
						app.service.eventListener.beltConnector.substate == 2 ||
						app.service.eventListener.beltConnector.substate == 3 ||
						app.service.eventListener.beltConnector.substate == 4)
					disconnectAndFinish(false);
				else if(app.service.eventListener.beltConnector.connectStep == 0
						? (app.service.eventListener.beltConnector.substate == 9 && app.service.eventListener.beltConnector.connectMode == 2)
						: app.service.eventListener.beltConnector.substate == 9)
					disconnectAndFinish(true);
				break;
			}
		}
		// Event 76 only needs a redraw, for example to refresh the firmware progress text while
		// the connector state stays at 16.
		if(events.contains(76))
		{
			updateUi();
		}
	}
}
