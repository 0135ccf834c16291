/*
 * Shows a single sensor properties page and watches the device connection while the screen is
 * open. On the first resume, or after stopSensor sets needsCheck, a disconnected device sends the
 * user to ActivityConnsCheck under request 10316. onActivityResult then either enables the page
 * and takes the wake lock, or stops the session and finishes. checkConnection keeps the last
 * connection result in sensorPropertiesState and, on a drop, plays a ringtone and raises the
 * connection-lost dialog. Dismissing that dialog runs the calibration connection check again.
 */
package com.bravolix.hub.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravolix.hub.R;
import com.bravolix.hub.activities.base.BaseActivity3;
import com.bravolix.hub.activities.base.RetainedFragment;
import com.bravolix.hub.app.AppUtils.DeviceModes;
import com.bravolix.hub.app.ServiceApp;
import com.bravolix.hub.device.BaseDevice;
import com.bravolix.hub.dialog.IndeterminateProgressDialog;
import com.bravolix.hub.dialog.MessageDialog;
import com.bravolix.hub.util.IntBitSet;
import com.bravolix.hub.util.MiscUtils;
import com.bravolix.hub.views.TabModel;
import com.bravolix.hub.views.TabView;
import com.bravolix.hub.views.widget.FragmentTagPagerAdapter;

public class ActivitySensorProperties extends BaseActivity3 {

    /**
     * needsCheck starts true so the first resume runs the connection check. connected holds the
     * last result of checkConnection, so only changes are acted on.
     */
    public static class SensorPropertiesState extends BaseAuthState {

        public boolean needsCheck = true;

        public boolean connected = false;

        public SensorPropertiesState() {
            hasBack = true;
        }
    }

    protected SensorPropertiesState sensorPropertiesState;

    ViewPager pager;

    TabView tabs;

    RelativeLayout overlay;

    TextView overlayMessage;

    IndeterminateProgressDialog pendingTask;

    SensorPagerAdapter pagerAdapter;

    @Override
    protected RetainedFragment createState() {
        return new SensorPropertiesState();
    }

    @Override
    protected RetainedFragment getState() {
        sensorPropertiesState = (SensorPropertiesState) super.getState();
        return sensorPropertiesState;
    }

    /**
     * Event 71 re-checks the connection only when its device is the very object
     * eventListener.device holds, compared under the listener's lock. Event 21 asks
     * bluetoothManager to enable Bluetooth with request 10301 and retries examState immediately
     * when requestEnable returns false.
     */
    @Override
    public void handleEvent(IntBitSet type, Object data) {
        super.handleEvent(type, data);

        // connection events
        if (type.contains(71) && data != null) {
            BaseDevice device = (BaseDevice) data;
            synchronized (app.service.eventListener) {
                if (device == app.service.eventListener.device)
                    checkConnection();
            }
        }
        if (type.contains(21)) {
            if (!app.service.bluetoothManager.requestEnable(activity, 10301))
                app.service.eventListener.examState.retry();
        }

        // pass to fragments
        if (pager != null) {
            // Only the fragment of the current pager item gets the event, and it is skipped when
            // not created yet.
            BaseCalibFragment fragment = (BaseCalibFragment) pagerAdapter.findFragment(pager.getCurrentItem());
            if (fragment != null)
                fragment.onEvent(type, data);
        }
    }

    @Override
    protected void createDialog(int messageRes) {
        switch (messageRes) {
            default:
                super.createDialog(messageRes);
                break;
            case R.string.ConnectionToDeviceLostParam:
                dialog = new MessageDialog(activity, DeviceModes.formatDeviceInfo(activity, R.string.ConnectionToDeviceLostParam)) {
                    @Override
                    public void onDismissed() {
                        abortCalibration();
                    }
                };
                break;
        }
    }

    protected void stopSensor() {
        if (app.service != null) {
            sensorPropertiesState.needsCheck = true;
            app.service.eventListener.sessionState.closeSession();
            app.service.eventListener.sessionState.reset();
        }
    }

