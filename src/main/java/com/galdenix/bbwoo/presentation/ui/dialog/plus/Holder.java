/*
 * A DialogPlus calls this once while it is being created, passing its inflater and the content
 * container as parent.
 */
package com.galdenix.bbwoo.presentation.ui.dialog.plus;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Makes the content view of a DialogPlus, once, when the dialog is created.
 */
public interface Holder {
    View getView(LayoutInflater inflater, ViewGroup parent);
}
