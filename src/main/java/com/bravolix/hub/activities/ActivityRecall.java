/*
 * Shows one workout session across four swipeable pages, with a footer of action buttons that
 * save, delete, upload, export or step between workouts. The pager adapter is picked once in
 * onCreate from the session's deviceTypeMode, and the footer layout depends on
 * app.service.eventListener.recallMode. Service events reach handleEvent, which drives connection
 * checks, the save progress dialog, workout switching and the multi-step upload flow. The message
 * ids this class hands to setDialogId have matching cases in createDialog, and their dismiss
 * callbacks start follow-up work through runWithDialog. Shared state sits in the retained
 * RecallState and in flags on the service's session object, which let restoreDialog rebuild the
 * device and progress dialogs.
 */
package com.bravolix.hub.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravolix.hub.R;
import com.bravolix.hub.activities.base.BaseActivity4;
import com.bravolix.hub.activities.base.RetainedFragment;
import com.bravolix.hub.app.Account2;
import com.bravolix.hub.app.AccountStatus;
import com.bravolix.hub.app.AppUtils;
import com.bravolix.hub.app.ServiceApp;
import com.bravolix.hub.app.SessionRecorder;
import com.bravolix.hub.app.stroke.Workout;
import com.bravolix.hub.database.DbTables.SessionDao;
import com.bravolix.hub.device.BaseDevice;
import com.bravolix.hub.dialog.CheckBoxDialog;
import com.bravolix.hub.dialog.ConfirmDialog;
import com.bravolix.hub.dialog.GenericDialog;
import com.bravolix.hub.dialog.MessageDialog;
import com.bravolix.hub.dialogs.RecallDeviceDialog;
import com.bravolix.hub.dialogs.RecallProgressDialog;
import com.bravolix.hub.dialogs.StringEditDialog;
import com.bravolix.hub.dialogs.WorkoutVersionDialog;
import com.bravolix.hub.net.Request;
import com.bravolix.hub.net.Transfer;
import com.bravolix.hub.net.request.ConfirmDialogType;
import com.bravolix.hub.util.IntBitSet;
import com.bravolix.hub.util.MiscUtils;
import com.bravolix.hub.views.TabModel;
import com.bravolix.hub.views.TabView;
import com.bravolix.hub.views.scroll.ViewPagerGraphScroll;
import com.bravolix.hub.views.widget.FragmentTagPagerAdapter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Builds on BaseActivity4's dialog support (setDialogId, createDialog, the dialog field,
 * onDialogDismissed, runWithDialog) and on the shared service reached through
 * app.service.eventListener.
 */
public class ActivityRecall extends BaseActivity4 {
    /**
     * Assigned only inside getState; onCreate reads state.connected right after super.onCreate, so
     * getState must already have run by then.
     */
    protected ActivityRecall.RecallState state;

    // View references
    TabView tabMain;
    /**
     * Both are set once in onCreate from the session's deviceTypeMode and never replaced, which is
     * why handleEvent closes the screen with result 10503 instead of refreshing when the next
     * workout has a different type.
     */
    ViewPagerGraphScroll pager;
    RecallPagerAdapter pagerAdapter;

    LinearLayout layoutBack;
    ImageView imgBack;

    View borderBack;
    View footerBgd;

    LinearLayout layoutButtons;
    /**
     * layoutBu0 is the save or play slot and layoutBu4/layoutBu5 are previous/next; layoutBu1,
     * layoutBu2 and layoutBu3 always carry the bin, upload and export roles, but onCreate binds
     * them to different on-screen slots depending on recallMode.
     */
    LinearLayout layoutBu0;
    LinearLayout layoutBu1;
    LinearLayout layoutBu2;
    LinearLayout layoutBu3;
    LinearLayout layoutBu4;
    LinearLayout layoutBu5;
    ImageView imgBu0;
    ImageView imgBin;
    ImageView imgUpload;
    ImageView imgExport;
    ImageView imgPrev;
    ImageView imgNext;
    /**
     * Spacers paired with the mode-dependent slots above, so they move with their buttons; spaceD
     * and spaceE sit beside the previous/next buttons and are hidden in every mode updateButtons
     * handles.
     */
    View spaceC;
    View spaceB;
    View spaceA;
    View spaceD;
    View spaceE;

    TextView dateTimeView;
    TabView tabRange;

    /**
     * Non-null only while the dialog is open; each dialog's onDismissed clears its field, and
     * showProgressDialog and updateProgressDialog refuse to open a progress dialog while either
     * field is set, so the two never stack.
     */
    RecallProgressDialog progressDialog;
    RecallDeviceDialog deviceDialog;

    /**
     * Only ever hidden in this class; updateButtons sets it to GONE in mode 3 and in the default
     * mode.
     */
    RelativeLayout overlayLayout;
    TextView overlayMessage;

    @Override
    public void onBackPressed() {
        // Stays true unless a pending save has to be offered; once false the method returns early,
        // skipping releasePen and the normal back navigation, so the progress dialog decides what
        // happens next.
        boolean done = true;

        switch (app.service.eventListener.recallMode) {
        // Mode 2 has nothing to save, so back leaves straight away.
        case 2:
            break;

        case 3:
            // An imported session is marked pendingSave and the progress dialog opens in place of
            // leaving; pendingSave later lets the dialog's onDiscard clear the session and
            // finishIfAborted close the screen.
            if (app.service.eventListener.session.isImported()) {
                app.service.eventListener.session.pendingSave = true;
                showProgressDialog(false, false);
                done = false;
            }
            if (!done) {
                return;
            }
            // Reached only when nothing was pending, so a stale pendingSave is cleared before the
            // screen goes away.
            app.service.eventListener.session.pendingSave = false;
            break;

        // Other modes: the session may still have to be saved
        default:
            // Only an idle recorder is checked; result 11 is set first so it is already in place
            // if this press ends up closing the screen.
            if (isIdle()) {
                setResult(11);

                // Holds the shared listener's monitor so the saving and imported checks and the
                // call that follows see one session state relative to other code locking the same
                // object.
                synchronized (app.service.eventListener) {
                    if (app.service.eventListener.session.isSaving()) {
                        // A session still being written is finished with finishSession(false) and
                        // this back press is swallowed.
                        app.service.eventListener.session.finishSession(false);
                        done = false;
                    }
                    else if (app.service.eventListener.session.isImported()) {
                        app.service.eventListener.session.pendingSave = true;
                        showProgressDialog(false, false);
                        done = false;
                    }
                }
            }
            if (!done) {
                return;
            }
            app.service.eventListener.session.pendingSave = false;
            break;
        }

        releasePen();
        super.onBackPressed();
    }

    /**
     * Adapter for deviceTypeMode 0: page 0 throw events, 1 balance, 2 strokes, 3 signals.
     */
    public class PagerAdapterTypeOne extends RecallPagerAdapter {
        public PagerAdapterTypeOne(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment ret = null;

            // Position 0 and any value outside 1 to 3 fall to the page 0 fragment, so the adapter
            // never returns null.
            switch (position) {
                case 1:
                    ret = RecallBalanceFragment.newInstance();
                    break;

                case 2:
                    ret = RecallStrokesFragment.newInstance();
                    break;

                case 3:
                    ret = RecallSignalsFragment.newInstance();
                    break;

                case 0:
                default:
                    ret = ThrowEventsFragment.newInstance();
                    break;
            }
            return ret;
        }
    }

    /**
     * Adapter for deviceTypeMode 1 and base of types four to seven, which reuse its pages 1 to 3
     * (two-sided, strokes, signals) and swap only page 0.
     */
    public class PagerAdapterTypeTwo extends RecallPagerAdapter {
        public PagerAdapterTypeTwo(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment ret = null;

            switch (position) {
                case 1:
                    ret = RecallTwoSidedFragment.newInstance();
                    break;

                case 2:
                    ret = RecallStrokesFragment.newInstance();
                    break;

                case 3:
                    ret = RecallSignalsFragment.newInstance();
                    break;

                case 0:
                default:
                    ret = SprintEventsExtFragment.newInstance2();
                    break;
            }
            return ret;
        }
    }

    /**
     * Adapter for deviceTypeMode 2, with pace types on page 0 and the same balance, strokes and
     * signals pages as type one; type eight builds on it.
     */
    public class PagerAdapterTypeThree extends RecallPagerAdapter {
        public PagerAdapterTypeThree(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment ret = null;

            switch (position) {
                case 1:
                    ret = RecallBalanceFragment.newInstance();
                    break;

                case 2:
                    ret = RecallStrokesFragment.newInstance();
                    break;

                case 3:
                    ret = RecallSignalsFragment.newInstance();
                    break;

                case 0:
                default:
                    ret = PaceTypesFragment.newInstance();
                    break;
            }
            return ret;
        }
    }

