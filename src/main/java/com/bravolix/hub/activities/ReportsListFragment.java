/*
 * Lists stored workouts, taken from activity.reportsState.sessions, in a ListView with an extra
 * placeholder row for loading or for an empty list. Scrolling to the last row asks the device list
 * controller to load more, tapping a workout starts the binding controller on it, and tapping a
 * row's action area begins a delete confirmation through the pairing controller. Events from those
 * controllers come back through onEvent, which refreshes the list, opens the recall screen or
 * shows a failure dialog.
 */
package com.bravolix.hub.activities;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravolix.hub.R;
import com.bravolix.hub.adapters.TouchSelectAdapter;
import com.bravolix.hub.app.AppUtils;
import com.bravolix.hub.app.stroke.Workout;
import com.bravolix.hub.util.IntBitSet;

import java.text.SimpleDateFormat;

public class ReportsListFragment extends BaseFragment {

    public static BaseFragment newInstance() {
        return new ReportsListFragment();
    }

    /* Confirm workout delete */
    public void confirmDeleteSession(long rowId, String name) {
        // The controller is reset before the row id and label are stored, and the dialog is
        // requested last, once those values are in place.
        activity.app.service.eventListener.pairingController.resetState();
        activity.app.service.eventListener.pairingController.requestId = rowId;
        activity.app.service.eventListener.pairingController.label = name;
        activity.setDialogId(R.string.ConfirmDeleteSession);
    }

    /* Session list adapter */
    public class SessionListAdapter extends TouchSelectAdapter {

        /**
         * The pattern gives day.month.year and 24-hour time; SimpleDateFormat formats in the
         * device's default time zone.
         */
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

        @Override
        public void handleScroll(AbsListView view, int firstVisibleItem,
                                int visibleItemCount, int totalItemCount) {
                // Loads more when the last visible row is the last row, that is firstVisibleItem +
                // visibleItemCount == totalItemCount: first 10 with 5 visible of 15 triggers it.
                // The load is skipped while the controller's state is 2 or endReached is set.
                super.handleScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);

                /* Trigger auto-load if scrolled to the bottom of the List */
                if (activity.app.service.eventListener.deviceListController.state != 2 && !activity.app.service.eventListener.deviceListController.endReached &&
                        firstVisibleItem + visibleItemCount == totalItemCount) {
                    activity.app.service.eventListener.deviceListController.load();
                }
        }

        @Override
        public int getCount() {
            // An empty list gives one row (the placeholder); otherwise one row per workout plus a
            // trailing placeholder while sessionsActive. So 0 workouts gives 1, 12 active gives
            // 13, and 12 inactive gives 12.
            int size = activity.reportsState.sessions.size();
            return size == 0 ? 1 : size + (activity.reportsState.sessionsActive ? 1 : 0);
        }

