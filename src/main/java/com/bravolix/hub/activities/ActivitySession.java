package com.bravolix.hub.activities;

import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationSettingsResult;
import com.bravolix.hub.R;
import com.bravolix.hub.activities.base.BaseActivity4;
import com.bravolix.hub.activities.base.RetainedFragment;
import com.bravolix.hub.app.AppUtils;
import com.bravolix.hub.app.SessionRecorder;
import com.bravolix.hub.app.stroke.OarForceModel;
import com.bravolix.hub.app.stroke.StrokeSet;
import com.bravolix.hub.app.stroke.SwimSample;
import com.bravolix.hub.app.stroke.Trackpoint;
import com.bravolix.hub.app.stroke.Workout;
import com.bravolix.hub.device.BaseDevice;
import com.bravolix.hub.device.HubDevice;
import com.bravolix.hub.dialog.IndeterminateProgressDialog;
import com.bravolix.hub.dialog.MessageDialog;
import com.bravolix.hub.dialogs.LocationEnableDialog;
import com.bravolix.hub.metrics.slots.ItemBase;
import com.bravolix.hub.i.slots.ItemTables;
import com.bravolix.hub.util.AlertPlayer;
import com.bravolix.hub.util.IntBitSet;
import com.bravolix.hub.views.CountdownView;
import com.bravolix.hub.views.TabModel;
import com.bravolix.hub.views.TabView;
import com.bravolix.hub.views.TextViewAutoResize;
import com.bravolix.hub.views.TextViewClock;
import com.bravolix.hub.views.TimeSliderView;
import com.bravolix.hub.views.scroll.ViewPagerGraphScroll;
import com.bravolix.hub.views.scroll.ViewPagerNoScroll;
import com.bravolix.hub.views.widget.FragmentTagPagerAdapter;

public class ActivitySession extends BaseActivity4 implements ResultCallback {
    protected SessionState sessionState;

    TabView mainTabs;
    FragmentTagPagerAdapter mainPagerAdapter;
    ViewPagerGraphScroll mainPager;
    TabView bottomTabs;
    FragmentTagPagerAdapter bottomPagerAdapter;
    ViewPagerNoScroll bottomPager;
    TextView headerTimeView, headerCenterView, headerRightView;
    TextViewClock timeValue;
    TextView valueCenterView, valueRightView;
    TimeSliderView workoutProgressView;

    View footerBackground;
    LinearLayout buttonsLayout;
    LinearLayout button0Layout;
    LinearLayout button1Layout;
    ImageView button0Icon;
    ImageView button1Icon;
    LinearLayout overlayLayout;
    CountdownView countdownView;
    TextViewAutoResize overlayMessage;

    View spacerView;

    IndeterminateProgressDialog sessionData;

    @Override
    public void handleDeviceEvent(final HubDevice d) {
        // While counting down or recording, device events skip the base handling and are deferred.
        if (!appHolder.app.hub.recorder.isCountingDown() && !appHolder.app.hub.recorder.isRecording()) {
            super.handleDeviceEvent(d);
        } else {
            onDeviceEventDeferred();
        }
    }

    @Override
    protected void onDialogAction(int action) {
        switch (action) {
            case R.string.ConnectionToDeviceLostParam: {
                dialog = new MessageDialog(context,
                        AppUtils.DeviceTypes.formatDeviceInfo(context, R.string.ConnectionToDeviceLostParam)) {
                    @Override
                    public void onDismissed() {
                        onDialogDismissed();
                    }
                };
                break;
            }
            case R.string.LocationEnableMsg: {
                final Status status = sessionState.locationStatus;
                // The status is copied to a final local, so both dialog callbacks act on the
                // status the dialog was built for, even after the field is cleared.
                if (status != null) dialog = new LocationEnableDialog(context) {
                    @Override
                    public void onOk() {
                        try {
                            // The request code 10320 is matched in onActivityResult. Location
                            // updates start there only if the user accepted.
                            status.startResolutionForResult(ActivitySession.this, 10320);
                            // The stored status is cleared only after the resolution was launched.
                            // If sending fails, it stays stored.
                            sessionState.locationStatus = null;
                        } catch (IntentSender.SendIntentException e) {
                        }
                    }

                    @Override
                    public void onCancel2() {
                        // Declining turns off the location-settings preference and drops the
                        // pending status.
                        appHolder.app.prefs.putBoolean("pref_key_use_location_settings", false);
                        sessionState.locationStatus = null;
                    }
                };
                break;
            }
            default: {
                super.onDialogAction(action);
                break;
            }
        }
    }

    /**
     * This retained state lives across recreation of the activity, but persistent is false.
     * needsReload starts true, so the first onResume runs the full setup.
     */
    public static class SessionState extends BaseActivityState {
        public boolean needsReload;
        public boolean connected;
        public boolean heartRateConnected;
        public boolean imperialUnits;
        Status locationStatus;
        Bitmap rowerBitmap;
        Bitmap strokeBitmap;
        Bitmap balanceBitmap;
        Bitmap signalsBitmap;

        public SessionState() {
            persistent = false;
            needsReload = true;
            heartRateConnected = connected = imperialUnits = false;
            locationStatus = null;
            rowerBitmap = null;
            strokeBitmap = null;
            balanceBitmap = null;
            signalsBitmap = null;
        }
    }

    @Override
    protected RetainedFragment createState() {
        return new SessionState();
    }

    @Override
    protected RetainedFragment getState() {
        // Every use of sessionState in this class reads this cached cast. It is assigned nowhere
        // else.
        sessionState = (SessionState) super.getState();
        return sessionState;
    }

    @Override
    protected void onReloaded() {
        super.onReloaded();
        // After a reload the buttons are rebuilt from the recorder's current state.
        updateBottomButtons();
    }

    @Override
    public void onClockTick() {
        // Only the visible main page gets the clock tick. A page whose fragment is not created yet
        // is skipped.
        BaseSessionFragment fragment = (BaseSessionFragment) mainPagerAdapter.findFragment(mainPager.getCurrentItem());
        if (fragment != null) fragment.onTick();
    }

