/*
 * Draws a chart of one or more series with gridlines, axis titles and tick labels, all computed
 * from an AxisModel. Layout runs in recalculate: labels are measured first, then layoutLabels
 * shrinks the content rect by the room labels and titles need and stores the result in
 * model.viewport.scratchRect, the plot area. Only when that rect is non-empty are gridline
 * positions, label and title positions and series geometry computed against it. onMeasure triggers
 * this after deriving the content rect from padding, and the model's style listener triggers it
 * through onTick. onDraw then paints the grid, axes, clipped series, scroll edges and border in
 * that order, and fires the deferred action last; every inner class reads the view's fields and
 * the current model directly.
 */
package com.bravolix.hub.views.graph;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.bravolix.hub.R;
import com.bravolix.hub.util.IntRange;
import com.bravolix.hub.util.MiscUtils;
import com.bravolix.hub.views.TypefaceView;
import com.bravolix.hub.views.scroll.ScrollHelper;
import com.bravolix.hub.views.widget.DeferredAction;

import java.util.ArrayList;

/**
 * Registers itself on the model's style so style changes reach onTick, which rebuilds or re-lays
 * out and then invalidates.
 */
public class GraphView extends TypefaceView implements AxisModel.TickListener {

    /**
     * 0 draws a full rectangle border around the plot, 1 draws the bottom edge plus side and top
     * edges only where no gridline already lies; any other value draws no border in onDraw.
     */
    public int areaStyle;
    public boolean showXGrid;
    /**
     * 1 with a positive dashLength dashes the vertical gridlines with dashLength/dashGap; 2 lets
     * model.prepareXPaint adjust the paint before each vertical line.
     */
    public int dashMode;
    public float dashLength;
    public float dashGap;
    public boolean showYGrid;
    /**
     * Same meaning as dashMode, but for the horizontal gridlines and model.prepareYPaint.
     */
    public int dashModeY;
    public float dashLengthY;
    public float dashGapY;
    /**
     * 0 means no fill is drawn behind the plot.
     */
    public int backgroundColor;
    public int gridColor;
    public float gridWidth;
    public float yLabelTextSize;
    public int yLabelColor;
    public float labelOffsetX;
    public float labelOffsetY;
    public float xLabelSize;
    public int xLabelColor;
    public float xLabelPadding;
    /**
     * 3 reserves room for the x title below the labels; 2 places the title rotated along the right
     * side and reserves right inset for it; other values reserve no title space.
     */
    public int xLabelPosition;
    /**
     * 1 places the x title next to the plot or labels; otherwise it is pushed against the content
     * edge.
     */
    public int xLabelSide;
    public float xTitleSize;
    public float xTitlePadding;
    public float yLabelSize;
    public int yLabelColorAlt;
    public float yLabelPadding;
    /**
     * 1 places the y title horizontally above the plot; 0 reserves left inset for a rotated title
     * on the left.
     */
    public int yLabelSide;
    /**
     * 1 places the y title next to the plot or left labels; otherwise it is pushed against the
     * content edge.
     */
    public int yTitleSide;
    public float yTitleSize;
    public float yTitlePadding;
    /**
     * The four minimum insets are lower bounds that layoutLabels applies to the space measured
     * from labels and titles.
     */
    public float minLeftInset;
    public float minTopInset;
    public float minRightInset;
    public float minBottomInset;
    /**
     * Panning and scaling start disabled in resetTypeface; hitsPlot reports false until panning is
     * turned on.
     */
    public ScrollHelper scrollHelper;
    /**
     * Fired at the very end of every onDraw, after all layers are painted.
     */
    public DeferredAction deferredAction;
    /**
     * Full measured size with its origin at 0,0.
     */
    Rect outerRect;
    /**
     * outerRect minus padding; all plot insets are measured inward from this rect.
     */
    Rect contentRect;
    /**
     * Band below the plot with the plot's width, one x-label line tall, xLabelPadding below the
     * plot bottom.
     */
    RectF xLabelArea;
    /**
     * Cursors that start equal to the plot rect in YAxis.layoutLabels and are pushed outward as
     * each YLabel is positioned, so successive label columns stack.
     */
    RectF leftLabelArea;
    RectF rightLabelArea;
    /**
     * Measured title sizes; positionLabels uses them to size the title rects.
     */
    Rect xTextBounds;
    Rect yTextBounds;
    /**
     * Shared by every inner class; replace it only through setModelDontInvalidate so listeners,
     * viewport and cached layout follow.
     */
    AxisModel model;
    Grid grid;
    XAxis xAxis;
    YAxis yAxis;
    SeriesList seriesList;

    public GraphView(Context context) {
        this(context, null);
    }

