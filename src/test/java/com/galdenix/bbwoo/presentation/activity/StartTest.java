/*
 * The test follows a cold start from the launcher through the welcome screen to sign-in and Home.
 * It then checks that the session token saved in preferences is the one the store maps to the
 * member. Finally it restarts without signing in, which must produce a new Home and a
 * re-authenticated IM connection.
 */
package com.galdenix.bbwoo.presentation.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.galdenix.bbwoo.AppTest;
import com.galdenix.bbwoo.BBWooApp;
import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.UserInfoHolder;
import com.galdenix.bbwoo.im.OFConnection;
import com.galdenix.bbwoo.util.ProfileHelper;

import org.junit.Test;

import start.Host;
import standin.Store;

public class StartTest extends AppTest {
    /**
     * Builds the same main and launcher intent a home-screen icon would send to SplashActivity.
     */
    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(BBWooApp.getContext(), SplashActivity.class.getName());
    }

    @Test
    public void splashLeadsToWelcomeAndAfterSignInToHome() {
        Host.launch(SplashActivity.class, launcher());
        Host.awaitScreen(WelcomeActivity.class);
        Host.click(R.id.welcome_sign_up);
        Host.awaitScreen(SignUpActivity.class);
        // Back from sign-up must return to the welcome screen, where the sign-in button is
        // clicked.
        Host.back();
        Host.click(R.id.welcome_sign_in);
        Host.awaitScreen(SignInActivity.class);

        Store.User eve = member("Eve", 2);
        HomeActivity first = signIn(eve);
        // A profile save keeps the session token in the same preferences file.
        ProfileHelper.saveProfileToSharedPreference(UserInfoHolder.getInstance().getProfile());
        // The token read back from preferences must map to this member's uid in the store, so a
        // profile save does not overwrite the session.
        assertEquals(eve.uid, store.tokens.get(BBWooApp.getSharedPrefUtil().getStringData("profile", "token")));
        OFConnection.getInstance().getConnection().disconnect();
        Host.launch(SplashActivity.class, launcher());
        Host.await("a new Home", () -> Host.top() instanceof HomeActivity && Host.top() != first);
        // Reaching Home alone is not enough; the restored session must also log the IM connection
        // back in after the disconnect.
        Host.await("IM login", () -> OFConnection.getInstance().getConnection().isAuthenticated());
    }
}
