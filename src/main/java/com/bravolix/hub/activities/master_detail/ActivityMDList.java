/*
 * Builds the settings screen: a list of categories whose rows open preference pages, shown side by
 * side in two-pane layouts or through a separate detail activity otherwise. onCreate creates every
 * page once and keeps it in app.service.userAccounts, which is indexed by category id. onEvent
 * posts each event bitset to handleEvent on the UI thread, which passes it to every page before
 * reacting itself. Pages drive controllers on app.service.eventListener, start a connection-check
 * activity when the sensor is needed, and get its result back in their own onActivityResult.
 * Warning dialogs are flagged in the retained ListState, so restoreDialog can rebuild them after
 * the activity is recreated.
 */
package com.bravolix.hub.activities.master_detail;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravolix.hub.R;
import com.bravolix.hub.WebaApp;
import com.bravolix.hub.activities.ActivityCalibration;
import com.bravolix.hub.activities.ActivityCalibrationWizard;
import com.bravolix.hub.activities.ActivityConnsCheck;
import com.bravolix.hub.activities.ActivitySensorProperties;
import com.bravolix.hub.activities.ActivityStartup;
import com.bravolix.hub.activities.ActivityStravaConnect;
import com.bravolix.hub.activities.ActivityTPConnect;
import com.bravolix.hub.activities.base.ToastActivity;
import com.bravolix.hub.activities.base.FooterActivity;
import com.bravolix.hub.activities.base.RetainedFragment;
import com.bravolix.hub.adapters.ListItem;
import com.bravolix.hub.adapters.ListItemAdapter;
import com.bravolix.hub.adapters.SimpleListItem;
import com.bravolix.hub.adapters.TouchSelectAdapter;
import com.bravolix.hub.adapters.TypefaceSpinnerAdapter;
import com.bravolix.hub.app.AppUtils;
import com.bravolix.hub.app.BT.DeviceMatch;
import com.bravolix.hub.app.PermissionHelper;
import com.bravolix.hub.dialog.ConfirmDialog;
import com.bravolix.hub.dialog.MessageDialog;
import com.bravolix.hub.dialogs.BatteryLowDialog;
import com.bravolix.hub.dialogs.FileChooserDialog;
import com.bravolix.hub.dialogs.ZeroOarsDialog;
import com.bravolix.hub.dialogs.RangedIntEditDialog;
import com.bravolix.hub.dialogs.ScannedDevicesDialog;
import com.bravolix.hub.dialogs.StringEditDialog;
import com.bravolix.hub.dialogs.ValidatedStringEditDialog;
import com.bravolix.hub.net.ParsedUrl;
import com.bravolix.hub.util.IntBitSet;
import com.bravolix.hub.util.MiscUtils;
import com.bravolix.hub.views.PreferenceButtonConnectStrava;
import com.bravolix.hub.views.PreferenceButtonConnectTP;
import com.bravolix.hub.views.PreferenceCheckBox;
import com.bravolix.hub.views.PreferenceCheckBoxPersistant;
import com.bravolix.hub.views.PreferenceLabel;
import com.bravolix.hub.views.PreferenceLabel2;
import com.bravolix.hub.views.PreferenceListView;
import com.bravolix.hub.views.PreferencePopupMenu;
import com.bravolix.hub.views.PreferenceProgressBar;
import com.bravolix.hub.views.PreferenceSpinner;
import com.bravolix.hub.views.PreferenceStatic;
import com.bravolix.hub.views.TouchAwareItemListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * An activity representing a list of Settings entries. This activity has different presentations for handset and tablet-size devices. On handsets, the activity
 * presents a list of entries, which when touched, lead to a {@link ActivityMDDetail} representing item details. On tablets, the activity presents the list of
 * entries and item details side-by-side using two vertical panes.
 * <p>
 * The activity makes heavy use of fragments. The list of entries is a {@link FragmentMDList} and the item details (if present) is a {@link DetailFragment}.
 * <p>
 * This activity also implements the required {@link FragmentMDList.Callbacks} interface to listen for item selections.
 */
