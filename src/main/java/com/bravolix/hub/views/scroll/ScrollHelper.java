/*
 * Turns touch gestures on a view into changes of a shared Viewport: pinches resize contentRect
 * around the fingers' focus, drags move it, flings run an OverScroller, and a double tap animates
 * a zoom toward the tapped point. onTouchEvent feeds two gesture detectors, whose listeners either
 * change contentRect at once or start the scroller or the ScaleAnimator; computeScroll advances
 * those two animations each time it is called, and drawEdges paints the overscroll glows. Fling
 * and drag math map plot units to a pixel range, maxSize, so that the scroller works in pixels.
 * Changes go through refresh, which calls the viewport hook and restarts the SettleHelper.
 * setViewport has to come before the other methods, since nearly all of them read the viewport.
 */
package com.bravolix.hub.views.scroll;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.v4.view.ViewCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.EdgeEffect;
import android.widget.OverScroller;

/**
 * Performs zooming and panning for plots. Also performs animations on the viewport currently
 * available via double-tap zoom.
 */
public class ScrollHelper {

    private View view;
    private OverScroller scroller;
    private ScaleAnimator zoomAnimator;
    private ScaleGestureDetector scaleDetector;
    private android.support.v4.view.GestureDetectorCompat gestureDetector;

    /**
     * Plot-space point under the last double tap that landed inside the plot area; the zoom
     * animation keeps it fixed while contentRect shrinks.
     */
    private PointF focusPoint;
    /**
     * Copy of contentRect taken on each down event and at fling start; the double-tap zoom scales
     * from this rectangle.
     */
    private RectF startRect;
    /**
     * Reused output of computeMaxSize, refilled before each use.
     */
    private Point maxSize;

    /**
     * Set once an edge glow has been pulled or has absorbed fling velocity, so computeScroll calls
     * onAbsorb at most once per edge until resetEdges clears the flags on the next down or fling.
     */
    private boolean leftAbsorbed;
    private boolean topAbsorbed;
    private boolean rightAbsorbed;
    private boolean bottomAbsorbed;

    private EdgeEffect leftEdge;
    private EdgeEffect topEdge;
    private EdgeEffect rightEdge;
    private EdgeEffect bottomEdge;

    /**
     * Public so callers can turn on its checkX/checkY; it is built with both off, so schedule does
     * nothing until one is set.
     */
    public SettleHelper settler;
    private Viewport viewport;

    /**
     * scaleEnabled gates the pinch detector and the double-tap zoom step in computeScroll;
     * panEnabled gates the gesture detector, which handles downs, double taps, drags and flings.
     */
    public boolean scaleEnabled;
    public boolean panEnabled;

    /**
     * Creates a new helper which uses a GestureDetector SimpleOnGestureListener and ScaleGestureDetector SimpleOnScaleGestureListener
     * to handle all touch events needed for scrolling and zooming the plot.
     */
    public ScrollHelper(View view) {
        this.view = view;
        this.scaleEnabled = true;
        this.panEnabled = true;
        final Context context = view.getContext();

        this.scroller = new OverScroller(context);
        this.zoomAnimator = new ScaleAnimator(context);
        this.scaleDetector = new ScaleGestureDetector(context, scaleListener);
        this.gestureDetector = new android.support.v4.view.GestureDetectorCompat(context, gestureListener);

        this.focusPoint = new PointF();
        this.startRect = new RectF();
        this.maxSize = new Point();

        leftAbsorbed = false;
        topAbsorbed = false;
        rightAbsorbed = false;
        bottomAbsorbed = false;

        this.leftEdge = new EdgeEffect(context);
        this.topEdge = new EdgeEffect(context);
        this.rightEdge = new EdgeEffect(context);
        this.bottomEdge = new EdgeEffect(context);

        // The viewport field is still null at this point; setViewport later hands the settler the
        // real one.
        this.settler = new SettleHelper(view, viewport, false, false);
    }

    /**
     * Moves the viewport to the given X and Y points, kept within the viewport bounds.
     * These points should represent the bottom left corner of the viewport.
     */
    private void clampPosition(float x, float y) {
        float vpWidth = viewport.contentRect.width();
        float vpHeight = viewport.contentRect.height();
        // y is the rectangle's bottom edge in plot units, where larger y is higher on screen, and
        // the value named top ends up as that bottom edge. With viewBounds 0..100 on both axes and
        // a 20-unit-high contentRect, y = 95 gives 75..95, while y = 5 is raised to 20, giving
        // 0..20; only position changes, never size.
        float left = Math.max(viewport.viewBounds.left, Math.min(x, viewport.viewBounds.right - vpWidth));
        float top = Math.max(viewport.viewBounds.top + vpHeight, Math.min(y, viewport.viewBounds.bottom));
        viewport.contentRect.set(left, top - vpHeight, left + vpWidth, top);
        refresh();
        ViewCompat.postInvalidateOnAnimation(view);
    }

