/*
 * Content inflated from one layout resource each time getView is called.
 */
package com.galdenix.bbwoo.presentation.ui.dialog.plus;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Content inflated from a layout.
 */
public class ViewHolder implements Holder {
    private final int layoutId;

    public ViewHolder(int layoutId) {
        this.layoutId = layoutId;
    }

    @Override
    public View getView(LayoutInflater inflater, ViewGroup parent) {
        // Passing the parent without attaching reads the layout's root params against it;
        // DialogPlus adds the view itself.
        return inflater.inflate(layoutId, parent, false);
    }
}
