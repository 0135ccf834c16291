/*
 * A TextView that scales its text size to the largest size that fits its content box. Size and
 * text changes set needsResize. onLayout, when the layout changed or the flag is set, and onDraw,
 * when the flag is set, apply padding as ratios of the view size and then call resizeText.
 * resizeText picks the longest line, gives it an equal share of the height and searches sizes in 2
 * px steps through findMaxTextSize, then notifies the resize listener.
 */
package com.bravolix.hub.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Point;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.bravolix.hub.R;

public class TextViewAutoResize extends android.widget.TextView {
    public static interface OnResizeListener {
        void onResize(TextView t, float oldSize, float newSize);
    }

    // Need a resize flag so we only resize when necessary
    protected boolean needsResize = false;
    // Holds the default font size from the TextView (could come from
    // textAppearance or style)
    protected float lastTextSize;

    protected boolean resizeOnSizeChange = true;

    protected boolean resizeOnTextChange = true;
    /**
     * Upper bound on the searched size; a value of 0 or less disables the cap.
     */
    protected float maxTextSize = 85;
    protected float minTextSize = 0.0F;

    protected float lineSpacingMultiplier = 1.0F;
    protected float lineSpacingExtra = 0.0F;

    protected OnResizeListener resizeListener;

    public TextViewAutoResize(Context context) {
        this(context, null);
    }

    public TextViewAutoResize(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextViewAutoResize(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        lastTextSize = getTextSize();

        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.ARTextView);

        leftPaddingRatio = ta.getFloat(1, 0f);
        rightPaddingRatio = ta.getFloat(2, 0f);
        topPaddingRatio = ta.getFloat(3, 0f);
        bottomPaddingRatio = ta.getFloat(0, 0f);

        ta.recycle();

    }

    /**
     * Returns textSize unchanged for empty text, a non-positive box or a non-positive size.
     * Otherwise it shrinks in 2 px steps down to minTextSize while the text is too big, or grows
     * in 2 px steps until it no longer fits and steps back once. For example, starting at 20 and
     * failing at 24 returns 22; starting at 30 and first fitting at 26 returns 26. Shrinking stops
     * at minTextSize even if the text still does not fit.
     */
    public static float findMaxTextSize(
            String text, int contentWidth, int contentHeight,
            TextPaint textPaint, float textSize, float minTextSize, float maxTextSize) {

        if (text == null || text.length() <= 0 || contentWidth <= 0 || contentHeight <= 0 || textSize <= 0)
            return textSize;
        if (maxTextSize>0 && textSize>maxTextSize) textSize = maxTextSize;

        Point p = measureTextBounds(text, textPaint, contentWidth, textSize);
        if (p.x>contentWidth || p.y>contentHeight) {
            while ((p.x>contentWidth || p.y>contentHeight) && textSize > minTextSize) {
                textSize = Math.max(textSize - 2f, minTextSize);
                p = measureTextBounds(text, textPaint, contentWidth, textSize);
            }
        } else {
            do {
                textSize+=2f;
                p = measureTextBounds(text, textPaint, contentWidth, textSize);
            } while (p.x<contentWidth && p.y<contentHeight);
            textSize-=2f;
            if (maxTextSize>0 && textSize>maxTextSize) textSize = maxTextSize;
        }
        return textSize;
    }

    /**
     * x is the unwrapped single-line width from measureText, while y is the height after wrapping
     * at contentWidth. A word that only fits by wrapping therefore still fails the width test in
     * findMaxTextSize. The caller's paint is copied so its size is not changed.
     */
    public static Point measureTextBounds(String text, TextPaint textPaint, int contentWidth, float textSize) {
        Point result = new Point();

        TextPaint textPaintW = new TextPaint(textPaint);
        textPaintW.setTextSize(textSize);

        StaticLayout layout = new StaticLayout(text, textPaintW,
                contentWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 0f,
                true);
        result.x = (int)Math.ceil(textPaintW.measureText(text));
        result.y = layout.getHeight();
        return result;
    }

    public void resize() {
        int w = getWidth(),
            h = getHeight();
        // Padding is applied before the compound paddings are read, so the text box below already
        // reflects the new padding.
        applyPadding(w, h);
        resizeText(w-getCompoundPaddingLeft()-getCompoundPaddingRight(),
                h-getCompoundPaddingBottom()-getCompoundPaddingTop());
    }

