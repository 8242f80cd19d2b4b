/*
 * Handles what follows login and logout. After authentication, if a network is present, it starts
 * the messaging service and fetches the profile overview. On logout it wipes session state, stops
 * that service and restarts the task at a welcome screen. It also keeps the login credentials as
 * an email plus a password MD5, both in memory and in shared preferences. doLogout and
 * forceLogoutForVPN clear the session cache before they launch the new screen, while
 * logoutWhenSessionLose only swaps screens from the given activity.
 */
package com.galdenix.bbwoo;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.galdenix.bbwoo.data.SessionToken;
import com.galdenix.bbwoo.im.ConversationManager;
import com.galdenix.bbwoo.net.NetClient;
import com.galdenix.bbwoo.net.NetStatusManager;
import com.galdenix.bbwoo.presentation.activity.WelcomeActivity;
import com.galdenix.bbwoo.presentation.activity.base.BaseActivity;
import com.galdenix.bbwoo.util.CommonLib;
import com.galdenix.bbwoo.util.MD5Util;
import com.galdenix.bbwoo.util.ProfileHelper;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AuthStatusManager implements AppStatusHandler{
    private Context mContext;
    /**
     * Null until saveAuthToken runs or getSessionToken restores it from preferences.
     */
    private SessionToken sessionToken;

    public AuthStatusManager(Context context) {
        mContext = context;
    }

    @Override
    public void onAuthenticated() {
        // Without a connection nothing starts here; BBWooApp.onNetworkConnect starts the service
        // later, once a session id exists.
        if (NetStatusManager.getInstance().checkNetWork()) {
            Log.i("BBWooApp", "Starting IM service.");
            BBWooApp.getIMService().start();
            ProfileHelper.getOverview();
        }
    }

    @Override
    public void onLogout(final Context context, boolean notifyServer, Class welcomePageClass) {
        // The reply arrives only through the callback, and doLogout is called right after
        // submitting, so the local logout never depends on the server answering; failure and
        // cancel are ignored.
        if (notifyServer) {
            RequestParams para = new RequestParams();
            NetClient.getInstance().submitRequest("base/log_out", para, new NetClient.OnJsonHttpResponseCallBack() {
                @Override
                public void onFail(JSONObject resp) {}

                @Override
                public void onSuccess(JSONObject resp) {
                    if (context != null && context instanceof BaseActivity) {
                        ((BaseActivity) context).finish();
                    }
                }

                @Override
                public void onCancel() {}
            });
        }
        doLogout(welcomePageClass);
    }

    /**
     * Clears no session data itself; it only starts the welcome screen as a fresh task and
     * finishes the given activity.
     */
    public static void  logoutWhenSessionLose(BaseActivity activity) {
        Intent intent = new Intent(activity, WelcomeActivity.class);
        // NEW_TASK together with CLEAR_TASK removes every activity of the old task, so Back cannot
        // return to screens of the logged-out user.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startNextActivity(intent);
        activity.finish();
    }

    /**
     * Kept in memory and persisted under "auth_token" so getSessionToken can rebuild it after a
     * restart. Only the password's MD5, which the servers take, is kept, never the password.
     */
    public void saveAuthToken(String email, String secPwd) {
        sessionToken = new SessionToken(email, MD5Util.getMD5_32(secPwd));
        Map map = new HashMap<>();
        map.put("email", email);
        map.put("password", null);
        map.put("pwd_md5", sessionToken.getPwd());
        BBWooApp.getSharedPrefUtil().savePreference("auth_token", map);
    }

    public SessionToken getSessionToken() {
        // Restored lazily from preferences; stays null when nothing was ever saved. A plain
        // password saved by an earlier version is replaced by its MD5 here.
        if (sessionToken == null) {
            Map map = BBWooApp.getSharedPrefUtil().getData("auth_token");
            if (map.containsKey("password")) {
                saveAuthToken((String) map.get("email"), (String) map.get("password"));
            } else if (!CommonLib.empty(map)) {
                sessionToken = new SessionToken((String) map.get("email"), (String) map.get("pwd_md5"));
            }
        }
        return sessionToken;
    }

    private void doLogout(Class welcomePageClass) {
        clearSessionCache();
        // A null class falls back to WelcomeActivity, e.g. onLogout(ctx, false, null) clears the
        // session and opens WelcomeActivity.
        if (welcomePageClass == null) {
            welcomePageClass = WelcomeActivity.class;
        }
        Intent intent = new Intent(mContext, welcomePageClass);
        // The application context the application class passes in is not an activity, and Android
        // needs FLAG_ACTIVITY_NEW_TASK to start an activity from such a context; CLEAR_TASK drops
        // the old screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mContext.startActivity(intent);
    }

    public void forceLogoutForVPN() {
        clearSessionCache();
        Intent intent = new Intent(mContext, WelcomeActivity.class);
        // Apart from this vpn=true extra, the flow is the same as doLogout with the default
        // screen.
        intent.putExtra("vpn", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mContext.startActivity(intent);
    }

    /**
     * Drops the stored session and the profile preferences through SessionManager, clears the
     * conversation and user caches, then stops the IM service. Once the session id is gone,
     * BBWooApp.onNetworkConnect no longer restarts that service.
     */
    private void clearSessionCache() {
        SessionManager.deleteSession();
        ConversationManager.getInstance().resetLoadStatus();
        ConversationManager.getInstance().clearAllConversations();
        UserInfoHolder.getInstance().clear();

        Log.i("BBWooApp", "Stopping IM service.");
        BBWooApp.getIMService().stop();// Stop message service.
    }
}
