/*
 * Tests the moment screens: the member's own list, posting with photos and a place, the feed with
 * its New and Followed tabs, a moment's comment screen, replies and likers. Moments and comments
 * are written straight into the store under its lock, and the screens are then driven through Host
 * while rows are read from whichever RecyclerView is on top. A geocoder shadow supplies two fixed
 * places, and the fixed screen size keeps row layout the same across runs. openFeed puts a new
 * MomentFragment over Home's current page, and rows reads texts from the tab whose list is
 * visible.
 */
package com.galdenix.bbwoo.presentation.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galdenix.bbwoo.AppTest;
import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.presentation.activity.CommentReplyActivity;
import com.galdenix.bbwoo.presentation.activity.HomeActivity;
import com.galdenix.bbwoo.presentation.activity.MomentCommentActivity;
import com.galdenix.bbwoo.presentation.activity.MomentLocationActivity;
import com.galdenix.bbwoo.presentation.activity.PhotoPagerActivity;
import com.galdenix.bbwoo.presentation.activity.PostMomentActivity;
import com.galdenix.bbwoo.presentation.activity.ReplyCommentActivity;
import com.galdenix.bbwoo.presentation.activity.ReportActivity;
import com.galdenix.bbwoo.presentation.activity.UserDetailActivity;
import com.galdenix.bbwoo.presentation.activity.UserMomentListActivity;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import start.Host;
import standin.Store;

/**
 * A fixed screen size and the geocoder shadow below for every test.
 */
@Config(qualifiers = "w360dp-h800dp", shadows = MomentListFragmentTest.Places.class)
public class MomentListFragmentTest extends AppTest {

    /** The device's geocoder: two places on the San Francisco waterfront. */
    @Implements(Geocoder.class)
    public static class Places {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            // Reverse lookup ignores the coordinates and returns both places, Ferry Building
            // first.
            return places("");
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            // Name search keeps the places whose feature name contains the query,
            // case-sensitively.
            return places(name);
        }

