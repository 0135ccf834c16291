/*
 * Lays out exactly ten TextView children as five columns of two stacked cells, a tall upper cell
 * over a short lower one, and then gives each row one shared text size. onMeasure computes column
 * strips into topRects, derives the ten child bounds in cellRects from them, measures each child
 * to its bounds exactly and posts resizeRunnable; onLayout later places children at those stored
 * bounds. Child 2k is the upper cell of column k and 2k+1 the lower one, so child order decides
 * placement. With any child count other than ten, none of this happens.
 */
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

public class LayoutSession5ValuesBottom extends ViewGroup {
    /**
     * topRects holds the five column strips, of which only left and right feed the cells, and
     * cellRects the ten child bounds; both are allocated once in initRects and overwritten on
     * every measure pass with ten children.
     */
    protected Rect[] topRects, cellRects;
    protected int horizontalGap, verticalGap, innerPadding, color;
    protected float strokeWidth;

    /**
     * Posted to the last child after measuring, so the children have real sizes when their text is
     * fitted; each row is fitted as a group so its five cells end up with one shared size.
     */
    protected Runnable resizeRunnable = new Runnable() {

        // Upper-row (tall) children.
        int[] evenIndices = new int[]{0, 2, 4, 6, 8};
        // Lower-row (short) children.
        int[] oddIndices = new int[]{1, 3, 5, 7, 9};

        @Override
        public void run() {
            resizeTexts(evenIndices);
            resizeTexts(oddIndices);
        }
    };

    public LayoutSession5ValuesBottom(Context context) {
        this(context, null);
    }

