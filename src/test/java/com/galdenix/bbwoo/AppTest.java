package com.galdenix.bbwoo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import com.galdenix.bbwoo.im.OFConnection;
import com.galdenix.bbwoo.presentation.activity.HomeActivity;
import com.galdenix.bbwoo.presentation.activity.SignInActivity;
import com.galdenix.bbwoo.util.CommonLib;
import com.galdenix.bbwoo.util.MD5Util;
import com.yalantis.ucrop.UCrop;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import start.Host;
import standin.Store;

/** Base of the app's tests: the stand-in servers run, members are made at the server as sign-up makes them. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    public static final String PASSWORD = "secret1";
    private static int members;
    protected Store store;

    /** The last test's IM service, whose listeners the shared connection no longer holds, goes first. */
    @Before
    public void startServers() throws Exception {
        System.gc();
        store = Host.servers();
    }

    /**
     * Ends the test as the process would end: the screens go first (one still open would restart the IM), then the
     * app signs out and the IM stops.
     */
    @After
    public void endProcess() {
        Host.closeAll();
        if (CommonLib.empty(SessionManager.getSessionId())) return;
        BBWooApp.getAuthStatusManager().onLogout(null, false, null);
        Host.await("IM closed", () -> !OFConnection.getInstance().getConnection().isConnected());
        Host.closeAll();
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

    /** The view with this id the user can see on the top screen, or null. */
    protected static <T extends View> T onScreen(int id) {
        List<View> found = new ArrayList<>();
        collect(Host.top().getWindow().getDecorView(), id, found);
        return found.isEmpty() ? null : (T) found.get(0);
    }

    /** Adds the shown views with this id inside v to found. */
    protected static void collect(View v, int id, List<View> found) {
        if (v.getId() == id && v.isShown()) found.add(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            collect(((ViewGroup) v).getChildAt(i), id, found);
        }
    }

    /** Waits for a showing dialog that holds the view with this id, and returns it. */
    protected static Dialog dialogWith(int id) {
        Dialog[] found = new Dialog[1];
        Host.await("dialog", () -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && d.findViewById(id) != null) found[0] = d;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The dialog the top screen shows last, or null (Home's timed dialogs may show over others). */
    protected static Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Context owner = shown.get(i).getContext();
            while (owner instanceof ContextWrapper && !(owner instanceof Activity)) owner = ((ContextWrapper) owner).getBaseContext();
            if (shown.get(i).isShowing() && owner == Host.top()) return shown.get(i);
        }
        return null;
    }

    /** A real JPEG, as a camera or gallery app hands over. */
    protected static void writeJpeg(OutputStream out) throws IOException {
        ImageIO.write(new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB), "jpg", out);
        out.close();
    }

    /** The intent (action or activity) the top screen just started for a result outside the app. */
    private static Intent started(String what) {
        Intent intent = shadowOf(Host.top()).getNextStartedActivityForResult().intent;
        if (!what.equals(intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction())) {
            throw new AssertionError("Not started: " + what);
        }
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        if (next == intent) shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent;
    }

    /** The gallery picks a JPEG file for the picker the top screen opened. */
    protected static void pickFromGallery(String name) throws IOException {
        Intent pick = started(Intent.ACTION_GET_CONTENT);
        File file = new File(Host.top().getCacheDir(), name);
        writeJpeg(new FileOutputStream(file));
        shadowOf(Host.top()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** The camera app writes its photo to the EXTRA_OUTPUT uri of the capture the top screen opened. */
    protected static void takeWithCamera() throws IOException {
        Intent capture = started(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writeJpeg(Host.top().getContentResolver().openOutputStream(out));
        shadowOf(Host.top()).receiveResult(capture, Activity.RESULT_OK, null);
    }

    /** uCrop writes the cropped JPEG to its output uri and returns that uri. */
    protected static void crop() throws IOException {
        Intent crop = started("com.yalantis.ucrop.UCropActivity");
        Uri out = crop.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        writeJpeg(Host.top().getContentResolver().openOutputStream(out));
        shadowOf(Host.top()).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, out));
    }
}
