/*
 * Shows a titled preference row with a Spinner whose adapter, selection and listener may be set
 * before the view exists. Each setter stores its value in a field and applies it at once if the
 * spinner is bound. bindViews replays all three after onCreateView inflates the layout.
 */
package com.bravolix.hub.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.bravolix.hub.R;

@SuppressWarnings("unused")
public class PreferenceSpinner extends TypefacePreference {

  protected Spinner spinner;
  protected SpinnerAdapter pendingAdapter;
  protected TouchAwareItemListener itemListener;
  /**
   * -1 means there is no selection to restore.
   */
  protected int pendingSelection = -1;

public PreferenceSpinner(Context context) {
    this(context, null);
  }

  public PreferenceSpinner(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public PreferenceSpinner(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public void setSelection(int position) {

    if(spinner!=null)spinner.setSelection(position);
    pendingSelection = position;
  }

  public void bindViews(View view) {

    TextView tv = (TextView) view.findViewById(android.R.id.title);
  	if(tv!=null) {
      if (TextUtils.isEmpty(getTitle())) tv.setVisibility(View.GONE);
      else {
        tv.setVisibility(View.VISIBLE);
        tv.setTypeface(typeface);
      }
    }

    spinner = (Spinner) view.findViewById(R.id.spinner);
		if(spinner!=null) {
      // The adapter goes first, since a selection needs its items.
      spinner.setAdapter(pendingAdapter);
      if(pendingSelection!=-1) spinner.setSelection(pendingSelection);

      // One TouchAwareItemListener serves as both the touch listener and the item-selected
      // listener; a null one clears both.
      spinner.setOnTouchListener(itemListener);
      spinner.setOnItemSelectedListener(itemListener);
    }
  }

  public void setAdapter(SpinnerAdapter adapter) {

  	if(spinner!=null) spinner.setAdapter(adapter);
    pendingAdapter = adapter;
  }

  public void setItemListener(TouchAwareItemListener listener) {

    if(spinner!=null) {
      spinner.setOnTouchListener(listener);
      spinner.setOnItemSelectedListener(listener);
    }
    itemListener = listener;
  }

  @Override
  protected View onCreateView(ViewGroup parent) {

    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.preference_spinner, null);
    bindViews(view);
    return view;
  }
}
