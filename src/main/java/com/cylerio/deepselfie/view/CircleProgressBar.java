/*
 * Draws a progress ring. setProgress clamps the value and asks for a redraw, and onDraw paints a
 * light grey full circle, then a red arc from the top whose length follows the progress.
 */
package com.cylerio.deepselfie.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top with the progress, 0 to 100.
 */
public class CircleProgressBar extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    /**
     * Volatile because setProgress may run off the UI thread while onDraw reads it.
     */
    private volatile float progress;

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(12);
    }

    /** Safe from any thread: it redraws through postInvalidate. */
    public void setProgress(float progress) {
        // 150 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(100, progress));
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = paint.getStrokeWidth();
        // Inset by the stroke width so the stroke, centred on the oval, stays inside the view.
        oval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        paint.setColor(Color.LTGRAY);
        canvas.drawArc(oval, 0, 360, false, paint);
        paint.setColor(Color.RED);
        // -90 degrees is the top; the sweep is progress * 3.6, so 25 gives 90 degrees, a quarter
        // turn clockwise.
        canvas.drawArc(oval, -90, progress * 3.6f, false, paint);
    }
}
