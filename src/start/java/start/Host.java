/*
 * Keeps ActivityControllers in a list that acts as the back stack, top last, and moves them
 * through the lifecycle as the app starts and finishes activities. step drives everything. It runs
 * the looper and turns the next start the app requested into a launch or an onNewIntent. It then
 * removes finished activities and restores the one below, handing it any result. The main looper's
 * clock moves only inside step, by the real time since the previous run, so delayed posts fire
 * when they would on a device.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import standin.ApiServer;
import standin.Store;
import standin.XmppServer;

/**
 * Plays Android's part for the app under Robolectric: brings up the stand-in servers at the ports the settings
 * name, launches each activity the app starts (delivering results back to the caller), and runs the main looper
 * while the app's network threads work.
 */
public final class Host {
    /**
     * Set by the first servers call and shared by both servers for the rest of the process.
     */
    public static Store store;
    /**
     * 0 until the first runLooper, which therefore advances the clock by nothing.
     */
    private static long lastRun;
    private static final List<Entry> stack = new ArrayList<>();

    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        /**
         * -1 means the activity was started without a result request. A non-negative code makes
         * step deliver the result to the entry below when this one finishes.
         */
        int requestCode = -1;
        boolean stopped;

        Entry(ActivityController<? extends Activity> controller) {
            this.controller = controller;
        }

        void stop() {
            // The stopped flag guards both methods, so stopping twice or starting a running
            // activity does nothing.
            if (!stopped) controller.pause().stop();
            stopped = true;
        }

        void start() {
            if (stopped) controller.restart().resume();
            stopped = false;
        }
    }

    private Host() {
    }

    /** Starts the API and XMPP stand-ins once per process, sharing one store. */
    public static synchronized Store servers(Store initial) throws Exception {
        // Later calls return the first store and ignore their argument. The ports come from the
        // bbwoo.api.url and bbwoo.xmpp.port system properties, which must be set; the latter is
        // unboxed to an int.
        if (store == null) {
            store = initial != null ? initial : new Store();
            new ApiServer().start(URI.create(System.getProperty("bbwoo.api.url")).getPort(), store);
            new XmppServer().start(Integer.getInteger("bbwoo.xmpp.port"), store);
        }
        return store;
    }

    public static Store servers() throws Exception {
        return servers(null);
    }

    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // The current top is paused and stopped first, then setup takes the new activity through
        // create, start and resume.
        if (!stack.isEmpty()) stack.get(stack.size() - 1).stop();
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        stack.add(new Entry(controller));
        return controller.get();
    }

    /** Leaves the app as the home button does: the top screen is paused and stopped. */
    public static void home() {
        // Like comeBack and recreate, this expects at least one activity on the stack.
        stack.get(stack.size() - 1).stop();
    }

    /** Comes back to the app from the launcher: the top screen starts again. */
    public static void comeBack() {
        stack.get(stack.size() - 1).start();
        step();
    }

    /** Makes the top screen anew from its saved state, as a rotation does. */
    public static void recreate() {
        stack.get(stack.size() - 1).controller.recreate();
        step();
    }

    /** Closes every screen, as when the app's process ends. */
    public static void closeAll() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry e = stack.remove(i);
            e.controller.get().finish();
            e.stop();
            e.controller.destroy();
        }
    }

    public static Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /** Runs what is due on the main looper, then starts the activities the app asked for and drops finished ones. */
    public static void step() {
        runLooper();
        Activity caller = top();
        // Only one started intent is taken per step; further starts stay queued in the shadow
        // application for later steps.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            int requestCode = -1;
            if (caller != null) {
                ShadowActivity.IntentForResult forResult = shadowOf(caller).peekNextStartedActivityForResult();
                // The request code is taken only when the caller's pending for-result record holds
                // this very intent object, so a plain start keeps -1.
                if (forResult != null && forResult.intent == next) {
                    requestCode = shadowOf(caller).getNextStartedActivityForResult().requestCode;
                }
            }
            if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                // Existing entries are only marked finished here; the sweep below removes them
                // after the new activity is on the stack.
                for (Entry e : stack) e.controller.get().finish();
            }
            try {
                if (singleTop(caller, next)) {
                    stack.get(stack.size() - 1).controller.newIntent(next);
                } else {
                    launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
                    stack.get(stack.size() - 1).requestCode = requestCode;
                }
            } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry e = stack.get(i);
            Activity finished = e.controller.get();
            if (!finished.isFinishing()) continue;
            stack.remove(i);
            e.stop();
            e.controller.destroy();
            // i equal to the new size means the removed entry was the top. Take [A, B] where B
            // finishes and was started with request code 5: B is removed, A receives B's result
            // code and data, and A restarts unless it is finishing too. A finished entry lower
            // down is removed quietly.
            if (i == stack.size() && i > 0) {
                Entry back = stack.get(i - 1);
                if (e.requestCode >= 0) {
                    shadowOf(back.controller.get()).receiveResult(e.controller.getIntent(),
                            shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
                }
                if (!back.controller.get().isFinishing()) back.start();
            }
        }
        // A second run lets callbacks posted by these launches and lifecycle changes execute
        // within the same step.
        runLooper();
    }

    /** True when Android hands the intent to the top activity's onNewIntent: it is that singleTop activity. */
    private static boolean singleTop(Activity top, Intent next) throws PackageManager.NameNotFoundException {
        // The manifest launch mode is read, so a standard activity starting itself still gets a
        // new instance.
        return top != null && !top.isFinishing() && top.getComponentName().equals(next.getComponent())
                && top.getPackageManager().getActivityInfo(next.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
    }

    /** Moves the main looper's clock on with real time, running what has come due. */
    private static void runLooper() {
        long now = System.currentTimeMillis();
        // Steps 50 ms apart move the looper clock 50 ms, so a 2750 ms postDelayed fires after
        // about 2.75 s of stepping.
        long elapsed = lastRun == 0 ? 0 : now - lastRun;
        lastRun = now;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(elapsed));
    }

    /** Steps until the condition holds, at most 20 s of real time. */
    public static void await(String what, BooleanSupplier condition) {
        // The condition is checked after every step. Once 20000 ms of real time have passed, an
        // AssertionError names what was awaited.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            step();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static <T extends Activity> T awaitScreen(Class<T> type) {
        await(type.getSimpleName(), () -> type.isInstance(top()));
        return type.cast(top());
    }

    public static void click(int id) {
        View view = top().findViewById(id);
        if (view == null) throw new AssertionError("No view " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id));
        view.performClick();
        // Stepping after the click lets any activity the click started be launched before the next
        // call.
        step();
    }

    /** Types into the view, or into the first text field inside it. */
    public static void type(int id, String text) {
        textField(top().findViewById(id)).setText(text);
    }

    private static TextView textField(View view) {
        // Depth-first, the first EditText in child order wins, so a wrapper layout's id also
        // works. The result is null when no EditText is inside.
        if (view instanceof EditText) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView field = textField(((ViewGroup) view).getChildAt(i));
                if (field != null) return field;
            }
        }
        return null;
    }

    public static void back() {
        top().onBackPressed();
        step();
    }

    /** Saves what the top activity's window shows as a PNG. */
    public static File screenshot(File dir, String name) throws Exception {
        View root = top().getWindow().getDecorView();
        // createBitmap rejects zero sizes, so a window not yet laid out is saved as a 1×1 image.
        // PNG is lossless, so the quality 100 is ignored.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