    /**
     * Long-distance events on page 0; positions 1 to 3 come from PagerAdapterTypeTwo, and so does
     * getCount.
     */
    public class PagerAdapterTypeFour extends PagerAdapterTypeTwo {
        public PagerAdapterTypeFour(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment ret = null;

            switch (position) {
                case 0:
                    ret = LongDistanceEventsFragment.newInstance4();
                    break;

                default:
                    ret = super.getItem(position);
                    break;
            }
            return ret;
        }
    }

    /**
     * Sprint events on page 0; the remaining pages and the count come from PagerAdapterTypeTwo.
     */
    public class PagerAdapterTypeFive extends PagerAdapterTypeTwo {
        public PagerAdapterTypeFive(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment ret = null;

            switch (position) {
                case 0:
                    ret = SprintEventsFragment.newInstance();
                    break;

                default:
                    ret = super.getItem(position);
                    break;
            }
            return ret;
        }
    }

    /**
     * Middle-distance events on page 0; the remaining pages and the count come from
     * PagerAdapterTypeTwo.
     */
    public class PagerAdapterTypeSix extends PagerAdapterTypeTwo {
        public PagerAdapterTypeSix(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment ret = null;

            switch (position) {
                case 0:
                    ret = MiddleDistanceEventsFragment.newInstance3();
                    break;
                default:
                    ret = super.getItem(position);
                    break;
            }
            return ret;
        }
    }

    /**
     * Hurdles events on page 0 over PagerAdapterTypeTwo's pages, so page 1 is the two-sided
     * fragment.
     */
    public class PagerAdapterTypeSeven extends PagerAdapterTypeTwo {
        public PagerAdapterTypeSeven(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment ret = null;

            switch (position) {
                case 0:
                    ret = HurdlesEventsFragment.newInstance();
                    break;
                default:
                    ret = super.getItem(position);
                    break;
            }
            return ret;
        }
    }

    /**
     * Hurdles events on page 0 over PagerAdapterTypeThree's pages, so unlike type seven page 1 is
     * the balance fragment.
     */
    public class PagerAdapterTypeEight extends PagerAdapterTypeThree {
        public PagerAdapterTypeEight(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment ret = null;

            switch (position) {
                case 0:
                    ret = HurdlesEventsFragment.newInstance();
                    break;
                default:
                    ret = super.getItem(position);
                    break;
            }
            return ret;
        }
    }

    /**
     * Adapter for deviceTypeMode 8: jump events on page 0 and a grinder page at position 1, then
     * strokes and signals.
     */
    public class PagerAdapterTypeNine extends RecallPagerAdapter {
        public PagerAdapterTypeNine(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment ret = null;

            switch (position) {
                case 1:
                    ret = RecallGrinderFragment.newInstance();
                    break;

                case 2:
                    ret = RecallStrokesFragment.newInstance();
                    break;

                case 3:
                    ret = RecallSignalsFragment.newInstance();
                    break;

                case 0:
                default:
                    ret = JumpEventsFragment.newInstance();
                    break;
            }
            return ret;
        }
    }

    /**
     * Common base of every adapter above; onCreate and the fragment lookups only rely on this
     * type, so any adapter added must extend it.
     */
    public abstract class RecallPagerAdapter extends FragmentTagPagerAdapter {
        public RecallPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Page 0 is treated as having no range content; updateDateTime uses this to hide tabRange
         * on the first page and show it on the others.
         */
        public boolean hasContent(int position) {
            return position != 0;
        }
    }

    /**
     * Returned from createState as the RetainedFragment, so it holds what onCreate should not
     * derive again: the first-launch flag, the last seen connection, a pending device dialog
     * request, a workout type change and the decoded tab icons.
     */
    public static class RecallState extends BaseActivity4.RecordState {
        /**
         * The flag indicating first launch.
         */
        public boolean firstLaunch;

        /**
         * Last connection state seen; checkConnection compares against it so only a change
         * refreshes the buttons and raises the lost-connection dialog.
         */
        public boolean connected;

        /**
         * True while the keep/discard device dialog should be open; showDeviceDialog reads it,
         * also from restoreDialog, and the dialog's onDismissed clears it.
         */
        public boolean deviceDialogRequested;

        /**
         * Set by selectNext and selectPrevious when the requested workout's deviceTypeMode differs
         * from the loaded session's; handleEvent reads it when the binding controller reaches
         * state 3.
         */
        public boolean workoutTypeChanged;

        /**
         * Decoded together in onResume; a null summaryIcon means none of the four has been decoded
         * yet.
         */
        Bitmap summaryIcon;
        Bitmap strokeIcon;
        Bitmap balanceIcon;
        Bitmap signalsIcon;

        public RecallState() {
            // Launch handling
            firstLaunch = true;

            connected = false;
            deviceDialogRequested = false;

            workoutTypeChanged = false;

            summaryIcon = null;
            strokeIcon = null;
            balanceIcon = null;
            signalsIcon = null;
        }
    }

    @Override
    protected RetainedFragment createState() {
        return new RecallState();
    }

    @Override
    protected RetainedFragment getState() {
        // The cast ties this class to createState: if createState returned a different type, this
        // would throw ClassCastException.
        state = (ActivityRecall.RecallState) super.getState();
        return state;
    }

    @Override
    protected void onLayoutReady() {
        // Runs updateButtons again once layout is ready, in addition to the call at the end of
        // onCreate.
        super.onLayoutReady();
        updateButtons();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_recall);

        // Orientation follows the loaded session's deviceTypeMode and falls back to the global
        // AppUtils.DeviceModes.deviceType when no session is loaded; the adapter choice below uses
        // the same fallback.
        setRequestedOrientation(AppUtils.DeviceModes.getDeviceConnType(app.service.eventListener.session.session != null ? app.service.eventListener.session.session.deviceTypeMode : AppUtils.DeviceModes.deviceType));

        // Seeded here so the first checkConnection call reacts only to a real change, not to the
        // initial state.
        state.connected = app.service.eventListener.isConnectedToDevice3();

        // Reset dialog references
        progressDialog = null;
        // Dialogs from a previous activity instance are not carried over; restoreDialog recreates
        // them from the retained flags.
        deviceDialog = null;

        // Prepare the pager
        pager = (ViewPagerGraphScroll)findViewById(R.id.vpViewPager);
        int deviceType = app.service.eventListener.session.session != null ? app.service.eventListener.session.session.deviceTypeMode : AppUtils.DeviceModes.deviceType;
        // Each value from 0 to 8 maps to one adapter; for example 3 gives PagerAdapterTypeFour,
        // whose page 0 is long-distance events and pages 1 to 3 come from type two.
        switch (deviceType) {
            case 0:
                pagerAdapter = new PagerAdapterTypeOne(getSupportFragmentManager());
                break;
            case 1:
                pagerAdapter = new PagerAdapterTypeTwo(getSupportFragmentManager());
                break;
            case 2:
                pagerAdapter = new PagerAdapterTypeThree(getSupportFragmentManager());
                break;
            case 3:
                pagerAdapter = new PagerAdapterTypeFour(getSupportFragmentManager());
                break;
            case 4:
                pagerAdapter = new PagerAdapterTypeFive(getSupportFragmentManager());
                break;
            case 5:
                pagerAdapter = new PagerAdapterTypeSix(getSupportFragmentManager());
                break;
            case 6:
                pagerAdapter = new PagerAdapterTypeSeven(getSupportFragmentManager());
                break;
            case 7:
                pagerAdapter = new PagerAdapterTypeEight(getSupportFragmentManager());
                break;
            case 8:
                pagerAdapter = new PagerAdapterTypeNine(getSupportFragmentManager());
                break;
        }

        pager.setAdapter(pagerAdapter);

        tabMain = (TabView)findViewById(R.id.tbTabMain);
        // Configure the tab control
        tabMain.setTypeface(typeface);
        // Tabs carry no titles, and their count is taken from the adapter so tabs and pages stay
        // in step.
        tabMain.setModel(new TabModel() {
            @Override
            public int getTabCount() {
                return pagerAdapter.getCount();
            }

            @Override
            public String getTabTitle(int paramInt) {
                return "";
            }
        });
        // A tab tap moves the pager; the page listener below moves the tab back, so either control
        // keeps the other in sync.
        tabMain.setListener(new TabView.OnTabSelectedListener() {
            @Override
            public void onTabSelected(int index) {
                pager.setCurrentItem(index);
            }
        });

        // Setup the pager
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                tabMain.setTab(position);

                // The lookup may yield null (the code checks for it), in which case only the tab
                // and the stored index change.
                BaseRecallFragment curr = (BaseRecallFragment)pagerAdapter.findFragment(position);
                if (curr != null) {
                    curr.setupView();
                }

