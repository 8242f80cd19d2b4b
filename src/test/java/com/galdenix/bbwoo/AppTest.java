package com.galdenix.bbwoo;

import com.galdenix.bbwoo.im.OFConnection;
import com.galdenix.bbwoo.presentation.activity.HomeActivity;
import com.galdenix.bbwoo.presentation.activity.SignInActivity;
import com.galdenix.bbwoo.util.MD5Util;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Host;
import standin.Store;

/** Base of the app's tests: the stand-in servers run, members are made at the server as sign-up makes them. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    public static final String PASSWORD = "secret1";
    private static int members;
    protected Store store;

    @Before
    public void startServers() throws Exception {
        store = Host.servers();
    }

    /** A new member in San Francisco, born 1990-05-20; gender 1 man, 2 woman. */
    protected Store.User member(String nickname, int gender) {
        Store.User u = store.addUser(nickname.toLowerCase() + (++members) + "@test.example", MD5Util.getMD5_32(PASSWORD),
                nickname, gender, "1990-05-20");
        u.country = "1";
        u.state = "1";
        u.city = "2";
        return u;
    }

    /** Signs in on the sign-in screen as the user would, and waits for Home with the IM connection logged in. */
    protected HomeActivity signIn(Store.User u) {
        Host.launch(SignInActivity.class, new android.content.Intent(BBWooApp.getContext(), SignInActivity.class));
        Host.type(R.id.login_email_layout, u.email);
        Host.type(R.id.login_password_layout, PASSWORD);
        Host.click(R.id.login_button);
        HomeActivity home = Host.awaitScreen(HomeActivity.class);
        Host.await("IM login", () -> OFConnection.getInstance().getConnection().isAuthenticated());
        return home;
    }
}
