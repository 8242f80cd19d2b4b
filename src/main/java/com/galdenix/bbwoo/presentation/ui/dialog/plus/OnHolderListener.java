/*
 * Gets a list click as the adapter's item, the row view and the position.
 */
package com.galdenix.bbwoo.presentation.ui.dialog.plus;

import android.view.View;

public interface OnHolderListener {
    void onItemClick(Object item, View view, int position);
}
