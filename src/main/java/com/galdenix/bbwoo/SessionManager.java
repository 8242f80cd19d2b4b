/*
 * Holds the session id in a static field backed by the "token" entry of the "profile" preferences,
 * and reloads it from storage whenever the cached copy is empty.
 */
package com.galdenix.bbwoo;

import com.galdenix.bbwoo.util.CommonLib;

public class SessionManager {
    private static SessionManager instance;
    private static String sessionId;

    private SessionManager() { }

    public static SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    public static String getSessionId() {
        // The null check lets this run before the application's onCreate creates the preference
        // helper; in that case it returns the cached value, which may be null.
        if (CommonLib.empty(sessionId) && BBWooApp.getSharedPrefUtil() != null) {
            sessionId = BBWooApp.getSharedPrefUtil().getStringData("profile", "token");
        }
        return sessionId;
    }

    public static void setSessionId(String sessionId) {
        SessionManager.sessionId = sessionId;
        BBWooApp.getSharedPrefUtil().updatePreference("profile", "token", sessionId);
    }

    public static void deleteSession() {
        sessionId = null;
        BBWooApp.getSharedPrefUtil().clearPreferences("profile");
        // Also wipes the "match_play_limit" preferences, so stored limits do not carry over to the
        // next session.
        BBWooApp.getSharedPrefUtil().clearPreferences("match_play_limit");
    }
}
