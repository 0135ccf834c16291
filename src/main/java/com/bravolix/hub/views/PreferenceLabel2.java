/*
 * The same label preference as its parent, but built from the preference_label2 layout. It is
 * styled by the inherited applyStyle, so the title, summary and separator follow the same
 * empty-text rules.
 */
package com.bravolix.hub.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravolix.hub.R;

public class PreferenceLabel2 extends PreferenceLabel {

  public PreferenceLabel2(Context context) {
    this(context, null);
  }

  public PreferenceLabel2(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public PreferenceLabel2(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected View onCreateView(ViewGroup parent) {

    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.preference_label2, null);
    applyStyle(view);
    return view;
  }
}
