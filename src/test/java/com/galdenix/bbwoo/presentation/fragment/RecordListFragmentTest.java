/*
 * Drives the record lists under the home screen's links tab end to end under Robolectric. Each
 * test seeds users and their actions through the real HTTP API, acting as those users, then signs
 * one member in, opens the tab and checks the resulting cards, tips, badges and screens. Every
 * server helper (as, token, avatar) funnels into call, which fails the test unless the reply's
 * code is 1. View lookups go through shown, which finds the visible RecordListFragment in the top
 * activity, and card, which polls that list until the named row is bound. The shared store from
 * AppTest is read back to check likes, blocks and badge counts.
 */
package com.galdenix.bbwoo.presentation.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galdenix.bbwoo.AppTest;
import com.galdenix.bbwoo.BBWooApp;
import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.notification.AppNotificationManager;
import com.galdenix.bbwoo.notification.GCMessageReceiver;
import com.galdenix.bbwoo.presentation.activity.ChatActivity;
import com.galdenix.bbwoo.presentation.activity.HomeActivity;
import com.galdenix.bbwoo.presentation.activity.UserDetailActivity;
import com.galdenix.bbwoo.presentation.activity.VipUpgradeActivity;
import com.galdenix.bbwoo.presentation.displayer.CenterCropRoundBitmapDisplayer;
import com.google.android.material.tabs.TabLayout;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import start.Host;
import standin.Store;

public class RecordListFragmentTest extends AppTest {
    /**
     * Positions of the tabs inside links_tabs, as passed to select and compared with
     * getSelectedTabPosition.
     */
    private static final int VISITORS = 0, LIKES = 1, FLIRTS = 2;

