/*
 * Shows a read-only preference row whose title and summary use the inherited typeface.
 * onCreateView inflates the label layout and hands it to applyStyle. Subclasses reuse applyStyle
 * on their own layouts or extend it.
 */
package com.bravolix.hub.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravolix.hub.R;

public class PreferenceLabel extends TypefacePreference {

  public PreferenceLabel(Context context) {
    this(context, null);
  }

  public PreferenceLabel(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public PreferenceLabel(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  /**
   * Each view is looked up by id and skipped when absent, so this works on any layout that has
   * some, all or none of these ids.
   */
  public void applyStyle(View view) {

    TextView tv = (TextView) view.findViewById(android.R.id.title);
    if(tv!=null) {
      // The separator is hidden when either the title or the summary is empty; the title itself is
      // hidden only when it is empty.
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
  }

  @Override
  protected View onCreateView(ViewGroup parent) {

    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.preference_label, null);
    applyStyle(view);
    return view;
  }
}
