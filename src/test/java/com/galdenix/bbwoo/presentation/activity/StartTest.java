package com.galdenix.bbwoo.presentation.activity;

import android.content.Intent;

import com.galdenix.bbwoo.AppTest;
import com.galdenix.bbwoo.BBWooApp;
import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.im.OFConnection;

import org.junit.Test;

import start.Host;

public class StartTest extends AppTest {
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
        Host.back();
        Host.click(R.id.welcome_sign_in);
        Host.awaitScreen(SignInActivity.class);

        HomeActivity first = signIn(member("Eve", 2));
        OFConnection.getInstance().getConnection().disconnect();
        Host.launch(SplashActivity.class, launcher());
        Host.await("a new Home", () -> Host.top() instanceof HomeActivity && Host.top() != first);
        Host.await("IM login", () -> OFConnection.getInstance().getConnection().isAuthenticated());
    }
}
