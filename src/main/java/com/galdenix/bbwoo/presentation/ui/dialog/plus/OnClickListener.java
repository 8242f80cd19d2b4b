/*
 * Gets content clicks along with their DialogPlus, for example to dismiss it.
 */
package com.galdenix.bbwoo.presentation.ui.dialog.plus;

import android.view.View;

public interface OnClickListener {
    void onClick(DialogPlus dialog, View view);
}
