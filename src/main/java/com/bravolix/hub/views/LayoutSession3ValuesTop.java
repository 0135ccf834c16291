/*
 * Lays out six children as three full-width stacked pairs, each a one-unit cell over a three-unit
 * cell. It is also the base for LayoutSession3ValuesBottom, which measures by itself but reuses
 * the rectangles, font fitting and onLayout defined here. onMeasure fills columnRects and
 * cellRects only when the runtime class is exactly this one, then measures each child exactly to
 * its cell and posts autoSizeTask. onLayout places child i in cellRects[i]. Once the children have
 * sizes, the even-indexed children share one text size and the odd-indexed children another.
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
 * Layout for 3 stacked value pairs.
 * Each pair has a short cell on top and a tall cell below it,
 * both spanning the full usable width.
 */
public class LayoutSession3ValuesTop extends ViewGroup {

  /**
   * Three column rectangles in this view's coordinates; only their horizontal edges are used to
   * derive cells.
   */
  protected Rect[] columnRects;
  /**
   * Six cell rectangles, cell i for child i, written by onMeasure here or in the subclass and read
   * by onLayout.
   */
  protected Rect[] cellRects;
  /**
   * Groups the short cells 0, 2 and 4 and the tall cells 1, 3 and 5 so that each group ends up
   * with one text size. The task is posted because it reads the children's laid-out sizes.
   */
  protected Runnable autoSizeTask = new Runnable() {
    int[] firstGroup = new int[]{0, 2, 4};
    int[] secondGroup = new int[]{1, 3, 5};

    @Override
    public void run() {
      fitTextSizes(firstGroup);
      fitTextSizes(secondGroup);
    }
  };
  /**
   * Pixel spacing between adjacent columns; two gaps come off the width.
   */
  protected int gap;
  /**
   * Pixels trimmed from the top of the stack and from each side of the cells.
   */
  protected int margin;
  protected int extraInset;
  protected float strokeWidth;
  protected int textColor;

  public LayoutSession3ValuesTop(Context context) {
    this(context, null);
  }

  public LayoutSession3ValuesTop(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public LayoutSession3ValuesTop(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initRects();

    // Attributes are read by position in the LayoutSessionRower styleable, with raw pixel
    // defaults. ceil rounds gap, margin and extraInset up to whole pixels before the TypedArray is
    // recycled.
    TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.LayoutSessionRower);
    gap = (int) ceil(a.getDimension(4, 6f));
    margin = (int) ceil(a.getDimension(3, 6f));
    extraInset = (int) ceil(a.getDimension(2, 0f));
    strokeWidth = a.getDimension(1, 1f);
    textColor = a.getColor(0, Color.WHITE);
    a.recycle();
  }


  /**
   * Allocates three column and six cell rectangles once; onMeasure only mutates them, so this must
   * run before any measure pass.
   */
  private void initRects() {
    // columns
    columnRects = new Rect[3];
    for (int i = 0; i < 3; i++) {
      columnRects[i] = new Rect();
    }
    // cells
    cellRects = new Rect[6];
    for (int i = 0; i < 6; i++) {
      cellRects[i] = new Rect();
    }
  }

  /**
   * Gets a size per listed TextView from TextViewAutoResize.findMaxTextSize, using the width and
   * height inside its compound padding, and applies the smallest to all of them in pixels. For
   * example, results of 40, 36 and 32 give all three views 32. Every listed child must be a
   * TextView.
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
    // set the minimum for all views.
    for (int i=0; i< viewIds.length; i++) {
      ((TextView)getChildAt(viewIds[i])).setTextSize(TypedValue.COMPLEX_UNIT_PX, minSIze);
    }
  }

  /**
   * Ignores the given bounds and places each of the six children at the cellRects entry from the
   * last onMeasure.
   */
  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    final int count = getChildCount();
    if (count == 6) {
      for (int i = 0; i < count; i++) {
        final Rect childRect = cellRects[i];
        getChildAt(i).layout(childRect.left + 0, childRect.top + 0
            , childRect.right + 0, childRect.bottom + 0);
      }
    }
  }

  /**
   * The class check keeps LayoutSession3ValuesBottom's rectangles from being overwritten when it
   * calls this after measuring; for subclasses only the final super call runs.
   */
  @SuppressWarnings("SuspiciousNameCombination")
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // subclasses measure their children themselves
    if (getClass().equals(LayoutSession3ValuesTop.class)) {
      final int childCount = getChildCount();
      if (childCount == 6) {

        // horizontal layout
        final int usableWidth = MeasureSpec.getSize(widthMeasureSpec);
        // For a width of 600 and a gap of 6, colWidth is floor(588/3)=196 and hInset is 0, giving
        // columns 0..196, 202..398 and 404..600.
        final int colWidth = (int) floor((usableWidth - (gap * 2)) / 3f);
        final int hInset = (usableWidth - (((int) ceil(colWidth * 3f) + (gap * 2)))) / 2;

        final int outerHeight = MeasureSpec.getSize(heightMeasureSpec);
        // Two margins come off the height, and the rest splits into four units: one for the short
        // top cell and three for the tall cell below. A height of 250 with margin 6 gives
        // cellHeight 59 and vInset 1, so the short cell spans 7..66 and the tall one 66..243.
        final int usableHeight = outerHeight - 2 * margin;
        final float cellHeight = (int) floor((usableHeight) / 4f);

        final int perfectHeight = (int) ceil(cellHeight * 4f) + (margin * 2);
        final int vInset = (outerHeight - perfectHeight) / 2;
        final int noGapHeight = (int) floor(cellHeight * 0f);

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

        // Cells run from the first column's left edge to the third column's right edge, less
        // margin, so each spans the whole width.
        cellRects[0].left = cellRects[1].left = columnRects[0].left + margin;
        cellRects[0].right = cellRects[1].right = columnRects[2].right - margin;

        cellRects[0].top = columnRects[0].top + vInset + margin;
        cellRects[0].bottom = cellRects[0].top + (int) floor(cellHeight * 1f);
        cellRects[1].top = cellRects[0].bottom + noGapHeight;
        cellRects[1].bottom = cellRects[1].top + (int) floor(cellHeight * 3f);

        // Cells 2 through 5 copy the rectangles of cells 0 and 1, so every pair occupies the same
        // area.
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

        // Exact specs make each child's size match the bounds onLayout will give it.
        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
            final Rect childRect = cellRects[i];
            child.measure(MeasureSpec.makeMeasureSpec(childRect.width(), MeasureSpec.EXACTLY)
                , MeasureSpec.makeMeasureSpec(childRect.height(), MeasureSpec.EXACTLY));

        }
        // do font sizing
        getChildAt(childCount - 1).post(autoSizeTask);
      }
    }
    // With the children measured, the inherited default sets this view's own measured size from
    // the specs.
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

}
