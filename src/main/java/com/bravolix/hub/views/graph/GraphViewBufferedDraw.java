/*
 * Renders the inherited GraphView drawing into an offscreen bitmap, and onDraw copies that bitmap
 * to the screen. The bitmap is built lazily in onDraw or on a worker thread by drawAsync;
 * invalidate drops it so the next frame renders again. Every access to it holds lock.
 */
package com.bravolix.hub.views.graph;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;

@SuppressLint("all")
public class GraphViewBufferedDraw extends GraphView {

	Bitmap bitmap = null;
	Object lock = new Object();

	int counter = 0;

	public GraphViewBufferedDraw(Context context) {
		super(context);
	}

	public GraphViewBufferedDraw(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GraphViewBufferedDraw(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void drawToBitmap() {
		int width = (int)this.getWidth();
		int height = (int)this.getHeight();
		
		if( width <= 0 || height <= 0 ) {
			return;
		}
		synchronized(lock) {
			Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas bmpCanvas = new Canvas(bmp);

			// A zero-sized view has already returned above, which leaves the bitmap unchanged.
			super.onDraw(bmpCanvas);
			bitmap = bmp;
		}
	}

	public void drawAsync(final Activity activity) {
		new Thread()
		{
			@Override
			public void run()
			{
				drawToBitmap();
				activity.runOnUiThread(new Runnable() { public void run() { // post it 
					// This calls the parent's invalidate, so the bitmap just drawn is not cleared
					// by the override below.
					GraphViewBufferedDraw.super.invalidate();
				}});
			}
		}.start();
	}

	@Override
	public void invalidate() {
		synchronized(lock)
	    {
			bitmap = null;
	    }
		super.invalidate();
	}

	@Override 
	protected void onDraw(Canvas canvas) {
		synchronized(lock)
	    {
			// Java locks are reentrant, so drawToBitmap can take lock again here.
			if(bitmap == null) { 
				drawToBitmap();
			}
			
			if(bitmap != null) {
				canvas.drawBitmap(bitmap, 0, 0, null);
			}
	    }
		deferredAction.fire();
	}

}