    protected float leftPaddingRatio,
            rightPaddingRatio,
            topPaddingRatio,
            bottomPaddingRatio;

    /**
     * Turns the ratios into pixel padding. For example, width 200 with left 0.1 and right 0.05
     * gives 20 and 10. A pair whose ratios add up to 1 or more leaves that axis with zero padding.
     */
    protected void applyPadding(int contentWidth, int contentHeight) {
        int x1 = 0, x2 = 0,
            y1 = 0, y2 = 0;
        if (leftPaddingRatio + rightPaddingRatio < 1.0) {
            x1 = Math.round(contentWidth * leftPaddingRatio);
            x2 = Math.round(contentWidth * rightPaddingRatio);
        }
        if (topPaddingRatio + bottomPaddingRatio < 1.0) {
            y1 = Math.round(contentHeight * topPaddingRatio);
            y2 = Math.round(contentHeight * bottomPaddingRatio);
        }
        setPadding(x1,y1,x2,y2);
    }

    public void resizeText(int contentWidth, int contentHeight) {
        String text = getText().toString();
        // An empty text or an empty box clears the flag without touching the size, so no resize is
        // retried until the next change.
        if (text == null || text.length() <= 0 || contentWidth <= 0 || contentHeight <= 0) {
            needsResize = false;
            return;
        }
        TextPaint textPaint = getPaint();
        float sizeOriginal = textPaint.getTextSize();
        float textSize = sizeOriginal;
        if (maxTextSize>0) textSize = Math.min(textSize, maxTextSize);

        if (textSize <= 0) {
            needsResize = false;
            return;
        }

        // Splits on line breaks and trims the whitespace around them. Text made only of breaks and
        // spaces yields an empty array, which the next check handles.
        String[] lines = text.split("\\s*\\r?\\n\\s*");
        if (lines.length<=0) {
            needsResize = false;
            return;
        }
        // The line with the most characters stands in for the widest line.
        int maxLength = lines[0].length();
        int maxLengthIndex = 0;
        for (int i=1; i<lines.length; i++) {
            int l2 = lines[i].length();
            if (maxLength<l2) {
                maxLength = l2;
                maxLengthIndex = i;
            }
        }

        // Each line gets an equal share of the height, for example 3 lines in 300 px leave 100 px
        // per line.
        float textSizef = findMaxTextSize(
                lines[maxLengthIndex],
                contentWidth, contentHeight/lines.length,
                textPaint, textSize, minTextSize, maxTextSize);
        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizef);
        // The spacing fields are re-applied after every resize, and the listener receives the size
        // before and after.
        setLineSpacing(lineSpacingExtra, lineSpacingMultiplier);
        if (resizeListener != null) {
            resizeListener.onResize(this, sizeOriginal, textSizef);
        }
        needsResize = false;
    }

    // Getters / Setters
    public float getMaxTextSize() {
        return maxTextSize;
    }

    public float getMinTextSize() {
        return minTextSize;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A resize still pending at draw time is done here so the first frame uses the fitted
        // size.
        if (needsResize) {
            resize();
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The resize runs before super.onLayout so the text layout is built with the new size and
        // padding.
        if (changed || needsResize) {
            int w = right-left;
            int h = bottom-top;
            applyPadding(w, h);
            resizeText(
                    w - getCompoundPaddingLeft() - getCompoundPaddingRight(),
                    h - getCompoundPaddingBottom() - getCompoundPaddingTop());
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (resizeOnSizeChange) {
            if (w != oldw || h != oldh) {
                needsResize = true;
            }
        }
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start,
                                 final int before, final int after) {
        if (resizeOnTextChange)
            needsResize = true;
    }

    public void setMaxTextSize(float maxTextSize) {
        this.maxTextSize = maxTextSize;
        // requestLayout is skipped during a layout pass; invalidate still schedules a redraw.
        if (!isInLayout()) {
            requestLayout();
        }
        invalidate();
    }

    public void setMinTextSize(float minTextSize) {
        this.minTextSize = minTextSize;
        if (!isInLayout()) {
            requestLayout();
        }
        invalidate();
    }

    public void setOnResizeListener(OnResizeListener onResizeListener) {
        resizeListener = onResizeListener;
    }

    @Override
    public void setTextSize(float size) {
        super.setTextSize(size);
        lastTextSize = getTextSize();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        lastTextSize = getTextSize();
    }
}