    public GraphView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Reads each setting from the GraphView styleable, the second argument of each getter being
     * the default; dimension defaults are returned as given, in raw pixels.
     */
    public GraphView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.GraphView);
        this.areaStyle = a.getInt(0, 0);
        this.showXGrid = a.getBoolean(14, true);
        this.dashMode = a.getInt(17, 0);
        this.dashLength = a.getDimension(16, 6);
        this.dashGap = a.getDimension(15, 2);
        this.showYGrid = a.getBoolean(25, true);
        this.dashModeY = a.getInt(28, 0);
        this.dashLengthY = a.getDimension(27, 4);
        this.dashGapY = a.getDimension(26, 1);
        this.backgroundColor = a.getColor(1, 0);
        this.gridColor = a.getColor(2, 0xa0ffffff);
        this.gridWidth = a.getDimension(9, 1);
        this.yLabelTextSize = a.getDimension(8, 14);
        this.yLabelColor = a.getColor(7, 0xc0ffffff);
        this.labelOffsetX = a.getDimension(5, 10);
        this.labelOffsetY = a.getDimension(6, 10);
        this.xLabelSize = a.getDimension(24, 14);
        this.xLabelColor = a.getColor(23, 0xc0ffffff);
        this.xLabelPadding = a.getDimension(22, 6);
        this.xLabelPosition = a.getInt(20, 3);
        this.xLabelSide = a.getInt(18, 0);
        this.xTitleSize = a.getDimension(21, 24);
        this.xTitlePadding = a.getDimension(19, 20);
        this.yLabelSize = a.getDimension(35, 14);
        this.yLabelColorAlt = a.getColor(34, 0xc0ffffff);
        this.yLabelPadding = a.getDimension(33, 4);
        this.yLabelSide = a.getInt(31, 1);
        this.yTitleSide = a.getInt(29, 0);
        this.yTitleSize = a.getDimension(32, 24);
        this.yTitlePadding = a.getDimension(30, 20);
        this.minLeftInset = a.getDimension(11, 0);
        this.minTopInset = a.getDimension(13, 0);
        this.minRightInset = a.getDimension(12, 0);
        this.minBottomInset = a.getDimension(10, 0);
        // The TypedArray is released back to the framework and must not be read after this.
        a.recycle();
        // Runs after the attributes are read because it chooses the layer type from the dash
        // settings.
        resetTypeface();
    }

    /**
     * Creates all layout state and a fresh model; the model is assigned before the inner helpers
     * are built because the XAxis and YAxis constructors read titles from it.
     */
    public void resetTypeface() {
        this.outerRect = new Rect();
        this.contentRect = new Rect();
        this.xLabelArea = new RectF();
        this.leftLabelArea = new RectF();
        this.rightLabelArea = new RectF();
        this.xTextBounds = new Rect();
        this.yTextBounds = new Rect();
        this.model = new AxisModel();
        // Without this registration, style changes on the model would never reach onTick.
        this.model.style.addListener(this);
        this.scrollHelper = new ScrollHelper(this);
        // The scroll helper works on the same viewport object that layout writes into, so both
        // agree on the plot rect.
        scrollHelper.setViewport(model.viewport);
        scrollHelper.scaleEnabled = false;
        scrollHelper.panEnabled = false;
        grid = new Grid();
        xAxis = new XAxis();
        yAxis = new YAxis();
        seriesList = new SeriesList();
        seriesList.rebuild();
        // Dashed or per-line-styled gridlines put the view on a software layer; the test uses the
        // values at this moment, so changing the dash fields later does not change the layer type.
        if (dashMode == 2 || dashModeY == 2 || (dashMode == 1 && dashLength > 0) || (dashModeY == 1 && dashLengthY > 0)) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        deferredAction = new DeferredAction();
    }

    /**
     * Flag 1 rebuilds series and reloads both titles and then falls through to the re-layout of
     * flags 2 and 3; every flag, known or not, ends with invalidate.
     */
    @Override
    public void onTick(int flag) {
        switch (flag) {
            case 1:
                seriesList.rebuild();
                xAxis.loadTitle();
                yAxis.loadTitle();
                // fall through
            case 2:
            case 3:
                recalculate();
                break;
            default:
                break;
        }
        invalidate();
    }

    /**
     * True only when panning is enabled, the helper reports it can scroll, and the touch lies
     * inside the plot rect.
     */
    public boolean hitsPlot(MotionEvent ev) {
        return scrollHelper.panEnabled && scrollHelper.canScroll() && model.viewport.scratchRect.contains(ev.getX(), ev.getY());
    }

    /**
     * Measuring must come before layoutLabels because the insets come from measured label sizes,
     * and updateLabels must precede YAxis measuring so there is one YLabel per y scale.
     */
    protected void recalculate() {
        grid.measureLabels();
        xAxis.measureLabels();
        yAxis.updateLabels();
        yAxis.measureLabels();
        layoutLabels();
        // Before onMeasure the content rect is all zeros, so left ends at a positive value and
        // right at a negative one, the rect counts as empty and position work is skipped.
        if (!model.viewport.scratchRect.isEmpty()) {
            grid.updatePositions();
            xAxis.layoutLabels();
            yAxis.layoutLabels();
            positionLabels();
            seriesList.updateSeries();
        }
    }

    /**
     * Each inset is the space needed by labels and titles, raised to its minimum, then ceiled and
     * offset by half a pixel so 1-pixel strokes on the plot border land on pixel centres. Example:
     * contentRect.left 0, left labels 30.2 wide, no y title and minLeftInset 0 give left 30.2,
     * ceil 31, plot left 31.5.
     */
    protected void layoutLabels() {
        boolean hasXTitle = !TextUtils.isEmpty(xAxis.title);
        boolean hasYTitle = !TextUtils.isEmpty(yAxis.title);
        if (hasXTitle) {
            MiscUtils.measureText(xAxis.title, xTitleSize, typeface, xTextBounds);
        }
        if (hasYTitle) {
            MiscUtils.measureText(yAxis.title, yTitleSize, typeface, yTextBounds);
        }
        float xLabelHeight = xAxis.getLabelHeight();
        // A title's reserved height includes its padding; with no title nothing is reserved.
        float xTitleHeight = hasXTitle ? xTextBounds.height() + xTitlePadding : 0;
        float yTitleSpace = hasYTitle ? yTextBounds.height() + yTitlePadding : 0;
        // Gap plus label line height, plus the x title only when it sits below the labels
        // (position 3).
        float bottom = xLabelPadding + xLabelHeight + (xLabelPosition == 3 ? xTitleHeight : 0);
        if (bottom < minBottomInset) {
            bottom = minBottomInset;
        }
        float left = yAxis.getLabelsWidth() + (yLabelSide == 0 ? yTitleSpace : 0);
        if (left < minLeftInset) {
            left = minLeftInset;
        }
        // Half the tallest y label, so a label centred on the top edge is not cut off.
        float top = (float) Math.ceil(yAxis.getMaxLabelHeight() / 2);
        // With the y title above the plot, its space wins only when it is at least the minimum.
        // Example: top 7, minTopInset 10, yTitleSpace 30 gives 30; with yTitleSpace 5 the else
        // branch gives 10 and the title space is ignored.
        if (yLabelSide == 1 && yTitleSpace >= minTopInset) {
            if (top < yTitleSpace) {
                top = yTitleSpace;
            }
        } else {
            if (top < minTopInset) {
                top = minTopInset;
            }
        }
        // Half the last x label's width, so a label centred on the right edge still fits.
        float right = (float) Math.ceil(xAxis.getLastLabelWidth() / 2);
        // Same rule as the top inset, applied to a rotated x title on the right (position 2).
        if (xLabelPosition == 2 && xTitleHeight >= minRightInset) {
            if (right < xTitleHeight) {
                right = xTitleHeight;
            }
        } else {
            if (right < minRightInset) {
                right = minRightInset;
            }
        }
        model.viewport.scratchRect.left = contentRect.left + (float) Math.ceil(left) + 0.5f;
        model.viewport.scratchRect.right = contentRect.right - (float) Math.ceil(right) - 0.5f;
        model.viewport.scratchRect.top = contentRect.top + (float) Math.ceil(top) + 0.5f;
        model.viewport.scratchRect.bottom = contentRect.bottom - (float) Math.ceil(bottom) - 0.5f;
        // The x label band shares the plot's horizontal extent, so label and gridline x positions
        // use the same scale.
        xLabelArea.left = model.viewport.scratchRect.left;
        xLabelArea.right = model.viewport.scratchRect.right;
        xLabelArea.top = model.viewport.scratchRect.bottom + xLabelPadding;
        xLabelArea.bottom = xLabelArea.top + xLabelHeight;
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        scrollHelper.computeScroll();
    }

    /**
     * Fills the title rects from the measured text bounds and the already computed plot rect; it
     * must run after YAxis.layoutLabels because one branch reads leftLabelArea.
     */
    public void positionLabels() {
        if (!TextUtils.isEmpty(xAxis.title)) {
            // A rotated title's length runs vertically, so its length is clamped to the plot
            // height while its thickness along x is the text height.
            if (xLabelPosition == 2) {
                int hThick = (int) Math.ceil(xTextBounds.width() <= model.viewport.scratchRect.height() ?
                        xTextBounds.width() :
                        model.viewport.scratchRect.height());
                if (xLabelSide == 1) {
                    xAxis.titleBounds.left = (int) Math.ceil(model.viewport.scratchRect.right + xTitlePadding);
                    xAxis.titleBounds.right = xAxis.titleBounds.left + xTextBounds.height();
                } else {
                    xAxis.titleBounds.right = (int) Math.floor(contentRect.right - xTitlePadding);
                    xAxis.titleBounds.left = xAxis.titleBounds.right - xTextBounds.height();
                }
                // The rotated title's bottom is aligned with the plot bottom and it extends upward
                // by the clamped length.
                xAxis.titleBounds.top = (int) Math.ceil(model.viewport.scratchRect.bottom) - hThick;
                xAxis.titleBounds.bottom = xAxis.titleBounds.top + hThick;
            } else {
                // A horizontal title is clamped to the plot width and centred. Example: plot left
                // 41.5, width 200, title 120 wide give left ceil(81.5) = 82 and right 202.
                int wThick = (int) Math.ceil(xTextBounds.width() <= model.viewport.scratchRect.width() ?
                        xTextBounds.width() :
                        model.viewport.scratchRect.width());
                xAxis.titleBounds.left = (int) Math.ceil(model.viewport.scratchRect.left + (model.viewport.scratchRect.width() - wThick) / 2);
                xAxis.titleBounds.right = xAxis.titleBounds.left + wThick;
                if (xLabelSide == 1) {
                    xAxis.titleBounds.top = (int) Math.ceil(xLabelArea.bottom + xTitlePadding);
                    xAxis.titleBounds.bottom = xAxis.titleBounds.top + xTextBounds.height();
                } else {
                    // Otherwise the title is pushed against the bottom of the content rect,
                    // padding above it.
                    xAxis.titleBounds.bottom = (int) Math.floor(contentRect.bottom - xTitlePadding);
                    xAxis.titleBounds.top = xAxis.titleBounds.bottom - xTextBounds.height();
                }
            }
        }
        if (!TextUtils.isEmpty(yAxis.title)) {
            // Side 1 draws the y title horizontally, starting at the plot's left edge and clamped
            // to the plot width.
            if (yLabelSide == 1) {
                int wThick = (int) Math.ceil(yTextBounds.width() <= model.viewport.scratchRect.width() ?
                        yTextBounds.width() :
                        model.viewport.scratchRect.width());
                yAxis.titleBounds.left = (int) Math.floor(model.viewport.scratchRect.left);
                yAxis.titleBounds.right = yAxis.titleBounds.left + wThick;
                if (yTitleSide == 1) {
                    // yTitleSide 1 sits just above the plot, padding below the title; otherwise it
                    // hugs the content top.
                    yAxis.titleBounds.bottom = (int) Math.floor(model.viewport.scratchRect.top - yTitlePadding);
                    yAxis.titleBounds.top = yAxis.titleBounds.bottom - yTextBounds.height();
                } else {
                    yAxis.titleBounds.top = (int) Math.ceil(contentRect.top + yTitlePadding);
                    yAxis.titleBounds.bottom = yAxis.titleBounds.top + yTextBounds.height();
                }
            } else {
                // The rotated y title is clamped to the plot height and centred vertically beside
                // the plot.
                int hThick = (int) Math.ceil(yTextBounds.width() <= model.viewport.scratchRect.height() ?
                        yTextBounds.width() :
                        model.viewport.scratchRect.height());
                if (yTitleSide == 1) {
                    // leftLabelArea.left has already been moved past every left label column, so
                    // the title sits outside them.
                    yAxis.titleBounds.right = (int) Math.ceil(leftLabelArea.left - yTitlePadding);
                    yAxis.titleBounds.left = yAxis.titleBounds.right - yTextBounds.height();
                } else {
                    yAxis.titleBounds.left = (int) Math.ceil(contentRect.left + yTitlePadding);
                    yAxis.titleBounds.right = yAxis.titleBounds.left + yTextBounds.height();
                }
                yAxis.titleBounds.top = (int) Math.floor(model.viewport.scratchRect.top + (model.viewport.scratchRect.height() - hThick) / 2);
                yAxis.titleBounds.bottom = yAxis.titleBounds.top + hThick;
            }
        }
    }

    /**
     * Grid and background go first so axes and series paint over them, and the border goes last
     * over the series; the same Paint passes through every step, so each step sets the style,
     * colour and size it relies on.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTypeface(typeface);
        grid.drawGrid(canvas, paint);
        xAxis.drawAxis(canvas, paint);
        yAxis.drawAxis(canvas, paint);
        seriesList.drawSeries(canvas, paint);
        scrollHelper.drawEdges(canvas);
        // The border uses the grid's colour and stroke width.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(gridWidth);
        paint.setColor(gridColor);
        if (areaStyle == 0) {
            canvas.drawRect(model.viewport.scratchRect, paint);
        } else if (areaStyle == 1) {
            canvas.drawLine(model.viewport.scratchRect.left, model.viewport.scratchRect.bottom,
                    model.viewport.scratchRect.right, model.viewport.scratchRect.bottom, paint);
        }
        // Fires after everything has been drawn for this frame.
        deferredAction.fire();
    }

    /**
     * Takes the spec sizes as given regardless of mode, derives the content rect from padding and
     * re-runs the whole layout on each measure pass.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int desiredHeight = MeasureSpec.getSize(heightMeasureSpec);
        outerRect.left = 0;
        outerRect.top = 0;
        outerRect.right = desiredWidth;
        outerRect.bottom = desiredHeight;
        contentRect.left = outerRect.left + getPaddingLeft();
        contentRect.top = outerRect.top + getPaddingTop();
        contentRect.right = outerRect.right - getPaddingRight();
        contentRect.bottom = outerRect.bottom - getPaddingBottom();
        recalculate();
        setMeasuredDimension(desiredWidth, desiredHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scroll helper gets the event first; only if it declines does default View handling
        // run.
        return scrollHelper.onTouchEvent(event) || super.onTouchEvent(event);
    }

    /**
     * Swaps the model and schedules a redraw.
     */
    public void setModel(AxisModel model) {
        setModelDontInvalidate(model);
        invalidate();
    }

    /**
     * Moves the listener from the old model to the new one so only the current model's changes
     * reach onTick, then re-points scrolling and rebuilds series and titles before layout reads
     * them; no redraw is requested here.
     */
    public void setModelDontInvalidate(AxisModel model) {
        this.model.style.removeListener(this);
        this.model = model;
        this.model.style.addListener(this);
        scrollHelper.setViewport(this.model.viewport);
        seriesList.rebuild();
        xAxis.loadTitle();
        yAxis.loadTitle();
        recalculate();
    }

    /**
     * Holds vertical and horizontal gridline pixel positions and the bounds of per-point labels
     * drawn inside the plot.
     */
    class Grid {

        /**
         * A start of -1 marks a range with no entries, and every user checks it before indexing.
         */
        IntRange xRange = new IntRange(-1, -1);
        IntRange yRange = new IntRange(-1, -1);
        /**
         * Pixel positions, each ending in .5, filled by updatePositions and read only by drawGrid.
         */
        float[] xPositions = new float[0];
        float[] yPositions = new float[0];
        IntRange labelRange = new IntRange(-1, -1);
        Rect[] labelBounds = new Rect[0];

        /**
         * Measures per-point label texts when model.minIndex is positive; the Rect array is reused
         * when its length matches, otherwise reallocated. Example: a range of 5 labels with 5
         * cached rects re-measures in place without allocating.
         */
        void measureLabels() {
            if (model.minIndex() > 0) {
                model.lastIndexRange(labelRange);
                if (labelRange.start != -1) {
                    int l = labelRange.length();
                    if (labelBounds.length != l) {
                        labelBounds = new Rect[l];
                        for (int i = 0; i < l; i++) {
                            labelBounds[i] = new Rect();
                        }
                    }
                    for (int i = 0; i < l; i++) {
                        MiscUtils.measureText(model.formatLabel(labelRange.start + i), yLabelTextSize, typeface, labelBounds[i]);
                    }
                }
            } else {
                // An empty array keeps later loops from touching stale rects.
                labelBounds = new Rect[0];
            }
        }

        /**
         * Only for areaStyle 1: draws the left and right plot edges where no vertical gridline
         * already lies on them. When the x grid is hidden or has no lines, both edges are drawn.
         */
        void drawSideLines(Canvas canvas, Paint paint) {
            if (areaStyle == 1) {
                // draw side lines
                boolean double_ = !showXGrid || model.countX() == 0 || xRange.start == -1;
                // A normalized first position of 0 puts that gridline exactly on the left edge, so
                // the side line would be redundant.
                boolean alignLeft = double_ || (showXGrid && model.normalizedXScaled(xRange.start) != 0);
                boolean alignRight = double_ || (showXGrid && model.normalizedXScaled(xRange.end) != 1);
                if (alignLeft) {
                    canvas.drawLine(xLabelArea.left, model.viewport.scratchRect.bottom, xLabelArea.left, model.viewport.scratchRect.top, paint);
                }
                if (alignRight) {
                    canvas.drawLine(xLabelArea.right, model.viewport.scratchRect.bottom, xLabelArea.right, model.viewport.scratchRect.top, paint);
                }
            }
        }

        /**
         * Converts normalized model positions into pixel positions, then places per-point labels.
         * Example: band left 41.5, width 200, normalized 0.25 give floor(91.5) = 91, stored as
         * 91.5 so a 1-pixel line covers exactly one column.
         */
        void updatePositions() {
            // When the x grid is hidden the old positions are kept, but drawGrid never reads them
            // in that case.
            if (showXGrid) {
                // Compute positions of vertical lines
                if (model.countX() > 0) {
                    model.xRangeAll(xRange);
                    if (xRange.start != -1) {
                        int l = xRange.length();
                        if (xPositions.length != l) {
                            xPositions = new float[l];
                        }
                        // Compute the positions
                        float contentWidth = xLabelArea.width();
                        for (int i = 0; i < l; i++) {
                            float x = (float) Math.floor(xLabelArea.left + model.normalizedXScaled(xRange.start + i) * contentWidth);
                            xPositions[i] = x + .5f;
                        }
                    }
                } else {
                    xPositions = new float[0];
                }
            }
            if (showYGrid) {
                // Compute positions of horizontal lines
                if (model.maxY() > 0) {
                    model.yRange(yRange);
                    if (yRange.start != -1) {
                        int l = yRange.length();
                        if (yPositions.length != l) {
                            yPositions = new float[l];
                        }
                        // y grows upward from the plot bottom. Example: bottom 300.5, height 250,
                        // normalized 0.4 give floor(200.5) = 200, stored as 200.5.
                        float contentHeight = model.viewport.scratchRect.height();
                        // Compute the positions
                        for (int i = 0; i < l; i++) {
                            float y = (float) Math.floor(model.viewport.scratchRect.bottom - model.normalizedYScaled(yRange.start + i) * contentHeight);
                            yPositions[i] = y + .5f;
                        }
                    }
                } else {
                    yPositions = new float[0];
                }
            }
            // Compute positions of labels
            if (model.minIndex() > 0) {
                if (labelRange.start != -1) {
                    int l = labelRange.length();
                    int xPos;
                    int yPos;
                    PointF p = new PointF();
                    for (int i = 0; i < l; i++) {
                        Rect labelBound = labelBounds[i];
                        model.scaledPointAt(labelRange.start + i, p);
                        // Offset 1 centres the label on the point, 2 puts it labelOffsetX to the
                        // left, anything else labelOffsetX to the right. Example: point x 100,
                        // label 30 wide, offset 10 give 85, 60 and 110.
                        switch (model.offsetX(labelRange.start + i)) {
                            case 1:
                                xPos = (int) Math.ceil(p.x - labelBound.width() / 2);
                                break;

                            case 2:
                                xPos = (int) Math.ceil(p.x - labelOffsetX - labelBound.width());
                                break;

                            default:
                                xPos = (int) Math.ceil(p.x + labelOffsetX);
                                break;
                        }
                        // The same rule vertically: 1 centres, 2 places the label above the point,
                        // anything else below it.
                        switch (model.offsetY(labelRange.start + i)) {
                            case 1:
                                yPos = (int) Math.ceil(p.y - labelBound.height() / 2);
                                break;

                            case 2:
                                yPos = (int) Math.ceil(p.y - labelOffsetY - labelBound.height());
                                break;

                            default:
                                yPos = (int) Math.ceil(p.y + labelOffsetY);
                                break;
                        }
                        // offsetTo keeps the measured size and moves only the top-left corner.
                        labelBound.offsetTo(xPos, yPos);
                    }
                }
            }
        }

        /**
         * Only for areaStyle 1: draws the top edge unless the topmost horizontal gridline already
         * lies on it at normalized 1; with the y grid hidden or empty it is always drawn.
         */
        void drawTopLine(Canvas canvas, Paint paint) {
            if (areaStyle == 1) {
                // draw top line
                boolean double_ = !showYGrid || model.maxY() == 0 || yRange.start == -1;
                boolean alignTop = double_ || (showYGrid && model.normalizedYScaled(yRange.end) != 1);
                if (alignTop) {
                    canvas.drawLine(model.viewport.scratchRect.left, model.viewport.scratchRect.top, model.viewport.scratchRect.right, model.viewport.scratchRect.top, paint);
                }
            }
        }

        /**
         * Paints background, vertical gridlines, side edges, horizontal gridlines, the top edge
         * and finally the per-point labels, relying on positions computed by updatePositions.
         */
        void drawGrid(Canvas canvas, Paint paint) {
            if (backgroundColor != 0) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(backgroundColor);
                canvas.drawRect(model.viewport.scratchRect, paint);
            }
            // draw grid lines
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(gridColor);
            paint.setStrokeWidth(gridWidth);
            if (showXGrid && model.countX() > 0 && xRange.start != -1) {
                int count = xRange.length();
                if (count > 0) {
                    // The dash effect is set once for all vertical lines and cleared again before
                    // the side edges so those stay solid.
                    if (dashMode == 1 && dashLength > 0) {
                        paint.setPathEffect(new DashPathEffect(new float[]{dashLength, dashGap}, 0));
                    }
                    // with a full border, a line lying on that border is skipped
                    if (areaStyle != 0 || model.normalizedXScaled(xRange.start) != 0) {
                        if (dashMode == 2)
                            model.prepareXPaint(0, paint);
                        canvas.drawLine(xPositions[0], model.viewport.scratchRect.bottom, xPositions[0], model.viewport.scratchRect.top, paint); // first line
                    }
                    // draw vertical lines
                    for (int i = 1, e = count - 2; i <= e; i++) {
                        if (dashMode == 2)
                            model.prepareXPaint(i, paint);
                        canvas.drawLine(xPositions[i], model.viewport.scratchRect.bottom, xPositions[i], model.viewport.scratchRect.top, paint);
                    }
                    // The count check keeps a single line from being drawn twice as both first and
                    // last.
                    if (count > 1 && (areaStyle != 0 || model.normalizedXScaled(xRange.end) != 1)) {
                        if (dashMode == 2)
                            model.prepareXPaint(count - 1, paint);
                        canvas.drawLine(xPositions[count - 1], model.viewport.scratchRect.bottom, xPositions[count - 1], model.viewport.scratchRect.top, paint); // last line
                    }
                }
            }
            // Restores the grid colour for the lines that follow in case per-line preparation
            // changed it.
            if (dashMode == 2)
                paint.setColor(gridColor);
            paint.setPathEffect(null);
            drawSideLines(canvas, paint);
            if (showYGrid && model.maxY() > 0 && yRange.start != -1) {
                int count = yRange.length();
                if (count > 0) {
                    if (dashModeY == 1 && dashLengthY > 0) {
                        paint.setPathEffect(new DashPathEffect(new float[]{dashLengthY, dashGapY}, 0));
                    }
                    // with a full border, a last line lying on that border is skipped
                    if (count > 1 && (areaStyle != 0 || model.normalizedYScaled(yRange.end) != 1)) {
                        if (dashModeY == 2)
                            model.prepareYPaint(count - 1, paint);
                        canvas.drawLine(model.viewport.scratchRect.left, yPositions[count - 1], model.viewport.scratchRect.right, yPositions[count - 1], paint); // last line
                    }
                    // draw horizontal lines
                    for (int i = count - 2; i >= 1; i--) {
                        if (dashModeY == 2)
                            model.prepareYPaint(i, paint);
                        canvas.drawLine(model.viewport.scratchRect.left, yPositions[i], model.viewport.scratchRect.right, yPositions[i], paint);
                    }
                    // The bottom line is skipped whenever it lies on the bottom edge, regardless
                    // of style, since styles 0 and 1 both stroke the bottom edge in onDraw.
                    if (model.normalizedYScaled(yRange.start) != 0) {
                        if (dashModeY == 2)
                            model.prepareYPaint(0, paint);
                        canvas.drawLine(model.viewport.scratchRect.left, yPositions[0], model.viewport.scratchRect.right, yPositions[0], paint); // first line
                    }
                }
            }
            if (dashModeY == 2)
                paint.setColor(gridColor);
            paint.setPathEffect(null);
            drawTopLine(canvas, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(yLabelTextSize);
            paint.setColor(yLabelColor);
            // Each label's alignment matches the edge its rect was anchored to in updatePositions;
            // offsets other than 0, 1 and 2 were laid out there but are not drawn here.
            if (model.minIndex() > 0) {
                if (labelRange.start != -1) {
                    int l = labelRange.length();
                    for (int i = 0; i < l; i++) {
                        Rect labelBound = labelBounds[i];
                        String text;
                        float x;
                        switch (model.offsetX(labelRange.start + i)) {
                            case 0:
                                paint.setTextAlign(Paint.Align.LEFT);
                                text = model.formatLabel(labelRange.start + i);
                                x = labelBound.left;
                                break;

                            case 1:
                                paint.setTextAlign(Paint.Align.CENTER);
                                text = model.formatLabel(labelRange.start + i);
                                x = labelBound.exactCenterX();
                                break;

                            case 2:
                                paint.setTextAlign(Paint.Align.RIGHT);
                                text = model.formatLabel(labelRange.start + i);
                                x = labelBound.right;
                                break;

                            default:
                                continue;
                        }
                        // The text baseline is placed on the rect's bottom edge.
                        canvas.drawText(text, x, labelBound.bottom, paint);
                    }
                }
            }
        }
    }

    /**
     * Holds the x title and the x tick labels, measured and laid out along xLabelArea.
     */
    class XAxis {

        /**
         * Read from the model by loadTitle, which runs at construction, on flag 1 in onTick and on
         * a model swap.
         */
        String title;
        IntRange range = new IntRange(-1, -1);
        Rect[] bounds = new Rect[0];
        /**
         * Filled by positionLabels and read only when drawing.
         */
        Rect titleBounds;

        XAxis() {
            loadTitle();
            titleBounds = new Rect();
        }

        void loadTitle() {
            title = model.xAxisTitle();
        }

        /**
         * Draws the title from titleBounds, then each tick label centred on its rect with the
         * baseline at the rect bottom.
         */
        void drawAxis(Canvas canvas, Paint paint) {
            // draw title
            paint.setColor(xLabelColor);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(xTitleSize);
            if (title != "") {
                paint.setTextAlign(Paint.Align.LEFT);
                // After rotating 270 degrees about the rect's bottom-left corner the text runs
                // upward from the bottom, and shifting the baseline by the rect width (the text
                // height) keeps the glyphs inside the rect.
                if (xLabelPosition == 2) {
                    canvas.save();
                    canvas.rotate(270, titleBounds.left, titleBounds.bottom);
                    canvas.drawText(title, titleBounds.left, titleBounds.bottom + titleBounds.width(), paint);
                    canvas.restore();
                } else {
                    canvas.drawText(title, titleBounds.left, titleBounds.bottom, paint);
                }
            }
            // draw labels
            paint.setTextSize(xLabelSize);
            paint.setTextAlign(Paint.Align.CENTER);
            if (model.maxX() > 0) {
                int count;
                if (range.start != -1) {
                    count = range.length();
                    String text = model.formatX(range.start);
                    // the first label is skipped when it repeats the first y label
                    if (model.isHighlighted(0) || yAxis.labels.size() == 0 || !text.equals(yAxis.labels.get(0).getText())) {
                        Rect labelBound = bounds[0];
                        canvas.drawText(model.formatX(range.start), labelBound.exactCenterX(), labelBound.bottom, paint);
                    }
                    // and display the rest
                    for (int i = 1, e = count; i < e; i++) {
                        Rect labelBound = bounds[i];
                        canvas.drawText(model.formatX(range.start + i), labelBound.exactCenterX(), labelBound.bottom, paint);
                    }
                }
            }
        }

        /**
         * Measures a fixed digit string rather than the real labels, so the reserved height does
         * not change with the values; with no x labels it is 0 and only xLabelPadding is reserved.
         */
        float getLabelHeight() {
            float xLabelHeight = 0;
            if (model.maxX() > 0) {
                Rect xLabelBounds = new Rect();
                MiscUtils.measureText("0123456789", xLabelSize, typeface, xLabelBounds);
                xLabelHeight = xLabelBounds.height();
            }
            return xLabelHeight;
        }

        /**
         * Reads the bounds from the latest measureLabels; 0 when there are none.
         */
        float getLastLabelWidth() {
            float w = bounds.length > 0 ? bounds[bounds.length - 1].width() : 0;
            return w;
        }

        /**
         * Measures every label text in the model's range; the Rect array is reused when its length
         * matches, otherwise rebuilt.
         */
        void measureLabels() {
            if (model.maxX() > 0) {
                model.lastIndexRange(range);
                if (range.start != -1) {
                    int l = range.length();
                    if (bounds.length != l) {
                        bounds = new Rect[l];
                        for (int i = 0; i < l; i++) {
                            bounds[i] = new Rect();
                        }
                    }
                    for (int i = 0; i < l; i++) {
                        MiscUtils.measureText(model.formatX(range.start + i), xLabelSize, typeface, bounds[i]);
                    }
                }
            } else {
                bounds = new Rect[0];
            }
        }

        /**
         * Centres each label on its x position and bottom-aligns it in the band. Example: band
         * left 41.5, width 200, position 0.5 and a label 20 wide give ceil(141.5) - 10 = 132.
         */
        void layoutLabels() {
            if (model.maxX() > 0 && range.start != -1) {
                int l = range.length();
                // position labels along the x label area
                float contentWidth = xLabelArea.width();
                for (int i = 0; i < l; i++) {
                    Rect labelRect = bounds[i];
                    int xPos = (int) Math.ceil(xLabelArea.left + model.normalizedXAt(range.start + i) * contentWidth) - labelRect.width() / 2;
                    labelRect.offsetTo(xPos, (int) (Math.ceil(xLabelArea.bottom - labelRect.height())));
                }
            }
        }
    }

    /**
     * Keeps one YLabel per y scale reported by model.seriesIndex and lays their columns out around
     * the plot.
     */
    class YAxis {

        String title;
        ArrayList<YLabel> labels = new ArrayList<YLabel>();
        Rect titleBounds;

        public YAxis() {
            loadTitle();
            titleBounds = new Rect();
        }

        void loadTitle() {
            title = model.yAxisTitle();
        }

        /**
         * The title is horizontal when yLabelSide is 1, otherwise rotated with the same 270-degree
         * trick as the x title.
         */
        void drawAxis(Canvas canvas, Paint paint) {
            // draw title
            paint.setColor(yLabelColorAlt);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(yTitleSize);
            if (title != "") {
                paint.setTextAlign(Paint.Align.LEFT);
                if (yLabelSide == 1) {
                    canvas.drawText(title, titleBounds.left, titleBounds.bottom, paint);
                } else {
                    canvas.save();
                    canvas.rotate(270, titleBounds.left, titleBounds.bottom);
                    canvas.drawText(title, titleBounds.left, titleBounds.bottom + titleBounds.width(), paint);
                    canvas.restore();
                }
            }
            // draw labels
            int s = labels.size();
            for (int i = 0; i < s; i++) {
                labels.get(i).drawLabels(canvas, paint);
            }
        }

        /**
         * The list is rebuilt only when the count changes; otherwise existing YLabel objects and
         * their cached rects are kept, each index matching its list position.
         */
        void updateLabels() {
            int count = model.seriesIndex();
            if (labels.size() != count) {
                labels.clear();
                for (int i = 0; i < count; i++) {
                    labels.add(new YLabel(i));
                }
            }
        }

        void measureLabels() {
            int s = labels.size();
            for (int i = 0; i < s; i++) {
                labels.get(i).measure();
            }
        }

        /**
         * Sums only the columns that YLabel.position places outside the plot on the left (not
         * highlighted, step 1), each taking its widest text plus padding. Example: widths 24 and
         * 30 with padding 4 give 62.
         */
        float getLabelsWidth() {
            float w = 0;
            int s = labels.size();
            for (int i = 0; i < s; i++) {
                if (!model.isHighlighted(i) && model.labelStep(i) == 1) {
                    w += labels.get(i).maxWidth + yLabelPadding;
                }
            }
            return w;
        }

        /**
         * Both cursors start at the plot rect and each label moves one of them outward, so columns
         * stack in list order.
         */
        void layoutLabels() {
            rightLabelArea.set(model.viewport.scratchRect);
            leftLabelArea.set(model.viewport.scratchRect);
            int s = labels.size();
            for (int i = 0; i < s; i++) {
                labels.get(i).position();
            }
        }

        /**
         * Takes the largest YLabel.getHeight, which layoutLabels halves to size the top inset.
         */
        float getMaxLabelHeight() {
            float h = 0;
            int s = labels.size();
            for (int i = 0; i < s; i++) {
                float current = labels.get(i).getHeight();
                if (h < current) {
                    h = current;
                }
            }
            return h;
        }
    }

    /**
     * Measures, positions and draws the tick labels of one y scale.
     */
    class YLabel {

        int index;
        IntRange range;
        Rect[] bounds;
        /**
         * Reset at the start of each measure so it reflects only the current texts; it sets how
         * far the cursor moves past this column.
         */
        float maxWidth; // biggest text width

        YLabel(int index) {
            this.index = index;
            range = new IntRange(-1, -1);
            bounds = new Rect[0];
            maxWidth = 0;
        }

        /**
         * Leaves maxWidth at 0 when the scale has no values or an empty range.
         */
        void measure() {
            maxWidth = 0;
            if (model.countY(index) > 0) {
                model.yIndexRange(index, range);
                if (range.start != -1) {
                    measureTexts();
                }
            }
        }

        /**
         * Highlighted labels are left-aligned at their rect's left edge and the rest right-aligned
         * at the right edge, matching how position anchored them.
         */
        void drawLabels(Canvas canvas, Paint paint) {
            paint.setColor(yLabelColorAlt);
            paint.setTextSize(yLabelSize);
            paint.setStyle(Paint.Style.FILL);
            if (model.countY(index) > 0) {
                if (range.start != -1) {
                    int l = range.length();
                    if (model.isHighlighted(index)) {
                        paint.setTextAlign(Paint.Align.LEFT);
                        for (int i = 0; i < l; i++) {
                            Rect labelBound = bounds[i];
                            canvas.drawText(model.formatY(index, range.start + i), labelBound.left, labelBound.bottom, paint);
                        }
                    } else {
                        paint.setTextAlign(Paint.Align.RIGHT);
                        for (int i = 0; i < l; i++) {
                            Rect labelBound = bounds[i];
                            canvas.drawText(model.formatY(index, range.start + i), labelBound.right, labelBound.bottom, paint);
                        }
                    }
                }
            }
        }

        /**
         * Uses the last label's height as the column's height; 0 when nothing has been measured.
         */
        float getHeight() {
            return bounds.length > 0 ? bounds[bounds.length - 1].height() : 0;
        }

        /**
         * The first label's text, or an empty string when there is no range; XAxis compares its
         * first label against this.
         */
        String getText() {
            return range.start != -1 ? model.formatY(index, range.start) : "";
        }

        /**
         * Reuses the Rect array when the length matches; each measured width can raise maxWidth.
         */
        void measureTexts() {
            int l = range.length();
            if (l > 0) {
                if (bounds.length != l) {
                    bounds = new Rect[l];
                    for (int i = 0; i < l; i++) {
                        bounds[i] = new Rect();
                    }
                }
                for (int i = 0; i < l; i++) {
                    Rect labelBounds = bounds[i];
                    MiscUtils.measureText(model.formatY(index, range.start + i), yLabelSize, typeface, labelBounds);

                    float width = labelBounds.width();
                    if (maxWidth < width) {
                        maxWidth = width;
                    }
                }
            } else {
                bounds = new Rect[0];
            }
        }

        /**
         * Places labels by step and highlight: step 1 highlighted goes inside the plot from its
         * left edge, step 1 other goes outside on the left, right-aligned and vertically centred;
         * other steps use the plot's right edge the same way. Example for step 1 other: cursor
         * 41.5, padding 4, label 24x12, bottom 300.5, height 250, value 0.4 give x floor(13.5) =
         * 13 and y 200 - 6 = 194.
         */
        void position() {
            if ((model.countY(index) > 0) && (range.start != -1)) {
                int count = range.length();
                if (model.labelStep(index) == 1) {
                    if (model.isHighlighted(index)) {
                        float contentHeight = rightLabelArea.height();
                        // Padding first, then the column, then the cursor advances by maxWidth so
                        // the next highlighted column starts after this one.
                        rightLabelArea.left += yLabelPadding;
                        for (int i = 0; i < count; i++) {
                            Rect labelBound = bounds[i];
                            float y = model.normalizedYAt(index, range.start + i);
                            // Highlighted labels hang below their value line, offset downward by
                            // yLabelPadding instead of being centred.
                            labelBound.offsetTo((int) Math.floor(rightLabelArea.left),
                                    (int) Math.floor(rightLabelArea.bottom - (y * contentHeight) + yLabelPadding));
                        }
                        rightLabelArea.left += maxWidth;
                    } else {
                        float contentHeight = leftLabelArea.height();
                        leftLabelArea.left -= yLabelPadding;
                        for (int i = 0; i < count; i++) {
                            Rect labelBounds = bounds[i];
                            float y = model.normalizedYAt(index, range.start + i);
                            int h = labelBounds.height() / 2;
                            float x = leftLabelArea.left - labelBounds.width();
                            labelBounds.offsetTo((int) Math.floor(x), (int) Math.floor(leftLabelArea.bottom - (y * contentHeight)) - h);
                        }
                        // Moving the cursor left by the widest label makes the next column sit
                        // further out; getLabelsWidth reserved exactly this space.
                        leftLabelArea.left -= maxWidth;
                    }
                } else {
                    if (model.isHighlighted(index)) {
                        float contentHeight = rightLabelArea.height();
                        rightLabelArea.right -= yLabelPadding;
                        for (int i = 0; i < count; i++) {
                            Rect labelBound = bounds[i];
                            float y = model.normalizedYAt(index, range.start + i);
                            float x = rightLabelArea.right - labelBound.width();
                            labelBound.offsetTo((int) Math.floor(x),
                                    (int) Math.floor(rightLabelArea.bottom - (y * contentHeight) + yLabelPadding));
                        }
                        rightLabelArea.right -= maxWidth;
                    } else {
                        float contentHeight = leftLabelArea.height();
                        leftLabelArea.right += yLabelPadding;
                        for (int i = 0; i < count; i++) {
                            Rect labelBounds = bounds[i];
                            float y = model.normalizedYAt(index, range.start + i);
                            int h = labelBounds.height() / 2;
                            labelBounds.offsetTo((int) Math.floor(leftLabelArea.right),
                                    (int) Math.floor(leftLabelArea.bottom - (y * contentHeight)) - h);
                        }
                        leftLabelArea.right += maxWidth;
                    }
                }
            }
        }
    }

    /**
     * Holds one Series per model.seriesCount entry.
     */
    class SeriesList {

        Series[] series = new Series[0];

        /**
         * Creates new Series objects on every call, even when the count is unchanged, so each one
         * reloads its style; their geometry stays empty until updateSeries runs.
         */
        void rebuild() {
            int count = model.seriesCount();
            if (series.length != count) {
                series = new Series[count];
            }
            for (int i = 0; i < count; i++) {
                series[i] = new Series(i);
            }
        }

        /**
         * Clipping to the plot cuts off anything outside it, and restore removes the clip before
         * the border is drawn.
         */
        void drawSeries(Canvas canvas, Paint paint) {
            canvas.save();
            canvas.clipRect(model.viewport.scratchRect);
            int s = series.length;
            for (int i = 0; i < s; i++) {
                series[i].drawPoints(canvas, paint);
            }
            canvas.restore();
        }

        /**
         * Recomputes every series' geometry against the current plot rect; recalculate calls it
         * only when that rect is non-empty.
         */
        void updateSeries() {
            int s = series.length;
            for (int i = 0; i < s; i++) {
                series[i].refreshItems();
            }
        }
    }

    /**
     * Pairs a series index with its style and one PointRenderer per item.
     */
    class Series {

        int index;
        PointRenderer[] points;
        GraphStyle style;

        Series(int index) {
            this.index = index;
            points = new PointRenderer[0];
            style = new GraphStyle();
            loadStyle();
        }

        /**
         * The model receives this series' index, its style object and the view's context.
         */
        void loadStyle() {
            model.onCustomLabel(index, style, getContext());
        }

        void drawPoints(Canvas canvas, Paint paint) {
            int s = points.length;
            for (int i = 0; i < s; i++) {
                PointRenderer point = points[i];
                point.drawItem(canvas, paint, index, style);
            }
        }

        /**
         * PointRenderers are kept when the model's size is unchanged, so their cached arrays are
         * reused; each then recomputes against the current plot.
         */
        void refreshItems() {
            int size = model.seriesSize(index);
            if (points.length != size) {
                points = new PointRenderer[size];
                for (int i = 0; i < size; i++) {
                    points[i] = new PointRenderer(i);
                }
            }
            int s = points.length;
            for (int i = 0; i < s; i++) {
                PointRenderer point = points[i];
                point.computePoints(index, style);
            }
        }
    }

    /**
     * Geometry for one item of a series: a point list and closed path for the point-based styles,
     * or bar rects when only bit 8 of labelCount is set.
     */
    class PointRenderer {

        int index;

        // line points
        IntRange range;
        PointF[] pointArray;
        /**
         * Number of data points; pointArray can hold two more when a filled area is built.
         */
        int count;
        Path path;

        // bar bounds
        RectF[] bars;

        public PointRenderer(int index) {
            this.index = index;
            range = new IntRange(-1, -1);
            pointArray = new PointF[0];
            count = 0;
            bars = new RectF[0];
            path = new Path();
        }

        /**
         * Any of bits 1, 2 or 4 fills pointArray from the model and bit 8 is then ignored; bit 4
         * with more than one point also builds a closed area. Example: points (50,100) and
         * (150,80) with plot bottom 300.5 give the path (50,100), (150,80), (150,300.5),
         * (50,300.5), closed.
         */
        public void computePoints(int seriesIndex, GraphStyle style) {
            if (model.columnCount(seriesIndex, index) > 0) {
                model.xIndexRange(seriesIndex, index, range);
                if (range.start != -1) {
                    count = range.length();
                    if ((style.labelCount & 7) != 0) {
                        int l = count;
                        // a filled area needs two extra points closing it at the bottom
                        final boolean filLine = (style.labelCount & 4) != 0 && l > 1;
                        if (filLine) {
                            l += 2;
                        }
                        // Reuses PointF objects when the needed length is unchanged.
                        if (pointArray.length != l) {
                            pointArray = new PointF[l];
                            for (int i = 0; i < l; i++) {
                                pointArray[i] = new PointF();
                            }
                        }
                        for (int i = 0; i < count; i++) {
                            PointF point = pointArray[i];
                            model.normalizedPointAt(seriesIndex, index, range.start + i, point);
                        }
                        if (filLine) {
                            // The two extra points drop from the last and then the first point to
                            // the plot bottom, so the closed path encloses the area under the
                            // line.
                            PointF point = pointArray[count];
                            point.x = pointArray[count - 1].x;
                            point.y = model.viewport.scratchRect.bottom;
                            point = pointArray[count + 1];
                            point.x = pointArray[0].x;
                            point.y = model.viewport.scratchRect.bottom;
                            path.reset();
                            PointF first = pointArray[0];
                            path.moveTo(first.x, first.y);
                            for (int i = 1; i < l; i++) {
                                point = pointArray[i];
                                path.lineTo(point.x, point.y);
                            }
                            path.close();
                        } else {
                            // Clearing the path keeps an earlier filled shape from being drawn
                            // after the fill is turned off.
                            path.reset();
                        }
                    } else if ((style.labelCount & 8) != 0) {
                        // Bars are recomputed in place each pass and only reallocated when the
                        // count changes.
                        if (bars.length != count) {
                            bars = new RectF[count];
                            for (int i = 0; i < count; i++) {
                                bars[i] = new RectF();
                            }
                        }
                        for (int i = 0; i < count; i++) {
                            RectF bounds = bars[i];
                            model.barBounds(seriesIndex, index, range.start + i,
                                    model.columnsFor(seriesIndex, index), style, bounds);
                        }
                    }
                }
            } else {
                // With no columns, cached geometry is dropped so nothing stale remains.
                count = 0;
                pointArray = new PointF[0];
                bars = new RectF[0];
            }
        }

        /**
         * Bit 1 draws only circles and takes precedence; otherwise bits 4 and 2 add a filled area
         * and then a line, and bit 8 alone draws bars.
         */
        void drawItem(Canvas canvas, Paint paint, int seriesIndex, GraphStyle style) {
            if ((model.columnCount(seriesIndex, index) > 0) && (range.start != -1)) {
                if ((style.labelCount & 1) != 0) {
                    paint.setColor(style.lineColor);
                    paint.setStyle(Paint.Style.FILL);
                    for (int i = 0; i < count; i++) {
                        PointF point = pointArray[i];
                        canvas.drawCircle(point.x, point.y, style.pointSpacing, paint);
                    }
                } else if ((style.labelCount & 6) != 0) {
                    // Fills only when there is more than one point, matching when computePoints
                    // built the path.
                    if ((style.labelCount & 4) != 0 && count > 1) {
                        // A non-negative textColor selects a vertical gradient from shadowColor at
                        // canvas y 0 to textColor at the plot's height, clamped beyond; otherwise
                        // the fill is solid shadowColor.
                        if (style.textColor >= 0) {
                            paint.setStyle(Paint.Style.FILL);
                            paint.setShader(new LinearGradient(0, 0, 0, model.viewport.scratchRect.height(), style.shadowColor, style.textColor, Shader.TileMode.CLAMP));
                            canvas.drawPath(path, paint);
                            // Clearing the shader makes later draws with this Paint use plain
                            // colours again.
                            paint.setShader(null);
                        } else {
                            paint.setStyle(Paint.Style.FILL);
                            paint.setColor(style.shadowColor);
                            canvas.drawPath(path, paint);
                        }
                    }
                    if ((style.labelCount & 2) != 0) {
                        if (pointArray.length > 0) {
                            paint.setColor(style.lineColor);
                            // A single point has no segment to stroke, so it is drawn as a circle
                            // of radius pointSpacing instead.
                            if (count == 1) {
                                paint.setStyle(Paint.Style.FILL);
                                PointF point = pointArray[0];
                                canvas.drawCircle(point.x, point.y, style.pointSpacing, paint);
                            } else { // 2 and more
                                // pointRadius serves as the stroke width; round caps make
                                // consecutive segments meet without gaps.
                                paint.setStrokeWidth(style.pointRadius);
                                paint.setStrokeCap(Paint.Cap.ROUND);
                                paint.setStyle(Paint.Style.STROKE);
                                PointF prevPoint = pointArray[0];
                                // Joins each point to the one before it, so n points give n-1
                                // segments.
                                for (int i = 1, e = count; i < e; i++) {
                                    PointF point = pointArray[i];
                                    canvas.drawLine(prevPoint.x, prevPoint.y, point.x, point.y, paint);
                                    prevPoint = point;
                                }
                            }
                        }
                    }
                } else if ((style.labelCount & 8) != 0) {
                    paint.setStyle(Paint.Style.FILL);
                    // showLabels takes each bar's colour from model.paintColor by its position in
                    // the range; otherwise every bar uses the style's lineColor.
                    if (style.showLabels) {
                        for (int i = 0; i < bars.length; i++) {
                            paint.setColor(model.paintColor(seriesIndex, range.start + i));
                            canvas.drawRect(bars[i], paint);
                        }
                    } else {
                        paint.setColor(style.lineColor);
                        for (int i = 0; i < bars.length; i++) {
                            canvas.drawRect(bars[i], paint);
                        }
                    }
                }
            }
        }
    }

}
