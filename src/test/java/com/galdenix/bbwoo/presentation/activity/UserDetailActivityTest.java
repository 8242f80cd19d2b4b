/*
 * Drives the user-detail screen end to end: each test seeds members in the shared store, signs one
 * of them in, opens another member's profile the way the app's cards do, and then checks both the
 * views and the records the screen leaves in the store. Helpers wrap the gestures that recur:
 * opening a profile, choosing an option from the "more" dialog, filling a report image slot from
 * the camera, and dismissing the alert shown in place of a profile. Store reads are done under the
 * store's lock. Calls to Host.step or Host.await let pending screen work finish before the next
 * check; without them the assertions would race the app.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ScrollView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.galdenix.bbwoo.AppTest;
import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.data.User;
import com.galdenix.bbwoo.presentation.activity.base.BaseActivity;
import com.galdenix.bbwoo.util.CommonLib;

import java.time.LocalDate;
import java.time.Period;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import start.Host;
import standin.Store;

public class UserDetailActivityTest extends AppTest {

    /** Opens u's detail as a card, grid or list does. */
    private static UserDetailActivity openDetail(Store.User u) {
        // Builds a User from the store record's uid, nickname, head image and gender and opens it
        // from whichever activity is on top; the cast requires that top activity to be a
        // BaseActivity.
        CommonLib.openUserDetails((BaseActivity) Host.top(), new User(u.uid, u.nickname, u.headimg, u.gender));
        // Returns only once the detail is the top activity, so callers can look up its views
        // straight away.
        return Host.awaitScreen(UserDetailActivity.class);
    }

    /**
     * Opens the detail's "more" dialog, clicks the option with the given id, then steps once so
     * the option's action has run before the caller checks its effect.
     */
    private static void menu(int option) {
        Host.click(R.id.user_details_more);
        dialog().findViewById(option).performClick();
        Host.step();
    }

    @Test
    public void detailShowsProfileRecordsVisitFlirtsAndOpensChat() {
        Store.User me = member("Vic", 1), ann = member("Ann", 2);
        ann.album.add("31");
        ann.album.add("32");
        // Two bits are set, so the hobby grid is expected to show exactly two entries.
        ann.hobby = 0b101;
        ann.aboutMe = "Loves hiking";
        ann.ints.put("height", 170);
        ann.ints.put("body_type", 2);
        signIn(me);

        UserDetailActivity detail = openDetail(ann);
        // The album turns visible only once the profile has loaded, so this wait gates every later
        // check on loaded data.
        Host.await("album", () -> detail.findViewById(R.id.user_details_album).getVisibility() == View.VISIBLE);
        // Period.between counts whole years, so the expected age is one lower until this year's 20
        // May has passed; the nickname label must show this age.
        int age = Period.between(LocalDate.of(1990, 5, 20), LocalDate.now()).getYears();
        assertEquals("Ann, " + age, text(R.id.user_details_nickname));
        assertTrue(text(R.id.user_details_height_location).contains("San Francisco,US"));
        assertEquals("Loves hiking", text(R.id.user_details_about_me));
        // Three pages although only two album entries were added, so the pager holds one page
        // besides the album entries.
        assertEquals(3, ((ViewPager) detail.findViewById(R.id.user_details_album)).getAdapter().getCount());
        assertEquals(3, ((RecyclerView) detail.findViewById(R.id.user_details_basic_info_grid)).getAdapter().getItemCount());
        assertEquals(2, ((ViewGroup) detail.findViewById(R.id.user_details_hobby_grid)).getChildCount());
        // Lock held while reading, as every store check in this class does.
        synchronized (store) {
            // Opening the profile alone must record a visit from me to Ann and raise Ann's
            // viewedme badge to 1.
            assertNotNull(store.link(store.visits, me.uid, ann.uid));
            assertEquals(1, (int) ann.badge.get("viewedme"));
        }

        View kiss = detail.findViewById(R.id.user_details_kiss_btn);
        Host.click(R.id.user_details_kiss_btn);
        // The animation dialog shows at once on the tap; the flirt record in the store comes
        // later.
        assertNotNull(dialog().findViewById(R.id.dialog_anim_view));
        // The kiss button losing its click listener marks the flirt as done, so the store check
        // below only runs after that.
        Host.await("flirt", () -> !kiss.hasOnClickListeners());
        synchronized (store) {
            assertNotNull(store.link(store.flirts, me.uid, ann.uid));
        }

        Host.click(R.id.user_details_chat_btn);
        Host.awaitScreen(ChatActivity.class);
        // One back leaves the chat and the second leaves the detail, so the profile below is
        // opened in a new screen.
        Host.back();
        Host.back();

        UserDetailActivity again = openDetail(ann);
        Host.await("profile", () -> text(R.id.user_details_nickname).startsWith("Ann, "));
        // The new detail screen for the same member starts with the kiss button already disabled,
        // so the flirt state does not depend on the earlier screen instance.
        assertFalse("flirting again is off", again.findViewById(R.id.user_details_kiss_btn).hasOnClickListeners());
    }

    /** Fills the report's image slot with the camera's photo of this size. */
    private static void snap(int slot, int width, int height) throws Exception {
        Host.click(slot);
        // Chooses the take option of the photo dialog; the step lets the screen issue its camera
        // request before the result is supplied.
        dialog().findViewById(R.id.photo_options_take).performClick();
        Host.step();
        // The camera result has the given width and height; the second step lets the screen place
        // it in the slot.
        takeWithCamera(width, height);
        Host.step();
    }

    @Test
    public void aFlingBackToTheTopShowsCloseAndMoreFully() {
        Store.User me = member("Ula", 1), ann = member("Ann", 2);
        // Five hobby bits with three set and a two-line about text make the content tall enough to
        // scroll.
        ann.hobby = 0b10101;
        ann.aboutMe = "Loves hiking\nand the sea";
        ann.ints.put("height", 170);
        ann.ints.put("body_type", 2);
        signIn(me);
        UserDetailActivity detail = openDetail(ann);
        ScrollView content = detail.findViewById(R.id.user_details_content_view);
        View close = detail.findViewById(R.id.user_details_close);
        // The scroll is repeated inside the wait because the content may still be growing; the
        // wait ends once the close button has faded below full alpha.
        Host.await("scrolled to the end", () -> {
            content.scrollTo(0, content.getChildAt(0).getHeight());
            return close.getAlpha() < 1;
        });
        // Back at the top, both header buttons must be fully opaque again; the zero delta demands
        // exactly 1.
        content.scrollTo(0, 0);
        assertEquals(1, close.getAlpha(), 0);
        assertEquals(1, detail.findViewById(R.id.user_details_more).getAlpha(), 0);
    }

    @Test
    public void reportNeedsReasonThenSendsReasonTextAndImageAndBlockFollows() throws Exception {
        Store.User me = member("Rex", 1), carl = member("Carl", 1);
        signIn(me);
        openDetail(carl);
        Host.await("profile", () -> text(R.id.user_details_nickname).startsWith("Carl, "));

        menu(R.id.report_options_report);
        ReportActivity report = Host.awaitScreen(ReportActivity.class);
        Host.type(R.id.report_abuse_content, "Fake profile");
        // Done with text but without a reason must leave the report screen on top, meaning nothing
        // was sent.
        Host.click(R.id.report_abuse_done);
        Host.step();
        assertSame("no reason: nothing is sent", report, Host.top());

        Host.click(R.id.report_abuse_reason);
        // Picks the third row of the reason dialog; the label shown must then be the third entry
        // of the report_abuse_reason array.
        first(dialog().getWindow().getDecorView(), ListView.class).performItemClick(null, 2, 2);
        Host.step();
        String[] labels = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.report_abuse_reason);
        assertEquals(labels[2], text(R.id.report_abuse_reason_text));

        // Storage permissions are granted before the gallery pick and the camera permission before
        // the camera shots.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Host.click(R.id.report_abuse_image_add_1);
        dialog().findViewById(R.id.photo_options_choose).performClick();
        Host.step();
        pickFromGallery("evidence.jpg");
        Host.step();
        // Filling the first slot reveals the second image cell.
        assertEquals(View.VISIBLE, report.findViewById(R.id.report_abuse_pic_2).getVisibility());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // One landscape shot (1600 by 1200) and one portrait shot (1200 by 1600), so
        // uploadedLandscape below must answer true for image2 and false for image3.
        snap(R.id.report_abuse_image_add_2, 1600, 1200);
        snap(R.id.report_abuse_image_add_3, 1200, 1600);

        Host.click(R.id.report_abuse_done);
        // A sent report closes the report screen back to the detail and shows the success toast.
        Host.awaitScreen(UserDetailActivity.class);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.report_success), ShadowToast.getTextOfLatestToast());
        synchronized (store) {
            assertEquals(1, store.reports.size());
            HashMap<String, String> sent = store.reports.get(0);
            assertEquals(me.uid, sent.get("uid"));
            assertEquals(carl.uid, sent.get("report_uid"));
            // The reason picked at index 2 is expected to arrive at the store as type 3.
            assertEquals("3", sent.get("type"));
            assertEquals("Fake profile", sent.get("content"));
            // One comma-separated photo entry per filled slot, three in all.
            assertEquals(3, sent.get("photo").split(",").length);
            // The gallery image is stored under the reporter's headimg folder; its first two bytes
            // must be the JPEG start-of-image marker.
            byte[] image = store.files.get(me.uid + "/headimg/" + sent.get("image1") + ".jpg");
            assertEquals((byte) 0xFF, image[0]);
            assertEquals((byte) 0xD8, image[1]);
            assertTrue("each camera photo", uploadedLandscape(me, "headimg", sent.get("image2")));
            assertFalse(uploadedLandscape(me, "headimg", sent.get("image3")));
        }
        // The picked gallery file itself must be left unchanged by the upload.
        assertPickedUntouched("evidence.jpg");

        // Blocking comes from the same menu after the report; both the store state and the toast
        // are awaited because they arrive after the click.
        menu(R.id.report_options_block);
        Host.await("block", () -> store.isBlocked(me.uid, carl.uid));
        Host.await("toast", () -> (carl.nickname + " has been blocked").equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The alert the detail shows instead of a profile; its OK goes back to Home. */
    private static void assertAlertGoesHome(String message, HomeActivity home) {
        // The latest alert dialog may have been created earlier, so the wait also requires it to
        // be showing.
        Host.await("alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.await("back home", () -> Host.top() == home);
    }

    @Test
    public void memberWhoBlockedMeOrIsGoneShowsWhyAndNoVisit() {
        Store.User me = member("Ivy", 2), dan = member("Dan", 1), gus = member("Gus", 1);
        // Dan has blocked me before sign-in, and Gus is removed from the store outright, so
        // neither profile can be shown.
        store.addLink(store.blocks, dan.uid, me.uid, null);
        synchronized (store) {
            store.users.remove(gus.uid);
        }
        HomeActivity home = signIn(me);
        openDetail(dan);
        assertAlertGoesHome(RuntimeEnvironment.getApplication().getString(R.string.blocked_by), home);
        synchronized (store) {
            // A member who blocked me gets no visit record from the open attempt.
            assertNull(store.link(store.visits, me.uid, dan.uid));
        }
        // Opened again from Home, where the first alert's OK left us.
        openDetail(gus);
        assertAlertGoesHome(RuntimeEnvironment.getApplication().getString(R.string.user_is_deleted), home);
    }
}
