/*
 * Base for the app's Robolectric tests. Each test gets the server store from Host, creates members
 * directly in it, drives real screens through Host, and afterwards winds the app down as a process
 * end would. Helpers find views, dialogs and fragments on the top screen, feed the app pictures as
 * a gallery, a camera and uCrop would, and check the pictures that come out. Screen helpers always
 * act on Host.top(), so the screen they mean must be the one in front.
 */
package com.galdenix.bbwoo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.galdenix.bbwoo.im.IMService;
import com.galdenix.bbwoo.im.OFConnection;
import com.galdenix.bbwoo.net.NetClient;
import com.galdenix.bbwoo.presentation.activity.HomeActivity;
import com.galdenix.bbwoo.presentation.activity.SignInActivity;
import com.galdenix.bbwoo.util.CommonLib;
import com.galdenix.bbwoo.util.MD5Util;
import com.google.android.material.tabs.TabLayout;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;
import com.yalantis.ucrop.view.UCropView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import start.Host;
import standin.Store;

/** Base of the app's tests: the stand-in servers run, members are made at the server as sign-up makes them. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    public static final String PASSWORD = "secret1";
    /**
     * Static, so it keeps counting across all tests of the run and no two members share an email.
     */
    private static int members;
    /**
     * Set again before every test from Host.servers(); uploadedLandscape locks on it while it
     * reads uploads.
     */
    protected Store store;

    /** The last test's IM service is collected first: until then, what it left on the shared connection still acts. */
    @Before
    public void startServers() throws Exception {
        System.gc();
        store = Host.servers();
    }

    /**
     * Ends the test as the process would end: requests under way are answered while their screens are open (their
     * answers would reach the next test), the screens go (one still open would restart the IM), the IM's start under
     * way ends (its conversation load would refill what sign-out clears), then the app signs out and the IM stops.
     */
    @After
    public void endProcess() throws Exception {
        // The client's pool is cast to ThreadPoolExecutor only so its active count can be polled.
        ThreadPoolExecutor requests = (ThreadPoolExecutor) NetClient.getInstance().getAsyncHttpClient().getThreadPool();
        Host.await("requests answered", () -> requests.getActiveCount() == 0);
        // One step after the pool drains lets the delivered answers be handled while their screens
        // are still open.
        Host.step();
        Host.closeAll();
        // With no session there is nothing to sign out or stop, so a test that never signed in
        // ends here.
        if (CommonLib.empty(SessionManager.getSessionId())) return;
        awaitIMWork();
        BBWooApp.getAuthStatusManager().onLogout(null, false, null);
        Host.await("IM closed", () -> !OFConnection.getInstance().getConnection().isConnected());
        // Closes again whatever screens sign-out itself opened.
        Host.closeAll();
    }

    /** Waits until the IM worker has done what is queued on it: a start's login and conversation load. */
    protected static void awaitIMWork() throws Exception {
        // IMService keeps its worker in a private field named handlerThread; reflection reaches
        // it, and a rename there makes this lookup throw NoSuchFieldException.
        Field worker = IMService.class.getDeclaredField("handlerThread");
        worker.setAccessible(true);
        AtomicBoolean done = new AtomicBoolean();
        // A message posted to the worker's looper runs only after everything queued before it, so
        // done turning true means the earlier work has run.
        new Handler(((HandlerThread) worker.get(BBWooApp.getIMService())).getLooper()).post(() -> done.set(true));
        Host.await("IM work done", done::get);
    }

    /** A new member in San Francisco, born 1990-05-20; gender 1 man, 2 woman. */
    protected Store.User member(String nickname, int gender) {
        // The email is the lowercased nickname plus the run's member count, so the third member
        // made as "Ann" gets ann3 at the test domain. The password is kept in the
        // MD5Util.getMD5_32 form that sign-up leaves in the store, so signing in with PASSWORD
        // matches.
        Store.User u = store.addUser(nickname.toLowerCase() + (++members) + "@test.example", MD5Util.getMD5_32(PASSWORD),
                nickname, gender, "1990-05-20");
        // Location is set as ids, the form sign-up leaves in the store.
        u.country = "1";
        u.state = "1";
        u.city = "2";
        return u;
    }

    /** Signs in on the sign-in screen as the user would, and waits for Home with the IM connection logged in. */
    protected HomeActivity signIn(Store.User u) {
        // Launches sign-in itself, so the caller needs no screen open first.
        Host.launch(SignInActivity.class, new android.content.Intent(BBWooApp.getContext(), SignInActivity.class));
        HomeActivity home = signIn(u.email, PASSWORD);
        // Home appearing is not enough: the IM login runs on its own worker and finishes later.
        Host.await("IM login", () -> OFConnection.getInstance().getConnection().isAuthenticated());
        return home;
    }

    /** Types email and password on the open sign-in screen, signs in and waits for Home. */
    protected static HomeActivity signIn(String email, String password) {
        Host.type(R.id.login_email_layout, email);
        Host.type(R.id.login_password_layout, password);
        Host.click(R.id.login_button);
        return Host.awaitScreen(HomeActivity.class);
    }

    /** Opens Home's "me" tab and waits for it. */
    protected static HomeActivity openMe(HomeActivity home) {
        ((TabLayout) home.findViewById(R.id.home_foot_tabs)).getTabAt(4).view.performClick();
        // The click only starts the tab switch; the wait holds until the me tab's nickname view
        // exists.
        Host.await("me tab", () -> home.findViewById(R.id.account_top_nick) != null);
        return home;
    }

    /** The text of the view with this id on the top screen. */
    protected static String text(int id) {
        // Throws if the view is missing or is not a TextView.
        return ((TextView) Host.top().findViewById(id)).getText().toString();
    }

    /** The app's string with this id. */
    protected static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The view with this id the user can see on the top screen, or null. */
    protected static <T extends View> T onScreen(int id) {
        List<View> found = new ArrayList<>();
        collect(Host.top().getWindow().getDecorView(), id, found);
        // Returns the first match in depth-first order. The cast is unchecked, so a wrong T fails
        // only where the caller uses the result.
        return found.isEmpty() ? null : (T) found.get(0);
    }

    /** Adds the shown views with this id inside v to found. */
    protected static void collect(View v, int id, List<View> found) {
        // isShown is true only when the view and all its ancestors are visible and attached, so
        // views in hidden fragments or gone layouts are skipped.
        if (v.getId() == id && v.isShown()) found.add(v);
        // The loop condition doubles as the type test: a view that is not a group runs zero
        // iterations.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            collect(((ViewGroup) v).getChildAt(i), id, found);
        }
    }

    /** How many fragments the screen holds in the container. */
    protected static long fragments(FragmentActivity screen, int container) {
        // Counts by container id, so fragments elsewhere in the same manager are left out; 0 means
        // the container is empty.
        return screen.getSupportFragmentManager().getFragments().stream().filter(f -> f.getId() == container).count();
    }

    /** The first view of this type in the tree of view, or null. */
    protected static <T extends View> T first(View view, Class<T> type) {
        // The view itself is checked before its children, so a match at the root wins.
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = first(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** Pulls the refresh layout down past its top to refresh, or up past its end to load more. */
    protected static void pull(View layout, boolean down) {
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f, h = layout.getHeight();
        // Both pulls run from 10 px inside one edge to 10 px inside the other. For a 400 px tall
        // layout, pulling down goes 10, 40, 390, 390, and pulling up goes 390, 360, 10, 10. The
        // last two points are equal, so the up event lands where the drag ended.
        float[] ys = down ? new float[]{10, 40, h - 10, h - 10} : new float[]{h - 10, h - 40, 10, 10};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < ys.length; i++) {
            // All events share the down time t and are stamped 50 ms apart: at 0, 50, 100 and 150
            // ms.
            MotionEvent e = MotionEvent.obtain(t, t + i * 50, actions[i], x, ys[i], 0);
            layout.dispatchTouchEvent(e);
            // Recycled after dispatch, since obtain takes events from a shared pool.
            e.recycle();
        }
        // Runs what the gesture posted, such as the refresh or load-more start.
        Host.step();
    }

    /** Below each of the manager's fragments, at any depth, no two shown children share a frame. */
    protected static void assertOneShownPerFrame(FragmentManager manager) {
        for (Fragment f : manager.getFragments()) {
            // A fresh set per parent: frames are compared only among children of one fragment.
            Set<Integer> frames = new HashSet<>();
            for (Fragment child : f.getChildFragmentManager().getFragments()) {
                // Set.add returns false for an id already seen, which fails naming the second
                // shown child in that frame. Hidden children may share a frame.
                if (!child.isHidden()) assertTrue(child + " shares its frame", frames.add(child.getId()));
            }
            // Recursion reaches deeper levels; the top manager's own fragments are never compared
            // with each other.
            assertOneShownPerFrame(f.getChildFragmentManager());
        }
    }

    /** Waits for a showing dialog that holds the view with this id, and returns it. */
    protected static Dialog dialogWith(int id) {
        // A one-element array lets the lambda hand the dialog out.
        Dialog[] found = new Dialog[1];
        Host.await("dialog", () -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                // The last matching dialog in shown order is kept, so a later dialog with the same
                // view wins.
                if (d.isShowing() && d.findViewById(id) != null) found[0] = d;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The dialog the top screen shows last, or null (Home's timed dialogs may show over others). */
    protected static Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks from the newest dialog back, skipping dialogs that are dismissed or that belong to
        // another screen.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && owner(shown.get(i)) == Host.top()) return shown.get(i);
        }
        return null;
    }

    /** The screen a dialog belongs to. */
    protected static Context owner(Dialog dialog) {
        Context owner = dialog.getContext();
        while (owner instanceof ContextWrapper && !(owner instanceof Activity)) owner = ((ContextWrapper) owner).getBaseContext();
        return owner;
    }

    /** A real JPEG, as a camera or gallery app hands over. */
    protected static void writeJpeg(OutputStream out) throws IOException {
        // 80 by 60 px, the same size assertPickedUntouched rebuilds to compare bytes.
        writeJpeg(out, 80, 60);
    }

    protected static void writeJpeg(OutputStream out, int width, int height) throws IOException {
        // The image is all black. Closing out here means callers pass a fresh stream and must not
        // use it afterwards.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        out.close();
    }

    /** The intent with this action the top screen just started for a result outside the app. */
    private static Intent started(String action) {
        // Takes the next start-for-result of the top screen, so each call uses up one such start.
        // The action check catches a screen that started something else.
        Intent intent = shadowOf(Host.top()).getNextStartedActivityForResult().intent;
        if (!action.equals(intent.getAction())) {
            throw new AssertionError("Not started: " + action);
        }
        // The same start may also wait in the application's queue; it is popped there too, so a
        // later check does not find it.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        if (next == intent) shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent;
    }

    /** The gallery picks a JPEG file for the picker the top screen opened. */
    protected static void pickFromGallery(String name) throws IOException {
        Intent pick = started(Intent.ACTION_GET_CONTENT);
        // The top screen's cache dir is the application's, the one assertPickedUntouched reads
        // back.
        File file = new File(Host.top().getCacheDir(), name);
        writeJpeg(new FileOutputStream(file));
        // The result carries a file uri, as a gallery hands back, and RESULT_OK goes to the top
        // screen.
        shadowOf(Host.top()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /**
     * The camera app writes its photo, larger than an avatar, to the EXTRA_OUTPUT uri of the capture the top screen
     * opened.
     */
    protected static void takeWithCamera() throws IOException {
        takeWithCamera(1600, 1200);
    }

    /** The camera app writes a photo of this size. */
    protected static void takeWithCamera(int width, int height) throws IOException {
        Intent capture = started(MediaStore.ACTION_IMAGE_CAPTURE);
        // The photo goes only where the app asked. It is written before the result is delivered,
        // so the app finds it when it reads the uri; the result intent is null.
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writeJpeg(Host.top().getContentResolver().openOutputStream(out), width, height);
        shadowOf(Host.top()).receiveResult(capture, Activity.RESULT_OK, null);
    }

    /** The user's file that pickFromGallery handed over is still as the gallery wrote it. */
    protected static void assertPickedUntouched(String name) throws IOException {
        ByteArrayOutputStream made = new ByteArrayOutputStream();
        // Rebuilds the default 80 by 60 JPEG and compares bytes, so any rewrite or crop of the
        // picked file fails the check.
        writeJpeg(made);
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        assertArrayEquals(name, made.toByteArray(), Files.readAllBytes(picked.toPath()));
    }

    /** True when the JPEG the member uploaded under this id to the media server's folder is wider than tall. */
    protected boolean uploadedLandscape(Store.User u, String folder, String id) throws IOException {
        synchronized (store) {
            // Upload keys are uid/folder/id.jpg: uid 5, folder headimg and id a5 read
            // 5/headimg/a5.jpg. The lock keeps server-side writers out while the bytes are read.
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(store.files.get(u.uid + "/" + folder + "/" + id + ".jpg")));
            // Equal sides count as not landscape.
            return image.getWidth() > image.getHeight();
        }
    }

    /** The user grants what the top screen just asked for; Android hands the answer to the screen. */
    protected static void grantRequested() {
        ShadowActivity.PermissionsRequest request = shadowOf(Host.top()).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length]; // all PERMISSION_GRANTED (0)
        // The screen's handler is called directly, since no system prompt answers under
        // Robolectric; the step then runs what that handler posted.
        Host.top().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        Host.step();
    }

    /**
     * The crop screen (uCrop's, in the app) opens on the picture; the user taps its crop action, and the screen goes
     * back to the app with the crop it wrote.
     */
    protected static void crop() throws IOException {
        // Kept before uCrop opens so the wait can tell when control is back with the caller.
        Activity caller = Host.top();
        UCropActivity screen = Host.awaitScreen(UCropActivity.class);
        Host.await("crop action", () -> onScreen(R.id.menu_crop) != null);
        // A null drawable means uCrop shows no decoded picture; the check catches it before the
        // crop is tried.
        assertNotNull("picture", ((UCropView) screen.findViewById(R.id.ucrop)).getCropImageView().getDrawable());
        onScreen(R.id.menu_crop).performClick();
        Host.await("cropped", () -> Host.top() == caller);
        Intent result = shadowOf(screen).getResultIntent();
        // On failure uCrop puts its error in the result intent, which becomes the assertion's
        // cause.
        if (shadowOf(screen).getResultCode() != Activity.RESULT_OK) {
            throw new AssertionError("Crop failed", UCrop.getError(result));
        }
        // UCrop.getOutput reads the written file's uri from the result; try-with-resources closes
        // the stream.
        try (InputStream in = caller.getContentResolver().openInputStream(UCrop.getOutput(result))) {
            assertCropped(in.readAllBytes());
        }
    }

    /** The picture is a crop for an avatar: a square JPEG of at most 1000 px. */
    protected static void assertCropped(byte[] avatar) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(avatar));
        // JPEG data begins with the bytes FF D8, so the second byte shows the output is JPEG and
        // not another format.
        assertEquals((byte) 0xD8, avatar[1]);
        // A 1600 by 1200 camera photo must come out square, at most 1000 by 1000.
        assertEquals(image.getWidth(), image.getHeight());
        assertTrue(image.getWidth() + " px", image.getWidth() <= 1000);
    }
}
