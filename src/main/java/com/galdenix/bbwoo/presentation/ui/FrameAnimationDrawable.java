/*
 * Steps through the frames of a wrapped AnimationDrawable on its own timer rather than the
 * AnimationDrawable's, so that the end can be reported. start() shows frame 0 and schedules run(),
 * and each run() moves one frame on and schedules the next, until the last frame has had its time.
 * draw() paints whichever frame is current, at this drawable's bounds.
 */
package com.galdenix.bbwoo.presentation.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * Plays an AnimationDrawable's frames once, each for its own duration, and tells the listener
 * when the last frame's time is up. The view showing it schedules the frames, so it must be set on
 * a view before start().
 */
public class FrameAnimationDrawable extends Drawable implements Runnable {

    private final AnimationDrawable frames;
    /**
     * Index of the frame draw() shows. start() resets it, so the animation can be played again.
     */
    private int frame;
    private AnimationListener listener;

    public FrameAnimationDrawable(AnimationDrawable frames) {
        this.frames = frames;
    }

    public void setAnimationListener(AnimationListener listener) {
        this.listener = listener;
    }

    public void start() {
        frame = 0;
        invalidateSelf();
        scheduleSelf(this, SystemClock.uptimeMillis() + frames.getDuration(0));
    }

    @Override
    public void run() {
        // Durations add up: frames of 100, 200 and 300 ms switch at 100 and 300 ms and end at 600
        // ms. A single frame ends after its own duration.
        if (frame < frames.getNumberOfFrames() - 1) {
            frame++;
            invalidateSelf();
            scheduleSelf(this, SystemClock.uptimeMillis() + frames.getDuration(frame));
        } else if (listener != null) {
            listener.onAnimationEnd();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Drawable current = frames.getFrame(frame);
        // Each frame is resized to these bounds before drawing, because the frames keep their own
        // bounds.
        current.setBounds(getBounds());
        current.draw(canvas);
    }

    @Override
    public int getIntrinsicWidth() {
        // Both intrinsic sizes come from frame 0 only.
        return frames.getFrame(0).getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return frames.getFrame(0).getIntrinsicHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        frames.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        frames.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public interface AnimationListener {
        void onAnimationEnd();
    }
}
