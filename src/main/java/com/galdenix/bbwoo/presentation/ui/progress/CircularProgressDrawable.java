/*
 * Each run() advances the start angle, asks for a redraw and schedules itself again, so one
 * start() keeps the ring turning; there is no stop method. draw() fits a square ring into the
 * bounds and sweeps 270 degrees from the current angle.
 */
package com.galdenix.bbwoo.presentation.ui.progress;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * Indeterminate spinner: a three-quarter ring turning in the centre of the bounds. It turns while
 * a view shows it; a view that drops it also drops its pending frame.
 */
public class CircularProgressDrawable extends Drawable implements Runnable {

    /**
     * About 60 frames a second. At 10 degrees a frame, one turn takes 36 frames, or about 0.58 s.
     */
    private static final int FRAME_DELAY = 16;
    private static final int DEGREES_PER_FRAME = 10;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int angle;

    public CircularProgressDrawable(int color, int strokeWidth) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void start() {
        scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_DELAY);
    }

    @Override
    public void run() {
        angle = (angle + DEGREES_PER_FRAME) % 360;
        invalidateSelf();
        start();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Half the stroke lies outside the path, so the stroke width is subtracted. For example,
        // 100 by 80 bounds with an 8 px stroke give radius 36, and the ring's outer edge just
        // reaches the 80 px height.
        float radius = (Math.min(bounds.width(), bounds.height()) - paint.getStrokeWidth()) / 2;
        oval.set(bounds.exactCenterX() - radius, bounds.exactCenterY() - radius,
                bounds.exactCenterX() + radius, bounds.exactCenterY() + radius);
        // Angles start at three o'clock and grow clockwise. The unswept quarter is the gap in the
        // ring.
        canvas.drawArc(oval, angle, 270, false, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
