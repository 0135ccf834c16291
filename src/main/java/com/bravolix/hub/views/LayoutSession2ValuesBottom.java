/*
 * Lays out four children as two side-by-side columns. In each column a tall cell three units high
 * sits over a short one-unit cell, with a gap of a fifth of a unit between them. The parent's
 * rectangles, onLayout and font-fitting task are reused. onMeasure fills the inherited columnRects
 * and cellRects, measures every child to exactly its cell and posts autoSizeTask. It then calls
 * the parent's onMeasure, whose class check skips the parent's own layout, so only this view's
 * measured size gets set.
 */
package com.bravolix.hub.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import static java.lang.Math.ceil;
import static java.lang.Math.floor;

/**
 * Layout for 2 columns of stacked values.
 * Each column has a tall value cell on top and a short cell below it.
 */
public class LayoutSession2ValuesBottom extends LayoutSession2ValuesTop {
    public LayoutSession2ValuesBottom(Context context) {
        this(context, null);
    }

    public LayoutSession2ValuesBottom(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LayoutSession2ValuesBottom(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @SuppressWarnings("SuspiciousNameCombination")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int childCount = getChildCount();
        if (childCount == 4) {

            // horizontal layout
            final int usableWidth = MeasureSpec.getSize(widthMeasureSpec);
            // The width minus one gap splits between two whole-pixel columns, and hInset centers
            // the leftover. For a width of 401 and a gap of 6, colWidth is floor(395/2)=197 and
            // hInset is (401-400)/2=0, so the second column spans 203..401 and is one pixel wider.
            final int colWidth = (int) floor((usableWidth - gap) / 2f);
            final int hInset = (usableWidth - (((int)ceil(colWidth * 2f) + gap))) / 2;

            final int outerHeight = MeasureSpec.getSize(heightMeasureSpec);
            // The height holds 4.2 units plus one margin: 3 for the tall cell, 0.2 for the gap and
            // 1 for the short cell. The cast truncates to whole pixels even though the value is
            // kept as a float. A height of 220 with margin 6 gives cellHeight floor(214/4.2)=50,
            // perfectHeight 216 and vInset 2, so the tall cell spans 2..152 and the short one
            // 162..212.
            final float cellHeight = (int) floor((outerHeight - (margin)) / 4.2f);

            final int perfectHeight = (int) ceil(cellHeight * 4.2f) + (margin);
            final int vInset = (outerHeight - perfectHeight) / 2;
            final int noGapHeight = (int) floor(cellHeight * 0.2f);

            // Columns span the full height; only their horizontal edges feed the cell rectangles.
            columnRects[0].left = hInset;
            columnRects[0].right = (columnRects[0].left + (int) floor(colWidth * 1f));
            columnRects[0].top = 0;
            columnRects[0].bottom = (columnRects[0].top + outerHeight);

            columnRects[1].left = columnRects[0].right + gap;
            columnRects[1].right = usableWidth - hInset;
            columnRects[1].top = columnRects[0].top;
            columnRects[1].bottom = columnRects[0].bottom;


            cellRects[0].left = columnRects[0].left + margin;
            cellRects[1].left = columnRects[0].left + margin;
            cellRects[0].right = columnRects[0].right - margin;
            cellRects[1].right = columnRects[0].right - margin;

            cellRects[0].top = columnRects[0].top + vInset;
            cellRects[0].bottom = cellRects[0].top + (int) floor(cellHeight * 3f);
            cellRects[1].top = cellRects[0].bottom + noGapHeight;
            cellRects[1].bottom = cellRects[1].top + (int) floor(cellHeight * 1f);

            cellRects[2].left = columnRects[1].left + margin;
            cellRects[3].left = columnRects[1].left + margin;
            cellRects[2].right = columnRects[1].right - margin;
            cellRects[3].right = columnRects[1].right - margin;

            // The right column copies the left column's vertical bounds so the rows line up, since
            // autoSizeTask gives cells 0 and 2 one shared text size and cells 1 and 3 another.
            cellRects[2].top = cellRects[0].top;
            cellRects[2].bottom = cellRects[0].bottom;

            cellRects[3].top = cellRects[1].top;
            cellRects[3].bottom = cellRects[1].bottom;

            // Exact specs force each child to its cell size, matching the bounds the inherited
            // onLayout applies from cellRects.
            for (int i = 0; i < childCount; i++) {
                final View child = getChildAt(i);
                final Rect childRect = cellRects[i];
                child.measure(MeasureSpec.makeMeasureSpec(childRect.width(), MeasureSpec.EXACTLY)
                            , MeasureSpec.makeMeasureSpec(childRect.height(), MeasureSpec.EXACTLY));

            }
            // do font sizing
            getChildAt(childCount - 1).post(autoSizeTask);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
