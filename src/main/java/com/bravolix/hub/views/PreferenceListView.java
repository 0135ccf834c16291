/*
 * Shows a titled preference row holding a ListView sized so every row shows at once. An adapter
 * can be given before the view exists: setPendingAdapter stores it, and bindViews applies it when
 * onCreateView inflates the layout. setAdapter attaches the adapter and adds the touch and scroll
 * listeners that a TouchSelectAdapter carries. It then recomputes the list height with
 * resetTypeface.
 */
package com.bravolix.hub.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bravolix.hub.R;
import com.bravolix.hub.adapters.TouchSelectAdapter;

@SuppressWarnings("unused")
public class PreferenceListView extends TypefacePreference {

  /**
   * Set by bindViews; setAdapter and resetTypeface need it to be non-null.
   */
  protected ListView listView;
  protected ListAdapter pendingAdapter;

  public PreferenceListView(Context context) {
    this(context, null);
  }

  public PreferenceListView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public PreferenceListView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  // Sizes the list so that all rows are shown without scrolling
  public void resetTypeface() {

    ListAdapter listAdapter = listView.getAdapter();
    if (listAdapter != null) {

      int totalHeight = 0;
      int ln = listAdapter.getCount();
      for (int i = 0; i < ln; i++) {

        View listItem = listAdapter.getView(i, null, listView);
        // Zero specs are UNSPECIFIED in both directions, so each row reports its natural height.
        listItem.measure(0, 0);
        totalHeight += listItem.getMeasuredHeight();
      }

      ViewGroup.LayoutParams params = listView.getLayoutParams();
      // The height is the rows plus one divider between each pair: three 48px rows with a 2px
      // divider give 144 + 2 × 2 = 148px.
      params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
      listView.setLayoutParams(params);
      listView.requestLayout();
    }
  }

  public void bindViews(View view) {

    TextView tv = (TextView) view.findViewById(android.R.id.title);
    if (tv != null) {
      if (TextUtils.isEmpty(getTitle())) tv.setVisibility(View.GONE);
      else {
        tv.setVisibility(View.VISIBLE);
        tv.setTypeface(typeface);
      }
    }

    listView = (ListView) view.findViewById(R.id.listView);
    // Applies an adapter set earlier; a null one leaves the list empty, and resetTypeface then
    // skips sizing.
    if (listView != null) setAdapter(pendingAdapter);
  }

  public void setAdapter(ListAdapter listAdapter) {

    listView.setAdapter(listAdapter);
    if (listAdapter instanceof TouchSelectAdapter) {
      listView.setOnTouchListener(((TouchSelectAdapter) listAdapter).touchListener);
      listView.setOnScrollListener(((TouchSelectAdapter) listAdapter).scrollListener);
    }
    resetTypeface();
  }

  public void setPendingAdapter(ListAdapter listAdapter) {

    pendingAdapter = listAdapter;
    if (listView != null) setAdapter(listAdapter);
  }

  @Override
  protected View onCreateView(ViewGroup parent) {

    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.preference_list_view, null);
    bindViews(view);
    return view;
  }
}