        private static List<Address> places(String name) {
            List<Address> list = new ArrayList<>();
            for (String feature : new String[]{"Ferry Building", "Pier 39"}) {
                Address a = new Address(Locale.ENGLISH);
                a.setCountryCode("US");
                a.setFeatureName(feature);
                a.setLocality("San Francisco");
                a.setAddressLine(0, feature + ", San Francisco, CA");
                if (feature.contains(name)) list.add(a);
            }
            return list;
        }
    }

    /** A moment the author posted earlier, liked by the given members. */
    private Store.Moment moment(Store.User by, String text, Store.User... likers) {
        // Built under the store lock; the time is now, so a moment added later counts as newer.
        synchronized (store) {
            Store.Moment m = new Store.Moment();
            m.id = store.newId();
            m.by = by.uid;
            m.text = text;
            m.time = System.currentTimeMillis();
            for (Store.User u : likers) m.likes.add(u.uid);
            store.moments.add(m);
            return m;
        }
    }

    private UserMomentListActivity openMyMoments(Store.User u) {
        // Signs in, switches to the account tab and opens "my moments" from it.
        openMe(signIn(u));
        Host.click(R.id.account_my_moments_frame);
        return Host.awaitScreen(UserMomentListActivity.class);
    }

    private static RecyclerView list() {
        return Host.top().findViewById(R.id.moment_list);
    }

    private static View row(int position) {
        RecyclerView list = list();
        // Scrolls first and steps so the holder at that position is bound; without this an
        // off-screen row has no holder and the lookup below fails.
        list.scrollToPosition(position);
        Host.step();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    @Test
    public void myMomentsPageInAndShowThreeLikers() {
        Store.User me = member("Mia", 2);
        Store.User[] fans = {member("Al", 1), member("Bo", 1), member("Cy", 1), member("Di", 2)};
        moment(me, "first", fans);
        // Twenty more moments make 21 in all, one more than a page holds.
        for (int i = 2; i <= 21; i++) moment(me, "moment " + i);

        UserMomentListActivity screen = openMyMoments(me);
        assertEquals(screen.getString(R.string.my_moments), ((TextView) screen.findViewById(R.id.toolbar_title)).getText().toString());
        Host.await("first page", () -> list().getAdapter().getItemCount() == 20);
        // Newest first, so the last one added heads the list.
        assertEquals("moment 21", text(row(0), R.id.moment_content));

        row(19);
        // Pulling at the bottom loads the next page; the true form pulls at the top and refreshes.
        pull(screen.findViewById(R.id.moment_layout), false);
        Host.await("second page", () -> list().getAdapter().getItemCount() == 21);
        View oldest = row(20);
        assertEquals("first", text(oldest, R.id.moment_content));
        assertEquals("4", text(oldest, R.id.moment_like_num));
        // Four likes are counted, but the liker grid shows only three.
        assertEquals(3, ((GridView) oldest.findViewById(R.id.moment_user_liker_grid)).getAdapter().getCount());

        moment(me, "latest");
        row(0);
        pull(screen.findViewById(R.id.moment_layout), true);
        // A refresh goes back to a single page of 20 with the newest moment on top.
        Host.await("refreshed", () -> list().getAdapter().getItemCount() == 20 && "latest".equals(text(row(0), R.id.moment_content)));
    }

    private static TextView shown(View view, String text) {
        // Depth-first search of the view tree for a TextView with exactly this text; returns null
        // when none exists.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return (TextView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = shown(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps a cell of the photo grid and, on the add tile, an option of the photo menu. */
    private static void tapPhoto(int index, int option) {
        // Steps first so the grid reflects the last photo added before a cell is tapped.
        Host.step();
        ((GridView) Host.top().findViewById(R.id.moment_create_image_grid)).getChildAt(index).performClick();
        Host.step();
        // Zero means the tapped cell opens no photo menu, as for a photo that is already there.
        if (option != 0) {
            dialog().findViewById(option).performClick();
            Host.step();
        }
    }

    @Test
    public void postMomentWithPhotosAndPlaceShowsInMyMoments() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // All permissions the post screen uses are granted up front.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A GPS fix on the waterfront; the geocoder returns Ferry Building first, so the place
        // reads as feature and locality, "Ferry Building, San Francisco".
        LocationManager gps = app.getSystemService(LocationManager.class);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.7955);
        fix.setLongitude(-122.3937);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(gps).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        Store.User me = member("Pam", 2);

        openMyMoments(me);
        Host.await("empty view", () -> shown(list(), app.getString(R.string.no_topic_here)) != null);
        Host.click(R.id.moment_create);
        PostMomentActivity post = Host.awaitScreen(PostMomentActivity.class);
        Host.await("place from the fix", () -> "Ferry Building, San Francisco".equals(
                ((TextView) post.findViewById(R.id.moment_create_location)).getText().toString()));
        // Sending an empty post keeps the screen open and shows the empty-content message.
        shadowOf(post).clickMenuItem(R.id.action_send);
        Host.step();
        assertEquals(post, Host.top());
        Host.await("empty post message", () -> shown(post.getWindow().getDecorView(), app.getString(R.string.content_or_image_empty)) != null);

        Host.type(R.id.moment_create_content, "Sunny pier");
        // Five photos from the gallery and a sixth from the camera; six cells then mean the add
        // tile is gone.
        for (int i = 0; i < 5; i++) {
            tapPhoto(i, R.id.photo_options_choose);
            pickFromGallery(i + ".jpg");
        }
        tapPhoto(5, R.id.photo_options_take);
        takeWithCamera();
        Host.step();
        GridView photos = post.findViewById(R.id.moment_create_image_grid);
        assertEquals("six photos and no add tile", 6, photos.getAdapter().getCount());
        // Opens the second photo in the pager, deletes it with confirmation and comes back, which
        // frees cell 5 for a new camera shot.
        tapPhoto(1, 0);
        Host.awaitScreen(PhotoPagerActivity.class);
        Host.click(R.id.image_browse_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Host.back();
        Host.awaitScreen(PostMomentActivity.class);
        tapPhoto(5, R.id.photo_options_take);
        takeWithCamera();
        Host.step();
        Set<Object> files = new HashSet<>();
        for (int i = 0; i < 6; i++) files.add(photos.getAdapter().getItem(i));
        // Six distinct grid items show the new shot did not reuse an existing entry.
        assertEquals("six photos of their own", 6, files.size());

        Host.click(R.id.moment_create_location_frame);
        MomentLocationActivity hidden = Host.awaitScreen(MomentLocationActivity.class);
        ((ListView) hidden.findViewById(R.id.moment_location_list)).performItemClick(null, 0, 0);
        shadowOf(hidden).clickMenuItem(R.id.action_done);
        Host.awaitScreen(PostMomentActivity.class);
        assertEquals("", ((TextView) post.findViewById(R.id.moment_create_location)).getText().toString());
        Host.click(R.id.moment_create_location_frame);
        MomentLocationActivity place = Host.awaitScreen(MomentLocationActivity.class);
        Host.type(R.id.moment_location_search, "Pier");
        ((TextView) place.findViewById(R.id.moment_location_search)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView places = place.findViewById(R.id.moment_location_list);
        Host.await("search result", () -> places.getCount() == 2);
        // The loading dialog is gone once results show.
        assertNull("loading dialog closed", dialog());
        places.performItemClick(null, 1, 1);
        shadowOf(place).clickMenuItem(R.id.action_done);
        Host.awaitScreen(PostMomentActivity.class);
        assertEquals("Pier 39, San Francisco", ((TextView) post.findViewById(R.id.moment_create_location)).getText().toString());

        shadowOf(post).clickMenuItem(R.id.action_send);
        Host.awaitScreen(UserMomentListActivity.class);
        Host.await("posted moment", () -> shown(list(), "Sunny pier") != null);
        assertEquals(6, ((GridView) row(0).findViewById(R.id.moment_image_grid)).getAdapter().getCount());
        // The stored moment carries the chosen place, six photo ids and the fix's longitude.
        Store.Moment m = store.moments.stream().filter(x -> x.by.equals(me.uid)).findFirst().get();
        assertEquals("Pier 39, San Francisco", m.location);
        assertEquals(6, m.photos.size());
        assertPickedUntouched("0.jpg");
        assertEquals(-122.3937, m.lx, 1e-6);
    }

    private MomentFragment openFeed(Store.User u) {
        HomeActivity home = signIn(u);
        MomentFragment feed = new MomentFragment();
        // Hides Home's current page and adds a new feed into home_content; the step commits the
        // transaction.
        home.getSupportFragmentManager().beginTransaction().hide(home.getActiveFragment()).add(R.id.home_content, feed).commit();
        Host.step();
        return feed;
    }

    /** The texts of the first rows of the feed's visible list. */
    private static List<String> rows(MomentFragment feed, int count) {
        List<String> texts = new ArrayList<>();
        for (androidx.fragment.app.Fragment f : feed.getChildFragmentManager().getFragments()) {
            // Only the visible tab's list counts; an unbound row yields null and an empty-view
            // row, which is a TextView, yields its own text.
            if (f.isHidden()) continue;
            RecyclerView list = f.getView().findViewById(R.id.moment_list);
            for (int i = 0; i < Math.min(count, list.getAdapter().getItemCount()); i++) {
                RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
                View row = holder == null ? null : holder.itemView;
                texts.add(row == null ? null : row instanceof TextView ? ((TextView) row).getText().toString() : text(row, R.id.moment_content));
            }
        }
        return texts;
    }

    private static TabLayout tabs(MomentFragment feed) {
        return feed.getView().findViewById(R.id.moment_toolbar_tabs);
    }

    /** Opens the New tab's type menu and picks the type at this position. */
    private static void pickType(MomentFragment feed, int position) {
        // Tapping the New tab's label opens a popup of types; the latest popup window is taken to
        // be that menu.
        tabs(feed).getTabAt(0).getCustomView().findViewById(R.id.moment_tab_label).performClick();
        ListView types = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.popmenu_moment_type_list);
        types.performItemClick(null, position, position);
    }

    @Test
    public void feedShowsNewByTypeAndFollowedAndLeadsToReplies() {
        Store.User me = member("Vic", 1), wendy = member("Wendy", 2), max = member("Max", 1);
        moment(wendy, "from Wendy");
        moment(max, "from Max");
        // Vic follows Max, and the moment badge makes the replies icon show its dot.
        store.addLink(store.follows, me.uid, max.uid, null);
        store.addBadge(me.uid, "moment");

        MomentFragment feed = openFeed(me);
        // Max's moment was added later, so it is listed first.
        Host.await("new moments", () -> rows(feed, 2).equals(List.of("from Max", "from Wendy")));
        TextView follow = ((RecyclerView) feed.getView().findViewById(R.id.moment_list)).findViewHolderForAdapterPosition(1)
                .itemView.findViewById(R.id.follow_button);
        // Taps follow on Wendy's row, then taps again to unfollow; each state is checked in the
        // store and on the button label.
        follow.performClick();
        Host.await("Wendy followed", () -> "Followed".equals(follow.getText().toString()));
        assertTrue(store.link(store.follows, me.uid, wendy.uid) != null);
        follow.performClick();
        Host.await("Wendy unfollowed", () -> store.link(store.follows, me.uid, wendy.uid) == null && "Follow".equals(follow.getText().toString()));
        ImageView replies = feed.getView().findViewById(R.id.moment_comment_msg_link);
        // The pending moment badge is shown through the comment_dot drawable.
        assertEquals(R.drawable.comment_dot, shadowOf(replies.getDrawable()).getCreatedFromResId());

        // Type position 2 relabels tab 0 "Women" and leaves only Wendy's moment.
        pickType(feed, 2);
        Host.await("women's moments", () -> rows(feed, 1).equals(List.of("from Wendy")));
        assertEquals("Women", text(tabs(feed).getTabAt(0).getCustomView(), R.id.moment_tab_label));

        // Tab 1 lists moments of followed members, which is only Max.
        tabs(feed).getTabAt(1).view.performClick();
        Host.await("followed moments", () -> rows(feed, 20).equals(List.of("from Max")));
        // Unfollowing Max in the store and then refreshing the visible list leaves only the
        // empty-view text.
        synchronized (store) {
            store.follows.remove(store.link(store.follows, me.uid, max.uid));
        }
        Fragment followed = feed.getChildFragmentManager().getFragments().stream().filter(f -> !f.isHidden()).findFirst().get();
        pull(followed.getView().findViewById(R.id.moment_layout), true);
        Host.await("no followed moments", () -> rows(feed, 20).equals(List.of(string(R.string.no_topic_here))));

        replies.performClick();
        Host.awaitScreen(CommentReplyActivity.class);
    }

    @Test
    public void feedViewMadeAgainKeepsOneListPerTabAndItsTypeMenuRelabelsTheTab() {
        Store.User me = member("Uma", 1), wendy = member("Wendy", 2);
        moment(wendy, "Wendy's view");
        MomentFragment feed = openFeed(me);
        Host.await("feed", () -> rows(feed, 1).equals(List.of("Wendy's view")));
        pickType(feed, 3);
        // A type and the Followed tab are chosen before the view is torn down.
        tabs(feed).getTabAt(1).view.performClick();
        Host.step();

        // The view goes and comes back with the same fragment and its lists, as the back stack does.
        FragmentManager home = feed.getParentFragmentManager();
        home.beginTransaction().detach(feed).commit();
        Host.step();
        home.beginTransaction().attach(feed).commit();
        Host.step();
        pickType(feed, 2);
        assertEquals("Women", text(tabs(feed).getTabAt(0).getCustomView(), R.id.moment_tab_label));
        Host.await("women's moments", () -> rows(feed, 1).equals(List.of("Wendy's view")));
        // After reattach there are still exactly two child fragments, one list per tab, and the
        // type menu still relabels tab 0.
        assertEquals(2, feed.getChildFragmentManager().getFragments().size());
    }

    @Test
    public void blockingAnAuthorRemovesTheirRowsFromTheFeed() {
        Store.User me = member("Ned", 1), ann = member("Ann", 2), bea = member("Bea", 2);
        moment(bea, "Bea");
        moment(ann, "Ann");

        MomentFragment feed = openFeed(me);
        Host.await("feed", () -> rows(feed, 2).equals(List.of("Ann", "Bea")));
        RecyclerView list = feed.getView().findViewById(R.id.moment_list);
        List<Integer> removed = new ArrayList<>();
        // Records the start position of every removal so the block below can be checked as a
        // single row removal.
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int start, int count) {
                removed.add(start);
            }
        });
        // Bea's moment is older, so it sits in row 1.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.moment_report_button).performClick();
        Host.step();
        ShadowDialog.getLatestDialog().findViewById(R.id.report_options_block).performClick();
        Host.await("block", () -> !removed.isEmpty());

        // Blocking removes exactly Bea's row at position 1.
        assertEquals(List.of(1), removed);
        Host.await("feed without Bea", () -> rows(feed, 1).equals(List.of("Ann")) && !rows(feed, 2).contains("Bea"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.block_user_success, "Bea"), ShadowToast.getTextOfLatestToast());
        assertTrue(store.isBlocked(me.uid, bea.uid));
    }

    private void comment(Store.Moment m, Store.User by, String text) {
        synchronized (store) {
            Store.Comment c = new Store.Comment();
            c.id = store.newId();
            c.momentId = m.id;
            c.by = by.uid;
            // An empty at marks a comment that replies to no one.
            c.at = "";
            c.content = text;
            c.time = System.currentTimeMillis();
            store.comments.add(c);
        }
    }

    private Store.Comment stored(String text) {
        synchronized (store) {
            // The first stored comment with exactly this content, or null once it has been
            // deleted.
            return store.comments.stream().filter(c -> c.content.equals(text)).findFirst().orElse(null);
        }
    }

    /** Opens the newest moment of the feed on the comment screen, as a tap on its text does. */
    private MomentCommentActivity openFirstOfFeed(Store.User u, String text) {
        MomentFragment feed = openFeed(u);
        Host.await("feed", () -> rows(feed, 1).equals(List.of(text)));
        RecyclerView list = feed.getView().findViewById(R.id.moment_list);
        // Tapping the newest row's text opens that moment on the comment screen.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.moment_content).performClick();
        return Host.awaitScreen(MomentCommentActivity.class);
    }

    private static View listRow(int listId, int position) {
        RecyclerView list = Host.top().findViewById(listId);
        // Waits for the row to be bound; comment and liker lists fill after the screen opens.
        Host.await("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void likeLikersFollowPhotoAuthorAndReportOnAMoment() {
        Store.User me = member("Lee", 1), wendy = member("Wendy", 2), max = member("Max", 1);
        // Max already likes the moment, so my like makes the count 2.
        Store.Moment m = moment(wendy, "Wendy's walk", max);
        m.photos.add("77");
        MomentCommentActivity screen = openFirstOfFeed(me, "Wendy's walk");
        assertEquals("Wendy", text(screen, R.id.toolbar_title));

        Host.click(R.id.moment_like_action);
        Host.await("liked", () -> "2".equals(text(screen, R.id.moment_like_num)));
        Host.await("like stored", () -> m.likes.contains(me.uid));

        Host.click(R.id.moment_comment_tab_likes);
        Host.await("likers", () -> ((RecyclerView) screen.findViewById(R.id.moment_liker_list)).getAdapter().getItemCount() == 2);
        // The liker in row 0 has no follow button; row 1 is Max, whose button is toggled below.
        assertEquals(View.GONE, listRow(R.id.moment_liker_list, 0).findViewById(R.id.moment_liker_follow_button).getVisibility());
        TextView follow = listRow(R.id.moment_liker_list, 1).findViewById(R.id.moment_liker_follow_button);
        follow.performClick();
        Host.await("followed", () -> store.link(store.follows, me.uid, max.uid) != null);
        Host.await("followed button", () -> screen.getString(R.string.followed).equals(follow.getText().toString()));
        follow.performClick();
        Host.await("unfollowed", () -> store.link(store.follows, me.uid, max.uid) == null);

        Host.click(R.id.moment_like_action);
        // The unlike shows in the count straight away, before the store catches up.
        assertEquals("1", text(screen, R.id.moment_like_num));
        Host.await("unlike stored", () -> !m.likes.contains(me.uid));
        // A second tap while the like plays is an unlike.
        View like = screen.findViewById(R.id.moment_like_action);
        // Like then unlike while the animation plays; once it has ended the count is back at 1.
        like.performClick();
        like.performClick();
        Host.await("like played", () -> screen.findViewById(R.id.moment_like_anim_frame).getVisibility() == View.GONE);
        assertEquals("1", text(screen, R.id.moment_like_num));

        ((GridView) screen.findViewById(R.id.moment_image_grid)).getChildAt(0).performClick();
        PhotoPagerActivity photo = Host.awaitScreen(PhotoPagerActivity.class);
        // The pager receives the moment's photo ids through its images extra.
        assertEquals(List.of("77"), photo.getIntent().getSerializableExtra("images"));
        Host.back();
        Host.click(R.id.moment_sender_avatar);
        // The author's avatar opens her detail with her uid as the extra.
        assertEquals(wendy.uid, Host.awaitScreen(UserDetailActivity.class).getIntent().getStringExtra("uid"));
        Host.back();
        Host.awaitScreen(MomentCommentActivity.class);
        shadowOf(screen).clickMenuItem(R.id.action_more_action);
        ShadowDialog.getLatestDialog().findViewById(R.id.report_options_report).performClick();
        assertEquals(wendy.uid, Host.awaitScreen(ReportActivity.class).getIntent().getStringExtra("uid"));
    }

    @Test
    public void photoBrowserWithoutImagesSaysSoAndCloses() {
        PhotoPagerActivity photo = Host.launch(PhotoPagerActivity.class, new Intent(RuntimeEnvironment.getApplication(), PhotoPagerActivity.class));
        assertTrue(photo.isFinishing());
        assertEquals("Album is empty.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void likersPageInTwenties() {
        Store.User me = member("Joy", 2), wendy = member("Wendy", 2);
        // Twenty-one likers, one more than a page of 20.
        Store.User[] fans = new Store.User[21];
        for (int i = 0; i < fans.length; i++) fans[i] = member("Fan" + i, 1);
        moment(wendy, "Wendy's run", fans);
        MomentCommentActivity screen = openFirstOfFeed(me, "Wendy's run");

        Host.click(R.id.moment_comment_tab_likes);
        RecyclerView likers = screen.findViewById(R.id.moment_liker_list);
        Host.await("first page", () -> likers.getAdapter().getItemCount() == 20);
        likers.scrollToPosition(19);
        Host.await("second page", () -> likers.getAdapter().getItemCount() == 21);
        likers.scrollToPosition(20);
        // Fan0, the first like added, is the 21st row, on the second page.
        assertEquals("Fan0", text(listRow(R.id.moment_liker_list, 20), R.id.moment_liker_item_nickname));
    }

    @Test
    public void commentReplyAndDeleteOwnCommentOnAMoment() {
        Store.User me = member("Kim", 2), wendy = member("Wendy", 2), max = member("Max", 1);
        Store.Moment m = moment(wendy, "Wendy's tea");
        comment(m, max, "hi");
        MomentCommentActivity screen = openFirstOfFeed(me, "Wendy's tea");
        RecyclerView comments = screen.findViewById(R.id.moment_comment_list);
        Host.await("comments", () -> comments.getAdapter().getItemCount() == 1);

        // A send with empty input must add nothing; the check at the end finds no empty comment.
        Host.click(R.id.message_send_button);
        Host.type(R.id.et_chat, "Lovely");
        Host.click(R.id.message_send_button);
        Host.await("comment", () -> comments.getAdapter().getItemCount() == 2);
        assertEquals(screen.getString(R.string.comments_num, 2), text(screen, R.id.moment_comment_tab_comments));
        assertEquals(me.uid, stored("Lovely").by);

        listRow(R.id.moment_comment_list, 1).findViewById(R.id.moment_comment_reply_link).performClick();
        Host.step();
        TextView input = screen.findViewById(R.id.et_chat);
        // The reply link prefills the input with the commenter's name, and the stored reply's at
        // is Max's uid.
        assertEquals("@Max: ", input.getText().toString());
        input.append("Thanks");
        Host.click(R.id.message_send_button);
        Host.await("reply", () -> comments.getAdapter().getItemCount() == 3);
        assertEquals(max.uid, stored("Thanks").at);
        Host.step();
        // The newest comment sits in row 0, so the reply is there and "Lovely" is in row 1.
        assertEquals("Max:", text(listRow(R.id.moment_comment_list, 0), R.id.moment_comment_reply_name));

        listRow(R.id.moment_comment_list, 1).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_options_delete).performClick();
        // Long-press and delete of my own comment drops it from both the store and the list, and
        // the count label goes from 3 to 2.
        Host.await("deleted", () -> stored("Lovely") == null && comments.getAdapter().getItemCount() == 2);
        assertEquals(screen.getString(R.string.comments_num, 2), text(screen, R.id.moment_comment_tab_comments));
        assertTrue("no empty comment", store.comments.stream().noneMatch(c -> c.content.isEmpty()));
    }

    @Test
    public void deleteOwnMomentFromItsCommentScreen() {
        Store.User me = member("Joy", 2);
        moment(me, "Joy's cat");
        openMyMoments(me);
        Host.await("my moment", () -> shown(list(), "Joy's cat") != null);
        shown(list(), "Joy's cat").performClick();
        MomentCommentActivity screen = Host.awaitScreen(MomentCommentActivity.class);
        shadowOf(screen).clickMenuItem(R.id.action_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Host.awaitScreen(UserMomentListActivity.class);
        // After the confirmed delete the list comes back with no rows.
        Host.await("row dropped", () -> list().getAdapter().getItemCount() == 0);
        assertTrue(store.moments.stream().noneMatch(x -> x.by.equals(me.uid)));
    }

    @Test
    public void repliesOpenTheMomentByIdAndAreAnsweredAndCleared() {
        Store.User me = member("Rae", 2), max = member("Max", 1);
        Store.Moment m = moment(me, "Rae's cake");
        comment(m, max, "Yum");
        // The moment badge is set before opening replies; opening them resets it to 0.
        store.addBadge(me.uid, "moment");
        signIn(me);
        CommentReplyActivity replies = Host.launch(CommentReplyActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CommentReplyActivity.class));
        RecyclerView list = replies.findViewById(R.id.comment_reply_list);
        Host.await("replies", () -> list.getAdapter().getItemCount() == 1);
        View reply = listRow(R.id.comment_reply_list, 0);
        assertEquals("Yum", text(reply, R.id.moment_comment_content));
        assertEquals("Rae's cake", text(reply, R.id.user_moment_content));
        Host.await("badge reset", () -> me.badge.get("moment") == 0);

        reply.findViewById(R.id.user_moment_info_frame).performClick();
        MomentCommentActivity moment = Host.awaitScreen(MomentCommentActivity.class);
        Host.await("details", () -> "Rae's cake".equals(text(moment, R.id.moment_content)));
        assertEquals("Rae", text(moment, R.id.toolbar_title));
        Host.back();
        Host.awaitScreen(CommentReplyActivity.class);

        // The first send has no text and must not leave the screen or store anything; the second
        // sends the typed reply to Max.
        reply.findViewById(R.id.reply_button).performClick();
        ReplyCommentActivity answer = Host.awaitScreen(ReplyCommentActivity.class);
        shadowOf(answer).clickMenuItem(R.id.action_send);
        Host.type(R.id.profile_edit_about_input, "Thank you");
        shadowOf(answer).clickMenuItem(R.id.action_send);
        Host.awaitScreen(CommentReplyActivity.class);
        assertEquals(max.uid, stored("Thank you").at);
        assertTrue("no empty reply", store.comments.stream().noneMatch(c -> c.content.isEmpty()));

        // Clearing empties the list and records a clear time for me in the store.
        shadowOf(replies).clickMenuItem(R.id.action_clear);
        Host.await("cleared", () -> list.getAdapter().getItemCount() == 0);
        assertTrue(me.msgCleared > 0);
    }

    @Test
    public void aMomentOpenedByIdCountsCommentsFromItsLoadedOnes() {
        Store.User me = member("Ona", 2), max = member("Max", 1);
        comment(moment(me, "Ona's kite"), max, "Wow");
        signIn(me);
        Host.launch(CommentReplyActivity.class, new Intent(RuntimeEnvironment.getApplication(), CommentReplyActivity.class));
        listRow(R.id.comment_reply_list, 0).findViewById(R.id.user_moment_info_frame).performClick();
        MomentCommentActivity screen = Host.awaitScreen(MomentCommentActivity.class);
        Host.await("details", () -> "Ona's kite".equals(text(screen, R.id.moment_content)));
        Host.type(R.id.et_chat, "Glad you like it");
        // The count label must cover the one comment loaded with the moment plus the new one,
        // giving 2.
        Host.click(R.id.message_send_button);
        Host.await("comment", () -> ((RecyclerView) screen.findViewById(R.id.moment_comment_list)).getAdapter().getItemCount() == 2);
        assertEquals(screen.getString(R.string.comments_num, 2), text(screen, R.id.moment_comment_tab_comments));
    }

    @Test
    public void myMomentsRecreatedShowOneList() {
        openMyMoments(member("Uma", 2));
        // After recreation the content container must still hold exactly one fragment.
        Host.recreate();
        assertEquals(1, fragments(Host.awaitScreen(UserMomentListActivity.class), R.id.user_moment_content));
    }
}
