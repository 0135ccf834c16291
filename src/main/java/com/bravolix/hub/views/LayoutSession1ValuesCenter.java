/*
 * Lays out exactly two TextView children stacked vertically inside a box centered in this view.
 * onMeasure builds the box and two child rectangles from the measure specs and the styled insets,
 * measures each child to its rectangle, and posts a task that fits each child's text to its new
 * size. onLayout then places the children at those same rectangles, so it relies on onMeasure
 * having run first with two children.
 */
package com.bravolix.hub.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.bravolix.hub.R;

public class LayoutSession1ValuesCenter extends ViewGroup {
	
	protected int valueInset;
	
	protected Rect[] titleRects;
	protected Rect[] valueRects;
	
	protected int horizontalInset;
	protected int labelSpacing;
	protected float spacingScale;
	protected int accentColor;
	
	/**
	 * Runs after the measure pass, when the children have real widths and heights. Each index
	 * group holds one child, so each child's text is fitted on its own rather than matched to the
	 * other.
	 */
	protected Runnable textResizeTask = new Runnable() {

		final int[] firstChildIndices = new int[] { 0 };
		final int[] secondChildIndices = new int[] { 1 };
		
		@Override
		public void run() {
			resizeTextSizes(firstChildIndices);
			resizeTextSizes(secondChildIndices);
		}
		
	};

    public LayoutSession1ValuesCenter(Context context) {
        this(context, null);
    }

    public LayoutSession1ValuesCenter(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Reads indices 4 down to 0 of the LayoutSessionRower styleable. Dimensions are rounded up to
     * whole pixels, and both insets default to 6.
     */
    public LayoutSession1ValuesCenter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        allocateRects();
        final TypedArray styledAttributes = getContext().obtainStyledAttributes(attrs, R.styleable.LayoutSessionRower);
        horizontalInset = (int)Math.ceil(styledAttributes.getDimension(4, 6f));
        valueInset = (int)Math.ceil(styledAttributes.getDimension(3, 6f));
        labelSpacing = (int)Math.ceil(styledAttributes.getDimension(2, 0f));
        spacingScale = styledAttributes.getDimension(1, 1f);
        accentColor = styledAttributes.getColor(0,  Color.WHITE);
        styledAttributes.recycle();
    }
    
    private void allocateRects(){
    	int i;
    	//Allocate 1 rectangle for the container of the values.
    	titleRects = new Rect[1];
    	for (i = 0; i < 1; i++) {
    		titleRects[i] = new Rect();
		}
    	
    	//allocate 2 rectangles for distributing the children into.
    	valueRects = new Rect[2];
    	for (i = 0; i < 2; i++) {
    		valueRects[i] = new Rect();
		}
    	
    }
    
    /**
     * For every child in the group, finds the largest text size that fits its padded content area.
     * It then applies the smallest of these sizes, in pixels, to all of them so the group shares
     * one size. Each listed child must be a TextView or the cast fails.
     */
    protected void resizeTextSizes(int[] indexes){
    	float smallestSize = Float.MAX_VALUE;
		for (int i = 0; i < indexes.length; i++) {
			final TextView child = (TextView)getChildAt(indexes[i]);
			final int widthLimit = (child.getWidth() - child.getCompoundPaddingLeft() - child.getCompoundPaddingRight());
			final int heightLimit = (child.getHeight() - child.getCompoundPaddingBottom() - child.getCompoundPaddingTop());
			final float size = TextViewAutoResize.findMaxTextSize(child.getText().toString(), widthLimit, heightLimit, child.getPaint(), child.getTextSize(), 5f, 0);
			if(smallestSize > size){
				smallestSize = size;
			}
		}
		
		for (int i = 0; i < indexes.length; i++) {
			final TextView child = (TextView)getChildAt(indexes[i]);
			child.setTextSize(TypedValue.COMPLEX_UNIT_PX,smallestSize);
		}
    }
    
    /**
     * Coordinates come straight from valueRects, which are in this view's own space. With any
     * child count other than two, nothing is placed.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
    	int bottom) {
    	
    	final int childCount = getChildCount();
        if(childCount == 2){
	    	for (int i = 0; i < childCount; i++) {
				final View child = getChildAt(i);
				final Rect rect = valueRects[i];
				child.layout(0 + rect.left, 0 + rect.top, 0 + rect.right, 0 + rect.bottom);
			}
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	
        int childCount = getChildCount();
        if(childCount == 2){
  
        	/*****************************
        	 ** MEASURE OUT ROWS **
        	 *****************************/
        	
        	//read width of the parent
        	final int containerFullWidth = MeasureSpec.getSize(widthMeasureSpec);
        	//ajust the width with some margins
        	final int containerAjustedWidth = (int)Math.floor((containerFullWidth-horizontalInset) * .94f);
        	//calculate the horisontal position of the container.
        	final int widthHorisontalCenter = (containerFullWidth - (containerAjustedWidth+horizontalInset))/2;

    		//read the height of the parent.
        	final int containerFullHeight = MeasureSpec.getSize(heightMeasureSpec);
        	
        	//calculate the height and vertical position of the container.
        	final int containerMainHeight = (int)Math.floor(containerFullHeight * .75f);
        	// A height of 400 gives a main height of 300 and a top margin of 50, so the box runs
        	// from 50 to 350.
        	final int containerMarginTop = (containerFullHeight - containerMainHeight) / 2;
        	
        	
        	// Always zero, so the second child starts exactly where the first ends.
        	final int containerMarginInside = (int)Math.floor(0 * containerFullHeight);
        	
        	
    		//place the rows into containers:
    		final Rect row0 = titleRects[0];
    		final Rect row1 = valueRects[0];
    		final Rect row2 = valueRects[1];
    		

    		// With a width of 1000 and horizontalInset 6, the adjusted width is floor(994 * 0.94)
    		// = 934 and the left edge is (1000 - 940) / 2 = 30, so the box spans 30 to 964.
    		row0.left = widthHorisontalCenter;
    		row0.right = row0.left + containerAjustedWidth;
    		
    		row0.top = containerMarginTop;
    		row0.bottom = row0.top + containerMainHeight;

    		// Both children share the box's horizontal extent, pulled in by valueInset on each
    		// side.
    		row1.left = row0.left + valueInset;
    		row2.left = row1.left;
    		row1.right = row0.right - valueInset;
    		row2.right = row1.right;
    		
    		row1.top = row0.top;
    		// The two heights, 65% and 10% of the full height, add up to the box's 75%. For a
    		// height of 400, the first child spans 50 to 310 and the second spans 310 to 350.
    		row1.bottom = row1.top + (int)Math.floor(containerFullHeight * .65f);
    		row2.top = row1.bottom + containerMarginInside;
    		row2.bottom = row2.top + (int)Math.floor(containerFullHeight * .1f);
    		

        	
        	//measure the temporary positions of children:
        	for (int i = 0; i < childCount; i++) {
        		
    			final Rect rect = valueRects[i];
    			
    			// EXACTLY specs force each child to its rectangle's size, and onLayout reuses the
    			// same rectangles for placement.
    			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(rect.width(), MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(rect.height(), MeasureSpec.EXACTLY));
    			
        	}
        	
        	//Post a runnable that updates text sizes after measuring is done.
        	getChildAt(childCount - 1).post(textResizeTask);
        }
        // Sets this view's own measured size from the specs. Children are measured only in the
        // two-child branch above.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
