/*
 * These tests cover the profile editor and what it stores. Each one signs a member in, opens the
 * editor from the account page and changes fields through the same dialogs, pickers and child
 * screens a user would. After saving or cancelling, they read the member's record from the shared
 * store under its lock and compare it with the screen. Small helpers do the repeated gestures:
 * wheel drags, list picks, place picks and the free-text sub-screen.
 */
package com.galdenix.bbwoo.presentation.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.galdenix.bbwoo.AppTest;
import com.galdenix.bbwoo.BBWooApp;
import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.data.LocNode;
import com.galdenix.bbwoo.im.OFConnection;
import com.galdenix.bbwoo.util.ProfileHelper;

import java.time.LocalDate;
import java.time.Period;

import org.feezu.liuli.timeselector.view.PickerView;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import start.Host;
import standin.Store;

/** uCrop's crop screen decodes, crops and writes real pixels: native graphics. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileEditActivityTest extends AppTest {
    /** The list fields of the edit screen and their API names. */
    private static final int[] LIST_FRAMES = {R.id.profile_edit_relationship_frame, R.id.profile_edit_ethnicity_frame,
            R.id.profile_edit_occupation_frame, R.id.profile_edit_education_frame, R.id.profile_edit_body_type_frame,
            R.id.profile_edit_eye_color_frame, R.id.profile_edit_hair_color_frame, R.id.profile_edit_smoking_frame,
            R.id.profile_edit_drinking_frame, R.id.profile_edit_religion_frame};
    /**
     * Parallel to LIST_FRAMES: the key at index i is where the store keeps the value picked in
     * frame i, so both arrays must keep the same order and length.
     */
    private static final String[] LIST_KEYS = {"relationship_status", "ethnicity", "occupation", "education",
            "body_type", "eye_color", "hair_color", "smoking", "drinking", "religion"};

    /**
     * Assumes the account page is on screen, because the edit link lives there, and returns once
     * the editor is the top screen.
     */
    private static ProfileEditActivity openEdit() {
        Host.click(R.id.account_top_edit_profile_link);
        return Host.awaitScreen(ProfileEditActivity.class);
    }

    /** Drags the wheel up by the given number of rows, as a finger does, and lets it settle. */
    private static void drag(PickerView wheel, int rows) {
        // Assumes five rows are visible, so one row is a fifth of the height; the floor of 1 keeps
        // the step above zero if the wheel has no height yet. For example, a 500 px wheel gives
        // 100 px rows, and dragging 2 rows moves the finger from y 250 to 50.
        float row = Math.max(1, wheel.getHeight() / 5f), y = wheel.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The move and the release share one y, so the finger stops before lifting. With 500 ms
        // between events, the wheel should see a slow drag rather than a fling, and land exactly
        // the given number of rows away.
        float[] ys = {y, y - rows * row, y - rows * row};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            MotionEvent e = MotionEvent.obtain(t, t + i * 500, actions[i], 10, ys[i], 0);
            wheel.onTouchEvent(e);
            e.recycle();
        }
        // The wheel settles on wall-clock time, so the helper waits at least half a second in real
        // time before reading its value.
        long end = System.currentTimeMillis() + 500;
        Host.await("wheel settles", () -> System.currentTimeMillis() > end);
    }

    /**
     * Opens the field's choice dialog and clicks the list row at the given index as both position
     * and id; the step afterwards lets the pick reach the editor's label.
     */
    private static void pickRow(int frame, int row) {
        Host.click(frame);
        first(dialog().getWindow().getDecorView(), ListView.class).performItemClick(null, row, row);
        Host.step();
    }

    /**
     * Matches by the LocNode name shown in the list, so every adapter item must be a LocNode; a
     * name with no match clicks nothing.
     */
    private static void pickPlace(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((LocNode) list.getAdapter().getItem(i)).name)) list.performItemClick(null, i, i);
        }
    }

    /**
     * Round trip through ProfileAboutEditActivity: the done menu item returns the typed text to
     * the editor, which must be on top again before the next step.
     */
    private static void editText(int frame, String text) {
        Host.click(frame);
        Host.awaitScreen(ProfileAboutEditActivity.class);
        Host.type(R.id.profile_edit_about_input, text);
        shadowOf(Host.top()).clickMenuItem(R.id.action_done);
        Host.awaitScreen(ProfileEditActivity.class);
    }

    /** On a dense screen uCrop loads the camera photo whole: its crop would be larger than an avatar but for the cap. */
    @Test
    @Config(qualifiers = "xxhdpi")
    public void editEveryFieldWithNewAvatarSavesAndShowsAfterRestart() throws Exception {
        Store.User me = member("Pat", 1);
        HomeActivity home = openMe(signIn(me));
        ProfileEditActivity edit = openEdit();

        // Camera permission is granted up front so the photo options go straight to the camera and
        // no permission request is shown.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Host.click(R.id.profile_edit_avatar_frame);
        dialog().findViewById(R.id.photo_options_take).performClick();
        takeWithCamera();
        crop();
        Host.step();

        Host.type(R.id.profile_edit_nickname, "Patty");
        Host.click(R.id.profile_edit_birthday_frame);
        // Dragging the year wheel two rows changes only the year; the month and day stay as
        // loaded, giving the date asserted below.
        drag((PickerView) dialog().findViewById(R.id.date_selector_year), 2);
        dialog().findViewById(R.id.tv_select).performClick();
        assertEquals("1992-05-20", text(R.id.profile_edit_birthday_text));

        pickRow(R.id.profile_edit_gender_frame, 1);
        Host.click(R.id.profile_edit_location_frame);
        View places = dialog().getWindow().getDecorView();
        pickPlace((ListView) places.findViewById(R.id.tv_country_list), "Canada");
        // Until a state of the new country is picked, no city of the old state is offered.
        assertEquals(0, ((ListView) places.findViewById(R.id.tv_city_list)).getAdapter().getCount());
        pickPlace((ListView) places.findViewById(R.id.tv_state_list), "Ontario");
        pickPlace((ListView) places.findViewById(R.id.tv_city_list), "Ottawa");
        places.findViewById(R.id.tv_select).performClick();
        assertEquals("Ottawa", text(R.id.profile_edit_location_text));

        Host.click(R.id.profile_edit_height_frame);
        View sizes = dialog().getWindow().getDecorView();
        // Height and weight are separate wheels on one dialog; each drag counts rows from that
        // wheel's current position.
        drag((PickerView) sizes.findViewById(R.id.height_pv), 20);
        drag((PickerView) sizes.findViewById(R.id.weight_pv), 100);
        sizes.findViewById(R.id.tv_select).performClick();
        int height = ProfileHelper.getHeightFromIndex(20);
        // The label is built from the same helpers the editor uses, so it checks the drag landed
        // on height index 20 with weight 160.
        assertEquals(ProfileHelper.getHeightWeightString(height, 160), text(R.id.profile_edit_height_text));

        // Row i % 3 cycles through rows 0, 1 and 2 so that neighbouring fields get different
        // values; religion at index 9 gets row 0.
        for (int i = 0; i < LIST_FRAMES.length; i++) {
            pickRow(LIST_FRAMES[i], i % 3);
        }
        editText(R.id.profile_edit_about_me_frame, "I like jazz");
        editText(R.id.profile_edit_about_my_match_frame, "Someone kind");

        Host.click(R.id.profile_edit_hobbies_frame);
        HobbySettingActivity hobbies = Host.awaitScreen(HobbySettingActivity.class);
        ViewGroup labels = hobbies.findViewById(R.id.profile_edit_hobbies_grid);
        labels.getChildAt(0).findViewById(R.id.wrap_labels_item_text).performClick();
        labels.getChildAt(2).findViewById(R.id.wrap_labels_item_text).performClick();
        shadowOf(hobbies).clickMenuItem(R.id.action_done);
        Host.awaitScreen(ProfileEditActivity.class);
        // Two picked labels must show as two values back on the editor.
        assertEquals(2, ((ViewGroup) edit.findViewById(R.id.profile_edit_hobbies_values)).getChildCount());

        shadowOf(edit).clickMenuItem(R.id.action_save);
        Host.await("home", () -> Host.top() == home);
        // The user's fields are read under the store's lock, the lock the test also holds when
        // reading its files map.
        synchronized (store) {
            assertEquals("Patty", me.nickname);
            assertEquals("1992-05-20", me.birthday);
            assertEquals(2, me.gender);
            // The country, state and city are stored as the ids of the picked places, joined here
            // so one assertion covers all three.
            assertEquals("2|4|10", me.country + "|" + me.state + "|" + me.city);
            assertEquals(height, (int) me.ints.get("height"));
            assertEquals(160, (int) me.ints.get("weight"));
            for (int i = 0; i < LIST_KEYS.length; i++) {
                // The stored value is the row index plus one, so row 0 becomes 1 and row 2 becomes
                // 3; this matches the body-type prompt in the Home test.
                assertEquals(LIST_KEYS[i], i % 3 + 1, (int) me.ints.get(LIST_KEYS[i]));
            }
            assertEquals("I like jazz", me.aboutMe);
            assertEquals("Someone kind", me.aboutMyMatch);
            // Labels 0 and 2 give 5, which equals 1 << 0 | 1 << 2, so hobbies are stored as one
            // bit per label.
            assertEquals(5, me.hobby);
            // The avatar file is stored under the member's uid and the new headimg name; its size
            // checks the cap that the test's own comment describes.
            assertCropped(store.files.get(me.uid + "/headimg/" + me.headimg + ".jpg"));
        }
        // The age is worked out from today's date, so the expected short profile stays right
        // whenever the test runs.
        int age = Period.between(LocalDate.of(1992, 5, 20), LocalDate.now()).getYears();
        String shortProfile = age + ", " + ProfileHelper.getSexualityText(2) + ", Ottawa,CA";
        assertEquals("Patty", text(R.id.account_top_nick));
        assertEquals(shortProfile, text(R.id.account_top_short_profile));

        // The IM connection is dropped before the relaunch, so the new session must sign in again
        // and reload the profile from what was saved.
        OFConnection.getInstance().getConnection().disconnect();
        Host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(BBWooApp.getContext(), SplashActivity.class.getName()));
        // A launcher start must end on a fresh Home instance rather than bringing back the old
        // one.
        Host.await("a new Home", () -> Host.top() instanceof HomeActivity && Host.top() != home);
        openMe((HomeActivity) Host.top());
        assertEquals("Patty", text(R.id.account_top_nick));
        assertEquals(shortProfile, text(R.id.account_top_short_profile));
        openEdit();
        assertEquals("1992-05-20", text(R.id.profile_edit_birthday_text));
        assertEquals("Ottawa", text(R.id.profile_edit_location_text));
        assertEquals("I like jazz", text(R.id.profile_edit_about_me));
        // Religion was picked at row 0, so the editor must show the text for stored value 1 after
        // the restart.
        assertEquals(ProfileHelper.getReligionText(1), text(R.id.profile_edit_religion_text));
    }

    @Test
    public void emptyNicknameIsRefusedWithOrWithoutNewAvatarAndUnsavedEditsAreDropped() throws Exception {
        Store.User me = member("Lou", 2);
        HomeActivity home = openMe(signIn(me));
        String shortProfile = text(R.id.account_top_short_profile);
        ProfileEditActivity edit = openEdit();
        // An empty nickname together with a changed gender sets up the refusal below; the gender
        // change must also be discarded later.
        Host.type(R.id.profile_edit_nickname, "");
        pickRow(R.id.profile_edit_gender_frame, 0);
        // The first pass saves with no new avatar and the second saves after a gallery pick and
        // crop, so the empty-nickname check must run on both save paths.
        for (int avatar = 0; avatar < 2; avatar++) {
            if (avatar == 1) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
                Host.click(R.id.profile_edit_avatar_frame);
                dialog().findViewById(R.id.photo_options_choose).performClick();
                pickFromGallery("me.jpg");
                crop();
            }
            // The step lets the alert appear; the editor must stay on top, so nothing was saved
            // and the screen was not closed.
            shadowOf(edit).clickMenuItem(R.id.action_save);
            Host.step();
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            assertSame(edit, Host.top());
            assertTrue(alert.isShowing());
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.nickname_empty), shadowOf(alert).getMessage().toString());
            alert.dismiss();
        }

        // The home button must ask before dropping unsaved edits; the positive button confirms
        // leaving.
        shadowOf(edit).clickMenuItem(android.R.id.home);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.modify_not_submit), shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.await("home", () -> Host.top() == home);
        assertEquals(shortProfile, text(R.id.account_top_short_profile));
        // The store must still hold the original nickname, gender and avatar, so neither the
        // refused saves nor leaving sent anything.
        synchronized (store) {
            assertEquals("Lou", me.nickname);
            assertEquals(2, me.gender);
            assertEquals("", me.headimg);
        }
    }

    @Test
    public void albumAddsFromGalleryAndCameraAndDeletes() throws Exception {
        Store.User me = member("Ada", 2);
        HomeActivity home = openMe(signIn(me));
        openEdit();
        Host.click(R.id.profile_edit_album_frame);
        ProfileAlbumActivity album = Host.awaitScreen(ProfileAlbumActivity.class);
        ViewGroup grid = album.findViewById(R.id.profile_album_grid);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // An empty album cell opens the photo options; a gallery pick is uploaded without a crop
        // screen.
        grid.getChildAt(0).performClick();
        dialog().findViewById(R.id.photo_options_choose).performClick();
        pickFromGallery("album.jpg");
        Host.await("first upload", () -> me.album.size() == 1);
        // The gallery photo is checked as uploaded unchanged.
        assertPickedUntouched("album.jpg");
        Host.await("cell 0 shows it", () -> grid.getChildAt(0).findViewById(R.id.removable_image_delete_icon).getVisibility() == View.VISIBLE);

        grid.getChildAt(1).performClick();
        dialog().findViewById(R.id.photo_options_take).performClick();
        takeWithCamera();
        Host.await("second upload", () -> me.album.size() == 2);
        String second = me.album.get(1);
        assertNotEquals(me.album.get(0), second);
        byte[] photo = store.files.get(me.uid + "/headimg/" + second + ".jpg");
        // A JPEG starts with the bytes FF D8, so byte 1 checks that the camera photo was stored as
        // a JPEG.
        assertEquals((byte) 0xD8, photo[1]);

        Host.await("cell 1 shows it", () -> grid.getChildAt(1).findViewById(R.id.removable_image_delete_icon).getVisibility() == View.VISIBLE);
        // Deleting cell 0 moves the remaining photo to index 0 in the store and clears cell 1 in
        // the grid.
        grid.getChildAt(0).findViewById(R.id.removable_image_delete_icon).performClick();
        Host.await("delete", () -> me.album.size() == 1);
        assertEquals(second, me.album.get(0));
        Host.await("cell 1 empty", () -> grid.getChildAt(1).findViewById(R.id.removable_image_delete_icon).getVisibility() != View.VISIBLE);

        Host.back();
        Host.awaitScreen(ProfileEditActivity.class);
        // The editor shows the album count as changed on the album screen, not as loaded when it
        // first opened.
        assertEquals("1 photo", text(R.id.profile_edit_album_count));
        Host.back();
        assertSame(home, Host.top());
    }
}
