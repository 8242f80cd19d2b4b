/*
 * Starts the app from Splash on a device that gives no ANDROID_ID and expects it to reach Welcome.
 * The test does not extend AppTest, so no servers or members are prepared and no session exists.
 */
package com.galdenix.bbwoo;

import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.provider.Settings;

import com.galdenix.bbwoo.presentation.activity.SplashActivity;
import com.galdenix.bbwoo.presentation.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import start.Host;

/** The app's start on a device that gives no ANDROID_ID, as Robolectric's own (without the device stand-in). */
@RunWith(RobolectricTestRunner.class)
@Config(application = BBWooApp.class)
public class BBWooAppTest {
    @Test
    public void startsOnADeviceWithoutAndroidId() {
        // The check has meaning only if the platform really returns null here.
        assertNull(Settings.Secure.getString(BBWooApp.getContext().getContentResolver(), Settings.Secure.ANDROID_ID));
        // Splash must get past the missing id rather than crash or stall.
        Host.launch(SplashActivity.class, new Intent(BBWooApp.getContext(), SplashActivity.class));
        Host.awaitScreen(WelcomeActivity.class);
    }
}
