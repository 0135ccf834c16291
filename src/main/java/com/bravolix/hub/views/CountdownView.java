/*
 * Draws a countdown as a ring that empties once per second around a centred count of seconds left.
 * start records the start time and begins a tick loop that invalidates the view every 25 ms until
 * the duration has passed; stop, pause and resume halt or shift that clock. onDraw derives
 * everything it paints from the current time minus startTime, using the centre, arc rectangle and
 * baseline that layoutCircle computes from the bounds set in onMeasure.
 */
package com.bravolix.hub.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.bravolix.hub.R;
import com.bravolix.hub.util.MiscUtils;

public class CountdownView extends TypefaceView {

    //The view bounds used to lay out the ring and the text.
    public Rect bounds;
    public Rect textBounds;
    public RectF arc;
    public Point center;

    public long durationMs;
    public int diameter;
    public int radius;
    public int innerDiameter;
    public float textSize;
    public float textBaseline;
    public int ringColor;
    public int textColor;
    public int textOffset;
    public long startTime;
    public long pauseTime;
    public boolean running;

    //Redraws the view periodically while the countdown is running
    protected Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            tick();
        }
    };
    protected Handler handler = new Handler();

    public CountdownView(Context context) {
        this(context, null);
    }

    public CountdownView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CountdownView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);


        TypedArray a = getContext().obtainStyledAttributes(attrs,
                R.styleable.CountdownView);
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        // Styled attributes are read by index: 1 outer diameter (270dp), 0 inner diameter (240dp),
        // 2 ring colour, 3 text colour, 4 text offset (0), 5 text size (80sp), with defaults in
        // brackets.
        diameter = (int) Math.floor(a.getDimension(1,
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 270, metrics)));
        innerDiameter = (int) Math.floor(a.getDimension(0,
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 240, metrics)));
        ringColor = a.getColor(2, Color.WHITE);
        textSize = a.getDimension(5,
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 80, metrics));
        textColor = a.getColor(3, Color.WHITE);
        textOffset = (int) Math.floor(a.getDimension(4,
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, metrics)));

        a.recycle();

        // Allocates the rectangles and point that onMeasure and onDraw write into, so it must run
        // before the first measure.
        resetTypeface();
    }

    private void tick() {
        // force re-draw of display
        invalidate();
        // Reschedules only while running and still inside durationMs; the invalidate above runs on
        // the last tick too, so the empty end state gets drawn.
        if (running && durationMs > MiscUtils.nowMillis() - startTime) handler.postDelayed(tickRunnable, 25);
    }

    public void resetTypeface() {
        bounds = new Rect();
        center = new Point();
        arc = new RectF();
        textBounds = new Rect();
        durationMs = 5000;
        startTime = 0;
        running = false;
    }

    public void start(long durationMs) {
        this.durationMs = durationMs;
        startTime = MiscUtils.nowMillis();
        running = true;
        tick();
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tickRunnable);
    }

    /**
     * Returns the milliseconds left: a 5000 ms countdown paused 2000 ms after start returns 3000.
     */
    public long pause() {
        stop();
        pauseTime = MiscUtils.nowMillis();
        invalidate();
        return durationMs - (pauseTime - startTime);
    }

    public void resume() {
        // Shifts startTime so elapsed time resumes where pause left it: started at 10000, paused
        // at 12000, resumed at 20000 gives startTime 18000 and 2000 ms elapsed.
        startTime = MiscUtils.nowMillis() - (pauseTime - startTime);
        running = true;
        tick();
    }

    public void measureText() {
        MiscUtils.measureText("0", textSize, typeface, textBounds);
    }

    public void layoutCircle() {
        measureText();
        center.x = bounds.left + bounds.width() / 2;
        center.y = bounds.top + bounds.height() / 2;
        // The arc radius is the mean of the two diameters, 255 with the defaults 270 and 240;
        // onDraw uses their difference as the stroke width.
        radius = (diameter + innerDiameter) / 2;
        arc.left = center.x - radius;
        arc.right = center.x + radius;
        arc.top = center.y - radius;
        arc.bottom = center.y + radius;
        // Measuring the digit 0 gives the glyph height, and putting the baseline half that height
        // below the centre, plus textOffset, sets the digits around center.y.
        textBaseline = center.y + textBounds.height() / 2 + textOffset;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long s = MiscUtils.nowMillis() - startTime;
        long ms = s % 1000;
        float fractionElapsedSec = ((float) ms / 1000);

        // seconds counts whole seconds left plus one for a part-way second: with durationMs 5000
        // and 1200 ms elapsed, 3800 ms remain, giving 3 plus 1, so 4; from 5000 ms on it stays 0
        // and nothing is drawn.
        int seconds = 0;
        long timeRemaining = durationMs - s;
        if (timeRemaining > 0) {
            seconds = (int) (durationMs - s) / 1000;
            if (ms > 0) seconds++;
        }
        //paint the progress circle while seconds remain
        if (seconds > 0) {
            float sweep = 360 * fractionElapsedSec;
            String text = "" + seconds;
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            if (typeface != null) paint.setTypeface(typeface);
            paint.setStrokeWidth(diameter - innerDiameter);
            paint.setStrokeCap(Paint.Cap.BUTT);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(ringColor);
            canvas.save();
            // Rotating by sweep and drawing 360 minus sweep keeps the arc's end at the top while
            // its start moves clockwise; 250 ms into a second the sweep is 90, so the arc runs
            // from 3 o'clock round to 12.
            canvas.rotate(-90f + sweep, center.x, center.y);
            canvas.drawArc(arc, 0, 360f - sweep, false, paint);
            paint.setShader(null);
            canvas.restore();

            //Paint the countdown text
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(textColor);
            paint.setTextSize(textSize);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(text, center.x, textBaseline, paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the offered sizes whatever the measure mode, so layoutCircle recentres on every
        // measure.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        bounds.left = 0;
        bounds.top = 0;
        bounds.right = width;
        bounds.bottom = height;
        layoutCircle();
        this.setMeasuredDimension(width, height);
    }
}
