/*
 * Shows a preference row with a title and a current-value label that opens a popup menu of
 * choices. Entries are kept in a list and turned into menu items by resetTypeface, which also
 * fills the value label for selectedId. bindViews builds the popup after inflation and calls
 * resetTypeface, so entries added earlier appear on first show. Picking an item stores its id,
 * updates the label, re-runs updateLayout and tells the PopupValueListener. updateLayout is posted
 * to the container and places the value beside or below the title from measured widths.
 */
package com.bravolix.hub.views;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravolix.hub.R;
import com.bravolix.hub.adapters.ListItem;
import com.bravolix.hub.adapters.SimpleListItem;

import java.util.ArrayList;

@SuppressWarnings("unused")
public class PreferencePopupMenu extends TypefacePreference {

  /**
   * Id of the chosen entry; it stays -1 until one is set or picked.
   */
  protected int selectedId = -1;
  protected RelativeLayout container;
  protected TextView titleView;
  protected TextView valueView;


  protected PopupMenu popupMenu;

  /**
   * The source of the menu items. addEntry and clearEntries change only this list, so call
   * resetTypeface afterwards to rebuild a menu that is already built.
   */
  protected ArrayList<ListItem> entries = new ArrayList<>();
  protected PopupValueListener valueListener = null;

  public PreferencePopupMenu(Context context) {
    this(context, null);
  }

  public PreferencePopupMenu(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public PreferencePopupMenu(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public void resetTypeface() {

    if (popupMenu != null) {

      Menu menu = popupMenu.getMenu();
      // Rebuilding from scratch keeps the menu in step with entries, in list order.
      menu.clear();

      for (int i = 0, n = entries.size(); i < n; i++) {

        ListItem li = entries.get(i);
        // The entry id is cast to int and used as the menu item id, which setSelectedId and the
        // click handler compare against.
        int el_id = (int) li.getId();
        int lblId = li.getLabelRes();
        menu.add(0, el_id, i, lblId);
        if(el_id == selectedId) valueView.setText(getContext().getResources().getString(lblId));
      }
    }
  }

  public void setSelectedId(int el_id) {

    selectedId = el_id;
    // Before binding, only the id is stored; resetTypeface, called from bindViews, later shows its
    // label.
    if(valueView!=null) {
      for (int i = 0, n = entries.size(); i < n; i++) {

        ListItem li = entries.get(i);
        if (li.getId() == selectedId) valueView.setText(getContext().getResources().getString(li.getLabelRes()));
      }
      updateLayout();
    }
  }

  public void addEntry(int el_id, int lblRes) {

    entries.add(new SimpleListItem(el_id, lblRes, 0));
  }

  public void bindViews(final View view) {

    container = (RelativeLayout) view.findViewById(R.id.lyMain);
    if (container != null) {

      titleView = (TextView) container.findViewById(android.R.id.title);
      if (titleView != null) {
        if (TextUtils.isEmpty(getTitle())) titleView.setVisibility(View.GONE);
        else {
          titleView.setVisibility(View.VISIBLE);
          titleView.setTypeface(typeface);
        }
      }

      valueView = (TextView) container.findViewById(R.id.tvCurrValue);
      if (valueView != null) {

        valueView.setTypeface(typeface);
        valueView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {

            popupMenu.show();
          }
        });
      }

      // The theme wrapper styles the popup, and valueView is its anchor.
      popupMenu = new PopupMenu(new ContextThemeWrapper(getContext(), R.style.MyPopupMenu), valueView);

      MenuInflater inflater = popupMenu.getMenuInflater();
      inflater.inflate(R.menu.menu_empty, popupMenu.getMenu());
      // Replaces the placeholder menu with the current entries.
      resetTypeface();

      popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(final MenuItem item) {

          selectedId = item.getItemId();
          valueView.setText(item.getTitle());

          updateLayout();
          if (valueListener != null) valueListener.onValueSelected(selectedId);
          return true;
        }
      });
      updateLayout();
    }
  }

  public void setValueListener(PopupValueListener listener) {

    valueListener = listener;
  }

  public interface PopupValueListener {
    void onValueSelected(int el_id);
  }

  public void clearEntries() {

    entries.clear();
  }

  // Puts the value beside the title when both fit in one row, otherwise below it
  public void updateLayout() {

    // Posting defers the work until after layout, so getWidth returns measured sizes instead of
    // zero.
    if(container!=null && titleView!=null && valueView!=null) container.post(new Runnable() {
      @Override
      public void run() {

        RelativeLayout.LayoutParams ltpm = (RelativeLayout.LayoutParams) titleView.getLayoutParams();
        RelativeLayout.LayoutParams lvpm = (RelativeLayout.LayoutParams) valueView.getLayoutParams();
        Resources res = getContext().getResources();
        int padH = res.getDimensionPixelSize(R.dimen.preference_paddingH);
        int padT = res.getDimensionPixelSize(R.dimen.preference_paddingTop);
        int padB = res.getDimensionPixelSize(R.dimen.preference_paddingBottom);

        boolean hasEntries = entries.size()>0;
        // With no entries, the value label is hidden and counts as zero width below.
        valueView.setVisibility(hasEntries? View.VISIBLE : View.GONE);

        if(TextUtils.isEmpty(getTitle())) {

          // Without a title, the value takes the title's place on the left, vertically centred.
          lvpm.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
          lvpm.removeRule(RelativeLayout.BELOW);
          lvpm.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
          lvpm.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
          valueView.setPadding(padH, padT, padH, padB);
        }
        else {

          // Example: a 200px title and a 120px value fit side by side in a 400px container; in a
          // 300px container, the value moves below the title.
          int wk = titleView.getWidth() + (hasEntries? valueView.getWidth() : 0);
          if(wk<=container.getWidth()) {

            ltpm.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
            ltpm.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout .TRUE);


            lvpm.removeRule(RelativeLayout.BELOW);
            lvpm.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lvpm.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            lvpm.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            valueView.setPadding(0, padT, padH, padB);
          }
          else {

            ltpm.removeRule(RelativeLayout.CENTER_VERTICAL);
            ltpm.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);


            lvpm.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lvpm.removeRule(RelativeLayout.CENTER_VERTICAL);
            lvpm.addRule(RelativeLayout.BELOW, android.R.id.title);
            lvpm.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            valueView.setPadding(padH, 0, padH, padB);
          }
        }

        container.requestLayout();
      }
    });
  }

  @Override
  protected View onCreateView(ViewGroup parent) {

    super.onCreateView(parent);

    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.preference_popup_menu, null);
    bindViews(view);
    return view;
  }
}
