package com.bravolix.hub.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.bravolix.hub.R;

/**
 * Landscape variant: exactly 24 children in 4 stacked rows of 6 cells. In each row, children 1, 3,
 * 5 share the main line and 2, 4, 6 share the secondary line. With any other child count no child
 * is measured or placed.
 */
public class LayoutRecallSummaryLandscape extends ViewGroup {
	
	protected int cellInset;
	protected Rect[] rowRects;
	protected Rect[] cellRects;
	
	/**
	 * Runs after a measure pass, posted to the last child's queue, so children already have their
	 * laid-out width and height; both read as zero before layout.
	 */
	protected Runnable textResizeTask = new Runnable() {

		// Even indices are all main-line cells and odd indices all secondary-line cells, so each
		// line type gets one shared text size.
		final int[] evenIndices = new int[] { 0, 2, 4, 6, 8, 10, 12, 14, 16, 18, 20, 22 };
		final int[] oddIndices = new int[] { 1, 3, 5, 7, 9, 11, 13, 15, 17, 19, 21, 23 };
		
		@Override
		public void run() {
			resizeTextSizes(evenIndices);
			resizeTextSizes(oddIndices);
		}
		
	};
	
    public LayoutRecallSummaryLandscape(Context context) {
        this(context, null);
    }

    public LayoutRecallSummaryLandscape(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LayoutRecallSummaryLandscape(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        allocateRects();
        // Index 3 of LayoutSessionRower is read as pixels and rounded up, and insets every cell
        // from both sides of its row. Without the attribute it is 6 px.
        final TypedArray styledAttributes = getContext().obtainStyledAttributes(attrs, R.styleable.LayoutSessionRower);
        cellInset = (int)Math.ceil(styledAttributes.getDimension(3, 6f));
        styledAttributes.recycle();
    }
    
    private void allocateRects(){
    	//Allocate 6 rectangles for distributing the rows of cells into (only 4 are used).
    	rowRects = new Rect[6];
    	for (int i = 0; i < 6; i++) {
			rowRects[i] = new Rect();
		}
    	
    	//allocate 24 rectangles for distributing cells into.
    	cellRects = new Rect[24];
    	for (int i = 0; i < 24; i++) {
    		cellRects[i] = new Rect();
		}
    }
    
    /**
     * Applies to every listed child the smallest of their individually largest fitting sizes, so
     * the group shares one size that fits all. Each index must exist and be a TextView, or the
     * lookup or cast fails.
     */
    protected void resizeTextSizes(int[] indexes){
    	// Starts above any real size so the first child's result always replaces it.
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
     * Uses cellRects from the last onMeasure. They are already relative to this view, so left/top
     * are ignored.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
    	int bottom) {
    	
    	final int childCount = getChildCount();
        if(childCount == 24){
	    	for (int i = 0; i < childCount; i++) {
				final View child = getChildAt(i);
				final Rect rect = cellRects[i];
				child.layout(0 + rect.left, 0 + rect.top, 0 + rect.right, 0 + rect.bottom);
			}
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	
        int childCount = getChildCount();
        if(childCount == 24){
        	float colScale;
        	
        	/*****************************
        	 ** MEASURE OUT ROWS **
        	 *****************************/
        	
        	//read width of the parent
        	final int containerFullWidth = MeasureSpec.getSize(widthMeasureSpec);
        	//ajust the width with some margins
        	final int containerAjustedWidth = (int)Math.floor(containerFullWidth * .94f);
        	//calculate the horisontal position of the container.
        	final int widthHorisontalCenter = (containerFullWidth - containerAjustedWidth)/2;

    		//read the height of the parent.
        	final int containerFullHeight = MeasureSpec.getSize(heightMeasureSpec);
        	
        	//divide the height into units that will be shared between rows.
        	final int containerAjustedHeight = (int)Math.floor(containerFullHeight / 7.2f);
        	//calculate the vertical position of the container.
        	final int containerMargin = (containerFullHeight - (int)Math.floor(containerAjustedHeight * 7.2f))/2;
        	//size of one unit of the layout in pixels.
        	float widthPixel = containerAjustedHeight;
        	
        	//the main operator for calculating the sizes of columns and margins.
        	colScale = 1.3f;
        	// The height is split into 7.2 units because each of the 4 rows takes 1.3 + 0.5 = 1.8
        	// units. Height 600 gives a unit of floor(83.3) = 83 and a top margin of (600 - 597) /
        	// 2 = 1. Main line floor(107.9) = 107, secondary floor(41.5) = 41, row 148, four rows
        	// end at y 593, so rounding down leaves 7 px below.
        	final int colSizeMain = (int)Math.floor(colScale * widthPixel);
        	// Scaled by 0, these gaps are always 0 px, so rows and lines touch.
        	final int colMarginH = (int)Math.floor(0 * widthPixel);
        	
        	//the secondory operator, for setting the size and margin of the second row in the column
        	colScale = .5f;
        	final int colSizeSeccond = (int)Math.floor(colScale * widthPixel);
        	final int colMarginHSeccond = (int)Math.floor(0 * widthPixel);
        	
        	// Must equal main plus secondary line height, because the cell edges in each row are
        	// built from the same values.
        	final int rowSize = colSizeMain + colMarginH + colSizeSeccond;
        	final int rowMargin = (int)Math.floor(0 * widthPixel);
        	
        	//place the rows into containers:
    		final Rect row1 = rowRects[0];
    		final Rect row2 = rowRects[1];
    		final Rect row3 = rowRects[2];
    		final Rect row4 = rowRects[3];
    		
    		//place the left and right side of the rows into it's rectangle container.
    		row4.left = widthHorisontalCenter;
    		row3.left = widthHorisontalCenter;
    		row2.left = widthHorisontalCenter;
    		row1.left = widthHorisontalCenter;
    		row4.right = row1.left + containerAjustedWidth;
    		row3.right = row1.left + containerAjustedWidth;
    		row2.right = row1.left + containerAjustedWidth;
    		row1.right = row1.left + containerAjustedWidth;
    		
    		//place the first row into it's vertical position in it's rectangle container
    		row1.top = containerMargin;
    		row1.bottom = row1.top + rowSize;
    		//calculate and place the vertical position of the rest of the rows into it's containers.
    		row2.top = row1.bottom + rowMargin;
    		row2.bottom = row2.top + rowSize;
    		row3.top = row2.bottom + rowMargin;
    		row3.bottom = row3.top + rowSize;
    		row4.top = row3.bottom + rowMargin;
    		row4.bottom = row4.top + rowSize;
    		
        	/***********************
        	 ** MEASURE HORISONTAL SPLIT**
        	 ***********************/
    		//place the 6 cells of row 1 into the rectangle container.
    		final Rect cell1 = cellRects[0];
    		final Rect cell2 = cellRects[1];
    		final Rect cell3 = cellRects[2];
    		final Rect cell4 = cellRects[3];
    		final Rect cell5 = cellRects[4];
    		final Rect cell6 = cellRects[5];
    		// All six cells span the row width minus cellInset on each side. The three children on
    		// each line therefore get identical rects and overlap exactly.
    		cell6.left = cell5.left = cell4.left = cell3.left = cell2.left = cell1.left = row1.left + cellInset;
    		cell6.right = cell5.right = cell4.right = cell3.right = cell2.right = cell1.right = row1.right - cellInset;
    		//Main line of row 1 (even cells)
    		cell5.top = cell3.top = cell1.top = row1.top;
    		cell5.bottom = cell3.bottom = cell1.bottom = cell1.top + colSizeMain;
    		//Secondary line of row 1 (odd cells)
    		cell6.top = cell4.top = cell2.top = cell1.bottom + colMarginHSeccond;
    		cell6.bottom = cell4.bottom = cell2.bottom = cell2.top + colSizeSeccond;

    		//place the 6 cells of row 2 into the rectangle container.
    		final Rect cell7 = cellRects[6];
    		final Rect cell8 = cellRects[7];
    		final Rect cell9 = cellRects[8];
    		final Rect cell10 = cellRects[9];
    		final Rect cell11 = cellRects[10];
    		final Rect cell12 = cellRects[11];
    		cell12.left = cell11.left = cell10.left = cell9.left = cell8.left = cell7.left = row2.left + cellInset;
    		cell12.right = cell11.right = cell10.right = cell9.right = cell8.right = cell7.right = row2.right - cellInset;

    		//Main line of row 2 (even cells)
    		cell11.top = cell9.top = cell7.top = row2.top;
    		cell11.bottom = cell9.bottom = cell7.bottom = cell7.top + colSizeMain;
    		//Secondary line of row 2 (odd cells)
    		cell12.top = cell10.top = cell8.top = cell7.bottom + colMarginHSeccond;
    		cell12.bottom = cell10.bottom = cell8.bottom = cell8.top + colSizeSeccond;

    		//place the 6 cells of row 3 into the rectangle container.
    		final Rect cell13 = cellRects[12];
    		final Rect cell14 = cellRects[13];
    		final Rect cell15 = cellRects[14];
    		final Rect cell16 = cellRects[15];
    		final Rect cell17 = cellRects[16];
    		final Rect cell18 = cellRects[17];
    		cell18.left = cell17.left = cell16.left = cell15.left = cell14.left = cell13.left = row3.left + cellInset;
    		cell18.right = cell17.right = cell16.right = cell15.right = cell14.right = cell13.right = row3.right - cellInset;
    		
    		//Main line of row 3 (even cells)
    		cell17.top = cell15.top = cell13.top = row3.top;
    		cell17.bottom = cell15.bottom = cell13.bottom = cell13.top + colSizeMain;
    		//Secondary line of row 3 (odd cells)
    		cell18.top = cell16.top = cell14.top = cell13.bottom + colMarginHSeccond;
    		cell18.bottom = cell16.bottom = cell14.bottom = cell14.top + colSizeSeccond;
    		
    		//place the 6 cells of row 4 into the rectangle container.
    		final Rect cell19 = cellRects[18];
    		final Rect cell20 = cellRects[19];
    		final Rect cell21 = cellRects[20];
    		final Rect cell22 = cellRects[21];
    		final Rect cell23 = cellRects[22];
    		final Rect cell24 = cellRects[23];
    		cell24.left = cell23.left = cell22.left = cell21.left = cell20.left = cell19.left = row4.left + cellInset;
    		cell24.right = cell23.right = cell22.right = cell21.right = cell20.right = cell19.right = row4.right - cellInset;

    		//Main line of row 4 (even cells)
    		cell23.top = cell21.top = cell19.top = row4.top;
    		cell23.bottom = cell21.bottom = cell19.bottom = cell19.top + colSizeMain;
    		//Secondary line of row 4 (odd cells)
    		cell24.top = cell22.top = cell20.top = cell19.bottom + colMarginHSeccond;
    		cell24.bottom = cell22.bottom = cell20.bottom = cell20.top + colSizeSeccond;
    		
    		//actual measuring of children:
        	
    		//measure the temporary positions of children:
        	for (int i = 0; i < childCount; i++) {
    			final Rect rect = cellRects[i];

    			// Exact specs force each child to its cell size whatever its content asks for.
    			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(rect.width(), MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(rect.height(), MeasureSpec.EXACTLY));
        	}
        	
        	//Post a runnable that updates text sizes after measuring is done.
        	getChildAt(childCount - 1).post(textResizeTask);
        }
        // Sets this view's own size from the incoming specs for any child count. It takes the spec
        // size unless the spec is UNSPECIFIED.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
