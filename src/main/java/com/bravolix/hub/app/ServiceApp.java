package com.bravolix.hub.app;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;

import com.google.android.gms.common.ConnectionResult;
import com.bravolix.hub.WebaApp;
import com.bravolix.hub.activities.master_detail.ActivityMDList;
import com.bravolix.hub.app.BT.BluetoothController;
import com.bravolix.hub.database.DatabaseHelper;
import com.bravolix.hub.device.DeviceTypes;
import com.bravolix.hub.i.slots.ItemTables;
import com.bravolix.hub.net.RequestManager;
import com.bravolix.hub.net.Transfer;
import com.bravolix.hub.util.TimerScheduler;

import java.util.ArrayList;

/** Background service; holds the Bluetooth, server connection, location and
 * workout device objects. */
public class ServiceApp extends Service {
	/** Receives the Bluetooth, server and location events. */
	public DeviceManager eventListener;
	
	/** Discovers nearby devices over Bluetooth; events are relayed to
	 * eventListener. */
	public BluetoothController bluetoothManager;
	
	/** Connection to the server; events are relayed to eventListener. */
	public RequestManager serverConnection;
	
	public SensorConnector locationTracker;
	
	/** Location updates; events are relayed to eventListener. */
	public LocationTracker locationClient;
	
	/** Key-value preference storage manager. */
	public AppPreferences preferences;
	
	/** Schedules timed events. */
	public TimerScheduler dataHolder;

	/** Database connectivity object. */
	public DatabaseHelper dataStore;
	
	/** Tables loaded from the database for the current device type. */
	public ItemTables deviceManager;
	
	public ArrayList<ActivityMDList.DetailFragment> userAccounts;
	
	/**
	 * currentUser stays null until setCurrentUser; userSession starts out as a guest account.
	 */
	public AccountStatus currentUser, userSession;

