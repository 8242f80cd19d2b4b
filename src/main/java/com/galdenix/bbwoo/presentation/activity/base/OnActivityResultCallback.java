package com.galdenix.bbwoo.presentation.activity.base;

import android.content.Intent;

/**
 * Receives an OK activity result for the request code it was registered with on a BaseActivity.
 */
public interface OnActivityResultCallback {
    void onActivityResult(int requestCode, Intent data);
}
