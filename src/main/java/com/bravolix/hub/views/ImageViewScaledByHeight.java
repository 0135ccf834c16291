package com.bravolix.hub.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageViewScaledByHeight extends ImageView {

    public ImageViewScaledByHeight(Context context) {
        this(context, null);
    }

    public ImageViewScaledByHeight(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageViewScaledByHeight(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without a drawable, default measuring applies. With a 100×50 image and a height of 200, the width becomes 400;
        // with height 0, the intrinsic width is used.
        int height = MeasureSpec.getSize(heightMeasureSpec);
        Drawable d = this.getDrawable();
        if (d == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // If no specific size was requested, we must determine the size ourselves.
        setMeasuredDimension(height > 0 ? d.getIntrinsicWidth() * height / d.getIntrinsicHeight() :
                d.getIntrinsicWidth(), height);
    }
}
