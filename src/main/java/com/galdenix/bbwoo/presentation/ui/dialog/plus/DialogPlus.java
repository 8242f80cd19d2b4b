/*
 * Builds the whole view tree once, in the constructor: a full-window root that catches outside
 * touches holds a clickable container with the holder's view, placed by gravity and margins, and
 * the root is set as a plain Dialog's content. The Builder only gathers settings and create()
 * hands them to the constructor, so later builder changes don't reach a dialog already made.
 * show() and dismiss() wrap the Dialog's own methods and add the container's in and out
 * animations. Back presses and outside taps both go through dismiss(), so they play the out
 * animation too.
 */
package com.galdenix.bbwoo.presentation.ui.dialog.plus;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

/**
 * A holder's content shown at the bottom, centre or top of a full-screen translucent window over
 * the activity, with an optional dim background, margins and in/out animations. When cancelable,
 * back or a touch outside the content dismisses it. The content is inflated with the builder's
 * context, so its views belong to the activity.
 */
public class DialogPlus {
    /**
     * Mapped to the matching android.view.Gravity when the container is placed; null falls back to
     * BOTTOM.
     */
    public enum Gravity {BOTTOM, CENTER, TOP}

    private final Context context;
    private final Dialog dialog;
    private final FrameLayout contentContainer;
    private final View holderView;
    /**
     * Animation resource ids, where 0 means none.
     */
    private final int inAnimation;
    private final int outAnimation;

    protected DialogPlus(Builder builder) {
        context = builder.context;
        inAnimation = builder.inAnimation;
        outAnimation = builder.outAnimation;
        // Copied to a final local so the anonymous Dialog and the click lambda can use it.
        final boolean cancelable = builder.cancelable;

        dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar) {
            @Override
            public void onBackPressed() {
                // When not cancelable, back does nothing at all, because the Dialog's own back
                // handling is replaced.
                if (cancelable) DialogPlus.this.dismiss();
            }
        };
        FrameLayout root = new FrameLayout(context);
        // The root fills the window, so this translucent black layer dims the whole activity.
        // Without it, the activity shows through unchanged.
        if (builder.hasBackground) root.setBackgroundColor(Color.parseColor("#80000000"));
        // Taps on the root's visible area, around the content and inside its margins, count as
        // outside.
        root.setOnClickListener(v -> {
            if (cancelable) dismiss();
        });

        contentContainer = new FrameLayout(context);
        // Keeps touches on the content from reaching the outside listener.
        contentContainer.setClickable(true);
        // A resource id of 0 leaves the container with no background of its own.
        if (builder.backgroundColorResourceId != 0) {
            contentContainer.setBackgroundColor(ContextCompat.getColor(context, builder.backgroundColorResourceId));
        }
        // The container is passed as parent so that the layout's root params are read against it;
        // the view is added on the next line.
        holderView = builder.holder.getView(LayoutInflater.from(context), contentContainer);
        contentContainer.addView(holderView);
        // Binding runs once, after the content is in place, so views added later get no listener.
        if (builder.onClickListener != null) bindClickListener(holderView, builder.onClickListener);

        int gravity = builder.gravity == Gravity.TOP ? android.view.Gravity.TOP
                : builder.gravity == Gravity.CENTER ? android.view.Gravity.CENTER : android.view.Gravity.BOTTOM;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, gravity);
        // Margins are pixels in left, top, right, bottom order, and all are 0 unless set.
        params.setMargins(builder.margins[0], builder.margins[1], builder.margins[2], builder.margins[3]);
        root.addView(contentContainer, params);
        dialog.setContentView(root);
    }

    /**
     * Every view with an id, and every clickable one, reports its clicks to the listener. Lists
     * take item clicks instead.
     */
    private void bindClickListener(View view, OnClickListener listener) {
        // AdapterView throws if it is given a click listener, and its children are its items, so
        // the walk stops here.
        if (view instanceof AdapterView) return;
        if (view.getId() != View.NO_ID || view.isClickable()) {
            // This replaces any click listener the view had and makes the view clickable, so every
            // view with an id now reports clicks.
            view.setOnClickListener(v -> listener.onClick(this, v));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                bindClickListener(group.getChildAt(i), listener);
            }
        }
    }

    public void show() {
        // A second show() while the dialog is showing is ignored, so the in animation does not
        // restart.
        if (dialog.isShowing()) return;
        dialog.show();
        // The animation starts after show(), once the container is in the window.
        if (inAnimation != 0) contentContainer.startAnimation(AnimationUtils.loadAnimation(context, inAnimation));
    }

    /**
     * With an out animation the window closes when the animation's time is up, unless the
     * activity's windows are already gone.
     */
    public void dismiss() {
        // The Dialog still counts as showing during the out animation, so a show() in that time is
        // ignored and the pending dismiss still closes the dialog.
        if (!dialog.isShowing()) return;
        if (outAnimation == 0) {
            dialog.dismiss();
            return;
        }
        Animation animation = AnimationUtils.loadAnimation(context, outAnimation);
        contentContainer.startAnimation(animation);
        contentContainer.postDelayed(() -> {
            if (contentContainer.isAttachedToWindow()) dialog.dismiss();
        }, animation.getDuration());
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public View getHolderView() {
        return holderView;
    }

    public View findViewById(int id) {
        // Searches only the content, not the dialog's own root.
        return holderView.findViewById(id);
    }

    public static class Builder {
        private final Context context;
        private Holder holder;
        /**
         * Defaults are bottom gravity, cancelable, dimmed, no margins, and no animations or
         * colour.
         */
        private Gravity gravity = Gravity.BOTTOM;
        private final int[] margins = new int[4];
        private OnClickListener onClickListener;
        private int inAnimation;
        private int outAnimation;
        private boolean cancelable = true;
        private boolean hasBackground = true;
        private int backgroundColorResourceId;

        public Builder(Context context) {
            this.context = context;
        }

        public Context getContext() {
            return context;
        }

        /**
         * Must be set before create(), because the constructor calls the holder at once.
         */
        public Builder setContentHolder(Holder holder) {
            this.holder = holder;
            return this;
        }

        public Builder setGravity(Gravity gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder setMargins(int left, int top, int right, int bottom) {
            margins[0] = left;
            margins[1] = top;
            margins[2] = right;
            margins[3] = bottom;
            return this;
        }

        public Builder setOnClickListener(OnClickListener listener) {
            this.onClickListener = listener;
            return this;
        }

        public Builder setInAnimation(int animationId) {
            this.inAnimation = animationId;
            return this;
        }

        public Builder setOutAnimation(int animationId) {
            this.outAnimation = animationId;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setHasBackground(boolean hasBackground) {
            this.hasBackground = hasBackground;
            return this;
        }

        public Builder setBackgroundColorResourceId(int colorId) {
            this.backgroundColorResourceId = colorId;
            return this;
        }

        public DialogPlus create() {
            return new DialogPlus(this);
        }
    }
}
