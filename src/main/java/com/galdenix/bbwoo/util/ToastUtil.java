/*
 * Each call makes and shows a new toast over BBWooApp.getContext(), which must be set up first.
 * Calls have to come from a thread with a Looper, normally the main thread.
 */
package com.galdenix.bbwoo.util;

import android.widget.Toast;

import com.galdenix.bbwoo.BBWooApp;

/**
 * Toasts over the application context, so callers need no activity.
 */
public class ToastUtil {

    public static void showLong(String text) {
        Toast.makeText(BBWooApp.getContext(), text, Toast.LENGTH_LONG).show();
    }

    public static void showLong(int resId) {
        Toast.makeText(BBWooApp.getContext(), resId, Toast.LENGTH_LONG).show();
    }

    public static void showShort(String text) {
        Toast.makeText(BBWooApp.getContext(), text, Toast.LENGTH_SHORT).show();
    }

    public static void showShort(int resId) {
        Toast.makeText(BBWooApp.getContext(), resId, Toast.LENGTH_SHORT).show();
    }
}
