/*
 * Lays out four children as two columns, each a value cell 75% of the height over a small cell 10%
 * of the height, with the pair centered vertically and the columns pulled in from the sides.
 * onMeasure computes columnRects and then cellRects, measures each child exactly to its cell and
 * posts autoSizeTask. onLayout then places child i in cellRects[i]. autoSizeTask runs later, once
 * the children have real sizes, and gives the two top cells one shared text size and the two
 * bottom cells another. With any child count other than four, children are neither measured nor
 * placed.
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

import static java.lang.Math.ceil;
import static java.lang.Math.floor;

/**
 * Layout for 2 columns of stacked values, centered vertically.
 * Each column has a value cell taking 75% of the height and a small cell
 * below it taking 10% of the height.
 */
public class LayoutSession2ValuesCenter extends ViewGroup {

    /**
     * Column bounds in this view's own coordinates, rewritten on each measure pass that has four
     * children; only their horizontal edges are used to derive cells.
     */
    protected Rect[] columnRects;
    /**
     * Cell i belongs to child i: cells 0 and 1 are the left column's value and small cells, and 2
     * and 3 the right column's. onLayout reads them as left by the last onMeasure.
     */
    protected Rect[] cellRects;

    /**
     * Groups children by row so each row ends up with one text size. The task reads the children's
     * laid-out sizes, which is why it is posted rather than run inside onMeasure.
     */
    protected Runnable autoSizeTask = new Runnable() {
        int[] firstGroup = new int[]{0, 2};
        int[] secondGroup = new int[]{1, 3};

        @Override
        public void run() {
            fitTextSizes(firstGroup);
            fitTextSizes(secondGroup);
        }
    };
    /**
     * Pixel spacing between the two columns, before the extra 0.26-column spacing onMeasure adds.
     */
    protected int gap;
    /**
     * Pixels trimmed from each side of a column to form its cells.
     */
    protected int margin;
    protected int extraInset;
    protected float strokeWidth;
    protected int textColor;

    public LayoutSession2ValuesCenter(Context context) {
        this(context, null);
    }

