package com.bravolix.hub.views.scroll;

import android.content.Context;
import android.os.SystemClock;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

/**
 * Class used by the viewport zoomer to handle double-tap zooming.
 */
public class ScaleAnimator {
    private boolean finished = true;
    private float currentValue;
    private float targetValue;
    private long startTime;
    private int duration;
    private Interpolator interpolator = new DecelerateInterpolator();

    public ScaleAnimator(Context context) {
        // Duration in ms comes from the platform short animation time.
        duration = context.getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    /**
     * update() eases the value from 0 toward zoomAmount; ScrollHelper shrinks startRect by that
     * fraction, so 0.25 approaches 75% of the start size.
     */
    public void start(float zoomAmount) {
        startTime = SystemClock.elapsedRealtime();
        targetValue = zoomAmount;
        finished = false;
        currentValue = 1f;
    }

    public void setFinished(boolean finished) { this.finished = finished; }

    /**
     * Updates the current animation and returns whether it is still animating.
     */
    public boolean update() {
        if (finished) {
            return false;
        }
        long currentTime = SystemClock.elapsedRealtime();
        long elapsedTime = currentTime - startTime;
        if (elapsedTime >= duration) {
            finished = true;
            currentValue = targetValue;
            return false;
        }
        // Example: duration 200 and elapsed 100 give progress 0.5, decelerated to 0.75, so a
        // target of 0.25 yields 0.1875.
        float progress = (elapsedTime * 1f / duration);
        currentValue = targetValue * interpolator.getInterpolation(progress);
        return true;
    }

    /**
     * Returns the current value between 0 and 1 that represents the interpolated value
     * between the starting zoom and the target zoom.
     */
    public float getValue() {
        return currentValue;
    }
}