    public void checkConnection() {
        boolean isConnected = app.service.eventListener.isConnectedToDevice3();

        // Nothing happens unless the state changed. A new disconnection plays the default ringtone
        // and shows the dialog through runOnUiThread, so the UI work runs on the main thread
        // whichever thread calls this. A reconnection only updates the flag.
        if (sensorPropertiesState.connected != isConnected) {
            sensorPropertiesState.connected = isConnected;

            // check
            if (!sensorPropertiesState.connected) {
                // notify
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

    protected void startConnCheck() {
         // Uses request 10316 like the first check, so its result goes through the same branch in
         // onActivityResult. The orientation extra is forwarded, or -1 when absent.
         startActivityForResult(new Intent(activity, ActivityConnsCheckCalib.class)
                 .putExtra("show_user_msg", true)
                 .putExtra("extra_orientation_fixed_portrait", getIntent().getIntExtra(
                         "extra_orientation_fixed_portrait", -1)), 10316);
    }

    protected void abortCalibration() {
        startConnCheck();

        super.onDialogDismissed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean start = false;
        switch (requestCode) {
            case 10316:
                // Success needs both RESULT_OK and a non-empty stored sensor Bluetooth name. The
                // current page is then told it is visible, the connection flag is refreshed and
                // the wake lock is taken. Anything else closes the session and the screen.
                if (resultCode == Activity.RESULT_OK && !TextUtils.isEmpty(app.service.preferences.getString(
                        DeviceModes.getSensorBtNameKey(), ""))) {
                    if (pager != null) {
                        BaseCalibFragment fragment = (BaseCalibFragment) pagerAdapter.findFragment(pager.getCurrentItem());
                        if (fragment != null)
                            ((SensorPropertiesFragment) fragment).onVisibleChanged(true);
                    }

                    start = true;
                    checkConnection();
                }
                else {
                    stopSensor();
                    finish();
                }
                break;

            case 10301:
                // After the enable request, an enabled adapter retries examState. Otherwise the
                // session is stopped and the screen finishes.
                if (app.service.bluetoothManager.isEnabled())
                    app.service.eventListener.examState.retry();
                else {
                    // abort
                    stopSensor();
                    finish();
                }

                break;
        }

        // Only a successful 10316 result takes the wake lock here, and onPause releases it.
        if (start)
            acquireWakeLock(true);
    }

    @Override
    public void onBackPressed() {
        // Closes and resets the session and sets needsCheck again before the base back handling.
        stopSensor();

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_calib);

        pendingTask = null;

        Intent intent = getIntent();
        // -1 means the extra is absent. In that case the orientation comes from DeviceModes for
        // the current device type.
        int oarIndex = intent.getIntExtra(
                "extra_orientation_fixed_portrait", -1);

        setRequestedOrientation(oarIndex == -1 ? DeviceModes.getDeviceConnType(DeviceModes.deviceType) : oarIndex);

        pager = (ViewPager)findViewById(R.id.vpViewPager);

        tabs = (TabView)findViewById(R.id.tbTabMain);
        tabs.setTypeface(typeface);
        tabs.setModel(new TabModel() {
            @Override
            public int getTabCount() {
                return 1;
            }

            @Override
            public String getTabTitle(int index) {
                return getResources().getString(R.string.SENSORPROPERTIES);
            }
        });
        tabs.setListener(new TabView.OnTabSelectedListener() {
            @Override
            public void onTabSelected(int index) {
                pager.setCurrentItem(index);
            }
        });
        tabs.setVisibility(View.GONE);

        pagerAdapter = new SensorPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int index) {
                super.onPageSelected(index);
                tabs.setTab(index);
                BaseCalibFragment fragment = (BaseCalibFragment) pagerAdapter.findFragment(index);
                if (fragment != null)
                    fragment.onDetachActivity();
                app.service.preferences.putInt("calib_subscreen_index", index);
            }
        });
        // Restores the index that onPageSelected stored under calib_subscreen_index, using 0 when
        // there is no service.
        pager.setCurrentItem(app.service != null ? app.service.preferences.getInt(
                "calib_subscreen_index", 0) : 0);
        pager.setOffscreenPageLimit(pagerAdapter.getCount());

        overlay = (RelativeLayout)findViewById(R.id.lyOverlay);
        overlayMessage = (TextView)findViewById(R.id.tvOverlayMsg);

        ServiceApp service = app.service;
    }

    @Override
    protected void onPause() {
        super.onPause();

        releaseWakeLock();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // start stays true unless a connection check is launched. A connected device therefore
        // takes the wake lock at once, and otherwise onActivityResult takes it after a successful
        // check. The check runs once per needsCheck.
        boolean start = true;
        if (sensorPropertiesState.needsCheck) {
            sensorPropertiesState.needsCheck = false;

            // check device
            if (!app.service.eventListener.isConnectedToDevice3()) {
                start = false;
                startActivityForResult(new Intent(activity, ActivityConnsCheck.class)
                        .putExtra("extra_mode", 1)
                        .putExtra("extra_check_frmver", true)
                        .putExtra("extra_orientation_fixed_portrait", getIntent().getIntExtra(
                                "extra_orientation_fixed_portrait", -1)), 10316);
            }
            else
                checkConnection();
        }

        if (start)
            acquireWakeLock(true);
    }

    @Override
    protected void onLayoutReady() {
        super.onLayoutReady();
    }

    /**
     * The single page depends on DeviceModes.defaultPort: 81 or 82 gives
     * TwoSidedPropertiesFragment, and any other value gives OarPropertiesFragment.
     */
    public class SensorPagerAdapter extends FragmentTagPagerAdapter {
        public SensorPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public Fragment getItem(int position) {
            switch (DeviceModes.defaultPort) {
                case 81:
                case 82:
                    return TwoSidedPropertiesFragment.newInstance();
            }
            return OarPropertiesFragment.newInstance();
        }
    }
}
