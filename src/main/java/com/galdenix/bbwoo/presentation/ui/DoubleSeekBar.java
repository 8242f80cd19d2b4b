/*
 * Draws a grey track across the full age span and a coloured segment between two thumbs, and moves
 * one thumb as the finger drags. Touch positions and values convert through the same linear map
 * with thumbRadius insets, so a value drawn at x is read back at x. Each touch event compares
 * minValue and maxValue before and after, and only values that changed reach the listener;
 * setStartingMinMax sets both without telling it.
 */
package com.galdenix.bbwoo.presentation.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.data.FilterOptions;
import com.galdenix.bbwoo.util.CommonLib;

/**
 * A slider with two thumbs choosing a range within the filter's ages. The listener hears each
 * value the user's drag changes.
 */
public class DoubleSeekBar extends View {

    private static final int MIN = FilterOptions.MIN_AGE_VALUE;
    private static final int MAX = FilterOptions.MAX_AGE_VALUE;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Thumb radius in pixels. It is also the inset at each end of the track and half the default
     * height.
     */
    private final int thumbRadius;
    private int minValue = MIN;
    private int maxValue = MAX;
    /**
     * Which thumb the current drag moves. It is chosen on down and swapped when the thumbs cross.
     */
    private boolean draggingMin;
    private RangeSliderListener listener;

    public DoubleSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbRadius = CommonLib.dip2px(context, 10);
        paint.setStrokeWidth(CommonLib.dip2px(context, 2));
    }

    public void setRangeSliderListener(RangeSliderListener listener) {
        this.listener = listener;
    }

    public void setStartingMinMax(int min, int max) {
        minValue = min;
        maxValue = max;
        invalidate();
    }

    private float xOf(int value) {
        // Maps MIN to x = thumbRadius and MAX to width - thumbRadius, so the thumbs at either end
        // stay fully inside the view.
        return thumbRadius + (getWidth() - 2f * thumbRadius) * (value - MIN) / (MAX - MIN);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height defaults to one thumb's diameter unless the layout asks for another.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(2 * thumbRadius, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        paint.setColor(getResources().getColor(R.color.gray_bfbfbf));
        canvas.drawLine(xOf(MIN), y, xOf(MAX), y, paint);
        paint.setColor(getResources().getColor(R.color.main_color));
        canvas.drawLine(xOf(minValue), y, xOf(maxValue), y, paint);
        canvas.drawCircle(xOf(minValue), y, thumbRadius, paint);
        canvas.drawCircle(xOf(maxValue), y, thumbRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        // Inverse of xOf, rounded to the nearest whole value and then clamped, so touches past
        // either end give MIN or MAX.
        int value = MIN + Math.round((x - thumbRadius) * (MAX - MIN) / (getWidth() - 2f * thumbRadius));
        value = Math.max(MIN, Math.min(MAX, value));
        int oldMin = minValue;
        int oldMax = maxValue;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking over the horizontal drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                // When the thumbs meet, both distances are equal, so a touch left of them picks
                // the min thumb and a touch right of them picks the max thumb.
                draggingMin = Math.abs(x - xOf(minValue)) < Math.abs(x - xOf(maxValue)) || value < minValue;
                break;
            case MotionEvent.ACTION_MOVE:
                // A thumb dragged past the other hands the drag over to it, so thumbs that meet
                // can part again either way.
                if (draggingMin && value > maxValue) {
                    // With min 30 and max 40, dragging the min thumb to 45 in one move sets min to
                    // 40 and max to 45, and both listener calls follow.
                    minValue = maxValue;
                    draggingMin = false;
                } else if (!draggingMin && value < minValue) {
                    maxValue = minValue;
                    draggingMin = true;
                }
                if (draggingMin) {
                    minValue = value;
                } else {
                    maxValue = value;
                }
                break;
            default:
                // Up, cancel and other actions change no value, so there is no listener call and
                // no redraw.
                return true;
        }
        if (listener != null && minValue != oldMin) listener.onMinChanged(minValue);
        if (listener != null && maxValue != oldMax) listener.onMaxChanged(maxValue);
        invalidate();
        return true;
    }

    public interface RangeSliderListener {
        void onMaxChanged(int maxValue);

        void onMinChanged(int minValue);
    }
}
