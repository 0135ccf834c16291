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
 * Lays out exactly 24 children in 6 stacked rows of 4 cells each. In every row the even children
 * sit on a tall main line and the odd children on a short secondary line just below it. With any
 * other child count, onMeasure and onLayout do not measure or place any child.
 */
public class LayoutRecallSummary extends ViewGroup {

	protected int cellInset;
	protected Rect[] rowRects;
	protected Rect[] cellRects;
	
	/**
	 * Runs after a measure pass, posted to the last child's queue, so children already have their
	 * laid-out width and height; both read as zero before layout.
	 */
	protected Runnable textResizeTask = new Runnable() {

		// Even children are main-line cells and odd children are secondary-line cells, so each
		// line type gets one shared text size.
		final int[] evenIndices = new int[] { 0, 2, 4, 6, 8, 10, 12, 14, 16, 18, 20, 22 };
		final int[] oddIndices = new int[] { 1, 3, 5, 7, 9, 11, 13, 15, 17, 19, 21, 23 };
		
		@Override
		public void run() {
			resizeTextSizes(evenIndices);
			resizeTextSizes(oddIndices);
		}
		
	};
	
    public LayoutRecallSummary(Context context) {
        this(context, null);
    }

    public LayoutRecallSummary(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LayoutRecallSummary(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        allocateRects();
        // Index 3 of LayoutSessionRower is read as pixels and rounded up, and insets every cell
        // from both sides of its row. Without the attribute it is 6 px.
        final TypedArray styledAttributes = getContext().obtainStyledAttributes(attrs, R.styleable.LayoutSessionRower);
        cellInset = (int)Math.ceil(styledAttributes.getDimension(3, 6f));
        styledAttributes.recycle();
    }
    
    /**
     * Rects are allocated once and overwritten on every measure, so measuring allocates nothing.
     */
    private void allocateRects(){
    	//Allocate 6 rectangles for distributing 6 rows of cells into.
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
     * Finds the largest text size that fits each listed child and applies the smallest of these to
     * all of them, so the group shows one size that fits every child. Every listed index must
     * exist and be a TextView, or the lookup or cast fails.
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
     * Positions come from cellRects as filled by the last onMeasure. They are already relative to
     * this view, so the offsets are 0 and left/top go unused.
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
        	final int containerAjustedHeight = (int)Math.floor(containerFullHeight / 10.2f);
        	//calculate the vertical position of the container.
        	final int containerMargin = (containerFullHeight - (int)Math.floor(containerAjustedHeight * 10.2f))/2;
        	//size of one unit of the layout in pixels.
        	float widthPixel = containerAjustedHeight;
        	
        	//the main operator for calculating the sizes of columns and margins.
        	colScale = 1.3f;
        	// The height is split into 10.2 units because each of the 6 rows takes 1.3 + 0.4 = 1.7
        	// units. Height 1000 gives a unit of floor(98.04) = 98 and a top margin of (1000 -
        	// 999) / 2 = 0. Main line floor(127.4) = 127, secondary floor(39.2) = 39, row 166, six
        	// rows 996 px, so rounding down leaves 4 px free. Width 720 gives a block of
        	// floor(676.8) = 676 starting at x 22.
        	final int colSizeMain = (int)Math.floor(colScale * widthPixel);
        	// Scaled by 0, these gaps are always 0 px, so rows and lines touch.
        	final int colMarginH = (int)Math.floor(0 * widthPixel);
        	
        	//the secondory operator, for setting the size and margin of the second row in the column
        	colScale = .4f;
        	final int colSizeSeccond = (int)Math.floor(colScale * widthPixel);
        	final int colMarginHSeccond = (int)Math.floor(0 * widthPixel);
        	
        	// Must equal main plus secondary line height, because the cell tops and bottoms inside
        	// each row are built from the same values.
        	final int rowSize = colSizeMain + colMarginH + colSizeSeccond;
        	final int rowMargin = (int)Math.floor(0 * widthPixel);
        	
        	//place the rows into containers:
    		final Rect row1 = rowRects[0];
    		final Rect row2 = rowRects[1];
    		final Rect row3 = rowRects[2];
    		final Rect row4 = rowRects[3];
    		final Rect row5 = rowRects[4];
    		final Rect row6 = rowRects[5];
    		
    		//place the left and right side of the rows into it's rectangle container.
    		row6.left = widthHorisontalCenter;
    		row5.left = widthHorisontalCenter;
    		row4.left = widthHorisontalCenter;
    		row3.left = widthHorisontalCenter;
    		row2.left = widthHorisontalCenter;
    		row1.left = widthHorisontalCenter;
    		row6.right = row1.left + containerAjustedWidth;
    		row5.right = row1.left + containerAjustedWidth;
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
    		row5.top = row4.bottom + rowMargin;
    		row5.bottom = row5.top + rowSize;
    		row6.top = row5.bottom + rowMargin;
    		row6.bottom = row6.top + rowSize;
    		
        	/***********************
        	 ** MEASURE HORISONTAL SPLIT**
        	 ***********************/
    		//place the 4 cells of row 1 into the rectangle container.
    		final Rect cell1 = cellRects[0];
    		final Rect cell2 = cellRects[1];
    		final Rect cell3 = cellRects[2];
    		final Rect cell4 = cellRects[3];
    		// Cells 1 and 3 get identical rects, and so do 2 and 4. Every cell spans the row width
    		// minus cellInset on each side, so the two children on a line overlap exactly. The
    		// same pattern repeats for each following row.
    		cell4.left = cell3.left = cell2.left = cell1.left = row1.left + cellInset;
    		cell4.right = cell3.right = cell2.right = cell1.right = row1.right - cellInset;
    		cell1.top = cell3.top = row1.top;
    		cell1.bottom = cell3.bottom = cell1.top + colSizeMain;
    		cell2.top = cell4.top = cell1.bottom + colMarginHSeccond;
    		cell2.bottom = cell4.bottom = cell2.top + colSizeSeccond;
    		
    		//place the 4 cells of row 2 into the rectangle container.
    		final Rect cell5 = cellRects[4];
    		final Rect cell6 = cellRects[5];
    		final Rect cell7 = cellRects[6];
    		final Rect cell8 = cellRects[7];
    		cell8.left = cell7.left = cell6.left = cell5.left = row2.left + cellInset;
    		cell8.right = cell7.right = cell6.right = cell5.right = row2.right - cellInset;
    		cell5.top = cell7.top = row2.top;
    		cell5.bottom = cell7.bottom = cell5.top + colSizeMain;
    		cell6.top = cell8.top = cell5.bottom + colMarginHSeccond;
    		cell6.bottom = cell8.bottom = cell6.top + colSizeSeccond;
    		

    		//place the 4 cells of row 3 into the rectangle container.
    		final Rect cell9 = cellRects[8];
    		final Rect cell10 = cellRects[9];
    		final Rect cell11 = cellRects[10];
    		final Rect cell12 = cellRects[11];
    		cell12.left = cell11.left = cell10.left = cell9.left = row3.left + cellInset;
    		cell12.right = cell11.right = cell10.right = cell9.right = row3.right - cellInset;
    		cell9.top = cell11.top = row3.top;
    		cell9.bottom = cell11.bottom = cell9.top + colSizeMain;
    		cell10.top = cell12.top = cell9.bottom + colMarginHSeccond;
    		cell10.bottom = cell12.bottom = cell10.top + colSizeSeccond;

    		//place the 4 cells of row 4 into the rectangle container.
    		final Rect cell13 = cellRects[12];
    		final Rect cell14 = cellRects[13];
    		final Rect cell15 = cellRects[14];
    		final Rect cell16 = cellRects[15];
    		cell16.left = cell15.left = cell14.left = cell13.left = row4.left + cellInset;
    		cell16.right = cell15.right = cell14.right = cell13.right = row4.right - cellInset;
    		cell13.top = cell15.top = row4.top;
    		cell13.bottom = cell15.bottom = cell13.top + colSizeMain;
    		cell14.top = cell16.top = cell13.bottom + colMarginHSeccond;
    		cell14.bottom = cell16.bottom = cell14.top + colSizeSeccond;

    		//place the 4 cells of row 5 into the rectangle container.
    		final Rect cell17 = cellRects[16];
    		final Rect cell18 = cellRects[17];
    		final Rect cell19 = cellRects[18];
    		final Rect cell20 = cellRects[19];
    		cell20.left = cell19.left = cell18.left = cell17.left = row5.left + cellInset;
    		cell20.right = cell19.right = cell18.right = cell17.right = row5.right - cellInset;
    		cell17.top = cell19.top = row5.top;
    		cell17.bottom = cell19.bottom = cell17.top + colSizeMain;
    		cell18.top = cell20.top = cell17.bottom + colMarginHSeccond;
    		cell18.bottom = cell20.bottom = cell18.top + colSizeSeccond;

    		//place the 4 cells of row 6 into the rectangle container.
    		final Rect cell21 = cellRects[20];
    		final Rect cell22 = cellRects[21];
    		final Rect cell23 = cellRects[22];
    		final Rect cell24 = cellRects[23];
    		cell24.left = cell23.left = cell22.left = cell21.left = row6.left + cellInset;
    		cell24.right = cell23.right = cell22.right = cell21.right = row6.right - cellInset;
    		cell21.top = cell23.top = row6.top;
    		cell21.bottom = cell23.bottom = cell21.top + colSizeMain;
    		cell22.top = cell24.top = cell21.bottom + colMarginHSeccond;
    		cell22.bottom = cell24.bottom = cell22.top + colSizeSeccond;
    		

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
