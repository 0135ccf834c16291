/*
 * Runs one screen whose ViewPager and TabView switch between a reports mode and a workouts mode.
 * setReportsMode stores the mode, refreshes the pager and restores the page saved for that mode.
 * onCreate registers the app.service.eventListener controllers and onResume reloads data while
 * reportsState.needsReload is set. saveState, run on back, resets and releases the controllers and
 * flags a reload. handleEvent recomputes the loading overlay, reports file-import errors, opens
 * ActivityRecall and forwards each event to the fragments the adapter has created. All of these
 * methods share the flags, session list and tab icons held in reportsState, which getState
 * provides.
 */
package com.bravolix.hub.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravolix.hub.R;
import com.bravolix.hub.activities.base.BaseActivity4;
import com.bravolix.hub.activities.base.RetainedFragment;
import com.bravolix.hub.app.AppUtils.DeviceModes;
import com.bravolix.hub.app.stroke.Workout;
import com.bravolix.hub.dialog.ConfirmDialog;
import com.bravolix.hub.util.IntBitSet;
import com.bravolix.hub.views.TabModel;
import com.bravolix.hub.views.TabView;
import com.bravolix.hub.views.widget.FragmentTagPagerAdapter;

import java.util.ArrayList;

/**
 * Hosts the reports and workouts screens in one pager. The mode flag in reportsState picks the tab set
 * and the page offset, and the choice is kept in preferences under reports_not_workouts.
 */
public class ActivityReports extends BaseActivity4 {

    // first pager index of the selected mode
    public static int tabOffset(boolean howReports) {
        // Reports mode starts at pager item 0 and workouts mode at item 3. Callers add a tab index
        // to get a pager item and subtract to go back, so tab 1 in workouts mode is item 4, and
        // item 4 is tab 1 again.
        return howReports ? 0 : 3;
    }

    /**
     * needsReload, handleIntent and showReports all start true, so the first resume reloads data,
     * handles the launch intent once and starts in reports mode.
     */
    public static class ReportsState extends BaseActivity4.RecordState {

        /**
         * saveState sets it, and onResume clears it after decoding the tab icons and restarting
         * loading. onCreate also reads it to decide whether the overlay starts visible.
         */
        boolean needsReload = true;

        /**
         * onResume clears it the first time it runs, so a VIEW intent's file import is queued only
         * once per state object.
         */
        boolean handleIntent = true;

        /**
         * true selects the three reports tabs and offset 0, false the single list tab and offset
         * 3. Both the tab model and the preference keys read it.
         */
        boolean showReports = true;

        /**
         * Filled only by refreshSessions, which copies deviceListController.devices while holding that
         * object's monitor.
         */
        ArrayList<Workout> sessions = new ArrayList<>();

        /**
         * True when deviceListController.state is 2. It is recomputed on every resume and every session
         * refresh.
         */
        boolean sessionsActive = false;

        /**
         * onResume decodes these while needsReload is set. The tab model returns them by index, so
         * they are null before that.
         */
        Bitmap summaryIcon = null,
                historyIcon = null,
                progressIcon = null,
                listIcon = null;

        /**
         * hasBack is a flag inherited from RecordState; this screen sets it to false.
         */
        public ReportsState() {
            hasBack = false;
        }
    }

    protected ReportsState reportsState;

    ViewPager pager;

    ReportsPagerAdapter pagerAdapter;

    TabView tabs;

    Button reportsButton;

    Button workoutsButton;

    RelativeLayout overlay;

    ProgressBar progressBar;

    TextView overlayMessage;

    /**
     * Only refreshSessions uses it, to redraw the list after sessions is refilled.
     */
    ReportsListFragment.SessionListAdapter listAdapter;

    @Override
    protected RetainedFragment createState() {
        return new ReportsState();
    }

    @Override
    protected RetainedFragment getState() {
        // Other methods read reportsState directly, so they rely on this call having set it first.
        reportsState = (ReportsState) super.getState();
        return reportsState;
    }

    @Override
    protected void onLayoutReady() {
        super.onLayoutReady();

        // Applies the stored mode again after the base layout step, defaulting to reports when
        // nothing is stored. setReportsMode also lays the tabs out again and moves the pager to
        // the saved page.
        setReportsMode(app.service.preferences.getBoolean("reports_not_workouts", true));
    }

