/*
 * Returns a pinch gesture's horizontal and vertical finger spans; below API 11 both methods fall
 * back to the one combined span, so both axes scale alike.
 */
package com.bravolix.hub.views.scroll;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.ScaleGestureDetector;

public class ScaleSpanCompat {
    @TargetApi(11)
    public static float getSpanX(ScaleGestureDetector gesture) {
        return Build.VERSION.SDK_INT >= 11 ? gesture.getCurrentSpanX() : gesture.getCurrentSpan();
    }

    @TargetApi(11)
    public static float getSpanY(ScaleGestureDetector gesture) {
        return Build.VERSION.SDK_INT >= 11 ? gesture.getCurrentSpanY() : gesture.getCurrentSpan();
    }
}
