/*
 * Drives the quick-match home screen end to end under Robolectric. Each test seeds members and
 * links in the Store, signs in, fakes the location permission and GPS fix, then presses, drags and
 * taps views. It checks both what the screen shows and which like, unlike, flirt or match links
 * reach the store. The helpers form three layers: device setup (placeDevice, allowLocation),
 * finders that wait for content (cards, top, grid, rows, row), and input simulators (touch, drag,
 * swipe, press, pull, tab, pickRow). Every simulator ends with Host.step so queued UI work has run
 * before the next check. member, signIn, store, onScreen, dialogWith and collect come from
 * AppTest.
 */
package com.galdenix.bbwoo.presentation.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galdenix.bbwoo.AppTest;
import com.galdenix.bbwoo.BBWooApp;
import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.data.LocNode;
import com.galdenix.bbwoo.location.AppLocationManager;
import com.galdenix.bbwoo.data.User;
import com.galdenix.bbwoo.presentation.activity.ChatActivity;
import com.galdenix.bbwoo.presentation.activity.HomeActivity;
import com.galdenix.bbwoo.presentation.activity.MatcherListActivity;
import com.galdenix.bbwoo.presentation.activity.ParamSelectorActivity;
import com.galdenix.bbwoo.presentation.activity.UserDetailActivity;
import com.galdenix.bbwoo.presentation.activity.VipUpgradeActivity;
import com.galdenix.bbwoo.presentation.ui.card.CardQueueView;
import com.galdenix.bbwoo.util.CommonLib;
import com.galdenix.bbwoo.util.TimeUtil;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import start.Host;
import standin.Store;

public class QuickMatchFragmentTest extends AppTest {

    /** A member at lon/lat (the test's own spot, so other tests' members sort after). */
    private Store.User near(String nick, double lon) {
        Store.User u = member(nick, 2);
        u.lx = lon;
        // Latitude 50.0 is the same one placeDevice uses, so members differ from the device only
        // by longitude.
        u.ly = 50.0;
        return u;
    }

    /** Puts the device at lon (or nowhere for null) and answers the location prompt with "allow". */
    private static void allowLocation(HomeActivity home, Double lon) {
        // A null longitude leaves no last-known fix, so the app is granted the permission but
        // finds no location; the no-location test relies on this.
        if (lon != null) placeDevice(lon);
        // Precondition: the home screen must already have asked for a permission, otherwise asked
        // is null and the next line fails.
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        shadowOf(home.getApplication()).grantPermissions(asked.requestedPermissions);
        // A fresh int array is all zeros, which equals PackageManager.PERMISSION_GRANTED, so every
        // requested permission is reported as granted.
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        Host.step();
    }

    private static void placeDevice(double lon) {
        // Enabling GPS and setting its last-known location is all the shadow needs for the app to
        // read a fix without any real provider.
        ShadowLocationManager lm = shadowOf((LocationManager) BBWooApp.getContext().getSystemService(Context.LOCATION_SERVICE));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLongitude(lon);
        l.setLatitude(50.0);
        // The fix is stamped with the current wall-clock time.
        l.setTime(System.currentTimeMillis());
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
    }

    private static CardQueueView cards() {
        return Host.top().findViewById(R.id.quick_match_card_view);
    }

    private static String top() {
        // Waits until the card queue has a top card, then returns the member id that card shows;
        // tests compare it with Store uids.
        Host.await("a card", () -> cards().getTopCard() != null);
        return cards().getTopCard().getContent().getId();
    }

    private static void touch(View v, int action, int x) {
        long t = SystemClock.uptimeMillis();
        // Every touch sits at y = 10 with no meta state; only x and the action vary.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 10, 0));
    }

    private static void press(int button) {
        // Only an ACTION_UP is sent; the tests rely on the match buttons acting on the release
        // alone.
        touch(Host.top().findViewById(button), MotionEvent.ACTION_UP, 1);
        Host.step();
    }

