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
        // Requires a drawable. With a 100×50 image and a width of 300, the height becomes 150;
        // integer division truncates.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        Drawable d = this.getDrawable();
        setMeasuredDimension(width,
                (d.getIntrinsicHeight() * width / d.getIntrinsicWidth()));
    }
}