    public void refreshCurrentPage() {
        // Looks up the fragment created for the visible pager item and calls its
        // onDestroyActivity. Nothing happens if that page has no fragment yet.
        BaseFragment fragment = (BaseFragment) pagerAdapter.findFragment(pager.getCurrentItem());
        if (fragment != null)
            fragment.onDestroyActivity();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Request 10317 is used for both ActivityRecall launches in this class. Result 10503
            // relaunches it with recallMode 2 under the same code, so its next result comes back
            // here. For any other result, a non-empty session resets and reloads the device list,
            // and an empty one only copies the current list through refreshSessions.
            case 10317:
                if (resultCode == 10503) {
                    app.service.eventListener.recallMode = 2;
                    startActivityForResult(new Intent(activity, ActivityRecall.class), 10317);
                }
                else if (!app.service.eventListener.session.isEmpty()) {
                    app.service.eventListener.deviceListController.reset();
                    app.service.eventListener.deviceListController.load();
                }
                else
                    refreshSessions();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Resets the shared controllers and flags a reload before the base class handles back.
        saveState();

        super.onBackPressed();
    }

    protected void saveState() {

        // This is set even when there is no service, so the next resume that has a service decodes
        // the icons and reloads.
        reportsState.needsReload = true;

        // The reports screen is reset and restarted, the device list is reset and released,
        // binding is reset and cancelled, and pairing is restarted and stopped. The device manager
        // is then loaded from dataStore for the current device type.
        if (app.service != null) {
            // reset
            app.service.eventListener.reportsScreen.reset();
            app.service.eventListener.reportsScreen.restart();

            // prepare
            app.service.eventListener.deviceListController.reset();
            app.service.eventListener.deviceListController.release();
            app.service.eventListener.bindingController.reset();
            app.service.eventListener.bindingController.cancel();

            // reset
            app.service.eventListener.pairingController.restart();
            app.service.eventListener.pairingController.onStop();

            app.service.deviceManager.load(app.service.dataStore, DeviceModes.deviceType);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reports);

        setRequestedOrientation(DeviceModes.getDeviceConnType(DeviceModes.deviceType));

        setTitleRes(R.string.WORKOUTS);

        pager = (ViewPager)findViewById(R.id.vpViewPager);

        tabs = (TabView)findViewById(R.id.tbTabMain);
        tabs.setTypeface(typeface);
        // Every call reads showReports, so once setReportsMode has run and tabs.layoutTabs is
        // called, the bar reports three titled tabs or one list tab. Icons stay null until
        // onResume decodes them.
        tabs.setModel(new TabModel() {
            @Override
            public int getTabCount() {
                return reportsState.showReports ? 3 : 1;
            }

            @Override
            public String getTabTitle(int index) {
                return reportsState.showReports ? ((index == 0) ? getResources().getString(R.string.SUMMARY) :
                        ((index == 1) ? getResources().getString(R.string.HISTORY) :
                                getResources().getString(R.string.PROGRESS))) :
                        getResources().getString(R.string.LIST);
            }

            @Override
            public Bitmap getTabIcon(int index) {
                return reportsState.showReports ? ((index == 0) ? reportsState.summaryIcon :
                        ((index == 1) ? reportsState.historyIcon :
                                reportsState.progressIcon)) :
                        reportsState.listIcon;
            }
        });
        tabs.setListener(new TabView.OnTabSelectedListener() {
            @Override
            public void onTabSelected(int index) {
                // Tab indexes are relative to the mode, so tabOffset is added to turn one into a
                // pager item.
                pager.setCurrentItem(index + tabOffset(reportsState.showReports));
            }
        });
        tabs.setVisibility(View.GONE);

        pagerAdapter = new ReportsPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        // The limit equals the page count, so the pager keeps pages within that many positions of
        // the current one alive. This lets findFragment reach them from handleEvent and
        // refreshCurrentPage.
        pager.setOffscreenPageLimit(pagerAdapter.getCount());
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int index) {
                super.onPageSelected(index);
                tabs.setTab(index - tabOffset(reportsState.showReports));
                BaseFragment fragment = (BaseFragment) pagerAdapter.findFragment(index);
                if (fragment != null)
                    fragment.onDetachActivity();
                app.service.preferences.putInt(reportsState.showReports ? "reports_subscreen_index" :
                        "workouts_subscreen_index", index);
                updateOverlay();
            }
        });

        // The mode buttons may be absent from the layout, hence the null checks. When present,
        // each one switches mode through setReportsMode and starts hidden.
        reportsButton = (Button)findViewById(R.id.buReports);
        if (reportsButton != null) {
            reportsButton.setTypeface(typeface);
            reportsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setReportsMode(true);
                }
            });
            reportsButton.setVisibility(View.GONE);
        }

        workoutsButton = (Button)findViewById(R.id.buWorkouts);
        if (workoutsButton != null) {
            workoutsButton.setTypeface(typeface);
            workoutsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setReportsMode(false);
                }
            });
            workoutsButton.setVisibility(View.GONE);
        }

        // The overlay starts visible only while a reload is pending, that is on a fresh state or
        // after saveState. The spinner is tinted with weba_prog_bar using SRC_IN, which keeps the
        // drawable's shape and replaces its color.
        overlay = (RelativeLayout)findViewById(R.id.lyOverlay);
        progressBar = (ProgressBar)findViewById(R.id.pbProgress);
        overlayMessage = (TextView)findViewById(R.id.tvOverlayMsg);

        // reset overlay visibility
        overlay.setVisibility(reportsState.needsReload ? View.VISIBLE : View.GONE);

        // set progress
        if (progressBar != null)
            progressBar.getIndeterminateDrawable().setColorFilter(
                    getResources().getColor(R.color.weba_prog_bar), PorterDuff.Mode.SRC_IN);
        if (overlayMessage != null)
            overlayMessage.setTypeface(typeface);

        // Registration and this first setReportsMode call happen only when the service exists.
        // onLayoutReady later applies the stored mode again.
        if (app.service != null) {
            // recall balance
            app.service.eventListener.reportsScreen.register();
            // switch reports/workouts
            setReportsMode(app.service.preferences.getBoolean("reports_not_workouts", true));

            app.service.eventListener.reportsScreen.loadSettings();
            app.service.eventListener.deviceListController.register(); // onResume loads the first page
            app.service.eventListener.bindingController.onStart();
            app.service.eventListener.pairingController.onStart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // With no current user the screen signs out instead of loading. Otherwise a pending reload
        // decodes the four tab icons, restarts loading on the reports screen and reloads the
        // device list from a reset state.
        if (app.service != null) {
            // check user
            if (app.service.currentUser == null)
                signOut();
            else if (reportsState.needsReload) {
                reportsState.needsReload = false;

                reportsState.summaryIcon = BitmapFactory.decodeResource(
                        getResources(), R.drawable.png_summury);
                reportsState.historyIcon = BitmapFactory.decodeResource(
                        getResources(), R.drawable.png_history);
                reportsState.progressIcon = BitmapFactory.decodeResource(
                        getResources(), R.drawable.png_progress);
                reportsState.listIcon = BitmapFactory.decodeResource(
                        getResources(), R.drawable.png_list);

                // refresh
                app.service.eventListener.reportsScreen.restart();
                app.service.eventListener.reportsScreen.startLoading();

                app.service.eventListener.deviceListController.reset();
                app.service.eventListener.deviceListController.load();
            }

            // This is refreshed on every resume, reload or not, from the device list controller's
            // state.
            reportsState.sessionsActive = app.service.eventListener.deviceListController.state == 2;

            // handle intent
            if (reportsState.handleIntent) {
                reportsState.handleIntent = false;
                Intent intent = getIntent();
                String action = intent.getAction();
                final Uri uri = intent.getData();
                // Only a VIEW action with a non-null data URI triggers the import. The import is
                // posted 200 ms later on a Handler tied to the calling thread's looper, then runs
                // importFile inside runWithDialog with the BigProgress message.
                if (!TextUtils.isEmpty(action) && action.equals(Intent.ACTION_VIEW) && uri != null)
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // load file
                            runWithDialog(R.string.BigProgress, new Runnable() {
                                @Override
                                public void run() {
                                    app.service.eventListener.session.importFile(uri);
                                }
                            });
                        }
                    }, 200);

            }
        }
    }

    /**
     * Reports a single page, a new ReportsListFragment. The findFragment method of
     * FragmentTagPagerAdapter is how the other methods reach it.
     */
    public class ReportsPagerAdapter extends FragmentTagPagerAdapter {
        public ReportsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public Fragment getItem(int position) {
            return ReportsListFragment.newInstance();
        }
    }

    public void onReportsUpdated() {
    }

    @Override
    public void handleEvent(IntBitSet type, Object data) {
        super.handleEvent(type, data);

        if (type.containsAny(88, 89, 91))
            updateOverlay();

        if (type.contains(59))
            showToast(getString(R.string.FailedToReadFile), Toast.LENGTH_SHORT);

        if (type.contains(60))
            showToast(getString(R.string.FileFormatIncorrect), Toast.LENGTH_SHORT);

        if (type.contains(61)) {
            Intent intent = new Intent(activity, ActivityRecall.class);
            app.service.eventListener.recallMode = 3;
            startActivityForResult(intent, 10317);

            dismissPendingDialog();
        }

        // pass to fragments
        int count = pagerAdapter.getCount();
        // Pages whose fragment is not created yet return null and are skipped.
        for (int i = 0; i < count; i++) {
            BaseFragment fragment = (BaseFragment) pagerAdapter.findFragment(i);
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
            case R.string.ConfirmDeleteSession:
                String sessionName = TextUtils.isEmpty(app.service.eventListener.pairingController.label) ?
                        "" : app.service.eventListener.pairingController.label;
                String message = String.format(getResources().getString(messageRes), sessionName);
                dialog = new ConfirmDialog(activity, message) {
                    @Override
                    public void onPositive() {
                        super.onPositive();
                        app.service.eventListener.pairingController.begin();
                    }

                    @Override
                    public void onCancel2() {
                        onDialogDismissed();
                    }
                };
                break;
        }
    }

    /**
     * Only the current pager item decides, and any item without a case hides the overlay. Items 10
     * to 12 show it while reportsScreen.state is 2 and their data is not loaded. For example, with
     * state 2, weekLoaded true and monthLoaded false, item 12 shows it.
     */
    public void updateOverlay() {
        if (overlay != null) {
            boolean visible = false;
            switch (pager.getCurrentItem()) {
                case 0:
                    // Page 0 depends on bindingController.state or pairingController.stage being
                    // 2.
                    visible = app.service.eventListener.bindingController.state == 2 ||
                            app.service.eventListener.pairingController.stage == 2;
                    break;
                case 10:
                    visible = (app.service.eventListener.reportsScreen.state == 2 &&
                            !app.service.eventListener.reportsScreen.totalLoaded);
                    break;
                case 11:
                    visible = (app.service.eventListener.reportsScreen.state == 2 &&
                            !app.service.eventListener.reportsScreen.rangeLoaded);
                    break;
                case 12:
                    visible = (app.service.eventListener.reportsScreen.state == 2 &&
                            (!app.service.eventListener.reportsScreen.weekLoaded || !app.service.eventListener.reportsScreen.monthLoaded));
                    break;
            }
            overlay.setVisibility(!visible ? View.GONE : View.VISIBLE);
        }
    }

    public void setReportsMode(boolean mode) {
        // The flag is set first because the preference key and tabOffset below both depend on it.
        reportsState.showReports = mode;

        if (app.service != null)
            app.service.preferences.putBoolean("reports_not_workouts", reportsState.showReports);

        // switch
        onReportsUpdated();
        pagerAdapter.notifyDataSetChanged();

        // restore the saved page of this mode
        int index = tabOffset(reportsState.showReports) +
                app.service.preferences.getInt(reportsState.showReports ? "reports_subscreen_index" : "workouts_subscreen_index", 0);
        // With reports mode and a stored reports index of 2, the pager moves to item 2 and tab 2
        // is selected. layoutTabs runs after the mode change, so the tab count follows getTabCount
        // for the new mode.
        pager.setCurrentItem(index);
        tabs.layoutTabs();
        tabs.setTab(index - tabOffset(reportsState.showReports));
        tabs.invalidate();
    }

    public void refreshSessions() {
        reportsState.sessions.clear();
        // Clearing before the copy makes sessions match devices exactly, empty lists included.
        // sessionsActive is read from the same controller right after, and the list adapter is
        // then told to redraw.
        synchronized (app.service.eventListener.deviceListController) {
            reportsState.sessions.addAll(app.service.eventListener.deviceListController.devices);
        }
        reportsState.sessionsActive = app.service.eventListener.deviceListController.state == 2;
        listAdapter.notifyDataSetChanged();
    }
}