    private static void swipe(int dx) {
        // Horizontal drag of the top card; the tests use a positive dx to like (swipe(400)) and a
        // negative one to pass (swipe(-400)).
        drag(cards().getTopCard(), 10, 10, 10 + dx, 10);
    }

    private void awaitLink(List<Store.Link> links, String from, String to) {
        // The like or unlike reaches the store after a delay, so the test waits for the from/to
        // link instead of reading it at once.
        Host.await("link " + from + " -> " + to, () -> store.link(links, from, to) != null);
    }

    private static String chatPeer() {
        // The chat screen carries its peer as a serialized User in the "user" extra, so the id is
        // read from that.
        return ((User) Host.awaitScreen(ChatActivity.class).getIntent().getSerializableExtra("user")).getId();
    }

    private static void drag(View v, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        // Down, a midpoint move, a final move and up, spaced 50 ms apart, so the view sees a
        // gesture that travels over time rather than a jump.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x1, y1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x1, y1, 0));
        Host.step();
    }

    /** Pulls the shown list down (refresh) or, scrolled to its end, up (load more). */
    private static void pull(boolean down) {
        RecyclerView grid = onScreen(R.id.quick_search_list);
        if (!down) {
            // Load-more only applies at the end of the list, so the last item is scrolled into
            // view first and then laid out by the step.
            grid.scrollToPosition(grid.getAdapter().getItemCount() - 1);
            Host.step();
        }
        // The pull gesture goes to the grid's parent, the view that wraps the list, not to the
        // RecyclerView itself.
        pull((View) grid.getParent(), down);
    }

    private static void tab(int tabsId, int index) {
        TabLayout tabs = onScreen(tabsId);
        tabs.getTabAt(index).view.performClick();
        Host.step();
    }

    private static RecyclerView grid(int minItems) {
        // Also waits for a minimum item count. For example, grid(22) after a load-more blocks
        // until the second page has been appended.
        Host.await("grid", () -> onScreen(R.id.quick_search_list) != null
                && ((RecyclerView) onScreen(R.id.quick_search_list)).getAdapter().getItemCount() >= minItems);
        return onScreen(R.id.quick_search_list);
    }

    /** The profile lines ("nick, age") the grid shows. */
    private static List<String> rows(RecyclerView grid) {
        List<View> found = new ArrayList<>();
        // Gathers every profile-info TextView bound inside the grid, so only rows that are laid
        // out are counted.
        collect(grid, R.id.quick_search_result_profile_info, found);
        List<String> rows = new ArrayList<>();
        for (View v : found) rows.add(((TextView) v).getText().toString());
        return rows;
    }

    private static boolean has(List<String> rows, String nick) {
        // Matches on "nick, " so that has(rows, "Gil1") is not satisfied by a row reading "Gil10,
        // …".
        return rows.stream().anyMatch(row -> row.startsWith(nick + ", "));
    }

    private static void pickRow(int listId, String name) {
        Host.await("row " + name, () -> row(onScreen(listId), name) >= 0);
        ListView list = onScreen(listId);
        int i = row(list, name);
        // The click passes the row's adapter view and uses the position as the id, as a real tap
        // on that row would.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        Host.step();
    }

