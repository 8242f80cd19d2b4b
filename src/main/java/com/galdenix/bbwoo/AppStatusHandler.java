/*
 * Callbacks for a finished login and for a logout with a chosen return screen.
 */
package com.galdenix.bbwoo;

import android.content.Context;

public interface AppStatusHandler {
    void onAuthenticated();
    void onLogout(Context context, boolean notifyServer, Class welcomePageClass);
}
