/*
 * A label preference whose main row is made clickable after the parent's styling, so the row
 * consumes clicks and touches itself. The title, summary and separator still follow the parent's
 * empty-text rules.
 */
package com.bravolix.hub.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.bravolix.hub.R;

public class PreferenceStatic extends PreferenceLabel {

  public PreferenceStatic(Context context) {
    this(context, null);
  }

  public PreferenceStatic(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public PreferenceStatic(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public void applyStyle(View view) {

    super.applyStyle(view);
    LinearLayout lyFrm = (LinearLayout) view.findViewById(R.id.lyMain);
		if(lyFrm!=null) {

      lyFrm.setClickable(true);
    }
  }
}
