/*
 * Draws a pie-style progress indicator: a stroked ring, a filled disc of a fixed colour inside it,
 * and a wedge in the foreground colour whose sweep is the progress fraction of a full turn. Size,
 * colours and progress are fixed at construction, so showing new progress needs a new instance.
 */
package com.galdenix.bbwoo.presentation.ui.progress;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class CircularLoadingDrawable extends Drawable{
    /**
     * The radius is a fixed 50 pixels whatever the width and height, so the ring extends past the
     * box when either dimension is under 100.
     */
    private int radius = 50;
    private int width, height;
    private Paint mPaint = new Paint();
    private int centerX, centerY;
    private int mColor;
    private int mBackgroundColor;
    private float mProgress;
    public CircularLoadingDrawable(int width, int height, int color, int backgroundColor, float progress){
        mPaint.setAntiAlias(true);
        mColor = color;
        mBackgroundColor = backgroundColor;
        mProgress = progress;
        this.width = width;
        this.height = height;
    }
    @Override
    public void draw(Canvas canvas) {
        // The centre comes from the constructor's width and height rather than getBounds(), so
        // setBounds does not move the drawing.
        centerX = width / 2;// 圆心坐标
        centerY = height / 2;
        mPaint.setColor(mColor);// 画笔颜色
        mPaint.setStyle(Paint.Style.STROKE);//设置为空心
        mPaint.setStrokeWidth(2);
        canvas.drawCircle(centerX, centerY, radius, mPaint);//画外圈圆
        mPaint.setColor(0xaa5e5e5e);
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(centerX, centerY, radius - 2, mPaint);
        mPaint.setColor(mColor);
        // The wedge starts at -90 degrees (the top) and sweeps 360 times progress with useCenter
        // true; for example, progress 0.25 fills the top-right quarter. The 2-pixel inset keeps it
        // inside the ring.
        canvas.drawArc(new RectF(centerX - radius + 2, centerY - radius + 2,
                centerX + radius - 2, centerY + radius - 2),
                -90, 360 * mProgress,true  , mPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSPARENT;
    }

}
