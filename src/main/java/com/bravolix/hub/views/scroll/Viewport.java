/*
 * Holds viewBounds, the full plot extent; contentRect, the part shown; and scratchRect, the pixel
 * area the plot is drawn in. The hooks are empty for subclasses.
 */
package com.bravolix.hub.views.scroll;

import android.graphics.RectF;

public class Viewport
{

    public RectF viewBounds;
    public RectF contentRect;
    public RectF scratchRect;

    /**
     * Arguments come in left, right, top, bottom order, unlike RectF's left, top, right, bottom.
     */
    public Viewport(float boundsLeft, float boundsRight, float boundsTop, float boundsBottom,
                    float contentLeft, float contentRight, float contentTop, float contentBottom) {
        viewBounds = new RectF(boundsLeft, boundsTop, boundsRight, boundsBottom);
        contentRect = new RectF(contentLeft, contentTop, contentRight, contentBottom);
        scratchRect = new RectF();
    }


    public void onViewportChanged() {
        return;
    }

    public void onSettled() {
        return;
    }

    public boolean isAnimating() {
        return false;
    }
}
