/*
 * Builds a padded TextView in the app's main colour from a string resource and, on show, lays it
 * at the top of the window's content frame, then posts its own removal on the bar's handler. make
 * only prepares the bar and nothing appears until show. An instance is meant to be shown once,
 * since a view that already has a parent cannot be added again.
 */
package com.galdenix.bbwoo.presentation.ui.snackbar;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.util.CommonLib;

/**
 * A message bar across the top of the screen's content, shown for a while and then removed.
 */
public class TopSnackBar {

    /** Snackbar's LENGTH_LONG, which a duration of 0 stands for as in Snackbar. */
    private static final int LENGTH_LONG_MS = 2750;

    private final ViewGroup parent;
    private final TextView bar;
    private final int duration;

    private TopSnackBar(ViewGroup parent, TextView bar, int duration) {
        this.parent = parent;
        this.bar = bar;
        this.duration = duration;
    }

    /**
     * The bar goes on the content of the window the view is in. A positive duration is in
     * milliseconds.
     */
    public static TopSnackBar make(View view, int resId, int duration) {
        // Going through the root view finds the content frame of the whole window, so a view deep
        // in a layout still puts the bar above everything.
        ViewGroup parent = view.getRootView().findViewById(android.R.id.content);
        TextView bar = new TextView(view.getContext());
        int padding = CommonLib.dip2px(view.getContext(), 12);
        bar.setPadding(padding, padding, padding, padding);
        bar.setBackgroundColor(view.getResources().getColor(R.color.main_color));
        bar.setTextColor(view.getResources().getColor(R.color.white));
        bar.setText(resId);
        return new TopSnackBar(parent, bar, duration);
    }

    public void show() {
        parent.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        // A duration of 0 or less falls back to LENGTH_LONG_MS: make(view, id, 0) is removed after
        // 2750 ms, make(view, id, 1500) after 1500 ms.
        bar.postDelayed(() -> parent.removeView(bar), duration > 0 ? duration : LENGTH_LONG_MS);
    }
}
