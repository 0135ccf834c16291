package com.bravolix.hub.views.scroll;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bravolix.hub.views.graph.GraphView;

/**
 * Simple {@link android.support.v4.view.ViewPager} subclass that has horizontal swiping disabled by
 * default, but can be enabled by setting {@link #scrollEnabled}.
 *
 * Touches that hit a GraphView inside the ViewPager item layouts are left to the graph.
 */
public class ViewPagerNoScroll extends ViewPager {

    /**
     * Public so callers can turn paging on; the constructor always starts it false.
     */
    public boolean scrollEnabled;

    public ViewPagerNoScroll(Context context) {
        this(context, null);
    }

    public ViewPagerNoScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
        disableScrolling();
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        // Reporting no horizontal scroll when disabled stops parents and nested scrollers from
        // treating this pager as swipeable.
        return scrollEnabled ? super.canScrollHorizontally(direction) : false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Order matters: when disabled nothing is intercepted and the graph search is skipped;
        // when enabled, a hit on a plot still keeps the touch with the graph.
        return scrollEnabled
                && !dispatchGraphTouch(this, event)
                && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false when disabled leaves the event unconsumed, so a swipe never pages.
        return scrollEnabled && super.onTouchEvent(event);
    }

    /**
     * At a ViewPagerNoScroll level only the page under the current scroll position is checked; elsewhere
     * every child is checked, recursively.
     */
    protected boolean dispatchGraphTouch(ViewGroup vp, MotionEvent e) {
        int childCount;

        if (vp instanceof ViewPagerNoScroll) {
            // Mark anything a graph in the current page as passable through
            ViewPagerNoScroll vp1 = (ViewPagerNoScroll) vp;
            final View view = vp1.findCurrentPageChild();
            if (view instanceof GraphView) {
                if (((GraphView) view).hitsPlot(e)) {
                    return true;
                }
            } else if (view instanceof ViewGroup) {
                if (dispatchGraphTouch((ViewGroup)view, e))
                    return true;

            }
        } else {
            childCount = vp.getChildCount();
            for (int i = 0; i < childCount; i++) {
                final View view = vp.getChildAt(i);
                if (view instanceof GraphView) {
                    if (((GraphView) view).hitsPlot(e)) {
                        return true;
                    }
                } else if (view instanceof ViewGroup) {
                    if (dispatchGraphTouch((ViewGroup)view, e)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public void disableScrolling() {
        scrollEnabled = false;
    }

    private View findCurrentPageChild() {
        final int x = getScrollX() + getPaddingLeft();
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (!((ViewPager.LayoutParams) child.getLayoutParams()).isDecor
                    && x >= child.getLeft() && x < child.getRight()) {
                return child;
            }
        }
        return null;
    }
}