    public LayoutSession2ValuesCenter(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LayoutSession2ValuesCenter(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initRects();

        // Attributes are read by their position in the LayoutSessionRower styleable, and dimension
        // defaults are raw pixel values. ceil rounds gap, margin and extraInset up to whole
        // pixels. The TypedArray has to be recycled once read.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.LayoutSessionRower);
        gap = (int) ceil(a.getDimension(4, 6f));
        margin = (int) ceil(a.getDimension(3, 6f));
        extraInset = (int) ceil(a.getDimension(2, 0f));
        strokeWidth = a.getDimension(1, 1f);
        textColor = a.getColor(0, Color.WHITE);
        a.recycle();
    }



    /**
     * Allocates two column and four cell rectangles once; onMeasure only mutates them, so this
     * must run in the constructor before any measure pass.
     */
    private void initRects() {
        // columns
        columnRects = new Rect[2];
        for (int i = 0; i < 2; i++) {
            columnRects[i] = new Rect();
        }
        // cells
        cellRects = new Rect[4];
        for (int i = 0; i < 4; i++) {
            cellRects[i] = new Rect();
        }
    }

    /**
     * Asks TextViewAutoResize.findMaxTextSize for a size for each listed child, passing its text,
     * paint, current size and the width and height inside its compound padding. It then applies
     * the smallest result, in pixels, to all of them. For example, results of 40 and 32 give both
     * views 32. Every listed child must be a TextView, and an empty list changes nothing.
     */
    protected void fitTextSizes(final int[] viewIds) {
        float minSIze = Float.MAX_VALUE;
        // get a minimum value for viewIds
        for (int i = 0; i < viewIds.length; i++) {
            TextView valueView = (TextView) getChildAt(viewIds[i]);
            int availableWidth = valueView.getWidth() - valueView.getCompoundPaddingLeft() - valueView.getCompoundPaddingRight();
            int availableHeight = valueView.getHeight() - valueView.getCompoundPaddingBottom() - valueView.getCompoundPaddingTop();
            float size = TextViewAutoResize.findMaxTextSize(valueView.getText().toString(), availableWidth, availableHeight, valueView.getPaint(), valueView.getTextSize(), 5f, 0f);
            if (minSIze > size) {
                minSIze = size;
            }
        }
        // set the minimum for both views.
        for (int i=0; i< viewIds.length; i++) {
            ((TextView)getChildAt(viewIds[i])).setTextSize(TypedValue.COMPLEX_UNIT_PX, minSIze);
        }
    }

    /**
     * Ignores the given bounds and places each child at the cellRects entry from the last
     * onMeasure, so it relies on measuring having run first.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int count = getChildCount();
        if (count == 4) {
            for (int i = 0; i < count; i++) {
                final Rect childRect = cellRects[i];
                getChildAt(i).layout(childRect.left + 0, childRect.top + 0
                        , childRect.right + 0, childRect.bottom + 0);
            }
        }
    }

    @SuppressWarnings("SuspiciousNameCombination")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int childCount = getChildCount();
        if (childCount == 4) {

            // horizontal layout
            final int usableWidth = MeasureSpec.getSize(widthMeasureSpec);
            // The width holds 2.52 column widths plus one gap: two columns, 0.13 of a column on
            // each outer side and 0.26 more between them. With a width of 520 and a gap of 8,
            // colWidth is floor(512/2.52)=203 and hInset is 0 plus floor(26.39)=26, so the left
            // column spans 26..229 and the right 289..494.
            final int colWidth = (int) floor((usableWidth - gap) / 2.52f);
            // center on desired space, shifted right by 0.13 of a column.
            final int hInset = (usableWidth - (((int)ceil(colWidth * 2.52f) + gap))) / 2 + (int)floor(colWidth * 0.13f);

            final int outerHeight = MeasureSpec.getSize(heightMeasureSpec);
            // The whole height is the unit, and usableHeight is its 85% share (75% value cell plus
            // 10% small cell) centered by vInset. A height of 200 gives usableHeight 170 and
            // vInset 15, with value cells at 15..165 and small cells at 165..185.
            final float cellHeight = (outerHeight);

            final int usableHeight = (int) floor(cellHeight * 0.85f);
            final int vInset = (outerHeight - usableHeight) / 2;
            final int noGapHeight = (int) floor(cellHeight * 0f);

            columnRects[0].left = hInset;
            columnRects[0].right = (columnRects[0].left + (int) floor(colWidth * 1f));
            columnRects[0].top = vInset;
            columnRects[0].bottom = (columnRects[0].top + usableHeight);

            // Adding the 0.26-column spacing here, and ending this column hInset from the right
            // edge, mirrors the left column's 0.13 shift on the right side.
            columnRects[1].left = columnRects[0].right + gap + (int) floor(colWidth * 0.26f);
            columnRects[1].right = usableWidth - hInset;
            columnRects[1].top = columnRects[0].top;
            columnRects[1].bottom = columnRects[0].bottom;

            cellRects[0].left = columnRects[0].left + margin;
            cellRects[1].left = columnRects[0].left + margin;
            cellRects[2].left = columnRects[1].left + margin;
            cellRects[3].left = columnRects[1].left + margin;

            cellRects[0].right = columnRects[0].right - margin;
            cellRects[1].right = columnRects[0].right - margin;
            cellRects[2].right = columnRects[1].right - margin;
            cellRects[3].right = columnRects[1].right - margin;

            cellRects[0].top = columnRects[0].top;
            cellRects[2].top = columnRects[0].top;
            // Cell heights come from the full height, so after flooring the two cells can fall up
            // to a pixel short of the 85% band.
            cellRects[0].bottom = cellRects[0].top + (int) floor(cellHeight * 0.75f);
            cellRects[2].bottom = cellRects[0].top + (int) floor(cellHeight * 0.75f);

            cellRects[1].top = cellRects[0].bottom + noGapHeight;
            cellRects[3].top = cellRects[0].bottom + noGapHeight;
            cellRects[1].bottom = cellRects[1].top + (int) floor(cellHeight * 0.10f);
            cellRects[3].bottom = cellRects[1].top + (int) floor(cellHeight * 0.10f);


            for (int i = 0; i < childCount; i++) {
                final View child = getChildAt(i);
                final Rect childRect = cellRects[i];
                child.measure(MeasureSpec.makeMeasureSpec(childRect.width(), MeasureSpec.EXACTLY)
                            , MeasureSpec.makeMeasureSpec(childRect.height(), MeasureSpec.EXACTLY));

            }
            // do font sizing
            getChildAt(childCount - 1).post(autoSizeTask);
        }
        // With the children measured, the inherited default sets this view's own measured size
        // from the specs.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