    /**
     * Initiates a fling at the given velocity.
     */
    private void startFling(int xVelocity, int yVelocity) {
        resetEdges();
        computeMaxSize(maxSize);
        this.startRect.set(viewport.contentRect);

        // Converts the rectangle's position into scroller pixels. With a 500-pixel-wide
        // scratchRect, viewBounds width 100 and contentRect width 20, maxSize.x is 2500, so left
        // 40 becomes 1000 and the range is 0 to 2000. Y is measured from viewBounds.bottom, so it
        // grows as the view moves toward smaller plot y.
        int left = (int) (maxSize.x * (startRect.left - viewport.viewBounds.left) / viewport.viewBounds.width());
        int top = (int) (maxSize.y * (viewport.viewBounds.bottom - startRect.bottom) / viewport.viewBounds.height());
        // Stops any running fling so the new one starts from the computed position.
        scroller.forceFinished(true);
        // Overscroll of half the plot area lets the fling run past either end; computeScroll turns
        // positions outside 0..max into edge glows.
        scroller.fling(left, top, xVelocity, yVelocity, 0, maxSize.x - (int) viewport.scratchRect.width(), 0, maxSize.y - (int) viewport.scratchRect.height(), (int) viewport.scratchRect.width() / 2, (int) viewport.scratchRect.height() / 2);

        refresh();
        ViewCompat.postInvalidateOnAnimation(view);
    }

    /**
     * Returns the maximum visible size of the plot for this zoomer that would show the entire plot.
     * Because fling actually uses scrolling, that is actually scrolling to certain points, it's not
     * the actual size of the plot--it is the size of the plot times the ratio between the total plot
     * bounds and it's actual visible scratchRect.
     */
    private void computeMaxSize(Point out) {
        // The viewBounds-to-contentRect ratio says how many plot areas the whole plot spans: a
        // 500-pixel area showing a fifth of the bounds gives 2500.
        out.set((int) (viewport.scratchRect.width() * (viewport.viewBounds.width() / viewport.contentRect.width())),
                (int) (viewport.scratchRect.height() * (viewport.viewBounds.height() / viewport.contentRect.height())));
    }

    /**
     * Get a point in the current viewport for a point on the canvas. Returns true
     * if the point was within the scratchRect.
     */
    private boolean toContentPoint(float x, float y, PointF out) {
        boolean edited = false;
        // Points outside scratchRect leave out untouched. Screen y is flipped: scratchRect.bottom
        // maps to contentRect.top and scratchRect.top to contentRect.bottom, so plot y grows
        // upward; the centre of the plot area maps to the centre of contentRect.
        if (viewport.scratchRect.contains((int)x, (int)y)) {
            out.set(viewport.contentRect.left + viewport.contentRect.width() * (x - viewport.scratchRect.left) / viewport.scratchRect.width(),
                    viewport.contentRect.top + viewport.contentRect.height() * (y - viewport.scratchRect.bottom) / -viewport.scratchRect.height());
            edited = true;
        }
        return edited;
    }

    /**
     * Releases all the edges and resets them to their default state (ie 'absorbed = false').
     */
    private void resetEdges() {
        leftAbsorbed = false;
        topAbsorbed = false;
        rightAbsorbed = false;
        bottomAbsorbed = false;
        leftEdge.onRelease();
        topEdge.onRelease();
        rightEdge.onRelease();
        bottomEdge.onRelease();
    }

    /**
     * Checks to be sure the {@link Viewport} does not extend outside the max viewport
     * bounds. If so, the viewport is snapped within the available bounds.
     */
    private void clampViewport() {
        // Only the low sides are pushed in and the high sides cut at viewBounds; nothing is
        // shifted, so a rectangle overhanging the right or bottom bound is shortened rather than
        // moved.
        if (viewport.contentRect.left < viewport.viewBounds.left) { viewport.contentRect.left = viewport.viewBounds.left; }
        if (viewport.contentRect.top < viewport.viewBounds.top) { viewport.contentRect.top = viewport.viewBounds.top; }
        // Math.nextUp keeps right above left and bottom above top, so width and height stay
        // positive.
        viewport.contentRect.right = Math.max(Math.nextUp(viewport.contentRect.left), Math.min(viewport.viewBounds.right, viewport.contentRect.right));
        viewport.contentRect.bottom = Math.max(Math.nextUp(viewport.contentRect.top), Math.min(viewport.viewBounds.bottom, viewport.contentRect.bottom));
    }

