/*
 * Drives the account screens end to end: the notification list and its badge, notification
 * switches, settings pages, password change, account deletion, feedback and the banned screen's
 * contact form. Each test creates users in the shared store, signs one in, and walks the screens
 * by clicking and waiting for the next activity with Host.awaitScreen. Results that arrive
 * asynchronously are checked with Host.await, which takes a label and a condition. Each test
 * checks both what the screen shows and what the store received. The store's lists are read under
 * the store's lock, as awaitEntry does. The helpers attach, photoMenu and assertAlert wrap the
 * dialog steps that several tests repeat.
 */
package com.galdenix.bbwoo.presentation.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galdenix.bbwoo.AppTest;
import com.galdenix.bbwoo.BBWooApp;
import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.UserInfoHolder;
import com.galdenix.bbwoo.data.NotificationSetting;
import com.galdenix.bbwoo.util.MD5Util;
import com.google.android.material.tabs.TabLayout;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import start.Host;
import standin.Store;

public class AccountJobsTest extends AppTest {

    /**
     * Signs u in, opens the Me tab and taps the account settings row. It returns the settings
     * screen once that screen is on top, so a caller can later compare it with Host.top().
     */
    private SettingActivity openSettings(Store.User u) {
        openMe(signIn(u));
        Host.click(R.id.account_setting_frame);
        return Host.awaitScreen(SettingActivity.class);
    }

