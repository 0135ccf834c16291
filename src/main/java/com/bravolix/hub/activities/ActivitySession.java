/*
 * Runs the live workout screen. It builds a main and a bottom view pager whose fragment sets
 * depend on AppUtils.DeviceModes.deviceType, shows elapsed time and two device-specific values in
 * a header, and drives a two-button footer and an overlay from the state of the session recorder
 * reached through app.service.eventListener.session. Recorder and device events arrive in
 * handleEvent, which refreshes buttons and values and forwards the flags to the visible fragments,
 * while button clicks call back into the recorder to start, pause, resume or stop. When a session
 * ends with data, its strokes are saved behind a progress dialog and ActivityRecall is started,
 * and its result (request 10317) decides whether to start again, wait, reconnect or leave. State
 * that must outlive recreation of the activity sits in SessionState, whose needsReload flag makes
 * onResume run its setup after creation and again after each suspendSession.
 */
package com.bravolix.hub.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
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
import com.bravolix.hub.i.slots.Item;
import com.bravolix.hub.i.slots.ItemTables;
import com.bravolix.hub.util.MiscUtils;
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

/**
 * Implements ResultCallback so the activity itself can be handed to
 * locationClient.requestSettings; the answer comes back through onResult and is handled by
 * onLocationSettingsResult.
 */
public class ActivitySession extends BaseActivity4 implements ResultCallback {
    /**
     * Filled in by getState with the retained SessionState. Almost every method here dereferences
     * it without a null check, so it has to be set before onResume, onActivityResult or the update
     * methods run.
     */
    protected SessionState sessionState;

    TabView mainTabs;
    FragmentTagPagerAdapter mainPagerAdapter;
    ViewPagerGraphScroll mainPager;
    TabView bottomTabs;
    FragmentTagPagerAdapter bottomPagerAdapter;
    ViewPagerNoScroll bottomPager;
    TextView headerTimeView, headerCenterView, headerRightView;
    /**
     * Clock view for the elapsed session time; handleEvent feeds it the recorder clock and the
     * sample interval, and clearValueViews and updateValueViews rebind it to the recorder clock.
     */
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

    /**
     * While the recorder is counting down or recording, the base class handling is skipped and
     * only checkLowBattery runs; in every other state the base class handles the update as usual.
     */
    @Override
    public void onBatteryUpdate(final HubDevice d) {
        if (!app.service.eventListener.session.isCountingDown() && !app.service.eventListener.session.isRecording()) {
            super.onBatteryUpdate(d);
        } else {
            checkLowBattery();
        }
    }

    /**
     * The action is a string resource id that doubles as the dialog id passed to setDialogId. The
     * two ids handled here need this activity's state; any other id goes to the base class.
     */
    @Override
    protected void createDialog(int action) {
        switch (action) {
            case R.string.ConnectionToDeviceLostParam: {
                // The message comes from formatDeviceInfo for the current device mode, and
                // dismissing it hands control to onDialogDismissed.
                dialog = new MessageDialog(activity,
                        AppUtils.DeviceModes.formatDeviceInfo(activity, R.string.ConnectionToDeviceLostParam)) {
                    @Override
                    public void onDismissed() {
                        onDialogDismissed();
                    }
                };
                break;
            }
            case R.string.LocationEnableMsg: {
                // The status is copied into a final local so the anonymous dialog keeps it even
                // after sessionState.locationStatus is cleared. When no status was stored by
                // onLocationSettingsResult, no dialog is built for this id.
                final Status status = sessionState.locationStatus;
                if (status != null) dialog = new LocationEnableDialog(activity) {
                    @Override
                    public void onOk() {
                        try {
                            // The resolution result returns to onActivityResult as request 10320,
                            // where updates start only if the user answered with RESULT_OK.
                            status.startResolutionForResult(ActivitySession.this, 10320);
                            // Cleared only after the resolution was launched; if
                            // startResolutionForResult throws, the exception is swallowed and the
                            // stored status stays in place.
                            sessionState.locationStatus = null;
                        } catch (IntentSender.SendIntentException e) {
                        }
                    }

                    @Override
                    public void onCancel2() {
                        // Cancelling turns off the location-settings preference for good, so the
                        // user is not asked again on later sessions.
                        app.service.preferences.putDefaultBoolean("pref_key_use_location_settings", false);
                        sessionState.locationStatus = null;
                    }
                };
                break;
            }
            default: {
                // Any other dialog id, including those set by the base class, is created there.
                super.createDialog(action);
                break;
            }
        }
    }

    /**
     * This retained state lives across recreation of the activity.
     * needsReload starts true, so the first onResume runs the full setup.
     */
    public static class SessionState extends RecordState {
        public boolean needsReload;
        /**
         * Last connection state seen by updateConnectionState; only a change from this value
         * triggers the connection-lost handling, and resumeWorkout refuses to start unless it is
         * true or demo mode is on.
         */
        public boolean connected;
        /**
         * Written by onHeartRateStateChanged whenever the secondary device reports a state change.
         */
        public boolean heartRateConnected;
        /**
         * When true, the right header and value show slot1003 instead of the device-specific item
         * and updateValueViews shows heart rate there. In this file it is only ever set to false.
         */
        public boolean imperialUnits;
        /**
         * Pending location settings status kept between onLocationSettingsResult and the
         * LocationEnableMsg dialog; the dialog clears it on OK or cancel.
         */
        Status locationStatus;
        /**
         * The four bitmaps are decoded in onResume on each reload and kept here so they survive
         * recreation of the activity.
         */
        Bitmap rowerBitmap;
        Bitmap strokeBitmap;
        Bitmap balanceBitmap;
        Bitmap signalsBitmap;

        public SessionState() {
            needsReload = true;
            heartRateConnected = connected = imperialUnits = false;
            locationStatus = null;
            rowerBitmap = null;
            strokeBitmap = null;
            balanceBitmap = null;
            signalsBitmap = null;
        }
    }

    /**
     * Supplies a fresh SessionState as the retained object, with needsReload true so the first
     * onResume runs the full setup.
     */
    @Override
    protected RetainedFragment createState() {
        return new SessionState();
    }

    /**
     * Caches the retained object in sessionState so the rest of the class can use it without
     * casting each time; a retained object of another type would fail the cast here.
     */
    @Override
    protected RetainedFragment getState() {
        sessionState = (SessionState) super.getState();
        return sessionState;
    }

    /**
     * Runs the button refresh once the layout exists, since the footer views must be measured
     * before their state is shown.
     */
    @Override
    protected void onLayoutReady() {
        super.onLayoutReady();
        updateBottomButtons();
    }

    /**
     * Refreshes only the fragment on the current main page; pages that are not yet created return
     * null from findFragment and are skipped.
     */
    public void onClockTick() {
        BaseSessionFragment fragment = (BaseSessionFragment) mainPagerAdapter.findFragment(mainPager.getCurrentItem());
        if (fragment != null) fragment.onRefresh();
    }

    @Override
    public void onBackPressed() {
        // softBack stays true only when the recorder is neither recording nor saving; in those two
        // cases back does not leave the screen directly.
        boolean softBack = true;
        // The check and the end of the session happen under the event listener lock, so no
        // recorder event can change the state between isRecording and endSession.
        synchronized (app.service.eventListener) {
            if (app.service.eventListener.session.isRecording()) {
                softBack = false;
                // Setting dirty makes closeSession suspend and finish the activity later, makes
                // resetSession2 skip its UI refresh, and makes handleEvent add
                // extra_confirm_workout_discard to the recall intent when the session ends with
                // data.
                app.service.eventListener.session.dirty = true;
                app.service.eventListener.session.endSession(false, false, false);
                app.service.eventListener.session.finishSession(false);
            } else if (app.service.eventListener.session.isSaving()) {
                softBack = false;
                app.service.eventListener.session.dirty = true;
                app.service.eventListener.session.finishSession(false);
            }
        }
        if (softBack) {
            // With nothing in progress, dirty is cleared so no pending close fires later, the
            // session is suspended and the usual back handling finishes the activity.
            app.service.eventListener.session.dirty = false;
            suspendSession();
            super.onBackPressed();
        }
    }

