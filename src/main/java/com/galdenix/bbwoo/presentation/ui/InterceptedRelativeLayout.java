/*
 * A RelativeLayout whose delivery of touches to its children can be switched off with
 * setIntercepted.
 */
package com.galdenix.bbwoo.presentation.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class InterceptedRelativeLayout extends RelativeLayout{
    private boolean intercepted = false;

    public InterceptedRelativeLayout(Context context) {
        super(context);
    }

    public InterceptedRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InterceptedRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return intercepted;
    }

    public void setIntercepted(boolean intercepted) {
        this.intercepted = intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }
}
