/*
 * Shows the logo for two seconds, then picks the next screen. With a saved session id it goes to
 * the home screen and tells the auth manager the user is authenticated, unless a VPN is active and
 * the stored profile is not a test user; in that case it opens the welcome screen flagged with the
 * VPN. Without a session id it opens the welcome screen. Network status listening starts after
 * either choice.
 */
package com.galdenix.bbwoo.presentation.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityOptionsCompat;

import com.galdenix.bbwoo.BBWooApp;
import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.SessionManager;
import com.galdenix.bbwoo.UserInfoHolder;
import com.galdenix.bbwoo.net.NetStatusManager;
import com.galdenix.bbwoo.util.CommonLib;

// Splash page: opens the welcome or home activity after session token & VPN checking
public class SplashActivity extends AppCompatActivity {
    private final int SPLASH_DISPLAY_TIME = 2000;  /* 2 seconds */
    private Handler handler;
    private View logoIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.at_splash);

        logoIcon = findViewById(R.id.splash_logo);

        handler = new Handler();
        handler.postDelayed(() -> {
            String sessionId = SessionManager.getSessionId();
            Log.i("Init", "Saved session id present:" + !CommonLib.empty(sessionId));
            if (!CommonLib.empty(sessionId)) {
                boolean vpnUser = NetStatusManager.isVPNActive(SplashActivity.this);
                // Tester status comes from the profile already held by UserInfoHolder, so it
                // reflects whatever the last sign-in saved.
                boolean test_user = UserInfoHolder.getInstance().getProfile().isTestUser();
                if (vpnUser && !test_user) {
                    startContentActivity(WelcomeActivity.class, true);
                } else {
                    startContentActivity(HomeActivity.class, false);
                    BBWooApp.getAuthStatusManager().onAuthenticated();
                }
            } else {
                startContentActivity(WelcomeActivity.class, false);
            }
            NetStatusManager.getInstance().startListening(this);
        }, SPLASH_DISPLAY_TIME);
    }

    private void startContentActivity(Class activity, boolean isVPNOpen) {
        // The shared-element transition on the "logo" view and the vpn and hasTransition extras
        // are used only for WelcomeActivity on Lollipop and later. Every other case starts the
        // activity with no extras and a fade.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && activity == WelcomeActivity.class) {
            Bundle transitionBundle = ActivityOptionsCompat.makeSceneTransitionAnimation(this, logoIcon, "logo").toBundle();
            Intent intent = new Intent(this, activity);
            intent.putExtra("vpn", isVPNOpen);
            intent.putExtra("hasTransition", true);
            startActivity(intent, transitionBundle);
        } else {
            startActivity(new Intent(this, activity));
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }
}
