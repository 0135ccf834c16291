/*
 * Moves a numbered state through the Bluetooth support check, the enabled check, the location
 * permission step, connecting and a device search. subState records why or with what result the
 * flow ended in STATE_READY. startCheck begins a round from IDLE or READY, and later calls
 * continue from the state the previous step left; most entry points return at once outside their
 * expected state. Changes are announced with event 70.
 */
package com.bravolix.hub.app;

import android.app.Activity;

import com.bravolix.hub.WebaApp;
import com.bravolix.hub.app.BT.BeaconMatcher;
import com.bravolix.hub.app.BT.DeviceMatch;
import com.bravolix.hub.app.BT.LocationPermissionHelper;
import com.bravolix.hub.util.IntBitSet;

/**
 * Drives the Bluetooth pairing flow: checks whether Bluetooth is available
 * and switched on, handles the permission step, connects, and then searches
 * for devices. Every state change is announced through the app's dispatch.
 */
public class PairingFlow extends BaseComponent {

	public int state;
	public final static int	STATE_IDLE = 1,
							STATE_CHECKING = 2,
							STATE_DISABLED = 3,
							STATE_PERMISSION = 4,
							STATE_CONNECT = 5,
							STATE_SEARCHING = 6,
							STATE_READY = 7;

	public int subState;
	public final static int SUBSTATE_NONE = 0,
							SUBSTATE_DENIED = 1,
							SUBSTATE_DISABLED = 2,
							SUBSTATE_NODEVICE = 3,
							SUBSTATE_MULTIDEVICE = 4,
							SUBSTATE_DEVICE = 5;

	public boolean available;
	public boolean enabled;
	public boolean autoStart;
	public BeaconMatcher deviceSearch;
	public DeviceMatch selectedDevice;

	/**
	 * A field initializer runs after super(app), so app is already set here. Result 2 moves on to
	 * connecting, 1 and 0 end in READY with DISABLED or DENIED, and any other value changes
	 * nothing but still dispatches 70.
	 */
	public LocationPermissionHelper pairing = new LocationPermissionHelper(app) {
		@Override
		public void onLocationResult(int locationResult) {
			if (state != STATE_PERMISSION) return;
			switch (locationResult) {
				case 2:
					state = STATE_CONNECT;
					proceedToConnect();
					break;
				case 1:
					subState = SUBSTATE_DISABLED;
					state = STATE_READY;
					break;
				case 0:
					subState = SUBSTATE_DENIED;
					state = STATE_READY;
					break;
				default:
					break;
			}
			app.dispatch(new int[]{70});
		}
	};

	public PairingFlow(WebaApp app) {
		super(app);
		reset();
		register();
	}

	public void reset() {
		state = STATE_IDLE;
		subState = SUBSTATE_NODEVICE;
		available = false;
		enabled = false;
		autoStart = true;
		deviceSearch = null;
	}

	public void requestPermission(Activity activity) {
		if (state == STATE_PERMISSION) {
			pairing.requestPermission(activity);
		}
	}

	public void requestEnable() {
		// This only announces the idle state; the state itself is left unchanged.
		if (state == STATE_IDLE) {
			app.dispatch(new int[]{70});
		}
	}

	public void startCheck() {
		if (state == STATE_IDLE || state == STATE_READY) {
			state = STATE_CHECKING;
			checkState();
		}
	}

	public void checkEnabled() {
		if (state != STATE_DISABLED) return;

		// Re-reads the adapter after the user was asked to switch it on. If it is still off, the
		// flow ends in READY with SUBSTATE_NONE.
		enabled = app.service.bluetoothManager.isEnabled();
		if (enabled) {
			if (!autoStart) {
				state = STATE_CONNECT;
				proceedToConnect();
			}
			else {
				state = STATE_PERMISSION;
			}
		}
		else {
			subState = SUBSTATE_NONE;
			state = STATE_READY;
		}

		/* Notify UI component */
		app.dispatch(new int[]{70});
	}

	public void beginPairing() {
		if (autoStart) {
			pairing.disableLocation();
		}
	}

