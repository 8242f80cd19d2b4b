/*
 * Turns incoming push messages into a local notification. onMessageReceived parses the JSON in the
 * alert extra, reads body, uid, type and item_id, and passes them to process. process rejects a
 * message without a uid or body and, for the recognised types, calls ProfileHelper.getOverview.
 * When process accepts, getRelativeIntent picks the screen for the type and the application's
 * shared AppNotificationManager posts it. Any exception, such as a missing or non-JSON alert, is
 * logged and no notification is shown.
 */
package com.galdenix.bbwoo.notification;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.galdenix.bbwoo.BBWooApp;
import com.galdenix.bbwoo.presentation.activity.HomeActivity;
import com.galdenix.bbwoo.presentation.activity.MatcherListActivity;
import com.galdenix.bbwoo.presentation.activity.NotificationListActivity;
import com.galdenix.bbwoo.util.CommonLib;
import com.galdenix.bbwoo.util.ProfileHelper;
import com.google.android.gms.gcm.GcmListenerService;

import org.json.JSONObject;

public class GCMessageReceiver extends GcmListenerService {
    private static final String TAG = "GCMessageReceiver";

    public static final String BODY = "body";
    public static final String ALERT = "alert";

    /**
     * These values go into the init_page extra for HomeActivity; the TYPE_LINK cases may also add
     * a start_index.
     */
    public static final int TYPE_MOMENT = 0;

    public static final int TYPE_MESSAGE = 2;

    public static final int TYPE_LINK = 3;

    public GCMessageReceiver() {
    }

    @Override
    public void onMessageReceived(String from, final Bundle data) {
        Log.i(TAG, "New notification received from " + from + " content: " + data.toString());
        // A null or non-JSON alert string makes the JSONObject constructor throw, which ends in
        // the catch below.
        String alert = data.getString(ALERT);
        try {
            JSONObject alertData = new JSONObject(alert);
            // optString returns an empty string, not null, for absent keys, so later code never
            // sees null here.
            String body = alertData.optString(BODY);
            String uid = alertData.optString("uid");
            String type = alertData.optString("type");
            String itemId = alertData.optString("item_id");

            if (process(uid, body, type)) {
                AppNotificationManager manager = BBWooApp.getNotificationManager();
                manager.sendNotification(body, getRelativeIntent(type, uid, itemId));
            }
        } catch (Exception e) {
            Log.e(TAG, "Sent notification failed.", e);
        }
    }

    private boolean process(String uid, String message, String type) {
        // Returning false here suppresses the notification entirely.
        if (CommonLib.empty(uid) || CommonLib.empty(message)) return false;
        try {
            int typeNum = -1;
            // An unlisted or empty type matches no case and leaves typeNum at -1; for example type
            // "moment" skips the refresh below yet still returns true and is notified.
            switch (type) {
                case "like":
                    typeNum = 2;
                    break;
                case "flirt":
                    typeNum = 3;
                    break;
                case "wink":
                    typeNum = 1;
                    break;
                case "match":
                    typeNum = 0;
                    break;
                case "viewedme":
                    typeNum = 4;
                    break;
                case "fav":
                    typeNum = 6;
                    break;
                case "notification":
                    typeNum = 5;
                    break;
            }

            // Each recognised type triggers the same profile overview refresh; the numbers only
            // tell known types from unknown ones.
            switch (typeNum) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                    ProfileHelper.getOverview();
                    break;
            }
            return true;
        } catch (Exception e) {
            // An exception from the refresh lands here and returns false, so that message produces
            // no notification.
            Log.e(TAG, "Process incoming notification failed, uid=" + uid + ", message=" + message + ", type=" + type, e);
            return false;
        }
    }

    /**
     * Builds the intent that opens the screen matching the given notification type.
     */
    private Intent getRelativeIntent(String type, String fromUid, String itemId) {
        Intent intent = new Intent();

        // Type strings are matched exactly. Any type not listed here, including "wink" and "fav",
        // which process accepts, gets the bare Intent from above with no target component.
        switch (type) {
            case "match":
                intent = new Intent(BBWooApp.getContext(), MatcherListActivity.class);
                break;
            case "moment":
                intent = new Intent(BBWooApp.getContext(), HomeActivity.class);
                intent.putExtra("init_page", TYPE_MOMENT);
                break;
            case "message":
                intent = new Intent(BBWooApp.getContext(), HomeActivity.class);
                intent.putExtra("init_page", TYPE_MESSAGE);
                break;
            case "like":
                intent = new Intent(BBWooApp.getContext(), HomeActivity.class);
                intent.putExtra("init_page", TYPE_LINK);
                // like and flirt open the same page and differ only in start_index, 1 versus 2;
                // viewedme sets no start_index.
                intent.putExtra("start_index", 1);
                break;
            case "flirt":
                intent = new Intent(BBWooApp.getContext(), HomeActivity.class);
                intent.putExtra("init_page", TYPE_LINK);
                intent.putExtra("start_index", 2);
                break;
            case "viewedme":
                intent = new Intent(BBWooApp.getContext(), HomeActivity.class);
                intent.putExtra("init_page", TYPE_LINK);
                break;
            case "notification":
                intent = new Intent(BBWooApp.getContext(), NotificationListActivity.class);
                break;
        }

        return intent;
    }
}
