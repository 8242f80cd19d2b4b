/*
 * Callback that is handed the DialogPlus being dismissed.
 */
package com.galdenix.bbwoo.presentation.ui.dialog.plus;

public interface OnDismissListener {
    void onDismiss(DialogPlus dialog);
}
