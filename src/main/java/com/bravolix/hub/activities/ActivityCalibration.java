/*
 * Runs a landscape calibration screen with a ViewPager of calibration fragments tied to a TabView.
 * There are three pages or five, depending on AppUtils.DeviceModes.typeCategory, and the last page
 * index is saved in preferences. onResume and onActivityResult tie the session to a device
 * connection: if no device is connected they start ActivityConnsCheckCalib under request 10316,
 * and if that check fails they release the device and finish. handleEvent updates the connection
 * flag, shows result dialogs or toasts, and then passes each event to the visible page's fragment.
 * Five point-editing dialogs are opened and closed only through flags in the retained
 * CalibrationState, so restoreDialog can rebuild them; each dialog acts on the fragment of the
 * page shown when it is clicked.
 */
package com.bravolix.hub.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravolix.hub.R;
import com.bravolix.hub.activities.base.BaseActivity3;
import com.bravolix.hub.activities.base.RetainedFragment;
import com.bravolix.hub.app.AppUtils;
import com.bravolix.hub.app.ServiceApp;
import com.bravolix.hub.device.BaseDevice;
import com.bravolix.hub.dialog.IndeterminateProgressDialog;
import com.bravolix.hub.dialog.MessageDialog;
import com.bravolix.hub.dialogs.CalibPointActionsDialog;
import com.bravolix.hub.dialogs.CalibPointAddDialog;
import com.bravolix.hub.dialogs.ConfirmDeleteDialog;
import com.bravolix.hub.dialogs.ConfirmResetDialog;
import com.bravolix.hub.dialogs.DeleteAllDialog;
import com.bravolix.hub.dialogs.ZeroOarsDialog;
import com.bravolix.hub.util.IntBitSet;
import com.bravolix.hub.util.MiscUtils;
import com.bravolix.hub.views.TabModel;
import com.bravolix.hub.views.TabView;
import com.bravolix.hub.views.widget.FragmentTagPagerAdapter;

/**
 * Calibration screen that hosts one pager page per calibration view. Open dialogs are driven by
 * flags in calibrationState, so refreshDialogs can rebuild them after the activity is recreated.
 */
public class ActivityCalibration extends BaseActivity3 {

	/**
	 * Set only in getState, by casting the base class's retained fragment. onResume,
	 * releaseDevice, updateConnection and the dialog updaters read it without a null check, so
	 * getState must have run before any of them.
	 */
	protected CalibrationState calibrationState;

	ViewPager pager;
	TabView tabs;
	FragmentTagPagerAdapter pagerAdapter;

	RelativeLayout overlayLayout;
	TextView overlayMessage;

	/**
	 * Each of these five fields holds the dialog its update method built while the matching flag
	 * is set, and is reset to null in that dialog's onDismissed. A non-null value is what stops
	 * the updater from building a second dialog.
	 */
	CalibPointActionsDialog forceDialog;
	CalibPointAddDialog lengthDialog;
	ConfirmDeleteDialog angularDialog;
	DeleteAllDialog configDialog;
	ConfirmResetDialog distanceDialog;

	IndeterminateProgressDialog connectionHelper;

	//====================================================================
	// Activity lifecycle
	//====================================================================

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		setContentView(R.layout.activity_calib);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		// Paired with closeSession in releaseDevice, which runs on back press and when the
		// connection check fails.
		app.service.eventListener.sessionState.openSession();

		// Cleared so the update methods build fresh dialogs from the calibrationState flags instead of
		// reusing ones tied to an earlier instance.
		forceDialog = null;
		lengthDialog = null;
		angularDialog = null;
		configDialog = null;
		distanceDialog = null;
		connectionHelper = null;

		pager = (ViewPager)findViewById(R.id.vpViewPager);
		tabs = (TabView)findViewById(R.id.tbTabMain);
		tabs.setTypeface(typeface);