    @Test
    public void vipSeesVisitorsClearlyOpensDetailLikesThenChats() throws Exception {
        Store.User me = member("Ann", 2), bob = member("Bob", 1);
        store.setVip(me.uid, true);
        avatar(bob);
        // Bob visits Ann's profile through the API, which is what puts his card into her visitors
        // list.
        as(bob, "base/intro", "check_user_id", me.uid);
        HomeActivity home = signIn(me);
        openLinks(home);

        View card = card("Bob");
        Host.await("a clear avatar", () -> avatarOf(card) instanceof CenterCropRoundBitmapDisplayer.CenterCropRoundDrawable);
        // For a VIP the upgrade tip stays hidden, while the next test expects it shown for a
        // non-VIP.
        assertEquals(View.GONE, shown().getView().findViewById(R.id.track_list_no_vip_tip).getVisibility());
        card.performClick();
        assertEquals(bob.uid, Host.awaitScreen(UserDetailActivity.class).getIntent().getStringExtra("uid"));
        Host.back();
        Host.awaitScreen(HomeActivity.class);

        // The card is looked up again after returning, because the row view from before the detail
        // screen may have been rebound.
        ImageView action = card("Bob").findViewById(R.id.track_item_action);
        assertEquals(R.drawable.like_main, shadowOf(action.getDrawable()).getCreatedFromResId());
        action.performClick();
        Host.await("the like toast", () -> "You liked Bob".equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(store.link(store.likes, me.uid, bob.uid));
        // After a successful like the same action button switches to the chat icon, so the second
        // click opens the chat instead of liking again.
        assertEquals(R.drawable.chat_br, shadowOf(action.getDrawable()).getCreatedFromResId());
        action.performClick();
        Host.awaitScreen(ChatActivity.class);
    }

    @Test
    public void flirtsLikesOfMeAndMyLikesFillTheirLists() throws Exception {
        Store.User me = member("Cat", 2), cid = member("Cid", 1), dan = member("Dan", 1), eve = member("Eve", 2);
        store.setVip(me.uid, true);
        as(cid, "link/flirt", "to", me.uid);
        as(dan, "search/action", "option", "like", "uid", me.uid);
        as(me, "search/action", "option", "like", "uid", eve.uid);
        HomeActivity home = signIn(me);
        openLinks(home);

        select(linkTabs(), FLIRTS);
        card("Cid");
        select(linkTabs(), LIKES);
        card("Dan");
        // This switches a different tab row, connections_tabs, to index 1; the list it shows is
        // expected to hold Eve, whom Cat liked.
        select(Host.top().findViewById(R.id.connections_tabs), 1);
        ImageView action = card("Eve").findViewById(R.id.track_item_action);
        assertEquals(R.drawable.chat_br, shadowOf(action.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void nonVipSeesBlurredCountTipPagesAndIsSentToUpgrade() throws Exception {
        Store.User me = member("Fay", 2), gus = member("Gus", 1);
        // Twenty extra visitors plus Gus make 21, which is more than the first page of 20 holds,
        // so the count tip and paging can both be checked.
        for (int i = 1; i <= 20; i++) {
            as(member("Vis" + i, 1), "base/intro", "check_user_id", me.uid);
        }
        avatar(gus);
        as(gus, "base/intro", "check_user_id", me.uid);
        HomeActivity home = signIn(me);
        openLinks(home);

        View card = card("Gus");
        Host.await("a blurred avatar", () -> avatarOf(card) instanceof RoundedBitmapDisplayer.RoundedDrawable);
        TextView tip = shown().getView().findViewById(R.id.track_list_no_vip_tip);
        assertEquals("21 people viewed your profile. Upgrade to VIP to see who.", tip.getText().toString());
        // The count "21" spans characters 0 to 2, and exactly one bold span must cover it.
        StyleSpan[] bold = ((Spanned) tip.getText()).getSpans(0, 2, StyleSpan.class);
        assertEquals(1, bold.length);
        // The card, its action button and the upgrade button must each open VipUpgradeActivity for
        // a non-VIP, and each round trip returns home before the next tap.
        for (View tap : new View[]{card, card.findViewById(R.id.track_item_action),
                shown().getView().findViewById(R.id.track_list_no_vip_button)}) {
            tap.performClick();
            Host.awaitScreen(VipUpgradeActivity.class);
            Host.back();
            Host.awaitScreen(HomeActivity.class);
        }
        // Tapping the action as a non-VIP leads to the upgrade screen, so no like may be stored.
        assertNull(store.link(store.likes, me.uid, gus.uid));

        RecyclerView list = shown().getView().findViewById(R.id.record_list);
        assertEquals(20, list.getAdapter().getItemCount());
        // Scrolls far past the end so the list sits at its bottom before the pull asks for more.
        list.scrollBy(0, 100000);
        Host.step();
        pull((View) list.getParent(), false);
        // With 20 of the 21 visitors on the first page, Vis1 is expected to appear only once the
        // next page arrives.
        card("Vis1");
    }

    @Test
    public void linkDotFollowsTheCountsAndOpeningEachListResetsItsBadge() throws Exception {
        Store.User me = member("Gia", 2), hal = member("Hal", 1), ian = member("Ian", 1), jon = member("Jon", 1);
        as(hal, "base/intro", "check_user_id", me.uid);
        as(ian, "link/flirt", "to", me.uid);
        as(jon, "search/action", "option", "like", "uid", me.uid);
        HomeActivity home = signIn(me);
        Host.await("the links dot", () -> linkDot(home).getVisibility() == View.VISIBLE);

        openLinks(home);
        Host.await("visitors badge reset", () -> store.user(me.uid).badge.get("viewedme") == 0);
        // Opening visitors clears only that badge; the flirt and like-me counts still keep the dot
        // on.
        assertEquals(View.VISIBLE, linkDot(home).getVisibility());
        select(linkTabs(), LIKES);
        Host.await("liked-me badge reset", () -> store.user(me.uid).badge.get("likeme") == 0);
        select(linkTabs(), FLIRTS);
        Host.await("flirts badge reset", () -> store.user(me.uid).badge.get("flirt") == 0);
        // Only after all three lists have been opened are all badges zero, and then the dot
        // disappears.
        Host.await("no links dot", () -> linkDot(home).getVisibility() == View.GONE);
    }

    @Test
    public void notificationsOpenTheMatchingList() throws Exception {
        Store.User me = member("Kim", 2), lou = member("Lou", 1), max = member("Max", 1), ned = member("Ned", 1);
        store.setVip(me.uid, true);
        HomeActivity home = signIn(me);
        as(lou, "base/intro", "check_user_id", me.uid);
        push("viewedme", lou);
        Host.await("the links dot", () -> linkDot(home).getVisibility() == View.VISIBLE);
        // The notification's content intent must bring the app to foot tab 3 with the visitors
        // list showing.
        tapNotification();
        assertEquals(3, ((TabLayout) home.findViewById(R.id.home_foot_tabs)).getSelectedTabPosition());
        card("Lou");
        Host.await("no links dot", () -> linkDot(home).getVisibility() == View.GONE);

        as(max, "link/flirt", "to", me.uid);
        push("flirt", max);
        tapNotification();
        // A second notification reuses the running HomeActivity instead of stacking a new one, and
        // only switches the inner tab.
        assertEquals(home, Host.top());
        Host.await("the flirts tab", () -> linkTabs().getSelectedTabPosition() == FLIRTS);
        card("Max");

        as(ned, "search/action", "option", "like", "uid", me.uid);
        push("like", ned);
        tapNotification();
        Host.await("the likes tab", () -> linkTabs().getSelectedTabPosition() == LIKES);
        card("Ned");
    }

    @Test
    public void blockingAVisitorThenPagingInsertsTheNextPageAfterTheRest() throws Exception {
        Store.User me = member("Ora", 2);
        store.setVip(me.uid, true);
        // 22 visitors, so the first page of 20 includes Vst21, who visited last.
        Store.User[] visitors = new Store.User[22];
        for (int i = 0; i < visitors.length; i++) {
            visitors[i] = member("Vst" + i, 1);
            as(visitors[i], "base/intro", "check_user_id", me.uid);
        }
        HomeActivity home = signIn(me);
        openLinks(home);
        // Blocking from the detail screen has to remove the card from the list already loaded.
        card("Vst21").performClick();
        Host.awaitScreen(UserDetailActivity.class);
        Host.click(R.id.user_details_more);
        dialog().findViewById(R.id.report_options_block).performClick();
        Host.await("blocked", () -> store.isBlocked(me.uid, visitors[21].uid));
        Host.back();
        Host.awaitScreen(HomeActivity.class);

        RecyclerView list = shown().getView().findViewById(R.id.record_list);
        // Records the start position of every insertion the adapter reports while the next page
        // loads.
        List<Integer> inserted = new ArrayList<>();
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                inserted.add(start);
            }
        });
        list.scrollBy(0, 100000);
        Host.step();
        pull((View) list.getParent(), false);
        Host.await("next page", () -> !inserted.isEmpty());
        // 20 rows loaded minus the one blocked leaves 19, so the next page must be inserted at 19
        // and in a single batch.
        assertEquals(List.of(19), inserted);
    }

    @Test
    public void madeAgainHomeKeepsOneListPerLinksTab() {
        HomeActivity home = signIn(member("Pam", 2));
        openLinks(home);
        select(linkTabs(), LIKES);
        // The likes tab is opened first so that the recreated activity has to restore a
        // non-default inner tab.
        Host.await("the likes list", () -> shown() != null && shown().getArguments().getInt("type") == 6);

        home.recreate();
        Host.step();
        Host.step();
        assertOneShownPerFrame(((HomeActivity) Host.top()).getSupportFragmentManager());
        // Of the fragments in home_content, only one may be visible after recreation.
        assertEquals(1, ((HomeActivity) Host.top()).getSupportFragmentManager().getFragments().stream()
                .filter(page -> page.getId() == R.id.home_content && !page.isHidden()).count());
    }

    /**
     * Selects foot tab 3 and waits until the list fragment with type argument 4, the one the await
     * labels as visitors, is shown.
     */
    private static void openLinks(HomeActivity home) {
        select(home.findViewById(R.id.home_foot_tabs), 3);
        Host.await("the visitors list", () -> shown() != null && shown().getArguments().getInt("type") == 4);
    }

    private static TabLayout linkTabs() {
        return Host.top().findViewById(R.id.links_tabs);
    }

    /**
     * Clicks the tab's own view, as a user would, rather than calling select on the TabLayout,
     * then steps so the click's effects run.
     */
    private static void select(TabLayout tabs, int index) {
        tabs.getTabAt(index).view.performClick();
        Host.step();
    }

    /**
     * The links dot is the indicator inside the custom view of foot tab 3.
     */
    private static View linkDot(HomeActivity home) {
        TabLayout tabs = home.findViewById(R.id.home_foot_tabs);
        return tabs.getTabAt(3).getCustomView().findViewById(R.id.home_foot_tab_icon_indicator);
    }

    /** The record list the user sees now. */
    private static RecordListFragment shown() {
        return shown(((FragmentActivity) Host.top()).getSupportFragmentManager());
    }

    /**
     * Walks the fragment tree depth first and skips any fragment that isn't visible, so lists in
     * hidden tabs are never returned; gives null when no visible list exists.
     */
    private static RecordListFragment shown(FragmentManager manager) {
        for (Fragment f : manager.getFragments()) {
            if (!f.isVisible()) continue;
            if (f instanceof RecordListFragment) return (RecordListFragment) f;
            RecordListFragment inner = shown(f.getChildFragmentManager());
            if (inner != null) return inner;
        }
        return null;
    }

    /** Waits for the card of the named user in the shown list. */
    private static View card(String nickname) {
        // A one-element array lets the polling lambda hand the matched row back out.
        View[] found = new View[1];
        Host.await(nickname + "'s card", () -> {
            RecordListFragment list = shown();
            RecyclerView rv = list == null ? null : list.getView().findViewById(R.id.record_list);
            // Only rows currently bound as children are searched, so a user scrolled off screen
            // isn't found until it is bound again.
            for (int i = 0; rv != null && i < rv.getChildCount(); i++) {
                TextView info = rv.getChildAt(i).findViewById(R.id.track_item_profile_info);
                // A row matches when its profile text starts with the nickname; if several match,
                // the last one wins.
                if (info.getText().toString().startsWith(nickname)) found[0] = rv.getChildAt(i);
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * The drawable's class tells the states apart: CenterCropRoundDrawable for a clear avatar and
     * RoundedDrawable for a blurred one.
     */
    private static Object avatarOf(View card) {
        return ((ImageView) card.findViewById(R.id.track_item_avatar)).getDrawable();
    }

    /** GCM delivers the server's push about the sender to the app. */
    private static void push(String type, Store.User from) throws Exception {
        // The alert JSON carries body, uid and type, and is handed to the receiver as the "alert"
        // extra of the intent that starts it.
        JSONObject alert = new JSONObject().put("body", from.nickname + " " + type).put("uid", from.uid).put("type", type);
        Robolectric.buildService(GCMessageReceiver.class, new Intent().putExtra("alert", alert.toString()))
                .create().startCommand(0, 1);
    }

    private static void tapNotification() throws Exception {
        NotificationManager manager = (NotificationManager) BBWooApp.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted under NOTIFICATION_ID from the shadow manager and fires
        // its content intent, as a tap would.
        shadowOf(manager).getNotification(AppNotificationManager.NOTIFICATION_ID).contentIntent.send();
        Host.step();
    }

    /** Calls the API as the user's own app does, signed in with that user's token. */
    private static JSONObject as(Store.User u, String path, String... kv) throws Exception {
        // A fresh token is fetched on every call, so each action costs an extra sign-in request.
        return call(token(u), path, form(kv), null);
    }

    private static String token(Store.User u) throws Exception {
        // The sign-in request goes out without a token header, and its "token" field is returned.
        return call(null, "base/sign_in", form("email", u.email, "password", u.password), null).getString("token");
    }

    /** Uploads an avatar as the user's app does (base/upload_img type 1). */
    private static void avatar(Store.User u) throws Exception {
        // b is the multipart boundary that separates the type part from the photo part and,
        // followed by "--", closes the body.
        String b = "h13-part";
        ByteArrayOutputStream body = new ByteArrayOutputStream(), jpeg = new ByteArrayOutputStream();
        writeJpeg(jpeg);
        body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"type\"\r\n\r\n1\r\n--" + b
                + "\r\nContent-Disposition: form-data; name=\"photo_file\"; filename=\"a.jpg\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(jpeg.toByteArray());
        body.write(("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));
        call(token(u), "base/upload_img", body.toByteArray(), "multipart/form-data; boundary=" + b);
    }

    private static byte[] form(String... kv) throws Exception {
        StringBuilder s = new StringBuilder();
        // Expects alternating keys and values; only values are URL-encoded, so
        // ("option","like","uid","x y") yields "option=like&uid=x+y". An odd count throws
        // ArrayIndexOutOfBoundsException on the missing value.
        for (int i = 0; i < kv.length; i += 2) {
            s.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        }
        return s.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static JSONObject call(String token, String path, byte[] body, String type) throws Exception {
        // The request path is appended to the base URL taken from the bbwoo.api.url system
        // property.
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("bbwoo.api.url") + path).openConnection();
        c.setDoOutput(true);
        // A null type means a plain form post; avatar passes its own multipart type with the
        // boundary.
        c.setRequestProperty("Content-Type", type != null ? type : "application/x-www-form-urlencoded");
        if (token != null) c.setRequestProperty("X-TOKEN", token);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body);
        }
        JSONObject res = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        // The whole reply is used as the assertion message, so a failing call shows what the
        // server answered.
        assertEquals(res.toString(), 1, res.optInt("code"));
        return res;
    }
}