    private static int row(ListView list, String name) {
        // A null list yields -1 instead of throwing, so the await in pickRow keeps retrying until
        // the list is on screen.
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Place pickers hold LocNode items matched by name; other lists hold plain items
            // compared directly by equals.
            if (name.equals(item instanceof LocNode ? ((LocNode) item).name : item)) return i;
        }
        return -1;
    }

    private static void upgradeOpensAndBack() {
        // Asserts that the upgrade screen opened, then backs out and waits for Home so the next
        // step runs on the home screen.
        Host.awaitScreen(VipUpgradeActivity.class);
        Host.back();
        Host.awaitScreen(HomeActivity.class);
    }

    @Test
    public void galleryGridRefreshAndLoadMoreAsVipAllows() {
        Store.User me = member("Ola", 1);
        // 22 extra members fill more than the first page, so refresh and load-more both have
        // something to show.
        for (int i = 0; i < 22; i++) member("Gil" + i, 2);
        Store.User vera = member("Vera", 2);
        vera.verifyStatus = 4;
        signIn(me);
        tab(R.id.quickmatch_toolbar_tabs, 0);
        // The first page shows at least 20 rows and includes Vera.
        assertTrue(has(rows(grid(20)), "Vera"));

        member("Hal", 2);
        pull(true);
        // Hal was created after the first load; after the refresh he is the first row.
        Host.await("Hal on top", () -> rows(grid(20)).get(0).startsWith("Hal, "));

        pull(false);
        RecyclerView grid = grid(22);
        // Position 20, straight after the first 20 rows, holds the upgrade banner rather than a
        // member row.
        assertEquals(R.layout.l_banner_message, grid.getAdapter().getItemViewType(20));
        // The holder for position 20 only exists once it is bound, so the grid is scrolled there
        // and laid out before it is clicked.
        grid.scrollToPosition(20);
        Host.step();
        grid.findViewHolderForAdapterPosition(20).itemView.performClick();
        upgradeOpensAndBack();

        tab(R.id.quick_search_tabs, 1);
        Host.await("verified only", () -> has(rows(grid(1)), "Vera"));
        List<View> verified = new ArrayList<>();
        collect(grid(1), R.id.quick_search_result_verify, verified);
        // Each row in the second tab carries a verify mark: as many marks as rows.
        assertEquals(rows(grid(1)).size(), verified.size());
        pull(false);
        // Loading more on that tab shows an upgrade button, and clicking it opens the upgrade
        // screen.
        onScreen(R.id.result_vip_upgrade_btn).performClick();
        upgradeOpensAndBack();
    }

    @Test
    public void filterAgeAndGenderForAllWhileVipPartsOpenUpgrade() {
        Store.User me = member("Pia", 2);
        Store.User old = member("Ada", 2);
        old.birthday = "1960-01-10";
        member("Abe", 1).birthday = "1960-01-10";
        signIn(me);

        Host.click(R.id.quickmatch_toolbar_filter);
        View distance = dialogWith(R.id.search_filter_distance_seekbar).findViewById(R.id.search_filter_distance_seekbar);
        // Any drag on the distance seekbar opens the upgrade screen for this member instead of
        // changing the distance.
        drag(distance, 10, 5, 60, 5);
        upgradeOpensAndBack();
        dialogWith(R.id.search_filter_close).findViewById(R.id.search_filter_close).performClick();

        tab(R.id.quickmatch_toolbar_tabs, 0);
        grid(1);
        Host.click(R.id.quickmatch_toolbar_filter);
        Dialog menu = dialogWith(R.id.search_filter_age_seekbar);
        View ages = menu.findViewById(R.id.search_filter_age_seekbar);
        // r is the 10 dp inset on each end of the seekbar; span is the usable track between them.
        // The ages run 18 to 99, which is 81 steps, so the thumb is dragged (50 - 18) / 81 of the
        // span, about 40 %, giving a lower bound in the fifties.
        float r = CommonLib.dip2px(Host.top(), 10), span = ages.getWidth() - 2 * r;
        drag(ages, r, r, r + span * (50 - 18) / 81f, r);
        // Only the lower thumb moves; the upper bound stays at 99.
        assertTrue(((TextView) menu.findViewById(R.id.search_filter_age_range_text)).getText().toString().matches("5\\d-99"));
        menu.findViewById(R.id.search_filter_gender_female).performClick();
        menu.findViewById(R.id.search_filter_done_button).performClick();
        // Both older members pass the age bound; only Ada also passes the gender choice.
        Host.await("only Ada", () -> rows(grid(1)).size() == 1 && has(rows(grid(1)), "Ada"));

        Host.click(R.id.quickmatch_toolbar_filter);
        menu = dialogWith(R.id.search_filter_gender_female);
        // On reopen the chosen gender is drawn with white text, showing the choice was kept.
        assertEquals(Color.WHITE, ((TextView) menu.findViewById(R.id.search_filter_gender_female)).getCurrentTextColor());
        menu.findViewById(R.id.search_filter_body_type).performClick();
        Host.awaitScreen(ParamSelectorActivity.class);
        pickRow(R.id.param_selector_list, "Athletic");
        // Picking a body type leads to the upgrade screen for this member.
        upgradeOpensAndBack();
    }

    @Test
    public void likeIconOpensMatchesAndResetsTheirBadge() {
        Store.User me = member("Uma", 2);
        Store.User max = member("Max", 1);
        store.addLink(store.matches, max.uid, me.uid, "2024-01-01 10:00:00");
        // One unseen match in the badge is what makes the like dot appear on the toolbar.
        me.badge.put("match", 1);
        signIn(me);
        Host.await("like dot", () -> onScreen(R.id.quickmatch_toolbar_like_new) != null);

        Host.click(R.id.quickmatch_toolbar_like);
        Host.awaitScreen(MatcherListActivity.class);
        Host.await("Max listed", () -> onScreen(R.id.track_item_profile_info) != null
                && ((TextView) onScreen(R.id.track_item_profile_info)).getText().toString().startsWith("Max"));
        // Opening the matches list sets the member's "match" badge in the store back to 0; get
        // returns an Integer that is unboxed for the comparison.
        Host.await("badge reset", () -> me.badge.get("match") == 0);
        Host.recreate();
        // After recreation the history frame holds exactly one fragment, not a second copy added
        // on restore.
        assertEquals(1, fragments(Host.awaitScreen(MatcherListActivity.class), R.id.history_frame));
        Host.click(R.id.history_close);
        Host.awaitScreen(HomeActivity.class);
        // Once the badge is reset, returning Home removes the like dot.
        Host.await("no like dot", () -> onScreen(R.id.quickmatch_toolbar_like_new) == null);
    }

    @Test
    public void vipFilterNearbyByLocationBodyTypeVerifiedAndDistanceThenReset() {
        Store.User me = member("Rex", 1);
        // VIP status unlocks the location, body type, verified and distance filters used below.
        store.setVip(me.uid, true);
        Store.User fit = near("Fit", 20.0), la = near("Lia", 20.0), soft = near("Sal", 20.0), plain = near("Una", 20.0),
                far = near("Dee", 21.0);
        for (Store.User u : new Store.User[]{fit, la, soft, plain, far}) {
            u.verifyStatus = 4;
            u.ints.put("body_type", 2);
        }
        // Lia differs from Fit only in city; Sal differs in body type; Una differs in verify
        // status; Dee differs by being one degree further east. All of them are filtered out
        // below.
        la.city = "1";
        soft.ints.put("body_type", 4);
        plain.verifyStatus = 1;
        allowLocation(signIn(me), 20.0);
        top();

        Host.click(R.id.quickmatch_toolbar_filter);
        Dialog menu = dialogWith(R.id.search_filter_location);
        // The VIP upsell row in the filter dialog is hidden for a VIP.
        assertEquals(View.GONE, menu.findViewById(R.id.search_filter_vip).getVisibility());
        menu.findViewById(R.id.search_filter_location).performClick();
        pickRow(R.id.fragment_location_list, "United States");
        pickRow(R.id.fragment_location_list, "California");
        pickRow(R.id.fragment_location_list, "San Francisco");
        Host.awaitScreen(HomeActivity.class);
        // The location text lists city, state and country in that order.
        assertEquals("San Francisco - California - United States",
                ((TextView) menu.findViewById(R.id.search_filter_location_text)).getText().toString());

        menu.findViewById(R.id.search_filter_body_type).performClick();
        pickRow(R.id.param_selector_list, "Athletic");
        Host.awaitScreen(HomeActivity.class);
        assertEquals("Athletic", ((TextView) menu.findViewById(R.id.search_filter_body_type_text)).getText().toString());
        menu.findViewById(R.id.search_filter_verify_switch).performClick();
        View distance = menu.findViewById(R.id.search_filter_distance_seekbar);
        // A drag that starts and ends at the middle moves the thumb to the midpoint, which shows a
        // two-digit distance from 10 to 99 km.
        drag(distance, distance.getWidth() / 2f, 5, distance.getWidth() / 2f, 5);
        assertTrue(((TextView) menu.findViewById(R.id.search_filter_distance_text)).getText().toString().matches("[1-9]\\d\\(km\\)"));
        menu.findViewById(R.id.search_filter_done_button).performClick();

        // With every filter applied, Fit is the only card.
        Host.await("only Fit", () -> fit.uid.equals(top()));
        press(R.id.quick_match_pass);
        // Passing on the only match leaves the empty card, which offers its own filter button.
        Host.await("empty card", () -> onScreen(R.id.card_filter_button) != null);
        Host.click(R.id.card_filter_button);
        menu = dialogWith(R.id.search_filter_reset_button);
        menu.findViewById(R.id.search_filter_reset_button).performClick();
        assertEquals("", ((TextView) menu.findViewById(R.id.search_filter_location_text)).getText().toString());
        // Reset clears the location and returns the distance to its unlimited "100+(km)" label.
        assertEquals("100+(km)", ((TextView) menu.findViewById(R.id.search_filter_distance_text)).getText().toString());
        menu.findViewById(R.id.search_filter_done_button).performClick();
        // With no filters the queue holds other members again, so the top card is no longer Fit.
        Host.await("all again", () -> top() != null && !fit.uid.equals(top()));
    }

    @Test
    public void placePickerRowsOfAChoiceCountTheLeadingAllRow() {
        AppLocationManager places = BBWooApp.getLocationManager();
        List<LocNode> countries = places.getAllCountries(true);
        // Each index lookup is used directly on the list built with the same true flag. The
        // returned position therefore already accounts for any leading row that flag adds.
        assertEquals("United States", countries.get(places.getCountryIndex("1", true)).name);
        List<LocNode> states = places.getAllStateOrCities("1", "state", true);
        assertEquals("California", states.get(places.getStateOrCityIndex("1", "state", "1", true)).name);
        List<LocNode> cities = places.getAllStateOrCities("1", "city", true);
        assertEquals("San Francisco", cities.get(places.getStateOrCityIndex("1", "city", "2", true)).name);
    }

    @Test
    public void nearbyCardsLikePassDetailSayHiAndRefill() {
        Store.User me = member("Tom", 1);
        for (String nick : new String[]{"Ann", "Bea", "Cat", "Dot", "Eve"}) near(nick, 11.0);
        HomeActivity home = signIn(me);
        allowLocation(home, 11.0);
        String first = top();
        // Signing in with a fix writes the device longitude to the member's stored location.
        assertEquals(11.0, me.lx, 0.001);
        Store.User fay = near("Fay", 11.0);

        press(R.id.quick_match_like);
        awaitLink(store.likes, me.uid, first);
        String second = top();
        press(R.id.quick_match_pass);
        awaitLink(store.unlikes, me.uid, second);
        String third = top();
        View card = cards().getTopCard();
        // A drag built by hand, so the test can check the screen while the finger is still down at
        // x = 200.
        touch(card, MotionEvent.ACTION_DOWN, 10);
        touch(card, MotionEvent.ACTION_MOVE, 200);
        Host.step();
        // While dragged, the like icon grows in the middle.
        View icon = Host.top().findViewById(R.id.match_action_icon);
        // The action icon's centre matches its parent's centre within 1 px.
        assertEquals(((View) icon.getParent()).getWidth() / 2f, icon.getLeft() + icon.getWidth() / 2f, 1);
        // Releasing at x = 410, 400 px to the right of the start, counts as a like.
        touch(card, MotionEvent.ACTION_UP, 410);
        awaitLink(store.likes, me.uid, third);
        String fourth = top();
        swipe(-400);
        awaitLink(store.unlikes, me.uid, fourth);

        String fifth = top();
        card = cards().getTopCard();
        touch(card, MotionEvent.ACTION_DOWN, 10);
        // Down and up at the same point form a tap, which opens the profile screen for the top
        // card's uid.
        touch(card, MotionEvent.ACTION_UP, 10);
        assertEquals(fifth, Host.awaitScreen(UserDetailActivity.class).getIntent().getStringExtra("uid"));
        Host.back();
        Host.awaitScreen(HomeActivity.class);
        cards().getTopCard().getSayHiButton().performClick();
        assertEquals(fifth, chatPeer());
        Host.back();
        Host.awaitScreen(HomeActivity.class);

        // Fay came after the first load: the more-search put her card after all others found then.
        for (int i = 0; !fay.uid.equals(top()) && i < 50; i++) press(R.id.quick_match_pass);
        assertEquals(fay.uid, top());
    }

    @Test
    public void mutualLikeShowsMatchDialogToFlirtOrMessage() {
        Store.User me = member("Ted", 1);
        Store.User amy = near("Amy", 12.0), bel = near("Bel", 12.0);
        // Both members already like the signed-in user, so liking either one completes a match and
        // brings up the match dialog.
        store.addLink(store.likes, amy.uid, me.uid, null);
        store.addLink(store.likes, bel.uid, me.uid, null);
        allowLocation(signIn(me), 12.0);

        String first = top();
        press(R.id.quick_match_like);
        dialogWith(R.id.match_success_flirt).findViewById(R.id.match_success_flirt).performClick();
        awaitLink(store.flirts, me.uid, first);
        // The toast names the flirted member by nickname, read from the store.
        Host.await("flirt toast", () -> ("You flirted with " + store.user(first).nickname).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(store.isMatch(me.uid, first));

        String second = top();
        // A right swipe leads to the same match dialog as the like button.
        swipe(400);
        dialogWith(R.id.match_success_send_message).findViewById(R.id.match_success_send_message).performClick();
        assertEquals(second, chatPeer());
        assertTrue(store.isMatch(me.uid, second));
    }

    @Test
    public void noLocationShowsItsErrorAndNetworkErrorCardRefreshes() {
        Store.User me = member("Max", 1);
        near("Kim", 13.0);
        HomeActivity home = signIn(me);
        allowLocation(home, null);
        Host.await("location error", () -> {
            TextView reason = Host.top().findViewById(R.id.match_play_no_result_reason);
            // The error only counts once it is visible and shows the need-location string.
            return reason != null && reason.isShown() && reason.getText().toString().equals(home.getString(R.string.need_your_location));
        });

        placeDevice(13.0);
        ConnectivityManager cm = (ConnectivityManager) BBWooApp.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network the app counts as offline, so trying again yields the
        // network-error card and no member card.
        shadowOf(cm).setActiveNetworkInfo(null);
        Host.click(R.id.quick_match_try_again);
        Host.await("net error card", () -> Host.top().findViewById(R.id.card_refresh_button) != null);
        assertNull(cards().getTopCard());

        // The network is restored and the refresh button reloads. The top card appears, and the
        // stored longitude now matches the fix placed earlier.
        shadowOf(cm).setActiveNetworkInfo(online);
        Host.click(R.id.card_refresh_button);
        top();
        assertEquals(13.0, me.lx, 0.001);
    }

    /** The nearby children of every quick-match screen Home holds. */
    private static List<QuickMatchTapitFragment> nearbyChildren() {
        List<QuickMatchTapitFragment> found = new ArrayList<>();
        // Walks each QuickMatchFragment Home holds and collects its nearby children from the child
        // fragment manager.
        for (Fragment main : ((HomeActivity) Host.top()).getSupportFragmentManager().getFragments()) {
            if (!(main instanceof QuickMatchFragment)) continue;
            for (Fragment child : main.getChildFragmentManager().getFragments()) {
                if (child instanceof QuickMatchTapitFragment) found.add((QuickMatchTapitFragment) child);
            }
        }
        return found;
    }

    @Test
    public void madeAgainHomeKeepsOneNearbyChildShowingItsCards() {
        Store.User me = member("Rex", 1);
        Store.User una = near("Una", 16.0);
        HomeActivity home = signIn(me);
        allowLocation(home, 16.0);
        assertEquals(una.uid, top());
        tab(R.id.quickmatch_toolbar_tabs, 0);
        grid(1);

        home.recreate();
        Host.step();
        // allMatch is true on an empty stream, so this wait also passes at once if no nearby child
        // is found.
        Host.await("cards in each nearby child", () -> nearbyChildren().stream().allMatch(f -> {
            CardQueueView cards = f.getView().findViewById(R.id.quick_match_card_view);
            return cards.getTopCard() != null && una.uid.equals(cards.getTopCard().getContent().getId());
        }));
        assertOneShownPerFrame(((HomeActivity) Host.top()).getSupportFragmentManager());
    }

    @Test
    public void searchAnsweredAfterItsScreenIsGoneIsDropped() {
        Store.User me = member("Sal", 1);
        Store.User tia = near("Tia", 17.0);
        HomeActivity home = signIn(me);
        // The grant and the recreation both happen while this test holds the store's monitor.
        synchronized (store) {
            // The stand-in answers the search only once the screen it came from is gone.
            allowLocation(home, 17.0);
            home.recreate();
            Host.step();
        }
        // After the lock is released, the recreated screen still shows Tia as its top card.
        assertEquals(tia.uid, top());
    }

    @Test
    public void nonVipDailyLikeLimit() {
        Store.User me = member("Ned", 1);
        for (String nick : new String[]{"Liz", "Mia", "Noa"}) near(nick, 14.0);
        allowLocation(signIn(me), 14.0);
        // Likes made earlier today, as the app counts them.
        String likesToday = me.uid + TimeUtil.stdSdf.format(new Date());
        // Preset to 89. After one more like the count is 90 and the dialog reports 10 left, which
        // puts the daily cap at 100.
        BBWooApp.getSharedPrefUtil().updatePreference("match_play_limit", likesToday, 89);

        String first = top();
        press(R.id.quick_match_like);
        awaitLink(store.likes, me.uid, first);
        TextView left = dialogWith(R.id.quick_match_like_countdown).findViewById(R.id.quick_match_like_countdown);
        assertEquals("You have 10 likes left today", left.getText().toString());

        // At 100 the cap is reached. Both the like button and a right swipe open the upgrade
        // screen, no like is stored, and the card stays on top.
        BBWooApp.getSharedPrefUtil().updatePreference("match_play_limit", likesToday, 100);
        String second = top();
        press(R.id.quick_match_like);
        upgradeOpensAndBack();
        swipe(400);
        upgradeOpensAndBack();
        assertNull(store.link(store.likes, me.uid, second));
        assertEquals(second, top());

        // Passing is not capped: the unlike still goes through.
        press(R.id.quick_match_pass);
        awaitLink(store.unlikes, me.uid, second);

        // A profile completed today earns 50 more likes.
        BBWooApp.getSharedPrefUtil().updatePreference("profile_completion", "done_time", TimeUtil.stdSdf.format(new Date()));
        String third = top();
        press(R.id.quick_match_like);
        // With the bonus likes, the next like is stored again.
        awaitLink(store.likes, me.uid, third);
    }
}