		// Category 2 gets the five-page adapter. The titles below must stay in the same order as
		// that adapter's getItem cases; for example, position 2 is titled DISTL and holds
		// CalibrationWizardLeftFragment.
		if (AppUtils.DeviceModes.typeCategory == 2) {
			pagerAdapter = new ExtendedCalibrationPagerAdapter(getSupportFragmentManager());
			tabs.setModel(new TabModel() {
				@Override
				public int getTabCount() {
					return 5;
				}
				@Override
				public String getTabTitle(int pos) {
					switch (pos) {
						case 1: return getResources().getString(R.string.FORCER);
						case 2: return getResources().getString(R.string.DISTL);
						case 3: return getResources().getString(R.string.DISTR);
						case 4: return getResources().getString(R.string.CONFIG);
					}
					// Position 0, and any position outside 1 to 4, falls through to FORCEL,
					// matching the default case of ExtendedCalibrationPagerAdapter.getItem.
					return getResources().getString(R.string.FORCEL);
				}
			});
		}
		else {
			pagerAdapter = new BasicCalibrationPagerAdapter(getSupportFragmentManager());
			tabs.setModel(new TabModel() {
				@Override
				public int getTabCount() {
					return 3;
				}
				@Override
				public String getTabTitle(int pos) {
					switch (pos) {
						case 1: return getResources().getString(R.string.ANGULAR_VELOCITIES);
						case 2: return getResources().getString(R.string.CONFIG);
					}
					return getResources().getString(R.string.FORCE);
				}
			});
		}

