package com.bravolix.hub.views.scroll;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bravolix.hub.views.graph.GraphView;

/**
 * ViewPager that still pages normally but leaves a drag to any GraphView whose plot is hit on the
 * current page.
 */
public class ViewPagerGraphScroll extends ViewPager {


    public ViewPagerGraphScroll(Context context) {
        this(context, null);
    }

    public ViewPagerGraphScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns true if a GraphView in the tree reports hitsPlot for the event. At a pager level
     * only the page shown at the current scroll position is searched; other groups search every child,
     * recursively.
     */
    protected boolean dispatchGraphTouch(ViewGroup vp, MotionEvent e) {
        int childCount;

        if (vp instanceof ViewPagerGraphScroll) {
            // Mark anything a graph in the current page as passable through
            ViewPagerGraphScroll vp1 = (ViewPagerGraphScroll) vp;
            final View view = findCurrentPage(vp1);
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

    /**
     * Returns the page child laid out nearest the current scroll position, since child order
     * does not follow adapter positions.
     */
    private View findCurrentPage(ViewPager pager) {
        final int target = pager.getScrollX() + pager.getPaddingLeft();
        View best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < pager.getChildCount(); i++) {
            final View child = pager.getChildAt(i);
            if (child.getVisibility() == GONE
                    || ((ViewPager.LayoutParams) child.getLayoutParams()).isDecor) {
                continue;
            }
            final int distance = Math.abs(child.getLeft() - target);
            if (distance < bestDistance) {
                best = child;
                bestDistance = distance;
            }
        }
        return best;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Not intercepting keeps the gesture with the graph instead of turning it into a page
        // swipe.
        if (dispatchGraphTouch(this, event))
            return false;
        return super.onInterceptTouchEvent(event);
    }

}
