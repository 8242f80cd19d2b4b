/*
 * Opens the menu by scrolling the whole row, not by moving children: the content and menus are
 * laid out side by side from x 0, and a scrollX from 0 to the menu width reveals the menu.
 * onInterceptTouchEvent records where a gesture starts and takes it over once it turns clearly
 * horizontal. onTouchEvent then scrolls by each move and, on release, animates to open or closed.
 * The down position, the last x and the dragging flag are shared by the two handlers.
 */
package com.galdenix.bbwoo.presentation.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * A list row whose first child is its content and whose other children are a menu laid out to
 * the content's right. A horizontal drag slides the menu into view; on release the row opens fully
 * if more than half the menu shows, else closes.
 */
public class SwipeMenuLayout extends ViewGroup {

    private final int touchSlop;
    private boolean swipeEnable = true;
    private boolean dragging;
    private float downX;
    private float downY;
    /**
     * X of the previous move; each move scrolls by the change since then.
     */
    private float lastX;
    private ValueAnimator animator;

    public SwipeMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSwipeEnable(boolean swipeEnable) {
        this.swipeEnable = swipeEnable;
        // Disabling snaps the row shut at once, with no animation.
        if (!swipeEnable) scrollTo(0, 0);
    }

    public void smoothClose() {
        smoothScrollTo(0);
    }

    private void smoothScrollTo(int x) {
        // Cancels a running animation so that two never fight over the scroll.
        if (animator != null) animator.cancel();
        // Animates from the current scroll, so a half-open row takes 200 ms to close or open
        // either way.
        animator = ValueAnimator.ofInt(getScrollX(), x).setDuration(200);
        animator.addUpdateListener(a -> scrollTo((Integer) a.getAnimatedValue(), 0));
        animator.start();
    }

    private int getMenuWidth() {
        int width = 0;
        // Children after the first make up the menu. Their total width is the farthest the row can
        // scroll.
        for (int i = 1; i < getChildCount(); i++) {
            width += getChildAt(i).getMeasuredWidth();
        }
        return width;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View content = getChildAt(0);
        // The content alone sets the row's size, so the menus lie outside the row's bounds until
        // they are scrolled in.
        measureChild(content, widthMeasureSpec, heightMeasureSpec);
        int height = content.getMeasuredHeight();
        for (int i = 1; i < getChildCount(); i++) {
            View menu = getChildAt(i);
            // Each menu takes its own width, or its natural width with no limit from the row, and
            // exactly the content's height.
            menu.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0,
                    menu.getLayoutParams().width), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(content.getMeasuredWidth(), height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int x = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(event.getX() - downX);
                // Only a move past the touch slop that is more sideways than vertical is taken, so
                // the list still scrolls vertically. Once this returns true, the children get a
                // cancel and later moves come to onTouchEvent.
                if (swipeEnable && dx > touchSlop && dx > Math.abs(event.getY() - downY)) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                    dragging = true;
                    lastX = event.getX();
                }
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Covers moves that reach here without interception, for example when no child
                // took the down. lastX is still the down position, so the first scroll includes
                // the slop.
                if (!dragging && swipeEnable && Math.abs(event.getX() - downX) > touchSlop) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                    dragging = true;
                }
                if (dragging) {
                    // A finger moving left raises scrollX and shows more of the menu. The clamp
                    // keeps scrollX between closed (0) and fully open.
                    int x = getScrollX() + (int) (lastX - event.getX());
                    scrollTo(Math.max(0, Math.min(getMenuWidth(), x)), 0);
                    lastX = event.getX();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // With a 200 px menu, a release at 120 opens to 200 and a release at 100 closes,
                // because exactly half counts as closed.
                if (dragging) smoothScrollTo(getScrollX() > getMenuWidth() / 2 ? getMenuWidth() : 0);
                dragging = false;
                break;
        }
        // Returning true on down keeps this view receiving the gesture when no child has consumed
        // it.
        return swipeEnable;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A recycled row comes back closed.
        scrollTo(0, 0);
    }
}
