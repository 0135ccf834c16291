/*
 * Arranges children like a LinearLayout but takes every touch gesture for itself.
 */
package com.bravolix.hub.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class LinearLayoutInterceptTouch extends LinearLayout {
    public LinearLayoutInterceptTouch(Context context) {
        super(context);
    }

    public LinearLayoutInterceptTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinearLayoutInterceptTouch(Context context, AttributeSet attrs,
                                      int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning true for every event routes touches to this layout's own onTouchEvent, so
        // child views do not get them.
        return true;
    }
}
