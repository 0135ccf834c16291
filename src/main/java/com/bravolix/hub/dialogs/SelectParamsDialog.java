/*
 * Lets the user pick up to maxCount parameters from a RecordSource shown as a grid, where each tap
 * toggles an item. Taps edit workingParams, a copy of the caller's list, and the adapter redraws
 * each cell from that copy to show its selection state. The OK button is enabled only while the
 * copy is non-empty. The caller's own list object changes only in onConfirm, which overwrites it
 * with the copy, so any other exit keeps the original selection.
 */
package com.bravolix.hub.dialogs;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravolix.hub.R;
import com.bravolix.hub.WebaApp;
import com.bravolix.hub.adapters.TouchSelectAdapter;
import com.bravolix.hub.dialog.NavigationDialog;
import com.bravolix.hub.i.slots.Item;
import com.bravolix.hub.i.slots.RecordSource;

import java.util.ArrayList;

public class SelectParamsDialog extends NavigationDialog {

    /**
     * This list belongs to the caller and is refilled in place, so the caller reads the result
     * from the same object it passed in.
     */
    ArrayList<Integer> selectedParams;
    /**
     * This is the edit copy; it holds parameter ids (Item.typeCode) in the order they were picked.
     */
    ArrayList<Integer> workingParams;
    /**
     * This caps the number of picks; once the cap is reached, a new pick replaces the last one
     * instead of being added.
     */
    int maxCount;

    public SelectParamsDialog(Context context, WebaApp webaApp, RecordSource params, ArrayList<Integer> selectedParams, int maxCount) {

        super(context, R.style.DialogThemeBgd);

        setContentView(R.layout.dialog_select_params);

        showBackButton = false;
        showDoneButton = true;
        initViews();

        this.selectedParams = selectedParams;
        this.maxCount = maxCount;

        // Create backup to list
        workingParams = new ArrayList<>(this.selectedParams);

        Window window = getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Header
        TextView tvTitle = findViewById(R.id.tvTitle);
        if (tvTitle != null) {
            tvTitle.setTypeface(typeface);
            // The tables are compared by reference, so the title shows only when params is one of
            // those two shared tables.
            if (params != com.bravolix.hub.i.slots.ItemTables.controlSlots && params != com.bravolix.hub.i.slots.ItemTables.itemList) {
                tvTitle.setVisibility(View.GONE);
            } else {
                tvTitle.setText(R.string.STROKEVALUES);
                tvTitle.setVisibility(View.VISIBLE);
            }
        }

        // Sub title
        TextView tvMessage = findViewById(R.id.tvMessage);
        if (tvMessage != null)
            tvMessage.setTypeface(typeface);

        // List
        GridView lv = findViewById(R.id.gvParams);
        if (lv != null) {
            SelectParamsAdapter adapter = new SelectParamsAdapter(params);
            lv.setAdapter(adapter);
            lv.setOnTouchListener(adapter.touchListener);
            lv.setOnScrollListener(adapter.scrollListener);
            // Scroll down and back by one pixel
            lv.scrollBy(0, 1);
            // The two scrolls cancel each other out, so the grid ends at its starting position.
            lv.scrollBy(0, -1);
        }

        show();
    }

    @Override
    public void onConfirm() {

        // Elements are copied one by one into the existing list rather than assigning a new list,
        // which keeps the caller's reference valid and keeps the order of picks.
        int c = workingParams.size();

        selectedParams.clear();
        selectedParams.ensureCapacity(c);

        for (int i = 0; i < c; ++i)
            selectedParams.add(workingParams.get(i));
    }

    public class SelectParamsAdapter extends TouchSelectAdapter {

        RecordSource params;

        public SelectParamsAdapter(RecordSource params) {
            super();
            this.params = params;
        }

