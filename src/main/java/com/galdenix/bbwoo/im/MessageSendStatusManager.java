/*
 * Marks an outgoing chat message as failed when no acknowledgement cancels its timer within
 * SEND_TIMEOUT seconds. A sender calls submitStatusTimerTask with the contact id and stanza id.
 * The task is scheduled on a small pool, and its future is kept in taskMap under the message id.
 * An acknowledgement calls removeStatusTimerTask, which cancels the future and forgets it. If the
 * timer fires first, StatusTask finds the record in the contact's conversation, sets SENDED_FAIL
 * and posts a MessageSentFailEvent.
 */
package com.galdenix.bbwoo.im;

import android.util.Log;

import com.galdenix.bbwoo.data.ChatRecord;
import com.galdenix.bbwoo.data.Conversation;
import com.galdenix.bbwoo.event.MessageSentFailEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

public class MessageSendStatusManager {

    public static final int POOL_SIZE = 3;
    public static MessageSendStatusManager instance = null;

    public Map<String,ScheduledFuture<?>> taskMap;
    public ScheduledExecutorService executorService;


    /**
     * Seconds, because scheduling uses TimeUnit.SECONDS: a message fails 60 s after submission
     * unless it is cancelled.
     */
    public final static int SEND_TIMEOUT = 60;

    private MessageSendStatusManager() {
        taskMap = new HashMap<>();
        executorService = Executors.newScheduledThreadPool(POOL_SIZE);
    }

    /**
     * Creates the single instance lazily on the first call.
     */
    public static MessageSendStatusManager getInstance() {
        if(instance == null) {
            instance = new MessageSendStatusManager();
        }

        return instance;
    }

    public void submitStatusTimerTask(String uid, String messageId) {
        ScheduledFuture<?> future = executorService.schedule(new StatusTask(uid, messageId), SEND_TIMEOUT, TimeUnit.SECONDS);
        // Keyed by messageId, so submitting the same id again replaces the stored future, and only
        // the latest one can then be cancelled.
        taskMap.put(messageId, future);
    }

    public void removeStatusTimerTask(String messageId) {
        ScheduledFuture<?> future = taskMap.get(messageId);
        if(future != null) {
            // cancel(true) interrupts the task if it is already running; ids with no stored future
            // are ignored.
            future.cancel(true);
            taskMap.remove(messageId);
        }
    }

    private static class StatusTask implements Runnable {
        private String uid;
        private String messageId;

        public StatusTask(String contactId, String messageId) {
            this.uid = contactId;
            this.messageId = messageId;
        }

        @Override
        public void run() {
            Log.i("MsgStatus", "Run message status task id=" + messageId);
            Conversation conversation = ConversationManager.getInstance().getConversation(uid);
            List<ChatRecord> data = conversation.getMessageList();
            for (ChatRecord d: data) {
                // Stops at the first record whose stanza id matches; if none matches, nothing is
                // marked or posted.
                if (d.getStanzaId().equals(messageId)) {
                    d.setStatus(ChatRecord.Status.SENDED_FAIL);
                    EventBus.getDefault().post(new MessageSentFailEvent(uid, d));
                    break;
                }
            }
        }
    }
}