    public LayoutSession5ValuesBottom(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public LayoutSession5ValuesBottom(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        initRects();
        TypedArray obtainStyledAttributes = getContext().obtainStyledAttributes(attributeSet, R.styleable.LayoutSessionRower);
        // Attributes are read by index from R.styleable.LayoutSessionRower; gaps and padding are
        // rounded up to whole pixels, and both gaps default to 6 px.
        this.horizontalGap = (int) Math.ceil((double) obtainStyledAttributes.getDimension(4, 6.0f));
        this.verticalGap = (int) Math.ceil((double) obtainStyledAttributes.getDimension(3, 6.0f));
        this.innerPadding = (int) Math.ceil((double) obtainStyledAttributes.getDimension(2, 0.0f));
        this.strokeWidth = obtainStyledAttributes.getDimension(1, 1.0f);
        this.color = obtainStyledAttributes.getColor(0, -1);
        obtainStyledAttributes.recycle();
    }

    private void initRects() {
        int i;
        this.topRects = new Rect[5];
        for (i = 0; i < 5; i++) {
            this.topRects[i] = new Rect();
        }
        this.cellRects = new Rect[10];
        for (i = 0; i < 10; i++) {
            this.cellRects[i] = new Rect();
        }
    }

    /**
     * For each listed child, asks TextViewAutoResize.findMaxTextSize for a size using the text and
     * the area inside the compound padding, keeps the smallest answer, then sets every listed
     * child to it in pixels, so the whole row follows its tightest cell. Each index must name a
     * TextView child, otherwise the cast throws.
     */
    protected void resizeTexts(int[] indices) {
        float minimumTextSize = Float.MAX_VALUE;

        for (int i = 0; i < indices.length; i++) {
            TextView textview = (TextView) this.getChildAt(indices[i]);
            int requestedWidth = textview.getWidth() - textview.getCompoundPaddingLeft() - textview.getCompoundPaddingRight();
            int requestedHeight = textview.getHeight() - textview.getCompoundPaddingBottom() - textview.getCompoundPaddingTop();

            float result = TextViewAutoResize.findMaxTextSize(
                    textview.getText().toString(),
                    requestedWidth,
                    requestedHeight,
                    textview.getPaint(),
                    textview.getTextSize(),
                    5.0f,
                    0.0f);

            if (minimumTextSize > result) {
                minimumTextSize = result;
            }
        }

        for (int i = 0; i < indices.length; i++) {
            TextView textview = (TextView) this.getChildAt(indices[i]);
            textview.setTextSize(TypedValue.COMPLEX_UNIT_PX, minimumTextSize);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Layout children
        int childCount = this.getChildCount();

        // Without exactly ten children cellRects would not match the children, so nothing is
        // placed.
        if (childCount != 10) {
            return;
        }

        Rect rect;

        // Uses the bounds stored by the latest onMeasure; the arguments are ignored, and positions
        // are relative to this view.
        for (int i = 0; i < childCount; i++) {
            rect = this.cellRects[i];
            this.getChildAt(i).layout(
                    rect.left,
                    rect.top,
                    rect.right,
                    rect.bottom
            );
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Subclasses get the plain ViewGroup measure and skip the cell computation, so onLayout
        // then uses cellRects as this method last left them, or all-zero Rects if it never ran.
        if (!this.getClass().equals(LayoutSession5ValuesBottom.class)) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        final int childCount = this.getChildCount();
        if (childCount != 10) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // measure and store view bounds
        int totalWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        // The row is 7.1 cell widths plus four gaps: 1 for the first column, 1.7 for each of the
        // next three, and the rest for the last. Example: width 1000 and gap 6 give (1000-24)/7.1
        // = 137.46, floored to 137; ceil(7.1*137) = 973, so xPadding = (1000-997)/2 = 1.
        float cellPixelWidth = (float) (int) Math.floor((totalWidth - (horizontalGap * 4)) / 7.1000004f);
        int xPadding = (totalWidth - ((int) Math.ceil(7.1000004f * cellPixelWidth) + (horizontalGap * 4))) / 2;

        int totalHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        // Height is four cell heights plus two vertical gaps; the upper cell takes three and the
        // lower one. Example: height 400 and gap 6 give (400-12)/4 = 97 and topMargin =
        // (400-400)/2 = 0.
        float cellPixelHeight = (float) (int) Math.floor((totalHeight - (verticalGap * 2)) / 4f);
        int topMargin = (totalHeight - ((int) Math.ceil(cellPixelHeight * 4) + (verticalGap * 2))) / 2;
        // Always 0, so the lower cells start exactly where the upper ones end.
        int rowGap = (int) Math.floor(0f * cellPixelHeight);

        int startingPadding = 0;

        Rect piece5Rect = topRects[4];
        Rect piece456Rect = topRects[3];
        Rect piece3Rect = topRects[2];
        Rect piece2Rect = topRects[1];
        Rect piece1Rect = topRects[0];

        // Column strips span the full height; only their horizontal edges are used below.
        piece5Rect.top = piece456Rect.top = piece3Rect.top = piece2Rect.top = piece1Rect.top = startingPadding;
        piece5Rect.bottom = piece456Rect.bottom = piece3Rect.bottom = piece2Rect.bottom = piece1Rect.bottom = piece1Rect.top + totalHeight;

        // With the numbers above, columns run 1–138, 144–376, 382–614, 620–852, and the last from
        // 858 to totalWidth - xPadding = 999, which absorbs the rounding leftovers.
        piece1Rect.left = xPadding;
        piece1Rect.right = piece1Rect.left + (int) Math.floor(cellPixelWidth * 1);
        piece2Rect.left = horizontalGap + piece1Rect.right;
        piece2Rect.right = piece2Rect.left + (int) Math.floor(cellPixelWidth * 1.7f);
        piece3Rect.left = horizontalGap + piece2Rect.right;
        piece3Rect.right = piece3Rect.left + (int) Math.floor(cellPixelWidth * 1.7f);
        piece456Rect.left = horizontalGap + piece3Rect.right;
        piece456Rect.right = piece456Rect.left + (int) Math.floor(cellPixelWidth * 1.7f);
        piece5Rect.left = horizontalGap + piece456Rect.right;
        piece5Rect.right = totalWidth - xPadding;

        Rect cellRect1 = cellRects[0];
        Rect cellRect2 = cellRects[1];
        Rect cellRect3 = cellRects[2];
        Rect cellRect4 = cellRects[3];
        Rect cellRect5 = cellRects[4];
        Rect cellRect6 = cellRects[5];
        Rect cellRect7 = cellRects[6];
        Rect cellRect8 = cellRects[7];
        Rect cellRect9 = cellRects[8];
        Rect cellRect10 = cellRects[9];

        // Continuing the example, upper cells span 6–297 (three cell heights) and lower cells
        // 297–394, leaving one verticalGap below.
        cellRect9.top = cellRect7.top = cellRect5.top = cellRect3.top = cellRect1.top = piece1Rect.top + topMargin + verticalGap;
        cellRect9.bottom = cellRect7.bottom = cellRect5.bottom = cellRect3.bottom = cellRect1.bottom = cellRect1.top + (int) Math.floor(3f * cellPixelHeight);
        cellRect10.top = cellRect8.top = cellRect6.top = cellRect4.top = cellRect2.top = cellRect1.bottom + rowGap;
        cellRect10.bottom = cellRect8.bottom = cellRect6.bottom = cellRect4.bottom = cellRect2.bottom = cellRect2.top + (int) Math.floor(1f * cellPixelHeight);

        // Cells are inset from their column by verticalGap on both sides, so with gap 6 the first
        // column's cells span 7–132.
        cellRect1.left = cellRect2.left = piece1Rect.left + verticalGap;
        cellRect1.right = cellRect2.right = piece1Rect.right - verticalGap;

        cellRect3.left = cellRect4.left = piece2Rect.left + verticalGap;
        cellRect3.right = cellRect4.right = piece2Rect.right - verticalGap;

        cellRect5.left = cellRect6.left = piece3Rect.left + verticalGap;
        cellRect5.right = cellRect6.right = piece3Rect.right - verticalGap;

        cellRect7.left = cellRect8.left = piece456Rect.left + verticalGap;
        cellRect7.right = cellRect8.right = piece456Rect.right - verticalGap;

        cellRect9.left = cellRect10.left = piece5Rect.left + verticalGap;
        cellRect9.right = cellRect10.right = piece5Rect.right - verticalGap;

        // Measure children
        Rect rect;
        // EXACTLY specs force each child to its cell size, which resizeTexts then reads back
        // through getWidth and getHeight.
        for (int i = 0; i < childCount; i++) {
            rect = this.cellRects[i];
            this.getChildAt(i)
                    .measure(
                            View.MeasureSpec.makeMeasureSpec(rect.width(), MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(rect.height(), MeasureSpec.EXACTLY)
                    );
        }

        // Posting defers text fitting until after layout; every qualifying measure pass posts
        // again, so the fitting can run several times.
        getChildAt(childCount - 1).post(resizeRunnable);

        // This view's own size comes from the ViewGroup default, which takes the spec sizes unless
        // a spec is UNSPECIFIED.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
