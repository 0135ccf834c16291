/*
 * A TextView whose text sits at the bottom and is drawn lower by the font's descent. The
 * constructor forces bottom gravity and keeps the existing horizontal bits. onDraw draws only the
 * text layout, without calling super.onDraw, after moving the canvas down by the descent from the
 * current font metrics.
 */
package com.bravolix.hub.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class TextViewBottom extends TextView {

    Paint.FontMetrics fontMetrics = new Paint.FontMetrics();

    public TextViewBottom(Context context) {
        this(context,null);
    }

    public TextViewBottom(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextViewBottom(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        alignBottom();
    }

    protected void alignBottom() {
        // Keeps the gravity bits under 0x07 and replaces the rest with Gravity.BOTTOM.
        setGravity(getGravity()&0x07 | Gravity.BOTTOM);
    }

    @Override
    protected  void onDraw(Canvas canvas) {
        // Paint size, colour and state are refreshed because the layout is drawn directly rather
        // than through TextView's own draw path.
        TextPaint tp = getPaint();
        tp.setTextSize(getTextSize());
        tp.setColor(getCurrentTextColor());
        tp.drawableState = getDrawableState();

        tp.getFontMetrics(fontMetrics);
        canvas.save();

        // The positive descent moves the text down, so descenders can extend past the
        // bottom-aligned position.
        canvas.translate(0, fontMetrics.descent);
        if (getLayout() != null) getLayout().draw(canvas);
        canvas.restore();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit,size);
        invalidate();
    }
}
