/*
 * Builds and posts the app's status-bar notification. The constructor gets the system
 * NotificationManager and, on Android O and later, registers the channel that createNotification
 * then tags each notification with, so an instance must exist before anything is sent.
 * sendNotification adds a fixed title from resources to the message and posts it under one
 * constant id, so each new message replaces the one already shown instead of stacking beside it.
 */
package com.galdenix.bbwoo.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.galdenix.bbwoo.R;

public class AppNotificationManager {
    public static final int NOTIFICATION_ID = 99050;

    public static final String CHANNEL_ID = "channel_bbwoo";

    private String channelName = "channel_bbwoo";

    private NotificationManager notificationManager;

    private Context mContext;

    public AppNotificationManager(Context context) {
        this.mContext = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Default importance lets the channel make sound but not pop up on screen.
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    public void sendNotification(String message, Intent targetIntent) {
        String title = mContext.getResources().getString(R.string.new_message_coming);
        Notification notification = createNotification(title, message, targetIntent);
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    public Notification createNotification(String title, String content, Intent targetIntent) {
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call share one PendingIntent slot,
        // so the extras of the newest targetIntent overwrite those of a notification that is still
        // showing.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, targetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
        builder.setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.ic_launcher_round))
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(content)
                .setFullScreenIntent(pendingIntent, false)
                .setContentIntent(pendingIntent);
        // The channel id is only set on O and later, matching the version check under which the
        // constructor created the channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(CHANNEL_ID);
        }

        return builder.build();
    }

    /**
     * Reports whether the user allows the app's notifications; any exception while asking is
     * logged and reported as false.
     */
    public boolean isNotificationEnabled() {
        boolean result = false;
        try {
            result = NotificationManagerCompat.from(mContext).areNotificationsEnabled();
        } catch (Exception e) {
            Log.e("Notification", "Check notification is open failed", e);
        }
        return result;
    }
}
