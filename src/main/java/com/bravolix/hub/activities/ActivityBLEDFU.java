/*
 * Runs a firmware update through the object at app.service.eventListener.profile and mirrors that
 * object's state on screen. While the activity is resumed, DFU library broadcasts go to
 * updateProgress, which sets the status text and reports progress and results back to profile. App
 * event 67 redraws the screen through updateUi and may open the failure dialog. DfuState is
 * retained across recreation and holds the pending-restart and dialog-restore flags. The restart
 * button either finishes with RESULT_OK or restarts, depending on profile.errorFlag.
 */
package com.bravolix.hub.activities;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravolix.hub.R;
import com.bravolix.hub.activities.base.BaseActivity2;
import com.bravolix.hub.activities.base.RetainedFragment;
import com.bravolix.hub.dialog.ConfirmDialog;
import com.bravolix.hub.util.IntBitSet;

public class ActivityBLEDFU extends BaseActivity2 {
	public static class DfuState extends BaseActivity2.BaseActivityState {
		/**
		 * Starts true so the first onLayoutReady, or the first onResume with a service present,
		 * calls restart once. Because the state is retained, recreation does not restart again.
		 */
		public boolean pendingUpdate = true;
		/**
		 * While true, the next restoreDialog may reshow a failure dialog. It is set again in
		 * onCreate and onPause, so this happens once per resume.
		 */
		public boolean paused = true;
	}