	/////////////////////////////////////////////////////////////////////////
	/** Initializes the main objects of the service; runs only once. */
	public void initialize(WebaApp context) {
		// preferences is the initialized flag. It is assigned first, so a second call returns at
		// once, and a call that threw partway is never retried.
		if (preferences != null)
			return;

		// load preferences & device info		
		preferences = new AppPreferences(context);
		// The stored "device_type" value lands in defaultPort, 80 when unset. It is later cast to
		// byte for the registry lookup, so only its low 8 bits count; for example, 336 looks up
		// 80.
		AppUtils.DeviceModes.defaultPort = preferences.getInt("device_type", 
			80);
		AppUtils.DeviceModes.deviceType = preferences.getInt("device_type_mode",
			0);
		// Derived from deviceType, so it must follow the read above.
		AppUtils.DeviceModes.typeCategory = 
			AppUtils.DeviceModes.getDeviceProductType(
				AppUtils.DeviceModes.deviceType);
		AppUtils.examModeAccess = preferences.getBoolean("exam_mode_access", 
			false);
		AppUtils.demoMode = preferences.getBoolean("exam_mode", 
			false);
		AppUtils.calibMode = preferences.getBoolean("calib_mode", 
			false);
		AppUtils.settingsMode = preferences.getBoolean("settings_mode", 
			false);
		
		// 0 when unset. SignalTestLoader writes its log only in mode 1 and replays a file only in
		// mode 2.
		AppUtils.signalTestMode = preferences.getInt("signal_test", 
			0);

		// Registration has to come before the findById lookup below.
		DeviceTypes.registerAll(this);
		AppUtils.DateFormats.applyTimeZone();
		AppUtils.DeviceModes.currentConfig = 
			DeviceTypes.findById((byte) AppUtils.DeviceModes.defaultPort);
		
		// setup timer scheduler
		dataHolder = new TimerScheduler();
		
		// load SQLite database objects
		dataStore = new DatabaseHelper(context);
		deviceManager = new ItemTables();
		// Loads tables for the stored type; BindingController reloads them for a workout's own
		// type.
		deviceManager.load(dataStore, AppUtils.DeviceModes.deviceType);

		// setup event listener
		eventListener = new DeviceManager(context);
		// Created before the callback objects below, which all forward to this field.
		dataHolder.listeners.addListener(eventListener);

		// setup bluetooth event callbacks
		bluetoothManager = new BluetoothController(context) {
			@Override
			public void onLeDevice(BluetoothDevice device) {
				eventListener.onDeviceFound(device);
			}

			@Override
			public void onDeviceDiscovered(BluetoothDevice device, int rssi) {
				eventListener.onDeviceRssi(device, rssi);
			}

			@Override
			public void onDeviceDiscoveredWithFlags
				(BluetoothDevice device, int rssi, int txPower) {
				eventListener.onDeviceSignal(device, rssi, txPower);
			}

			@Override
			public void onScanRecord
				(BluetoothDevice device, int rssi, byte[] data) {
				eventListener.onDeviceData(device, rssi, data);
			}

			@Override
			public void onBluetoothStateChanged(boolean enabled) {
				eventListener.setReplayActive(enabled);
			}

			@Override
			public void onDiscoveryStarted() {
				eventListener.requestStop();
			}

			@Override
			public void onDiscoveryFinished() {
				eventListener.requestReset();
			}
		};

		// setup server connection callbacks and conf
		serverConnection = new RequestManager(this) {
			@Override
			public void onNoNetwork() {
				eventListener.requestLocationUpdate();
			}
			
			@Override
			public void onTransferStart(Transfer t) {
				eventListener.onRequestPending(t);
			}
			
			@Override
			public void onTransferEnd(Transfer t) {
				eventListener.onRequestAccepted(t);
			}
		};
		// Each server setting falls back to its ServerConfig default when no preference is stored.
		serverConnection.setScheme(preferences.getString("server_scheme",
			AppUtils.ServerConfig.defaultScheme));
		serverConnection.setHost(preferences.getString("server_host", 
			AppUtils.ServerConfig.serverHost));
		serverConnection.setPort(preferences.getInt("server_port", 
			AppUtils.ServerConfig.serverPort));
		serverConnection.setPath(preferences.getString("server_path", 
			AppUtils.ServerConfig.serverPath));
		
		// setup location-update callbacks
		locationClient = new LocationTracker(context, this) {
			@Override
			public void onLocation(Location location) {
				eventListener.onLocationChanged(location);
			}

			@Override
			public void onConnectionError(ConnectionResult connectionResult) {
				eventListener.onConnectionResult(connectionResult);
			}
		};
		
		// setup account info
		userAccounts = new ArrayList<ActivityMDList.DetailFragment>();
		currentUser = null;
		userSession = new AccountStatus(Account2.createGuest(this));
	}
	
	/////////////////////////////////////////////////////////////////////////
	/**
	 * This is what will be returned to the context that binds to this service
	 **/
	private final LocalBinder mBinder = new LocalBinder();
	 
	/** Enables context to call a full-featured service object directly. */
	public class LocalBinder extends Binder {
		/**
		 * Returns the enclosing instance, so a bound client shares every field with the service.
		 */
		public ServiceApp getService() {
			return ServiceApp.this;
		}
	}
	  
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A recreated instance starts with every field null until initialize() runs again.
		return START_STICKY;
	}
	 
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
  
	/** Sets the given account info as the current user account. */
	public void setCurrentUser(AccountStatus userInfo) {
		currentUser = userInfo;
		// Persists the account's email, or an empty string when the user is cleared.
		preferences.putString("curr_user_account", 
			(currentUser != null) ? currentUser.account.getEmailText() : "");
	}

	/* Checks whether a valid user account is registered. */
	public boolean isLoggedIn() {
		// Being logged in needs an email, while an active session needs a username; one can hold
		// without the other.
		return (currentUser != null) && currentUser.hasEmail();
	}

	/* Checks whether active user session exists for current user. */
	public boolean hasActiveSession() {
		return (currentUser != null) && currentUser.hasUsername();
	}
}
