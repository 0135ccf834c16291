/*
 * Draws a horizontal row of tabs from a TabModel and turns taps into tab selection. onMeasure sets
 * contentRect and paddedRect, then calls layoutTabs. layoutTabs first runs measureTabs to size the
 * label and icon rects, then sets each tab rect's size by tabSizeMode and its position by
 * contentAlign. onDraw reads those rects to paint backgrounds, separators, underline, indicator,
 * icons and text. The three rect arrays are parallel and indexed by tab. Because full-width sizing
 * and every alignment read paddedRect, a layout before the first measure works against an empty
 * rect. Model changes arrive through onTabChanged, which re-runs layout.
 */
package com.bravolix.hub.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.bravolix.hub.R;
import com.bravolix.hub.util.MiscUtils;

public class TabView extends TypefaceView implements TabModel.TabListener {
    public static interface OnTabSelectedListener {
        void onTabSelected(int index);
    }
    // 0 = proportional, 1 = fixed, 2 = full width
    public int tabSizeMode;
    // 0 = left, 1 = center, 2 = right
    public int contentAlign;

    public float horizontalPadding;
    public float verticalPadding;
    public float iconLabelSpacing;
    public float textSize;
    public int textColor;
    public int selectedTextColor;

    public float separatorWidth;
    public int separatorColor;

    public float underlineWidth;
    public int defaultTabColor;
    public int underlineColor;

    public float indicatorHeight;
    public int selectedTabColor;
    public int indicatorColor;

    public int pressedColor;

    /**
     * Index of the tab under the finger between DOWN and UP/CANCEL; -1 means no tab is pressed. It
     * takes priority over the selected colour in onDraw.
     */
    int pressedIndex;

    /**
     * Whole view area with origin 0, taken from the measure spec sizes; the underline spans its
     * full width.
     */
    Rect contentRect;

    /**
     * contentRect inset by the view's padding; tabs are placed, and full-width tabs are sized,
     * inside it.
     */
    Rect paddedRect;

    /**
     * Parallel per-tab arrays that start empty and are reallocated only when the tab count
     * changes, so existing Rect objects are reused between layouts.
     */
    Rect[] tabRects;
    Rect[] iconRects;
    Rect[] labelRects;

    public TabModel model;

    OnTabSelectedListener listener;

    /**
     * Results of layoutTabs and measureTabs; onMeasure reads them when the spec lets the view
     * shrink.
     */
    int measuredWidth;
    int measuredHeight;

    public TabView(Context context) {
        this(context, null);
    }

    public TabView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TabView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Creates the rect arrays and the model before any layout can run; the styled attributes
        // below only set numeric and colour fields.
        resetTypeface();

