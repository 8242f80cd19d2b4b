/*
 * Checks that a VPN on the active network signs the member out, once when the app starts again
 * from Splash and once when it comes back from the background. vpnOn gives the active network VPN
 * transport through Robolectric's shadows. Sign-in happens before that, so only the later check
 * sees the VPN; Welcome must then carry the vpn extra.
 */
package com.galdenix.bbwoo.net;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.galdenix.bbwoo.AppTest;
import com.galdenix.bbwoo.BBWooApp;
import com.galdenix.bbwoo.SessionManager;
import com.galdenix.bbwoo.im.OFConnection;
import com.galdenix.bbwoo.presentation.activity.SplashActivity;
import com.galdenix.bbwoo.presentation.activity.WelcomeActivity;
import com.galdenix.bbwoo.util.CommonLib;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import start.Host;

public class VpnLockOutTest extends AppTest {
    private static void vpnOn() {
        ConnectivityManager cm = (ConnectivityManager) BBWooApp.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Replaces the active network's capabilities with ones that report VPN transport.
        NetworkCapabilities vpn = ShadowNetworkCapabilities.newInstance();
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), vpn);
    }

    @Test
    public void aVpnSignsTheUserOutAtStart() {
        signIn(member("Vera", 2));
        vpnOn();

        Host.launch(SplashActivity.class, new Intent(BBWooApp.getContext(), SplashActivity.class));
        WelcomeActivity welcome = Host.awaitScreen(WelcomeActivity.class);
        assertTrue(welcome.getIntent().getBooleanExtra("vpn", false));
    }

    @Test
    public void aVpnSignsTheUserOutWhenTheAppComesBack() {
        signIn(member("Val", 2));
        Host.home();
        // The VPN goes on only after the app counts as inactive, so the check on return is the one
        // that fires.
        Host.await("in background", () -> !BBWooApp.isIsAppActive());
        vpnOn();
        Host.comeBack();
        WelcomeActivity welcome = Host.awaitScreen(WelcomeActivity.class);
        assertTrue(welcome.getIntent().getBooleanExtra("vpn", false));
        // The return path must also drop the session and close the IM connection, not only show
        // Welcome.
        assertTrue(CommonLib.empty(SessionManager.getSessionId()));
        Host.await("IM closed", () -> !OFConnection.getInstance().getConnection().isConnected());
    }
}
