/*
 * run drives the sequence through Host, which owns the activity stack and the main looper. follow
 * only watches: it steps Host in 50 ms slices and records a screen whenever the top activity
 * changes. The fields shown and last carry across every follow call, so screen numbers keep rising
 * through the run and a screen still on top from an earlier wait is not saved twice.
 */
package start;

import android.app.Activity;
import android.content.Intent;

import com.galdenix.bbwoo.BBWooApp;
import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.im.OFConnection;
import com.galdenix.bbwoo.presentation.activity.SignInActivity;
import com.galdenix.bbwoo.presentation.activity.SplashActivity;
import com.galdenix.bbwoo.presentation.activity.WelcomeActivity;
import com.galdenix.bbwoo.util.MD5Util;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.Store;

/**
 * Starts the app as a user meets it: the stand-in servers come up, Android (Robolectric) has created the
 * application from the manifest, the launcher activity opens and the main looper runs. Each screen shown is printed
 * and saved as target/screens/NN-Name.png. The app's data and the servers' store are kept in target/start-data
 * between runs, as a device and a server keep them. With -Dstart.email and -Dstart.password the start types them on
 * the sign-in screen, as a user would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private static final File DATA = new File("target/start-data");
    private final File screens = new File("target/screens");
    private int shown;
    private Activity last;

    @Test
    public void run() throws Exception {
        File saved = new File(DATA, "store.ser");
        // A store saved by an earlier run wins over a new one, so accounts and data created then
        // still exist. The servers must be up before the launch, because the app reaches them as
        // it starts.
        Store store = Host.servers(saved.exists() ? Store.load(saved) : members());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(BBWooApp.getContext(), SplashActivity.class.getName());
        Host.launch(SplashActivity.class, launcher);
        follow(4000);
        if (Host.top() instanceof WelcomeActivity) {
            Host.click(R.id.welcome_sign_up);
            follow(1500);
            // Sign-up is opened only to record its screen; back returns to the welcome screen
            // before sign-in is opened.
            Host.back();
            Host.click(R.id.welcome_sign_in);
            follow(1500);
            String email = System.getProperty("start.email");
            // Typing happens only when the sign-in screen really is on top. Without start.email
            // the run stays on sign-in, and a missing start.password types an empty password.
            if (email != null && Host.top() instanceof SignInActivity) {
                Host.type(R.id.login_email_layout, email);
                Host.type(R.id.login_password_layout, System.getProperty("start.password", ""));
                Host.click(R.id.login_button);
                follow(6000);
            }
        }
        follow(3000);
        System.out.println("IM connection logged in: " + OFConnection.getInstance().getConnection().isAuthenticated());
        // On a first run target/start-data does not exist yet, so it is created before the store
        // is written into it.
        DATA.mkdirs();
        store.save(saved);
        StartApp.copy(BBWooApp.getContext().getDataDir(), StartApp.KEPT);
    }

    /** A new server's members; README lists their sign-in. */
    private static Store members() {
        Store store = new Store();
        String[][] members = {{"amy@example.com", "Amy", "2"}, {"beth@example.com", "Beth", "2"},
                {"carl@example.com", "Carl", "1"}, {"dan@example.com", "Dan", "1"}};
        for (String[] m : members) {
            // Every member gets the same password, passed through MD5Util.getMD5_32 before it is
            // stored.
            Store.User u = store.addUser(m[0], MD5Util.getMD5_32("secret1"), m[1], Integer.parseInt(m[2]), "1990-05-20");
            u.country = "1";
            u.state = "1";
            u.city = "2";
        }
        return store;
    }

    /** Runs the app for a while, printing and saving each new screen. */
    private void follow(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Host.step();
            if (Host.top() != last) {
                last = Host.top();
                // The counter is pre-incremented, so a third new screen that is a SignInActivity
                // is saved as "03-SignInActivity". The extra step lets the new screen run its
                // pending work before it is drawn.
                String name = String.format("%02d-%s", ++shown, last.getClass().getSimpleName());
                Host.step();
                System.out.println("Screen: " + last.getClass().getName() + " -> " + Host.screenshot(screens, name));
            }
            Thread.sleep(50);
        }
    }
}
