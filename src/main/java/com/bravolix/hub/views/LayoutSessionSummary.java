/*
 * Lays out exactly 28 children as two side-by-side panels of seven rows, each row a label cell
 * followed by a value cell. onMeasure splits the width into a left panel of 2.6 cell widths and a
 * right panel taking the rest, divides the height into seven equal rows with cellSpacing around
 * them, stores each child's bounds in cellRects and measures the child to them; onLayout then
 * places children there. For row r, children 2r and 2r+1 are the left label and value, and 2r+14
 * and 2r+15 the right ones.
 */
package com.bravolix.hub.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.bravolix.hub.R;

public class LayoutSessionSummary extends ViewGroup {
    /**
     * sideRects holds the two panels and cellRects the 28 child bounds; both are reused on every
     * measure pass with 28 children.
     */
    protected Rect[] sideRects, cellRects;
    protected int horizontalPadding, color, cellSpacing;
    protected float strokeWidth;

    public LayoutSessionSummary(Context context) {
        this(context, null);
    }

    public LayoutSessionSummary(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public LayoutSessionSummary(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        this.initRects();
        TypedArray obtainStyledAttributes = this.getContext().obtainStyledAttributes(attributeSet, R.styleable.LayoutSessionSummary);
        // Attributes are read by index from R.styleable.LayoutSessionSummary; horizontalPadding
        // also serves as the top and bottom inset.
        this.horizontalPadding = (int) Math.ceil((double) obtainStyledAttributes.getDimension(2, 15.0f));
        this.strokeWidth = obtainStyledAttributes.getDimension(1, 1.0f);
        this.color = obtainStyledAttributes.getColor(0, -1);
        this.cellSpacing = (int) Math.ceil((double) obtainStyledAttributes.getDimension(3, 6.0f));
        obtainStyledAttributes.recycle();
    }

    private void initRects() {
        int i;
        this.sideRects = new Rect[2];
        for (i = 0; i < 2; i++) {
            this.sideRects[i] = new Rect();
        }
        this.cellRects = new Rect[28];
        for (i = 0; i < 28; i++) {
            this.cellRects[i] = new Rect();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childCount = this.getChildCount();
        // With any other count cellRects would not line up with children, so nothing is placed.
        if (childCount != 28) return;

        Rect rect;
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
        int childCount = this.getChildCount();
        if (childCount == 28) {
            int totalWidth = View.MeasureSpec.getSize(widthMeasureSpec);
            // Width inside the padding is 4.8 cell widths. Example: width 1000 and padding 15 give
            // 970/4.8 = 202.08, floored to 202; ceil(4.8*202) = 970, so xPadding = 0.
            float cellPixelWidth = (float) (int) Math.floor((totalWidth - horizontalPadding * 2) / 4.8f);
            int xPadding = (totalWidth - ((int) Math.ceil(4.8f * cellPixelWidth) + horizontalPadding * 2)) / 2;

            int totalHeight = View.MeasureSpec.getSize(heightMeasureSpec);
            int contentHeight = totalHeight - horizontalPadding * 2;
            // contentHeight already excludes both paddings, so yPadding always comes out 0.
            int yPadding = (totalHeight - (horizontalPadding * 2 + contentHeight)) / 2;
            // seven rows separated and surrounded by cellSpacing
            int rowHeight = (contentHeight - cellSpacing * 8) / 7;
            int rowOffset = (contentHeight - 8 * cellSpacing - rowHeight * 7) / 2;

            Rect leftRect = this.sideRects[0];
            leftRect.left = horizontalPadding + xPadding;
            // With the numbers above the left panel spans 15–540 and the right 540–985, with no
            // gap between them.
            leftRect.right = leftRect.left + (int) Math.floor(2.6f * cellPixelWidth);
            leftRect.top = horizontalPadding + yPadding;
            leftRect.bottom = totalHeight - yPadding - horizontalPadding;

            Rect rightRect = this.sideRects[1];
            rightRect.right = totalWidth - xPadding - horizontalPadding;
            rightRect.left = leftRect.right;
            rightRect.top = leftRect.top;
            rightRect.bottom = leftRect.bottom;

            // The first row starts at 15+1+6 = 22 and each later row 66 px lower, so rows run
            // 22–82, 88–148 and so on.
            int rowTop = leftRect.top + rowOffset + cellSpacing;
            // Labels are one cell width (202 in the example); each value fills the rest of its
            // panel, 217–540 on the left and 742–985 on the right.
            int labelWidth = (int) Math.floor(cellPixelWidth * 1.0f);

            for (int row = 0; row < 7; row++) {
                int index = row * 2;
                Rect leftLabel = this.cellRects[index];
                Rect leftValue = this.cellRects[index + 1];
                Rect rightLabel = this.cellRects[index + 14];
                Rect rightValue = this.cellRects[index + 15];

                leftLabel.top = rowTop;
                leftLabel.bottom = leftLabel.top + rowHeight;
                // rowTop advances here, so the other three cells take this row's top from
                // leftLabel rather than from rowTop.
                rowTop += cellSpacing + rowHeight;
                leftValue.top = leftLabel.top;
                leftValue.bottom = leftLabel.bottom;
                rightLabel.top = leftLabel.top;
                rightLabel.bottom = leftLabel.bottom;
                rightValue.top = leftLabel.top;
                rightValue.bottom = leftLabel.bottom;

                leftLabel.left = leftRect.left;
                leftLabel.right = leftLabel.left + labelWidth;
                leftValue.left = leftLabel.right;
                leftValue.right = leftRect.right;
                rightLabel.left = rightRect.left;
                rightLabel.right = rightLabel.left + labelWidth;
                rightValue.left = rightLabel.right;
                rightValue.right = rightRect.right;
            }

            Rect rect;
            // Children are measured only in the 28-child case; otherwise only super.onMeasure
            // runs.
            for (int i = 0; i < childCount; i++) {
                rect = this.cellRects[i];
                this.getChildAt(i)
                        .measure(
                                View.MeasureSpec.makeMeasureSpec(rect.width(), MeasureSpec.EXACTLY),
                                View.MeasureSpec.makeMeasureSpec(rect.height(), MeasureSpec.EXACTLY)
                        );
            }
        }
        // This view's own size comes from the ViewGroup default based on the specs.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
