package com.bravolix.hub.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageViewScaledByWidth extends ImageView {

    public ImageViewScaledByWidth(Context context) {
        this(context, null);
    }

    public ImageViewScaledByWidth(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageViewScaledByWidth(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without a drawable, measures as a plain ImageView. With a 100×50 image and a width of 300, the height becomes 150;
        // integer division truncates.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        Drawable d = this.getDrawable();
        if (d == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        setMeasuredDimension(width,
                (d.getIntrinsicHeight() * width / d.getIntrinsicWidth()));
    }
}
