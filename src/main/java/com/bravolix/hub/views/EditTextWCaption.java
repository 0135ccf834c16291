/*
 * Extends EditText to draw a caption inside the padded content area while the field is empty. The
 * constructor reads the caption and its placement from styled attributes, then init installs one
 * internal TextWatcher that toggles captionShown after each change and forwards every callback to
 * the single user watcher set through setTextChangedListener. onMeasure works out the content
 * rectangle, layoutCaption places captionRect in it by the two gravities, and onDraw paints the
 * caption over the normal content when captionShown is set.
 */
package com.bravolix.hub.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import com.bravolix.hub.R;
import com.bravolix.hub.util.MiscUtils;

public class EditTextWCaption extends EditText {

    public String caption;
    public int horizontalGravity;
    public int verticalGravity;
    public int captionOffsetY;
    protected boolean captionShown;
    Rect containerRect;
    Rect contentRect;
    Rect captionRect;
    TextWatcher userWatcher;

    public EditTextWCaption(Context context) {
        this(context, null);
    }

    public EditTextWCaption(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public EditTextWCaption(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.EditTextWCaption);
        // Attribute 0 is the caption string resource, 1 horizontal gravity, 2 vertical offset in
        // pixels, 3 vertical gravity; with no resource the caption is an empty string, not null,
        // and both gravities default to 1, centred.
        int resId = a.getResourceId(0, 0);
        caption = (resId > 0) ? context.getResources().getString(resId) : "";
        captionOffsetY = (int) a.getDimension(2, 0);
        horizontalGravity = a.getInt(1, 1);
        verticalGravity = a.getInt(3, 1);
        a.recycle();

        init();
    }

    private void init() {
        // Taken from any text the superclass constructor already set, so a field with initial text
        // starts with the caption hidden.
        captionShown = TextUtils.isEmpty(getText());
        containerRect = new Rect();
        contentRect = new Rect();
        captionRect = new Rect();

        // Only one outside watcher is kept; the internal one below reaches the EditText through
        // super.addTextChangedListener, because this class's own override drops every watcher
        // passed to it.
        userWatcher = null;

        //Install a watcher for the text, so we can suppress the display of the
        // caption when the text is not empty.
        super.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (userWatcher != null) userWatcher.beforeTextChanged(s, start, count, after);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (userWatcher != null) userWatcher.onTextChanged(s, start, before, count);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Visibility is updated before the user watcher runs, so it sees the caption state
                // for the new text.
                updateCaptionVisibility(s);
                if (userWatcher != null) userWatcher.afterTextChanged(s);
            }
        });

        // contentRect is still empty here, so onMeasure redoes this placement with real sizes.
        layoutCaption();
    }

    public void layoutCaption() {
        if (caption != null) {
            // A caption of exactly "-" is measured as "X"; a null caption skips layout and is
            // never drawn.
            MiscUtils.measureText((caption.equals("-")) ? "X" : caption, getTextSize(), getTypeface(), captionRect);
            int deltaX, deltaY;
            // 0 pins to the left edge, 2 to the right and any other value centres: content 300
            // wide and a caption 100 wide give deltaX 100.
            switch (horizontalGravity) {
                case 0:
                    deltaX = 0;
                    break;
                case 2:
                    deltaX = contentRect.width() - captionRect.width();
                    break;
                default:
                    deltaX = (contentRect.width() - captionRect.width()) / 2;
                    break;
            }
            switch (verticalGravity) {
                case 0:
                    deltaY = 0;
                    break;
                case 2:
                    deltaY = contentRect.height() - captionRect.height();
                    break;
                default:
                    deltaY = (contentRect.height() - captionRect.height()) / 2;
                    break;
            }
            // Keeps the measured size and moves the rectangle by the deltas; its bottom serves as
            // the baseline in onDraw.
            int w = captionRect.width();
            int h = captionRect.height();
            captionRect.left = contentRect.left + deltaX;
            captionRect.top = contentRect.top + deltaY;
            captionRect.right = captionRect.left + w;
            captionRect.bottom = captionRect.top + h;
        }
    }

    @Override
    public void addTextChangedListener(TextWatcher watcher) {
        //no-op, listeners are set through setTextChangedListener
    }

    /**
     * Updates the caption visibility after the text changed.
     * Our caption should only be visible in case this field is empty.
     *
     * @param s The current contents of the field.
     */
    protected void updateCaptionVisibility(Editable s) {
        boolean gonnaShow = TextUtils.isEmpty(s);
        // Only a switch between empty and non-empty relays out and redraws; further typing into a
        // filled field does nothing here.
        if (captionShown != gonnaShow) {
            captionShown = gonnaShow;
            layoutCaption();
            this.invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        //Draw the standard content
        super.onDraw(canvas);
        //Draw the caption in case we are empty
        if (caption != null && captionShown) {
            Paint p = getPaint();
            p.setTextAlign(Paint.Align.LEFT);
            p.setColor(getCurrentTextColor());
            p.setStyle(Paint.Style.FILL);
            p.setTextSize(getTextSize());
            p.setTypeface(getTypeface());
            // A non-zero captionOffsetY shifts only the caption, with save and restore keeping the
            // shift off anything drawn later.
            boolean hasTranslated = captionOffsetY != 0;
            if (hasTranslated) {
                canvas.save();
                canvas.translate(0, captionOffsetY);
            }
            canvas.drawText(caption, captionRect.left, captionRect.bottom, p);
            if (hasTranslated) canvas.restore();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        containerRect.left = 0;
        containerRect.top = 0;
        containerRect.right = w;
        containerRect.bottom = h;
        // The content area is the measured size minus padding, which is the space layoutCaption
        // aligns within.
        contentRect.left = containerRect.left + this.getPaddingLeft();
        contentRect.top = containerRect.top + this.getPaddingTop();
        contentRect.right = containerRect.right - this.getPaddingRight();
        contentRect.bottom = containerRect.bottom - this.getPaddingBottom();

        layoutCaption();
        this.invalidate();
        setMeasuredDimension(w, h);
    }

    /**
     * Does not relay out or redraw; the new caption appears after the next layoutCaption, such as
     * from onMeasure, and null hides it.
     */
    public void setCaption(String caption) {
        this.caption = caption;
    }

    /**
     * Replaces any earlier watcher; null stops forwarding while the caption logic keeps working.
     */
    public void setTextChangedListener(TextWatcher watcher) {
        userWatcher = watcher;
    }
}
