/*
 * Uses reflection to swap ViewPager's private scroller for one that ignores the duration it is
 * asked for and always scrolls for a fixed time on a decelerating curve.
 */
package com.galdenix.bbwoo.presentation.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

/**
 * A ViewPager whose page changes scroll for a set time.
 */
public class SimpleViewPager extends ViewPager {

    public SimpleViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * ViewPager keeps its scroller private, so a scroller with the fixed duration is put in its
     * place.
     */
    public void setViewPagerScrollerDuraTion(int duration) {
        try {
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            scroller.set(this, new Scroller(getContext(), new DecelerateInterpolator()) {
                @Override
                public void startScroll(int startX, int startY, int dx, int dy, int ignored) {
                    super.startScroll(startX, startY, dx, dy, duration);
                }
            });
        } catch (ReflectiveOperationException e) {
            // Reflection failures become an unchecked exception, so callers need no checked
            // handling.
            throw new IllegalStateException(e);
        }
    }
}
