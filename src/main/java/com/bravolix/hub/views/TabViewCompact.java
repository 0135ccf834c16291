/*
 * Subclasses TabView to show each tab as a filled dot instead of a label. measureTabs adds one dot
 * centre per tab and replaces the height with the dot size. The parent's layoutTabs calls that
 * override, and this class's layoutTabs then reshapes the tabs (in proportional mode) and realigns
 * them without separator gaps. Each dot centre is placed at its tab's horizontal middle. onDraw
 * replaces the parent's drawing entirely, so no text, separators, underline or indicator appear.
 */
package com.bravolix.hub.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.bravolix.hub.R;

public class TabViewCompact extends TabView {
    public float dotRadius;

    PointF[] dotCenters;

    public TabViewCompact(Context context) {
        this(context, null);
    }

    public TabViewCompact(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TabViewCompact(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.TabView);

        // The radius is rounded up to a whole pixel, so the int casts used in sizing match the
        // drawn radius.
        dotRadius = (float)Math.ceil(ta.getDimension(1, 12f));

        ta.recycle();
    }

    @Override
    public void measureTabs() {
        super.measureTabs();

        int tabcount = model.getTabCount();
        // A new array is made on every pass. Because TabView.layoutTabs calls this method, each
        // layout rebuilds the dot centres.
        dotCenters = new PointF[tabcount];
        int h = 0;
        for (int i=0; i<tabcount; i++) {
            dotCenters[i] = new PointF();
            // The height is twice the radius plus the rounded-up vertical padding, for example
            // radius 12 and padding 3 give 30. With no tabs, the parent's value of 0 stays.
            if (tabcount>0) h = ((int) dotRadius + (int)Math.ceil(verticalPadding))*2;
            measuredHeight = h;
        }
    }

    @Override
    public void layoutTabs() {
        super.layoutTabs();

        int hpaddingInt = (int)Math.ceil(horizontalPadding);
        int vpaddingInt = (int)Math.ceil(verticalPadding);
        // Half a tab's width and height: padding plus radius. For example, padding 4 and radius 12
        // give 32x32 tabs.
        int xp2 = hpaddingInt + (int) dotRadius;
        int yp2 = vpaddingInt + (int) dotRadius;

        int totalWidth;
        // Only proportional mode is resized here; other modes keep the widths the parent computed
        // from labels.
        switch (tabSizeMode) {
        case 0: // proportional
            measuredWidth = totalWidth = getPaddingLeft() + getPaddingRight();
            for (int i=0; i<labelRects.length; i++) {
                Rect tabRect = tabRects[i];
                tabRect.left = 0;
                tabRect.right = xp2*2;
                tabRect.top = 0;
                tabRect.bottom = yp2*2;
                measuredWidth += tabRect.right;
            }
            break;
        }

        // Tabs are repositioned edge to edge with no separator gap, overriding the parent's
        // placement.
        switch (contentAlign) {
        case 1: { // center
            totalWidth = 0;
            for (int i=0; i<tabRects.length; i++) {
                Rect tabRect = tabRects[i];
                totalWidth += tabRect.width();
            }
            int w3 = paddedRect.width();
            int x = paddedRect.left;
            if (w3>totalWidth) x += (w3-totalWidth)/2;

            for (int i=0; i<labelRects.length; i++) {
                Rect tabRect = tabRects[i];
                tabRect.offsetTo(x, paddedRect.top);
                x+= tabRect.width();
            }
            break;
        }
        case 0: // left
            int x2 = paddedRect.left;
            for (int i=0; i<labelRects.length; i++) {
                Rect tabRect = tabRects[i];
                tabRect.offsetTo(x2, paddedRect.top);
                x2+=tabRect.width();
            }
            break;
        case 2: // right
            int x3 = paddedRect.right;
            for (int i=labelRects.length-1; i>=0; i--) {
                Rect tabRect = tabRects[i];
                x3-=tabRect.width();
                tabRect.offsetTo(x3, paddedRect.top);
            }
            break;
        }

        // Every dot gets the same y, measured from the view's top rather than paddedRect.top.
        float hr = dotRadius + (int)Math.ceil(verticalPadding);
        int n = (dotCenters.length<tabRects.length)?dotCenters.length:tabRects.length;
        for (int i=0;i<n;i++) {
            PointF cen = dotCenters[i];
            cen.x = tabRects[i].centerX();
            cen.y = hr;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTypeface(typeface);
        paint.setStyle(Paint.Style.FILL);

        int ct = model.getCurrentIndex();

        // super.onDraw is not called, so dots are the only tab graphics. The colour priority
        // matches TabView: pressed, then selected, then default.
        if (dotCenters.length>0) {
            for (int i=0; i<dotCenters.length; i++) {
                if (i == pressedIndex) {
                    paint.setColor(pressedColor);
                } else if (i == ct) {
                    paint.setColor(selectedTabColor);
                } else if (defaultTabColor != 0) {
                    paint.setColor(defaultTabColor);
                }
                // without a matching color the dot keeps the paint's current color
                PointF p = dotCenters[i];
                canvas.drawCircle(p.x, p.y, dotRadius, paint);
            }
        }
    }



}