	/**
	 * Registered in onResume and unregistered in onPause, so broadcasts that arrive while paused
	 * are never seen here.
	 */
	private final BroadcastReceiver progressReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS".equals(action)) {
				final int progress = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_DATA", 0);
				// Both part extras default to 1, so a broadcast without them shows the plain
				// uploading text.
				final int currentPart = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_PART_CURRENT", 1);
				final int totalParts = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_PARTS_TOTAL", 1);
				updateProgress(progress, currentPart, totalParts, false);
			} else if ("no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR".equals(action)) {
				final int error = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_DATA", 0);
				// The error code goes in as progress with error true. A code matching no case, for
				// example 133, reaches default and returns without changing anything.
				updateProgress(error, 0, 0, true);
				// Removes notification 283 200 ms later, as the -6 and -7 cases also do.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
						notificationManager.cancel(283);
					}
				}, 200);
			}
		}
	};
	
	public TextView percentText;
	public TextView statusText;
	public ProgressBar progressBar;
	public Button restartButton;
	protected DfuState dfuState;

	// progress is either an upload percentage or a negative status code
	public void updateProgress(int progress, int currentPart, int totalParts, boolean error) {
		// Example: progress 42, part 2 of 3, no error gives default, onProgress(42) and the part
		// text with 2 and 3. Unlisted negatives such as -3 also reach default and are forwarded as
		// progress.
		switch (progress) {
		case -1:
			statusText.setText(R.string.dfu_status_connecting);
			break;
		case -2:
			statusText.setText(R.string.dfu_status_starting);
			break;
		case -4:
			statusText.setText(R.string.dfu_status_validating);
			break;
		case -5:
			statusText.setText(R.string.dfu_status_disconnecting);
			break;
		case -6:
			statusText.setText(R.string.dfu_status_completed);
			if (app.service != null) {
				// Called from a progress broadcast, error is false, so onError receives true.
				app.service.eventListener.profile.onError(!error);
			}
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
					notificationManager.cancel(283);
				}
			}, 200);
			break;
		case -7:
			statusText.setText(R.string.dfu_status_aborted);
			if (app.service != null) {
				app.service.eventListener.profile.onError(false);
			}
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
					notificationManager.cancel(283);
				}
			}, 200);
			break;
		default:
			if (error) {
				return;
			}
			if (app.service != null) {
				app.service.eventListener.profile.onProgress(progress);
			}
			if (totalParts > 1) {
				statusText.setText(getString(R.string.dfu_status_uploading_part, currentPart, totalParts));
			} else {
				statusText.setText(R.string.dfu_status_uploading);
			}
		}
	}

	@Override
	public void handleEvent(IntBitSet events, Object args) {
		super.handleEvent(events, args);
		// The dialog opens only in state 5 with errorFlag false and finished false. Because
		// showFailureDialog sets finished, a second event 67 does not stack another dialog.
		if (events.contains(67)) {
			updateUi();
			if (app.service.eventListener.profile.state == 5 && !app.service.eventListener.profile.errorFlag && !app.service.eventListener.profile.finished) {
				showFailureDialog();
			}
		}
	}

	/**
	 * Clears the active device and releases profile before the activity closes.
	 */
	public void finishWithResult() {
		setResult(Activity.RESULT_OK);
		disconnectFromService();
		finish();
	}

	public void showFailureDialog() {
		// The flag lives on the service's dfu object, not on this activity. It survives
		// recreation, so restoreDialog can show the dialog again after a resume.
		app.service.eventListener.profile.finished = true;
		new ConfirmDialog(this, R.string.FirmwareUpdateFailed, R.string.FirmwareUpdateFailedMessage, R.string.Yes, R.string.No) {
			@Override
			public void onPositive() {
				// Restarts the update. finished is cleared separately in onDismissed.
				app.service.eventListener.profile.restart();
			}

			@Override
			public void onNegative() {
			}

			@Override
			public void onDismissed() {
				// Once finished is cleared, restoreDialog does not show the dialog again after a
				// resume.
				app.service.eventListener.profile.finished = false;
			}
		};
	}

	@Override
	protected RetainedFragment createState() {
		return new DfuState();
	}

	@Override
	protected RetainedFragment getState() {
		// dfuState is assigned only here, and the other methods read it directly.
		dfuState = (DfuState) super.getState();
		return dfuState;
	}

	@Override
	protected void onLayoutReady() {
		super.onLayoutReady();
		updateUi();
		// pendingUpdate is cleared before restart, so whichever of onLayoutReady and onResume
		// first runs with a service performs the restart and the other skips it.
		if (dfuState.pendingUpdate) {
			dfuState.pendingUpdate = false;
			app.service.eventListener.profile.restart();
		}
		restoreDialog();
	}

	protected void disconnectFromService() {
		if (app.service != null) {
			app.service.eventListener.setActiveDevice(null);
			app.service.eventListener.profile.release();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ble_dfu);
		// Lets the next restoreDialog, whether from onLayoutReady or onResume, check for a failure
		// dialog left open before recreation.
		dfuState.paused = true;
		percentText = (TextView) findViewById(R.id.tvPercent);
		statusText = (TextView) findViewById(R.id.tvText);
		progressBar = (ProgressBar) findViewById(R.id.pbProgress);
		restartButton = (Button) findViewById(R.id.buRestart);
		if (app.service != null) {
			updateUi();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(progressReceiver);
		dfuState.paused = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (dfuState.pendingUpdate && app.service != null) {
			dfuState.pendingUpdate = false;
			app.service.eventListener.profile.restart();
		}
		final IntentFilter filter = new IntentFilter();
		filter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS");
		filter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR");
		// The receiver has no branch for log broadcasts, so these are received and ignored.
		filter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_LOG");
		LocalBroadcastManager.getInstance(this).registerReceiver(progressReceiver, filter);
		restoreDialog();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The click handler acts only in state 5. With errorFlag set it finishes with RESULT_OK,
		// and otherwise it restarts the update.
		if (restartButton != null) {
			restartButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (app.service != null && app.service.eventListener.profile.state == 5) {
						if (app.service.eventListener.profile.errorFlag) {
							finishWithResult();
						} else {
							app.service.eventListener.profile.restart();
						}
					}
				}
			});
		}
	}

	@Override
	protected void restoreDialog() {
		// Shows the dialog only if finished is still set, meaning it was shown and not yet
		// dismissed.
		if (dfuState.paused && app.service != null) {
			dfuState.paused = false;
			if(app.service.eventListener.profile.finished) {
				showFailureDialog();
			}
		}
	}

	public void updateUi() {
		if (app.service != null) {
			// States 0 and 1 show Initialising and state 2 shows Connecting. State 3 keeps the
			// current texts. State 4 shows profile.percent, and state 5 hides progress and picks
			// its text by errorFlag. Any other state leaves the screen unchanged.
			switch (app.service.eventListener.profile.state) {
			case 0:
			case 1:
				restartButton.setText(R.string.Activating);
				percentText.setVisibility(View.INVISIBLE);
				progressBar.setVisibility(View.VISIBLE);
				statusText.setText(R.string.Initialising);
				break;
			case 2:
				restartButton.setText(R.string.Activating);
				percentText.setVisibility(View.INVISIBLE);
				progressBar.setVisibility(View.VISIBLE);
				statusText.setText(R.string.ConnectingDots);
				break;
			case 3:
				restartButton.setText(R.string.Activating);
				progressBar.setVisibility(View.VISIBLE);
				break;
			case 4:
				restartButton.setText(R.string.Activating);
				progressBar.setVisibility(View.VISIBLE);
				statusText.setText(R.string.dfu_status_uploading);
				progressBar.setProgress(app.service.eventListener.profile.percent);
				percentText.setVisibility(View.VISIBLE);
				percentText.setText(getString(R.string.progress, app.service.eventListener.profile.percent));
				break;
			case 5:
				percentText.setVisibility(View.INVISIBLE);
				progressBar.setVisibility(View.INVISIBLE);
				if (app.service.eventListener.profile.errorFlag) {
					restartButton.setText(R.string.CONTINUE);
					statusText.setText(R.string.ActivateSuccess);
				} else {
					restartButton.setText(R.string.Restart);
					statusText.setText(R.string.ActivateFailure);
				}
				break;
			default:
				return;
			}
		}
	}
}