    /**
     * Checks that the latest alert shows the given string resource, then dismisses it so the
     * screen underneath takes the next click.
     */
    private static void assertAlert(int message) {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(message), shadowOf(alert).getMessage().toString());
        alert.dismiss();
    }

    /** Fills an image slot from the gallery: its take button, "choose" in the menu, a picked JPEG. */
    private static void attach(int takeButton, String name) throws Exception {
        // Storage rights are granted before the menu is opened, so choosing from the gallery needs
        // no separate grant step. The feedback test shows the other path, where it calls
        // grantRequested after the menu tap.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        photoMenu(takeButton, R.id.photo_options_choose);
        pickFromGallery(name);
        Host.step();
        // The slot's take button hides once the slot holds an image, which shows that the pick
        // reached the screen.
        assertEquals(View.GONE, Host.top().findViewById(takeButton).getVisibility());
    }

    /** Taps the slot's take button and an option of the photo menu (Home's timed dialogs may show too). */
    private static void photoMenu(int takeButton, int option) {
        Host.click(takeButton);
        dialog().findViewById(option).performClick();
        // Lets the work triggered by the option's click run before the caller picks or shoots.
        Host.step();
    }

    private HashMap<String, String> awaitEntry(List<HashMap<String, String>> list, String uid) {
        // A one-element array lets the lambda hand the match out, because a local captured by a
        // lambda must be effectively final.
        HashMap<String, String>[] found = new HashMap[1];
        Host.await("entry of " + uid, () -> {
            // The store's lists are filled as requests arrive, so this one is filtered under the
            // store's lock and is not iterated while an entry is being added.
            synchronized (store) {
                list.stream().filter(e -> uid.equals(e.get("uid"))).findFirst().ifPresent(e -> found[0] = e);
            }
            // The wait ends once an entry with this uid exists. If there are several, the first in
            // list order is returned.
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void notificationListPagesResetsBadgeAndSendsNonVipToUpgrade() {
        // Sixteen events is one more than the first page of 15, so paging is visible: 15 rows at
        // first, and the 16th only after a pull.
        Store.User me = member("Nora", 2), fan = member("Finn", 1);
        for (int i = 1; i <= 16; i++) {
            store.addEvent(me, fan, "Finn liked your moment " + i);
        }
        openMe(signIn(me));
        // The badge counts all 16 events before the list is ever opened.
        Host.await("badge 16", () -> "16".equals(text(R.id.account_notification_indicator)));
        Host.click(R.id.account_notification_frame);
        NotificationListActivity screen = Host.awaitScreen(NotificationListActivity.class);
        RecyclerView rows = screen.findViewById(R.id.notification_list);
        // The list is newest first, so row 0 holds event 16 and the last row holds event 1.
        Host.await("first page", () -> rows.getAdapter().getItemCount() == 15 && rows.getChildCount() > 0);
        assertEquals("Finn liked your moment 16",
                ((TextView) rows.getChildAt(0).findViewById(R.id.notification_item_content)).getText().toString());
        // Opening the list is what brings the notification badge in the store down to 0.
        Host.await("badge reset at the server", () -> store.user(me.uid).badge.get("notification") == 0);

        // The list is scrolled to the last of the 15 loaded rows, then the pull on the layout
        // loads the rest: 15 + 1 = 16 rows.
        rows.scrollToPosition(14);
        Host.step();
        pull(screen.findViewById(R.id.notification_layout), false);
        Host.await("second page", () -> rows.getAdapter().getItemCount() == 16);
        rows.scrollToPosition(15);
        Host.step();
        // findViewHolderForAdapterPosition only finds rows that are laid out, hence the scroll and
        // the step just before it.
        View last = rows.findViewHolderForAdapterPosition(15).itemView;
        assertEquals("Finn liked your moment 1",
                ((TextView) last.findViewById(R.id.notification_item_content)).getText().toString());

        // This viewer is not VIP, so tapping the sender's avatar opens the upgrade screen rather
        // than a profile.
        last.findViewById(R.id.notification_item_avatar).performClick();
        Host.awaitScreen(VipUpgradeActivity.class);
        // The first back leaves the upgrade screen and the second leaves the list. Home then hides
        // the indicator because the count is now 0.
        Host.back();
        Host.back();
        Host.awaitScreen(HomeActivity.class);
        assertEquals(View.GONE, Host.top().findViewById(R.id.account_notification_indicator).getVisibility());
    }

    @Test
    public void notificationAvatarOpensSendersProfileForVip() {
        Store.User me = member("Vera", 2), fan = member("Finn", 1);
        // This is the only setup difference from the previous test: with the viewer set as VIP,
        // the same avatar tap opens the sender's profile.
        store.setVip(me.uid, true);
        store.addEvent(me, fan, "Finn followed you");
        openMe(signIn(me));
        Host.click(R.id.account_notification_frame);
        RecyclerView rows = Host.awaitScreen(NotificationListActivity.class).findViewById(R.id.notification_list);
        Host.await("row", () -> rows.getChildCount() == 1 && rows.getAdapter().getItemViewType(0) == 1);
        rows.getChildAt(0).findViewById(R.id.notification_item_avatar).performClick();
        Host.awaitScreen(UserDetailActivity.class);
        Host.await("sender's profile", () -> text(R.id.user_details_nickname).startsWith("Finn"));
    }

    @Test
    public void notificationSwitchesAreReadBackAtSignInAndNeedPlayServicesToTurnOn() {
        Store.User me = member("Sol", 2);
        // Only the message switch is stored as 0. The read-back at sign-in must therefore show
        // match and topic on and message off.
        me.setting.put("message", 0);
        signIn(me);
        Host.await("settings read back", () -> {
            NotificationSetting s = UserInfoHolder.getInstance().getNotificationSettings();
            return s.isNewMatchNotification() && !s.isNewMessageNotification() && s.isNewTopicNotification();
        });

        // Started by its intent (nothing in the app starts it). Play services are absent here, so restoring
        // an "on" switch is refused with Play's dialog, and the switch is turned and sent off.
        NotificationSettingActivity screen = Host.launch(NotificationSettingActivity.class,
                new Intent(BBWooApp.getContext(), NotificationSettingActivity.class));
        Host.await("sent off", () -> store.user(me.uid).setting.get("match") == 0
                && store.user(me.uid).setting.get("moment") == 0);
        // Play's error dialog is shown as a fragment under this tag, which proves the refusal took
        // that path.
        assertNotNull(screen.getSupportFragmentManager().findFragmentByTag("GooglePlayServicesErrorDialog"));
        Switch messages = screen.findViewById(R.id.setting_notification_new_messages);
        // Tapping the off switch tries to turn it on. Without Play services it stays off.
        messages.performClick();
        Host.step();
        assertFalse(messages.isChecked());
        assertFalse(((Switch) screen.findViewById(R.id.setting_notification_new_matches)).isChecked());
        // The copy kept in UserInfoHolder follows the refused state as well, not just the switch
        // on screen.
        assertFalse(UserInfoHolder.getInstance().getNotificationSettings().isNewMatchNotification());
    }

    @Test
    public void settingsShowPagesVersionAndSearchUserById() {
        Store.User me = member("Sam", 1), other = member("Olga", 2);
        SettingActivity settings = openSettings(me);
        assertEquals("Version 1.1.5", text(R.id.setting_version));
        assertEquals(me.email, text(R.id.setting_account_email));
        Host.click(R.id.setting_term_use);
        // The terms row and the privacy row open the same HTML screen, each with its own URL and
        // toolbar title.
        assertPage("http://www.companyhome.example/terms.html", R.string.term_of_use);
        Host.click(R.id.setting_privacy_policy);
        assertPage("http://www.companyhome.example/privacy.html", R.string.privacy_policy);
        Host.click(R.id.setting_about);
        Host.awaitScreen(AboutActivity.class);
        assertEquals("Bustr V1.1.5", text(R.id.app_version));
        Host.back();

        // An empty id is refused: no screen opens and settings stays on top.
        searchUser("");
        assertSame(settings, Host.top());
        // Searching by another member's uid opens that member's profile, which is checked by its
        // nickname.
        searchUser(other.uid);
        Host.awaitScreen(UserDetailActivity.class);
        Host.await("found profile", () -> text(R.id.user_details_nickname).startsWith("Olga"));
        Host.back();
        Host.awaitScreen(SettingActivity.class);
    }

    /**
     * Checks the WebView's last loaded URL and the toolbar title, then goes back and waits for
     * settings so the next row can be tapped.
     */
    private static void assertPage(String url, int title) {
        RawHtmlActivity page = Host.awaitScreen(RawHtmlActivity.class);
        assertEquals(url, shadowOf((WebView) page.findViewById(R.id.html_web_view)).getLastLoadedUrl());
        assertEquals(string(title), text(R.id.toolbar_title));
        Host.back();
        Host.awaitScreen(SettingActivity.class);
    }

    /**
     * Types the id into the search dialog's input field, which has the id password_dialog_input,
     * and submits it with the positive button.
     */
    private static void searchUser(String id) {
        Host.click(R.id.setting_search_user);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.password_dialog_input)).setText(id);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.step();
    }

    @Test
    public void changePasswordRefusesEmptyAndMismatchedEntriesThenSignInTakesTheNewOne() {
        Store.User me = member("Pat", 1);
        openSettings(me);
        Host.click(R.id.setting_account_security);
        Host.awaitScreen(AccountActivity.class);
        assertEquals(me.email, text(R.id.account_security_email));
        Host.click(R.id.account_security_change_password);
        Host.awaitScreen(ResetPasswordSettingActivity.class);
        // Tapping reset with both fields empty shows the wrong-password alert.
        Host.click(R.id.password_reset_button);
        assertAlert(R.string.wrong_password);
        Host.type(R.id.new_password_input, "newpass1");
        Host.type(R.id.confirm_password_input, "newpass2");
        Host.click(R.id.password_reset_button);
        // Two different entries show the alert saying the passwords must match.
        assertAlert(R.string.password_need_same);
        Host.type(R.id.confirm_password_input, "newpass1");
        Host.click(R.id.password_reset_button);
        Host.awaitScreen(AccountActivity.class);
        // The store holds the password as hashed by MD5Util.getMD5_32, so the expected value is
        // that hash of the typed text.
        assertEquals(MD5Util.getMD5_32("newpass1"), store.user(me.uid).password);

        // The sign-in screen is launched directly, and signing in with the new password must
        // succeed.
        Host.launch(SignInActivity.class, new Intent(BBWooApp.getContext(), SignInActivity.class));
        signIn(me.email, "newpass1");
    }

    @Test
    public void deleteAccountAsksFirstThenRemovesItAndShowsWelcome() {
        Store.User me = member("Dee", 2);
        openSettings(me);
        Host.click(R.id.setting_account_security);
        Host.awaitScreen(AccountActivity.class);
        Host.click(R.id.account_security_delete_account);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.sure_delete_account), shadowOf(confirm).getMessage().toString());
        // Choosing the negative button leaves the account in the store.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.step();
        assertNotNull(store.user(me.uid));
        Host.click(R.id.account_security_delete_account);
        // Confirming removes the user from the store and leaves the app on the welcome screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.awaitScreen(WelcomeActivity.class);
        assertNull(store.user(me.uid));
    }

    @Test
    public void feedbackRefusesEmptyTextThenSendsTextEmailAndThreeImagesAfterADelete() throws Exception {
        Store.User me = member("Fay", 2);
        openMe(signIn(me));
        Host.click(R.id.account_feedback_frame);
        FeedbackActivity screen = Host.awaitScreen(FeedbackActivity.class);
        // With empty text the send is refused and the screen stays open.
        Host.click(R.id.feedback_confirm_button);
        assertFalse(screen.isFinishing());
        Host.type(R.id.feedback_input, "Love it");
        // The counter shows the typed length: "Love it" is 7 characters.
        assertEquals("7", text(R.id.feedback_count));
        Host.type(R.id.feedback_contact_info, "fay@mail.example");
        photoMenu(R.id.feedback_image_take_1, R.id.photo_options_choose);
        // Unlike attach, no rights are granted in advance. grantRequested follows the menu tap and
        // comes before the pick.
        grantRequested();
        pickFromGallery("f1.jpg");
        Host.step();
        // Deleting the picked image brings back slot 1's take button, so the slot is free for a
        // camera shot.
        onScreen(R.id.feedback_image_del_1).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.feedback_image_take_1).getVisibility());
        photoMenu(R.id.feedback_image_take_1, R.id.photo_options_take);
        grantRequested();
        // A landscape shot of 1600x1200 goes into slot 1. A portrait shot of 1200x1600 goes into
        // slot 2, which needs no further grant.
        takeWithCamera(1600, 1200);
        photoMenu(R.id.feedback_image_take_2, R.id.photo_options_take);
        takeWithCamera(1200, 1600);
        attach(R.id.feedback_image_take_3, "f3.jpg");
        Host.click(R.id.feedback_confirm_button);

        HashMap<String, String> sent = awaitEntry(store.feedback, me.uid);
        assertEquals("Love it", sent.get("content"));
        assertEquals("fay@mail.example", sent.get("email"));
        // Three images are listed in screen_shots, and the deleted pick is not counted among them.
        assertEquals(3, new JSONArray(sent.get("screen_shots")).length());
        // Of the two camera shots, the upload for image1 is expected to pass uploadedLandscape and
        // the upload for image2 is not.
        assertTrue("each camera photo", uploadedLandscape(me, "headimg", sent.get("image1")));
        assertFalse(uploadedLandscape(me, "headimg", sent.get("image2")));
        assertPickedUntouched("f3.jpg");
        Host.await("sent toast", () -> string(R.string.feedback_sent).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void contactUsFromTheBannedScreenRefusesEmptyTextThenSendsTextEmailsAndImage() throws Exception {
        Store.User me = member("Cy", 1);
        HomeActivity home = signIn(me);
        // banned is changed under the store's lock because the store is also read while requests
        // are answered. The next tab switch must lead to the banned screen.
        synchronized (store) {
            me.banned = true;
        }
        ((TabLayout) home.findViewById(R.id.home_foot_tabs)).getTabAt(1).view.performClick();
        Host.awaitScreen(AccountBannedActivity.class);
        Host.click(R.id.contact_us_btn);
        ContactUsActivity screen = Host.awaitScreen(ContactUsActivity.class);
        // The registered email is shown already filled in from the signed-in account.
        assertEquals(me.email, text(R.id.contact_reg_email));
        Host.click(R.id.feedback_confirm_button);
        assertFalse(screen.isFinishing());
        Host.type(R.id.feedback_input, "Why am I banned?");
        Host.type(R.id.feedback_contact_info, "cy@mail.example");
        attach(R.id.feedback_image_take_1, "c1.jpg");
        Host.click(R.id.feedback_confirm_button);

        HashMap<String, String> sent = awaitEntry(store.contacts, me.uid);
        assertEquals("Why am I banned?", sent.get("content"));
        assertEquals("cy@mail.example", sent.get("email"));
        // Besides the contact email typed by the user, reg_email carries the account's own email.
        assertEquals(me.email, sent.get("reg_email"));
        // With a single image, screen_shots is the plain string image1. With three images, as in
        // the feedback test, it is a JSON array.
        assertEquals("image1", sent.get("screen_shots"));
        assertNotNull(sent.get("image1"));
        assertPickedUntouched("c1.jpg");
    }
}