public class ActivityMDList extends ToastActivity 
	implements ActivityCompat.OnRequestPermissionsResultCallback, FragmentMDList.Callbacks
{
	/**
	 * Whether or not the activity is in two-pane mode, i.e. running on a tablet device.
	 */
	private boolean twoPane = false;
	
	/**
	 * The list of categories.
	 */
	public ListItemAdapter categoryAdapter;
	/**
	 * Each id is also the index of its page in app.service.userAccounts, because fragmentFor looks pages
	 * up by id. The pages must be added in onCreate in the same order as these ids, or a category
	 * opens the wrong page.
	 */
	public SimpleListItem categories[] = {
			new SimpleListItem(0L, R.string.SELECTDEVICE, 0),
			new SimpleListItem(1L, R.string.OARPOWERMETER, 0),
			new SimpleListItem(2L, R.string.USER, 0),
			new SimpleListItem(3L, R.string.HEARTRATE, 0),
			new SimpleListItem(4L, R.string.FILE, 0),
			new SimpleListItem(5L, R.string.AUDIO, 0)
			};
	/**
	 * Id 6 is the index of DemoFragment in userAccounts. updateExamItem adds this row while
	 * AppUtils.examModeAccess is on and removes it otherwise, and a 10501 result from the detail
	 * activity selects it.
	 */
	SimpleListItem demoItem = new SimpleListItem(6L, R.string.DEMO, 0); // appended only in exam mode
	/**
	 * Id 7 matches ServerFragment's index in userAccounts. removeServerItem takes this row out of
	 * the category list.
	 */
	SimpleListItem serverItem = new SimpleListItem(7L, R.string.SERVER, 0);
	/**
	 * Id 8 matches ExpandedSettingsFragment's index in userAccounts. updateSettingsItem adds or
	 * removes this row according to AppUtils.settingsMode, and a 10502 result from the detail
	 * activity selects it.
	 */
	SimpleListItem expandedItem = new SimpleListItem(8L, R.string.EXPANDED_SETTINGS, 0); // appended only in setting mode
	/**
	 * Holds the last toast from showToast so the next call can cancel it. onCreate resets it to
	 * null.
	 */
	Toast toast;
	
	/**
	 * Non-null only while a battery dialog is up. updateBatteryDialog builds a new one only when
	 * this is null, so repeated low-battery events do not stack copies.
	 */
	BatteryLowDialog batteryDialog;
	/**
	 * Each dialog field holds the instance built by its update method and is set back to null in
	 * that dialog's onDismissed. The matching ListState flag decides whether the dialog should
	 * exist.
	 */
	ZeroOarsDialog forceDialog;
	MessageDialog zeroOarsDialog;
	MessageDialog firmwareDialog;
	ConfirmDialog resetDialog;
	
	/**
	 * Typed copy of the retained fragment, assigned by getState. onCreate calls getState before
	 * any code reads this field.
	 */
	public ListState state;
	
	/**
	 * Retained fragment implementation that stores some information that should survive activity lifecycle (f.e. screen rotations).
	 */
	public static class ListState extends FooterActivity.FooterState {
		/**
		 * Whether or not we need to find previously opened dialogs.
		 */
		public boolean needsRefresh = true;
		
		/**
		 * Whether or not to show warning dialog for low battery level.
		 */
		public boolean showBatteryDialog = false;
		/**
		 * Whether is battery going to be shown as low.
		 */
		public boolean batteryLow = false;
		/**
		 * Whether or not to show warning dialog for force zero.
		 */
		public boolean showForceDialog = false;
		/**
		 * Whether or not to show informative dialog for zero oars.
		 */
		public boolean showZeroOarsDialog = false;

		/**
		 * Not used by this screen.
		 */
		public boolean reserved = false;
		
		/**
		 * Whether or not to show informative dialog about outdated firmware.
		 */
		public boolean showFirmwareDialog = false;
		
		/**
		 * Whether or not to show reset dialog.
		 */
		public boolean showResetDialog = false;

		/**
		 * Pending permission request; permission results are forwarded to it.
		 */
		public PermissionHelper permissionHelper = null;
	}
	
	// define factory method
	@Override
	protected RetainedFragment createState() {
		 // The base class calls this factory when no retained fragment exists yet, so the retained
		 // state is always a ListState.
		 return new ListState();
	}
	
	// redefine getter to obtain the correct type
	@Override
	protected RetainedFragment getState() {
		// Stores the cast result in state, so callers can use the field directly after any
		// getState call.
		state = (ListState)super.getState();
		return state;
	}
	
	@Override
	protected void restoreIfReady() {
		// The restore runs once per refresh cycle, and only when the service exists, because every
		// dialog builder reads app.service. onPause sets needsRefresh again, so dialogs are looked
		// up again after the next resume.
		if (state.needsRefresh && app.service != null) {
			state.needsRefresh = false;
			
			restoreDialog();
		}
	}

	@Override
	public void onEvent(final IntBitSet events, final Object data) {
		// Listener callbacks can arrive off the UI thread, while handleEvent touches views, toasts
		// and dialogs, so the work is posted to the UI thread.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				handleEvent(events, data);
			}
		});
	}

	@Override
	protected void showToast(String text, int duration)
	{
		if (toast != null) {		
			toast.cancel(); // we need to cancel current toast in order to make effect immediate
		}
		
		toast = Toast.makeText(this, text, duration);		
		toast.show();
	}
	
	@Override
	public void handleEvent(IntBitSet events, Object data) {
        // Every page gets the event first, whether or not it is on screen. DeviceFragment,
        // HeartRateFragment, AccountSyncFragment and ExpandedSettingsFragment check their attached
        // flag themselves before updating views.
        int size = app.service.userAccounts.size();
        for (int i = 0; i < size; i++) {
        	app.service.userAccounts.get(i).handleEvent(events, data);
        }

        // Event 122 follows a change of AppUtils.examModeAccess. The demo row is synced and a
        // toast names the new state. When access has turned on and this instance is the detail
        // activity, it finishes with 10501, which the list's onActivityResult turns into selecting
        // category 6.
        if (events.contains(122)) {
			updateExamItem();
			showToast(getResources().getString(AppUtils.examModeAccess ? R.string.ExamModeAccessOn : R.string.ExamModeAccessOff), Toast.LENGTH_SHORT);
			
			if (getClass().equals(ActivityMDDetail.class) && AppUtils.examModeAccess) { // close in exam mode?
				setResult(10501);
				finish();
			}
		}

        if (events.contains(124)) {
        	// Event 124 only gives toast feedback here. The calibration entry and the demo
        	// checkbox react to the same event inside their own pages.
        	showToast(getResources().getString(AppUtils.calibMode ? R.string.CalibModeOn : R.string.CalibModeOff), Toast.LENGTH_SHORT);
		}

        // Event 121 mirrors event 122 for AppUtils.settingsMode: the expanded settings row is
        // synced, and the detail activity returns 10502 so that the list selects category 8.
        if (events.contains(121)) {
			updateSettingsItem();
			showToast(getResources().getString(AppUtils.settingsMode ? R.string.SettingsModeOn : R.string.SettingsModeOff), Toast.LENGTH_SHORT);

			if (getClass().equals(ActivityMDDetail.class) && AppUtils.settingsMode) { // close in setting mode?
				setResult(10502);
				finish();
			}
		}
        
        // Event 38 recomputes the low-battery flag from scratch. The dialog opens only when a
        // device is present, its lastSeq is known (not -1), the dismiss protection has timed out,
        // and isValidLevel accepts the value.
        if (events.contains(38)) {
        	state.batteryLow = false; // battery is off until we decide otherwise
			// make sure protection period did time out
			long ct = MiscUtils.nowMillis();
			// With no stored dismiss time, the default is 300001 ms before now, so a missing value
			// stands for a dismissal just over five minutes ago.
			long lastDismiss = app.service.preferences.getLong("battery_low_dismiss_time", ct - 300001L);
			
			// device and lastSeq are read under the eventListener lock, the same lock
			// batteryValueText takes, so the null check and the read see the same device object.
			synchronized (app.service.eventListener) {
				if (app.service.eventListener.device != null && app.service.eventListener.device.lastSeq != -1
						&& AppUtils.DeviceEnvironment.isTimedOut(ct, lastDismiss)) {
					state.batteryLow = AppUtils.DeviceEnvironment.isValidLevel(app.service.eventListener.device.lastSeq);
				}
			}
			
			// Once flagged, the dialog stays until dismissed, and updateBatteryDialog reuses an
			// open instance instead of building another.
			if (state.batteryLow) {
				// turn dialog on
				state.showBatteryDialog = true;
				// refresh dialog
				updateBatteryDialog();
			}
        }
        
		// Event 83 with zeroOpmController in state 5 raises the zero-oars message. Its text is
		// chosen from zeroEnabled when the dialog is built.
		if (events.contains(83) && app.service.eventListener.zeroOpmController.state == 5) {
			state.showZeroOarsDialog = true;
			updateZeroOarsDialog();
		}

		// Event 125 relabels the device row and reapplies the orientation rule from onCreate: the
		// value from getDeviceConnType in two-pane mode, fixed portrait otherwise.
		if (events.contains(125)) {
			updateDeviceItem();

			setRequestedOrientation(twoPane ? AppUtils.DeviceModes.getDeviceConnType(AppUtils.DeviceModes.deviceType) : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
	
	/**
	 * Maps a category id to its row position by linear search. It returns 0 when the id is not
	 * listed, never -1. For example, with rows 0 to 5 plus 8, id 8 gives position 6 and id 6 gives
	 * 0.
	 */
	protected int indexOfCategory(int category) {
		int categoriesCount = categoryAdapter.items.size();
		int result = 0;
		
		for (int i = 0; i < categoriesCount; i++) {
			if (categoryAdapter.items.get(i).getId() == category) {
				result = i;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Selects a category by simulating a click on its row, so the list fragment's own click
	 * handling runs as it would for a user tap. When indexOfCategory falls back to position 0, the
	 * id passed is still the requested category.
	 */
	protected void selectCategory(int category) {
    	ListFragment fList = (ListFragment)getFragmentManager().findFragmentById(R.id.item_list);
    	// Needs the list fragment on screen, which exists only after the list activity's
    	// setContentView.
    	ListView list = fList.getListView();
    	list.performItemClick(null, indexOfCategory(category), category);
	}
	
	/**
	 * Show countdown toast for categories that allow to switch to service mode.
	 * 
	 * @param category - selected category.
	 */
	protected void showCountdown(int category) {
		// Called for row taps in two-pane mode and title taps on the detail screen. Category 1 counts calibration taps, 2 exam taps and 5
		// settings taps; other categories do nothing.
		switch (category) {
		// Each case advances its tap counter and shows the remaining count only near the end. With
		// timerCount1006 at 8, 10 - 8 = 2, so the toast reads CalibModeIn followed by 2. Counts 1
		// to 6 leave more than 3 and stay silent.
		case 1:
			app.service.eventListener.retryTimer1006();
			if (app.service.eventListener.timerCount1006 > 0) {
				// show toast
				if (10 - app.service.eventListener.timerCount1006 <= 3) {
					showToast(getResources().getString(R.string.CalibModeIn) + Integer.toString(10 - app.service.eventListener.timerCount1006), Toast.LENGTH_SHORT);
				}
			}
			break;
		case 2:
			// Same threshold as case 1, using timerCount1005 and the ExamModeAccessIn text.
			app.service.eventListener.retryTimer1005();
			if (app.service.eventListener.timerCount1005 > 0) {
				// show toast
				if (10 - app.service.eventListener.timerCount1005 <= 3) {
					showToast(getResources().getString(R.string.ExamModeAccessIn) + Integer.toString(10 - app.service.eventListener.timerCount1005), Toast.LENGTH_SHORT);
				}
			}
			break;
		case 5:
			// Same threshold again, using timerCount1007 and the SettingsModeIn text.
			app.service.eventListener.retryTimer1007();
			if (app.service.eventListener.timerCount1007 > 0) {
				// show toast
				if (10 - app.service.eventListener.timerCount1007 <= 3) {
					showToast(getResources().getString(R.string.SettingsModeIn) + Integer.toString(10 - app.service.eventListener.timerCount1007), Toast.LENGTH_SHORT);
				}
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Returns the detail page for the given category.
	 */
    protected DetailFragment fragmentFor(int id) {
        // Relies on the pages having been added in category-id order, so id 1 returns the
        // DeviceFragment and id 8 returns the ExpandedSettingsFragment.
        return app.service.userAccounts.get(id);
	}
	
    /**
     * Finds the row with this id, upper-cases its label for the detail screen title, and returns
     * an empty string for an id that is not listed.
     */
    protected String titleFor(int id) {
		int categoriesCount = categoryAdapter.items.size();
		String result = "";
		
		for (int i = 0; i < categoriesCount; i++) {
			ListItem item = categoryAdapter.items.get(i);
			
			if (item.getId() == id) {
				result = getResources().getString(item.getLabelRes()).toUpperCase();
				break;
			}
		}
    	
    	return result;
    }
    
	/**
	 * Callback method from {@link FragmentMDList.Callbacks} indicating that the item with the given ID was selected.
	 */
	@Override
	public void onItemSelected(int id) {
		// In two-pane mode the same fragment instance from userAccounts is placed in the container
		// on each selection, so a page keeps its fields between visits.
		if (twoPane) {
			// In two-pane mode, show the detail view in this activity
			DetailFragment fragment = fragmentFor(id);
			if (fragment != null) {
				getFragmentManager().beginTransaction().replace(R.id.item_detail_container, fragment).commit();
			}
			
			// remember our place
			app.service.preferences.putInt("settings_subscreen_index", id);
			
			// show countdown information
			showCountdown(id);
		}
		else {
			// in single-pane mode, simply launch the detail activity for the selected item ID.
			Intent detailIntent = new Intent(this, ActivityMDDetail.class);
			// The detail activity receives the category id and its upper-cased title. Its result
			// comes back under request 10313.
			detailIntent.putExtra("item_id", id);
			detailIntent.putExtra("item_title", titleFor(id));
			
			// Under 10313, onActivityResult refreshes the conditional rows and, for results 10501
			// and 10502, jumps to the demo or the expanded settings category.
			startActivityForResult(detailIntent, 10313);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The preference theme is set before this activity inflates its own layout below.
		setTheme(R.style.PreferenceStyle); // set preference style
		
		// Must come before the following lines, which write into state.
		getState(); // make sure we have retained fragment created

		// clear state that might remain from previous run
		batteryDialog = null;
		// Makes restoreIfReady rebuild the flagged dialogs for this new instance, since the dialog
		// objects of an earlier instance are gone.
		state.needsRefresh = true;
		toast = null;
		
		TextView tvTitle = (TextView)findViewById(R.id.tvTitle);
		// The title typeface is applied only if a tvTitle view is already found at this point,
		// which is before this class calls setContentView.
		if (tvTitle != null) {
			tvTitle.setTypeface(typeface);
		}
		
		// detail activity shares this implementation, only the list itself sets up the layout
		if (getClass().equals(ActivityMDList.class)) {
			// ActivityMDDetail runs this same onCreate but skips this whole block, so it builds no
			// category adapter and creates no pages.
			setContentView(R.layout.activity_md_list);

			if (findViewById(R.id.item_detail_container) != null) {
				// The detail container view will be present only in the large-screen layouts. If this view is present,
				// then the activity should be in two-pane mode.
				twoPane = true;

				// In two-pane mode, list items should be given the 'activated' state when touched.
				((FragmentMDList)getFragmentManager().findFragmentById(R.id.item_list)).setActivateOnItemClick(true);
			}

			// Two-pane screens take the orientation from getDeviceConnType for the current device
			// type, and single-pane screens are fixed to portrait.
			setRequestedOrientation(twoPane ? AppUtils.DeviceModes.getDeviceConnType(AppUtils.DeviceModes.deviceType) : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			// add detail pages
			app.service.userAccounts.clear(); // should have been cleared on previous release, but in case something went wrong...
			// Adding the pages in this order makes each page's index equal its category id: 0
			// DeviceTypeFragment through 8 ExpandedSettingsFragment.
			app.service.userAccounts.add(DeviceTypeFragment.create(this));
			app.service.userAccounts.add(DeviceFragment.create(this));
			app.service.userAccounts.add(UserFragment.create(this));
			app.service.userAccounts.add(HeartRateFragment.create(this));
			app.service.userAccounts.add(FileFragment.create(this));
			app.service.userAccounts.add(SoundFragment.create(this));
			app.service.userAccounts.add(DemoFragment.create(this));
			app.service.userAccounts.add(ServerFragment.create(this));
			app.service.userAccounts.add(ExpandedSettingsFragment.create(this));
			
			// AccountSyncFragment is appended at index 9, and only when a current user exists who
			// is allowed to log in.
			if (app.service.currentUser != null)
			{
				if (app.service.currentUser.isLoginAllowed()) {
					app.service.userAccounts.add(AccountSyncFragment.create(this));
				}
			}
			
			// Each new page's release runs once here, before any page is shown. This ends or
			// resets the service-side state the page drives, such as calibState, deviceInfo or
			// hardwareState.
			int count = app.service.userAccounts.size();
			for (int i = 0; i < count; i++) {
	        	app.service.userAccounts.get(i).release();
			}
			
			// getView is overridden so that the row for category 1 uses its own layout and italic
			// text, while the other rows use layoutResId and normal text.
			categoryAdapter = new ListItemAdapter(new ArrayList<ListItem>(), R.layout.list_item_settings_categories, typeface) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View view = convertView;
					// While the base rows are listed, indexOfCategory(1) is 1, because those rows
					// come first in id order.
					boolean drawDevice = position == indexOfCategory(1); 

					if (view == null) {
						Context context = parent.getContext();
						LayoutInflater inflater = LayoutInflater.from(context);
						
						// The layout is chosen only when a view is inflated. A recycled
						// convertView is used as it is.
						view = inflater.inflate(drawDevice ? R.layout.list_item_settings_category_device : layoutResId, null);
					}
					
					TextView tv = (TextView)view;
					tv.setTypeface(typeface, drawDevice ? Typeface.ITALIC : Typeface.NORMAL);
					// Row text comes from each item's labelRes, so updateDeviceItem only has to
					// change labelRes to rename the device row.
					tv.setText(parent.getContext().getResources().getString(((ListItem)getItem(position)).getLabelRes()).toUpperCase());
					
					return view;
				}
			};
	        
			// A separate ArrayList is needed because the update methods add and remove rows, while
			// the categories array stays fixed.
			categoryAdapter.items = new ArrayList<ListItem>(Arrays.asList(categories));
			categoryAdapter.typeface = typeface;

			// These calls need the adapter and the list fragment, so they run after the adapter is
			// created. The three row updates also set the adapter on the list.
			updateDeviceItem(); // get current category
	        removeServerItem();
	        updateExamItem();
	        updateSettingsItem();
	        
	        if (twoPane) {
	        	// Reopens the category saved by onItemSelected under settings_subscreen_index. The
	        	// default 0 opens the device type page.
	        	selectCategory(app.service.preferences.getInt("settings_subscreen_index", 0));
	        }
	        
			showSettingsToast();
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// onCreateDialog is the framework hook for managed dialogs, so the flagged warning dialogs
		// are restored at the same time.
		restoreIfReady();
		
		return super.onCreateDialog(id);
	}
	
	@Override
	protected void createDialog(int id) {
		// since we don't have any selectors in ActivityMDList, handle manually
		switch (id) {
		// The pages request the two scanner dialogs through setDialogId with these string ids. A
		// chosen sensor goes to calibState and a chosen heart-rate belt goes to deviceInfo, and
		// both dialogs report dismissal to onDialogDismissed.
		case R.string.SelectYourDevice:
			dialog = new ScannedDevicesDialog(activity, getResources().getString(R.string.SelectYourDevice),
					app.service.eventListener.calibState.enabler.found) {
				@Override
				public void onDeviceSelected(DeviceMatch match) {
					app.service.eventListener.calibState.onDeviceSelected(match);
				}
				
				@Override
				public void onDismissed() {
					onDialogDismissed();
				}
			};
			
			break;
		case R.string.SelectYourHRSensor:
			dialog = new ScannedDevicesDialog(activity, getResources().getString(R.string.SelectYourHRSensor),
					app.service.eventListener.deviceInfo.deviceSearch.found) {
				@Override
				public void onDeviceSelected(DeviceMatch match) {
					app.service.eventListener.deviceInfo.selectDevice(match);
				}
				
				@Override
				public void onDismissed() {
					onDialogDismissed();
				}
			};
			
			break;
		default:
			// Any other dialog id is handled by the base implementation.
			super.createDialog(id);
			break;
		}
	}

	@Override
	protected void onPause() {
		// The listener is removed while paused so that no events update this screen in the
		// background. onResume adds it back.
		super.onPause();
		app.listeners.removeListener(this);
		state.needsRefresh = true; // when we resume, find opened dialogs
    }

	@Override
	protected void onResume() {
		super.onResume();
		app.listeners.addListener(this);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Every result goes first to a pending PermissionHelper. The signal-test file chooser in
		// ExpandedSettingsFragment depends on this.
		if (state.permissionHelper != null) {
			state.permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		
	    // Request 10325 for fine location passes its outcome to both scanners. A missing grant
	    // entry counts as denied.
	    if (requestCode == 10325 &&
	    	permissions.length == 1 &&
	    	permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION)
	    ) {
	    	app.listeners.addListener(this);
	        int perm = grantResults.length == 1 ? grantResults[0] : PackageManager.PERMISSION_DENIED;
	        
	        app.service.eventListener.calibState.setDiscoverable(perm == PackageManager.PERMISSION_GRANTED);
	    	app.service.eventListener.deviceInfo.setSecure(perm == PackageManager.PERMISSION_GRANTED);
	    }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// 10320 passes whether the user answered OK to calibState and deviceInfo. The listener is
		// registered again first so that the state changes triggered here reach the pages.
		case 10320:
			app.listeners.addListener(this);
			app.service.eventListener.calibState.setAutoEnable(resultCode == RESULT_OK);
			app.service.eventListener.deviceInfo.setConsent(resultCode == RESULT_OK);
			break;
		// 10301 is the request code the pages pass to bluetoothManager.requestEnable. When it
		// returns, both scanners check their state again.
		case 10301:
			app.listeners.addListener(this);
			app.service.eventListener.calibState.evaluateState();
			app.service.eventListener.deviceInfo.checkEnabled();
			break;
		// Modes may have changed in the detail activity, so the rows are refreshed before any jump
		// to another category.
		case 10313:
			// update items
			updateDeviceItem();
			updateExamItem();
			updateSettingsItem();
			
			// determine new selection state
			switch (resultCode) {
			// 10501 and 10502 are the results set in handleEvent when exam access or settings mode
			// turned on inside the detail activity.
			case 10501:
				selectCategory(6);
				break;
			case 10502:
				selectCategory(8);
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// shutdown pages only if we pressed back on list itself
		if (getClass().equals(ActivityMDList.class)) {
	        // Only the list activity releases the pages and clears userAccounts. Leaving a detail
	        // screen keeps them, and onCreate builds them again on the next launch of the list.
	        int count = app.service.userAccounts.size();
	        for (int i = 0; i < count; i++) {
		        app.service.userAccounts.get(i).release();
	        }
	        app.service.userAccounts.clear();
		}
        
		// delegate handling to OS
        super.onBackPressed();
    }
	
	@Override
	protected void restoreDialog() {
		// Called from restoreIfReady. Each update method builds its dialog when its ListState flag
		// is set and dismisses any existing one otherwise.
		updateBatteryDialog();
		updateForceDialog();
		updateZeroOarsDialog();
		updateFirmwareDialog();
		updateResetDialog();
	}
	
	/**
	 * The dialog shows lastSeq as the level, or 100 when no device is known. Dismissing clears
	 * both flags, so it stays closed until event 38 finds a low level again.
	 */
	protected void updateBatteryDialog() {
		if (state.showBatteryDialog) {
			if (batteryDialog == null) {
				batteryDialog = new BatteryLowDialog(app, this, state.batteryLow
						, app.service.eventListener.device != null ? app.service.eventListener.device.lastSeq : 100) {
					@Override
					public void onDismissed() {
						state.showBatteryDialog = false;
						state.batteryLow = false;
						batteryDialog = null;
					}
				};
			}
		}
		else if (batteryDialog != null) {
			batteryDialog.dismiss();
		}
	}
	
	/**
	 * A new ZeroOarsDialog is built on each call while showForceDialog is set. Continue finishes
	 * the zero only if the controller is still in state 3, the state that advanceToWait leads to.
	 * The cancel path resets the controller.
	 */
	protected void updateForceDialog() {
		if (state.showForceDialog) {
			forceDialog = new ZeroOarsDialog(this) {
				@Override
				public void onContinue() {
					if (app.service.eventListener.zeroOpmController.state == 3) {
						app.service.eventListener.zeroOpmController.finishZero();
					}
				}
				
				@Override
				public void onCancel2() {
					app.service.eventListener.zeroOpmController.reset();
				}
						
				@Override
				public void onDismissed() {
					state.showForceDialog = false;
					forceDialog = null;
				}
			};
		}
		else if (forceDialog != null) {
			forceDialog.dismiss();
		}
	}
	
	/**
	 * The text is fixed when the dialog is built: ZeroOarsSuccess if zeroEnabled is true,
	 * ZeroOarsFailed otherwise. Confirm does nothing, and dismissing clears the flag.
	 */
	protected void updateZeroOarsDialog() {
		if (state.showZeroOarsDialog) {
			zeroOarsDialog = new MessageDialog(this, app.service.eventListener.zeroOpmController.zeroEnabled ? R.string.ZeroOarsSuccess : R.string.ZeroOarsFailed) {
				@Override
				public void onConfirm() {
				}
				
				@Override
				public void onDismissed() {
					state.showZeroOarsDialog = false;
					zeroOarsDialog = null;
				}
			};
		}
		else if (zeroOarsDialog != null) {
			zeroOarsDialog.dismiss();
		}
	}

	/**
	 * The flag is set in DeviceFragment.onActivityResult when a device request ends in state 4
	 * with error code 2.
	 */
	protected void updateFirmwareDialog() {
		if (state.showFirmwareDialog) {
			firmwareDialog = new MessageDialog(this, R.string.FirmwareOutdated) {
				@Override
				public void onConfirm() {
				}
				
				@Override
				public void onDismissed() {
					state.showFirmwareDialog = false;
					firmwareDialog = null;
				}
			};
		}
		else if (firmwareDialog != null) {
			firmwareDialog.dismiss();
		}
	}
	
	/**
	 * The flag is set by DeviceFragment on event 86 after error code 3. Positive restarts the
	 * zero. If that leaves the controller in state 2, the connection check is started through the
	 * DeviceFragment, so result 10316 reaches that page's onActivityResult and not this
	 * activity's.
	 */
	protected void updateResetDialog() {
		if (state.showResetDialog) {
			resetDialog = new ConfirmDialog(this, 0, R.string.ResetZeroForceRange, R.string.SETZERO, R.string.SKIP) {
				@Override
				public void onPositive() {
					app.service.eventListener.zeroOpmController.reset();
					app.service.eventListener.zeroOpmController.startZero();
					if (app.service.eventListener.zeroOpmController.state == 2) {
						DetailFragment page = fragmentFor(1);
						
						Intent intent = new Intent(ActivityMDList.this.activity, ActivityConnsCheck.class)
							.putExtra("extra_mode", 1)
							.putExtra("extra_check_frmver", true)
							.putExtra("extra_orientation_fixed_portrait", twoPane ? -1 : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						
						page.startActivityForResult(intent, 10316);
					}
				}
						
				@Override
				public void onDismissed() {
					state.showResetDialog = false;
					resetDialog = null;
				}
			};
		}
		else if (resetDialog != null) {
			resetDialog.dismiss();
		}
	}
	
	/**
	 * Only the list has a category adapter. Each row method notifies the adapter and sets it on
	 * the list fragment again so the list redraws.
	 */
	public void removeServerItem() {
		if (getClass().equals(ActivityMDList.class)) {
			categoryAdapter.items.remove(serverItem);
			categoryAdapter.notifyDataSetChanged();
			
			ListFragment fList = (ListFragment)getFragmentManager().findFragmentById(R.id.item_list);
			fList.setListAdapter(categoryAdapter);
		}
	}
	
	/**
	 * The contains check keeps demoItem from being added twice when event 122 repeats. The row is
	 * appended at the end, so turning exam access on while the expanded row is shown gives rows 0
	 * to 5, then 8, then 6.
	 */
	public void updateExamItem() {
		if (getClass().equals(ActivityMDList.class)) {
			if (AppUtils.examModeAccess) {
				if (!categoryAdapter.items.contains(demoItem)) {
					categoryAdapter.items.add(demoItem);
				}
			}
			else {
				categoryAdapter.items.remove(demoItem);
			}
			
			categoryAdapter.notifyDataSetChanged();
			
			ListFragment fList = (ListFragment)getFragmentManager().findFragmentById(R.id.item_list);
			fList.setListAdapter(categoryAdapter);
		}
	}
	
	/**
	 * Same pattern as updateExamItem, for expandedItem and AppUtils.settingsMode.
	 */
	public void updateSettingsItem() {
		if (getClass().equals(ActivityMDList.class)) {
			if (AppUtils.settingsMode) {
				if (!categoryAdapter.items.contains(expandedItem)) {
					categoryAdapter.items.add(expandedItem);
				}
			}
			else {
				categoryAdapter.items.remove(expandedItem);
			}
			
			categoryAdapter.notifyDataSetChanged();
			
			ListFragment fList = (ListFragment)getFragmentManager().findFragmentById(R.id.item_list);
			fList.setListAdapter(categoryAdapter);
		}
	}
	
	/**
	 * Shown on creation of the list when settings mode is already on. It uses its own toast, so
	 * showToast cannot cancel it.
	 */
	public void showSettingsToast() {
		if (AppUtils.settingsMode) {
			Toast.makeText(this, getResources().getString(R.string.SettingsModeOn), Toast.LENGTH_SHORT)
				.show();
		}
	}
	
	/**
	 * Does nothing while categoryAdapter is null, for example before onCreate builds it. Otherwise
	 * the device row's label is replaced with the name for the current deviceType.
	 */
	protected void updateDeviceItem() {
		if (categoryAdapter != null) {
			if (categoryAdapter.items.size() > indexOfCategory(1)) {
				((SimpleListItem)categoryAdapter.items.get(indexOfCategory(1))).labelRes = AppUtils.DeviceModes.getDeviceNameResId(AppUtils.DeviceModes.deviceType);
				categoryAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * A fragment representing settings of the selected item. This fragment is either contained in a {@link ActivityMDList} in two-pane mode (on tablets)
	 * or a {@link ActivityMDDetail} on handsets.
	 */
	public static class DetailFragment extends PreferenceFragment implements WebaApp.Listener {
		/**
		 * Access to activity.
		 */
		ActivityMDList activity;
		
		/**
		 * Shortcut to handle activity detachment.
		 */
		boolean attached;
		
		/**
		 * Adds pref only when no preference with its key is on screen, so repeated calls do not
		 * duplicate it; in that case it returns false. Otherwise it returns the result of the add
		 * or the remove.
		 */
		public boolean setPreferenceVisible(boolean visible, Preference pref) {
			return visible ? (findPreference(pref.getKey()) == null? getPreferenceScreen().addPreference(pref) : false)
						   : getPreferenceScreen().removePreference(pref);
		}
		
		/**
		 * Hook called from onAttach. AccountSyncFragment overrides it to redraw its summary.
		 */
		public void refresh() {
			
		}
		
		/**
		 * Called by the activity right after the pages are created and again when back leaves the
		 * list. Subclasses use it to stop or reset the service state they drive.
		 */
		public void release() {
			
		}

		/**
		 * Receives every event through ActivityMDList.handleEvent, even while the page is
		 * detached.
		 */
		public void handleEvent(IntBitSet event, Object data) {
		}
		
		@Override
		public void onEvent(IntBitSet events, Object data) {
		}
		
		@Override
		@SuppressWarnings("deprecation")
		public void onAttach(Activity activity) {
			super.onAttach(activity);
		    // Pages test attached before touching preferences in handleEvent, because they receive
		    // events while not on screen.
		    attached = true;
		    
		    // when we connect, need refresh app state information for our category
		    refresh();
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

		    // get essential references
		    this.activity = (ActivityMDList)getActivity();
		    if (this.activity.app == null) {
		    	this.activity.app = (WebaApp)this.activity.getApplication();
			}

			// in order for page to function correctly, need to make sure app is in running state
		    if (this.activity.app != null && this.activity.app.service == null) {
	    		// re-run application from scratch
	    		startActivity(new Intent(this.activity, ActivityStartup.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
	    		// The pages cannot work without a running service, so a fresh startup activity is
	    		// launched in a new cleared task and the process exits.
	    		System.exit(0);
	    	}
		    
		    // save our state
		    attached = true;
		}
		
		@Override
		public void onDetach() {
			// Clearing attached after detach makes handleEvent skip view updates for a page that
			// is not on screen.
			super.onDetach();
		    
			// save our state
		    attached = false;
		}
	}
	
	/**
	 * Heart-rate belt page. A single progress preference shows deviceInfo's connection state, and
	 * tapping it forgets the saved belt and starts a new search.
	 */
	public static class HeartRateFragment extends DetailFragment {
		/**
		 * Factory method.
		 */
		public static DetailFragment create(ActivityMDList activity) {
			DetailFragment fragment = new HeartRateFragment();
			fragment.activity = activity;
			
			return fragment;
		}
		
		/**
		 * With initial true and deviceInfo in state 1, the title shows the saved belt name, or
		 * HRNotSet if none is saved. Otherwise title and summary are rebuilt from empty strings,
		 * so a state not listed in the switch blanks both.
		 */
		public void updateSummary(boolean initial) {
			PreferenceProgressBar pref = (PreferenceProgressBar) findPreference("pref_key_hr");

			if (pref != null) {
				if (initial && activity.app.service.eventListener.deviceInfo.state == 1) {
					// connected at start up, special message boxes
					String devName = activity.app.service.preferences.getString("curr_hr_belt_bt_name", "");
					pref.setTitle(TextUtils.isEmpty(devName) ? getString(R.string.HRNotSet) : getString(R.string.SetTo) + devName);
					pref.setSummary(getString(R.string.PressToSetToNearestHRSensor));
					pref.hide();
				}
				else {
					String title = "", text = "";
					int state = activity.app.service.eventListener.deviceInfo.state;

					switch (state) {
					// State 1 keeps the last saved belt name as the title, if there is one.
					case 1:
						String savedName = activity.app.service.preferences.getString("curr_hr_belt_bt_name", "");
						if (!TextUtils.isEmpty(savedName)) {
							title = getString(R.string.SetTo) + savedName;
						}
						text = getString(R.string.PressToSetToNearestHRSensor);
						pref.hide();
						break;
					case 3:
						title = getString(R.string.EnablingBluetooth);
						pref.hide();
						break;
					case 4:
						pref.hide();

						title = getString(R.string.EnablingLocation);
						// keep searching, but only on UI thread (since we got
						// event not originated from listeners with that thread)
						activity.app.service.eventListener.deviceInfo.requestPermission(activity);
						break;
					case 5:
						pref.resetTypeface();

						text = getString(R.string.Disconnecting);
						break;
					case 6:
						pref.resetTypeface();

						text = getString(R.string.Scanning);
						break;
					case 7:
						int sub = activity.app.service.eventListener.deviceInfo.subState;

						pref.hide();

						text = getString(R.string.PressToSetToNearestHRSensor);

						switch (sub) {
						case 0:
							title = getString(R.string.UnableToScannBTDenied);
							break;
						case 1:
						case 2:
							title = getString(R.string.UnableToScannLocDenied);
							break;
						case 4:
							title = getString(R.string.SelectYourDevice);
							break;
						case 5:
							String devName = AppUtils.BluetoothUtils.getDeviceLabel(activity.app.service.eventListener.deviceInfo.selectedDevice.device);
							// fall back to the address when there is no label
							if (TextUtils.isEmpty(devName)) {
								devName = activity.app.service.eventListener.deviceInfo.selectedDevice.device.getAddress();
							}

							// When neither a label nor an address is found, control falls through
							// to default and the title becomes NotDetectedMakeSureTurnedOnHR
							// instead of staying empty.
							if (!TextUtils.isEmpty(devName)) {
								title = getString(R.string.SetTo) + devName;
								break;
							}
						default:
							title = getString(R.string.NotDetectedMakeSureTurnedOnHR);
							break;
						}

						break;
					default:
						break;
					}

					pref.setTitle(title);
					pref.setSummary(text);
				}
			}
		}
		

		@Override
		public void release() {
			// Ends any connection to the heart-rate belt. This also runs once right after the page
			// is created.
			activity.app.service.eventListener.deviceInfo.disconnect();
		}
		
		@Override
		public void handleEvent(IntBitSet event, Object data) {
            if (attached) {
                if (event.contains(70)) {
                	updateSummary(false);
                	
                	switch (activity.app.service.eventListener.deviceInfo.state) {
                	// In state 3 with Bluetooth present but off, a false return from requestEnable
                	// leads to checkEnabled at once. Otherwise the follow-up checkEnabled comes
                	// from ActivityMDList.onActivityResult under request 10301.
                	case 3:
        	    		if (activity.app.service.eventListener.deviceInfo.available
        	    				&& !activity.app.service.eventListener.deviceInfo.enabled
        	    				&& !activity.app.service.bluetoothManager.requestEnable(activity, 10301)
        	    				) {
        	    			// no need to wait, we can start scanning already
        	    			activity.app.service.eventListener.deviceInfo.checkEnabled();
        	    		}
        	    		
        	    		break;
        	    	case 7:
            			switch (activity.app.service.eventListener.deviceInfo.subState) {
            			// Sub-state 4 asks the activity for the scanner dialog and returns. The
            			// chosen belt reaches deviceInfo.selectDevice through createDialog.
            			case 4:
                			activity.setDialogId(R.string.SelectYourHRSensor);
        					return;
        				case 5:
        					// Sub-state 5 saves the selected belt's label and address. Any other
        					// sub-state in state 7 clears both saved keys.
        					activity.app.service.preferences.putString("curr_hr_belt_bt_name", AppUtils.BluetoothUtils.getDeviceLabel(activity.app.service.eventListener.deviceInfo.selectedDevice.device));
        					activity.app.service.preferences.putString("curr_hr_belt_bt_address", activity.app.service.eventListener.deviceInfo.selectedDevice.device.getAddress());
        					
        					break;
        				default:
        					// clear name, unless asked to select
        					activity.app.service.preferences.putString("curr_hr_belt_bt_name", "");
        					activity.app.service.preferences.putString("curr_hr_belt_bt_address", "");
        					
        					break;
            			}
        	    		break;
                	}
                }
            }
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences_hr);
			
			final PreferenceProgressBar mHrPref = (PreferenceProgressBar) findPreference("pref_key_hr");

			if (mHrPref != null) {
				mHrPref.setTypeface(activity.typeface);
				// A tap disconnects, clears the saved name and address, and then calls startCheck
				// followed by requestEnable, so the search starts over with no remembered belt.
				mHrPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						activity.app.service.eventListener.deviceInfo.disconnect();
						// forget the remembered sensor
						activity.app.service.preferences.putString("curr_hr_belt_bt_name", "");
						activity.app.service.preferences.putString("curr_hr_belt_bt_address", "");
						
						// now connect
						activity.app.service.eventListener.deviceInfo.startCheck();
						activity.app.service.eventListener.deviceInfo.requestEnable();
						
						return true;
					}
				});
			}

			// Passing initial true selects the startup branch, so a belt that is already connected
			// shows its saved name.
			updateSummary(true);
		}
	}
	
	/**
	 * Device type page. One list sets the device mode through the service, and a second list
	 * stores the side preference; the side list is visible only for some types.
	 */
	public static class DeviceTypeFragment extends DetailFragment {
		/**
		 * Contains device type list.
		 */
		PreferenceListView deviceTypeList;
		/**
		 * Contains device side list.
		 */
		PreferenceListView deviceSideList;
		
		/**
		 * Factory method.
		 */
		public static DetailFragment create(ActivityMDList activity) {
			DetailFragment fragment = new DeviceTypeFragment();
			fragment.activity = activity;
			
			return fragment;
		}
		
		@Override
		public void handleEvent(IntBitSet event, Object data) {
            // Event 125 is the same event on which ActivityMDList relabels the device row. Here it
            // re-evaluates whether the side list is shown.
            if (event.contains(125)) {
            	this.updateSideList();
            }
		}
		
		/**
		 * Shows side selection only for device types 2 and 7.
		 */
		public void updateSideList() {
			if (deviceSideList != null) {
				setPreferenceVisible(AppUtils.DeviceModes.deviceType == 2
								  || AppUtils.DeviceModes.deviceType == 7
						, deviceSideList);
			}
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences_device_type);
			
			deviceTypeList = (PreferenceListView) findPreference("pref_key_device_type");

			if (deviceTypeList != null) {
				deviceTypeList.setTypeface(activity.typeface);
				// The adapter maps five positions to device type ids: position 0 to 0, 1 to 1, 2
				// to 3, 3 to 4 and 4 to 6. The labels are the matching strings, upper-cased.
				TouchSelectAdapter typeAdapter = new TouchSelectAdapter() {
					@Override
					public int getCount() {
						return 5;
					}
					
					@Override
					public Object getItem(int position) {
						int resId;
						switch (position) {
						case 1:
							resId = R.string.DevTypeModeKayak_Name;
							break;
						case 2:
							resId = R.string.DevTypeModeSwim_Name;
							break;
						case 3:
							resId = R.string.DevTypeModeCrossCountry_Name;
							break;
						case 4:
							resId = R.string.DevTypeModeCustom_Name;
							break;
						default:
							resId = R.string.DevTypeOPM_Name;
							break;
						}
						
						return getResources().getString(resId).toUpperCase();
					}
					
					@Override
					public long getItemId(int position) {
						long resId;
						
						switch (position) {
						case 1: // kayak
							resId = 1L;
							break;
						case 2: // swim
							resId = 3L;
							break;
						case 3:
							resId = 4L;
							break;
						case 4:
							resId = 6L;
							break;
						default:
							resId = 0L;
							break;
						}
						
						return resId;
					}
					
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						View result = convertView;
						Context context = parent.getContext();
						
						if (result == null) {
							LayoutInflater inflater = LayoutInflater.from(context);
							
							result = inflater.inflate(R.layout.list_item_device_type, null);
						}
						
						TextView tv;
						tv = (TextView)result;
						
						tv.setSingleLine(true);
						tv.setTypeface(DeviceTypeFragment.this.activity.typeface);
						tv.setText((String)getItem(position));
						// The row at selectedPosition gets weba_gray_ll. Otherwise the row whose
						// id equals the current deviceType gets weba_gray_llt, and every other row
						// is transparent. For example, deviceType 4 marks position 3.
						tv.setBackgroundColor(context.getResources().getColor(
								position == selectedPosition ? R.color.weba_gray_ll
								: getItemId(position) == AppUtils.DeviceModes.deviceType ? R.color.weba_gray_llt 
								: R.color.transparent
							)
						);
						
						return result;
					}
				};
				typeAdapter.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The item id, not the position, is passed as the device mode, so tapping
						// position 2 sets mode 3.
						activity.app.service.eventListener.setDeviceMode((int)id);
					}
				});
				deviceTypeList.setPendingAdapter(typeAdapter);
			}
			
			deviceSideList = (PreferenceListView) findPreference("pref_key_device_side");

			if (deviceSideList != null) {
				deviceSideList.setTypeface(activity.typeface);
				// Two rows: Left at position 0 and Right at position 1. Every id is 0, so only the
				// position carries the choice.
				TouchSelectAdapter sideAdapter = new TouchSelectAdapter() {
					@Override
					public int getCount() {
						return 2;
					}
					
					@Override
					public Object getItem(int position) {
						return getResources().getString(position != 1 ? R.string.Left : R.string.Right).toUpperCase();
					}
					
					@Override
					public long getItemId(int position) {
						return 0L;
					}
					
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						View result = convertView;
						Context context = parent.getContext();
						
						if (result == null) {
							LayoutInflater inflater = LayoutInflater.from(context);
							
							result = inflater.inflate(R.layout.list_item_device_type, null);
						}
						
						TextView tv;
						tv = (TextView)result;
						
						tv.setSingleLine(true);
						tv.setTypeface(DeviceTypeFragment.this.activity.typeface);
						tv.setText((String)getItem(position));
						// A device_side value of true, which is also the default, marks Left;
						// false marks Right.
						tv.setBackgroundColor(context.getResources().getColor(
								position == selectedPosition ? R.color.weba_gray_ll
								: (position == (DeviceTypeFragment.this.activity.app.service.preferences.getBoolean("device_side", true) ? 0 : 1))
								? R.color.weba_gray_llt 
								: R.color.transparent
							)
						);
						
						return result;
					}
				};
				sideAdapter.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Tapping Left stores true and tapping Right stores false, matching the
						// highlight rule above.
						activity.app.service.preferences.putBoolean("device_side", position == 0);
					}
				});
				deviceSideList.setPendingAdapter(sideAdapter);
			}
			
			// Runs after both lists are bound, so the side list starts with the right visibility
			// for the current type.
			updateSideList();
		}
	}
	
	/**
	 * Sensor page: connection summary, battery, ADC gain, zero, firmware policy, calibration and
	 * sensor properties. An action that needs the sensor first puts a service controller into its
	 * request state and then starts ActivityConnsCheck with request 10316. onActivityResult then
	 * advances whichever controllers are waiting.
	 */
	public static class DeviceFragment extends DetailFragment {
		/**
		 * Contains name of target device.
		 */
		PreferenceProgressBar devicePref;
		/**
		 * Contains checkbox for use of location settings.
		 */
		PreferenceCheckBoxPersistant useLocationPref;
		/**
		 * Shows the battery level and allows to refresh it.
		 */
		PreferenceProgressBar batteryPref;
		/**
		 * Contains the ADC gain selection.
		 */
		PreferencePopupMenu adcGainPref;
		/**
		 * Contains zero oars functionality.
		 */
		PreferenceLabel zeroOarsPref;
		
		/**
		 * Contains firmware update control.
		 */
		PreferencePopupMenu firmwarePref;
		
		/**
		 * The calibration and sensor property entries both open activities that return under
		 * 10318.
		 */
		PreferenceLabel calibrationPref;
		PreferenceLabel sensorPropertiesPref;
		
		/**
		 * Factory method.
		 */
		public static DetailFragment create(ActivityMDList activity) {
			DetailFragment fragment = new DeviceFragment();
			fragment.activity = activity;
			
			return fragment;
		}
		
		/**
		 * Works like HeartRateFragment.updateSummary, but for calibState. Names pass through
		 * passThroughName for the current config, and several texts are built by formatDeviceInfo.
		 * States 6 and 7 also refresh the battery line.
		 */
		public void updateDeviceSummary(boolean initial) {
			if (initial && activity.app.service.eventListener.calibState.state == 1) {
				// connected at start up, special message boxes
				String devName = AppUtils.BluetoothUtils.passThroughName(AppUtils.DeviceModes.currentConfig,
						activity.app.service.preferences.getString(AppUtils.DeviceModes.getSensorBtNameKey(), ""));
				devicePref.setTitle(TextUtils.isEmpty(devName) ? AppUtils.DeviceModes.formatDeviceInfo(activity, R.string.DeviceNotSetParam) : getString(R.string.SetTo) + devName);
				devicePref.setSummary(AppUtils.DeviceModes.formatDeviceInfo(activity, R.string.PressToSetToNearestDeviceParam));
				devicePref.hide();
			}
			else {
				String title = "", text = "";
				int state = activity.app.service.eventListener.calibState.state;
				
				switch (state) {
				case 1:
					String savedName = AppUtils.BluetoothUtils.passThroughName(AppUtils.DeviceModes.currentConfig,
							activity.app.service.preferences.getString(AppUtils.DeviceModes.getSensorBtNameKey(), ""));
					if (!TextUtils.isEmpty(savedName)) {
						title = getString(R.string.SetTo) + savedName;
					}
					text = AppUtils.DeviceModes.formatDeviceInfo(activity, R.string.PressToSetToNearestDeviceParam);
					devicePref.hide();
					break;
				case 3:
					title = getString(R.string.EnablingBluetooth);
					devicePref.hide();
					break;
				case 4:
					devicePref.hide();
					
					title = getString(R.string.EnablingLocation);
					// keep searching, but only on UI thread (since we got event not originated from listeners with that thread)
					activity.app.service.eventListener.calibState.requestEnable(activity);
					break;
				case 5:
					devicePref.resetTypeface();
					
					text = getString(R.string.Disconnecting);
					break;
				case 6:
					updateBatteryPref(); // we need to update, that's the easiest way
					devicePref.resetTypeface();
					
					text = getString(R.string.Scanning);
					break;
				case 7:
					int sub = activity.app.service.eventListener.calibState.subState;
					
					updateBatteryPref(); // we need to update, that's the easiest way
					devicePref.hide();

					text = AppUtils.DeviceModes.formatDeviceInfo(activity, R.string.PressToSetParam);
					
					switch (sub) {
					case 0:
						title = getString(R.string.UnableToScannBTDenied);
						break;
					case 1:
					case 2:
						title = getString(R.string.UnableToScannLocDenied);
						break;
					case 4:
						title = getString(R.string.SelectYourDevice);
						break;
					case 5:
						// Here an empty name falls through to the default
						// NotDetectedMakeSureTurnedOnParam title; no address is used as a
						// fallback.
						String devName = AppUtils.BluetoothUtils.passThroughName(AppUtils.DeviceModes.currentConfig, activity.app.service.eventListener.calibState.selectedDevice.device.getName());
						if (!TextUtils.isEmpty(devName)) { // just label because get name can fail!
							title = getString(R.string.SetTo) + devName;
							break;
						}
					default:
						title = AppUtils.DeviceModes.formatDeviceInfo(activity, R.string.NotDetectedMakeSureTurnedOnParam);
						break;
					}
					
					break;
				default:
					break;
				}
				
				devicePref.setTitle(title);
				devicePref.setSummary(text);
			}
		}
		
		/**
		 * The battery summary follows consentStep.step: steps 1 and 4 show the level text, 2 shows
		 * ConnectingDots, 3 shows UpdatingDots, and any other step leaves the summary empty.
		 */
		public void updateBatteryPref() {
			if (batteryPref != null) {

				String text = "";

				switch (activity.app.service.eventListener.consentStep.step) {
				case 1:
				case 4:
					batteryPref.hide();
					
					text = batteryValueText();
					break;
				case 2:
					batteryPref.resetTypeface();
					
					text = getString(R.string.ConnectingDots);
					break;
				case 3:
					batteryPref.resetTypeface();
					
					text = getString(R.string.UpdatingDots);
					break;
				default:
					break;
				}

				batteryPref.setSummary(text);
			}
		}
		
		/**
		 * The level is shown only while connected with lastSeq at 0 or above. For example, lastSeq
		 * 57 is formatted into BatteryValue, while -1 gives PressToRefresh.
		 */
		String batteryValueText() {
			String result;
			
			synchronized (activity.app.service.eventListener) {
				if (activity.app.service.eventListener.isConnectedToDevice3() && activity.app.service.eventListener.device.lastSeq >= 0) {
					result = String.format(getString(R.string.BatteryValue), activity.app.service.eventListener.device.lastSeq);
				}
				else {
					result = getString(R.string.PressToRefresh);
				}
			}
			
			return result;
		}

		/**
		 * Configured means calibState is in state 1 or 7 and a sensor name is saved under the
		 * current config's key. Every sensor action below checks this before it starts.
		 */
		public boolean isDeviceConfigured() {
			return ((activity.app.service.eventListener.calibState.state == 1)
						|| (activity.app.service.eventListener.calibState.state == 7))
					&& !TextUtils.isEmpty(activity.app.service.preferences.getString(AppUtils.DeviceModes.getSensorBtNameKey(), ""));
		}
		
		/**
		 * Every device-dependent entry follows devConfigured. ADC gain also needs defaultPort 81,
		 * and calibration also needs deviceType 0 or calibration mode. For example, a configured
		 * device with type 3 and calibMode off hides calibration but shows battery, zero and
		 * properties.
		 */
		public void updateEnabledState() {
			boolean devConfigured = isDeviceConfigured();
			
			// battery
			if (batteryPref != null) {
				setPreferenceVisible(devConfigured, batteryPref);
			}
			
			// adc gain
			if (adcGainPref != null) {
				// The entries are rebuilt before the visibility change, so a popup that reappears
				// holds current values.
				updatePopupEntries();
				setPreferenceVisible((devConfigured && (AppUtils.DeviceModes.defaultPort == 81))
									, adcGainPref);
			}
			
			// zero oars
			if (zeroOarsPref != null) {
				setPreferenceVisible(devConfigured, zeroOarsPref);
			}
			
			// calibration
			if (calibrationPref != null) {
				setPreferenceVisible((!devConfigured)
						|| (AppUtils.DeviceModes.deviceType != 0 && !AppUtils.calibMode)
						? false
								: 
									true
								, calibrationPref);
			}

			// sensor properties
			if (sensorPropertiesPref != null) {
				setPreferenceVisible(devConfigured, sensorPropertiesPref);
			}
		}

		/**
		 * With a connected device whose retries value is 0 or more, the popup offers ids 9, 6 and
		 * 4 for Times05, Times1 and Times2. It selects the pending target while deviceRequest is
		 * in state 3 with a specific target, and otherwise the value from device.retries. Without
		 * a connection, the popup is emptied.
		 */
		public void updatePopupEntries() {
			if ((adcGainPref != null) && (AppUtils.DeviceModes.defaultPort == 81)) {
				if (activity.app.service.eventListener.isConnectedToDevice3() && activity.app.service.eventListener.device.retries >= 0) {
					adcGainPref.clearEntries();
					adcGainPref.addEntry(9, R.string.Times05);
					adcGainPref.addEntry(6, R.string.Times1);
					adcGainPref.addEntry(4, R.string.Times2);

					adcGainPref.setSelectedId(
							(activity.app.service.eventListener.deviceRequest.state == 3)
							&& !activity.app.service.eventListener.deviceRequest.isAnyTarget()
							? activity.app.service.eventListener.deviceRequest.target : activity.app.service.eventListener.device.retries);
				}
				else {
					adcGainPref.clearEntries();
				}

				adcGainPref.resetTypeface();
				adcGainPref.updateLayout();
			}
		}
		
		/**
		 * The location checkbox is shown only for device type 0 while locationClient.settingsOk is
		 * true.
		 */
		public void updateUseLocationPref() {
			if (useLocationPref != null) {
				setPreferenceVisible(AppUtils.DeviceModes.deviceType == 0
									&& activity.app.service.locationClient.settingsOk, useLocationPref);
			}
		}
		
		/**
		 * The firmware popup selection follows firmware_update_control, whose default 0 is the
		 * AlwaysAsk entry.
		 */
		public void updateFirmwarePref() {
			firmwarePref.setSelectedId(activity.app.service.preferences.getInt("firmware_update_control", 0));
		}
		
		/**
		 * Same rule as the calibration branch of updateEnabledState, applied on its own for event
		 * 124.
		 */
		public void updateCalibrationPref() {
			if (calibrationPref != null) {
				setPreferenceVisible((AppUtils.DeviceModes.deviceType == 0
									|| AppUtils.calibMode)
									&& isDeviceConfigured(), calibrationPref);
			}
		}

		/**
		 * Destroys the scanner and resets the three request controllers, so a later visit starts
		 * with no pending battery, zero or gain request.
		 */
		@Override
		public void release() {
			activity.app.service.eventListener.calibState.destroy();
			activity.app.service.eventListener.consentStep.reset();
			activity.app.service.eventListener.zeroOpmController.reset();
			activity.app.service.eventListener.deviceRequest.reset();
		}
		
		@Override
		public void handleEvent(IntBitSet event, Object data) {
            if (attached) {
        		// Event 69 handling mirrors the heart-rate page for calibState. Here sub-state 4
        		// breaks instead of returning, so updateEnabledState still runs afterwards.
        		if (event.contains(69)) {
                	updateDeviceSummary(false);
                	
                	switch (activity.app.service.eventListener.calibState.state) {
                	case 3:
			    		if (activity.app.service.eventListener.calibState.btSupported
			    				&& !activity.app.service.eventListener.calibState.btEnabled
			    				&& !activity.app.service.bluetoothManager.requestEnable(activity, 10301)
			    				) {
			    			// no need to wait, we can start scanning already
			    			activity.app.service.eventListener.calibState.evaluateState();
			    		}

			    		break;
			    	case 7:
	        			switch (activity.app.service.eventListener.calibState.subState) {
	        			case 4:
	            			activity.setDialogId(R.string.SelectYourDevice);
							break;
						case 5:
							activity.app.service.preferences.putString(AppUtils.DeviceModes.getSensorBtNameKey(), activity.app.service.eventListener.calibState.selectedDevice.device.getName());
							activity.app.service.preferences.putString(AppUtils.DeviceModes.getSensorBtAddressKey(), activity.app.service.eventListener.calibState.selectedDevice.device.getAddress());
							break;
						default:
							// clear name, unless asked to select
							activity.app.service.preferences.putString(AppUtils.DeviceModes.getSensorBtNameKey(), "");
							activity.app.service.preferences.putString(AppUtils.DeviceModes.getSensorBtAddressKey(), "");

							// clear force zero value
							if (AppUtils.DeviceModes.typeCategory == 0) {
								// For type category 0, losing the sensor also writes
								// Integer.MIN_VALUE to force_zero_opm. The device click listener
								// does the same.
								activity.app.service.preferences.putInt("force_zero_opm", Integer.MIN_VALUE);
							}

							break;
	        			}
			    		break;
	                }
                	
                	updateEnabledState();
                }
                
                // Event 87 refreshes only the gain popup.
                if (event.contains(87)) {
                	updatePopupEntries();
                }
                
                // A device request that failed with error code 3 for a specific target opens
                // ActivityMDList's dialog offering to reset the zero force range.
                if (event.contains(86) && activity.app.service.eventListener.deviceRequest.state == 4
                		&& activity.app.service.eventListener.deviceRequest.errorCode == 3
                		&& !activity.app.service.eventListener.deviceRequest.isAnyTarget()) {
                	// we need to show the dialog here as well
                	activity.state.showResetDialog = true;
                	activity.updateResetDialog();
                }

                // Events 84 and 37 refresh the battery line and the visibility of the device
                // entries.
                if (event.containsAny(84, 37)) {
                	updateBatteryPref();
                	
                	updateEnabledState();
                }
                
                if (event.contains(124)) {
                	updateCalibrationPref();
                }

                // Event 125 rebuilds every part of the page, because the sensor name key and the
                // visibility rules depend on AppUtils.DeviceModes.
                if (event.contains(125)) {
					updateDeviceSummary(false);
					updateUseLocationPref();
					updatePopupEntries();
					updateBatteryPref();
					updateFirmwarePref();
					
					updateEnabledState();
                }
            }
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			
			switch (requestCode) {
			// 10316 is the result of the connection check started by this page or by the reset
			// dialog. On success with a live device, waiting controllers run in this order: a zero
			// controller in state 2 calls advanceToWait and, on reaching state 3, shows the force
			// dialog; a device request in state 2 is sent; a consent step at step 2 sends its
			// request.
			case 10316:
		        if ((resultCode == Activity.RESULT_OK) && activity.app.service.eventListener.isConnectedToDevice3()) {
		        	if (activity.app.service.eventListener.zeroOpmController.state == 2) {
		        		activity.app.service.eventListener.zeroOpmController.advanceToWait();
                		
                		if (activity.app.service.eventListener.zeroOpmController.state == 3) {
                    		// we need to show the dialog here
                			activity.state.showForceDialog = true;
                            activity.updateForceDialog();
                		}
		        	}

	        		if (activity.app.service.eventListener.deviceRequest.state == 2) {
	        			activity.app.service.eventListener.deviceRequest.sendRequest();
	        			
	        			// If sending ends in state 4 with error code 2, the outdated-firmware
	        			// message is shown and the request is cleared.
	        			if ((activity.app.service.eventListener.deviceRequest.state == 4) && (activity.app.service.eventListener.deviceRequest.errorCode == 2)) {
	        				// show the outdated firmware message
	        				activity.state.showFirmwareDialog = true;
	        				activity.updateFirmwareDialog();
	        		
	        				// apply the change right away
	        				activity.app.service.eventListener.deviceRequest.clear();
	        			}
	        		}
	        		else {
	        			updatePopupEntries(); // need to update anyway
	        		}

	        		if (activity.app.service.eventListener.consentStep.step == 2) {
	        			activity.app.service.eventListener.consentStep.sendRequest();
	        		}
		        } else {
		            // connection checker was rejected - reset battery state
		            activity.app.service.eventListener.consentStep.reset();
		        }
				
		        // These refreshes run for both outcomes, so a rejected check also shows the reset
		        // battery state.
		        updateBatteryPref();
		        
		        updatePopupEntries();
				break;
			// 10318 returns from calibration or sensor properties, after which the gain and
			// firmware entries are read again.
			case 10318:
				// refresh popup and select appropriate value
				updatePopupEntries();
				updateFirmwarePref();
				break;
			default:
				break;
			}
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences_device);
			
			devicePref = (PreferenceProgressBar) findPreference("pref_key_device");

			if (devicePref != null) {
				devicePref.setTypeface(activity.typeface);
				// A tap forgets the saved sensor and restarts the scan: destroy, clear the name
				// and address, then startCheck and onStart.
				devicePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						activity.app.service.eventListener.calibState.destroy();

						activity.app.service.preferences.putString(AppUtils.DeviceModes.getSensorBtNameKey(), "");
						activity.app.service.preferences.putString(AppUtils.DeviceModes.getSensorBtAddressKey(), "");

						if (AppUtils.DeviceModes.typeCategory == 0) {
							activity.app.service.preferences.putInt("force_zero_opm", Integer.MIN_VALUE);
						}

						activity.app.service.eventListener.calibState.startCheck();
						activity.app.service.eventListener.calibState.onStart();
						
						return true;
					}
				});
			}
			
			useLocationPref = (PreferenceCheckBoxPersistant) findPreference("pref_key_use_location_settings");

			if (useLocationPref != null) {
				useLocationPref.setTypeface(activity.typeface);
				useLocationPref.setChecked(true);
			}
			
			batteryPref = (PreferenceProgressBar) findPreference("pref_key_sensor_battery");

			if (batteryPref != null) {
				batteryPref.setTypeface(activity.typeface);
				// A battery refresh restarts consentStep. Only when start leaves it at step 2 is
				// the connection check launched, and the request is then sent from
				// onActivityResult under 10316.
				batteryPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// update bat value only if (previously) have been configured
						if (isDeviceConfigured()) {
							activity.app.service.eventListener.consentStep.reset();
	                		activity.app.service.eventListener.consentStep.start();
	                		if (activity.app.service.eventListener.consentStep.step == 2) {
	    						Intent intent = new Intent(activity, ActivityConnsCheck.class)
									.putExtra("extra_mode", 1)
									.putExtra("extra_check_frmver", true)
									.putExtra("extra_orientation_fixed_portrait",
											activity.twoPane ? -1 : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

	                			startActivityForResult(intent, 10316);
	                		}
						}
						
						return true;
					}
				});
			}
			
			adcGainPref = (PreferencePopupMenu) findPreference("pref_key_adc_gain");

			if (adcGainPref != null) {
				adcGainPref.setTypeface(activity.typeface);
				updatePopupEntries();
				// Picking a gain records it as the target. If that puts deviceRequest in state 2,
				// the connection check runs, and the request is sent from onActivityResult.
				adcGainPref.setValueListener(new PreferencePopupMenu.PopupValueListener() {
					@Override
					public void onValueSelected(int id) {
						if (isDeviceConfigured()) {
							activity.app.service.eventListener.deviceRequest.reset(); // discard current mode
							activity.app.service.eventListener.deviceRequest.setTarget(id);
	
							if (activity.app.service.eventListener.deviceRequest.state == 2) {
								Intent intent = new Intent(activity, ActivityConnsCheck.class)
									.putExtra("extra_mode", 1)
									.putExtra("extra_check_frmver", true)
									.putExtra("extra_orientation_fixed_portrait",
											activity.twoPane ? -1 : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
								
				    			startActivityForResult(intent, 10316);
							}
						}
					}
				});
				// A tap starts a gain read through cancelRequest only while no value is known,
				// that is, when not connected or when retries is below 0.
				adcGainPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// user can click on adc gain only if have no known value
						if (!activity.app.service.eventListener.isConnectedToDevice3() || (activity.app.service.eventListener.device.retries < 0)) {
							if (isDeviceConfigured()) {
								activity.app.service.eventListener.deviceRequest.reset(); // discard current mode
								activity.app.service.eventListener.deviceRequest.cancelRequest(); // get adc gain

								if (activity.app.service.eventListener.deviceRequest.state == 2) {
									Intent intent = new Intent(activity, ActivityConnsCheck.class)
										.putExtra("extra_mode", 1)
										.putExtra("extra_check_frmver", true)
										.putExtra("extra_orientation_fixed_portrait",
												activity.twoPane ? -1 : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
									
					    			startActivityForResult(intent, 10316);
								}
							}
						}
						
						return true;
					}
				});
			}
			
			zeroOarsPref = (PreferenceLabel) findPreference("pref_key_zero_oars");

			if (zeroOarsPref != null) {
				zeroOarsPref.setTypeface(activity.typeface);
				// Zeroing starts the same way: reset, then startZero, then, in state 2, the
				// connection check whose result advances the controller.
				zeroOarsPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						if (isDeviceConfigured()) {
							activity.app.service.eventListener.zeroOpmController.reset();
	                		activity.app.service.eventListener.zeroOpmController.startZero();
	                		if (activity.app.service.eventListener.zeroOpmController.state == 2) {
	    						Intent intent = new Intent(activity, ActivityConnsCheck.class)
									.putExtra("extra_mode", 1)
									.putExtra("extra_check_frmver", true)
									.putExtra("extra_orientation_fixed_portrait",
											activity.twoPane ? -1 : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

	                			startActivityForResult(intent, 10316);
	                		}
						}
						
						return true;
					}
				});
			}
			
			firmwarePref = (PreferencePopupMenu) findPreference("pref_key_firmware_update");

			if (firmwarePref != null) {
				firmwarePref.setTypeface(activity.typeface);
				// Policy ids 0, 1 and 2 pair with AlwaysAsk, AlwaysUpdate and NeverUpdate, and a
				// selection is saved straight to firmware_update_control.
				firmwarePref.addEntry(0, R.string.AlwaysAsk);
				firmwarePref.addEntry(1, R.string.AlwaysUpdate);
				firmwarePref.addEntry(2, R.string.NeverUpdate);
				firmwarePref.setValueListener(new PreferencePopupMenu.PopupValueListener() {
					@Override
					public void onValueSelected(int id) {
						activity.app.service.preferences.putInt("firmware_update_control", id);
					}
				});
			}
			
			calibrationPref = (PreferenceLabel) findPreference("pref_key_calibration");

			if (calibrationPref != null) {
				calibrationPref.setTypeface(activity.typeface);
				// calib_mode is stored before launching. Device types other than 0 always open
				// ActivityCalibration; type 0 opens it in calibration mode and opens the wizard
				// otherwise. The result returns as 10318.
				calibrationPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						if (isDeviceConfigured()) {
			    			// remember how calibration was requested
			    			activity.app.service.preferences.putBoolean("calib_mode", AppUtils.calibMode);

	                		Intent intent;
	                		
	                		if (AppUtils.DeviceModes.deviceType != 0) {
	    						intent = new Intent(activity, ActivityCalibration.class);
	                		}
	                		else {
	                			intent = new Intent(activity, AppUtils.calibMode ? ActivityCalibration.class : ActivityCalibrationWizard.class);
	                		}
	                		
                			startActivityForResult(intent, 10318);
	                	}
						return true;
					}
				});
			}
			
			sensorPropertiesPref = (PreferenceLabel) findPreference("pref_key_sensor_properties");

			if (sensorPropertiesPref != null) {
				sensorPropertiesPref.setTypeface(activity.typeface);
				sensorPropertiesPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						if (isDeviceConfigured()) {
			    			// remember how calibration was requested
			    			activity.app.service.preferences.putBoolean("calib_mode", AppUtils.calibMode);
							
                			// The properties screen also returns under 10318 and gets the
                			// orientation rule the other launched activities use.
                			Intent intent = new Intent(activity, ActivitySensorProperties.class)
								.putExtra("extra_orientation_fixed_portrait",
										activity.twoPane ? -1 : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                			
							startActivityForResult(intent, 10318);
	                	}

						return true;
					}
				});
			}
			
			// updateEnabledState runs last; it also rebuilds the gain popup before showing or
			// hiding it.
			updateDeviceSummary(true);
			updateUseLocationPref();
			updateBatteryPref();
			updateFirmwarePref();
			updateEnabledState();
		}
	}
	
	/**
	 * Presents audio notification settings.
	 */
	public static class SoundFragment extends DetailFragment {
		/**
		 * Factory method.
		 */
		public static DetailFragment create(ActivityMDList activity) {
			DetailFragment fragment = new SoundFragment();
			fragment.activity = activity;
			
			return fragment;
		}
		
		/**
		 * Binds the static header and the two audio checkboxes, giving each the activity typeface
		 * and calling setChecked(true) on the checkboxes.
		 */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences_sound);
			
			PreferenceStatic mAudioNotifications = (PreferenceStatic) findPreference("pref_key_audio_notifications");
			if (mAudioNotifications != null) {
				mAudioNotifications.setTypeface(activity.typeface);
			}
			
			PreferenceCheckBoxPersistant pref = (PreferenceCheckBoxPersistant) findPreference("pref_key_audio_notifications_workout_end");
			if (pref != null) {
				pref.setTypeface(activity.typeface);
				pref.setChecked(true);
			}
			
			pref = (PreferenceCheckBoxPersistant) findPreference("pref_key_audio_notifications_disconnect");
			if (pref != null) {
				pref.setTypeface(activity.typeface);
				pref.setChecked(true);
			}
		}
	}
	
	/**
	 * File page: the save checkbox, the output location text and the session partition popup.
	 */
	public static class FileFragment extends DetailFragment {
		/**
		 * Shows a list of options available for session partition.
		 */
		PreferencePopupMenu partitionPref;

		/**
		 * Factory method.
		 */
		public static DetailFragment create(ActivityMDList activity) {
			DetailFragment fragment = new FileFragment();
			fragment.activity = activity;
			
			return fragment;
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences_file);
			
			PreferenceCheckBoxPersistant pref = (PreferenceCheckBoxPersistant) findPreference("pref_key_file_save");
			if (pref != null) {
				pref.setTypeface(activity.typeface);
				pref.setChecked(true);
			}
			
			PreferenceStatic pFileLocation = (PreferenceStatic) findPreference("pref_key_file_location");
			if (pFileLocation != null) {
				pFileLocation.setTypeface(activity.typeface);
				// The summary shows the public Documents directory followed by the separator and
				// RowData; the path is only displayed here.
				pFileLocation.setSummary(getResources().getString(R.string.Location) + " "
						+ Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getPath()
						+ File.separator + "RowData");
			}
			
			partitionPref = (PreferencePopupMenu) findPreference("pref_key_file_partition");
			if (partitionPref != null) {
				partitionPref.setTypeface(activity.typeface);
				// Ids 0 to 5 pair with DoNotPartition and Every1min through Every5min. The saved
				// file_partition value is selected first, and each new choice is saved under that
				// key.
				partitionPref.addEntry(0, R.string.DoNotPartition);
				partitionPref.addEntry(1, R.string.Every1min);
				partitionPref.addEntry(2, R.string.Every2min);
				partitionPref.addEntry(3, R.string.Every3min);
				partitionPref.addEntry(4, R.string.Every4min);
				partitionPref.addEntry(5, R.string.Every5min);
				partitionPref.setSelectedId(activity.app.service.preferences.getInt("file_partition", 0));
				partitionPref.setValueListener(new PreferencePopupMenu.PopupValueListener() {
					@Override
					public void onValueSelected(int id) {
						activity.app.service.preferences.putInt("file_partition", id);
					}
				});
			}
		}
	}
	
	/**
	 * Server page: shows the current server URL and edits it through a validated text dialog.
	 */
	public static class ServerFragment extends DetailFragment {
		/**
		 * Factory method.
		 */
		public static DetailFragment create(ActivityMDList activity) {
			DetailFragment fragment = new ServerFragment();
			fragment.activity = activity;
			
			return fragment;
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			addPreferencesFromResource(R.xml.preferences_server);

			final PreferenceLabel2 pUrl = (PreferenceLabel2) findPreference("pref_key_server_url");

			if (pUrl != null) {
				pUrl.setTypeface(activity.typeface);
				// The summary is built from the four live serverConnection parts with
				// ParsedUrl.format, the same text used to prefill the dialog.
				pUrl.setSummary(ParsedUrl.format(activity.app.service.serverConnection.getScheme(), activity.app.service.serverConnection.getHost(),
						activity.app.service.serverConnection.getPort(), activity.app.service.serverConnection.getPath()));
				pUrl.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						new ValidatedStringEditDialog(activity,
								activity.getResources().getString(R.string.URL), "",
								ParsedUrl.format(activity.app.service.serverConnection.getScheme(), activity.app.service.serverConnection.getHost(),
										activity.app.service.serverConnection.getPort(), activity.app.service.serverConnection.getPath())
						) {
							@Override
							public void onConfirm(String text) {
								ActivityMDList owner = ServerFragment.this.activity;
								// Input that ParsedUrl.parse rejects changes nothing. A valid URL
								// updates only the parts that differ, each in serverConnection and
								// under its own preference key, and the summary then shows
								// url.toUrl().
								ParsedUrl url = new ParsedUrl(text);
								if (url.parse()) {
									if (!owner.app.service.serverConnection.getScheme().equals(url.scheme)) {
										owner.app.service.serverConnection.setScheme(url.scheme);
										owner.app.service.preferences.putString("server_scheme", url.scheme);
									}
									
									if (!owner.app.service.serverConnection.getHost().equals(url.host)) {
										owner.app.service.serverConnection.setHost(url.host);
										owner.app.service.preferences.putString("server_host", url.host);
									}
									
									if (owner.app.service.serverConnection.getPort() != url.port) {
										owner.app.service.serverConnection.setPort(url.port);
										owner.app.service.preferences.putInt("server_port", url.port);
									}
									
									if (!owner.app.service.serverConnection.getPath().equals(url.path)) {
										owner.app.service.serverConnection.setPath(url.path);
										owner.app.service.preferences.putString("server_path", url.path);
									}
									
									pUrl.setSummary(url.toUrl());
								}
							}
						};
						return true;
					}
				});
			}
		}
	}
	
	/**
	 * Sync page, present only for a user allowed to log in. One progress preference starts a sync
	 * and shows hardwareState's step.
	 */
	public static class AccountSyncFragment extends DetailFragment {
		/**
		 * Factory method.
		 */
		public static DetailFragment create(ActivityMDList activity) {
			DetailFragment fragment = new AccountSyncFragment();
			fragment.activity = activity;
			
			return fragment;
		}

		/**
		 * With initial true at steps 1, 5 or 6, the title names the online user, or the entry is
		 * removed when there is no online user. Otherwise each step from 1 to 6 picks a text; step
		 * 6 leaves the typeface as it is, and any other step gives an empty summary.
		 */
		public void updateSummary(boolean initial) {
			if (activity.app.service != null)
			{
				PreferenceProgressBar pref = (PreferenceProgressBar) findPreference("pref_key_sync_user_data");

				if (pref != null)
				{
					if (initial && ((activity.app.service.eventListener.hardwareState.step == 1) ||
									(activity.app.service.eventListener.hardwareState.step == 5) ||
									(activity.app.service.eventListener.hardwareState.step == 6))
								) {
						if ((activity.app.service.currentUser != null) && activity.app.service.currentUser.isNotOffline()) {
							pref.setTitle(String.format(getString(R.string.SynchronizeUserDataParam), activity.app.service.currentUser.account.getDisplayName()));
						}
						else {
							PreferenceScreen pScreen = this.getPreferenceScreen();
							// need to check against null because we don't know what exactly can prevent call from succeeding
							if (pScreen != null) {
								pScreen.removePreference(pref);
							}
						}
					}
					else {
						String text = "";

						switch (activity.app.service.eventListener.hardwareState.step) {
						case 1:
							text = getString(R.string.PleaseWait);
							pref.hide();

							break;
						case 6:
							text = getString(R.string.SynchronizationFailed);
							break;
						case 4:
							text = getString(R.string.PleaseWait);
							pref.resetTypeface();
							
							break;
						case 2:
							text = getString(R.string.UploadingSessions);
							pref.resetTypeface();
							
							break;
						case 3:
							text = getString(R.string.Synchronizing);
							pref.resetTypeface();
							
							break;
						case 5:
							text = getString(R.string.Done);

							pref.hide();

							break;
						}

						pref.setSummary(text);
					}
				}
			}
		}
		
		@Override
		public void refresh() {
            // make sure *we* will display up to date information
			updateSummary(false);
		}

		@Override
		public void release() {
			activity.app.service.eventListener.hardwareState.reset();
		}
		
		@Override
		public void handleEvent(IntBitSet event, Object data) {
			// Event 68 redraws the summary and, once step 5 is reached, resets hardwareState.
			if (attached && event.contains(68)) {
            	updateSummary(false);

            	if (activity.app.service.eventListener.hardwareState.step == 5) {
            		// unrequire the sensor, we don't need it anymore
            		activity.app.service.eventListener.hardwareState.reset();
            	}
			}
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			addPreferencesFromResource(R.xml.preferences_account_sync);
			
			PreferenceProgressBar pref = (PreferenceProgressBar) findPreference("pref_key_sync_user_data");
			
			if (pref != null) {
				pref.setTypeface(activity.typeface);
				pref.setOnPreferenceClickListener(
					new OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							// Deactivate if activated, then activate for use
				    		activity.app.service.eventListener.hardwareState.reset();
				    		// Resetting before advance means a tap starts a new sync even if one
				    		// is already under way.
				    		activity.app.service.eventListener.hardwareState.advance();
							return true;
						}
					}
				);
			}
		}
	}

	/**
	 * User page: the user name, plus connect buttons whose state follows the service's login and
	 * session checks.
	 */
	public static class UserFragment extends DetailFragment {
		/**
		 * Contains Strava connection button.
		 */
		PreferenceButtonConnectStrava stravaPref;

		/**
		 * Contains TP connection button.
		 */
		PreferenceButtonConnectTP tpPref;

		/**
		 * Factory method.
		 */
		public static DetailFragment create(ActivityMDList activity) {
			DetailFragment fragment = new UserFragment();
			fragment.activity = activity;
			
			return fragment;
		}
		
		public void updateStravaPref() {
			stravaPref.setConnected(activity.app.service.isLoggedIn());
		}
		
		public void updateTpPref() {
			tpPref.setConnected(activity.app.service.hasActiveSession());
		}
		
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			
			switch (requestCode) {
			// After ActivityStravaConnect returns, the button follows isLoggedIn and a success
			// message is shown when logged in. 10322 does the same for the TP button with
			// hasActiveSession.
			case 10321:
				updateStravaPref();
				
				if (activity.app.service.isLoggedIn()) {
					// message
					new MessageDialog(activity, R.string.MsgStravaConnect);
				}

				break;
			case 10322:
				updateTpPref();
				
				if (activity.app.service.hasActiveSession()) {
					// message
					new MessageDialog(activity, R.string.MsgTPConnect);
				}

				break;
			default: // not all cases are handled
				break;
			}
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			addPreferencesFromResource(R.xml.preferences_user);
			
			final PreferenceLabel2 userPref = (PreferenceLabel2) findPreference("pref_key_user");
			if (userPref != null) {
				userPref.setTypeface(activity.typeface);
				// The name defaults to the Anonymous string when no user key is saved, both here
				// and when the dialog is prefilled.
				userPref.setSummary(activity.app.service.preferences.getString("user", getResources().getString(R.string.Anonymous)));
				userPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						new StringEditDialog(activity,
								getResources().getString(R.string.User), "",
								activity.app.service.preferences.getString("user", getResources().getString(R.string.Anonymous))
						) {
							@Override
							public void onConfirm(String text) {
								// Surrounding spaces are removed before saving, so input made only
								// of spaces stores an empty name.
								text = text.trim();
								UserFragment.this.activity.app.service.preferences.putString("user", text);

								userPref.setSummary(text);
							}
						};
						return true;
					}
				});
			}

			stravaPref = (PreferenceButtonConnectStrava) findPreference("pref_key_connect_strava");
			
			if (stravaPref != null) {
				stravaPref.setTypeface(activity.typeface);
				stravaPref.setClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(activity, ActivityStravaConnect.class)
							.putExtra("extra_orientation_fixed_portrait",
									activity.twoPane ? -1 : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        				startActivityForResult(intent, 10321);
					}
				});
				
				// Button state is set at creation and again when each connect activity returns.
				updateStravaPref();
			}
			
			tpPref = (PreferenceButtonConnectTP) findPreference("pref_key_connect_tp");
			
			if (tpPref != null) {
				tpPref.setTypeface(activity.typeface);
				tpPref.setClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(activity, ActivityTPConnect.class)
							.putExtra("extra_orientation_fixed_portrait",
									activity.twoPane ? -1 : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        				startActivityForResult(intent, 10322);
					}
				});
				
				updateTpPref();
			}
		}
	}
	
	/**
	 * Demo page, reachable while exam access is on: a demo checkbox and an entry that turns exam
	 * access off.
	 */
	public static class DemoFragment extends DetailFragment {
		/**
		 * Contains Demo checkbox.
		 */
		PreferenceCheckBox demoPref;
		
		/**
		 * Factory method.
		 */
		public static DetailFragment create(ActivityMDList activity) {
			DetailFragment fragment = new DemoFragment();
			fragment.activity = activity;
			
			return fragment;
		}

		@Override
		public void handleEvent(IntBitSet event, Object data) {
            // Events 123 and 124 resync the checkbox with the app's demo and calibration flags.
            if (event.containsAny(123, 124)) {
            	updateDemoPref();
			}
		}
		
		/**
		 * The checked state follows AppUtils.demoMode, and the box is disabled in calibration
		 * mode.
		 */
		public void updateDemoPref() {
			if (demoPref != null) {
				// enabled/disabled depending on calibration mode
				demoPref.setChecked(AppUtils.demoMode);
				demoPref.setEnabled(!AppUtils.calibMode);
			}
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences_demo);
			
			demoPref = (PreferenceCheckBox) findPreference("pref_key_demo");
			if (demoPref != null) {
				demoPref.setTypeface(activity.typeface);
				demoPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object value) {
						activity.app.service.eventListener.setSignalTestMode(((Boolean)value).booleanValue());
						
						// Returning false stops the checkbox from toggling itself; its state
						// changes only through updateDemoPref.
						return false; // don't change by default
					}
				});
			}
			
			PreferenceLabel pExamMode = (PreferenceLabel) findPreference("pref_key_hide_exam_mode");
			if (pExamMode != null) {
				pExamMode.setTypeface(activity.typeface);
				pExamMode.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// After exam access is turned off, two-pane mode selects the device page
						// in place of the demo row, and single-pane mode closes the detail screen.
						activity.app.service.eventListener.setExamModeAccess(false);
						
						if (activity.twoPane) {
							activity.selectCategory(1);
						}
						else {
							activity.finish();
						}
						
						return true;
					}
				});
			}
			
			updateDemoPref();
		}
	}
	
	/**
	 * Expanded settings page, listed while settings mode is on: location displacement and beep,
	 * signal test mode and input file, the AV2 signal, two display checkboxes, and an entry that
	 * leaves settings mode.
	 */
	public static class ExpandedSettingsFragment extends DetailFragment {
		/**
		 * Contains signal test label
		 */
		PreferenceLabel2 signalTestPref;
		/**
		 * Contains signal test input file
		 */
		PreferenceLabel signalTestFilePref;
		/**
		 * Shows available av2 signals.
		 */
		PreferenceSpinner av2SignalPref;
		/**
		 * Shows invalid stroke detectability.
		 */
		PreferenceCheckBoxPersistant showInvalidStrokesPref;
		/**
		 * Shows kayak graph with strokelen.
		 */
		PreferenceCheckBoxPersistant kayakGraphPref;
		
		/**
		 * Factory method.
		 */
		public static DetailFragment create(ActivityMDList activity) {
			DetailFragment fragment = new ExpandedSettingsFragment();
			fragment.activity = activity;
			
			return fragment;
		}
		
		@Override
		public void handleEvent(IntBitSet event, Object data) {
            // On event 125, an attached page calls refreshLocationSettings and
            // refreshSignalSettings.
            if (attached && event.contains(125)) {
            	refreshLocationSettings();
            	refreshSignalSettings();
            }
		}
		
		public void updateSignalTestSummary() {
			if (signalTestPref != null) {
				signalTestPref.setSummary(getResources().getString(
						AppUtils.signalTestMode == 1 ? R.string.Save 
								: (AppUtils.signalTestMode == 2 ? R.string.Replay : R.string.Off)
					)
				);
			}
		}
		
		public void refreshLocationSettings() {
		}

		public void refreshSignalSettings() {
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences_expanded_settings);
			
			final PreferenceLabel2 pLocationSmallestDisplacement = (PreferenceLabel2) findPreference("pref_key_location_smallest_displacement");
			if (pLocationSmallestDisplacement != null) {
				pLocationSmallestDisplacement.setTypeface(activity.typeface);
				pLocationSmallestDisplacement.setSummary(String.valueOf(activity.app.service.locationClient.getDisplacement()));
				pLocationSmallestDisplacement.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// The dialog accepts 0 to 15 and starts from the saved value, or 4. On
						// confirm the value is saved and applied to locationClient at once.
						new RangedIntEditDialog(activity,
								String.format(activity.getResources().getString(R.string.EnterLocationSmallestDisplacement), 0, 15), "",
								activity.app.service.preferences.getInt("location_smallest_displacement", 4), 0, 15) {
							@Override
							public void onConfirm(String text) {
								// Relies on RangedIntEditDialog confirming only text that parses
								// as an integer in range.
								int value = Integer.parseInt(text);
								ExpandedSettingsFragment.this.activity.app.service.preferences.putInt("location_smallest_displacement", value);
								ExpandedSettingsFragment.this.activity.app.service.locationClient.setDisplacement(value);

								pLocationSmallestDisplacement.setSummary(text);
							}
						};
						
						return true;
					}
				});
			}
			
			PreferenceCheckBoxPersistant pLocationUpdateBeep = (PreferenceCheckBoxPersistant) findPreference("pref_key_location_update_beep");
			if (pLocationUpdateBeep != null) {
				pLocationUpdateBeep.setTypeface(activity.typeface);
				pLocationUpdateBeep.setChecked(false);
			}

			signalTestPref = (PreferenceLabel2) findPreference("pref_key_signal_test");
			if (signalTestPref != null) {
				signalTestPref.setTypeface(activity.typeface);
				updateSignalTestSummary();
				signalTestPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// cycle off -> save -> replay -> off
						switch (AppUtils.signalTestMode) {
						// The mode cycles 0 to 1 to 2 and back to 0. setSignalTestMode(true) is
						// passed only on entering mode 2, for example 1 to 2; mode 2 to 0 passes
						// false. The new mode is saved under signal_test.
						case 0:
							AppUtils.signalTestMode = 1;
							activity.app.service.eventListener.setSignalTestMode(false);
							break;
						case 1:
							AppUtils.signalTestMode = 2;
							activity.app.service.eventListener.setSignalTestMode(true);
							break;
						case 2:
							AppUtils.signalTestMode = 0;
							activity.app.service.eventListener.setSignalTestMode(false);
							break;
						}
						
						activity.app.service.preferences.putInt("signal_test", AppUtils.signalTestMode);
						updateSignalTestSummary();
						
						return true;
					}
				});
			}
			
			signalTestFilePref = (PreferenceLabel) findPreference("pref_key_signal_test_file");
			if (signalTestFilePref != null) {
				signalTestFilePref.setTypeface(activity.typeface);
				String file = activity.app.service.preferences.getString("signal_test_file", "");
				signalTestFilePref.setSummary(TextUtils.isEmpty(file) ? getResources().getString(R.string.NotSet) : file);
				signalTestFilePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// The helper is stored in the retained state so that
						// ActivityMDList.onRequestPermissionsResult can forward results to it. Its
						// callback clears the reference again.
						final ActivityMDList owner = activity;
						
						// create helper
						activity.state.permissionHelper = new PermissionHelper(
							new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
							activity
						) {
							@Override
							public void onPermissionCheckDone(boolean allChecksGranted) {
								owner.state.permissionHelper = null;
								
								if (allChecksGranted) {
									// The chooser is posted to the UI thread because it creates
									// and shows a dialog.
									owner.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											// The chooser opens in the last used directory,
											// defaulting to the documents path, and lists txt
											// files. A choice saves its parent as the next start
											// directory and its full path as signal_test_file.
											FileChooserDialog fileSelector = new FileChooserDialog(
												owner,
												R.string.SignalTestInputFile,
												new File(owner.app.service.preferences.getString("signal_test_input_dir", AppUtils.DeviceEnvironment.getDocumentsPath()))
											);
											fileSelector.setFilter("txt");
											fileSelector.setListener(new FileChooserDialog.FileSelectedListener() {
												@Override
												public void onFileSelected(File selectedFile) {
													owner.app.service.preferences.putString("signal_test_input_dir", selectedFile.getParent());
													String file = selectedFile.getPath();
													signalTestFilePref.setSummary(file);
													owner.app.service.preferences.putString("signal_test_file", file);
												}
											});
											fileSelector.show();
										}
									});
								}
							}
						};
						// wait for callback
						activity.state.permissionHelper.requestMissingPermissions();
			    	    
						// Returns false, unlike the other click handlers here; the work continues
						// in the helper's callback.
						return false;
					}
				});
			}
			
			av2SignalPref = (PreferenceSpinner) findPreference("pref_key_av2_signal");
			if (av2SignalPref != null) {
				TypefaceSpinnerAdapter adapter;
	    	    
				av2SignalPref.setTypeface(activity.typeface);
				
				// fill value
				adapter = new TypefaceSpinnerAdapter(activity, activity.typeface) {
					// Positions 0 to 3 map to ids 1, 2, 3 and 6 for AccelX, AccelY, AccelZ and
					// GyroZ. The id, not the position, is what gets stored and sent.
					@Override
					public long getItemId(int position) {
						long result;
						
						switch (position) {
						case 1: // y
							result = 2L;
							break;
						case 2: // z
							result = 3L;
							break;
						case 3: // Z gyro
							result = 6L;
							break;
						default: // x
							result = 1L;
						}
						
						return result;
					}
				};

	    	    Resources res = this.getResources();
	    	    
	    	    adapter.add(res.getString(R.string.AccelX));
	    	    adapter.add(res.getString(R.string.AccelY));
	    	    adapter.add(res.getString(R.string.AccelZ));
	    	    adapter.add(res.getString(R.string.GyroZ));
	    	    
	    	    av2SignalPref.setAdapter(adapter);
	    	    
	    	    av2SignalPref.setItemListener(new TouchAwareItemListener() {
					@Override
					public void onItemChosen(AdapterView<?> parent, View view, int position, long id) {
						activity.app.service.preferences.putInt("av2_signal", (int)id);
	    		    	// Sends command byte 16 with the id as a one-byte payload, so choosing
	    		    	// GyroZ sends 6.
	    		    	activity.app.service.eventListener.sendBytes((byte)16, new byte[] {(byte)id});
					}
				});
	    	    
				// The saved id, default 6, is mapped back to its position through
				// findPositionById, which gives 3 for GyroZ.
				av2SignalPref.setSelection(adapter.findPositionById(activity.app.service.preferences.getInt("av2_signal", 6)));
			}
			
			showInvalidStrokesPref = (PreferenceCheckBoxPersistant) findPreference("pref_key_show_invalid_strokes");
			if (showInvalidStrokesPref != null) {
				showInvalidStrokesPref.setTypeface(activity.typeface);
				showInvalidStrokesPref.setChecked(false);
			}
			
			kayakGraphPref = (PreferenceCheckBoxPersistant) findPreference("pref_key_kayak_graph_strlen");
			if (kayakGraphPref != null) {
				kayakGraphPref.setTypeface(activity.typeface);
				kayakGraphPref.setChecked(false);
			}
			
			PreferenceLabel pHideExpanded = (PreferenceLabel) findPreference("pref_key_hide_expanded_settings");
			if (pHideExpanded != null) {
				pHideExpanded.setTypeface(activity.typeface);
				pHideExpanded.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// Turns settings mode off and then navigates the same way as the exam-mode
						// entry on the demo page.
						activity.app.service.eventListener.disableSettingsMode();
						
						if (activity.twoPane) {
							activity.selectCategory(1);
						}
						else {
							activity.finish();
						}
						
						return true;
					}
				});
			}
			
			// Runs the same refresh pair that event 125 triggers, once the preferences are bound.
			refreshLocationSettings();
			refreshSignalSettings();
		}
	}
}
