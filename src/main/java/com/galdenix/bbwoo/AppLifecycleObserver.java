/*
 * Tracks whether any activity of the process is started, using process-wide ON_START and ON_STOP
 * events, and sets the app-active flag in the application class to match. On return to the
 * foreground with a stored session id, it also refreshes the profile overview.
 */
package com.galdenix.bbwoo;

import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.galdenix.bbwoo.util.CommonLib;
import com.galdenix.bbwoo.util.ProfileHelper;

public class AppLifecycleObserver implements LifecycleObserver {
    private static final String TAG = "LifecycleObserver";

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    void onForeground() {
        Log.i(TAG, "App is turn to foreground");
        BBWooApp.setIsAppActive(true);
        if (!CommonLib.empty(SessionManager.getSessionId())) {
            ProfileHelper.getOverview();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    void onBackground() {
        BBWooApp.setIsAppActive(false);
    }
}
