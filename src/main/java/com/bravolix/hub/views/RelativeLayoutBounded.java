/*
 * A RelativeLayout that caps its measured width and height at sizes given in layout attributes.
 */
package com.bravolix.hub.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.bravolix.hub.R;

@SuppressWarnings("unused")
public class RelativeLayoutBounded extends RelativeLayout {

  private final int maxWidth;
  private final int maxHeight;

  public RelativeLayoutBounded(Context context) {
    this(context, null);
  }

  public RelativeLayoutBounded(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public RelativeLayoutBounded(Context context, AttributeSet attrs, int defStyle) {
  	super(context, attrs, defStyle);

    TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.BoundedView);
    // Index 1 of BoundedView is the width cap and index 0 is the height cap; 0, the default, means
    // no cap.
    maxWidth =  ta.getDimensionPixelSize(1, 0);
    maxHeight =  ta.getDimensionPixelSize(0, 0);
    ta.recycle();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

    int myWidth = View.MeasureSpec.getSize(widthMeasureSpec);
    // Only the size is lowered and the mode is kept: with a 300px cap, an EXACTLY 500 spec becomes
    // EXACTLY 300, while a 200 spec stays as it is.
    if(maxWidth>0 && maxWidth<myWidth)
      widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.getMode(widthMeasureSpec));
    // myWidth is reused here to hold the height size.
    myWidth = View.MeasureSpec.getSize(heightMeasureSpec);
    if(maxHeight>0 && maxHeight<myWidth)
      heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.getMode(heightMeasureSpec));
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
}
