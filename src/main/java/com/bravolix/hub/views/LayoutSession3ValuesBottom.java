/*
 * Measures six children into full-width rectangles. Each pair is a tall cell three units high over
 * a short one-unit cell, with a gap of a fifth of a unit. The parent's three column and six cell
 * rectangles, its onLayout and its font-fitting task are reused. onMeasure fills columnRects and
 * cellRects, measures each child exactly to its cell and posts autoSizeTask. It then calls the
 * parent's onMeasure, whose class check skips the parent's layout, so only this view's measured
 * size is set.
 */
package com.bravolix.hub.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import static java.lang.Math.ceil;
import static java.lang.Math.floor;

/**
 * Layout for 3 stacked value pairs.
 * Each pair has a tall value cell on top and a short cell below it,
 * both spanning the full usable width.
 */
public class LayoutSession3ValuesBottom extends LayoutSession3ValuesTop {

    public LayoutSession3ValuesBottom(Context context) {
        this(context, null);
    }

    public LayoutSession3ValuesBottom(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LayoutSession3ValuesBottom(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @SuppressWarnings("SuspiciousNameCombination")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int childCount = getChildCount();
        if (childCount == 6) {

            // horizontal layout
            final int usableWidth = MeasureSpec.getSize(widthMeasureSpec);
            // The width minus two gaps splits into three whole-pixel columns, with hInset
            // centering the leftover. For a width of 602 and a gap of 6, colWidth is
            // floor(590/3)=196 and hInset is (602-600)/2=1, giving columns 1..197, 203..399 and
            // 405..601.
            final int colWidth = (int) floor((usableWidth - (gap * 2)) / 3f);
            final int hInset = (usableWidth - (((int) ceil(colWidth * 3f) + (gap * 2)))) / 2;

            final int outerHeight = MeasureSpec.getSize(heightMeasureSpec);
            // The height holds 4.2 units plus one margin: 3 for the tall cell, 0.2 for the gap and
            // 1 for the short cell. A height of 220 with margin 6 gives cellHeight 50,
            // perfectHeight 216 and vInset 2, so the tall cell spans 2..152 and the short one
            // 162..212.
            final float cellHeight = (int) floor((outerHeight - (margin)) / 4.2f);

            final int perfectHeight = (int) ceil(cellHeight * 4.2f) + (margin);
            final int vInset = (outerHeight - perfectHeight) / 2;
            final int noGapHeight = (int) floor(cellHeight * 0.2f);

            // three columns
            columnRects[0].top = 0;
            columnRects[1].top = 0;
            columnRects[2].top = 0;
            columnRects[0].bottom = columnRects[0].top + outerHeight;
            columnRects[1].bottom = columnRects[0].bottom;
            columnRects[2].bottom = columnRects[0].bottom;

            columnRects[0].left = hInset;
            columnRects[0].right = (columnRects[0].left + (int) floor(colWidth * 1f));
            columnRects[1].left = columnRects[0].right + gap;
            columnRects[1].right = columnRects[1].left + (int) floor(colWidth * 1f);
            columnRects[2].left = columnRects[1].right + gap;
            columnRects[2].right = usableWidth - hInset;

            // Every cell runs from the first column's left edge to the third column's right edge,
            // less margin, so the columns only set the horizontal extent.
            cellRects[0].left = cellRects[1].left = columnRects[0].left + margin;
            cellRects[0].right = cellRects[1].right = columnRects[2].right - margin;

            cellRects[0].top = columnRects[0].top + vInset;
            cellRects[0].bottom = cellRects[0].top + (int) floor(cellHeight * 3f);
            cellRects[1].top = cellRects[0].bottom + noGapHeight;
            cellRects[1].bottom = cellRects[1].top + (int) floor(cellHeight * 1f);

            // Cells 2 through 5 repeat the rectangles of cells 0 and 1, so each pair covers the
            // same area, and autoSizeTask's row groups see equal space.
            cellRects[2].left = cellRects[3].left = columnRects[0].left + margin;
            cellRects[2].right = cellRects[3].right = columnRects[2].right - margin;
            cellRects[2].top = cellRects[0].top;
            cellRects[2].bottom = cellRects[0].bottom;
            cellRects[3].top = cellRects[1].top;
            cellRects[3].bottom = cellRects[1].bottom;

            cellRects[4].left = cellRects[5].left = columnRects[0].left + margin;
            cellRects[4].right = cellRects[5].right = columnRects[2].right - margin;
            cellRects[4].top = cellRects[0].top;
            cellRects[4].bottom = cellRects[0].bottom;
            cellRects[5].top = cellRects[1].top;
            cellRects[5].bottom = cellRects[1].bottom;

            // Exact specs give each child its cell size, and the inherited onLayout applies the
            // same rectangles.
            for (int i = 0; i < childCount; i++) {
                final View child = getChildAt(i);
                final Rect childRect = cellRects[i];
                child.measure(MeasureSpec.makeMeasureSpec(childRect.width(), MeasureSpec.EXACTLY)
                            , MeasureSpec.makeMeasureSpec(childRect.height(), MeasureSpec.EXACTLY));

            }
            // do font sizing
            getChildAt(childCount - 1).post(autoSizeTask);
        }
        // The parent skips its own layout for this class, and only the default measured-size step
        // runs.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