        // Values are read by styleable index, each with a fallback default; the TypedArray is
        // recycled only after the last read.
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.TabView);
        tabSizeMode = ta.getInt(17, 2);
        contentAlign = ta.getInt(16, 1);

        horizontalPadding = ta.getDimension(8, 0f);
        verticalPadding = ta.getDimension(15, 0f);
        iconLabelSpacing = ta.getDimension(0, 0f);
        textSize = ta.getDimension(14, 16f);
        textColor = ta.getColor(12, 0xffffffff);
        selectedTextColor = ta.getColor(13, 0xff888888);

        separatorWidth = ta.getDimension(11, 3f);
        separatorColor = ta.getColor(10, 0x55ffffff);

        underlineWidth = ta.getDimension(4, 1f);
        defaultTabColor = ta.getColor(2, 0x00000000);
        underlineColor = ta.getColor(3, 0x6fffffff);

        indicatorHeight = ta.getDimension(7, 6f);
        selectedTabColor = ta.getColor(5, 0x9fffffff);
        indicatorColor = ta.getColor(6, 0x6fffffff);

        pressedColor = ta.getColor(9, 0x1fffffff);

        ta.recycle();
    }

    /**
     * Puts the view back to an empty state: zero-length rect arrays, a new model with this view
     * registered as its listener, no pressed tab and no selection listener.
     */
    protected void resetTypeface() {
        contentRect = new Rect();
        paddedRect = new Rect();

        tabRects = new Rect[0];
        iconRects = new Rect[0];
        labelRects = new Rect[0];

        model = new TabModel();
        model.listeners.addListener(this);
        pressedIndex = -1;

        listener = null;
    }

    @Override
    public void onTabChanged(int newIndex) {
        // Rects are rebuilt at once so the next draw matches the model. requestLayout follows
        // because titles or icons may change the measured size, and invalidate repaints the
        // selection.
        layoutTabs();
        requestLayout();
        invalidate();
    }

    /**
     * Fills the per-tab rects and sets measuredHeight. The height is the larger of the first
     * label's height and every icon's height, plus twice the rounded-up vertical padding. For
     * example, a 24 px icon with verticalPadding 4.2 gives 24 + 2*5 = 34.
     */
    public void measureTabs() {
        int tabcount = model.getTabCount();
        int contentHeight = 0;
        if (tabcount < 0) {
            if (tabRects.length != 0) {
                tabRects = new Rect[0];
                labelRects = new Rect[0];
            }
        } else {
            // Arrays are replaced only when the count changes; otherwise the Rects from the last
            // pass are overwritten.
            if (tabRects.length != tabcount) {
                tabRects = new Rect[tabcount];
                iconRects = new Rect[tabcount];
                labelRects = new Rect[tabcount];
                for (int i=0;i<tabcount;i++) {
                    tabRects[i] = new Rect();
                    iconRects[i] = new Rect();
                    labelRects[i] = new Rect();
                }
            }
            if (tabcount>0) contentHeight = labelRects[0].height();
            for (int i=0;i<tabcount;i++) {
                String text = model.getTabTitle(i);
                Rect textRect = labelRects[i];
                // The label rect passed here is later read for its width and height by layoutTabs
                // and onDraw.
                MiscUtils.measureText(text, textSize, typeface, textRect);
                Bitmap icon = model.getTabIcon(i);
                // Icon rects are set only for tabs that have an icon, and only those icons can
                // raise contentHeight.
                if (icon != null) {
                    Rect iconRect = iconRects[i];
                    iconRect.left = 0;
                    iconRect.top = 0;
                    iconRect.right = icon.getWidth();
                    iconRect.bottom = icon.getHeight();
                    if (contentHeight<iconRect.bottom) contentHeight = iconRect.bottom;
                }
            }
            if (tabcount>0) contentHeight+=(int)Math.ceil(verticalPadding)*2;
        }
        measuredHeight = contentHeight;
    }

    /**
     * Calls measureTabs first, so a subclass override of measureTabs runs here too. It then sizes
     * every tab by tabSizeMode and positions the tabs, icons and labels by contentAlign. Tab width
     * depends on paddedRect only in full-width mode.
     */
    public void layoutTabs() {
        measureTabs();

        // Paddings are rounded up so that fractional dimensions never shrink a tab.
        int hpaddingint = (int)Math.ceil(horizontalPadding);
        int vpaddingint = (int)Math.ceil(verticalPadding);
        int iconLabelSpaceInt = (int)Math.ceil(iconLabelSpacing);

        int xp2 = hpaddingint*2;
        int yp2 = vpaddingint*2;

        int separatorY = (int)Math.ceil(separatorWidth);

        // Shared tab height: the first label's height against every icon rect's height, plus
        // vertical padding on both sides.
        int maxH = 0;
        if (labelRects.length>0) maxH = labelRects[0].height();
        for (int i=0; i<iconRects.length; i++) {
            int maxH2 = iconRects[i].height();
            if (maxH<maxH2) maxH = maxH2;
        }
        maxH+=yp2;

        // Every tab gets the same vertical extent, starting at 0; alignment later moves it to
        // paddedRect.top.
        for (int i=0; i<labelRects.length; i++) {
            Rect tabRect = tabRects[i];
            tabRect.top = 0;
            tabRect.bottom = maxH;
        }

        int totalWidth;

        switch (tabSizeMode) {
        // Each tab is as wide as the widest content plus padding. Example: content widths 40 and
        // 60 with padding 8 give 76 per tab. Three tabs with 3 px separators measure 3*76 + 2*3 =
        // 234, plus the view's left and right padding.
        case 1: // fixed
            totalWidth = 0;
            int maxWidth = 0;
            for (int i=0; i<labelRects.length; i++) {
                int tabW = labelRects[i].width();
                if (model.getTabIcon(i) != null){
                    tabW+=iconRects[i].width()+iconLabelSpaceInt;
                }
                if (maxWidth < tabW) maxWidth=tabW;
            }
            maxWidth += xp2;
            for (int i=0; i<labelRects.length; i++) {
                Rect tabRect = tabRects[i];
                tabRect.left = 0;
                tabRect.right = maxWidth;
            }
            totalWidth = labelRects.length*maxWidth;
            this.measuredWidth = getPaddingLeft() + getPaddingRight() + totalWidth;
            if (labelRects.length>1) {
                this.measuredWidth+=(labelRects.length-1)*separatorY;
            }
            break;
        // Splits the padded width equally after removing the separator gaps. For example, 300 px
        // and three tabs with 3 px separators give (300-6)/3 = 98 each. The integer division's
        // remainder is left unused, and measuredWidth is not updated here because onMeasure keeps
        // the given width in this mode.
        case 2: // full width
            totalWidth = 0;
            if (labelRects.length>1)
                totalWidth += (labelRects.length-1)*separatorY;
            int wSegment = 0;
            if (labelRects.length>0)
                wSegment = (paddedRect.width()-totalWidth)/labelRects.length;
            for (int i=0; i<labelRects.length; i++) {
                Rect tabRect = tabRects[i];
                tabRect.left = 0;
                tabRect.right = wSegment;
            }
            break;
        // Each tab is as wide as its own label, plus its icon and spacing if present, plus padding
        // on both sides. For example, label 50, icon 20, spacing 4 and padding 8 give 90.
        // measuredWidth ends as all tab widths plus separator gaps plus the view's left and right
        // padding.
        case 0: // proportional
            this.measuredWidth = totalWidth = getPaddingLeft() + getPaddingRight();
            for (int i=0; i<labelRects.length; i++) {
                Rect tabRect = tabRects[i];
                tabRect.left = 0;
                tabRect.right = labelRects[i].width() + xp2;
                if (model.getTabIcon(i) != null) {
                    tabRect.right += iconRects[i].width() + iconLabelSpaceInt;
                }
                totalWidth+=tabRect.right;
            }
            if (labelRects.length>1) totalWidth+=(labelRects.length-1)*separatorY;
            this.measuredWidth = totalWidth;

            break;
        }
        // The floored padding is the inset used for icons and labels in left and right alignment,
        // while the sizing above used the ceiling.
        int paddintInt = (int)Math.floor(horizontalPadding);
        int yCenter = maxH/2;
        switch (contentAlign) {
        // The row is centred only when it fits. For example, a total of 234 inside a 400 px
        // paddedRect starting at 10 begins at 10 + 83 = 93. When the row is wider than paddedRect,
        // it starts at the left edge and runs past the right.
        case 1: // center
            totalWidth = 0;
            for (int i=0;i<tabRects.length;i++) {
                Rect tabRect = tabRects[i];
                totalWidth += tabRect.width();
            }
            if (labelRects.length>1) totalWidth+=(labelRects.length-1)*separatorY;
            int w3 = paddedRect.width();
            int x = paddedRect.left;
            if (w3>totalWidth) x += (w3-totalWidth)/2;
            for (int i=0; i<labelRects.length; i++) {
                Rect textRect = labelRects[i];
                Rect tabRect = tabRects[i];
                Rect iconRect = iconRects[i];
                boolean hasicon = model.getTabIcon(i) != null;

                tabRect.offsetTo(x, paddedRect.top);
                // left edge of the centered icon + label block
                int x2 = tabRect.left + (tabRect.width() - textRect.width()
                        - (hasicon ? iconRect.width() + iconLabelSpaceInt : 0))/2;
                if (hasicon) {
                    iconRect.offsetTo(x2, tabRect.top + yCenter - iconRect.height()/2);
                }
                textRect.offsetTo(
                        (hasicon?iconRect.right+iconLabelSpaceInt:x2)
                                - textRect.left,
                        tabRect.top + yCenter - textRect.height()/2);
                // Advancing by tab width plus separator leaves the gap in which onDraw draws the
                // separator line.
                x+=tabRect.width() + separatorY;
            }
            break;
        case 0: // left
            int x2 = paddedRect.left;
            for (int i=0; i<labelRects.length; i++) {
                Rect tabRect = tabRects[i];
                Rect iconRect = iconRects[i];
                Rect textRect = labelRects[i];
                boolean hasicon = model.getTabIcon(i) != null;
                tabRect.offsetTo(x2, paddedRect.top);
                if (hasicon) {
                    iconRect.offsetTo(tabRect.left + paddintInt,
                            tabRect.top + yCenter - iconRect.height()/2);
                }
                textRect.offsetTo((hasicon?iconRect.right+iconLabelSpaceInt:tabRect.left + paddintInt)
                        - textRect.left,
                        tabRect.top + yCenter - textRect.height()/2);
                x2+=tabRect.width() + separatorY;
            }
            break;
        // Walks from the last tab backwards so that the last tab sits flush against
        // paddedRect.right. Inside each tab the label is placed against the right inset, with the
        // icon to its left.
        case 2: // right
            int x3 = paddedRect.right;
            for (int i=labelRects.length-1; i>=0; i--) {
                Rect textRect = labelRects[i];
                Rect tabRect = tabRects[i];
                Rect iconRect = iconRects[i];
                boolean hasicon = model.getTabIcon(i) != null;
                w3 = tabRect.width();
                tabRect.offsetTo(x3 - w3,paddedRect.top);
                textRect.offsetTo(tabRect.right-paddintInt -textRect.width() - textRect.left,
                        tabRect.top + yCenter - textRect.height()/2);
                if (hasicon) {
                    iconRect.offsetTo(textRect.left - iconLabelSpaceInt - iconRect.width(),
                            tabRect.top + yCenter - iconRect.height()/2);
                }
                x3-=w3 + separatorY;
            }
            break;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A new Paint is built on every draw. Each draw order step changes style, stroke and
        // colour before use, so the steps must stay in this order.
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTypeface(typeface);
        paint.setStyle(Paint.Style.FILL);

        int ct = model.getCurrentIndex();
        // Background priority is pressed, then selected, then default. A default colour of 0 means
        // tabs that are neither pressed nor selected are not filled.
        for (int i=0; i<tabRects.length; i++) {
            Rect tabRect;
            if (i == pressedIndex) {
                paint.setColor(pressedColor);
                tabRect = tabRects[i];
            } else if (i == ct) {
                paint.setColor(selectedTabColor);
                tabRect = tabRects[i];
            } else if (defaultTabColor != 0) {
                paint.setColor(defaultTabColor);
                tabRect = tabRects[i];
            } else continue;
            canvas.drawRect(tabRect, paint);
        }

        paint.setStyle(Paint.Style.STROKE);

        int separatorY = (int) Math.ceil(separatorWidth);
        paint.setStrokeWidth(separatorY);
        paint.setColor(separatorColor);

        // Offsets centre each stroke on a pixel boundary. With separatorWidth 3 the stroke is 3
        // and sy2 is 1, so the line sits at right+1 over the gap. With underlineWidth 1, uw2 is
        // 0.5, so the underline fills the last pixel row and separators stop just above it.
        float sy2 = (float)(((int)(Math.floor(separatorY/2))));
        float uw2 = (((float)(int)Math.ceil(underlineWidth/2f)) - .5f);
        // One separator is drawn after each tab except the last.
        for (int i=0; i<labelRects.length - 1; i++) {
            Rect tabRect = tabRects[i];
            float x = sy2 + tabRect.right;
            canvas.drawLine(x,
                    tabRect.top, x,
                    tabRect.bottom - uw2, paint);
        }

        paint.setStrokeWidth(underlineWidth);
        paint.setColor(underlineColor);
        paint.setColor(underlineColor);
        // All tabs share one bottom, so the first tab's bottom serves as the underline's y. The
        // underline spans the whole contentRect, not just the tabs.
        if (labelRects.length>0) {
            Rect tabRect = tabRects[0];
            canvas.drawLine(contentRect.left,tabRect.bottom - uw2,
                    contentRect.right,tabRect.bottom - uw2, paint);
        }
        // The indicator is drawn only for a current index inside the tab range. For
        // indicatorHeight 6, wi2 is 2, so a 6 px line is centred 2 px above the tab bottom.
        if (ct>=0 && ct< labelRects.length) {
            paint.setColor(indicatorColor);
            paint.setStrokeWidth(indicatorHeight);
            float wi2 = ((float)(int)Math.ceil(indicatorHeight/2f))-1f;
            Rect tabRect = tabRects[ct];
            canvas.drawLine(tabRect.left, tabRect.bottom - wi2,
                    tabRect.right, tabRect.bottom - wi2, paint);
        }
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(textSize);
        // Icons are drawn at their rect's top-left. Labels are drawn with the text baseline on the
        // label rect's bottom, and only the current tab uses selectedTextColor.
        for (int i=0; i<labelRects.length; i++) {
            Rect tabRect = labelRects[i];
            Bitmap icon = model.getTabIcon(i);
            if (icon != null) {
                Rect iconRect = iconRects[i];
                canvas.drawBitmap(icon, iconRect.left, iconRect.top, paint);
            }
            paint.setColor((i == ct)?selectedTextColor:textColor);
            canvas.drawText(
                    model.getTabTitle(i),
                    tabRect.left,
                    (tabRect.bottom),
                    paint);
        }
    }

    /**
     * In full-width mode the given width is always kept. The other modes shrink to measuredWidth
     * unless EXACTLY, and under AT_MOST only when the limit is larger. Height follows the same
     * rule, with the view's top and bottom padding added to measuredHeight.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // contentRect takes the spec sizes whatever the mode, so an UNSPECIFIED spec can give a
        // zero-sized area.
        contentRect.left = 0;
        contentRect.top = 0;
        contentRect.right = widthSize;
        contentRect.bottom = heightSize;

        paddedRect.left = contentRect.left + getPaddingLeft();
        paddedRect.top = contentRect.top + getPaddingTop();
        paddedRect.right = contentRect.right - getPaddingRight();
        paddedRect.bottom = contentRect.bottom - getPaddingBottom();

        // This must follow the paddedRect update, because full-width sizing and every alignment
        // read it.
        layoutTabs();

        int finalWidth = widthSize;
        // For example, under AT_MOST 500 with measuredWidth 234 the view takes 234. Under AT_MOST
        // 200 it keeps 200, and under EXACTLY it always keeps the spec size.
        if (tabSizeMode==0 || tabSizeMode == 1) {
            if (widthMode != MeasureSpec.EXACTLY &&
                    (widthMode != MeasureSpec.AT_MOST ||
                    widthSize > measuredWidth)) {
                finalWidth = measuredWidth;
            }
        }

        int finalHeight = heightSize;
        int paddedHeight = measuredHeight + getPaddingTop() + getPaddingBottom();
        if (heightMode != MeasureSpec.EXACTLY &&
                (heightMode != MeasureSpec.AT_MOST ||
                heightSize > paddedHeight)) {
            finalHeight = paddedHeight;
        }

        setMeasuredDimension(finalWidth, finalHeight);
    }

    /**
     * DOWN records the tab under the finger. UP selects it if it differs from the current tab and
     * notifies the listener. CANCEL clears the press. Other actions return false.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        switch (action) {
        case MotionEvent.ACTION_DOWN:{
            int x = (int) event.getX(),
                    y = (int) event.getY();
            // Cleared first, so a DOWN outside every tab leaves nothing pressed. DOWN still
            // returns true so the later UP or CANCEL is delivered to this view.
            pressedIndex = -1;
            for (int i=0; i<tabRects.length; i++) {
                Rect tabRect = tabRects[i];
                if (tabRect.contains(x, y)) {
                    pressedIndex = i;
                    invalidate();
                    break;
                }
            }
            return true;
        }
        case MotionEvent.ACTION_UP:
            if (pressedIndex!=-1) {
                // The listener receives model.getCurrentIndex() as read after both model calls,
                // not pressedIndex itself.
                if (model.getCurrentIndex() != pressedIndex) {
                    model.setCurrentIndex(pressedIndex);
                    pressedIndex = -1;
                    model.selectPrevious();
                    if (listener != null) {
                        listener.onTabSelected(model.getCurrentIndex());
                    }
                    return true;
                } else {
                    // Tapping the tab that is already current only clears the press and redraws;
                    // the listener is not called.
                    pressedIndex = -1;
                }
                invalidate();
                return true;
            }
            break;
        case MotionEvent.ACTION_CANCEL:
            pressedIndex = -1;
            invalidate();
            break;
        }
        return false;
    }

    public void setListener(OnTabSelectedListener listener) {
        this.listener = listener;
    }

    public void setModel(TabModel model) {
        // The view is removed from the old model first, so the old model's changes no longer
        // re-lay out this view. The new model must not be null.
        this.model.listeners.removeListener(this);
        this.model = model;
        this.model.listeners.addListener(this);

        layoutTabs();
        invalidate();
    }

    public void setTab(int selectedIndex) {
        // Uses the same model calls as a tap, but only when the index differs, and the selection
        // listener is not notified.
        if (model.getCurrentIndex() != selectedIndex) {
            model.setCurrentIndex(selectedIndex);
            model.selectPrevious();
        }
    }

}
