/*
 * Draws the parent PolarView through an offscreen bitmap cache. resetTypeface renders super.onDraw
 * into a new bitmap under cacheLock; invalidate drops the cache and the next onDraw rebuilds it on
 * the UI thread, while renderCacheAsync builds it on a background thread first so the following
 * redraw only copies the bitmap.
 */
package com.bravolix.hub.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.bravolix.hub.views.polar.PolarView;

@SuppressLint("all")
public class PolarViewBufferedDraw extends PolarView {

    Bitmap cachedBitmap = null;
    Object cacheLock = new Object();
    int cacheFlag = 0;

    public PolarViewBufferedDraw(Context context) {
        super(context);
    }

    public PolarViewBufferedDraw(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PolarViewBufferedDraw(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void resetTypeface() {
        int w = getWidth();
        int h = getHeight();

        // A view without a size keeps no cache, so onDraw then draws no bitmap.
        if (w <= 0 || h <= 0) return;

        // Rendering under cacheLock makes onDraw wait for a background render instead of seeing a
        // half-built cache.
        synchronized (cacheLock) {
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            super.onDraw(new Canvas(bitmap));
            cachedBitmap = bitmap;
        }
    }

    public void renderCacheAsync(final Activity activity) {
        new Thread() {
            @Override
            public void run() {
                resetTypeface();

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Calls PolarView's invalidate directly, bypassing the override below, so
                        // the cache just rendered is not discarded.
                        PolarViewBufferedDraw.super.invalidate();
                    }
                });
            }
        }.start();
    }

    @Override
    public void invalidate() {
        synchronized (cacheLock) {
            cachedBitmap = null;
        }
        super.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        synchronized (cacheLock) {
            if (cachedBitmap == null) {
                // resetTypeface takes cacheLock again, which a Java monitor allows on the thread
                // already holding it.
                resetTypeface();
            }

            if (cachedBitmap != null) {
                canvas.drawBitmap(cachedBitmap, 0, 0, null);
            }
        }

        ticker.fire();
    }
}
