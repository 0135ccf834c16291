/*
 * Polls a viewport's visible rectangle after each change and calls its onSettled hook once the
 * rectangle stops moving. schedule drops any pending check and posts a fresh one; each run
 * compares contentRect.top and left with the previous run's values and reposts itself every 100 ms
 * until a checked axis is unchanged. Nothing is posted while checkX and checkY are both off.
 */
package com.bravolix.hub.views.scroll;

import android.view.View;

public class SettleHelper {

    public View view;
    public Viewport viewport;

    public boolean checkX;
    public boolean checkY;

    private float lastX;
    private float lastY;

    private Runnable settleRunnable;

    public SettleHelper(View view, Viewport viewport, boolean x, boolean y) {
        this.view = view;
        this.viewport = viewport;
        checkX = x;
        checkY = y;

        this.settleRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                boolean settled = false;
                float y, x;

                if (checkY) {
                    y = SettleHelper.this.viewport.contentRect.top;
                    settled = y == lastY;
                    lastY = y;
                }

                if (checkX) {
                    // With both axes checked, an unchanged top alone counts as settled; left is
                    // only recorded so the next comparison starts from its current value.
                    if (settled) {
                        lastX = SettleHelper.this.viewport.contentRect.left;
                    }
                    else {
                        // It's possible that the y already has settled, so only check x if necessary
                        x = SettleHelper.this.viewport.contentRect.left;
                        settled = x == lastX;
                        lastX = x;
                    }
                }
                if (settled) {
                    SettleHelper.this.viewport.onSettled();
                    SettleHelper.this.view.removeCallbacks(settleRunnable);
                }
                else {
                    SettleHelper.this.view.postDelayed(settleRunnable, 100);
                }
            }
        };
    }


    public void schedule() {
        if (checkX || checkY) {
            view.removeCallbacks(settleRunnable);
            view.post(settleRunnable);
        }
    }
}