                // Save position
                app.service.preferences.putInt("recall_subscreen_index", position);
            }
        });

        // With the limit equal to the page count the pager keeps every page around once created,
        // which lets refreshAll reach all of them through findFragment.
        pager.setOffscreenPageLimit(pagerAdapter.getCount());

        layoutBack = (LinearLayout)findViewById(R.id.lyBuBack);
        imgBack = (ImageView)findViewById(R.id.ivBack);
        borderBack = findViewById(R.id.vBorderBack);
        footerBgd = findViewById(R.id.vFooterBgd);
        layoutButtons = (LinearLayout)findViewById(R.id.lyButtons);
        layoutBu0 = (LinearLayout)findViewById(R.id.lyBu0);
        imgBu0 = (ImageView)findViewById(R.id.ivBu0);
        // Binds the three role fields to mode-dependent slots: in mode 2 bin is lyBu1, upload
        // lyBu2 and export lyBu3; in mode 3 bin and upload swap to lyBu2 and lyBu1; otherwise bin
        // is lyBu2, upload lyBu3 and export lyBu1.
        switch (app.service.eventListener.recallMode) {
            case 2:
                layoutBu1 = (LinearLayout)findViewById(R.id.lyBu1);
                layoutBu2 = (LinearLayout)findViewById(R.id.lyBu2);
                layoutBu3 = (LinearLayout)findViewById(R.id.lyBu3);
                imgBin = (ImageView)findViewById(R.id.ivBu1);
                imgUpload = (ImageView)findViewById(R.id.ivBu2);
                imgExport = (ImageView)findViewById(R.id.ivBu3);
                spaceC = findViewById(R.id.vSpace1);
                spaceB = findViewById(R.id.vSpace2);
                spaceA = findViewById(R.id.vSpace3);
                break;
            case 3:
                layoutBu1 = (LinearLayout)findViewById(R.id.lyBu2);
                layoutBu2 = (LinearLayout)findViewById(R.id.lyBu1);
                layoutBu3 = (LinearLayout)findViewById(R.id.lyBu3);
                imgBin = (ImageView)findViewById(R.id.ivBu2);
                imgUpload = (ImageView)findViewById(R.id.ivBu1);
                imgExport = (ImageView)findViewById(R.id.ivBu3);
                spaceC = findViewById(R.id.vSpace2);
                spaceB = findViewById(R.id.vSpace1);
                spaceA = findViewById(R.id.vSpace3);
                break;
            default:
                layoutBu1 = (LinearLayout)findViewById(R.id.lyBu2);
                layoutBu2 = (LinearLayout)findViewById(R.id.lyBu3);
                layoutBu3 = (LinearLayout)findViewById(R.id.lyBu1);
                imgBin = (ImageView)findViewById(R.id.ivBu2);
                imgUpload = (ImageView)findViewById(R.id.ivBu3);
                imgExport = (ImageView)findViewById(R.id.ivBu1);
                spaceC = findViewById(R.id.vSpace2);
                spaceB = findViewById(R.id.vSpace3);
                spaceA = findViewById(R.id.vSpace1);
                break;
        }
        layoutBu4 = (LinearLayout)findViewById(R.id.lyBu4);
        layoutBu5 = (LinearLayout)findViewById(R.id.lyBu5);
        imgPrev = (ImageView)findViewById(R.id.ivBu4);
        imgNext = (ImageView)findViewById(R.id.ivBu5);
        spaceD = findViewById(R.id.vSpace4);
        spaceE = findViewById(R.id.vSpace5);
        overlayLayout = (RelativeLayout)findViewById(R.id.lyOverlay);
        overlayMessage = (TextView)findViewById(R.id.tvOverlayMsg);

        // Every view updateButtons and the overlay handling touch is checked; if any one is
        // missing the pen is released and the activity finishes.
        if (layoutBack == null ||
            imgBack == null ||
            borderBack == null ||
            footerBgd == null ||
            layoutButtons == null ||
            layoutBu0 == null ||
            layoutBu1 == null ||
            layoutBu2 == null ||
            layoutBu3 == null ||
            layoutBu4 == null ||
            layoutBu5 == null ||
            imgBu0 == null ||
            imgBin == null ||
            imgUpload == null ||
            imgExport == null ||
            imgPrev == null ||
            imgNext == null ||
            spaceC == null ||
            spaceB == null ||
            spaceA == null ||
            spaceD == null ||
            spaceE == null ||
            overlayLayout == null ||
            overlayMessage == null) {
            // Release the pen
            releasePen();
            finish();
        } else {
            imgBack.setImageResource(R.drawable.png_icon_back);
            layoutBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View paramView) {
                    onBackPressed();
                }
            });
            overlayMessage.setTypeface(typeface);
            // In mode 2 spaceC is hidden only here, since updateButtons never touches spaceC in
            // that mode.
            if (app.service.eventListener.recallMode == 2) {
                spaceC.setVisibility(View.GONE);
            }
        }

        updateButtons();

        // dateTimeView and tabRange are optional in this null check, but updateDateTime writes to
        // both whenever a session is loaded.
        dateTimeView = (TextView)findViewById(R.id.tvDateTime);
        if (dateTimeView != null) {
            dateTimeView.setTypeface(typeface);
            dateTimeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View paramView) {
                    // No date display toggle exists; a tap shows the date again.
                    updateDateTime();
                }
            });
        }

        tabRange = (TabView)findViewById(R.id.vTabRange);
        if (tabRange != null) {
            tabRange.setTypeface(typeface);
        }

        updateDateTime();

        // Cleared on the first creation, so a later onCreate using the same retained state sees
        // false.
        if (state.firstLaunch) {
            // Reset flag
            state.firstLaunch = false;
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // After a state restore the pager may already sit on a saved page, so the visible fragment
        // is set up again as onPageSelected would do after a swipe.
        BaseRecallFragment curr = (BaseRecallFragment)pagerAdapter.findFragment(pager.getCurrentItem());
        if (curr != null) {
            curr.setupView();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Decoded only once per retained state, so recreation reuses the bitmaps instead of
        // decoding them again.
        if (state.summaryIcon == null) {
            state.summaryIcon = BitmapFactory.decodeResource(getResources(), R.drawable.png_summury);
            state.strokeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.png_stroke);
            state.balanceIcon = BitmapFactory.decodeResource(getResources(), R.drawable.png_balance);
            state.signalsIcon = BitmapFactory.decodeResource(getResources(), R.drawable.png_signals);
        }

        // Intent extras act as one-shot requests, handled only while the recorder is idle; each is
        // removed before it is acted on so a later onResume does not repeat it.
        if (isIdle()) {
            // Replays a back press, which in the default mode may turn into the save prompt
            // described in onBackPressed.
            if (getIntent().getBooleanExtra("extra_confirm_workout_discard", false)) {
                // Reset intent data
                getIntent().removeExtra("extra_confirm_workout_discard");

                // Call back key handling
                onBackPressed();
            }
            if (getIntent().getBooleanExtra("extra_show_dlg_device_disconnected", false)) {
                // Reset intent data
                getIntent().removeExtra("extra_show_dlg_device_disconnected");

                setDialogId(R.string.ConnectionToDeviceLostParam);
            }
        }
    }

    public boolean isIdle() {
        // Delegates to the session recorder; onBackPressed, onResume and the default branch of
        // updateButtons all branch on it.
        return app.service.eventListener.session.isIdle();
    }

    public void releasePen() {
        // Delegates to the session recorder; every path in this class that finishes the screen on
        // purpose calls this first.
        app.service.eventListener.session.releasePen();
    }

    /**
     * Called from handleEvent, which may run off the UI thread: the comparison and the state
     * update happen on the calling thread, while the button refresh and the lost-connection dialog
     * are posted with runOnUiThread.
     */
    public void checkConnection() {
        boolean newConnectionState = app.service.eventListener.isConnectedToDevice3();

        if (state.connected != newConnectionState) {
            state.connected = newConnectionState;

            // Update the UI on the UI thread
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateButtons();

                    // Inform the user about a lost connection
                    if (!state.connected && !AppUtils.demoMode) {
                        MiscUtils.playDefaultRingtone(activity);
                        ActivityRecall.this.setDialogId(R.string.ConnectionToDeviceLostParam);
                    }
                }
            });
        }
    }

    public void onUpdate() {
        // Refreshes only the visible page; refreshAll is the variant that covers every page and
        // the footer.
        BaseRecallFragment curr = (BaseRecallFragment)pagerAdapter.findFragment(pager.getCurrentItem());
        if (curr != null) {
            curr.refreshData();
        }
    }

    @Override
    protected void restoreDialog() {
        // The device dialog is reopened before the progress dialog so that updateProgressDialog
        // sees a non-null deviceDialog and does not open a progress dialog on top of it.
        super.restoreDialog();

        // Restore the dialogs
        showDeviceDialog();
        updateProgressDialog();
    }

    @Override
    protected void createDialog(int messageResId) {
        // Each case stores its dialog in the inherited dialog field and reports dismissal through
        // onDialogDismissed before doing any follow-up work, so the base class has closed out the
        // dialog first; ids without a case go to the base class.
        switch (messageResId) {
        case R.string.ConfirmDeleteSession: {
            // The label is prepared by confirmDelete; a null or empty label becomes an empty
            // string in the message.
            String name = app.service.eventListener.pairingController.label;
            String formatString = getResources().getString(R.string.ConfirmDeleteSession);

            String formatted = String.format(formatString, TextUtils.isEmpty(name) ? "" : name);

            dialog = new ConfirmDialog(activity, formatted) {
                @Override
                public void onPositive() {
                    super.onPositive();
                    // begin acts on the requestId that confirmDelete stored, then the pen is
                    // released and the screen closes.
                    app.service.eventListener.pairingController.begin();
                    releasePen();
                    ActivityRecall.this.finish();
                }

                @Override
                public void onDismissed() {
                    onDialogDismissed();
                }
            };

            break;
        }
        case R.string.ConnectionToDeviceLostParam:
            dialog = new MessageDialog(activity, AppUtils.DeviceModes.formatDeviceInfo(activity, R.string.ConnectionToDeviceLostParam)) {
                @Override
                public void onDismissed() {
                    onDialogDismissed();
                }
            };
            break;

        case R.string.UploadWorkoutTo:
            // The two upload flags of the loaded session are passed in; the user's choice is only
            // recorded by upload() and acted on in onDismissed, so nothing starts until the dialog
            // is gone.
            dialog = new WorkoutVersionDialog(activity, app.service.eventListener.session.session.uploadedToStrava, app.service.eventListener.session.session.uploadedToTrainingPeaks) {
                // State variables
                private boolean stravaChecked = false;
                private boolean tpChecked = false;
                private boolean submitted = false;

                @Override
                public void upload(boolean strava, boolean tp) {
                    stravaChecked = strava;
                    tpChecked = tp;
                    submitted = true;
                }

                @Override
                public void onDismissed() {
                    onDialogDismissed();

                    // Optionally start sending
                    if (submitted && (stravaChecked || tpChecked) && app.service.eventListener.session.session != null) {
                        ActivityRecall.this.runWithDialog(R.string.BigProgress, new Runnable() {
                            @Override
                            public void run() {
                                // The task is reset and registered before start3, so the run
                                // begins from a clean task.
                                app.service.eventListener.stravaTask.reset();
                                app.service.eventListener.stravaTask.register();

                                // Bit 1 selects the first target and bit 2 the second, each only
                                // when chosen and not yet uploaded; for example both ticked with
                                // uploadedToStrava already true gives 0 | 2 = 2, while mask 3
                                // covers both bits.
                                int filter = (!app.service.eventListener.session.session.uploadedToStrava && stravaChecked ? 1 :
                                              0) |
                                             (!app.service.eventListener.session.session.uploadedToTrainingPeaks && tpChecked ? 2 :
                                              0);
                                int mask = 3;

                                app.service.eventListener.stravaTask.start3(filter, mask);
                            }
                        });
                    }
                }
            };
            break;

        case R.string.MsgStravaUploadSuccess:
            // The box starts unticked when retryRequested is set; ticking stores
            // show_msg_strava_upload as false, which handleEvent reads to skip this dialog on a
            // later success.
            dialog = new CheckBoxDialog(activity, !app.service.eventListener.stravaTask.retryRequested, messageResId) {
                @Override
                public void onCheckedChanged2(boolean checked) {
                    app.service.preferences.putBoolean("show_msg_strava_upload", !checked);
                }

                @Override
                public void onDismissed() {
                    onDialogDismissed();
                    // Closing the dialog marks this upload done and resets the task inside
                    // runWithDialog.
                    ActivityRecall.this.runWithDialog(R.string.BigProgress, new Runnable() {
                        @Override
                        public void run() {
                            app.service.eventListener.stravaTask.bravolixDone = true;
                            app.service.eventListener.stravaTask.resetToDefault();
                        }
                    });
                }
            };
            break;

        case R.string.MsgStravaUploadFailed:
            // The negative label is SKIP outside modes 2 and 3 or when isStravaAvailable holds,
            // CANCEL otherwise; either the negative button or a plain dismiss leaves tryAgain
            // false.
            dialog = new ConfirmDialog(activity, (0), messageResId, (R.string.TRYAGAIN), ((app.service.eventListener.recallMode != 2 && app.service.eventListener.recallMode != 3) || app.service.eventListener.stravaTask.isStravaAvailable() ? R.string.SKIP : R.string.CANCEL)) {
                private boolean tryAgain = false;

                @Override
                public void onPositive() {
                    // The user wants to continue
                    this.tryAgain = true;
                }

                @Override
                public void onNegative() {
                    // Not used
                }

                @Override
                public void onDismissed() {
                    onDialogDismissed();
                    // bravolixDone is cleared before the new attempt so handleEvent, which only
                    // shows the result dialogs while bravolixDone is false, reports the retry's
                    // outcome.
                    if (this.tryAgain) {
                        // Upload to Strava again
                        ActivityRecall.this.runWithDialog(R.string.BigProgress, new Runnable() {
                            @Override
                            public void run() {
                                app.service.eventListener.stravaTask.bravolixDone = false;
                                app.service.eventListener.stravaTask.uploadBravolixNow();
                            }
                        });
                    }
                    else {
                        // Skipping marks this upload done and resets the task so any following
                        // upload can go ahead.
                        app.service.eventListener.stravaTask.bravolixDone = true;

                        // Continue with the next upload
                        ActivityRecall.this.runWithDialog(R.string.BigProgress, new Runnable() {
                            @Override
                            public void run() {
                                app.service.eventListener.stravaTask.resetToDefault();
                            }
                        });
                    }
                }
            };
            break;

        case R.string.MsgStravaConnect:
            dialog = new MessageDialog(activity, messageResId) {
                @Override
                public void onDismissed() {
                    onDialogDismissed();
                    ActivityRecall.this.runWithDialog(R.string.BigProgress, new Runnable() {
                        @Override
                        public void run() {
                            // The task receives the login state at the time of dismissal.
                            app.service.eventListener.stravaTask.startUpload(app.service.isLoggedIn());
                        }
                    });
                }
            };
            break;

        case R.string.MsgTPConnect:
            dialog = new MessageDialog(activity, messageResId) {
                @Override
                public void onDismissed() {
                    onDialogDismissed();
                    ActivityRecall.this.runWithDialog(R.string.BigProgress, new Runnable() {
                        @Override
                        public void run() {
                            // The task receives whether the service has an active session at the
                            // time of dismissal.
                            app.service.eventListener.stravaTask.retryStrava(app.service.hasActiveSession());
                        }
                    });
                }
            };
            break;

        case R.string.MsgTPUploadSuccess:
            // The box starts unticked when stravaRunning is set; ticking stores show_msg_tp_upload
            // as false, which handleEvent reads to finish silently next time.
            dialog = new CheckBoxDialog(activity, !app.service.eventListener.stravaTask.stravaRunning, messageResId) {
                @Override
                public void onCheckedChanged2(boolean checked) {
                    app.service.preferences.putBoolean("show_msg_tp_upload", !checked);
                }

                @Override
                public void onDismissed() {
                    onDialogDismissed();
                    // bravolixRunning is set before cancel; handleEvent's state 8 branch shows
                    // result dialogs only while it is false, so later results stay silent.
                    app.service.eventListener.stravaTask.bravolixRunning = true;

                    // Finish the uploads
                    app.service.eventListener.stravaTask.cancel();
                }
            };
            break;

        case R.string.MsgTPUploadFailed:
            // Same button rule as the other failure dialog, but keyed on isBravolixAvailable.
            dialog = new ConfirmDialog(activity, (0), messageResId, R.string.TRYAGAIN, ((app.service.eventListener.recallMode != 2 &&
                                                                                              app.service.eventListener.recallMode != 3) ||
                                                                                             app.service.eventListener.stravaTask.isBravolixAvailable() ?
                                                                                             R.string.SKIP :
                                                                                             R.string.CANCEL)) {
                private boolean tryAgain = false;

                @Override
                public void onPositive() {
                    // The user wants to continue
                    this.tryAgain = true;
                }

                @Override
                public void onNegative() {
                    // Not used
                }

                @Override
                public void onDismissed() {
                    onDialogDismissed();
                    if (this.tryAgain) {
                        // Upload to TrainingPeaks again
                        ActivityRecall.this.runWithDialog(R.string.BigProgress, new Runnable() {
                            @Override
                            public void run() {
                                // bravolixRunning is cleared before the retry so handleEvent shows
                                // the retry's result dialogs again.
                                app.service.eventListener.stravaTask.bravolixRunning = false;
                                app.service.eventListener.stravaTask.uploadStravaNow();
                            }
                        });
                    }
                    else {
                        // Skipping sets bravolixRunning so later results are not shown, then
                        // cancels the uploads.
                        app.service.eventListener.stravaTask.bravolixRunning = true;

                        // Finish the uploads
                        app.service.eventListener.stravaTask.cancel();
                    }
                }
            };

            break;

        case R.string.MsgStravaTPUploadFailedNoInternet:
            Resources resources = getResources();
            String platformNames = "";
            // The names in the message follow these two checks: both true picks the combined
            // string, one true picks that single name, and neither leaves an empty string in the
            // message.
            boolean stravaSelected = app.service.eventListener.stravaTask.isBravolixAvailable();
            boolean tpSelected = app.service.eventListener.stravaTask.isStravaAvailable();

            // Check which services were selected
            if (stravaSelected && tpSelected) {
                platformNames = resources.getString(R.string.StravaAndTP);
            }
            else if (stravaSelected) {
                platformNames = resources.getString(R.string.Strava);
            }
            else if (tpSelected) {
                platformNames = resources.getString(R.string.TrainingPeaks);
            }

            String msg = String.format(resources.getString(R.string.MsgStravaTPUploadFailedNoInternet), platformNames);

            // Here the negative label depends only on the mode: SKIP outside modes 2 and 3, CANCEL
            // inside them.
            dialog = new ConfirmDialog(activity, "", msg, resources.getString(R.string.TRYAGAIN), resources.getString(
                    app.service.eventListener.recallMode != 2 && app.service.eventListener.recallMode != 3
                    ? R.string.SKIP : R.string.CANCEL)) {
                private boolean tryAgain = false;

                @Override
                public void onPositive() {
                    // The user wants to continue
                    this.tryAgain = true;
                }

                @Override
                public void onNegative() {
                    // Not used
                }

                @Override
                public void onDismissed() {
                    onDialogDismissed();
                    if (this.tryAgain) {
                        // Ask service to try again
                        ActivityRecall.this.runWithDialog(R.string.BigProgress, new Runnable() {
                            @Override
                            public void run() {
                                // A retry restarts the whole task; skipping below sets
                                // bravolixRunning and cancels, as in the other failure dialogs.
                                app.service.eventListener.stravaTask.restart();
                            }
                        });
                    }
                    else {
                        app.service.eventListener.stravaTask.bravolixRunning = true;

                        // Finish the uploads
                        app.service.eventListener.stravaTask.cancel();
                    }
                }
            };

            break;

        case R.string.MsgTPSignInToUpload:
            // SIGNIN leads to the connect screen with request code 10322, which onActivityResult
            // picks up; SKIP or a plain dismiss continues without it.
            dialog = new ConfirmDialog(activity, 0, messageResId, R.string.SIGNIN, R.string.SKIP) {
                private boolean signin = false;

                @Override
                public void onPositive() {
                    // The user wants to sign in
                    this.signin = true;
                }

                @Override
                public void onNegative() {
                    // Not used
                }

                @Override
                public void onDismissed() {
                    onDialogDismissed();
                    if (this.signin) {
                        startActivityForResult(new Intent(ActivityRecall.this.activity, ActivityTPConnect.class),
                                               10322);
                    }
                    else {
                        // The skip path runs on a plain new thread instead of runWithDialog, so no
                        // progress message is shown for it.
                        new Thread() {
                            @Override
                            public void run() {
                                app.service.eventListener.stravaTask.bravolixRunning = false;
                                app.service.eventListener.stravaTask.retryStrava(false);
                            }
                        }.start();
                    }
                }
            };

            break;

        default:
            super.createDialog(messageResId);
            break;
        }
    }

    @Override
    protected GenericDialog transferDialog(Transfer paramTransfer) {
        // Wraps the base dialog: only for the transfer currently held in state, once its request
        // state is past Request.SUCCEEDED and its request is a ConfirmDialogType, dismissing the
        // dialog reopens the progress dialog.
        GenericDialog paramView = super.transferDialog(paramTransfer);

        // Show the progress dialog again once this transfer's dialog is dismissed
        if (state.transfer != null && state.transfer == paramTransfer &&
            state.transfer.request.getState() > Request.SUCCEEDED &&
            state.transfer.request.getClass() == ConfirmDialogType.class &&
            paramView != null) {
            paramView.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    ActivityRecall.this.showProgressDialog(false, false);
                }
            });
        }
        return paramView;
    }

    @Override
    public void handleEvent(IntBitSet events, Object param) {
        // Runs after the base handler. Events are first split by mode: outside modes 2 and 3 it
        // reacts to device, session-stop and send-error events, inside them to user edits and
        // workout navigation; upload progress, save failures and export run in every mode.
        super.handleEvent(events, param);

        if (app.service.eventListener.recallMode != 2 && app.service.eventListener.recallMode != 3) {
            // Connection state of a device changed
            if (events.contains(71) && param != null) {
                BaseDevice device = (BaseDevice) param;
                // The device comparison is made under the listener's monitor, the same lock
                // onBackPressed uses.
                synchronized (app.service.eventListener) {
                    if (device == app.service.eventListener.device) {
                        checkConnection();
                    }
                }
            }

            if (events.contains(63)) {
                // The session is marked pendingSave and the progress dialog opens, with finalSent
                // true only when param is SessionRecorder.stopToken.
                app.service.eventListener.session.pendingSave = true;
                showProgressDialog(param == SessionRecorder.stopToken, false);
            }

            if (events.contains(46)) {
                // Any open dialog is dismissed first; the progress dialog returns once this
                // message closes.
                dismissPendingDialog();
                new MessageDialog(this, R.string.SendSessionOnErrorRspCodeMsg) {
                    @Override
                    public void onDismissed() {
                        ActivityRecall.this.showProgressDialog(false, false);
                    }
                };
            }
        }
        else {
            // Edit the user of the session
            if (events.contains(120) && app.service.eventListener.session.session != null) {
                // Prefilled with the session account's name, or an empty string when the session
                // has no account.
                new StringEditDialog(activity, getResources().getString(R.string.User), "", app.service.eventListener.session.session.account !=
                                                                                          null ? app.service.eventListener.session.session.account.account.name : "") {
                    @Override
                    public void onConfirm(String text) {
                        String name = text.trim();

                        // The in-memory session changes only if the database update succeeds;
                        // without an account, a new AccountStatus is made from the trimmed name.
                        if (SessionDao.updateSessionUser(app.service.dataStore, app.service.eventListener.session.session.rowId, name)) {
                            // Store updated name
                            if (app.service.eventListener.session.session.account != null) {
                                app.service.eventListener.session.session.account.account.name = name;
                            }
                            else {
                                app.service.eventListener.session.session.account = new AccountStatus(new Account2(name, "", (byte) 5));
                            }
                        }
                    }
                };
            }

            if (events.contains(90)) {
                // Passes false so an empty cache does not trigger loadMore from an event.
                selectNext(false);
            }

            // Check if the workout data is there and if it's the same type as before
            if (events.contains(91)) {
                // Binding state 3 either closes the screen with 10503 after a type change or
                // refreshes every page; state 4 shows FailedToReadWorkoutData; any other state is
                // ignored.
                switch (app.service.eventListener.bindingController.state) {
                    case 3:
                        if (state.workoutTypeChanged) {
                            // Signal this to the calling activity
                            ActivityRecall.this.setResult(10503);
                            ActivityRecall.this.finish();
                        }
                        else {
                            refreshAll();
                        }
                        break;
                    case 4:
                        setDialogId(R.string.FailedToReadWorkoutData);
                        break;
                }
            }
        }

        // Upload progress
        if (events.contains(97)) {
            // The upload task's state picks the reaction; the requests started here come back
            // through onActivityResult with codes 10321 and 10322.
            switch (app.service.eventListener.stravaTask.state) {
            case 2:
                // In modes 2 and 3 the connect screen opens at once; in other modes state 2 only
                // dismisses the pending dialog.
                dismissPendingDialog();
                if (app.service.eventListener.recallMode == 2 || app.service.eventListener.recallMode == 3) {
                    Intent intent = new Intent(activity, ActivityStravaConnect.class);
                    startActivityForResult(intent, 10321);
                }
                break;

            case 4: {
                // Decides whether the pending progress dialog is dismissed once the substate has
                // been handled.
                boolean hide = false;

                // Substate 6 marks the upload done and resets on a worker thread; the pending
                // dialog stays while the service still has an active session.
                if (app.service.eventListener.stravaTask.substate == 6) {
                    new Thread() {
                        @Override
                        public void run() {
                            app.service.eventListener.stravaTask.bravolixDone = true;
                            app.service.eventListener.stravaTask.resetToDefault();
                        }
                    }.start();
                    if (!app.service.hasActiveSession()) {
                        hide = true;
                    }
                }
                else if (app.service.isLoggedIn() && !app.service.eventListener.stravaTask.bravolixDone) {
                    switch (app.service.eventListener.stravaTask.substate) {
                        case 3:
                            // With no retry requested and show_msg_strava_upload switched off,
                            // success is finished silently and the inner break skips the dialog;
                            // otherwise MsgStravaUploadSuccess is shown, for example with the
                            // preference still true.
                            if (!app.service.eventListener.stravaTask.retryRequested && !app.service.preferences.getBoolean("show_msg_strava_upload", true)) {
                                new Thread() {
                                    @Override
                                    public void run() {
                                        app.service.eventListener.stravaTask.bravolixDone = true;
                                        app.service.eventListener.stravaTask.resetToDefault();
                                    }
                                }.start();
                                if (!app.service.hasActiveSession()) {
                                    hide = true;
                                }
                                break;
                            }
                            setDialogId(R.string.MsgStravaUploadSuccess);
                            hide = true;
                            break;
                        case 4:
                        case 5:
                            setDialogId(R.string.MsgStravaUploadFailed);
                            hide = true;
                            break;
                        default:
                            hide = true;
                            break;
                    }
                }
                else {
                    // Reached when not logged in or when bravolixDone is already set; only the
                    // pending dialog is dismissed.
                    hide = true;
                }

                if (hide) {
                    dismissPendingDialog();
                }
                break;
            }

            case 6:
                dismissPendingDialog();
                // Modes 2 and 3 go straight to the connect screen; other modes ask first through
                // MsgTPSignInToUpload.
                if (app.service.eventListener.recallMode == 2 || app.service.eventListener.recallMode == 3) {
                    Intent intent = new Intent(activity, ActivityTPConnect.class);
                    startActivityForResult(intent, 10322);
                }
                else {
                    setDialogId(R.string.MsgTPSignInToUpload);
                }
                break;

            case 8:
                dismissPendingDialog();
                // Error code 1 always gives the no-internet dialog; otherwise results are shown
                // only with an active session and bravolixRunning false, and in every other case
                // the uploads are cancelled on a worker thread.
                if (app.service.eventListener.stravaTask.errorCode == 1) {
                    setDialogId(R.string.MsgStravaTPUploadFailedNoInternet);
                }
                else if (app.service.hasActiveSession() && !app.service.eventListener.stravaTask.bravolixRunning) {
                    switch (app.service.eventListener.stravaTask.errorCode) {
                        case 3:
                            // With stravaRunning false and show_msg_tp_upload switched off,
                            // success is finished silently by cancelling the uploads; otherwise
                            // MsgTPUploadSuccess is shown.
                            if (!app.service.eventListener.stravaTask.stravaRunning && !app.service.preferences.getBoolean("show_msg_tp_upload", true)) {
                                new Thread() {
                                    @Override
                                    public void run() {
                                        app.service.eventListener.stravaTask.cancel();
                                    }
                                }.start();
                            }
                            else {
                                setDialogId(R.string.MsgTPUploadSuccess);
                            }
                            break;
                        case 4:
                        case 5:
                            setDialogId(R.string.MsgTPUploadFailed);
                            break;
                        default:
                            break;
                    }
                }
                else {
                    new Thread() {
                        @Override
                        public void run() {
                            app.service.eventListener.stravaTask.cancel();
                        }
                    }.start();
                }
                break;

            case 9:
                dismissPendingDialog();
                updateButtons();
                // Closes the screen only if a save was pending, through finishIfAborted.
                finishIfAborted();
                break;

            default:
                break;
            }
        }

        if (events.contains(56)) {
            dismissPendingDialog();
            updateButtons();

            // Finish when requested
            if (app.service.eventListener.recallMode == 3) {
                // Only mode 3 may finish here; other modes just dismiss the pending dialog and
                // refresh the buttons.
                finishIfAborted();
            }
        }

        if (events.containsAny(57, 62)) {
            dismissPendingDialog();
            setDialogId(R.string.FailedToSaveFile);
        }

        // Check if export is finished
        if (events.contains(58) && param != null) {
            // param must be a Uri here; the read grant flag and EXTRA_STREAM let the app picked in
            // the chooser open the exported file under the app's own MIME type.
            dismissPendingDialog();

            Intent sendIntent = new Intent();

            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            sendIntent.putExtra(Intent.EXTRA_STREAM, (Uri)param);
            sendIntent.setType("application/com.bravolix.hub");
            startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.ShareBravolixFile)));
        }
    }

    @Override
    public void onEvent(IntBitSet events, Object paramObject) {
        super.onEvent(events, paramObject);

        events.contains(45);
    }

    protected void exportWorkout() {
        // The share intent itself is started only by handleEvent once event 58 arrives with a Uri.
        runWithDialog(R.string.BigProgress, new Runnable() {
            @Override
            public void run() {
                app.service.eventListener.session.shareFile();
            }
        });
    }

    /**
     * Requires a loaded session, since it reads its rowId, name and utcTime without a null check.
     */
    protected void confirmDelete() {
        // Prepare deletion
        app.service.eventListener.pairingController.resetState();
        // The rowId stored here is what the ConfirmDeleteSession dialog's begin() works on after
        // the user confirms.
        app.service.eventListener.pairingController.requestId = app.service.eventListener.session.session.rowId;
        String name = TextUtils.isEmpty(app.service.eventListener.session.session.name) ? "" : app.service.eventListener.session.session.name;

        // An unnamed session is labelled with its start as two-digit day and month, four-digit
        // year and 24-hour time with seconds, formatted in the device's default time zone, unlike
        // updateDateTime which uses the session's zone.
        if (TextUtils.isEmpty(name)) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
            SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss");

            name = sdf.format(Long.valueOf(app.service.eventListener.session.session.utcTime)) + " " + sdfTime.format(Long.valueOf(app.service
                                                                                                                                        .eventListener
                                                                                                                                        .session
                                                                                                                                        .session.utcTime));
        }

        app.service.eventListener.pairingController.label = name;
        setDialogId(R.string.ConfirmDeleteSession);
    }

    protected void confirmUpload() {
        // The upload dialog reads the session's two uploaded flags, so it is only offered with a
        // session loaded.
        if (app.service.eventListener.session.session != null) {
            setDialogId(R.string.UploadWorkoutTo);
        }
    }

    /**
     * next() yields null when no cached workout follows; then, if the list end is not reached,
     * more are loaded only when loadMore is true, and at the end the buttons are refreshed so Next
     * reflects the end of the list.
     */
    protected void selectNext(boolean loadMore) {
        Workout workout = app.service.eventListener.deviceListController.next();
        if (workout != null) {
            // Remember a workout type change
            state.workoutTypeChanged = (app.service.eventListener.session.session != null &&
                                        app.service.eventListener.session.session.deviceTypeMode != workout.deviceTypeMode);
            // The binding controller is reset before each new binding so a result from the
            // previous request is not mixed in.
            app.service.eventListener.bindingController.reset();
            // Request workout load
            app.service.eventListener.bindingController.startBinding(workout);
        }
        else if (!app.service.eventListener.deviceListController.endReached) {
            if (loadMore) {
                app.service.eventListener.deviceListController.loadMore();
            }
        }
        else {
            updateButtons();
        }
    }

    protected void selectPrevious() {
        // Unlike selectNext this never loads more; a null result leaves everything unchanged.
        Workout workout = app.service.eventListener.deviceListController.previous();
        if (workout != null) {
            // Remember a workout type change
            state.workoutTypeChanged = (app.service.eventListener.session.session != null &&
                                        app.service.eventListener.session.session.deviceTypeMode != workout.deviceTypeMode);
            app.service.eventListener.bindingController.reset();
            // Request workout load
            app.service.eventListener.bindingController.startBinding(workout);
        }
    }

    /**
     * Does nothing without a loaded session, so tabRange visibility is then also left as it was.
     */
    public void updateDateTime() {
        if (app.service.eventListener.session.session != null) {
            GregorianCalendar date = new GregorianCalendar(app.service.eventListener.session.session.timeZone);
            date.setTimeInMillis(app.service.eventListener.session.session.utcTime);

            // Display date and time on top of the bar
            SimpleDateFormat sdf = new SimpleDateFormat("MMM d%'s' yyyy HH:mm");
            // Both the calendar and the formatter use the session's own time zone, so the date
            // matches where the workout was recorded rather than the device setting.
            sdf.setTimeZone(app.service.eventListener.session.session.timeZone);

            String dateTime = String.format(sdf.format(date.getTime()), MiscUtils.ordinalHtml(date.get(Calendar.DATE)));

            dateTimeView.setText(Html.fromHtml(dateTime));
            tabRange.setVisibility(!pagerAdapter.hasContent(pager.getCurrentItem()) ? View.GONE : View.VISIBLE);
        }
    }

    public void refreshAll() {
        updateDateTime();

        // Update all subscreens
        int pages = pagerAdapter.getCount();
        // Every existing page reloads its data, but only the visible page runs setupView, matching
        // what onPageSelected does after a swipe.
        for (int i = 0; i < pages; ++i) {
            BaseRecallFragment curr = (BaseRecallFragment)pagerAdapter.findFragment(i);
            if (curr != null) {
                curr.refreshData();
                if (i == pager.getCurrentItem()) {
                    curr.setupView();
                }
            }
        }

        updateButtons();
    }

    protected void updateButtons() {
        // With no service nothing changes. Listeners are set again on every call, replacing the
        // previous ones, so the footer always reflects the current mode and session.
        if (app.service != null) {
            layoutBack.setVisibility(View.GONE);
            borderBack.setVisibility(View.GONE);

            layoutButtons.setVisibility(View.VISIBLE);
            footerBgd.setVisibility(View.GONE);

            // Export is wired the same way in every mode; modes only decide whether its slot is
            // visible.
            layoutBu3.setEnabled(true);
            imgExport.setImageResource(R.drawable.png_icon_export);
            layoutBu3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View paramView) {
                    exportWorkout();
                }
            });

            switch (app.service.eventListener.recallMode) {
            case 2: {
                layoutBu0.setVisibility(View.GONE);
                layoutBu3.setVisibility(View.VISIBLE);
                spaceA.setVisibility(View.VISIBLE);

                imgBin.setImageResource(R.drawable.png_icon_bin_d);

                // Upload stays possible while at least one target is not yet done; for example
                // uploadedToStrava true and uploadedToTrainingPeaks false still enables it.
                boolean canUpload = (app.service.eventListener.session.session != null && (!app.service.eventListener.session.session.uploadedToStrava ||
                                                                                               !app.service.eventListener.session.session.uploadedToTrainingPeaks));
                imgUpload.setImageResource(canUpload ? R.drawable.png_icon_upload : R.drawable.png_icon_disabled_upload);
                layoutBu2.setEnabled(canUpload);

                // Previous and next follow the device list controller, and their clicks go to
                // selectPrevious and selectNext(true).
                boolean canPrev = app.service.eventListener.deviceListController.hasPrevious();
                boolean canNext = app.service.eventListener.deviceListController.hasNext();

                layoutBu4.setEnabled(canPrev);
                layoutBu5.setEnabled(canNext);
                imgPrev.setImageResource(canPrev ? R.drawable.png_prev : R.drawable.png_disabled_prev);
                imgNext.setImageResource(canNext ? R.drawable.png_next : R.drawable.png_disabled_next);

                layoutBu1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View paramView) {
                        confirmDelete();
                    }
                });
                layoutBu2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View paramView) {
                        confirmUpload();
                    }
                });
                layoutBu4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View paramView) {
                        selectPrevious();
                    }
                });
                layoutBu5.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View paramView) {
                        selectNext(true);
                    }
                });

                layoutBu4.setVisibility(View.GONE);
                layoutBu5.setVisibility(View.GONE);
                spaceD.setVisibility(View.GONE);
                spaceE.setVisibility(View.GONE);
                break;
            }
            case 3: {
                layoutBu0.setVisibility(View.VISIBLE);
                layoutBu3.setVisibility(View.GONE);
                spaceA.setVisibility(View.GONE);
                spaceC.setVisibility(View.VISIBLE);
                layoutBu2.setVisibility(View.VISIBLE);
                layoutBu4.setVisibility(View.GONE);
                layoutBu5.setVisibility(View.GONE);
                spaceB.setVisibility(View.VISIBLE);
                spaceD.setVisibility(View.GONE);
                spaceE.setVisibility(View.GONE);
                overlayLayout.setVisibility(View.GONE);

                // Check the session state
                boolean canSave = !app.service.eventListener.session.isEnded();
                boolean canUpload = (app.service.eventListener.session.session != null && (!app.service.eventListener.session.session.uploadedToStrava ||
                                                                                               !app.service.eventListener.session.session.uploadedToTrainingPeaks));
                layoutBu0.setEnabled(canSave);
                layoutBu2.setEnabled(canUpload);
                layoutBu1.setEnabled(true);

                imgBu0.setImageResource(canSave ? R.drawable.png_icon_save : R.drawable.png_icon_disabled_save);
                imgUpload.setImageResource(canUpload ? R.drawable.png_icon_upload : R.drawable.png_icon_disabled_upload);
                imgBin.setImageResource(R.drawable.png_icon_bin_d);

                // A listener is attached only while saving is possible.
                if (canSave) {
                    layoutBu0.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            saveWorkout();
                        }
                    });
                }
                layoutBu2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View paramView) {
                        confirmUpload();
                    }
                });
                layoutBu1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View paramView) {
                        // Without a stored session ask the user about the device instead
                        if (app.service.eventListener.session.session != null && app.service.eventListener.session.session.rowId != -1L) {
                            confirmDelete();
                        }
                        else {
                            handleDeviceRequest(true);
                        }
                    }
                });

                break;
            }
            default:
                layoutBu3.setVisibility(View.VISIBLE);
                spaceA.setVisibility(View.VISIBLE);

                // When not idle the whole button row is replaced by the footer background.
                if (isIdle()) {
                    spaceC.setVisibility(View.VISIBLE);
                    layoutBu2.setVisibility(View.GONE);
                    layoutBu4.setVisibility(View.GONE);
                    layoutBu5.setVisibility(View.GONE);
                    spaceB.setVisibility(View.GONE);
                    spaceD.setVisibility(View.GONE);
                    spaceE.setVisibility(View.GONE);
                    overlayLayout.setVisibility(View.GONE);

                    // An imported or saving session gets save plus the device dialog; an ended one
                    // gets play, with the bin disabled as a stop icon.
                    if (app.service.eventListener.session.isImported() || app.service.eventListener.session.isSaving()) {
                        layoutBu0.setEnabled(true);
                        layoutBu1.setEnabled(true);

                        imgBu0.setImageResource(R.drawable.png_icon_save);
                        imgBin.setImageResource(R.drawable.png_icon_bin_d);

                        layoutBu0.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                saveWorkout();
                            }
                        });

                        layoutBu1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View paramView) {
                                handleDeviceRequest(true);
                            }
                        });
                    }
                    else if (app.service.eventListener.session.isEnded()) {
                        layoutBu0.setEnabled(true);
                        layoutBu1.setEnabled(false);

                        // The connection icon replaces play when not in demo mode and no device is
                        // connected; either way the tap calls finishWithResult, which picks the
                        // result code.
                        imgBu0.setImageResource((!AppUtils.demoMode && !app.service.eventListener.isConnectedToDevice3()) ? R.drawable.png_icon_connection : R.drawable.png_icon_play);
                        imgBin.setImageResource(R.drawable.png_icon_disabled_stop);

                        layoutBu0.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View paramView) {
                                finishWithResult();
                            }
                        });
                    }
                }
                else {
                    layoutButtons.setVisibility(View.GONE);
                    footerBgd.setVisibility(View.VISIBLE);
                    overlayLayout.setVisibility(View.GONE);
                }
                break;
            }
        }
    }

    protected void saveWorkout() {
        Runnable runnable;
        ActionRunnableCheck check;

        // Only modes 1 and 3 can save; any other mode returns without doing anything.
        switch (app.service.eventListener.recallMode) {
            case 1:
                // Make sure we are really at the end of the recording
                app.service.eventListener.session.stopped = true;
                app.service.eventListener.session.clock.pause();

                if (app.service.eventListener.session.session == null) {
                    return;
                }

                runnable = new Runnable() {
                    @Override
                    public void run() {
                        // An imported session is aborted; a recorded one is finished with
                        // nextAction 3.
                        if (app.service.eventListener.session.isImported()) {
                            app.service.eventListener.session.abortSession();
                        }
                        else {
                            app.service.eventListener.session.nextAction = 3;
                            app.service.eventListener.session.finishSession(false);
                        }
                    }
                };
                check = new ActionRunnableCheck() {
                    @Override
                    public boolean canRun() {
                        // Runs if logged in, if the service has an active session, or if the
                        // current split holds more than 100 items; for example 50 items with
                        // neither flag set gives false.
                        return app.service.isLoggedIn() || app.service.hasActiveSession() || app.service.eventListener.session.session.currentSplit != null &&
                                                                                              app.service.eventListener.session.session.currentSplit.items.size() > 100;
                    }
                };
                break;
            case 3:
                // Only imported sessions are saved in mode 3, and the check relies solely on the
                // current split holding more than 100 items.
                if (!app.service.eventListener.session.isImported()) {
                    return;
                }
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        app.service.eventListener.session.saveSession();
                    }
                };
                check = new ActionRunnableCheck() {
                    @Override
                    public boolean canRun() {
                        return app.service.eventListener.session.session.currentSplit != null &&
                               app.service.eventListener.session.session.currentSplit.items.size() > 100;
                    }
                };
                break;
            default:
                return;
        }

        runWithDialog(R.string.BigProgress, runnable, check);
    }

    protected void finishWithResult() {
        // Disconnect
        releasePen();

        // Result 10 in demo mode or with a device connected, otherwise 12.
        setResult(AppUtils.demoMode || app.service.eventListener.isConnectedToDevice3() ? 10 : 12);
        finish();
    }

    protected void finishCancelled() {
        // Disconnect
        releasePen();

        // Result 11, the same value onBackPressed sets in the default mode.
        setResult(11);
        finish();
    }

    /**
     * Ignored while the device dialog is open; every call in this class passes true, which sets
     * endSent and opens the dialog, while false would close the screen as cancelled.
     */
    protected void handleDeviceRequest(boolean reportProgress) {
        // Only when the dialog is not already shown
        if (deviceDialog == null) {
            if (reportProgress) {
                app.service.eventListener.session.endSent = true;

                state.deviceDialogRequested = true;
                showDeviceDialog();
            }
            else {
                finishCancelled();
            }
        }
    }

    protected void showDeviceDialog() {
        // Check if the dialog shall be shown or cleared
        if (state.deviceDialogRequested) {
            deviceDialog = new RecallDeviceDialog(activity, false) {
                @Override
                public void onKeep() {
                    // Keep clears pendingSave so the screen stays; discard closes it as cancelled.
                    app.service.eventListener.session.pendingSave = false;
                }

                @Override
                public void onDiscard() {
                    finishCancelled();
                }

                @Override
                public void onDismissed() {
                    ActivityRecall.this.state.deviceDialogRequested = false;
                    deviceDialog = null;
                }
            };
        }
        else {
            if (deviceDialog != null) {
                deviceDialog.dismiss();
            }
        }
    }

    protected void updateProgressDialog() {
        // initialSent is set by showProgressDialog, so true means a progress dialog was asked for
        // earlier and must be rebuilt from the stored finalSent and startSent.
        if (app.service.eventListener.session.initialSent) {
            if (progressDialog == null && deviceDialog == null) {
                // Read before showProgressDialog because that call resets endSent to false; if it
                // was true, the discard is replayed on the new dialog.
                boolean endSent = app.service.eventListener.session.endSent;

                showProgressDialog(app.service.eventListener.session.finalSent, app.service.eventListener.session.startSent);
                if (endSent && progressDialog != null) {
                    progressDialog.onDiscard();
                }
            }
        }
        else {
            // Without a recorded request both dialogs are closed.
            if (deviceDialog != null) {
                deviceDialog.dismiss();
            }
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    protected void showProgressDialog(final boolean finalSent, boolean start) {
        // Remember the dialog state so it can be restored
        app.service.eventListener.session.initialSent = true;
        app.service.eventListener.session.finalSent = finalSent;
        app.service.eventListener.session.startSent = start;

        app.service.eventListener.session.endSent = false;

        // Check if no dialog is shown yet
        if (progressDialog == null && deviceDialog == null) {
            // Retry is offered only with a loaded, non-empty session.
            final boolean retry = (app.service.eventListener.session.session != null && !app.service.eventListener.session.session.isEmpty());

            progressDialog = new RecallProgressDialog(activity, finalSent, retry) {
                @Override
                public void onSave() {
                    // Save follows the same per-mode rules as saveWorkout, but dismisses the
                    // progress dialog first; mode 2 does nothing.
                    switch (app.service.eventListener.recallMode) {
                        case 2:
                            break;
                        case 3:
                            if (app.service.eventListener.session.isImported()) {
                                // Close progress dialog
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                ActivityRecall.this.runWithDialog(R.string.BigProgress, new Runnable() {
                                    @Override
                                    public void run() {
                                        app.service.eventListener.session.saveSession();
                                    }
                                }, new ActionRunnableCheck() {
                                    @Override
                                    public boolean canRun() {
                                        return app.service.eventListener.session.session.currentSplit != null &&
                                               app.service.eventListener.session.session.currentSplit.items.size() > 100;
                                    }
                                });
                            }
                            break;
                        default:
                            // Make sure we are really at the end of the recording
                            app.service.eventListener.session.stopped = true;
                            app.service.eventListener.session.clock.pause();

                            if (app.service.eventListener.session.session != null) {
                                // Close progress dialog
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                ActivityRecall.this.runWithDialog(R.string.BigProgress, new Runnable() {
                                    @Override
                                    public void run() {
                                        if (app.service.eventListener.session.isImported()) {
                                            app.service.eventListener.session.abortSession();
                                        }
                                        else {
                                            app.service.eventListener.session.nextAction = 3;
                                            app.service.eventListener.session.finishSession(false);
                                        }
                                    }
                                });
                            }
                            break;
                    }
                }

                @Override
                public void onDiscard() {
                    // With pendingSave set the session is cleared, otherwise the screen closes as
                    // cancelled; finishIfAborted then closes the screen if pendingSave is still
                    // set.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    if (app.service.eventListener.session.pendingSave) {
                        app.service.eventListener.session.clearSession();
                    }
                    else {
                        // Finish activity with cancelled state
                        finishCancelled();
                    }
                    finishIfAborted();
                }

                @Override
                public void onCancelled() {
                    app.service.eventListener.session.pendingSave = false;
                }

                @Override
                public void onDismissed() {
                    // Live flags are cleared on dismiss and the field reset so the next
                    // showProgressDialog can open a new dialog.
                    app.service.eventListener.session.clearLiveFlags();
                    // No progress dialog
                    progressDialog = null;
                }
            };
        }
    }

    public void finishIfAborted() {
        // One-shot: the flag is cleared before finishing, so a later event does not try to finish
        // again.
        if (app.service.eventListener.session.pendingSave) {
            app.service.eventListener.session.pendingSave = false;

            // Disconnect the device
            releasePen();
            finish();
        }
    }

    public void onReady() {
    }

    /**
     * The values picked in the record dialog go to the page that opened it: the summary page
     * stores and shows them, the strokes page draws them.
     */
    @Override
    public void onRecordSelected() {
        // Only the visible page reacts: a ParamSelectFragment refreshes, any other fragment
        // releases its data.
        BaseRecallFragment curr = (BaseRecallFragment)pagerAdapter.findFragment(pager.getCurrentItem());
        if (curr instanceof ParamSelectFragment) {
            ((ParamSelectFragment)curr).refresh();
        }
        else if (curr != null) {
            curr.releaseData();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is ignored; only the request code decides what follows.
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 10321:
                // Outside modes 2 and 3, or when not logged in, the upload continues at once;
                // otherwise MsgStravaConnect is shown and its dismissal makes the same startUpload
                // call.
                if ((app.service.eventListener.recallMode != 2 && app.service.eventListener.recallMode != 3) ||
                    !app.service.isLoggedIn()) {
                    // Continue the Strava upload right away
                    runWithDialog(R.string.BigProgress, new Runnable() {
                        @Override
                        public void run() {
                            app.service.eventListener.stravaTask.startUpload(app.service.isLoggedIn());
                        }
                    });
                }
                else {
                    setDialogId(R.string.MsgStravaConnect);
                }
                break;

            case 10322:
                // Same pattern keyed on hasActiveSession: continue now, or show MsgTPConnect whose
                // dismissal makes the same retryStrava call.
                if ((app.service.eventListener.recallMode != 2 && app.service.eventListener.recallMode != 3) ||
                    !app.service.hasActiveSession()) {
                    // Continue the TrainingPeaks upload right away
                    runWithDialog(R.string.BigProgress, new Runnable() {
                        @Override
                        public void run() {
                            app.service.eventListener.stravaTask.retryStrava(app.service.hasActiveSession());
                        }
                    });
                }
                else {
                    setDialogId(R.string.MsgTPConnect);
                }
                break;

            default:
                break;
        }
    }
}
