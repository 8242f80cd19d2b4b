/*
 * Starts GCMessageReceiver as a service with push data. It then checks the notification it posts,
 * the badge dots Home shows, and where tapping the notification leads. The server store holds the
 * badge before each push, so the fetch the push triggers finds it. Pushes with an empty uid or
 * body, or with an alert that is not JSON, must post nothing.
 */
package com.galdenix.bbwoo.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.galdenix.bbwoo.AppTest;
import com.galdenix.bbwoo.BBWooApp;
import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.presentation.activity.HomeActivity;
import com.galdenix.bbwoo.presentation.activity.NotificationListActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

import start.Host;
import standin.Store;

public class GCMessageReceiverTest extends AppTest {

    /** Delivers a push as the host does: a start of the GCM service with the message data as extras. */
    private static void push(String alert) {
        Intent intent = new Intent(BBWooApp.getContext(), GCMessageReceiver.class)
                .putExtra("from", "sender").putExtra(GCMessageReceiver.ALERT, alert);
        // create then startCommand runs onCreate and onStartCommand with flags 0 and start id 1;
        // the step runs what they posted to the main thread.
        Robolectric.buildService(GCMessageReceiver.class, intent).create().startCommand(0, 1);
        Host.step();
    }

    private static void push(String type, String uid, String body) {
        // The JSON is built by concatenation, so values must hold no quote or backslash.
        push("{\"type\":\"" + type + "\",\"uid\":\"" + uid + "\",\"body\":\"" + body + "\"}");
    }

    private static Notification shown() {
        NotificationManager manager = (NotificationManager) BBWooApp.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads by one fixed id, so it sees whichever notification was posted last under it, or
        // null.
        return shadowOf(manager).getNotification(AppNotificationManager.NOTIFICATION_ID);
    }

    private static View tabDot(int tab) {
        TabLayout tabs = Host.top().findViewById(R.id.home_foot_tabs);
        // The dot is inside each tab's custom view, so the tabs must use custom views.
        return tabs.getTabAt(tab).getCustomView().findViewById(R.id.home_foot_tab_icon_indicator);
    }

    @Test
    public void pushesRefreshBadgesAndTheirTapsOpenTheirScreens() throws Exception {
        Store.User me = member("Lia", 2), fan = member("Finn", 1);
        HomeActivity home = signIn(me);
        // The badge is put in the store before the push, so the app's fetch after the push finds
        // it.
        store.addBadge(me.uid, "likeme");
        push("like", fan.uid, "Finn likes you");
        Host.await("like dot", () -> home.findViewById(R.id.quickmatch_toolbar_like_new).getVisibility() == View.VISIBLE);
        assertEquals("Finn likes you", shown().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Sending the content intent acts like the user tapping the notification.
        shown().contentIntent.send();
        Host.await("likes under the links tab", () -> Host.top() == home
                && ((TabLayout) home.findViewById(R.id.home_foot_tabs)).getSelectedTabPosition() == 3
                && ((TabLayout) home.findViewById(R.id.links_tabs)).getSelectedTabPosition() == 1);

        // The account dot is checked as off first, so its turning on is shown to come from the
        // second push.
        assertEquals(View.GONE, tabDot(4).getVisibility());
        store.addBadge(me.uid, "notification");
        push("notification", fan.uid, "Finn followed you");
        Host.await("account dot", () -> tabDot(4).getVisibility() == View.VISIBLE);
        shown().contentIntent.send();
        Host.awaitScreen(NotificationListActivity.class);
    }

    @Test
    public void pushWithoutUidOrBodyOrWithBadAlertPostsNothing() {
        // Empty uid, then empty body, then an alert that is not JSON; none of the three may post.
        push("like", "", "Finn likes you");
        push("like", "1001", "");
        push("not json");
        assertNull(shown());
    }
}