    @Override
    public void onBackPressed() {
        boolean softBack = true;
        // Holding the hub lock makes the recorder state check and the ending of the session atomic
        // against other code that locks the hub.
        synchronized (appHolder.app.hub) {
            if (appHolder.app.hub.recorder.isRecording()) {
                softBack = false;
                // Marking the recorder dirty changes how the end of this session is handled. While
                // dirty, onDataChanged skips the button refresh and the recall screen gets the
                // discard-confirm extra. When recall returns, closeSession then finishes this
                // activity.
                appHolder.app.hub.recorder.dirty = true;
                appHolder.app.hub.recorder.endSession(false, false, false);
                appHolder.app.hub.recorder.finishSession(false);
            } else if (appHolder.app.hub.recorder.isSaving()) {
                softBack = false;
                appHolder.app.hub.recorder.dirty = true;
                appHolder.app.hub.recorder.finishSession(false);
            }
        }
        // Back leaves the screen only when nothing is recording or saving. Otherwise the activity
        // stays open until the session-end flow, through recall and closeSession, closes it.
        if (softBack) {
            // A plain back press must not leave the recorder dirty, or a later closeSession would
            // finish the next session screen at once.
            appHolder.app.hub.recorder.dirty = false;
            suspendSession();
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_session);
        // Screen orientation follows the device type.
        setRequestedOrientation(AppUtils.DeviceTypes.getFlagForType(AppUtils.DeviceTypes.deviceType));

        // Prepare views
        sessionData = null;

        // No scroll
        bottomPager = (ViewPagerNoScroll) findViewById(R.id.vViewPagerBottom);
        bottomPager.scrollDisabled = true;
        // The device type must be 0 to 8, because the tab models and pagers below use both
        // adapters without a null check.
        switch (AppUtils.DeviceTypes.deviceType) {
            case 0: {
                mainPagerAdapter = new MainPagerTwelve(getSupportFragmentManager());
                bottomPagerAdapter = new MainPagerSix(getSupportFragmentManager());
                break;
            }
            case 1: {
                mainPagerAdapter = new MainPagerNineC(getSupportFragmentManager());
                bottomPagerAdapter = new MainPagerFourC(getSupportFragmentManager());
                break;
            }
            case 2: {
                mainPagerAdapter = new MainPagerFifteen(getSupportFragmentManager());
                bottomPagerAdapter = new MainPagerFive(getSupportFragmentManager());
                break;
            }
            case 3: {
                mainPagerAdapter = new MainPagerTenC(getSupportFragmentManager());
                bottomPagerAdapter = new MainPagerFourB(getSupportFragmentManager());
                break;
            }
            case 4: {
                mainPagerAdapter = new MainPagerNineB(getSupportFragmentManager());
                bottomPagerAdapter = new MainPagerThreeB(getSupportFragmentManager());
                break;
            }
            case 5: {
                mainPagerAdapter = new MainPagerTenB(getSupportFragmentManager());
                bottomPagerAdapter = new MainPagerFour(getSupportFragmentManager());
                break;
            }
            case 6: {
                mainPagerAdapter = new MainPagerEight(getSupportFragmentManager());
                bottomPagerAdapter = new MainPagerTwoB(getSupportFragmentManager());
                break;
            }
            case 7: {
                mainPagerAdapter = new MainPagerTen(getSupportFragmentManager());
                bottomPagerAdapter = new MainPagerTwo(getSupportFragmentManager());
                break;
            }
            case 8: {
                mainPagerAdapter = new MainPagerNine(getSupportFragmentManager());
                bottomPagerAdapter = new MainPagerThree(getSupportFragmentManager());
                break;
            }
            default:
                break;
        }

        // Bottom tabs
        bottomTabs = (TabView) findViewById(R.id.tbTabBottom);
        bottomTabs.setTypeface(typeface);
        bottomTabs.setModel(new TabModel() {
            @Override
            public int getTabCount() {
                return bottomPagerAdapter.getCount();
            }

            @Override
            public String getTabTitle(int index) {
                return "";
            }
        });

        // Bottom tabs listener
        bottomTabs.setListener(new TabView.OnTabSelectedListener() {
            @Override
            public void onTabSelected(int tab) {
                bottomPager.setCurrentItem(tab);
            }
        });

        // Bottom pager
        bottomPager.setAdapter(bottomPagerAdapter);
        bottomPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                bottomTabs.setTab(position);

                // Selecting a page refreshes its fragment, if it already exists, and stores the
                // index for the next session screen.
                BaseSessionFragment fragment = (BaseSessionFragment) bottomPagerAdapter.findFragment(position);
                if (fragment != null) fragment.onRefresh();

                // Save current tab
                appHolder.app.prefs.putInt("session_subscreen_index_bottom", position);
            }
        });
        // The last bottom tab is restored, or 0 when the app object is missing. ViewPager clamps
        // an index outside the page range.
        bottomPager.setCurrentItem(appHolder.app != null
                ? appHolder.app.prefs.getInt("session_subscreen_index_bottom", 0) : 0);
        // The offscreen limit equals the page count, so every page stays instantiated. This lets
        // findFragment return each page to the loops in notifyAllFragments and
        // refreshFragmentValues.
        bottomPager.setOffscreenPageLimit(bottomPagerAdapter.getCount());

        // Main pager
        mainPager = (ViewPagerGraphScroll) findViewById(R.id.vViewPagerMain);

        // Main tabs
        mainTabs = (TabView) findViewById(R.id.tbTabMain);
        mainTabs.setTypeface(typeface);
        mainTabs.setModel(new TabModel() {
            @Override
            public int getTabCount() {
                return mainPagerAdapter.getCount();
            }

            @Override
            public String getTabTitle(int index) {
                return "";
            }
        });

        mainTabs.setListener(new TabView.OnTabSelectedListener() {
            @Override
            public void onTabSelected(int tab) {
                mainPager.setCurrentItem(tab);
            }
        });

        // Main pager
        mainPager.setAdapter(mainPagerAdapter);
        mainPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                mainTabs.setTab(position);

                BaseSessionFragment fragment = (BaseSessionFragment) mainPagerAdapter.findFragment(position);
                if (fragment != null) fragment.onRefresh();

                // Save current tab
                appHolder.app.prefs.putInt("session_subscreen_index", position);
            }
        });

        // The pager first selects page 0 without animation. The saved page is selected in a posted
        // runnable, after the current setup pass.
        mainPager.setCurrentItem(0, false);

        // Delay select of the saved tab
        mainPager.post(new Runnable() {
            @Override
            public void run() {
                mainPager.setCurrentItem(appHolder.app != null
                        ? appHolder.app.prefs.getInt("session_subscreen_index", 0) : 0, false);
            }
        });

        // Set offscreen page limit
        mainPager.setOffscreenPageLimit(mainPagerAdapter.getCount());

        headerTimeView = (TextView) findViewById(R.id.tvHeaderTime);
        timeValue = (TextViewClock) findViewById(R.id.tvValueTime);
        headerCenterView = (TextView) findViewById(R.id.tvHeaderTCenter);
        valueCenterView = (TextView) findViewById(R.id.tvValueTCenter);
        headerRightView = (TextView) findViewById(R.id.tvHeaderTRight);
        valueRightView = (TextView) findViewById(R.id.tvValueTRight);

        headerTimeView.setTypeface(typeface);
        timeValue.setTypeface(typeface);
        // Some layouts have no center column. When the header is present, its value view is
        // expected too.
        if (headerCenterView != null) {
            headerCenterView.setTypeface(typeface);
            valueCenterView.setTypeface(typeface);
        }
        headerRightView.setTypeface(typeface);
        valueRightView.setTypeface(typeface);

        updateRightHeader();
        headerTimeView.setText(ItemTables.Totals.time.title.toUpperCase());
        if (headerCenterView != null) {
            // The center column mapping here must match clearValueViews and updateValueViews.
            // Types 0 and 2 show distance, 6 the left rate, 7 power, 8 cadence power, and the rest
            // the left stroke rate.
            switch (AppUtils.DeviceTypes.deviceType) {
                case 0:
                case 2:
                    headerCenterView.setText(ItemTables.Totals.distance.getShortLabel());
                    break;
                case 6:
                    headerCenterView.setText(ItemTables.Live.leftRate.getShortLabel());
                    break;
                case 7:
                    headerCenterView.setText(ItemTables.Live.power.getShortLabel());
                    break;
                case 8:
                    headerCenterView.setText(ItemTables.Live.cadencePower.getShortLabel());
                    break;
                default:
                    headerCenterView.setText(ItemTables.Live.leftStrokeRate.getShortLabel());
                    break;
            }
        }
        updateValueViews();

        workoutProgressView = null;
        if (workoutProgressView != null) {
            workoutProgressView.setTypeface(typeface);
            workoutProgressView.setTotalTime(appHolder.app.hub.recorder.maxRetries * 60);
            workoutProgressView.clock.syncWith(appHolder.app.hub.recorder.clock);
        }

        footerBackground = findViewById(R.id.vFooterBgd);
        buttonsLayout = (LinearLayout) findViewById(R.id.lyButtons);
        button0Layout = (LinearLayout) findViewById(R.id.lyBu0);
        button1Layout = (LinearLayout) findViewById(R.id.lyBu1);
        button0Icon = (ImageView) findViewById(R.id.ivBu0);
        button1Icon = (ImageView) findViewById(R.id.ivBu1);

        spacerView = findViewById(R.id.vSpace1);

        overlayLayout = (LinearLayout) findViewById(R.id.lyOverlay);
        countdownView = (CountdownView) findViewById(R.id.vCountdown);
        overlayMessage = (TextViewAutoResize) findViewById(R.id.tvOverlayMsg);

        // Without any of these views the session is suspended and the activity finishes.
        if (footerBackground == null || buttonsLayout == null || button0Layout == null || button1Layout == null
                || button0Icon == null || button1Icon == null
                || spacerView == null || overlayLayout == null || countdownView == null || overlayMessage == null) {

            // Not ready: init failed
            suspendSession();
            finish();
        } else {
            overlayMessage.setTypeface(typeface);
        }

        // Only the first two button slots are used. The other slots and spacers are hidden.
        findViewById(R.id.lyBu2).setVisibility(View.GONE);
        findViewById(R.id.lyBu3).setVisibility(View.GONE);
        findViewById(R.id.lyBu4).setVisibility(View.GONE);
        findViewById(R.id.lyBu5).setVisibility(View.GONE);
        findViewById(R.id.vSpace2).setVisibility(View.GONE);
        findViewById(R.id.vSpace3).setVisibility(View.GONE);
        findViewById(R.id.vSpace4).setVisibility(View.GONE);
        findViewById(R.id.vSpace5).setVisibility(View.GONE);

        updateBottomButtons();
        // This attach is paired with the detach in suspendSession.
        if (appHolder.app != null) appHolder.app.hub.recorder.attach();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Alerts stop whenever the screen leaves the foreground.
        stopAlerts();
    }

    public void showExamModeNotice() {
        if (AppUtils.examMode) {
            Toast.makeText(this,
                    getResources().getString(R.string.ExamModeOn),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Status code 0 is success in Play services, and location updates start at once. Code 6 means
     * a resolution is required, so the status is kept and the enable dialog is offered. Every
     * other code is ignored.
     */
    public void onLocationSettingsResult(LocationSettingsResult result) {
        Status status = result.getStatus();
        int statusCode = status.getStatusCode();
        if (statusCode != 0) {
            if (statusCode == 6) {
                sessionState.locationStatus = status;
                openDialog(R.string.LocationEnableMsg);
            }
        } else {
            appHolder.app.location.startUpdates();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        switch (requestCode) {
            case 10320: {
                // Location is used only for device type 0 with a hub that uses location. The same
                // condition guards connect, checkSettings and stopUpdates elsewhere.
                if (AppUtils.DeviceTypes.deviceType == 0 && appHolder.app.hub.usesLocation()) {
                    if (resultCode == RESULT_OK) {
                        appHolder.app.location.startUpdates();
                    }
                }
                break;
            }
            // Result of the connection check screen. The onResume initial check uses mode 0, and
            // the connect button uses mode 1. The check counts as connected when the result is OK
            // and a sensor name is stored.
            case 10316: {
                boolean ok = false;
                // The right column falls back to its per-device metric whenever a connection check
                // returns.
                sessionState.imperialUnits = false;
                // Connected?
                if (resultCode == RESULT_OK && !TextUtils.isEmpty(
                        appHolder.app.prefs.getString(AppUtils.DeviceTypes.getSensorBtNameKey(), ""))) {
                    updateConnectionState();
                    updateBottomButtons();
                    updateRightHeader();
                    if (AppUtils.DeviceTypes.deviceType == 0 && appHolder.app.hub.usesLocation()) {
                        appHolder.app.location.connect();
                        appHolder.app.location.checkSettings(this);
                    }
                    ok = true;
                } else if (appHolder.app.hub.connectionChecker.mode == 0) {
                    suspendSession();
                    finish();
                } else {
                    updateBottomButtons();
                    updateRightHeader();
                    if (AppUtils.DeviceTypes.deviceType == 0 && appHolder.app.hub.usesLocation()) {
                        appHolder.app.location.connect();
                        appHolder.app.location.checkSettings(this);
                    }
                    ok = true;
                }
                // The screen is kept active only on the branches that keep the activity open.
                if (ok) setScreenActive(true);
                break;
            }
            // Result from the recall screen started in onDataChanged. All main fragments save
            // their state first, before any branch below clears the session.
            case 10317: {
                notifyAllFragments();
                switch (resultCode) {
                    // On cancel the recorder is forced dirty, so closeSession finishes this
                    // activity.
                    case RESULT_CANCELED: {
                        resetSession2();
                        appHolder.app.hub.recorder.dirty = true;
                        closeSession();
                        return;
                    }
                    // Result 10 clears the session and, when connected or in exam mode, creates a
                    // new session and starts its countdown at once.
                    case 10: {
                        resetSession2();
                        closeSession();
                        sessionState.connected = appHolder.app.hub.isConnected();
                        if (sessionState.connected || AppUtils.examMode) {
                            appHolder.app.hub.recorder.createSession();
                            long countdownTime = appHolder.app.hub.recorder.beginCountdown();
                            showCountdown(countdownTime);
                        }
                        break;
                    }
                    case 11: {
                        resetSession2();
                        closeSession();
                        sessionState.connected = appHolder.app.hub.isConnected();
                        break;
                    }
                    // Result 12 opens the connection check in mode 1 when disconnected outside
                    // exam mode. That result comes back as 10316.
                    case 12: {
                        resetSession2();
                        closeSession();
                        sessionState.connected = appHolder.app.hub.isConnected();
                        if (!AppUtils.examMode && !sessionState.connected) startConnectionCheck();
                        break;
                    }
                    // Any other result returns without refreshing the buttons.
                    default: {
                        return;
                    }
                }

                updateBottomButtons();
                break;
            }
            // Result of the permission request made in onDataChanged. Without permission the
            // session cannot record, so the activity closes.
            case 10301: {
                if (appHolder.app.permissions.isGranted()) {
                    // Start when location is on
                    appHolder.app.hub.gps.start();
                } else {
                    suspendSession();
                    finish();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * The only callback registered through checkSettings is this activity, so every result here is
     * taken to be a LocationSettingsResult.
     */
    @Override
    public void onResult(Result result) {
        onLocationSettingsResult((LocationSettingsResult) result);
    }

    @Override
    protected void onResume() {
        super.onResume();

        boolean ok = true;
        // needsReload is true after construction and after suspendSession. The full setup
        // therefore runs on the first resume and after a suspend, not on every resume.
        if (sessionState.needsReload) {
            sessionState.needsReload = false;
            sessionState.imperialUnits = false;
            updateRightHeader();
            sessionState.rowerBitmap = BitmapFactory
                    .decodeResource(getResources(), R.drawable.png_rower);
            sessionState.strokeBitmap = BitmapFactory
                    .decodeResource(getResources(), R.drawable.png_stroke);
            sessionState.balanceBitmap = BitmapFactory
                    .decodeResource(getResources(), R.drawable.png_balance);
            sessionState.signalsBitmap = BitmapFactory
                    .decodeResource(getResources(), R.drawable.png_signals);
            // Outside exam mode the mode-0 connection check opens when the hub is not ready, and
            // the flow continues in onActivityResult under 10316.
            if (!AppUtils.examMode) {
                appHolder.app.hub.connectionChecker.setMode(0);
                if (!appHolder.app.hub.connectionChecker.isReady()) {
                    // Screen activation waits for the connection check result.
                    ok = false;

                    startActivityForResult(new Intent(context, ActivityConnsCheck.class) //
                            .putExtra("extra_mode", 0) //
                            .putExtra("extra_check_frmver", true), 10316);
                } else {
                    updateConnectionState();
                    if (AppUtils.DeviceTypes.deviceType == 0 && appHolder.app.hub.usesLocation()) {
                        appHolder.app.location.connect();
                        appHolder.app.location.checkSettings(this);
                    }
                }
            } else {
                updateConnectionState();
                if (AppUtils.DeviceTypes.deviceType == 0 && appHolder.app.hub.usesLocation()) {
                    appHolder.app.location.connect();
                    appHolder.app.location.checkSettings(this);
                }
                showExamModeNotice();
            }
        }
        if (ok) setScreenActive(true);
    }

    /**
     * Nothing is done when the app object is gone. needsReload is set first, so the next onResume
     * redoes the full setup. Then the countdown is cancelled and the session cleared before the
     * recorder is detached.
     */
    protected void suspendSession() {
        if (appHolder.app == null) return;
        sessionState.needsReload = true;
        appHolder.app.hub.recorder.cancelCountdown();
        appHolder.app.hub.recorder.clearSession();

        appHolder.app.hub.recorder.detach();
        if (AppUtils.DeviceTypes.deviceType == 0 && appHolder.app.hub.usesLocation()) {
            appHolder.app.location.stopUpdates();
            appHolder.app.location.disconnect();
        }
    }

    public void updateConnectionState() {
        boolean connected = false;
        // In exam mode the demo device is connected first. The connection state is then read under
        // the same lock.
        synchronized (appHolder.app.hub) {
            if (AppUtils.examMode) appHolder.app.hub.connectDemo();
            connected = appHolder.app.hub.isConnected();
        }
        // Only a change of state acts. Repeated calls with the same state do nothing.
        if (sessionState.connected != connected) {
            sessionState.connected = connected;

            if (!sessionState.connected && !AppUtils.examMode) {
                stopAlerts();
                // The reaction to a lost connection always runs on the UI thread, whatever thread
                // called this method.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateBottomButtons();

                        AlertPlayer.play(context);
                        // The "connection lost" dialog opens only when there is no recorded data.
                        // With data, an active, finishing or saving session is ended instead, and
                        // the session-end path takes over.
                        if (appHolder.app.hub.recorder.isEmpty()) {
                            openDialog(R.string.ConnectionToDeviceLostParam);
                        }
                        if (appHolder.app.hub.recorder.isRecording() || appHolder.app.hub.recorder.isFinishing()
                                || appHolder.app.hub.recorder.isSaving()) {
                            appHolder.app.hub.gps.stop();
                            appHolder.app.hub.recorder.endSession(true, false, true);
                        }
                    }
                });
            }
        }
    }

    // Save all fragments
    public void notifyAllFragments() {
        // This relies on the full offscreen limit, so every page is found.
        int count = mainPagerAdapter.getCount();
        for (int i = 0; i < count; ++i) {
            BaseSessionFragment fragment = (BaseSessionFragment) mainPagerAdapter.findFragment(i);
            if (fragment != null) fragment.onSave();
        }
    }

    protected void refreshFragmentValues() {
        // The header values reset to zero first. Then each existing main and bottom fragment shows
        // its own values.
        clearValueViews();

        int count = mainPagerAdapter.getCount();
        for (int i = 0; i < count; ++i) {
            // Show fragments' values
            BaseSessionFragment fragment = (BaseSessionFragment) mainPagerAdapter.findFragment(i);
            if (fragment != null) fragment.onShow();
        }

        count = bottomPagerAdapter.getCount();
        for (int i = 0; i < count; ++i) {
            // Show fragments' values
            BaseSessionFragment fragment = (BaseSessionFragment) bottomPagerAdapter.findFragment(i);
            if (fragment != null) fragment.onShow();
        }
    }

    /**
     * This right column mapping must match clearValueViews and updateValueViews. While
     * imperialUnits is set, the column shows heart rate for every type.
     */
    public void updateRightHeader() {
        ItemBase item;
        if (sessionState.imperialUnits) {
            item = ItemTables.Live.heartRate;
        } else {
            switch (AppUtils.DeviceTypes.deviceType) {
                case 0:
                case 2:
                    item = ItemTables.Live.speed;
                    break;
                case 6:
                    item = ItemTables.Live.rightRate;
                    break;
                case 7:
                    item = ItemTables.Live.cadence;
                    break;
                case 8:
                    item = ItemTables.Live.pedalSpeed;
                    break;
                default:
                    item = ItemTables.Live.rightStrokeRate;
                    break;
            }
        }
        headerRightView.setText(item.getShortLabel());
    }

    /**
     * The session is always cleared. The UI refresh is skipped while dirty, because closeSession
     * is expected to finish the activity.
     */
    public void resetSession2() {
        appHolder.app.hub.recorder.clearSession();
        if (!appHolder.app.hub.recorder.dirty) {
            updateBottomButtons();
            refreshFragmentValues();
        }
    }

    /**
     * This acts only when the recorder is dirty. The flag is cleared before suspending, so a
     * second call does not finish again.
     */
    public void closeSession() {
        if (appHolder.app.hub.recorder.dirty) {
            appHolder.app.hub.recorder.dirty = false;
            suspendSession();

            finish();
        }
    }

    /**
     * The recorder is marked stopped and its clock halted before anything else. onDataChanged
     * stops updating the time once stopped is set. An imported session is aborted rather than
     * saved.
     */
    protected void finishWorkout() {
        appHolder.app.hub.recorder.stopped = true;
        appHolder.app.hub.recorder.clock.stop();
        if (appHolder.app.hub.recorder.session != null) {
            if (appHolder.app.hub.recorder.isImported()) {
                appHolder.app.hub.recorder.abortSession();
            } else {
                appHolder.app.hub.recorder.nextAction = 3;
                appHolder.app.hub.recorder.finishSession(false);
            }
        }
    }

    protected void pauseWorkout() {
        if (appHolder.app.hub.recorder.isRecording()) {
            appHolder.app.hub.recorder.stopRecording();

        } else if (appHolder.app.hub.recorder.isCountingDown()) {
            // The countdown is paused by skipping it and storing the view's remaining time in the
            // recorder. resumeWorkout restarts the countdown and resumes the view from there.
            appHolder.app.hub.recorder.skipCountdown();
            appHolder.app.hub.recorder.countdownMillis = countdownView.pause();
            updateBottomButtons();
        }
    }

    public void showCountdown(long countdownTime) {
        // A countdown of zero or less shows no overlay.
        if (countdownTime > 0) {
            countdownView.start(countdownTime);
            countdownView.setVisibility(View.VISIBLE);
            overlayMessage.setVisibility(View.GONE);
            overlayLayout.setVisibility(View.VISIBLE);
        }
    }

    public void hideOverlay() {
        overlayLayout.setVisibility(View.GONE);
    }

    protected void startWorkout() {
        resetSession2();
        appHolder.app.hub.recorder.createSession();
        long countdownTime = appHolder.app.hub.recorder.beginCountdown();

        showCountdown(countdownTime);
    }

    protected void startConnectionCheck() {
        startActivityForResult(new Intent(context, ActivityConnsCheck.class) //
                .putExtra("extra_mode", 1) //
                .putExtra("extra_check_frmver", true), 10316);
    }

    protected void endWorkout(boolean force) {
        resetSession2();
    }

    protected void resumeWorkout() {
        // This does nothing while disconnected outside exam mode.
        if (sessionState.connected || AppUtils.examMode) {
            synchronized (appHolder.app.hub) {
                // Checks run in order under the hub lock. A finishing session resumes recording. A
                // countdown paused after skipCountdown restarts. Otherwise, when not recording, a
                // new workout begins.
                if (appHolder.app.hub.recorder.isFinishing()) {
                    appHolder.app.hub.recorder.resumeRecording();
                } else if (appHolder.app.hub.recorder.isCountdownDone()) {
                    appHolder.app.hub.recorder.startCountdown(true);
                    countdownView.resume();
                    updateBottomButtons();
                } else if (!appHolder.app.hub.recorder.isRecording()) {
                    startWorkout();
                }
            }
        }
    }

    protected void onPrimaryButtonClick() {
        // During a countdown, stop cancels only the countdown, and no session is ended.
        if (appHolder.app.hub.recorder.isCountingDown() || appHolder.app.hub.recorder.isCountdownDone()) { // Stop countdown
            appHolder.app.hub.recorder.cancelCountdown();
            hideOverlay();
            updateBottomButtons();
        } else { // Stop workout
            // In app variant 1 the stroke analyzer restarts with the connected device's force
            // model, or with a default OarForceModel when no device is set.
            if (AppUtils.appVariant == 1) {
                appHolder.app.hub.recorder.phase = 1;
                appHolder.app.hub.strokeAnalyzer.model = appHolder.app.hub.device != null
                        ? appHolder.app.hub.device.forceModel : new OarForceModel();
                appHolder.app.hub.strokeAnalyzer.reset();
            }
            // This branch expects a non-null session. An empty session is cleared without going
            // through recall. Otherwise dirty is cleared, so the ended session reaches recall
            // without the discard-confirm extra.
            if (appHolder.app.hub.recorder.session.isEmpty()) {
                resetSession2();
            } else {
                appHolder.app.hub.recorder.dirty = false;
                appHolder.app.hub.recorder.endSession(false, false, true);
            }
        }
    }

    //update button state and message
    protected void updateBottomButtons() {
        if (appHolder.app == null) return;

        buttonsLayout.setVisibility(View.VISIBLE);
        footerBackground.setVisibility(View.GONE);

        // Branches are tried in a fixed order: imported or saving, countdown, recording,
        // disconnected, then connected and idle. Each branch sets icons, enabled states and
        // listeners. Where a branch leaves button1's listener unset, the earlier listener stays
        // attached to a disabled button.
        if (appHolder.app.hub.recorder.isImported() || appHolder.app.hub.recorder.isSaving()) {
            overlayLayout.setVisibility(View.GONE);
            button0Layout.setEnabled(false);
            // The bin button works only for an imported session. During saving both buttons are
            // disabled.
            button1Layout.setEnabled(appHolder.app.hub.recorder.isImported());
            button0Icon.setImageResource(R.drawable.png_icon_disabled_save);
            button1Icon.setImageResource(R.drawable.png_icon_bin_d);
            button0Layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishWorkout();
                }
            });
            button1Layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    endWorkout(false);
                }
            });
        } else if (appHolder.app.hub.recorder.isCountingDown() || appHolder.app.hub.recorder.isCountdownDone()) {
            overlayLayout.setVisibility(View.VISIBLE);
            button0Layout.setEnabled(true);
            button1Layout.setEnabled(true);
            // A countdown paused through skipCountdown shows play, and a running one shows pause.
            // The click handler checks the state again when clicked.
            button0Icon.setImageResource(appHolder.app.hub.recorder.isCountdownDone() ? R.drawable.png_icon_play
                    : R.drawable.png_icon_pause);
            button1Icon.setImageResource(R.drawable.png_icon_stop);
            button0Layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (appHolder.app.hub.recorder.isCountdownDone()) {
                        resumeWorkout();
                    } else pauseWorkout();
                }
            });
            button1Layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPrimaryButtonClick();
                }
            });
        } else if (appHolder.app.hub.recorder.isRecording()) {
            overlayLayout.setVisibility(View.GONE);
            button0Layout.setEnabled(true);
            button1Layout.setEnabled(true);
            button0Icon.setImageResource(R.drawable.png_icon_pause);
            button1Icon.setImageResource(R.drawable.png_icon_stop);
            button0Layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pauseWorkout();
                }
            });
            button1Layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPrimaryButtonClick();
                }
            });
        } else if (!sessionState.connected && !AppUtils.examMode) {
            // Show overlay
            if (appHolder.app.hub.recorder.isEnded()) overlayLayout.setVisibility(View.GONE);
            else {
                countdownView.setVisibility(View.GONE);
                overlayMessage.setVisibility(View.VISIBLE);
                overlayLayout.setVisibility(View.VISIBLE);
            }

            // The connect prompt text is set even when the overlay stays hidden, because the
            // session has ended.
            overlayMessage.setText(AppUtils.DeviceTypes.formatDeviceInfo(context, R.string.PressConnectButtonParam));
            button0Layout.setEnabled(true);
            button1Layout.setEnabled(false);
            button0Icon.setImageResource(R.drawable.png_icon_connection);
            button1Icon.setImageResource(R.drawable.png_icon_disabled_stop);
            button0Layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startConnectionCheck();
                }
            });
        } else { // Connected
            countdownView.setVisibility(View.GONE);
            overlayMessage.setVisibility(View.VISIBLE);

            if (appHolder.app.hub.recorder.isEnded()) overlayLayout.setVisibility(View.GONE);
            else overlayLayout.setVisibility(View.VISIBLE);

            // A finishing session shows "Paused" and enables stop. An idle session shows the start
            // prompt with stop disabled.
            boolean frc = appHolder.app.hub.recorder.isFinishing();
            overlayMessage.setText(frc ? R.string.Paused : R.string.PressPlayToStart);
            button0Layout.setEnabled(true);
            button1Layout.setEnabled(frc);
            button0Icon.setImageResource(R.drawable.png_icon_play);
            button1Icon.setImageResource(frc ? R.drawable.png_icon_stop
                    : R.drawable.png_icon_disabled_stop);
            button0Layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resumeWorkout();
                }
            });

            if (frc) {
                button1Layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onPrimaryButtonClick();
                    }
                });
            }
        }
    }

    @Override
    public void onDataChanged(IntBitSet flags, Object tag) {
        super.onDataChanged(flags, tag);

        // Check device state update
        if (flags.isSet(71) && tag != null) {
            // When flag 71 is set, the tag must be a BaseDevice. Identity comparison under the hub
            // lock decides whether it is the main device or the heart-rate device.
            BaseDevice device = (BaseDevice) tag;
            synchronized (appHolder.app.hub) {
                if (device == appHolder.app.hub.device) {
                    updateConnectionState();
                }
                if (device == appHolder.app.hub.heartRateDevice) {
                    onHeartRateStateChanged(appHolder.app.hub.heartRateDevice.state);
                }
            }
        }

        boolean recordingChanged = flags.isSet(43);
        boolean phaseChanged = flags.isSet(48);
        flags.isSet(49);
        flags.isSet(50);
        boolean countdownChanged = flags.isSet(51);
        boolean sessionEnded = flags.isSet(54);
        boolean clockChanged = flags.isSet(52);
        boolean timeChanged = flags.isSet(53);
        boolean overlayChanged = flags.isSet(55);
        boolean sessionClosed = flags.isSet(56);
        boolean dataAdded = flags.isSet(39);
        boolean heartRateChanged = flags.isSet(41);

        // While the recorder is dirty the screen is on its way out, so state flags do not rebuild
        // the buttons.
        if (!appHolder.app.hub.recorder.dirty && (recordingChanged || phaseChanged || countdownChanged
                || sessionEnded || overlayChanged || sessionClosed)) {
            updateBottomButtons();
        }

        if ((recordingChanged || dataAdded) && appHolder.app.hub.recorder.session != null
                && appHolder.app.hub.recorder.session.currentSplit != null
                && appHolder.app.hub.recorder.isRecording()) {
            int size = appHolder.app.hub.recorder.session.currentSplit.items.size();
            if (size > 0 && workoutProgressView != null && !workoutProgressView.resetTypeface()
                    && size < workoutProgressView.maxSeconds && !appHolder.app.hub.recorder.stopped) {
                workoutProgressView.setPosition(size * 1000);
            }
        }

        if (sessionEnded) {
            if (workoutProgressView != null)
                workoutProgressView.clock
                        .setElapsed(appHolder.app.hub.recorder.session != null
                                && appHolder.app.hub.recorder.session.currentSplit != null
                                ? appHolder.app.hub.recorder.session.currentSplit.items.size() * 1000 : 0L);
            // A session with data is saved in the background and then shown in recall. An empty
            // session is only cleared, and closeSession finishes the activity if the recorder is
            // dirty.
            if (!appHolder.app.hub.recorder.isEmpty()) {
                final Intent intent = new Intent(context, ActivityRecall.class);
                // An open "connection lost" dialog is closed here and replaced by an extra, so
                // recall can show it again on top of itself.
                if (!sessionState.connected && isDialogOpen(R.string.ConnectionToDeviceLostParam)) {
                    closeDialog();
                    intent.putExtra("extra_show_dlg_device_disconnected", true);
                }

                if (appHolder.app.hub.recorder.dirty)
                    intent.putExtra("extra_confirm_workout_discard", true);

                // The save steps run in this order: stop, save splits, compute totals, write
                // summary. The totals are computed after the splits are saved, and the summary is
                // written last. Recall starts only after all four finish, and its result comes
                // back as request 10317.
                runWithProgress(R.string.BigProgress, new Runnable() {
                    @Override
                    public void run() {
                        appHolder.app.hub.recorder.stopRecording2();
                        appHolder.app.hub.recorder.saveSplits();
                        appHolder.app.hub.recorder.computeTotals();
                        appHolder.app.hub.recorder.writeSummary();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The origin is set before recall starts, so recall reads it on
                                // creation.
                                appHolder.app.hub.recall.origin = 1;
                                startActivityForResult(intent, 10317);
                                ActivitySession.this.hideProgress();
                            }
                        });
                    }
                });
            } else {
                resetSession2();
                closeSession();
            }
            // GPS stops on every session end, whether the session had data or not.
            appHolder.app.hub.gps.stop();

            // The end sound plays only when the tag is the recorder's finish token and the
            // preference allows it. The preference defaults to on when it has never been set.
            if (tag != null && tag == SessionRecorder.finishToken
                    && appHolder.app.prefs.getBoolean("pref_key_audio_notifications_workout_end", true)) {
                AlertPlayer.play(context);
            }
        }

        if (sessionClosed) {
            closeSession();
        }

        // The time display is set from the first data point of a recording session only once.
        // firstPoint blocks later calls, and updateValueViews sets the same flag.
        if ((dataAdded || recordingChanged) && appHolder.app.hub.recorder.session != null
                && appHolder.app.hub.recorder.session.currentSplit != null
                && appHolder.app.hub.recorder.isRecording()
                && appHolder.app.hub.recorder.session.currentSplit.items.size() > 0
                && timeValue != null && !appHolder.app.hub.recorder.firstPoint
                && !appHolder.app.hub.recorder.stopped) {
            timeValue.setTime(appHolder.app.hub.recorder.session.getSampleIntervalMillis());
            appHolder.app.hub.recorder.firstPoint = true;
        }

        if (dataAdded) {
            updateValueViews();
        }

        // These flags are taken to arrive only while a session exists, because session is
        // dereferenced without a check.
        if ((countdownChanged || timeChanged) && timeValue != null && !appHolder.app.hub.recorder.stopped) {
            timeValue.setTime(appHolder.app.hub.recorder.session.getSampleIntervalMillis());
        }

        if (clockChanged && timeValue != null && !appHolder.app.hub.recorder.stopped) {
            timeValue.clock.syncWith(appHolder.app.hub.recorder.clock);
        }

        // At session end the clock shows the session's sample interval time, or 0 when there is no
        // session.
        if (sessionEnded && timeValue != null) {
            timeValue.clock.setElapsed(appHolder.app.hub.recorder.session != null
                    ? appHolder.app.hub.recorder.session.getSampleIntervalMillis() : 0L);
        }

        if (heartRateChanged && sessionState.imperialUnits) {
            // While imperialUnits is set, the right column shows heart rate taken from
            // currentWidth.
            valueRightView.setText(ItemTables.Live.heartRate.format(appHolder.app.hub.recorder.currentWidth));
        }

        // GPS starts here only if permission is already granted. Otherwise requestIfNeeded starts
        // the request, and the outcome arrives as request 10301.
        if (flags.isSet(21) && !appHolder.app.permissions.requestIfNeeded(context, 10301)) {
            // Start when location is on
            appHolder.app.hub.gps.start();
        }

        // Fragments receive events only while phase is below 7, and only the visible main page and
        // visible bottom page get them.
        if (appHolder.app.hub.recorder.phase < 7 && mainPager != null) {
            BaseSessionFragment mainFragment = (BaseSessionFragment) mainPagerAdapter.findFragment(mainPager.getCurrentItem());
            if (mainFragment != null) mainFragment.onEvent(flags, tag);
            BaseSessionFragment bottomFragment = (BaseSessionFragment) bottomPagerAdapter.findFragment(bottomPager.getCurrentItem());
            if (bottomFragment != null) bottomFragment.onEvent(flags, tag);
        }
    }

    public void clearValueViews() {
        timeValue.clock.syncWith(appHolder.app.hub.recorder.clock);
        if (valueCenterView != null) {
            switch (AppUtils.DeviceTypes.deviceType) {
                case 0:
                case 2:
                    valueCenterView.setText(ItemTables.Totals.distance.format(0.0));
                    break;
                case 6:
                    valueCenterView.setText(ItemTables.Live.leftRate.format(0.0));
                    break;
                case 7:
                    valueCenterView.setText(ItemTables.Live.power.format(0.0));
                    break;
                case 8:
                    valueCenterView.setText(ItemTables.Live.cadencePower.format(0.0));
                    break;
                default:
                    valueCenterView.setText(ItemTables.Live.leftStrokeRate.format(0.0));
                    break;
            }
        }
        if (sessionState.imperialUnits) {
            valueRightView.setText(ItemTables.Live.heartRate.format(0.0));
        } else {
            switch (AppUtils.DeviceTypes.deviceType) {
                case 0:
                case 2:
                    valueRightView.setText(ItemTables.Live.speed.format(0.0));
                    break;
                case 6:
                    valueRightView.setText(ItemTables.Live.rightRate.format(0.0));
                    break;
                case 7:
                    valueRightView.setText(ItemTables.Live.cadence.format(0.0));
                    break;
                case 8:
                    valueRightView.setText(ItemTables.Live.pedalSpeed.format(0.0));
                    break;
                default:
                    valueRightView.setText(ItemTables.Live.rightStrokeRate.format(0.0));
                    break;
            }
        }
    }

    /**
     * The latest values are taken under the hub lock, and the views are set after the lock is
     * released.
     */
    public void updateValueViews() {
        Trackpoint lastPoint = null;
        Workout session = null;
        SwimSample lastStroke = null;
        SwimSample lastStroke2 = null;
        if (appHolder.app.hub.recorder.session != null) {
            synchronized (appHolder.app.hub) {
                session = appHolder.app.hub.recorder.session;
                // Scanning runs only when the current split is not valid. It walks backward to the
                // newest complete trackpoint and leaves null when none is complete.
                if (session != null && session.currentSplit != null && !session.currentSplit.isValid()) {
                    int i;
                    for (i = session.currentSplit.items.size() - 1; i >= 0; --i) {
                        lastPoint = session.currentSplit.get(i);
                        if (lastPoint.isComplete()) {
                            break;
                        } else {
                            lastPoint = null;
                        }

                    }
                    // For device category 2 the current split is a StrokeSet. The newest left and
                    // right strokes with a valid signal are picked, or null when none is valid.
                    if (AppUtils.DeviceTypes.getDeviceCategory(session.deviceTypeMode) == 2) {
                        StrokeSet aSet = (StrokeSet) session.currentSplit;
                        for (i = aSet.leftStrokes.size() - 1; i >= 0; --i) {
                            lastStroke = (SwimSample) aSet.leftStrokes.get(i);
                            if (lastStroke.isSignalValid()) {
                                break;
                            } else {
                                lastStroke = null;
                            }
                        }
                        for (i = aSet.rightStrokes.size() - 1; i >= 0; --i) {
                            lastStroke2 = (SwimSample) aSet.rightStrokes.get(i);
                            if (lastStroke2.isSignalValid()) {
                                break;
                            } else {
                                lastStroke2 = null;
                            }
                        }
                    }
                }
            }
        }

        if (session != null) {
            if (lastPoint != null && lastPoint.isComplete()) {
                timeValue.clock.syncWith(appHolder.app.hub.recorder.clock);
                if (!appHolder.app.hub.recorder.firstPoint && !appHolder.app.hub.recorder.stopped) {
                    appHolder.app.hub.recorder.firstPoint = true;
                }
                if (valueCenterView != null) {
                    // This switches on the session's deviceTypeMode, not the global device type.
                    // Types 0, 2, 7 and 8 are filled here, and the rest come from the stroke
                    // section below.
                    switch (session.deviceTypeMode) {
                        case 0:
                        case 2:
                            // Distance comes from the session summary, not from the trackpoint.
                            valueCenterView.setText(ItemTables.Totals.distance.format(session.summary.getValue(2002)));
                            break;
                        case 7: {
                            valueCenterView.setText(ItemTables.Live.power.format(lastPoint.power));
                            break;
                        }
                        case 8: {
                            valueCenterView.setText(ItemTables.Live.cadencePower.format(lastPoint.getValue(1015)));
                            break;
                        }
                        default:
                            break;
                    }
                }

                if (sessionState.imperialUnits) {
                    valueRightView.setText(ItemTables.Live.heartRate.format(lastPoint.heartRate));
                } else {
                    switch (session.deviceTypeMode) {
                        case 0:
                        case 2:
                            valueRightView.setText(ItemTables.Live.speed.format(lastPoint.getValue(1200)));
                            break;
                        case 7:
                            valueRightView.setText(ItemTables.Live.cadence.format(lastPoint.getValue(1202)));
                            break;
                        case 8:
                            valueRightView.setText(ItemTables.Live.pedalSpeed.format(lastPoint.getValue(1201)));
                            break;
                        default:
                            break;
                    }
                }
            } else {
                timeValue.clock.syncWith(appHolder.app.hub.recorder.clock);
                if (valueCenterView != null) {
                    switch (session.deviceTypeMode) {
                        case 0:
                        case 2:
                            valueCenterView.setText(ItemTables.Totals.distance.format(0.));
                            break;
                        case 7: {
                            valueCenterView.setText(ItemTables.Live.power.format(0.));
                            break;
                        }
                        case 8: {
                            valueCenterView.setText(ItemTables.Live.cadencePower.format(0.));
                            break;
                        }
                        default:
                            break;
                    }
                }
                if (sessionState.imperialUnits) {
                    valueRightView.setText(ItemTables.Live.heartRate.format(0.));
                } else {
                    switch (session.deviceTypeMode) {
                        case 0:
                        case 2:
                            valueRightView.setText(ItemTables.Live.speed.format(0.));
                            break;
                        case 7:
                            valueRightView.setText(ItemTables.Live.cadence.format(0.));
                            break;
                        case 8:
                            valueRightView.setText(ItemTables.Live.pedalSpeed.format(0.));
                            break;
                        default:
                            break;
                    }
                }
            }

            // The stroke section fills the center column only for types other than 0, 2, 7 and 8.
            // Type 6 uses the left-rate label.
            if (lastStroke != null && lastStroke.isSignalValid()) {
                if (valueCenterView != null) {
                    switch (session.deviceTypeMode) {
                        case 0:
                        case 2:
                        case 7:
                        case 8:
                            break;
                        case 6:
                            // Show stroke rate
                            valueCenterView.setText(ItemTables.Live.leftRate
                                    .format(lastStroke.strokeRate));
                            break;
                        default:
                            // Show stroke rate
                            valueCenterView.setText(ItemTables.Live.leftStrokeRate
                                    .format(lastStroke.strokeRate));
                            break;
                    }
                }
            } else if (valueCenterView != null) {
                switch (session.deviceTypeMode) {
                    case 0:
                    case 2:
                    case 7:
                    case 8:
                        break;
                    case 6:
                        // Show stroke rate
                        valueCenterView.setText(ItemTables.Live.leftRate.format(0.));
                        break;
                    default:
                        // Show stroke rate
                        valueCenterView.setText(ItemTables.Live.leftStrokeRate.format(0.));
                        break;
                }
            }

            // Type 6 shows the right rate, and other types outside 0, 2, 7 and 8 show the right
            // stroke rate. Without a valid stroke the value is 0.
            if (lastStroke2 != null && lastStroke2.isSignalValid()) {
                if (sessionState.imperialUnits) {
                    // While imperialUnits is set, the right column keeps its heart-rate value.
                    // Returning here skips only the stroke-rate write, since this is the last
                    // block.
                    return;
                }
                switch (session.deviceTypeMode) {
                    case 0:
                    case 2:
                    case 7:
                    case 8:
                        break;
                    case 6:
                        // Show stroke rate
                        valueRightView.setText(ItemTables.Live.rightRate
                                .format(lastStroke2.strokeRate));
                        break;
                    default:
                        // Show stroke rate
                        valueRightView.setText(ItemTables.Live.rightStrokeRate
                                .format(lastStroke2.strokeRate));
                        break;
                }
            } else {
                if (sessionState.imperialUnits) {
                    return;
                }
                switch (session.deviceTypeMode) {
                    case 0:
                    case 2:
                    case 7:
                    case 8:
                        break;
                    case 6:
                        // Show stroke rate
                        valueRightView.setText(ItemTables.Live.rightRate
                                .format(0.));
                        break;
                    default:
                        // Show stroke rate
                        valueRightView.setText(ItemTables.Live.rightStrokeRate
                                .format(0.));
                        break;
                }
            }
        } else {
            // With no session, both columns reset to zero values in the current device's layout.
            clearValueViews();
        }
    }

    public void onHeartRateStateChanged(int state) {
        // Only state 3 counts as connected, and any other state is logged as disconnected.
        sessionState.heartRateConnected = state == 3;
        appHolder.app.hub.log(sessionState.heartRateConnected ? "HR connected" : "HR disconnected");
    }

    public class MainPagerNine extends FragmentTagPagerAdapter {
        public MainPagerNine(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getFragment(int pos) {
            // Page 0 falls to the default branch, as do all positions not listed. The count must
            // match the listed pages plus page 0.
            switch (pos) {
                case 1:
                    return GrinderBalanceFragment.newInstance();
                case 2:
                    return StrokesFragment.create();
                case 3:
                    return MetricTextFragment1201.newInstance();
                case 4:
                    return PowerGraphFragment.newInstance();
                case 5:
                    return ZoneChartFragment.newInstance();
                case 6:
                    return PeakTableFragment.newInstance();
                case 7:
                    return LapTableFragment.newInstance();
                case 8:
                    return SplitTableFragment.newInstance();
                default:
                    return GraphFragment.newInstance();
            }
        }

        @Override
        public int getCount() {
            // Cases 1 to 8 plus page 0 give 9 pages.
            return 9;
        }
    }

    // Grinder
    public class MainPagerTwelve extends FragmentTagPagerAdapter {
        public MainPagerTwelve(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getFragment(int pos) {
            switch (pos) {
                case 1:
                    return BalanceFragment.create();
                case 2:
                    return SessionBalanceFragment.create();
                case 3:
                    return StrokesFragment.create();
                case 4:
                    return UppercaseFragment.newInstance();
                case 5:
                    return MetricTextFragment2002.newInstance();
                case 6:
                    return MetricTextFragmentD2.newInstance();
                case 7:
                    return MetricTextFragmentJ1.newInstance();
                case 8:
                    return GrinderStatsFragment.newInstance();
                case 9:
                    return SessionTextFragment.newInstance();
                case 10:
                    return MetricTextFragmentJ.newInstance();
                case 11:
                    return PaceFragment2000.newInstance();
                default:
                    return GraphFragment.newInstance();
            }
        }

        @Override
        public int getCount() {
            // Cases 1 to 11 plus page 0 give 12 pages.
            return 12;
        }
    }

    public class MainPagerThree extends FragmentTagPagerAdapter {
        public MainPagerThree(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getFragment(int pos) {
            switch (pos) {
                case 0:
                    return StrokeDistanceMetricSet.create();
                case 1:
                    return DistanceMetricSet.create();
                // Positions 2 and above return the speed set, and the count limits them to
                // position 2.
                default:
                    return SpeedMetricSet.create();
            }
        }

        @Override
        public int getCount() {
            return 3;
        }
    }

    public class MainPagerFourC extends FragmentTagPagerAdapter {
        public MainPagerFourC(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getFragment(int pos) {
            switch (pos) {
                case 0:
                    return PowerMetricSet.create();
                case 1:
                    return StrokeDistanceMetricSet.create();
                case 2:
                    return SpeedMetricSet.create();
                default:
                    return PaceLabelMetricSet.create();
            }
        }

        @Override
        public int getCount() {
            return 4;
        }
    }

    public class MainPagerFourB extends FragmentTagPagerAdapter {
        public MainPagerFourB(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getFragment(int pos) {
            switch (pos) {
                case 0:
                    return PowerMetricSet.create();
                case 1:
                    return StrokeDistanceMetricSet.create();
                case 2:
                    return SpeedMetricSet.create();
                default:
                    return LapMetricSet.create();
            }
        }

        @Override
        public int getCount() {
            return 4;
        }
    }

    /**
     * Both methods are overridden, so none of MainPagerNineC's pages are inherited.
     */
    public class MainPagerFifteen extends MainPagerNineC {
        public MainPagerFifteen(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getFragment(int pos) {
            switch (pos) {
                case 1:
                    return BalanceFragment.create();
                case 2:
                    return SessionBalanceFragment.create();
                case 3:
                    return StrokesFragment.create();
                case 4:
                    return UppercaseFragment.newInstance();
                case 5:
                    return MetricTextFragment2002.newInstance();
                case 6:
                    return MetricTextFragmentD2.newInstance();
                case 7:
                    return MetricTextFragmentJ1.newInstance();
                case 8:
                    return StrokeLengthFragment.newInstance();
                case 9:
                    return SessionTextFragment.newInstance();
                case 10:
                    return MetricTextFragmentJ.newInstance();
                case 11:
                    return MetricTextFragmentC.newInstance();
                case 12:
                    return PaceFragment200.newInstance();
                case 13:
                    return PaceFragment500.newInstance();
                case 14:
                    return PaceFragment1000.newInstance();
                default:
                    return GraphFragment.newInstance();
            }
        }

        @Override
        public int getCount() {
            // Cases 1 to 14 plus page 0 give 15 pages.
            return 15;
        }
    }

    public class MainPagerThreeB extends FragmentTagPagerAdapter {
        public MainPagerThreeB(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getFragment(int pos) {
            switch (pos) {
                case 0:
                    return PowerMetricSet.create();
                case 1:
                    return StrokeDistanceMetricSet.create();
                default:
                    return SpeedMetricSet.create();
            }
        }

        @Override
        public int getCount() {
            return 3;
        }
    }

    public class MainPagerNineC extends FragmentTagPagerAdapter {
        public MainPagerNineC(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getFragment(int pos) {
            switch (pos) {
                case 1:
                    return StrokesFragment.create();
                case 2:
                    return ForceCurveFragment.newInstance();
                case 3:
                    return PowerGraphFragment.newInstance();
                case 4:
                    return LeftRightGraphFragment.newInstance();
                case 5:
                    return CadenceGraphFragment.newInstance();
                case 6:
                    return SplitTableFragment.newInstance();
                case 7:
                    return IntervalTableFragment.newInstance();
                case 8:
                    return GraphFragment.newInstance();
                // Page 0 here is the session balance page, and the graph is page 8.
                default:
                    return SessionBalanceFragment.create();
            }
        }

        @Override
        public int getCount() {
            return 9;
        }
    }

    /**
     * Both methods are overridden, so none of MainPagerEight's pages are inherited.
     */
    public class MainPagerTen extends MainPagerEight {
        public MainPagerTen(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getFragment(int pos) {
            switch (pos) {
                case 1:
                    return BalanceFragment.create();
                case 2:
                    return SessionBalanceFragment.create();
                case 3:
                    return StrokesFragment.create();
                case 4:
                    return UppercaseFragment.newInstance();
                case 5:
                    return MetricTextFragmentF.newInstance();
                case 6:
                    return MetricTextFragmentJ1.newInstance();
                case 7:
                    return StrokeLengthFragment.newInstance();
                case 8:
                    return SessionTextFragment.newInstance();
                case 9:
                    return MetricTextFragmentJ.newInstance();
                default:
                    return GraphFragment.newInstance();
            }
        }

        @Override
        public int getCount() {
            // Cases 1 to 9 plus page 0 give 10 pages.
            return 10;
        }
    }

    public class MainPagerEight extends FragmentTagPagerAdapter {
        public MainPagerEight(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getFragment(int pos) {
            switch (pos) {
                case 1:
                    return BalanceTwoSidedFragment2.create();
                case 2:
                    return StrokesFragment.create();
                case 3:
                    return PowerGraphFragment.newInstance();
                case 4:
                    return LeftRightGraphFragment.newInstance();
                case 5:
                    return CadenceGraphFragment.newInstance();
                case 6:
                    return SplitTableFragment.newInstance();
                case 7:
                    return GraphFragment.newInstance();
                // Page 0 here is the two-sided balance page.
                default:
                    return BalanceTwoSidedFragment.newInstance();
            }
        }

        @Override
        public int getCount() {
            return 8;
        }
    }

    public class MainPagerTenB extends FragmentTagPagerAdapter {
        public MainPagerTenB(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getFragment(int pos) {
            switch (pos) {
                case 1:
                    return BalanceTwoSidedFragment2.create();
                case 2:
                    return StrokesFragment.create();
                case 3:
                    return ForceCurveFragment.newInstance();
                case 4:
                    return PowerGraphFragment.newInstance();
                case 5:
                    return LeftRightGraphFragment.newInstance();
                case 6:
                    return CadenceGraphFragment.newInstance();
                case 7:
                    return SplitTableFragment.newInstance();
                case 8:
                    return SwimStrokeFragment.newInstance();
                case 9:
                    return GraphFragment.newInstance();
                default:
                    return BalanceTwoSidedFragment.newInstance();
            }
        }

        @Override
        public int getCount() {
            return 10;
        }
    }

    public class MainPagerNineB extends FragmentTagPagerAdapter {
        public MainPagerNineB(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getFragment(int pos) {
            switch (pos) {
                case 1:
                    return BalanceTwoSidedFragment2.create();
                case 2:
                    return StrokesFragment.create();
                case 3:
                    return ForceCurveFragment.newInstance();
                case 4:
                    return PowerGraphFragment.newInstance();
                case 5:
                    return LeftRightGraphFragment.newInstance();
                case 6:
                    return CadenceGraphFragment.newInstance();
                case 7:
                    return SplitTableFragment.newInstance();
                case 8:
                    return GraphFragment.newInstance();
                default:
                    return BalanceTwoSidedFragment.newInstance();
            }
        }

        @Override
        public int getCount() {
            return 9;
        }
    }

    public class MainPagerTenC extends FragmentTagPagerAdapter {
        public MainPagerTenC(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getFragment(int pos) {
            switch (pos) {
                case 1:
                    return BalanceTwoSidedFragment2.create();
                case 2:
                    return StrokesFragment.create();
                case 3:
                    return ForceCurveFragment.newInstance();
                case 4:
                    return PowerGraphFragment.newInstance();
                case 5:
                    return LeftRightGraphFragment.newInstance();
                case 6:
                    return CadenceGraphFragment.newInstance();
                case 7:
                    return SplitTableFragment.newInstance();
                case 8:
                    return SwimLapFragment.newInstance();
                case 9:
                    return GraphFragment.newInstance();
                default:
                    return BalanceTwoSidedFragment.newInstance();
            }
        }

        @Override
        public int getCount() {
            return 10;
        }
    }

    public class MainPagerFour extends FragmentTagPagerAdapter {
        public MainPagerFour(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getFragment(int pos) {
            switch (pos) {
                case 0:
                    return PowerMetricSet.create();
                case 1:
                    return StrokeDistanceMetricSet.create();
                case 2:
                    return SpeedMetricSet.create();
                default:
                    return PaceLongMetrics.newInstance();
            }
        }

        @Override
        public int getCount() {
            return 4;
        }
    }

    public class MainPagerTwo extends FragmentTagPagerAdapter {
        public MainPagerTwo(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getFragment(int pos) {
            // Every non-zero position returns the heart rate set, so the count of 2 gives pages 0
            // and 1.
            if (pos != 0) {
                return HeartRateMetricSet.create();
            }
            return StrokeTimeMetricSet.create();
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    public class MainPagerTwoB extends FragmentTagPagerAdapter {
        public MainPagerTwoB(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getFragment(int pos) {
            // Every non-zero position returns the speed set, and page 0 the stroke distance set.
            if (pos != 0) {
                return SpeedMetricSet.create();
            }
            return StrokeDistanceMetricSet.create();
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    public class MainPagerFive extends FragmentTagPagerAdapter {
        public MainPagerFive(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getFragment(int pos) {
            switch (pos) {
                case 0:
                    return BasicMetrics.newInstance();
                case 1:
                    return StrokeTimeMetricSet.create();
                case 2:
                    return TimeMetricSet.create();
                case 3:
                    return SplitMetricSet.create();
                default:
                    return StrokeMetricSet.create();
            }
        }

        @Override
        public int getCount() {
            return 5;
        }
    }

    public class MainPagerSix extends FragmentTagPagerAdapter {
        public MainPagerSix(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getFragment(int pos) {
            switch (pos) {
                case 0:
                    return BasicMetrics.newInstance();
                case 1:
                    return TimeMetricSet.create();
                case 2:
                    return PaceMetricSet.create();
                case 3:
                    return CadenceMetricSet.create();
                case 4:
                    return SplitTimeMetricSet.create();
                default:
                    return StrokeLabelMetricSet.create();
            }
        }

        @Override
        public int getCount() {
            return 6;
        }
    }
}