    /**
     * Runs after each change to contentRect: the viewport hook first, then a restart of the settle
     * check.
     */
    public void refresh() {
        viewport.onViewportChanged();
        settler.schedule();
    }

    /**
     * Each EdgeEffect draws its glow along the top of its own coordinate space, so the canvas is
     * moved and rotated to lay that top edge on the matching side of scratchRect, with width and
     * height swapped for the vertical sides. Any exception while drawing is swallowed.
     */
    public void drawEdges(Canvas canvas)  {

        try {
            boolean needsInvalidation = false;
            int restorePosition;
            canvas.save();
            // Clipping keeps every glow inside the plot area; this outer save is undone by the
            // restore after the four edges.
            canvas.clipRect(viewport.scratchRect);

            if (!topEdge.isFinished()) {
                restorePosition = canvas.save();
                canvas.translate(viewport.scratchRect.left, viewport.scratchRect.top);
                topEdge.setSize((int) Math.ceil(viewport.scratchRect.width()), (int) Math.ceil(viewport.scratchRect.height()));
                if (topEdge.draw(canvas)) { needsInvalidation = true; }
                canvas.restoreToCount(restorePosition);
            }
            if (!bottomEdge.isFinished()) {
                restorePosition = canvas.save();
                // Translating by (2·left − right, bottom) and rotating 180° about (width, 0) maps
                // an effect point (x, y) to (right − x, bottom − y), so its top edge lies along
                // the bottom of scratchRect, glowing upward.
                canvas.translate(2 * viewport.scratchRect.left - viewport.scratchRect.right, viewport.scratchRect.bottom);
                canvas.rotate(180, viewport.scratchRect.width(), 0);
                bottomEdge.setSize((int) Math.ceil(viewport.scratchRect.width()), (int) Math.ceil(viewport.scratchRect.height()));
                if (bottomEdge.draw(canvas)) { needsInvalidation = true; }
                canvas.restoreToCount(restorePosition);

            }
            if (!leftEdge.isFinished()) {
                restorePosition = canvas.save();
                // Rotating −90° at the bottom-left corner lays the effect's top edge up the left
                // side, so its width is the plot area's height.
                canvas.translate(viewport.scratchRect.left, viewport.scratchRect.bottom);
                canvas.rotate(-90, 0, 0);
                leftEdge.setSize((int) Math.ceil(viewport.scratchRect.height()), (int) Math.ceil(viewport.scratchRect.width()));
                if (leftEdge.draw(canvas)) { needsInvalidation = true; }
                canvas.restoreToCount(restorePosition);

            }
            if (!rightEdge.isFinished()) {
                restorePosition = canvas.save();
                // Rotating 90° at the top-right corner lays it down the right side.
                canvas.translate(viewport.scratchRect.right, viewport.scratchRect.top);
                canvas.rotate(90, 0, 0);
                rightEdge.setSize((int) Math.ceil(viewport.scratchRect.height()), (int) Math.ceil(viewport.scratchRect.width()));
                if (rightEdge.draw(canvas)) { needsInvalidation = true; }
                canvas.restoreToCount(restorePosition);
            }
            canvas.restore();

            // A glow still animating asks for another frame.
            if (needsInvalidation) {
                ViewCompat.postInvalidateOnAnimation(view);
            }
        } catch (Exception ex) {
            // Do nothing
        }
    }

    /**
     * The actual scale listener that will be used to handle zoom-pinch touch events.
     */
    private final ScaleGestureDetector.OnScaleGestureListener scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        // Spans from the previous scale event, so each onScale applies only the change since then.
        private float lastSpanX;
        private float lastSpanY;

        private PointF pivot = new PointF();

        @Override
        public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
            lastSpanX = ScaleSpanCompat.getSpanX(scaleGestureDetector);
            lastSpanY = ScaleSpanCompat.getSpanY(scaleGestureDetector);