        @Override
        public Object getItem(int position) {
            // Placeholder positions return null here and id 0 below, so callers must not treat
            // them as workouts.
            return position < activity.reportsState.sessions.size() ?
                    activity.reportsState.sessions.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position < activity.reportsState.sessions.size() ?
                    activity.reportsState.sessions.get(position).rowId : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater li = LayoutInflater.from(parent.getContext());

            // convertView is not reused: each call inflates a new row of the type the position
            // needs.
            if (position >= activity.reportsState.sessions.size()) {
                /* loading... */
                convertView = li.inflate(R.layout.list_item_recent_session_loading, null);
                LinearLayout lyItem = (LinearLayout) convertView.findViewById(R.id.lyItem);
                TextView tvLabel = (TextView) convertView.findViewById(R.id.tvLabel);
                ProgressBar pbProgress = (ProgressBar) convertView.findViewById(R.id.pbProgress);
                if (lyItem != null && tvLabel != null && pbProgress != null) {
                    // The placeholder alternates its background by position parity and is shown
                    // disabled.
                    @SuppressWarnings("deprecation") Drawable drawable =
                            getResources().getDrawable(position % 2 == 0 ?
                                    R.drawable.selector_listview_alt_0 :
                                    R.drawable.selector_listview_alt_1);
                    lyItem.setBackground(drawable);
                    lyItem.setEnabled(false);
                    tvLabel.setTypeface(activity.typeface, Typeface.ITALIC);
                    tvLabel.setEnabled(false);
                    int visibility = View.VISIBLE;
                    // With no workouts and sessionsActive false the row reads ZeroWorkouts and the
                    // spinner is hidden; otherwise it reads Loading and the spinner is tinted.
                    if (activity.reportsState.sessions.size() == 0 &&
                            !activity.reportsState.sessionsActive) {
                        tvLabel.setText(R.string.ZeroWorkouts);
                        visibility = View.GONE;
                    }
                    else {
                        tvLabel.setText(R.string.Loading);
                        pbProgress.getIndeterminateDrawable().setColorFilter(
                                getResources().getColor(R.color.weba_prog_bar),
                                PorterDuff.Mode.SRC_IN);
                    }
                    pbProgress.setVisibility(visibility);
                }
                // A null tag marks the placeholder; workout rows carry their Workout as tag.
                convertView.setTag(null);
            } else {
                /* workout */
                convertView = li.inflate(R.layout.list_item_recent_session_local, null);
                final Workout workout = activity.reportsState.sessions.get(position);
                // The selected position from TouchSelectAdapter gets its own color, overriding the
                // alternating row colors.
                int color = activity.getResources().getColor(
                        position == selectedPosition ? R.color.weba_gray_ll :
                                position % 2 == 0 ? R.color.weba_gray_dt_l1 : R.color.weba_gray_dt_l2);
                LinearLayout lyItem = (LinearLayout) convertView.findViewById(R.id.lyItem);
                if (lyItem != null) lyItem.setBackground(new ColorDrawable(color));

                TextView tvNumber = (TextView) convertView.findViewById(R.id.tvNumber);
                if (tvNumber != null) {
                    tvNumber.setTypeface(activity.typeface);
                    // Numbering is 1-based: position 0 shows "1".
                    tvNumber.setText(String.valueOf(position + 1));
                }
                // Final because the delete listener below passes this string as the confirmation
                // label.
                final String dateString = dateFormat.format(workout.utcTime);
                TextView tvDateTime = (TextView) convertView.findViewById(R.id.tvDateTime);
                if (tvDateTime != null) {
                    tvDateTime.setTypeface(activity.typeface);
                    tvDateTime.setText(dateString);
                }
                TextView tvUser = (TextView) convertView.findViewById(R.id.tvUser);
                if (tvUser != null) {
                    tvUser.setTypeface(activity.typeface);
                    tvUser.setText(workout.account.account.name);
                }
                TextView tvDevType = (TextView) convertView.findViewById(R.id.tvDevType);
                if (tvDevType != null) {
                    tvDevType.setTypeface(activity.typeface);
                    tvDevType.setText(getResources().getString(
                            AppUtils.DeviceModes.getDeviceNameResId(workout.deviceTypeMode)));
                }
                LinearLayout lyActions = (LinearLayout) convertView.findViewById(R.id.lyActions);
                // The delete path takes this workout's row id and formatted date, not the list
                // position.
                lyActions.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmDeleteSession(workout.rowId, dateString);
                    }
                });
                convertView.setTag(workout);
            }
            return convertView;
        }
    }

    // ========================================================
    // EVENTS / INIT
    // ========================================================

    @Override
    public void onEvent(IntBitSet events, Object source) {
        super.onEvent(events, source);

        // Either event 89 or 90 reloads the session list.
        if (events.containsAny(89, 90))
            activity.refreshSessions();

        /* open selected workout */
        if (events.contains(91)) {
            // Binding state 3 sets recallMode to 2 and opens ActivityRecall, where request code
            // 10317 identifies it in the activity's result callback. State 4 shows the
            // read-failure dialog, and other states do nothing.
            switch (activity.app.service.eventListener.bindingController.state) {
                case 3:
                    activity.app.service.eventListener.recallMode = 2;
                    activity.startActivityForResult(
                            new Intent(activity, ActivityRecall.class),
                            10317);
                    break;
                case 4:
                    activity.setDialogId(R.string.FailedToReadWorkoutData);
                    break;
                default:
                    break;
            }
        }

        /* delete */
        if (events.contains(92)) {
            // Only delete stage 4 gets a reaction here, the delete-failure dialog.
            switch (activity.app.service.eventListener.pairingController.stage) {
                case 4:
                    activity.setDialogId(R.string.FailedToDeleteWorkoutData);
                    break;
                default:
                    break;
            }
        }
    }

    /* restore the sub-screen index */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The pager page is read from one of two preference keys, picked by
        // reportsState.showReports; it stays 0 when the service is null or the key is missing.
        int index = 0;
        if (activity.app.service != null)
            index = activity.app.service.preferences.getInt(
                    activity.reportsState.showReports ? "reports_subscreen_index" : "workouts_subscreen_index", 0);
        activity.pager.setCurrentItem(index);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View contentView = inflater.inflate(R.layout.fragment_reports_list,
                container, false);

        /* header */
        LinearLayout lyHeader = (LinearLayout) contentView.findViewById(R.id.iHeader);
        // The header reuses the row layout's views; its layout height is copied onto lyHeight,
        // whose top margin also grows by 2 pixels.
        ViewGroup.LayoutParams paramsHeader = lyHeader.getLayoutParams();
        int height = paramsHeader.height;

        LinearLayout lyHeight = (LinearLayout) contentView.findViewById(R.id.lyHeight);
        if (lyHeight != null) {
            LinearLayout.LayoutParams params1 =
                    (LinearLayout.LayoutParams) lyHeight.getLayoutParams();
            params1.setMargins(params1.leftMargin, params1.topMargin + 2,
                    params1.rightMargin, params1.bottomMargin);
            lyHeight.getLayoutParams().height = height;
        }

        // Header cells hold column captions instead of workout data, and the action column is
        // hidden below.
        TextView tvNumber = (TextView) contentView.findViewById(R.id.tvNumber);
        if (tvNumber != null) {
            tvNumber.setTypeface(activity.typeface);
            tvNumber.setText("#");
            tvNumber.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        }
        TextView tvDateTime = (TextView) contentView.findViewById(R.id.tvDateTime);
        if (tvDateTime != null) {
            tvDateTime.setTypeface(activity.typeface);
            tvDateTime.setText(R.string.DATENTIME);
            tvDateTime.setGravity(Gravity.CENTER);
        }
        TextView tvUser = (TextView) contentView.findViewById(R.id.tvUser);
        if (tvUser != null) {
            tvUser.setTypeface(activity.typeface);
            tvUser.setText(R.string.USER);
            tvUser.setGravity(Gravity.CENTER);
        }
        TextView tvDevType = (TextView) contentView.findViewById(R.id.tvDevType);
        if (tvDevType != null) {
            tvDevType.setTypeface(activity.typeface);
            tvDevType.setText(R.string.DEVICE);
            tvDevType.setGravity(Gravity.CENTER);
        }
        LinearLayout lyActions = (LinearLayout) contentView.findViewById(R.id.lyActions);
        if (lyActions != null) {
            lyActions.setVisibility(View.GONE);
        }

        /* list view */
        ListView lvSessions = (ListView) contentView.findViewById(R.id.lvSessions);
        if (lvSessions != null) {

            /* adapter */
            activity.listAdapter = new SessionListAdapter();
            lvSessions.setAdapter(activity.listAdapter);
            lvSessions.setOnTouchListener(activity.listAdapter.touchListener);
            lvSessions.setOnScrollListener(activity.listAdapter.scrollListener);

            activity.listAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Clicks on a placeholder row (at or past the loaded workouts) are ignored. The
                    // index is recorded before sessionList is reset and asked to
                    // load the chosen workout.
                    if (position < activity.reportsState.sessions.size()) {
                        activity.app.service.eventListener.deviceListController.position = position;
                        activity.app.service.eventListener.bindingController.reset();
                        activity.app.service.eventListener.bindingController.startBinding(activity.reportsState.sessions.get(position));}
                    }
            });
        }

        onDetachActivity();
        // The list is refreshed each time this view is created, after the adapter is installed.
        activity.refreshSessions();
        return contentView;
    }
}
