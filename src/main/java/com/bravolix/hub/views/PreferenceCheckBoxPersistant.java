/*
 * Shows a preference row with a checkbox whose state lives in the preference's persisted boolean.
 * onCreateView inflates the row and styles the title and summary with the inherited typeface. It
 * also wires the checkbox so each change is persisted and announced with notifyChanged. Clicking
 * the row toggles the box only when callChangeListener accepts. setChecked works before or after
 * the view exists, because it writes storage first and touches the checkbox only once it is bound.
 */
package com.bravolix.hub.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravolix.hub.R;

public class PreferenceCheckBoxPersistant extends TypefacePreference {

  /**
   * Null until onCreateView runs; setChecked checks for that before using it.
   */
  private CheckBox checkBox;

  public PreferenceCheckBoxPersistant(Context context) {
    this(context, null);
  }

  public PreferenceCheckBoxPersistant(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public PreferenceCheckBoxPersistant(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public void setChecked(boolean checked) {

    // The argument is only a default, and a stored value wins: with false stored, setChecked(true)
    // persists and shows false.
    checked = getPersistedBoolean(checked);
    persistBoolean(checked);
    if(checkBox!=null) checkBox.setChecked(checked);
  }

  @Override
  protected View onCreateView(ViewGroup parent) {

    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.preference_check_box, null);
    TextView tv = (TextView) view.findViewById(android.R.id.title);
    if(tv!=null) {
      // An empty title hides both the title and the separator, and an empty summary below also
      // hides the separator.
      if (TextUtils.isEmpty(getTitle())) {
        tv.setVisibility(View.GONE);
        View vw = view.findViewById(R.id.vSeparator);
        if (vw != null) vw.setVisibility(View.GONE);
      }
      else {
        tv.setVisibility(View.VISIBLE);
        tv.setTypeface(typeface);
      }
    }

    tv = (TextView) view.findViewById(android.R.id.summary);
    if(tv!=null) {
      if (TextUtils.isEmpty(getSummary())) {
        View vw = view.findViewById(R.id.vSeparator);
        if (vw != null) vw.setVisibility(View.GONE);
      } else {
        tv.setTypeface(typeface);
      }
    }

    checkBox = (CheckBox) view.findViewById(R.id.chCheckBox);
    // With nothing stored yet, the box starts checked.
    checkBox.setChecked(getPersistedBoolean(true));
    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        persistBoolean(isChecked);
        notifyChanged();
      }
    });

    LinearLayout lyFrm = (LinearLayout) view.findViewById(R.id.lyMain);
    if(lyFrm!=null) lyFrm.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The toggle fires the checked-change listener above, which persists the new state and
        // calls notifyChanged.
        if (callChangeListener(checkBox.isChecked())) checkBox.toggle();
      }
    });

    return view;
  }
}