		pager.setAdapter(pagerAdapter);
		tabs.setListener(new TabView.OnTabSelectedListener() {
			@Override
			public void onTabSelected(int pos) {
				pager.setCurrentItem(pos);
			}
		});
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int pos) {
				super.onPageSelected(pos);
				tabs.setTab(pos);
				// All pages stay alive under the offscreen limit set below, so a page is refreshed
				// when it is selected rather than being rebuilt.
				BaseCalibFragment current = (BaseCalibFragment)pagerAdapter.findFragment(pos);
				if (current != null)
					current.refresh();
				// Remember the index.
				app.service.preferences.putInt("calib_subscreen_index", pos);
			}
		});
		// Restore last view position.
		pager.setCurrentItem((app.service != null)
				? app.service.preferences.getInt("calib_subscreen_index", 0)
				: 0);
		// Equal to the page count, so ViewPager keeps every page's fragment attached once it is
		// built instead of destroying the ones off screen.
		pager.setOffscreenPageLimit(pagerAdapter.getCount());

		overlayLayout = (RelativeLayout)findViewById(R.id.lyOverlay);
		overlayMessage = (TextView)findViewById(R.id.tvOverlayMsg);

		ServiceApp service = app.service;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// launch decides whether the wake lock is taken here. When the connection check activity
		// is started instead, the lock is taken in onActivityResult once the check succeeds.
		boolean launch = true;

		// resumePending is true on a fresh state and is set again by releaseDevice, so the check
		// runs on the first resume and after a release, not on every resume.
		if (calibrationState.resumePending) {
			calibrationState.resumePending = false;

			if (app.service.eventListener.isConnectedToDevice3()) {
				updateConnection();
			}
			else {
				// The progress is shown once the connection check returns.
				startActivityForResult(new Intent(activity, ActivityConnsCheckCalib.class)
						.putExtra("extra_orientation_fixed_portrait", 0),
						10316);
				launch = false;
			}
		}

		if (launch) {
			acquireWakeLock(true);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		releaseWakeLock();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result of the Bluetooth enable request started in handleEvent for event class 21. The
		// exam state retries if Bluetooth is now on; otherwise the session is closed and the
		// activity finishes.
		if (requestCode == 10301) {
			if (app.service.bluetoothManager.isEnabled()) {
				app.service.eventListener.examState.retry();
			}
			else {
				releaseDevice();
				finish();
			}
		}
		else if (requestCode == 10316) {
			// Success needs both RESULT_OK and a non-empty sensor name stored under the current
			// device mode's key. Any other outcome releases the device and finishes.
			boolean show = false;
			if ((resultCode == Activity.RESULT_OK) && !TextUtils.isEmpty(
				app.service.preferences.getString(AppUtils.DeviceModes.getSensorBtNameKey(), ""))) {
				updateConnection();
				int pagesCount = pagerAdapter.getCount();
				// Every page reloads, not only the visible one. Positions for which findFragment
				// yields null are skipped.
				for (int i = 0; i < pagesCount; i++) {
					BaseCalibFragment current = (BaseCalibFragment)pagerAdapter.findFragment(i);
					if (current != null)
						current.reload();
				}
				show = true;
			}
			else {
				releaseDevice();
				finish();
			}
			if (show) {
				acquireWakeLock(true);
			}
		}
	}

	@Override
	public void onBackPressed() {
		boolean allow = true;

		// Only a wizard page can block leaving. Any other page, or no fragment at all, lets back
		// release the device before the default back handling.
		BaseCalibFragment current = (BaseCalibFragment)pagerAdapter.findFragment(pager.getCurrentItem());
		if (current != null) {
			if (current instanceof CalibrationWizardFragment) {
				// On a wizard page back first steps its controller back; it leaves only from the first step.
				allow = !((CalibrationWizardFragment)current).controller.rollback();
			}
		}

		if (allow) {
			releaseDevice();
			super.onBackPressed();
		}
	}

	//====================================================================
	// Message handling
	//====================================================================

	@Override
	public void handleEvent(IntBitSet classes, Object obj) {
		super.handleEvent(classes, obj);

		// Event class 71 carries a BaseDevice. The connection is rechecked only when that object
		// is the listener's current device, compared by reference while holding the listener's
		// lock.
		if (classes.contains(71)) {
			if (obj != null) {
				BaseDevice device = (BaseDevice)obj;

				synchronized (app.service.eventListener) {

					if (device == app.service.eventListener.device) {
						updateConnection();
					}
				}
			}
		}

		if (classes.contains(21)) {
			// When requestEnable returns true, the retry is left to onActivityResult under request
			// 10301. When it returns false, the retry happens here at once.
			if (!app.service.bluetoothManager.requestEnable(activity, 10301)) {
				app.service.eventListener.examState.retry();
			}
		}

		if (classes.contains(93)) {
			// A null payload or Boolean false shows the failure dialog. Either way, command byte
			// -13 is then sent if the listener holds a device.
			setDialogId(((obj != null) && (Boolean)obj)
					? R.string.SetCoeffsSuccess
					: R.string.SetCoeffsFailed);

			if (app.service.eventListener.device != null) {
				app.service.eventListener.device.sendCommand((byte) -13);
			}
		}

		if (classes.contains(94)) {
			Toast.makeText(this, R.string.ConfigReceived, Toast.LENGTH_SHORT).show();
		}

		// Route the rest to the current fragment.
		if (pager != null) {
			// Every event reaches the visible fragment, including those handled above. The pager
			// null check skips this step while the views are not yet set up.
			BaseCalibFragment current = (BaseCalibFragment)pagerAdapter.findFragment(pager.getCurrentItem());

			if (current != null) {
				current.onEvent(classes, obj);
			}
		}
	}

	//====================================================================
	// Utility methods
	//====================================================================

	protected void releaseDevice() {
		// Setting resumePending makes the next onResume run the connection check again.
		if (app.service != null) {
			calibrationState.resumePending = true;
			app.service.eventListener.sessionState.reset();
			app.service.eventListener.sessionState.closeSession();
		}
	}

	public void updateConnection() {
		// Acts only on a change of state. For example, when connected goes from true to false, a
		// ringtone plays and the lost-connection dialog is shown; further calls while still
		// disconnected do nothing. The dialog is posted through runOnUiThread, so any thread may
		// call this.
		boolean isConnected = app.service.eventListener.isConnectedToDevice3();
		// Display connection notice upon disconnect.
		if (calibrationState.connected != isConnected) {
			calibrationState.connected = isConnected;

			if (!calibrationState.connected) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						MiscUtils.playDefaultRingtone(activity);
						setDialogId(R.string.ConnectionToDeviceLostParam);
					}
				});
			}
		}
	}

	@Override
	protected void createDialog(int info) {

		// Builds three dialog ids here and passes every other id to the base class.
		switch (info) {
			case R.string.ConnectionToDeviceLostParam:
				dialog = new MessageDialog(activity, AppUtils.DeviceModes.formatDeviceInfo(activity, R.string.ConnectionToDeviceLostParam)) {
					@Override
					public void onDismissed() {
						// Closing the lost-connection message starts the connection check again
						// through retryConnection.
						retryConnection();
					}
				};
				break;

			case R.string.CalibLengthInvalid:
				// The message template gets the bounds 20 and 250, each inserted as decimal text.
				dialog = new MessageDialog(activity, String.format(getResources().getString(R.string.CalibLengthInvalid),
						String.format("%d", 20),
						String.format("%d", 250))) {
					@Override
					public void onDismissed() {
						ActivityCalibration.super.onDialogDismissed();
					}
				};
				break;

			case R.string.SETZERO:
				dialog = new ZeroOarsDialog(activity) {
					@Override
					public void onContinue() {
						// Sends byte 13 through the listener first, then asks the visible page's
						// fragment to capture its first point.
						app.service.eventListener.sendByte((byte) 13);

						BaseCalibFragment current = (BaseCalibFragment)pagerAdapter.findFragment(pager.getCurrentItem());

						if (current != null) {
							current.captureFirstPoint();
						}
					}

					@Override
					public void onDismissed() {
						ActivityCalibration.super.onDialogDismissed();
					}
				};
				break;

			default:
				super.createDialog(info);
		}
	}

	/**
	 * Starts the connection check with show_user_msg set, then completes the base class's dialog
	 * dismissal.
	 */
	protected void retryConnection() {
		launchConnsCheck();
		super.onDialogDismissed();
	}

	protected void launchConnsCheck() {
		startActivityForResult(new Intent(activity, ActivityConnsCheckCalib.class)
						.putExtra("show_user_msg", true)
						.putExtra("extra_orientation_fixed_portrait", 0),
						10316);
	}



	//====================================================================
	// State class
	//====================================================================

	public static class CalibrationState extends BaseAuthState {
		/**
		 * True at first and after releaseDevice; tells the next onResume to run the connection
		 * check.
		 */
		public boolean resumePending;
		/**
		 * Last connection state seen by updateConnection. It starts false, so a first check that
		 * finds a device connected records the change without showing any dialog.
		 */
		public boolean connected;
		/**
		 * forceOpen, lengthOpen, angularOpen, configOpen and distanceOpen mark which dialogs
		 * should show. Because they live in the retained state, they survive activity recreation,
		 * which lets restoreDialog rebuild those dialogs.
		 */
		public boolean forceOpen;
		/**
		 * Passed with forceRightEnabled to the CalibPointActionsDialog constructor, and cleared
		 * when that dialog is dismissed.
		 */
		public boolean forceLeftEnabled;
		public boolean forceRightEnabled;
		public boolean lengthOpen;
		/**
		 * Passed to CalibPointAddDialog; onAdd sets it from the current page and the device type.
		 */
		public boolean lengthInitial;
		public boolean angularOpen;
		public boolean configOpen;
		public boolean distanceOpen;

		public CalibrationState() {
			hasBack = true;
			resumePending = true;
			connected = false;
			forceOpen = false;
			forceLeftEnabled = false;
			forceRightEnabled = false;
			lengthOpen = false;
			lengthInitial = true;
			angularOpen = false;
			configOpen = false;
			distanceOpen = false;
		}
	}

	@Override
	protected RetainedFragment createState() {
		return new CalibrationState();
	}

	@Override
	protected RetainedFragment getState() {
		// Caches the cast state so other methods can use calibrationState directly.
		calibrationState = (CalibrationState)super.getState();
		return calibrationState;
	}


	//====================================================================
	// Dialog management
	//====================================================================

	@Override
	protected void restoreDialog() {
		// Runs each updater after the base restore. Since onCreate nulled the dialog fields, each
		// set flag builds a new dialog, while an updater whose flag is clear finds a null field
		// and does nothing.
		super.restoreDialog();
		updateForceDialog();
		updateLengthDialog();
		updateAngularDialog();
		updateConfigDialog();
		updateDistanceDialog();
	}

	public void updateForceDialog() {

		// The flag in calibrationState decides visibility. The dialog is built only once while the flag
		// stays set.
		if (calibrationState.forceOpen) {

			if (forceDialog == null) {

				// The two enable values come from the state, so a dialog rebuilt after recreation
				// gets the same values.
				forceDialog = new CalibPointActionsDialog(activity, calibrationState.forceLeftEnabled, calibrationState.forceRightEnabled) {

					@Override
					public void onAdd() {
						calibrationState.lengthOpen = true;
						// For deviceType 1 the flag is true on pages 0 and 1; for other types only
						// on page 0. For example, on page 1 it is true for deviceType 1 and false
						// for any other type.
						calibrationState.lengthInitial = (AppUtils.DeviceModes.deviceType == 1)
							? ((pager.getCurrentItem() == 0) || (pager.getCurrentItem() == 1))
							: (pager.getCurrentItem() == 0);
						updateLengthDialog();
					}

					@Override
					public void onDelete() {
						calibrationState.angularOpen = true;
						updateAngularDialog();
					}

					@Override
					public void onDeleteAll() {
						calibrationState.configOpen = true;
						updateConfigDialog();
					}

					@Override
					public void onResetAll() {
						calibrationState.distanceOpen = true;
						updateDistanceDialog();
					}

					@Override
					public void onDismissed() {
						// Clearing the flags stops restoreDialog from reopening the dialog, and
						// nulling the field lets a later set flag build a new one.
						calibrationState.forceOpen = false;
						calibrationState.forceLeftEnabled = false;
						calibrationState.forceRightEnabled = false;
						forceDialog = null;
					}
				};
			}
		}
		else {

			if (forceDialog != null) {
				forceDialog.dismiss();
			}
		}
	}

	public void updateLengthDialog() {

		if (calibrationState.lengthOpen) {

			if (lengthDialog == null) {

				// Confirm passes the entered force and signal to the visible page's addPoint;
				// cancel only resets that page's selection.
				lengthDialog = new CalibPointAddDialog(activity, calibrationState.lengthInitial) {

					@Override
					public void onConfirm(double force, int signal) {

						BaseCalibFragment current = (BaseCalibFragment)pagerAdapter.findFragment(pager.getCurrentItem());

						if (current != null) {
							current.addPoint(force, signal);
						}
					}

					@Override
					public void onCancel() {

						BaseCalibFragment current = (BaseCalibFragment)pagerAdapter.findFragment(pager.getCurrentItem());

						if (current != null) {
							current.resetSelection();
						}
					}

					@Override
					public void onDismissed() {
						// Clearing lengthOpen keeps the dialog from coming back after recreation
						// once it has closed.
						calibrationState.lengthOpen = false;
						lengthDialog = null;
					}
				};

			} // Already showing, do nothing.
		}
		else {

			if (lengthDialog != null) {
				lengthDialog.dismiss();
			}
		}
	}

	public void updateAngularDialog() {

		if (calibrationState.angularOpen) {

			if (angularDialog == null) {

				// onNo removes the selected point on the visible page, while onDiscard only resets
				// its selection.
				angularDialog = new ConfirmDeleteDialog(activity) {

					@Override
					public void onNo() {

						BaseCalibFragment current = (BaseCalibFragment)pagerAdapter.findFragment(pager.getCurrentItem());

						if (current != null) {
							current.removePoint();
						}
					}

					@Override
					public void onDiscard() {

						BaseCalibFragment current = (BaseCalibFragment)pagerAdapter.findFragment(pager.getCurrentItem());

						if (current != null) {
							current.resetSelection();
						}
					}

					@Override
					public void onDismissed() {
						// Both the flag and the field must be cleared, or a later onDelete would
						// find a non-null field and show nothing.
						calibrationState.angularOpen = false;
						angularDialog = null;
					}
				};

			} // Already showing, do nothing.
		}
		else {

			if (angularDialog != null) {
				angularDialog.dismiss();
			}
		}
	}

	public void updateConfigDialog() {

		if (calibrationState.configOpen) {

			if (configDialog == null) {

				// onNo clears all points of the visible page, while onDiscard only resets its
				// selection.
				configDialog = new DeleteAllDialog(activity) {

					@Override
					public void onNo() {

						BaseCalibFragment current = (BaseCalibFragment)pagerAdapter.findFragment(pager.getCurrentItem());

						if (current != null) {
							current.clearPoints();
						}
					}

					@Override
					public void onDiscard() {

						BaseCalibFragment current = (BaseCalibFragment)pagerAdapter.findFragment(pager.getCurrentItem());

						if (current != null) {
							current.resetSelection();
						}
					}

					@Override
					public void onDismissed() {
						calibrationState.configOpen = false;
						configDialog = null;
					}
				};

			} // Already showing, do nothing.
		}
		else {

			if (configDialog != null) {
				configDialog.dismiss();
			}
		}
	}

	public void updateDistanceDialog() {

		if (calibrationState.distanceOpen) {

			if (distanceDialog == null) {

				// onNo applies the visible page's calibration, while onDiscard only resets its
				// selection.
				distanceDialog = new ConfirmResetDialog(activity) {

					@Override
					public void onNo() {

						BaseCalibFragment current = (BaseCalibFragment)pagerAdapter.findFragment(pager.getCurrentItem());

						if (current != null) {
							current.applyCalibration();
						}
					}

					@Override
					public void onDiscard() {

						BaseCalibFragment current = (BaseCalibFragment)pagerAdapter.findFragment(pager.getCurrentItem());

						if (current != null) {
							current.resetSelection();
						}
					}

					@Override
					public void onDismissed() {
						// Same reset as the other dialogs, so a later onResetAll builds this
						// dialog again.
						calibrationState.distanceOpen = false;
						distanceDialog = null;
					}
				};

			} // Already showing, do nothing.
		}
		else {

			if (distanceDialog != null) {
				distanceDialog.dismiss();
			}
		}
	}


	//====================================================================
	// Pager adapters
	//====================================================================

	public class BasicCalibrationPagerAdapter extends FragmentTagPagerAdapter {

		public BasicCalibrationPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int pos) {
			// Positions must match the basic tab titles: 1 is the balance page, 2 is config, and 0
			// or any other position is the stroke force page.
			Fragment fragment;
			switch(pos) {
				case 1:
					fragment = SessionBalanceFragment2.create();
					break;

				case 2:
					fragment = ConfigFragment.create();
					break;

				default:
					fragment = StrokeForceFragment.newInstance();
			}
			return fragment;
		}

		@Override
		public int getCount() {
			// Must equal the basic tab model's count of 3; onCreate also uses it as the offscreen
			// page limit.
			return 3;
		}
	}

	public class ExtendedCalibrationPagerAdapter extends FragmentTagPagerAdapter {

		public ExtendedCalibrationPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int pos) {
			// Positions must match the extended tab titles: 1 is the second force page, 2 and 3
			// are the left and right wizards, 4 is config, and everything else is the alternate
			// force page.
			Fragment fragment;
			switch(pos) {
				case 1:
					fragment = StrokeForceSecondFragment.newInstance();
					break;

				case 2:
					fragment = CalibrationWizardLeftFragment.newInstance();
					break;

				case 3:
					fragment = CalibrationWizardRightFragment.newInstance();
					break;

				case 4:
					fragment = ConfigFragment.create();
					break;

				default:
					fragment = StrokeForceAltFragment.newInstance();
			}
			return fragment;
		}

		@Override
		public int getCount() {
			// Must equal the extended tab model's count of 5. The reload loop in onActivityResult
			// walks this many positions.
			return 5;
		}
	}
}