    /**
     * Builds the pagers, tabs, header and footer. The adapter pair chosen by device type must be
     * set before any tab model or pager call, since they all read mainPagerAdapter and
     * bottomPagerAdapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_session);
        // The requested orientation is derived from the device connection type of the current
        // device mode.
        setRequestedOrientation(AppUtils.DeviceModes.getDeviceConnType(AppUtils.DeviceModes.deviceType));

        // Prepare views
        sessionData = null;

        // No scroll
        bottomPager = (ViewPagerNoScroll) findViewById(R.id.vViewPagerBottom);
        // Bottom pages cannot be swiped; only the bottom tabs change the page.
        bottomPager.scrollEnabled = false;
        // Device types 0 to 8 each choose a main and a bottom adapter, for example type 0 gets
        // MainPagerTwelve with MainPagerSix and type 6 gets MainPagerEight with MainPagerTwoB; any
        // other value leaves both adapters null.
        switch (AppUtils.DeviceModes.deviceType) {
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
        // The tab count follows the adapter's getCount, so the number of tabs always equals the
        // number of pages; titles are empty strings.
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
        // Keeps the tab bar in step with the pager, refreshes the newly shown fragment, and stores
        // the page index so the next session opens on the same bottom page.
        bottomPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                bottomTabs.setTab(position);

                BaseSessionFragment fragment = (BaseSessionFragment) bottomPagerAdapter.findFragment(position);
                if (fragment != null) fragment.onRefresh();

                // Save current tab
                app.service.preferences.putInt("session_subscreen_index_bottom", position);
            }
        });
        // Restores the saved bottom page, falling back to page 0 when the service is not bound
        // yet.
        bottomPager.setCurrentItem(app.service != null
                ? app.service.preferences.getInt("session_subscreen_index_bottom", 0) : 0);
        // An offscreen limit equal to the page count keeps every page alive, which lets
        // notifyAllFragments and refreshFragmentValues reach each fragment through findFragment.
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
                app.service.preferences.putInt("session_subscreen_index", position);
            }
        });

        // Starts on page 0 without animation; the saved page is selected in a posted runnable
        // below, after the pager has had a layout pass.
        mainPager.setCurrentItem(0, false);

        // Delay select of the saved tab
        mainPager.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the next turn of the message loop, so the saved main page is selected
                // once the pager is attached and laid out; 0 is used when the service is not
                // bound.
                mainPager.setCurrentItem(app.service != null
                        ? app.service.preferences.getInt("session_subscreen_index", 0) : 0, false);
            }
        });

        // Set offscreen page limit
        mainPager.setOffscreenPageLimit(mainPagerAdapter.getCount());

        // The center header and center value views are optional in the layout, so every use of
        // them is guarded by a null check; the other header views are used without one.
        headerTimeView = (TextView) findViewById(R.id.tvHeaderTime);
        timeValue = (TextViewClock) findViewById(R.id.tvValueTime);
        headerCenterView = (TextView) findViewById(R.id.tvHeaderTCenter);
        valueCenterView = (TextView) findViewById(R.id.tvValueTCenter);
        headerRightView = (TextView) findViewById(R.id.tvHeaderTRight);
        valueRightView = (TextView) findViewById(R.id.tvValueTRight);

        headerTimeView.setTypeface(typeface);
        timeValue.setTypeface(typeface);
        // Only headerCenterView is tested; valueCenterView is assumed to be present whenever the
        // center header is.
        if (headerCenterView != null) {
            headerCenterView.setTypeface(typeface);
            valueCenterView.setTypeface(typeface);
        }
        headerRightView.setTypeface(typeface);
        valueRightView.setTypeface(typeface);

        updateRightHeader();
        // The time column header is the uppercased name of slot2001, the same for every device
        // type.
        headerTimeView.setText(ItemTables.pageItemSetA.slot2001.name.toUpperCase());
        if (headerCenterView != null) {
            // The center label uses the same device-type mapping as clearValueViews: types 0 and 2
            // show slot2002, 6 shows slot1205, 7 slot1009, 8 slot1015 and every other type
            // slot1203.
            switch (AppUtils.DeviceModes.deviceType) {
                case 0:
                case 2:
                    headerCenterView.setText(ItemTables.pageItemSetA.slot2002.getShortLabel());
                    break;
                case 6:
                    headerCenterView.setText(ItemTables.controlSlots.slot1205.getShortLabel());
                    break;
                case 7:
                    headerCenterView.setText(ItemTables.controlSlots.slot1009.getShortLabel());
                    break;
                case 8:
                    headerCenterView.setText(ItemTables.controlSlots.slot1015.getShortLabel());
                    break;
                default:
                    headerCenterView.setText(ItemTables.controlSlots.slot1203.getShortLabel());
                    break;
            }
        }
        // Fills the header values from the current session if one exists, otherwise from
        // clearValueViews.
        updateValueViews();

        workoutProgressView = null;
        if (workoutProgressView != null) {
            workoutProgressView.setTypeface(typeface);
            workoutProgressView.setTotalTime(app.service.eventListener.session.maxRetries * 60);
            workoutProgressView.clock.setClock(app.service.eventListener.session.clock);
        }

        // These footer and overlay views are required; the check below leaves the screen if any is
        // missing.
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

        // A layout without one of these views cannot show the session, so the session is suspended
        // and the activity finished; finish only schedules the close, and the statements after
        // this block still run.
        if (footerBackground == null || buttonsLayout == null || button0Layout == null || button1Layout == null
                || button0Icon == null || button1Icon == null
                || spacerView == null || overlayLayout == null || countdownView == null || overlayMessage == null) {

            // Not ready: init failed
            suspendSession();
            finish();
        } else {
            overlayMessage.setTypeface(typeface);
        }

        // The layout has six button slots and five spacers; this screen uses only the first two
        // buttons and the first spacer.
        findViewById(R.id.lyBu2).setVisibility(View.GONE);
        findViewById(R.id.lyBu3).setVisibility(View.GONE);
        findViewById(R.id.lyBu4).setVisibility(View.GONE);
        findViewById(R.id.lyBu5).setVisibility(View.GONE);
        findViewById(R.id.vSpace2).setVisibility(View.GONE);
        findViewById(R.id.vSpace3).setVisibility(View.GONE);
        findViewById(R.id.vSpace4).setVisibility(View.GONE);
        findViewById(R.id.vSpace5).setVisibility(View.GONE);

        // Button state is set once here and again from onLayoutReady and from each relevant event.
        updateBottomButtons();
        // Registers with the session recorder; suspendSession undoes this with unregister.
        if (app.service != null) app.service.eventListener.session.register();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Shown only in demo mode, from the demo branch of onResume.
     */
    public void showExamModeNotice() {
        if (AppUtils.demoMode) {
            Toast.makeText(this,
                    getResources().getString(R.string.ExamModeOn),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Status code 0 starts location updates at once. Status code 6 keeps the status and raises the
     * LocationEnableMsg dialog, whose OK button starts its resolution under request 10320. Any
     * other code is ignored, so updates do not start.
     */
    public void onLocationSettingsResult(LocationSettingsResult result) {
        Status status = result.getStatus();
        int statusCode = status.getStatusCode();
        if (statusCode != 0) {
            if (statusCode == 6) {
                sessionState.locationStatus = status;
                setDialogId(R.string.LocationEnableMsg);
            }
        } else {
            app.service.locationClient.startUpdates();
        }
    }

    /**
     * Results of the four activities or requests this screen starts: location resolution (10320),
     * connection check (10316), recall (10317) and the fine location permission (10301, forwarded
     * from onRequestPermissionsResult).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        switch (requestCode) {
            case 10320: {
                // The result of the location settings resolution is acted on only while the device
                // type and preference still call for location settings.
                if (AppUtils.DeviceModes.deviceType == 0 && app.service.eventListener.useLocationSettings()) {
                    if (resultCode == RESULT_OK) {
                        app.service.locationClient.startUpdates();
                    }
                }
                break;
            }
            // Result of ActivityConnsCheck, started from onResume or startConnectionCheck. ok
            // decides whether the wake lock is taken; it stays false only when the screen is being
            // left.
            case 10316: {
                boolean ok = false;
                // Any return from the connection check resets the units choice to metric before
                // the header is redrawn.
                sessionState.imperialUnits = false;
                // Connected?
                if (resultCode == RESULT_OK && !TextUtils.isEmpty(
                        app.service.preferences.getString(AppUtils.DeviceModes.getSensorBtNameKey(), ""))) {
                    // The check counts as a success only with RESULT_OK and a non-empty saved
                    // sensor Bluetooth name; then connection state, buttons and header are
                    // refreshed and the location check is started for device type 0.
                    updateConnectionState();
                    updateBottomButtons();
                    updateRightHeader();
                    if (AppUtils.DeviceModes.deviceType == 0 && app.service.eventListener.useLocationSettings()) {
                        app.service.locationClient.connect();
                        app.service.locationClient.requestSettings(this);
                    }
                    ok = true;
                } else if (app.service.eventListener.beltConnector.connectStep == 0) {
                    suspendSession();
                    finish();
                } else {
                    // The check got past step 0 without success: the screen stays, buttons show
                    // the disconnected state and the location check still runs, but
                    // updateConnectionState is not called.
                    updateBottomButtons();
                    updateRightHeader();
                    if (AppUtils.DeviceModes.deviceType == 0 && app.service.eventListener.useLocationSettings()) {
                        app.service.locationClient.connect();
                        app.service.locationClient.requestSettings(this);
                    }
                    ok = true;
                }
                // The wake lock skipped in onResume while the check was open is taken here once
                // the screen stays.
                if (ok) acquireWakeLock(true);
                break;
            }
            // Result of ActivityRecall, started from handleEvent when a session ended with data. A
            // result code not listed below returns without touching the buttons.
            case 10317: {
                // Each main page saves its state before the session is cleared by resetSession2 in
                // the branches below.
                notifyAllFragments();
                switch (resultCode) {
                    case RESULT_CANCELED: {
                        // resetSession2 runs before dirty is set, so the buttons and fragments are
                        // refreshed first when the session was not dirty; closeSession then sees
                        // dirty true, suspends the session and finishes the activity.
                        resetSession2();
                        app.service.eventListener.session.dirty = true;
                        closeSession();
                        return;
                    }
                    // Result code 10 clears the session and, if still connected or in demo mode,
                    // creates a new session and starts its countdown straight away, as
                    // startWorkout does.
                    case 10: {
                        resetSession2();
                        closeSession();
                        sessionState.connected = app.service.eventListener.isConnectedToDevice3();
                        // closeSession above finishes the activity only if the session was dirty;
                        // otherwise the screen stays and this new session starts.
                        if (sessionState.connected || AppUtils.demoMode) {
                            app.service.eventListener.session.createSession();
                            startLocationUpdates();
                            long countdownTime = app.service.eventListener.session.beginCountdown();
                            showCountdown(countdownTime);
                        }
                        break;
                    }
                    // Result code 11 clears the session and refreshes the connection flag, leaving
                    // the screen idle for the user to press play.
                    case 11: {
                        resetSession2();
                        closeSession();
                        sessionState.connected = app.service.eventListener.isConnectedToDevice3();
                        break;
                    }
                    // Result code 12 behaves like 11 but opens the connection check at once when
                    // the device is no longer connected outside demo mode.
                    case 12: {
                        resetSession2();
                        closeSession();
                        sessionState.connected = app.service.eventListener.isConnectedToDevice3();
                        if (!AppUtils.demoMode && !sessionState.connected) startConnectionCheck();
                        break;
                    }
                    default: {
                        return;
                    }
                }

                // Reached by result codes 10, 11 and 12, so the footer matches the new recorder
                // state.
                updateBottomButtons();
                break;
            }
            // The permission answer is read from the permission check itself, not from resultCode,
            // because onRequestPermissionsResult always forwards RESULT_OK.
            case 10301: {
                if (isLocationGranted()) {
                    // Start when location is on
                    app.service.locationClient.startUpdates();
                } else {
                    // Without fine location permission the screen cannot record GPS, so it
                    // suspends the session and closes.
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
     * GPS needs the fine location permission. requestLocationIfNeeded returns true when it had to
     * ask, and the answer comes back to onActivityResult under the same request code.
     */
    boolean isLocationGranted() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    boolean requestLocationIfNeeded(int requestCode) {
        if (isLocationGranted()) return false;
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, requestCode);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the location permission request is routed on, through onActivityResult with
        // RESULT_OK and no data; other request codes end with the base class.
        if (requestCode == 10301) onActivityResult(requestCode, RESULT_OK, null);
    }

    @Override
    public void onResult(Result result) {
        // The cast assumes this callback is used only for location settings requests, which is the
        // only place this class passes itself as a callback.
        onLocationSettingsResult((LocationSettingsResult) result);
    }

    /**
     * The setup block runs only when needsReload is true, that is on first resume after creation
     * of the retained state and after each suspendSession. Later resumes only take the wake lock
     * again.
     */
    @Override
    protected void onResume() {
        super.onResume();

        boolean ok = true;
        if (sessionState.needsReload) {
            sessionState.needsReload = false;
            // Each reload starts with metric units, and the right header is redrawn to match
            // before any values are shown.
            sessionState.imperialUnits = false;
            updateRightHeader();
            // Decoded fresh on each reload and kept in the retained state.
            sessionState.rowerBitmap = BitmapFactory
                    .decodeResource(getResources(), R.drawable.png_rower);
            sessionState.strokeBitmap = BitmapFactory
                    .decodeResource(getResources(), R.drawable.png_stroke);
            sessionState.balanceBitmap = BitmapFactory
                    .decodeResource(getResources(), R.drawable.png_balance);
            sessionState.signalsBitmap = BitmapFactory
                    .decodeResource(getResources(), R.drawable.png_signals);
            if (!AppUtils.demoMode) {
                // Resetting the connect step to 0 before the check lets the 10316 handler tell a
                // check that made no progress (step still 0) from one that advanced.
                app.service.eventListener.beltConnector.setConnectStep(0);
                if (!app.service.eventListener.beltConnector.isConnectedToSavedBelt()) {
                    // The wake lock is not taken while the connection check activity is in front;
                    // the 10316 handler takes it when the screen stays.
                    ok = false;

                    // Mode 0 opens the connection check from onResume; the firmware version check
                    // flag is set in both launches.
                    startActivityForResult(new Intent(activity, ActivityConnsCheck.class) //
                            .putExtra("extra_mode", 0) //
                            .putExtra("extra_check_frmver", true), 10316);
                } else {
                    // Already connected to the saved belt: the connection flag is refreshed and,
                    // for device type 0 with location settings in use, the location client
                    // connects and asks for the settings check, answered in onResult.
                    updateConnectionState();
                    if (AppUtils.DeviceModes.deviceType == 0 && app.service.eventListener.useLocationSettings()) {
                        app.service.locationClient.connect();
                        app.service.locationClient.requestSettings(this);
                    }
                }
            } else {
                // Demo mode skips the belt check; updateConnectionState connects the demo device,
                // so the session behaves as connected.
                updateConnectionState();
                if (AppUtils.DeviceModes.deviceType == 0 && app.service.eventListener.useLocationSettings()) {
                    app.service.locationClient.connect();
                    app.service.locationClient.requestSettings(this);
                }
                showExamModeNotice();
            }
        }
        // ok is false only when the connection check was launched above.
        if (ok) acquireWakeLock(true);
    }

    /**
     * Tears down the live session so the screen can be left or rebuilt. It is used by back, failed
     * layout, a failed connection check, a denied location permission and closeSession.
     */
    protected void suspendSession() {
        // Without a bound service there is nothing to tear down, and needsReload is left as it is.
        if (app.service == null) return;
        // Makes the next onResume run the full setup again, including the connection check.
        sessionState.needsReload = true;
        // The countdown is cancelled before the session is cleared and the recorder is
        // unregistered.
        app.service.eventListener.session.cancelCountdown();
        app.service.eventListener.session.clearSession();

        app.service.eventListener.session.unregister();
        // Location updates are stopped and the client disconnected only under the same condition
        // that connected it in onResume and onActivityResult.
        if (AppUtils.DeviceModes.deviceType == 0 && app.service.eventListener.useLocationSettings()) {
            app.service.locationClient.stopUpdates();
            app.service.locationClient.disconnect();
        }
    }

    /**
     * Reads the connection under the event listener lock; in demo mode the demo device is
     * connected first, so the result is then whatever isConnectedToDevice3 reports for it.
     */
    public void updateConnectionState() {
        boolean connected = false;
        synchronized (app.service.eventListener) {
            if (AppUtils.demoMode) app.service.eventListener.connectDemoDevice();
            connected = app.service.eventListener.isConnectedToDevice3();
        }
        // Only a change is acted on; reconnecting merely stores the new flag, and the buttons
        // follow on the next refresh.
        if (sessionState.connected != connected) {
            sessionState.connected = connected;

            // A lost connection outside demo mode is handled on the UI thread, since this method
            // is also reached from handleEvent.
            if (!sessionState.connected && !AppUtils.demoMode) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateBottomButtons();

                        MiscUtils.playDefaultRingtone(activity);
                        // The connection-lost dialog is raised here only when the session is
                        // empty; with data, handleEvent later carries the disconnect to the recall
                        // screen via extra_show_dlg_device_disconnected.
                        if (app.service.eventListener.session.isEmpty()) {
                            setDialogId(R.string.ConnectionToDeviceLostParam);
                        }
                        // An active session is ended when the link drops, after GPS is stopped, so
                        // the data recorded so far can still be saved.
                        if (app.service.eventListener.session.isRecording() || app.service.eventListener.session.isFinishing()
                                || app.service.eventListener.session.isSaving()) {
                            app.service.locationClient.stopUpdates();
                            app.service.eventListener.session.endSession(true, false, true);
                        }
                    }
                });
            }
        }
    }

    // Save all fragments
    public void notifyAllFragments() {
        // Only main pager fragments get onSave; bottom pager fragments are not notified.
        int count = mainPagerAdapter.getCount();
        for (int i = 0; i < count; ++i) {
            BaseSessionFragment fragment = (BaseSessionFragment) mainPagerAdapter.findFragment(i);
            if (fragment != null) fragment.onSave();
        }
    }

    /**
     * Zeroes the header values first, then asks each existing main and bottom fragment to redraw
     * through onShow. Fragments not yet created return null and are skipped.
     */
    protected void refreshFragmentValues() {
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
     * Chooses the right header label; the device-type mapping must stay in step with
     * clearValueViews and updateValueViews, which fill the value beneath it.
     */
    public void updateRightHeader() {
        Item item;
        // Imperial units replace the device-specific item with slot1003 for every device type.
        if (sessionState.imperialUnits) {
            item = ItemTables.controlSlots.slot1003;
        } else {
            switch (AppUtils.DeviceModes.deviceType) {
                case 0:
                case 2:
                    item = ItemTables.controlSlots.slot1200;
                    break;
                case 6:
                    item = ItemTables.controlSlots.slot1206;
                    break;
                case 7:
                    item = ItemTables.controlSlots.slot1202;
                    break;
                case 8:
                    item = ItemTables.controlSlots.slot1201;
                    break;
                default:
                    item = ItemTables.controlSlots.slot1204;
                    break;
            }
        }
        headerRightView.setText(item.getShortLabel());
    }

    /**
     * Clears the recorder's session. When dirty, the UI refresh is skipped; in onActivityResult
     * and handleEvent a closeSession call follows, which then finishes the activity.
     */
    public void resetSession2() {
        app.service.eventListener.session.clearSession();
        // Not dirty means the screen stays, so the footer and every fragment are redrawn for the
        // empty session.
        if (!app.service.eventListener.session.dirty) {
            updateBottomButtons();
            refreshFragmentValues();
        }
    }

    /**
     * Acts only when dirty, and clears the flag before suspending, so a second call in the same
     * event, as when sessionEnded and sessionClosed arrive together, does nothing.
     */
    public void closeSession() {
        if (app.service.eventListener.session.dirty) {
            app.service.eventListener.session.dirty = false;
            suspendSession();

            finish();
        }
    }

    /**
     * Marks the recorder as stopped and pauses its clock before the session is ended, so
     * handleEvent stops updating the time display.
     */
    protected void finishWorkout() {
        app.service.eventListener.session.stopped = true;
        app.service.eventListener.session.clock.pause();
        if (app.service.eventListener.session.session != null) {
            // An imported session is aborted rather than saved; a recorded one is finished with
            // nextAction set to 3.
            if (app.service.eventListener.session.isImported()) {
                app.service.eventListener.session.abortSession();
            } else {
                app.service.eventListener.session.nextAction = 3;
                app.service.eventListener.session.finishSession(false);
            }
        }
    }

    /**
     * A recording is stopped; a running countdown is skipped and its remaining time is kept in
     * countdownMillis, which the countdown view returns on pause, so resumeWorkout can continue
     * it.
     */
    protected void pauseWorkout() {
        if (app.service.eventListener.session.isRecording()) {
            app.service.eventListener.session.stopRecording();

        } else if (app.service.eventListener.session.isCountingDown()) {
            app.service.eventListener.session.skipCountdown();
            // The remaining milliseconds come from the view, not the recorder, because the view is
            // what was showing the countdown.
            app.service.eventListener.session.countdownMillis = countdownView.pause();
            updateBottomButtons();
        }
    }

    /**
     * Shows the countdown overlay only for a positive time; with zero or a negative time the
     * overlay is left as it was.
     */
    public void showCountdown(long countdownTime) {
        // The countdown view replaces the overlay message while the countdown runs.
        if (countdownTime > 0) {
            countdownView.start(countdownTime);
            countdownView.setVisibility(View.VISIBLE);
            overlayMessage.setVisibility(View.GONE);
            overlayLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the whole overlay, countdown and message alike.
     */
    public void hideOverlay() {
        overlayLayout.setVisibility(View.GONE);
    }

    /**
     * Starts a new workout in the required order: clear the old session, create the new one, start
     * GPS, then begin the countdown and show it.
     */
    protected void startWorkout() {
        resetSession2();
        app.service.eventListener.session.createSession();
        startLocationUpdates();
        long countdownTime = app.service.eventListener.session.beginCountdown();

        showCountdown(countdownTime);
    }

    /** The previous session's end stopped GPS (see onDataChanged), so each new session starts it again. */
    void startLocationUpdates() {
        if (AppUtils.DeviceModes.deviceType == 0 && app.service.eventListener.useLocationSettings())
            app.service.locationClient.startUpdates();
    }

    /**
     * Mode 1 opens the connection check from the connect button or the recall result; its answer
     * returns as request 10316 like the one from onResume.
     */
    protected void startConnectionCheck() {
        startActivityForResult(new Intent(activity, ActivityConnsCheck.class) //
                .putExtra("extra_mode", 1) //
                .putExtra("extra_check_frmver", true), 10316);
    }

    /**
     * Bound to the bin button shown for imported or saving sessions; it only clears the session
     * through resetSession2.
     */
    protected void endWorkout(boolean force) {
        resetSession2();
    }

    /**
     * Does nothing unless a device is connected or demo mode is on, so the play button is inert
     * while disconnected.
     */
    protected void resumeWorkout() {
        if (sessionState.connected || AppUtils.demoMode) {
            // The recorder state is read and changed under the event listener lock so event
            // handling cannot interleave.
            synchronized (app.service.eventListener) {
                // A session that is finishing (shown as paused) goes back to recording.
                if (app.service.eventListener.session.isFinishing()) {
                    app.service.eventListener.session.resumeRecording();
                } else if (app.service.eventListener.session.isCountdownDone()) {
                    app.service.eventListener.session.startCountdown(true);
                    countdownView.resume();
                    updateBottomButtons();
                } else if (!app.service.eventListener.session.isRecording()) {
                    startWorkout();
                }
            }
        }
    }

    protected void onPrimaryButtonClick() {
        // Cancelling a running or paused countdown drops back to idle without ending anything;
        // otherwise the stop button ends the workout.
        if (app.service.eventListener.session.isCountingDown() || app.service.eventListener.session.isCountdownDone()) { // Stop countdown
            app.service.eventListener.session.cancelCountdown();
            hideOverlay();
            updateBottomButtons();
        } else { // Stop workout
            // In signal test mode 1 the signal log is written with the connected device's force
            // model, or with a default OarForceModel when no device is set.
            if (AppUtils.signalTestMode == 1) {
                // The signal log is written with the recorder phase set to 1 before the session
                // ends.
                app.service.eventListener.session.phase = 1;
                app.service.eventListener.signalTestLoader.signalParams = app.service.eventListener.device != null
                        ? app.service.eventListener.device.profile : new OarForceModel();
                app.service.eventListener.signalTestLoader.writeSignalLog();
            }
            // An empty session is simply cleared; one with data is ended, which leads through the
            // sessionEnded event to the save and the recall screen.
            if (app.service.eventListener.session.session.isEmpty()) {
                resetSession2();
            } else {
                // dirty is cleared before ending so the recall intent asks no discard
                // confirmation, unlike back during recording.
                app.service.eventListener.session.dirty = false;
                app.service.eventListener.session.endSession(false, false, true);
            }
        }
    }

    //update button state and message
    protected void updateBottomButtons() {
        // The footer can be asked for before the service is bound, from onCreate or onLayoutReady;
        // then nothing is drawn.
        if (app.service == null) return;

        // The state branches below are tried in priority order: imported or saving, countdown,
        // recording, disconnected, then connected idle or paused. Each one sets both icons, the
        // enabled flags and the click handlers.
        buttonsLayout.setVisibility(View.VISIBLE);
        footerBackground.setVisibility(View.GONE);

        // While saving, or for an imported session, the save button is disabled and only the bin
        // button works, and only for an imported session.
        if (app.service.eventListener.session.isImported() || app.service.eventListener.session.isSaving()) {
            overlayLayout.setVisibility(View.GONE);
            button0Layout.setEnabled(false);
            button1Layout.setEnabled(app.service.eventListener.session.isImported());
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
        } else if (app.service.eventListener.session.isCountingDown() || app.service.eventListener.session.isCountdownDone()) {
            // Countdown running or paused: the overlay stays visible and button 0 toggles between
            // pause (countdown running) and play (countdown done), while button 1 cancels the
            // countdown.
            overlayLayout.setVisibility(View.VISIBLE);
            button0Layout.setEnabled(true);
            button1Layout.setEnabled(true);
            // isCountdownDone marks a countdown paused by pauseWorkout, so the play icon is shown
            // to resume it.
            button0Icon.setImageResource(app.service.eventListener.session.isCountdownDone() ? R.drawable.png_icon_play
                    : R.drawable.png_icon_pause);
            button1Icon.setImageResource(R.drawable.png_icon_stop);
            button0Layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (app.service.eventListener.session.isCountdownDone()) {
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
        } else if (app.service.eventListener.session.isRecording()) {
            // Recording: no overlay, button 0 pauses and button 1 stops.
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
        } else if (!sessionState.connected && !AppUtils.demoMode) {
            // Show overlay
            if (app.service.eventListener.session.isEnded()) overlayLayout.setVisibility(View.GONE);
            else {
                // Disconnected outside demo mode, and the session not ended: the overlay shows the
                // press-connect message instead of the countdown.
                countdownView.setVisibility(View.GONE);
                overlayMessage.setVisibility(View.VISIBLE);
                overlayLayout.setVisibility(View.VISIBLE);
            }

            // Button 0 becomes the connect button, opening the connection check; button 1 is
            // disabled.
            overlayMessage.setText(AppUtils.DeviceModes.formatDeviceInfo(activity, R.string.PressConnectButtonParam));
            button0Layout.setEnabled(true);
            // Button 1 keeps whatever click handler an earlier call set, but being disabled it is
            // not clicked.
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
            // Connected, or demo mode, and idle or paused: the overlay shows a message unless the
            // session has ended.
            countdownView.setVisibility(View.GONE);
            overlayMessage.setVisibility(View.VISIBLE);

            if (app.service.eventListener.session.isEnded()) overlayLayout.setVisibility(View.GONE);
            else overlayLayout.setVisibility(View.VISIBLE);

            // A finishing session is shown as paused: message Paused, stop button enabled.
            // Otherwise the message asks the user to press play and stop is disabled.
            boolean frc = app.service.eventListener.session.isFinishing();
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

            // The stop handler is set only when stop is enabled; otherwise the older handler stays
            // on the disabled button.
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

    /**
     * Central event handler. After the base class, it handles device state, then updates the
     * footer, progress, end-of-session work, time and value displays and GPS, and finally forwards
     * the flags to the visible main and bottom fragments.
     */
    @Override
    public void handleEvent(IntBitSet flags, Object tag) {
        super.handleEvent(flags, tag);

        // Check device state update
        if (flags.isSet(71) && tag != null) {
            // Bit 71 carries the device whose state changed as its tag: the main device refreshes
            // the connection state, the secondary device reports its state as the heart rate
            // state.
            BaseDevice device = (BaseDevice) tag;
            synchronized (app.service.eventListener) {
                if (device == app.service.eventListener.device) {
                    updateConnectionState();
                }
                if (device == app.service.eventListener.secondaryDevice) {
                    onHeartRateStateChanged(app.service.eventListener.secondaryDevice.state);
                }
            }
        }

        // Recorder change bits read from the event; the names give the meaning the code below acts
        // on.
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

        // The footer is refreshed on any state-changing bit unless the session is dirty, in which
        // case the activity is about to close.
        if (!app.service.eventListener.session.dirty && (recordingChanged || phaseChanged || countdownChanged
                || sessionEnded || overlayChanged || sessionClosed)) {
            updateBottomButtons();
        }

        // During recording, each item in the current split counts as one second of progress, so 30
        // items move the progress view to 30000 ms, provided the view is not running and the count
        // is below its total time.
        if ((recordingChanged || dataAdded) && app.service.eventListener.session.session != null
                && app.service.eventListener.session.session.currentSplit != null
                && app.service.eventListener.session.isRecording()) {
            int size = app.service.eventListener.session.session.currentSplit.items.size();
            if (size > 0 && workoutProgressView != null && !workoutProgressView.isRunning()
                    && size < workoutProgressView.totalTime && !app.service.eventListener.session.stopped) {
                workoutProgressView.setPosition(size * 1000);
            }
        }

        // Session end: data goes to the recall screen after the save steps; an empty session is
        // cleared and, if dirty, closed. GPS stops either way.
        if (sessionEnded) {
            if (workoutProgressView != null)
                workoutProgressView.clock
                        .seek(app.service.eventListener.session.session != null
                                && app.service.eventListener.session.session.currentSplit != null
                                ? app.service.eventListener.session.session.currentSplit.items.size() * 1000 : 0L);
            if (!app.service.eventListener.session.isEmpty()) {
                final Intent intent = new Intent(activity, ActivityRecall.class);
                // If the connection was lost and its dialog is still up, the dialog is closed here
                // and ActivityRecall is told to show the disconnection itself.
                if (!sessionState.connected && isDialogShowing(R.string.ConnectionToDeviceLostParam)) {
                    hideCurrentDialog();
                    intent.putExtra("extra_show_dlg_device_disconnected", true);
                }

                // A dirty session, such as one ended by back, makes the recall screen confirm
                // discarding the workout.
                if (app.service.eventListener.session.dirty)
                    intent.putExtra("extra_confirm_workout_discard", true);

                // The save steps run in this order: write the last strokes, then merge the file
                // parts and make sure the database record exists, then load the signal buffer from
                // the strokes afresh, as a recalled session does. Recall starts only after these
                // finish, and its result comes back as request 10317.
                runWithDialog(R.string.BigProgress, new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the runWithDialog runnable while the BigProgress dialog is
                        // shown; the UI work is posted back with runOnUiThread below.
                        app.service.eventListener.session.saveNewStrokes(true);
                        app.service.eventListener.session.validateStorage();
                        app.service.eventListener.session.releasePen();
                        app.service.eventListener.session.loadStrokes();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // recallMode is set before the recall activity starts so it opens
                                // in mode 1, and the progress dialog is dismissed only after the
                                // start call.
                                app.service.eventListener.recallMode = 1;
                                startActivityForResult(intent, 10317);
                                ActivitySession.this.dismissPendingDialog();
                            }
                        });
                    }
                });
            } else {
                // An empty session is cleared and, if dirty, the activity closes without visiting
                // the recall screen.
                resetSession2();
                closeSession();
            }
            // Stopping GPS at every session end is why startLocationUpdates starts it again for
            // each new session.
            app.service.locationClient.stopUpdates();

            // The end sound plays only for the recorder's own finish token and when the
            // workout-end audio preference is on, which it is by default.
            if (tag != null && tag == SessionRecorder.finishToken
                    && app.service.preferences.getDefaultBoolean("pref_key_audio_notifications_workout_end", true)) {
                MiscUtils.playDefaultRingtone(activity);
            }
        }

        // A closed session leaves the screen only if dirty; closeSession ignores the call
        // otherwise.
        if (sessionClosed) {
            closeSession();
        }

        // On the first data of a recording, the time display is set once from the sample interval;
        // firstPoint then blocks repeats for the rest of the session.
        if ((dataAdded || recordingChanged) && app.service.eventListener.session.session != null
                && app.service.eventListener.session.session.currentSplit != null
                && app.service.eventListener.session.isRecording()
                && app.service.eventListener.session.session.currentSplit.items.size() > 0
                && timeValue != null && !app.service.eventListener.session.firstPoint
                && !app.service.eventListener.session.stopped) {
            timeValue.setTime(app.service.eventListener.session.session.getSampleIntervalMillis());
            app.service.eventListener.session.firstPoint = true;
        }

        // Each data event redraws the header values from the newest complete trackpoint.
        if (dataAdded) {
            updateValueViews();
        }

        // Countdown and time changes also set the display from the sample interval, but only while
        // the recorder is not stopped.
        if ((countdownChanged || timeChanged) && timeValue != null && !app.service.eventListener.session.stopped) {
            timeValue.setTime(app.service.eventListener.session.session.getSampleIntervalMillis());
        }

        // A new recorder clock is bound to the time view unless the recorder is stopped.
        if (clockChanged && timeValue != null && !app.service.eventListener.session.stopped) {
            timeValue.clock.setClock(app.service.eventListener.session.clock);
        }

        // At the end, the clock is sought to the session's sample interval, or to 0 when no
        // session exists.
        if (sessionEnded && timeValue != null) {
            timeValue.clock.seek(app.service.eventListener.session.session != null
                    ? app.service.eventListener.session.session.getSampleIntervalMillis() : 0L);
        }

        // With imperial units the right value tracks currentWidth through slot1003 on each
        // heart-rate change.
        if (heartRateChanged && sessionState.imperialUnits) {
            valueRightView.setText(ItemTables.controlSlots.slot1003.format(app.service.eventListener.session.currentWidth));
        }

        // GPS starts here only if permission is already granted. Otherwise requestLocationIfNeeded starts
        // the request, and the outcome arrives as request 10301.
        if (flags.isSet(21) && !requestLocationIfNeeded(10301)) {
            // Start when location is on
            app.service.locationClient.startUpdates();
        }

        // Fragments receive the event only while the recorder phase is below 7, and only the one
        // visible page in each pager.
        if (app.service.eventListener.session.phase < 7 && mainPager != null) {
            BaseSessionFragment mainFragment = (BaseSessionFragment) mainPagerAdapter.findFragment(mainPager.getCurrentItem());
            if (mainFragment != null) mainFragment.onEvent(flags, tag);
            BaseSessionFragment bottomFragment = (BaseSessionFragment) bottomPagerAdapter.findFragment(bottomPager.getCurrentItem());
            if (bottomFragment != null) bottomFragment.onEvent(flags, tag);
        }
    }

    /**
     * Binds the time view to the recorder clock and writes zero into the center and right values,
     * using the same device-type mapping as the header labels.
     */
    public void clearValueViews() {
        timeValue.clock.setClock(app.service.eventListener.session.clock);
        // The center value is optional in the layout, as in onCreate.
        if (valueCenterView != null) {
            switch (AppUtils.DeviceModes.deviceType) {
                case 0:
                case 2:
                    valueCenterView.setText(ItemTables.pageItemSetA.slot2002.format(0.0));
                    break;
                case 6:
                    valueCenterView.setText(ItemTables.controlSlots.slot1205.format(0.0));
                    break;
                case 7:
                    valueCenterView.setText(ItemTables.controlSlots.slot1009.format(0.0));
                    break;
                case 8:
                    valueCenterView.setText(ItemTables.controlSlots.slot1015.format(0.0));
                    break;
                default:
                    valueCenterView.setText(ItemTables.controlSlots.slot1203.format(0.0));
                    break;
            }
        }
        // Imperial units override the device-specific right item, mirroring updateRightHeader.
        if (sessionState.imperialUnits) {
            valueRightView.setText(ItemTables.controlSlots.slot1003.format(0.0));
        } else {
            switch (AppUtils.DeviceModes.deviceType) {
                case 0:
                case 2:
                    valueRightView.setText(ItemTables.controlSlots.slot1200.format(0.0));
                    break;
                case 6:
                    valueRightView.setText(ItemTables.controlSlots.slot1206.format(0.0));
                    break;
                case 7:
                    valueRightView.setText(ItemTables.controlSlots.slot1202.format(0.0));
                    break;
                case 8:
                    valueRightView.setText(ItemTables.controlSlots.slot1201.format(0.0));
                    break;
                default:
                    valueRightView.setText(ItemTables.controlSlots.slot1204.format(0.0));
                    break;
            }
        }
    }

    /**
     * Fills the center and right values from the newest complete trackpoint, and for product type
     * 2 from the newest valid left and right strokes. Each value falls back to zero when nothing
     * qualifies, and with no session clearValueViews is used.
     */
    public void updateValueViews() {
        Trackpoint lastPoint = null;
        Workout session = null;
        SwimSample lastStroke = null;
        SwimSample lastStroke2 = null;
        // Reading the split is done under the event listener lock because recording adds to it
        // from another path.
        if (app.service.eventListener.session.session != null) {
            synchronized (app.service.eventListener) {
                session = app.service.eventListener.session.session;
                // Scanning runs only when the current split is not empty. It walks backward to the
                // newest complete trackpoint and leaves null when none is complete.
                if (session != null && session.currentSplit != null && !session.currentSplit.isEmpty()) {
                    // Walks back from the newest item to the newest complete trackpoint; for items
                    // [complete, complete, incomplete] the loop sets null at index 2 and stops on
                    // index 1. If none is complete, lastPoint ends null.
                    int i;
                    for (i = session.currentSplit.items.size() - 1; i >= 0; --i) {
                        lastPoint = session.currentSplit.get(i);
                        if (lastPoint.isComplete()) {
                            break;
                        } else {
                            lastPoint = null;
                        }

                    }
                    // Stroke samples exist only for product type 2, where the split is a StrokeSet
                    // with separate left and right lists; for other types both strokes stay null
                    // and the stroke values below fall back to zero.
                    if (AppUtils.DeviceModes.getDeviceProductType(session.deviceTypeMode) == 2) {
                        StrokeSet aSet = (StrokeSet) session.currentSplit;
                        // Same backward search as for trackpoints, picking the newest left stroke
                        // whose signal is valid.
                        for (i = aSet.leftStrokes.size() - 1; i >= 0; --i) {
                            lastStroke = (SwimSample) aSet.leftStrokes.get(i);
                            if (lastStroke.isSignalValid()) {
                                break;
                            } else {
                                lastStroke = null;
                            }
                        }
                        // The right list is searched the same way into lastStroke2.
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

        // Value choice here follows session.deviceTypeMode, while the labels were chosen from
        // AppUtils.DeviceModes.deviceType.
        if (session != null) {
            // A complete point fills center values for modes 0, 2, 7 and 8 and right values for
            // the same modes; other modes get their values from the stroke section below.
            if (lastPoint != null && lastPoint.isComplete()) {
                timeValue.clock.setClock(app.service.eventListener.session.clock);
                // The first complete point also marks firstPoint, unless the recorder is stopped.
                if (!app.service.eventListener.session.firstPoint && !app.service.eventListener.session.stopped) {
                    app.service.eventListener.session.firstPoint = true;
                }
                if (valueCenterView != null) {
                    // Modes 0 and 2 show the session summary value 2002, mode 7 the point's power
                    // and mode 8 the point's value 1015.
                    switch (session.deviceTypeMode) {
                        case 0:
                        case 2:
                            valueCenterView.setText(ItemTables.pageItemSetA.slot2002.format(session.summary.getValue(2002)));
                            break;
                        case 7: {
                            valueCenterView.setText(ItemTables.controlSlots.slot1009.format(lastPoint.power));
                            break;
                        }
                        case 8: {
                            valueCenterView.setText(ItemTables.controlSlots.slot1015.format(lastPoint.getValue(1015)));
                            break;
                        }
                        default:
                            break;
                    }
                }

                // Imperial units show the point's heart rate on the right for every mode.
                if (sessionState.imperialUnits) {
                    valueRightView.setText(ItemTables.controlSlots.slot1003.format(lastPoint.heartRate));
                } else {
                    switch (session.deviceTypeMode) {
                        case 0:
                        case 2:
                            valueRightView.setText(ItemTables.controlSlots.slot1200.format(lastPoint.getValue(1200)));
                            break;
                        case 7:
                            valueRightView.setText(ItemTables.controlSlots.slot1202.format(lastPoint.getValue(1202)));
                            break;
                        case 8:
                            valueRightView.setText(ItemTables.controlSlots.slot1201.format(lastPoint.getValue(1201)));
                            break;
                        default:
                            break;
                    }
                }
            } else {
                // No complete point yet: the same slots are written with zero so stale values from
                // an earlier point do not remain.
                timeValue.clock.setClock(app.service.eventListener.session.clock);
                if (valueCenterView != null) {
                    switch (session.deviceTypeMode) {
                        case 0:
                        case 2:
                            valueCenterView.setText(ItemTables.pageItemSetA.slot2002.format(0.));
                            break;
                        case 7: {
                            valueCenterView.setText(ItemTables.controlSlots.slot1009.format(0.));
                            break;
                        }
                        case 8: {
                            valueCenterView.setText(ItemTables.controlSlots.slot1015.format(0.));
                            break;
                        }
                        default:
                            break;
                    }
                }
                if (sessionState.imperialUnits) {
                    valueRightView.setText(ItemTables.controlSlots.slot1003.format(0.));
                } else {
                    switch (session.deviceTypeMode) {
                        case 0:
                        case 2:
                            valueRightView.setText(ItemTables.controlSlots.slot1200.format(0.));
                            break;
                        case 7:
                            valueRightView.setText(ItemTables.controlSlots.slot1202.format(0.));
                            break;
                        case 8:
                            valueRightView.setText(ItemTables.controlSlots.slot1201.format(0.));
                            break;
                        default:
                            break;
                    }
                }
            }

            // Modes 6 and other modes not listed show the left stroke rate in the center; modes 0,
            // 2, 7 and 8 keep the value set from the trackpoint.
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
                            valueCenterView.setText(ItemTables.controlSlots.slot1205
                                    .format(lastStroke.strokeRate));
                            break;
                        default:
                            // Show stroke rate
                            valueCenterView.setText(ItemTables.controlSlots.slot1203
                                    .format(lastStroke.strokeRate));
                            break;
                    }
                }
            } else if (valueCenterView != null) {
                // Without a valid left stroke, the stroke-rate modes show zero in the center.
                switch (session.deviceTypeMode) {
                    case 0:
                    case 2:
                    case 7:
                    case 8:
                        break;
                    case 6:
                        // Show stroke rate
                        valueCenterView.setText(ItemTables.controlSlots.slot1205.format(0.));
                        break;
                    default:
                        // Show stroke rate
                        valueCenterView.setText(ItemTables.controlSlots.slot1203.format(0.));
                        break;
                }
            }

            // The right stroke rate follows the same mode mapping, using slot1206 for mode 6 and
            // slot1204 for other unlisted modes.
            if (lastStroke2 != null && lastStroke2.isSignalValid()) {
                // With imperial units the method returns here, leaving the heart rate written
                // above in place.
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
                        valueRightView.setText(ItemTables.controlSlots.slot1206
                                .format(lastStroke2.strokeRate));
                        break;
                    default:
                        // Show stroke rate
                        valueRightView.setText(ItemTables.controlSlots.slot1204
                                .format(lastStroke2.strokeRate));
                        break;
                }
            } else {
                // Same early return when no valid right stroke exists, so imperial units keep the
                // heart rate instead of a zero stroke rate.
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
                        valueRightView.setText(ItemTables.controlSlots.slot1206
                                .format(0.));
                        break;
                    default:
                        // Show stroke rate
                        valueRightView.setText(ItemTables.controlSlots.slot1204
                                .format(0.));
                        break;
                }
            }
        } else {
            // No session at all: every value shows zero.
            clearValueViews();
        }
    }

    /**
     * State 3 counts as connected and any other state as disconnected; the change is logged
     * through the event listener.
     */
    public void onHeartRateStateChanged(int state) {
        sessionState.heartRateConnected = state == 3;
        app.service.eventListener.logError(sessionState.heartRateConnected ? "HR connected" : "HR disconnected");
    }

    /**
     * The stroke parameters picked in the record dialog are taken over by the visible main page.
     */
    @Override
    public void onRecordSelected() {
        // The visible main fragment is hidden through onHide; fragments on other pages are not
        // told.
        BaseSessionFragment fragment = (BaseSessionFragment) mainPagerAdapter.findFragment(mainPager.getCurrentItem());
        if (fragment != null) fragment.onHide();
    }

    /**
     * Main pages for device type 8: nine pages, with GraphFragment on page 0 and on any position
     * not listed.
     */
    public class MainPagerNine extends FragmentTagPagerAdapter {
        public MainPagerNine(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
            switch (pos) {
                case 1:
                    return GrinderBalanceFragment.newInstance();
                case 2:
                    return StrokesFragment.create();
                case 3:
                    return MetricTextFragment1201.newInstance();
                case 4:
                    return PowerSeriesProvider.create();
                case 5:
                    return StrokeRateSeriesProvider.create();
                case 6:
                    return ElevationSeriesProvider.create();
                case 7:
                    return SpeedSeriesProvider.create();
                case 8:
                    return ForceSeriesProvider.create();
                default:
                    return GraphFragment.newInstance();
            }
        }

        /**
         * The count sets the tab count and the offscreen page limit, so it must match the
         * positions getItem handles.
         */
        @Override
        public int getCount() {
            return 9;
        }
    }

    // Grinder
    public class MainPagerTwelve extends FragmentTagPagerAdapter {
        public MainPagerTwelve(FragmentManager fm) {
            super(fm);
        }

        /**
         * Main pages for device type 0: twelve pages, with GraphFragment on page 0.
         */
        @Override
        public Fragment getItem(int pos) {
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
                    return MetricTextFragment1200.newInstance();
                case 7:
                    return CaloriesFragment.newInstance();
                case 8:
                    return BalanceSeriesProvider.create();
                case 9:
                    return SessionTextFragment.newInstance();
                case 10:
                    return PowerFragment.newInstance();
                case 11:
                    return PaceFragment2000.newInstance();
                default:
                    return GraphFragment.newInstance();
            }
        }

        @Override
        public int getCount() {
            return 12;
        }
    }

    /**
     * Bottom pages for device type 8: three metric sets, with SpeedMetricSet on page 2.
     */
    public class MainPagerThree extends FragmentTagPagerAdapter {
        public MainPagerThree(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
            switch (pos) {
                case 0:
                    return StrokeDistanceMetricSet.create();
                case 1:
                    return DistanceMetricSet.create();
                default:
                    return SpeedMetricSet.create();
            }
        }

        @Override
        public int getCount() {
            return 3;
        }
    }

    /**
     * Bottom pages for device type 1: four metric sets, with PaceLabelMetricSet on page 3.
     */
    public class MainPagerFourC extends FragmentTagPagerAdapter {
        public MainPagerFourC(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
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

    /**
     * Bottom pages for device type 3: like MainPagerFourC but with PaceShortMetrics on page 3.
     */
    public class MainPagerFourB extends FragmentTagPagerAdapter {
        public MainPagerFourB(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
            switch (pos) {
                case 0:
                    return PowerMetricSet.create();
                case 1:
                    return StrokeDistanceMetricSet.create();
                case 2:
                    return SpeedMetricSet.create();
                default:
                    return PaceShortMetrics.newInstance();
            }
        }

        @Override
        public int getCount() {
            return 4;
        }
    }

    /**
     * Main pages for device type 2: fifteen pages. It extends MainPagerNineC but overrides both
     * getItem and getCount, so it shares none of its pages.
     */
    public class MainPagerFifteen extends MainPagerNineC {
        public MainPagerFifteen(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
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
                    return MetricTextFragment1200.newInstance();
                case 7:
                    return CaloriesFragment.newInstance();
                case 8:
                    return StrokeLengthFragment.newInstance();
                case 9:
                    return SessionTextFragment.newInstance();
                case 10:
                    return PowerFragment.newInstance();
                case 11:
                    return MetricTextFragment1002.newInstance();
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
            return 15;
        }
    }

    /**
     * Bottom pages for device type 4: three metric sets, with SpeedMetricSet on page 2.
     */
    public class MainPagerThreeB extends FragmentTagPagerAdapter {
        public MainPagerThreeB(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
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

    /**
     * Main pages for device type 1: nine pages, with SessionBalanceFragment on page 0 and
     * GraphFragment on page 8.
     */
    public class MainPagerNineC extends FragmentTagPagerAdapter {
        public MainPagerNineC(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
            switch (pos) {
                case 1:
                    return StrokesFragment.create();
                case 2:
                    return DistanceSeriesProvider.create();
                case 3:
                    return PowerSeriesProvider.create();
                case 4:
                    return StrokeRateSeriesProvider.create();
                case 5:
                    return TimeSeriesProvider.create();
                case 6:
                    return HeartRateSeriesProvider.create();
                case 7:
                    return SwimPaceSeriesProvider.create();
                case 8:
                    return GraphFragment.newInstance();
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
     * Main pages for device type 7: ten pages. It extends MainPagerEight but overrides both
     * getItem and getCount.
     */
    public class MainPagerTen extends MainPagerEight {
        public MainPagerTen(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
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
                    return MetricTextFragment1202.newInstance();
                case 6:
                    return CaloriesFragment.newInstance();
                case 7:
                    return StrokeLengthFragment.newInstance();
                case 8:
                    return SessionTextFragment.newInstance();
                case 9:
                    return PowerFragment.newInstance();
                default:
                    return GraphFragment.newInstance();
            }
        }

        @Override
        public int getCount() {
            return 10;
        }
    }

    /**
     * Main pages for device type 6: eight pages, with BalanceTwoSidedFragment on page 0 and
     * GraphFragment on page 7.
     */
    public class MainPagerEight extends FragmentTagPagerAdapter {
        public MainPagerEight(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
            switch (pos) {
                case 1:
                    return BalanceTwoSidedFragment2.create();
                case 2:
                    return StrokesFragment.create();
                case 3:
                    return PowerSeriesProvider.create();
                case 4:
                    return StrokeRateSeriesProvider.create();
                case 5:
                    return TimeSeriesProvider.create();
                case 6:
                    return DistanceSeriesProvider.create();
                case 7:
                    return GraphFragment.newInstance();
                default:
                    return BalanceTwoSidedFragment.newInstance();
            }
        }

        @Override
        public int getCount() {
            return 8;
        }
    }

    /**
     * Main pages for device type 5: ten pages, with RowPaceSeriesProvider on page 8 and
     * GraphFragment on page 9.
     */
    public class MainPagerTenB extends FragmentTagPagerAdapter {
        public MainPagerTenB(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
            switch (pos) {
                case 1:
                    return BalanceTwoSidedFragment2.create();
                case 2:
                    return StrokesFragment.create();
                case 3:
                    return DistanceSeriesProvider.create();
                case 4:
                    return PowerSeriesProvider.create();
                case 5:
                    return StrokeRateSeriesProvider.create();
                case 6:
                    return TimeSeriesProvider.create();
                case 7:
                    return HeartRateSeriesProvider.create();
                case 8:
                    return RowPaceSeriesProvider.create();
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

    /**
     * Main pages for device type 4: nine pages, the same as MainPagerTenB without its pace page,
     * so GraphFragment moves to page 8.
     */
    public class MainPagerNineB extends FragmentTagPagerAdapter {
        public MainPagerNineB(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
            switch (pos) {
                case 1:
                    return BalanceTwoSidedFragment2.create();
                case 2:
                    return StrokesFragment.create();
                case 3:
                    return DistanceSeriesProvider.create();
                case 4:
                    return PowerSeriesProvider.create();
                case 5:
                    return StrokeRateSeriesProvider.create();
                case 6:
                    return TimeSeriesProvider.create();
                case 7:
                    return HeartRateSeriesProvider.create();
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

    /**
     * Main pages for device type 3: ten pages, like MainPagerTenB but with
     * SprintPaceSeriesProvider on page 8.
     */
    public class MainPagerTenC extends FragmentTagPagerAdapter {
        public MainPagerTenC(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
            switch (pos) {
                case 1:
                    return BalanceTwoSidedFragment2.create();
                case 2:
                    return StrokesFragment.create();
                case 3:
                    return DistanceSeriesProvider.create();
                case 4:
                    return PowerSeriesProvider.create();
                case 5:
                    return StrokeRateSeriesProvider.create();
                case 6:
                    return TimeSeriesProvider.create();
                case 7:
                    return HeartRateSeriesProvider.create();
                case 8:
                    return SprintPaceSeriesProvider.create();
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

    /**
     * Bottom pages for device type 5: four metric sets, with PaceLongMetrics on page 3.
     */
    public class MainPagerFour extends FragmentTagPagerAdapter {
        public MainPagerFour(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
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

    /**
     * Bottom pages for device type 7: page 0 shows StrokeTimeMetricSet and any other position
     * HeartRateMetricSet.
     */
    public class MainPagerTwo extends FragmentTagPagerAdapter {
        public MainPagerTwo(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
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

    /**
     * Bottom pages for device type 6: page 0 shows StrokeDistanceMetricSet and any other position
     * SpeedMetricSet.
     */
    public class MainPagerTwoB extends FragmentTagPagerAdapter {
        public MainPagerTwoB(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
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

    /**
     * Bottom pages for device type 2: five metric sets, with StrokeMetricSet on page 4.
     */
    public class MainPagerFive extends FragmentTagPagerAdapter {
        public MainPagerFive(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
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

    /**
     * Bottom pages for device type 0: six metric sets, with StrokeLabelMetricSet on page 5.
     */
    public class MainPagerSix extends FragmentTagPagerAdapter {
        public MainPagerSix(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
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
