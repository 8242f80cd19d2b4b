/*
 * Gives every item the same inset on all four sides.
 */
package com.galdenix.bbwoo.presentation.ui;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Puts the given space in pixels between neighbouring items, half of it on each item's sides.
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

    private final int space;

    public SpaceItemDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Neighbours end up space apart and the outer edges get half of it. An odd space loses a
        // pixel: 9 gives 4 + 4.
        outRect.set(space / 2, space / 2, space / 2, space / 2);
    }
}