	/* Update connect state */
	public void proceedToConnect() {
		if (state != STATE_CONNECT) return;

		// Stops the exam state and drops its queued commands before calling sendMessages(2). The
		// flow then waits for event 74 in onEvent.
		app.service.eventListener.examState.shutdown();
		app.service.eventListener.examState.cancelCommands();

		app.service.eventListener.signalState.sendMessages(2);
	}

	public void startSearch() {
		if (state != STATE_SEARCHING) return;

		deviceSearch = new BeaconMatcher(app) {
			@Override
			public void onStateChanged(int result) {
				if (result == 1) {
					if (deviceSearch != null) {
						// Zero matches give NODEVICE. A single match is chosen automatically as
						// selectedDevice with SUBSTATE_DEVICE. Two or more matches give
						// MULTIDEVICE and leave the choice to selectDevice.
						int devices = deviceSearch.found.size();
						if (devices == 0) {
							subState = SUBSTATE_NODEVICE;
						}
						else if (devices == 1) {
							selectedDevice = (DeviceMatch) deviceSearch.found.get(0);
							subState = SUBSTATE_DEVICE;
						}
						else {
							subState = SUBSTATE_MULTIDEVICE;
						}
					}
					final BeaconMatcher search = this;
					new Thread() {
						@Override
						public void run() {
							synchronized (PairingFlow.this) {
								// This holds the same lock as disconnect and gives up if the flow
								// was reset or a newer search replaced this one, so a stale result
								// cannot move the state to READY.
								if (PairingFlow.this.state != STATE_SEARCHING || deviceSearch != search) return;
								PairingFlow.this.state = STATE_READY;
							}
							beginPairing();

							/* Notify UI component about the search result */
							app.dispatch(new int[]{70});
						}
					}.start();
				}
			}
		};

		/* Set as active listener */
		app.listeners.addListener(deviceSearch);

		/* Start device search */
		deviceSearch.reset();

		/* Notify UI component */
		app.dispatch(new int[]{70});
	}

	public void checkState() {
		if (state != STATE_CHECKING)
			return;

		/* Clear selected device */
		selectedDevice = null;

		/* Check if Bluetooth is available and switched on */
		available = app.service.bluetoothManager.supported && app.service.bluetoothManager.leSupported;
		enabled = available && app.service.bluetoothManager.isEnabled();
		if (available) {
			if (!enabled) {
				state = STATE_DISABLED;
			}
			else {
				if (!autoStart) {
					state = STATE_CONNECT;
					proceedToConnect();
				}
				else {
					state = STATE_PERMISSION;
				}
			}
		}
		else {
			state = STATE_READY;
		}

		/* Notify UI component */
		app.dispatch(new int[]{70});
	}

	public void selectDevice(DeviceMatch device) {
		if (state != STATE_READY || subState != SUBSTATE_MULTIDEVICE)
			return;

		/* Connect to selected device */
		selectedDevice = device;

		/* Update sub-state */
		subState = SUBSTATE_DEVICE;

		/* Notify listeners about selection */
		new Thread() {
			@Override
			public void run() {
				app.dispatch(new int[]{70});
			}
		}.start();
	}

	public void setConsent(boolean enabled) {
		if (state == STATE_PERMISSION) {
			pairing.checkLocationSettings(enabled);
		}
	}

	public void setSecure(boolean enabled) {
		if (state == STATE_PERMISSION) {
			pairing.handlePermissionResult(enabled);
		}
	}

	public void disconnect() {
		if (deviceSearch != null) {
			app.listeners.removeListener(deviceSearch);
			deviceSearch.stop();
		}
		// The reset runs under the lock the search thread takes. It also clears deviceSearch,
		// which that thread compares against its own search.
		synchronized (this) {
			reset();
		}
	}

	@Override
	public void onEvent(IntBitSet types, Object data) {
		// Event 74 in CONNECT starts the search. The state change runs on a new thread rather than
		// inside the event call.
		if (types.contains(74) && state == STATE_CONNECT) {
			new Thread() {
				@Override
				public void run() {
					state = STATE_SEARCHING;
					startSearch();
				}
			}.start();
		}
	}
}
