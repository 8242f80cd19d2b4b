/*
 * Walks the account screens end to end against the server store: sign-in with field checks and a
 * wrong password, a three-step sign-up with gallery and camera avatars cropped by uCrop, a
 * forgotten password with a resent code, sign-out, an expired session and a banned account. Each
 * test makes its member in the store, acts on Host.top() as a user would, and checks both the
 * screens and what the store holds afterwards. Private helpers find text and views, click in the
 * latest dialog, tap fields and pick location rows.
 */
package com.galdenix.bbwoo.presentation.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.galdenix.bbwoo.AppTest;
import com.galdenix.bbwoo.BBWooApp;
import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.SessionManager;
import com.galdenix.bbwoo.data.LocNode;
import com.galdenix.bbwoo.im.OFConnection;
import com.galdenix.bbwoo.presentation.ui.input.SmartTextInputLayout;
import com.galdenix.bbwoo.util.CommonLib;
import com.galdenix.bbwoo.util.MD5Util;
import com.google.android.material.tabs.TabLayout;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import start.Host;
import standin.Store;

/** uCrop's crop screen decodes, crops and writes real pixels: native graphics. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountAccessTest extends AppTest {

    @Test
    public void signInFromWelcomeOpensHomeWithSessionImAndDeviceToken() {
        Store.User u = member("Ann", 2);
        welcome();
        Host.click(R.id.welcome_sign_in);
        Host.awaitScreen(SignInActivity.class);
        // The email field must use the text class with the email-address variation.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                ((SmartTextInputLayout) Host.top().findViewById(R.id.login_email_layout)).getEditText().getInputType());
        Host.type(R.id.login_email_layout, u.email);
        Host.type(R.id.login_password_layout, "");
        Host.click(R.id.login_button);
        // An empty password is rejected before any request, so the message is checked at once
        // without a wait.
        assertTrue(shows(R.string.password_empty));
        Host.type(R.id.login_password_layout, "wrong1");
        Host.click(R.id.login_button);
        // A wrong password needs the server's answer, so this waits for the toast.
        Host.await("wrong password toast", () -> string(R.string.wrong_password).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Host.top() instanceof SignInActivity);

        Host.type(R.id.login_password_layout, PASSWORD);
        Host.click(R.id.login_button);
        Host.awaitScreen(HomeActivity.class);
        // The session id the app keeps must be the token the server issued to this member.
        assertEquals(u.uid, store.tokens.get(SessionManager.getSessionId()));
        assertEquals(u.email, BBWooApp.getAuthStatusManager().getSessionToken().getEmail());
        // No stored auth value may equal the plain password.
        assertFalse("password not kept", BBWooApp.getSharedPrefUtil().getData("auth_token").containsValue(PASSWORD));
        Host.await("IM login", () -> OFConnection.getInstance().getConnection().isAuthenticated());
        // The device token reaches the server after Home opens, so it is awaited.
        Host.await("device token", () -> !u.deviceToken.isEmpty());
    }

    @Test
    public void signUpRecreatedShowsOneStep() {
        welcome();
        Host.click(R.id.welcome_sign_up);
        Host.awaitScreen(SignUpActivity.class);
        Host.recreate();
        SignUpActivity a = Host.awaitScreen(SignUpActivity.class);
        // Recreating the screen must not add a second step: exactly one fragment stays in the
        // registration container.
        assertEquals(1, fragments(a, R.id.fragment_registration));
    }

    @Test
    public void signUpWithCroppedAvatarCreatesTheAccountWithItsAboutTexts() throws Exception {
        Store.User taken = member("Bea", 2);
        // nanoTime gives an email that no member of this run has.
        String email = "zoe" + System.nanoTime() + "@test.example";
        welcome();
        Host.click(R.id.welcome_sign_up);
        SignUpActivity a = Host.awaitScreen(SignUpActivity.class);
        Host.type(R.id.sign_up_name_layout, "Zoe");
        Host.type(R.id.sign_up_email_layout, taken.email);
        Host.type(R.id.sign_up_password_layout, PASSWORD);
        Host.click(R.id.sign_up_button);
        // An existing member's email first brings the server's email-taken error.
        Host.await("email taken", () -> shows(R.string.email_exists));
        Host.type(R.id.sign_up_email_layout, email);
        Host.click(R.id.sign_up_button);
        // The second step shows when the name field is gone and the avatar button is present.
        Host.await("second step", () -> a.findViewById(R.id.sign_up_name_layout) == null
                && a.findViewById(R.id.sign_up_avatar_add) != null);

        // Gallery first, then the camera: each photo goes to uCrop, whose result is the avatar.
        Host.click(R.id.sign_up_avatar_add);
        // The gallery option asks for a permission first, which grantRequested then grants on this
        // screen.
        dialogClick(R.id.photo_options_choose);
        grantRequested(a);
        pickFromGallery("picked.jpg");
        // Each photo must come back from uCrop as a square JPEG before the next one starts.
        crop();
        Host.click(R.id.sign_up_avatar_add);
        dialogClick(R.id.photo_options_take);
        grantRequested(a);
        // The camera writes 1600 by 1200, so the crop must reduce it to a square.
        takeWithCamera();
        crop();
        Host.step();

        touch(R.id.sign_up_gender_layout);
        ((ListView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class)).performItemClick(null, 1, 1);
        // Only the choice's dialog was shown; a second gender menu still showing would fail here.
        assertNull("a second gender menu", dialog());
        touch(R.id.sign_up_birthday_layout);
        // Confirms the picker's default date, which is the birthday the final check expects.
        dialogClick(R.id.tv_select);
        assertNull("a second date picker", dialog());
        touch(R.id.sign_up_location_layout);
        // Each pick clicks every row with that name, so a name must be unique in its list.
        pick(R.id.tv_country_list, "Canada");
        pick(R.id.tv_state_list, "Ontario");
        pick(R.id.tv_city_list, "Toronto");
        dialogClick(R.id.tv_select);
        Host.click(R.id.sign_up_button);
        Host.await("last step", () -> a.findViewById(R.id.sign_up_avatar_add) == null
                && a.findViewById(R.id.sign_up_about_me) != null);

        Host.type(R.id.sign_up_about_me, "I like hiking");
        Host.type(R.id.sign_up_about_my_match, "Someone kind");
        Host.click(R.id.sign_up_button);
        Host.awaitScreen(HomeActivity.class);
        Store.User u = store.userByEmail(email);
        assertEquals(MD5Util.getMD5_32(PASSWORD), u.password);
        assertEquals(u.uid, store.tokens.get(SessionManager.getSessionId()));
        Host.await("about texts", () -> "I like hiking".equals(u.aboutMe) && "Someone kind".equals(u.aboutMyMatch));
        Host.await("device token", () -> !u.deviceToken.isEmpty());
        // The picked place names are stored as ids, and the final string joins nickname, gender,
        // birthday and the three location ids.
        assertEquals("Zoe|2|1983-01-01|2|4|9", u.nickname + "|" + u.gender + "|" + u.birthday + "|" + u.country
                + "|" + u.state + "|" + u.city);
        // The avatar upload is stored under uid/headimg/headimg id.jpg and must itself be a valid
        // crop.
        assertCropped(store.files.get(u.uid + "/headimg/" + u.headimg + ".jpg"));
        assertTrue(Host.top() instanceof HomeActivity);
    }

    @Test
    public void forgotPasswordSetsANewOneThatSignsIn() {
        Store.User u = member("Cat", 2);
        welcome();
        Host.click(R.id.welcome_sign_in);
        Host.awaitScreen(SignInActivity.class);
        Host.click(R.id.login_forget_password);
        ForgetPasswordActivity f = Host.awaitScreen(ForgetPasswordActivity.class);
        Host.type(R.id.forget_password_email_layout, "nobody@test.example");
        Host.click(R.id.forget_password_button);
        // An unknown email shows the user-not-exist text and stays on the email step.
        Host.await("unknown email", () -> shows(R.string.user_not_exist));
        Host.type(R.id.forget_password_email_layout, u.email);
        Host.click(R.id.forget_password_button);
        Host.await("code screen", () -> f.findViewById(R.id.forget_password_resend) != null);
        // The first ImageButton in the toolbar is the back arrow; it returns to the email step
        // without leaving the screen.
        first(f.findViewById(R.id.main_toolbar), ImageButton.class).performClick();
        Host.await("back arrow to the email step", () -> f.findViewById(R.id.forget_password_resend) == null);
        // Moves the main looper on by 2.1 s so that delayed work queued by the code step has run;
        // the same screen must still be on top.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        Host.step();
        assertSame(f, Host.top());
        Host.type(R.id.forget_password_email_layout, u.email);
        Host.click(R.id.forget_password_button);
        Host.await("code screen", () -> f.findViewById(R.id.forget_password_resend) != null);
        // Send time of the first code, kept to prove the resend issued a newer one.
        long sent = store.codeTimes.get(u.email);

        Host.click(R.id.forget_password_resend);
        Host.await("code resent", () -> string(R.string.verify_code_sent).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(store.codeTimes.get(u.email) > sent);
        String code = store.codes.get(u.email);
        int[] boxes = {R.id.forget_pwd_verify_code_1, R.id.forget_pwd_verify_code_2, R.id.forget_pwd_verify_code_3,
                R.id.forget_pwd_verify_code_4};
        for (int i = 0; i < 4; i++) {
            // One digit goes into each of the four boxes; filling the last leads on to the reset
            // step with no button press.
            Host.type(boxes[i], code.substring(i, i + 1));
        }
        Host.await("reset screen", () -> f.findViewById(R.id.forget_password_pwd_layout) != null);
        Host.type(R.id.forget_password_pwd_layout, "newpass1");
        Host.type(R.id.forget_password_pwd_confirm_layout, "newpass1");
        Host.click(R.id.forget_password_reset_button);
        Host.await("reset dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.awaitScreen(SignInActivity.class);
        // The server now holds the hash of the new password.
        assertEquals(MD5Util.getMD5_32("newpass1"), u.password);

        // Signing in with the new password proves the reset works end to end.
        signIn(u.email, "newpass1");
    }

    @Test
    public void signOutFromSettingsClearsTheSessionAndARestartLandsOnWelcome() {
        Store.User u = member("Dee", 2);
        HomeActivity home = signIn(u);
        // Kept to check that the server revoked this exact token.
        String token = SessionManager.getSessionId();
        openMe(home);
        Host.click(R.id.account_setting_frame);
        Host.awaitScreen(SettingActivity.class);
        Host.click(R.id.setting_logout);
        Activity welcome = Host.awaitScreen(WelcomeActivity.class);
        assertTrue(CommonLib.empty(SessionManager.getSessionId()));
        Host.await("token revoked", () -> !store.tokens.containsKey(token));
        Host.await("IM stopped", () -> !OFConnection.getInstance().getConnection().isAuthenticated());

        // A launcher intent, as tapping the app icon sends, must open a new Welcome and not Home.
        Host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(BBWooApp.getContext(), SplashActivity.class.getName()));
        Host.await("a new Welcome", () -> Host.top() instanceof WelcomeActivity && Host.top() != welcome);
    }

    @Test
    public void anExpiredSessionLeadsToWelcome() {
        Store.User u = member("Eda", 2);
        HomeActivity home = signIn(u);
        synchronized (store) {
            // Removes every token of this member at the server under the store's lock, leaving the
            // app with a session the server no longer knows.
            store.tokens.values().removeIf(u.uid::equals);
        }
        ((TabLayout) home.findViewById(R.id.home_foot_tabs)).getTabAt(1).view.performClick();
        // The tab switch just before this sends a request with the dead session; the app must sign
        // out and open Welcome.
        Host.awaitScreen(WelcomeActivity.class);
        assertTrue(CommonLib.empty(SessionManager.getSessionId()));
    }

    @Test
    public void aBannedAccountSeesTheBannedScreenWithTermsAndContact() {
        Store.User u = member("Fay", 2);
        HomeActivity home = signIn(u);
        synchronized (store) {
            // Marks the member banned at the server; the tab switch after it is what lets the app
            // find out.
            u.banned = true;
        }
        ((TabLayout) home.findViewById(R.id.home_foot_tabs)).getTabAt(1).view.performClick();
        AccountBannedActivity banned = Host.awaitScreen(AccountBannedActivity.class);
        assertTrue(CommonLib.empty(SessionManager.getSessionId()));
        Host.back();
        // Back must not leave the banned screen.
        assertSame(banned, Host.top());
        Host.click(R.id.banned_term_url);
        RawHtmlActivity terms = Host.awaitScreen(RawHtmlActivity.class);
        // The terms open in the in-app HTML screen, with the address passed as the url extra.
        assertEquals("http://www.heartsite.example/terms.html", terms.getIntent().getStringExtra("url"));
        Host.back();
        Host.awaitScreen(AccountBannedActivity.class);

        Host.click(R.id.contact_us_btn);
        Host.awaitScreen(ContactUsActivity.class);
        assertEquals(u.email, ((TextView) Host.top().findViewById(R.id.contact_reg_email)).getText().toString());
        Host.type(R.id.feedback_input, "Why was I banned?");
        Host.click(R.id.feedback_confirm_button);
        Host.await("contact sent", () -> string(R.string.feedback_sent).equals(ShadowToast.getTextOfLatestToast()));
        // The newest contact record in the store carries the text and the member's uid.
        assertEquals("Why was I banned?", store.contacts.get(store.contacts.size() - 1).get("content"));
        assertEquals(u.uid, store.contacts.get(store.contacts.size() - 1).get("uid"));
    }

    private static void welcome() {
        Host.launch(WelcomeActivity.class, new Intent(BBWooApp.getContext(), WelcomeActivity.class));
    }

    /** Whether the top screen shows the text (as the snack bar a field's error puts on it). */
    private static boolean shows(int id) {
        // Searches the whole window for a TextView with exactly this text, so snack bars are found
        // too.
        return find(Host.top().getWindow().getDecorView(), string(id)) != null;
    }

    private static View find(View v, Object what) {
        // what is either a Class to match by type or a string to match by exact text; the first
        // match in depth-first order wins.
        if (what instanceof Class ? ((Class<?>) what).isInstance(v)
                : v instanceof TextView && what.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), what);
            if (found != null) return found;
        }
        return null;
    }

    private static void dialogClick(int id) {
        // Clicks in the dialog shown last and steps, so its effects run before the caller goes on.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        Host.step();
    }

    /** A tap on the field: the finger goes down and up. */
    private static void touch(int id) {
        View field = ((SmartTextInputLayout) Host.top().findViewById(id)).getEditText();
        // Down at time 0 and up at 50 ms, both at 0,0, so the field's touch handling sees a tap.
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        field.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 0, 0, 0));
        Host.step();
    }

    private static void pick(int list, String name) {
        ListView view = ShadowDialog.getLatestDialog().findViewById(list);
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            // Positions come from the adapter, and every row with the name is clicked, not only
            // the first.
            if (name.equals(((LocNode) view.getAdapter().getItem(i)).name)) view.performItemClick(null, i, i);
        }
        Host.step();
    }

    /** The user grants what the app just asked for. */
    private static void grantRequested(Activity a) {
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // Unlike AppTest.grantRequested, this one acts on the given screen, fills the grants
        // explicitly and does not step afterwards.
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
    }
}
