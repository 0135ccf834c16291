/*
 * Shows a preference row with a title, a summary and a progress bar that can be shown or hidden.
 * The visible flag starts from a styled attribute and is changed by resetTypeface and hide, which
 * also update the bar if it is bound. onCreateView reapplies the flag each time the view is
 * inflated, so state set before or between inflations is kept.
 */
package com.bravolix.hub.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravolix.hub.R;

public class PreferenceProgressBar extends TypefacePreference {

  private ProgressBar progressBar;
  private boolean visible;

  public PreferenceProgressBar(Context context) {
    this(context, null);
  }

  public PreferenceProgressBar(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public PreferenceProgressBar(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.PreferenceProgressBar);
    // Attribute index 0 of PreferenceProgressBar; the bar stays hidden unless this is set to true.
    visible  	= ta.getBoolean(0, false);
    ta.recycle();
  }

  public void resetTypeface() {

    visible = true;
  	if(progressBar!=null) progressBar.setVisibility(View.VISIBLE);
  }

  public void hide() {

    visible = false;
  	if(progressBar!=null) progressBar.setVisibility(View.GONE);
  }

  @Override
  protected View onCreateView(ViewGroup parent) {

    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.preference_progress_bar, null);
    TextView tv = (TextView) view.findViewById(android.R.id.title);
    if(tv!=null) tv.setTypeface(typeface);

    tv = (TextView) view.findViewById(android.R.id.summary);
    if(tv!=null) tv.setTypeface(typeface);

    progressBar = (ProgressBar) view.findViewById(R.id.pbProgress);
  	if(progressBar!=null) {

      // SRC_IN tints the indeterminate drawable with the weba_prog_bar colour while keeping its
      // shape.
      progressBar.getIndeterminateDrawable().setColorFilter(parent.getContext().getResources().getColor(R.color.weba_prog_bar), PorterDuff.Mode.SRC_IN);
      progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
    return view;
  }
}