            return true;
        }
        @Override
        public boolean onScale(ScaleGestureDetector scaleGestureDetector) {

            float spanX = ScaleSpanCompat.getSpanX(scaleGestureDetector);
            float spanY = ScaleSpanCompat.getSpanY(scaleGestureDetector);

            // The span ratio sets the new size: fingers going from 200 to 250 pixels apart turn a
            // 40-unit width into 32, so spreading zooms in.
            float newWidth = lastSpanX / spanX * viewport.contentRect.width();
            float newHeight = lastSpanY / spanY * viewport.contentRect.height();

            float focusX = scaleGestureDetector.getFocusX();
            float focusY = scaleGestureDetector.getFocusY();
            // Get focus point in plot space
            toContentPoint(focusX, focusY, pivot);

            // Places left and top so that pivot stays under the focus: with the focus a quarter
            // across the plot area, left is pivot.x minus a quarter of the new width. The zero
            // right and bottom are replaced on the next two lines.
            viewport.contentRect.set(
                    pivot.x - newWidth * (focusX - viewport.scratchRect.left) / viewport.scratchRect.width(),
                    pivot.y - newHeight * (viewport.scratchRect.bottom - focusY) / viewport.scratchRect.height(),
                    0, 0);

            viewport.contentRect.right = viewport.contentRect.left + newWidth;
            viewport.contentRect.bottom = viewport.contentRect.top + newHeight;
            clampViewport();
            refresh();
            ViewCompat.postInvalidateOnAnimation(view);
            // Saved after use so the next event scales relative to this one.
            lastSpanX = spanX;
            lastSpanY = spanY;
            return true;
        }
    };

    /**
     * The actual gesture listener used to perform double-tap and scroll events.
     */
    private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDoubleTap(MotionEvent event) {
            // Cancels any zoom still running; a new one starts only when the tap lands inside the
            // plot area. Target 0.25 ends with contentRect at 75% of startRect's size.
            zoomAnimator.setFinished(true);
            if (toContentPoint(event.getX(), event.getY(), focusPoint)) {
                zoomAnimator.start(0.25f);
            }
            ViewCompat.postInvalidateOnAnimation(view);
            return true;
        }

        @Override
        public boolean onDown(MotionEvent event) {
            // A new touch clears the edge glows, stops a running fling and records the rectangle
            // the zoom scales from; returning true lets the detector go on to report drags and
            // flings.
            resetEdges();

            startRect.set(viewport.contentRect);
            scroller.forceFinished(true);
            ViewCompat.postInvalidateOnAnimation(view);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            // Velocities are negated because content follows the finger: a rightward fling lowers
            // the scroller x and moves contentRect toward smaller plot x.
            startFling((int) -velocityX, (int) -velocityY);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
            // distanceX/Y are the pixels moved since the last event, old minus new, converted here
            // to plot units; y is negated because plot y grows upward. With a 500-pixel area
            // showing 20 units, a 50-pixel drag is 2 units.
            distanceX = distanceX * viewport.contentRect.width() / viewport.scratchRect.width();
            distanceY = -distanceY * viewport.contentRect.height() / viewport.scratchRect.height();

            // Check if there has been an attempt to scroll past the limits of the viewport
            computeMaxSize(maxSize);
            // Scroller-pixel position the move would reach before clamping; below zero or beyond
            // maxSize minus the plot area means the drag tried to pass an edge.
            final int maxLeft = (int) (maxSize.x * (viewport.contentRect.left + distanceX - viewport.viewBounds.left) / viewport.viewBounds.width());
            final int maxTop = (int) (maxSize.y * (viewport.viewBounds.bottom - viewport.contentRect.bottom - distanceY) / viewport.viewBounds.height());
            final boolean scrollX = canScrollHorizontally();
            final boolean scrollY = canScrollVertically();

            // The move itself is clamped; only the glows below show the overshoot.
            clampPosition(viewport.contentRect.left + distanceX, viewport.contentRect.bottom + distanceY);

            // Apply an overscroll effect for touch but only for axes that can be scrolled.
            if (scrollX && maxLeft < 0) {
                // Pull amount is the overshoot as a fraction of the plot area's size; the absorbed
                // flag keeps computeScroll from also absorbing on that edge.
                leftEdge.onPull(maxLeft / viewport.scratchRect.width());
                leftAbsorbed = true;
            }
            if (scrollY && maxTop < 0) {
                topEdge.onPull(maxTop / viewport.scratchRect.height());
                topAbsorbed = true;
            }
            if (scrollX && maxLeft > maxSize.x - viewport.scratchRect.width()) {
                rightEdge.onPull((maxLeft - maxSize.x + viewport.scratchRect.width()) / viewport.scratchRect.width());
                rightAbsorbed = true;
            }
            if (scrollY && maxTop > maxSize.y - viewport.scratchRect.height()) {
                bottomEdge.onPull((maxTop - maxSize.y + viewport.scratchRect.height()) / viewport.scratchRect.height());
                bottomAbsorbed = true;
            }
            return true;
        }
    };

    /**
     * Also gives the settler the viewport it was built without.
     */
    public void setViewport(Viewport viewport) {
        this.viewport = viewport;
        this.settler.viewport = viewport;
    }
    
    /**
     * Uses |= so both detectors see every event when enabled; the result is true if either
     * consumed it.
     */
    public boolean onTouchEvent(MotionEvent event) {
        boolean retVal = false;
        if (scaleEnabled) {
            retVal |= scaleDetector.onTouchEvent(event);
        }
        if (panEnabled) {
            retVal |= gestureDetector.onTouchEvent(event);
        }
        return retVal;
    }

    /**
     * Returns true if the viewport can be scrolled vertically or horizontally.
     */
    public boolean canScroll() {
        return canScrollHorizontally() || canScrollVertically();
    }
    /**
     * Returns true if the view port can be scrolled horizontally.
     */
    public boolean canScrollHorizontally() {
        // True when contentRect stops short of viewBounds on the left or the right.
        return viewport.contentRect.left > viewport.viewBounds.left || viewport.contentRect.right < viewport.viewBounds.right;
    }

    /**
     * Returns true if the view port can be scrolled vertically.
     */
    public boolean canScrollVertically() {
        return viewport.contentRect.top > viewport.viewBounds.top || viewport.contentRect.bottom < viewport.viewBounds.bottom;
    }

    /**
     * Fling frames already refresh and redraw through clampPosition; edge absorbs and zoom steps
     * only set needs, so one refresh follows at the end.
     */
    public void computeScroll() {
        boolean needs = false;
        if (scroller.computeScrollOffset()) {
            computeMaxSize(maxSize);
            int scrollX = scroller.getCurrX();
            int scrollY = scroller.getCurrY();
            // Glows are skipped on an axis where contentRect already spans all of viewBounds. Each
            // edge absorbs the fling's current velocity once until resetEdges, and the else-if
            // lets only one horizontal and one vertical edge absorb per call; below API 14 that
            // velocity is zero.
            final boolean canScrollX = canScrollHorizontally();
            final boolean canScrollY = canScrollVertically();

            // Handle edge effects just as if touch events had found the edge
            if (canScrollX && scrollX < 0 && leftEdge.isFinished() && !leftAbsorbed) {
                leftEdge.onAbsorb((int)ScrollerCompat.getVelocity(scroller));
                leftAbsorbed = true;
                needs = true;
            } else if (canScrollX && scrollX > maxSize.x - viewport.scratchRect.width() && rightEdge.isFinished() && !rightAbsorbed) {
                rightEdge.onAbsorb((int)ScrollerCompat.getVelocity(scroller));
                rightAbsorbed = true;
                needs = true;
            }
            if (canScrollY && scrollY < 0 && topEdge.isFinished() && !topAbsorbed) {
                topEdge.onAbsorb((int)ScrollerCompat.getVelocity(scroller));
                topAbsorbed = true;
                needs = true;
            } else if (canScrollY && scrollY > maxSize.y - viewport.scratchRect.height() && bottomEdge.isFinished() && !bottomAbsorbed) {
                bottomEdge.onAbsorb((int)ScrollerCompat.getVelocity(scroller));
                bottomAbsorbed = true;
                needs = true;
            }

            // Inverse of startFling's mapping: scroller x 1000 with maxSize.x 2500 and viewBounds
            // 0..100 gives left 40; y comes out as the bottom edge clampPosition expects.
            float currX = viewport.viewBounds.left + (viewport.viewBounds.width() * scrollX / maxSize.x);
            float currY = viewport.viewBounds.bottom - viewport.viewBounds.height() * scrollY / maxSize.y;

            clampPosition(currX, currY);
            
        }

        // update() computes the value getValue returns and turns false once the duration has
        // passed.
        if (scaleEnabled && zoomAnimator.update()) {

            // Update viewport based on the animation progress.
            float newWidth = startRect.width() * (1 - zoomAnimator.getValue());
            float newHeight = startRect.height() * (1 - zoomAnimator.getValue());

            // The focus point keeps the same fraction across the new rectangle as across
            // startRect, so it stays put on screen: startRect 0..100, focus 50 and value 0.25 give
            // 12.5..87.5.
            float pointWithinViewportX = (focusPoint.x - startRect.left) / startRect.width();
            float pointWithinViewportY = (focusPoint.y - startRect.top) / startRect.height();
            viewport.contentRect.set(
                    focusPoint.x - newWidth * pointWithinViewportX,
                    focusPoint.y - newHeight * pointWithinViewportY,
                    focusPoint.x + newWidth * (1 - pointWithinViewportX),
                    focusPoint.y + newHeight * (1 - pointWithinViewportY));

            clampViewport();
            needs = true;
        }
        if (needs) {
            refresh();
            ViewCompat.postInvalidateOnAnimation(view);
        }
    }
}