        protected View bindItemView(int pos, int id, String title, String track, int param, View view) {

            // Check if param is selected
            boolean isSelected = false;

            // This is a linear search by id, and the Integer is unboxed for the comparison.
            for (int i = 0, c = workingParams.size(); i < c; ++i) {
                if (workingParams.get(i) == id) {
                    isSelected = true;
                    break;
                }
            }

            // Set enabled state on list item
            view.setEnabled(isEnabled(pos));

            // Set title
            TextView tvTitle = view.findViewById(R.id.tvLabel);
            if (tvTitle != null) {
                tvTitle.setTypeface(typeface);
                tvTitle.setText(title);
            }

            // Set details
            TextView tvTrack = view.findViewById(R.id.tvDetails);
            if (tvTrack != null) {
                tvTrack.setTypeface(typeface);
                tvTrack.setText(track);
            }

            // Set icon
            ImageView iv = view.findViewById(R.id.ivImage);
            if (iv != null) {

                // The eleven signal icons cycle by position: pos 13 gives 13 % 11 = 2, which
                // selects png_signal2. Since pos is not negative, the default case is never
                // reached.
                int imgId = pos % 11;

                switch (imgId) {
                    case 0: imgId = R.drawable.png_signal0; break;
                    case 1: imgId = R.drawable.png_signal1; break;
                    case 2: imgId = R.drawable.png_signal2; break;
                    case 3: imgId = R.drawable.png_signal3; break;
                    case 4: imgId = R.drawable.png_signal4; break;
                    case 5: imgId = R.drawable.png_signal5; break;
                    case 6: imgId = R.drawable.png_signal6; break;
                    case 7: imgId = R.drawable.png_signal7; break;
                    case 8: imgId = R.drawable.png_signal8; break;
                    case 9: imgId = R.drawable.png_signal9; break;
                    case 10: imgId = R.drawable.png_signal10; break;
                    default: break;
                }

                Drawable d = getContext().getDrawable(imgId);

                // mutate() gives this drawable its own state, so the colour filter does not tint
                // other users of the same resource.
                d.mutate();
                // param carries Item.sortIndex from getView and is used here as the tint colour.
                d.setColorFilter(param, PorterDuff.Mode.SRC_IN);

                iv.setImageDrawable(d);
            }

            // Set background color based on selection
            RelativeLayout lyItem = view.findViewById(R.id.lyItem);
            if (lyItem != null) {
                lyItem.setBackgroundColor(getContext().getResources().getColor(
                        ((pos != selectedPosition) && !isSelected) ? R.color.weba_gray_dt : R.color.weba_gray_ll));
                lyItem.setTag(id);
            }

            view.setTag(id);

            return view;
        }

        @Override
        public void performItemClick(View view, int position) {

            // The item's typeCode serves as its id in workingParams.
            long id = getItemId(position);

            boolean do_add = true;

            // A tap on an id already in the list removes its first occurrence and skips the add
            // below.
            for (int i = 0, c = workingParams.size(); i < c; ++i) {
                if (workingParams.get(i) == id) {
                    workingParams.remove(i);
                    do_add = false;
                    break;
                }
            }

            if (do_add) {

                int count = workingParams.size();

                // Below the cap the id is appended; at the cap it overwrites the last pick. For
                // example, maxCount 3 with [5, 7, 9] and a tap on 4 gives [5, 7, 4]. With maxCount
                // 0 and an empty list, nothing is added.
                if (count < maxCount)
                    workingParams.add((int)id);
                else if (count > 0)
                    workingParams.set(count - 1, (int)id);
            }

            // Notify
            notifyDataSetChanged();

            // Enable/disable the OK button
            LinearLayout lyButton0 = findViewById(R.id.lyBu0);
            TextView tvButton0 = findViewById(R.id.tvBu0);
            ImageView ivButton0 = findViewById(R.id.ivBu0);

            if (lyButton0 != null && tvButton0 != null && ivButton0 != null) {
                // OK is disabled and shows png_ok_disabled while workingParams is empty.
                boolean enabled = workingParams.size() > 0;
                lyButton0.setEnabled(enabled);
                tvButton0.setEnabled(enabled);
                ivButton0.setImageResource(enabled ? R.drawable.png_ok : R.drawable.png_ok_disabled);
            }

            // The base adapter's handling runs only after workingParams and the OK button have
            // been updated.
            super.performItemClick(view, position);
        }

        @Override
        public int getCount() {
            return params.size();
        }

        @Override
        public Object getItem(int position) {
            return params.get(position);
        }

        @Override
        public long getItemId(int position) {
            return params.get(position).typeCode;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Get item
            Item p = params.get(position);

            // Default
            View view = convertView;

            // Inflate view
            if (view == null) {
                // A view is inflated only when no recycled view is offered; a recycled convertView
                // is rebound in place.
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                view = inflater.inflate(R.layout.list_item_param, null);
            }

            // The details text is the description wrapped in brackets, so a description "abc" is
            // shown as "[abc]".
            return bindItemView(position, p.typeCode, p.label, "[" + p.description + "]", p.sortIndex, view);
        }
    }
}
