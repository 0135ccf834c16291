/*
 * Behaves as a LinearLayout whose measured size is capped by optional maximum width and height
 * attributes. onMeasure lowers the incoming spec size to the cap while keeping its mode, then lets
 * LinearLayout measure as usual.
 */
package com.bravolix.hub.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.bravolix.hub.R;

public class LinearLayoutBounded extends LinearLayout {
    private final int maxWidth;
    private final int maxHeight;

    public LinearLayoutBounded(Context context) {
        this(context, null);
    }

    public LinearLayoutBounded(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LinearLayoutBounded(Context context, AttributeSet attrs,
                               int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs,
                R.styleable.BoundedView);
        // Read by index from R.styleable.BoundedView; 0, the default, disables the cap.
        this.maxWidth = typedArray.getDimensionPixelSize(1, 0);
        this.maxHeight = typedArray.getDimensionPixelSize(0, 0);
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = View.MeasureSpec.getSize(widthMeasureSpec);
        // Only ever lowers the limit: a 900 px AT_MOST spec with maxWidth 600 becomes AT_MOST 600,
        // while a spec of size 0, as UNSPECIFIED often has, is left alone.
        if ((this.maxWidth > 0) && (this.maxWidth < size)) {
            int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
            widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(this.maxWidth, widthMode);
        }
        size = View.MeasureSpec.getSize(heightMeasureSpec);
        if ((this.maxHeight > 0) && (this.maxHeight < size)) {
            int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(this.maxHeight, heightMode);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
