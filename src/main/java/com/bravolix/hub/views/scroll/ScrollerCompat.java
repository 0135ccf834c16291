/*
 * Reads an OverScroller's current velocity, available only from API 14; older versions report
 * zero.
 */
package com.bravolix.hub.views.scroll;

import android.annotation.TargetApi;
import android.os.Build;
import android.widget.OverScroller;

public class ScrollerCompat {
    @TargetApi(14)
    public static float getVelocity(OverScroller scroller) {
        return Build.VERSION.SDK_INT >= 14 ? scroller.getCurrVelocity() : 0;
    }
}
