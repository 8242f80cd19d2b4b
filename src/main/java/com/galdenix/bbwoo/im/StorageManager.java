/*
 * Moves message database writes off the caller's thread onto one dedicated HandlerThread, so the
 * writes run one at a time in the order they were posted. The read-mark methods queue the local
 * database change on that thread but notify the server through IMUtils at once on the caller's
 * thread. onDestroy stops the thread, and work posted after that does not run.
 */
package com.galdenix.bbwoo.im;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.galdenix.bbwoo.BBWooApp;
import com.galdenix.bbwoo.data.ChatRecord;
import com.galdenix.bbwoo.util.CommonLib;

public class StorageManager {
    private Context mContext;

    private HandlerThread handlerThread;
    private Handler mHandler;

    public StorageManager(Context ctx) {
        mContext = ctx;

        handlerThread = new HandlerThread("ArchiveManagerThread");
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());
    }

    /**
     * Store messages
     */
    public void storeMessage(final ChatRecord message) {
        // Null records and records with no message text are never stored.
        if(message == null || CommonLib.empty(message.getMessage())) {
            return;
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                BBWooApp.getDatabaseService().storeMessage(message);
            }
        });
    }

    public void markAllMessageAsRead(final String uid) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                BBWooApp.getDatabaseService().markReadForUser(uid);
            }
        });
        // The database change is only queued while the server call happens now, so the two can
        // complete in either order.
        IMUtils.markMessageAsRead(OFConnection.getInstance().getConnection(), uid, null);
    }

    public void markMessageAsRead(String uid, final long messageId) {
        // The numeric id becomes its decimal string for both the database and the server call,
        // e.g. 42 becomes "42".
        mHandler.post(() -> BBWooApp.getDatabaseService().markReadForMessage(Long.valueOf(messageId).toString(), 1));
        IMUtils.markMessageAsRead(OFConnection.getInstance().getConnection(), uid, Long.valueOf(messageId).toString());
    }

    public void onDestroy() {
        handlerThread.quit();
    }

}
