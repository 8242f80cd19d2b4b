/*
 * Handles IQ replies from the chat server and picks the work by the packet's class. Chat-history
 * results are stored as read and merged into the conversation on the main thread. Last-message
 * results are stored as read, then start RefreshFriendDataTask. Contact-list results create or
 * update local friends and store each friend's last message. All database writes here run on the
 * thread that delivers the stanza.
 */
package com.galdenix.bbwoo.im.handler;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.galdenix.bbwoo.BBWooApp;
import com.galdenix.bbwoo.data.ChatRecord;
import com.galdenix.bbwoo.data.Contact;
import com.galdenix.bbwoo.data.Conversation;
import com.galdenix.bbwoo.event.ChatHistoryEvent;
import com.galdenix.bbwoo.event.ContactUpdateEvent;
import com.galdenix.bbwoo.im.ConversationManager;
import com.galdenix.bbwoo.im.IMUtils;
import com.galdenix.bbwoo.im.RefreshFriendDataTask;
import com.galdenix.bbwoo.im.packet.ChatHistoryItems;
import com.galdenix.bbwoo.im.packet.ContactItems;
import com.galdenix.bbwoo.im.packet.LastMessages;
import com.galdenix.bbwoo.util.CommonLib;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;

public class IQListener implements StanzaListener {
    private static final String TAG = "IQListener";

    @Override
    public void processStanza(Stanza packet) {
        if (packet instanceof ChatHistoryItems) {
            ChatHistoryItems chatHistoryResponse = (ChatHistoryItems) packet;
            if (chatHistoryResponse.getType() == IQ.Type.result) {
                // response chat history
                BBWooApp.getSharedPrefUtil().updatePreference("history_mark", chatHistoryResponse.getWith(), "true");   // save mark

                List<ChatRecord> data = chatHistoryResponse.getMessages();
                if (CommonLib.empty(data)) {
                    return;
                }
                for (ChatRecord record : data) {
                    // store to database
                    record.setStatus(ChatRecord.Status.READED);
                    BBWooApp.getDatabaseService().storeMessage(record);
                }

                // The conversation is looked up on this thread; only the list change and the event
                // are posted to the main thread.
                Conversation conversation = ConversationManager.getInstance().getConversation(chatHistoryResponse.getWith());
                // The chat screen's list reads the conversation's messages on the main thread, so
                // they change there.
                new Handler(Looper.getMainLooper()).post(() -> {
                    conversation.addAllMessages(data);
                    // ChatHistoryEvent is posted only when the conversation reports isChating.
                    if (conversation.isChating()) {
                        EventBus.getDefault().post(new ChatHistoryEvent());
                    }
                });
            }
        } else if (packet instanceof LastMessages) {
            LastMessages lastMessages = (LastMessages) packet;
            if (lastMessages.getType() == IQ.Type.result) {
                // Store last message
                List<ChatRecord> data = lastMessages.getMessages();
                if (CommonLib.empty(data)) {
                    return;
                }
                for (ChatRecord record : data) {
                    // store to database
                    record.setStatus(ChatRecord.Status.READED);
                    BBWooApp.getDatabaseService().storeMessage(record);
                }
            }

            // Reached for any non-result reply and for results that carry messages; an empty
            // result returns above and never starts the refresh.
            Log.i(TAG, "Execute refresh friend data task after process last message IQ");
            new RefreshFriendDataTask().execute();
        } else if (packet instanceof ContactItems) {
            Log.i(TAG, "Recv Contact response IQ packet: " + packet.toXML());
            final ContactItems contactItems = (ContactItems) packet;
            if (contactItems.getType() == IQ.Type.result) {
                // Records how many friends this reply carried before any of them are processed.
                BBWooApp.getIMService().setLastContactLoaded(contactItems.getFriends().size());
                for (final Contact c : contactItems.getFriends()) {
                    if (!ConversationManager.getInstance().isConversationExists(c.getId())) {
                        // Contact not exists, store to local
                        if (CommonLib.empty(c.getNickname()) || CommonLib.empty(c.getHeadImage())) {
                            IMUtils.getAndSaveUserDetail(c.getId(), null, c.isLocked(), c.getMatchTime(), () -> {
                                Conversation nc = ConversationManager.getInstance().getConversation(c.getId());
                                if (nc != null && nc.getContact() != null) {
                                    nc.getContact().setLastMessage(c.getLastMessage());
                                }
                            });
                        } else {
                            BBWooApp.getDatabaseService().storeFriend(c);
                            // Called for its side effect with the full contact; the returned
                            // conversation is not used here.
                            ConversationManager.getInstance().getConversation(c);
                        }
                    } else {
                        Conversation cv = ConversationManager.getInstance().getConversation(c.getId());
                        if (cv != null && cv.getContact() != null) {
                            Contact localContact = cv.getContact();
                            // A known contact is rewritten when the nickname differs or a
                            // non-empty head image differs; e.g. the same nickname with an empty
                            // server image leads to no update.
                            if (!CommonLib.isObjectEquals(c.getNickname(), localContact.getNickname())
                                    || (!CommonLib.empty(c.getHeadImage()) && !CommonLib.isObjectEquals(c.getHeadImage(), localContact.getHeadImage()))) {
                                localContact.setNickname(c.getNickname());
                                // An empty head image from the server keeps the one stored here.
                                if (!CommonLib.empty(c.getHeadImage())) {
                                    localContact.setHeadImage(c.getHeadImage());
                                }

                                BBWooApp.getDatabaseService().updateFriend(localContact);
                            }
                        }
                    }

                    // Save last message
                    BBWooApp.getMessageStorageManager().storeMessage(c.getLastMessage());
                }
            }
            // The event is posted only when the reply listed at least one friend; an empty list
            // leaves listeners untouched.
            if (contactItems.getFriends().size() > 0) {
                EventBus.getDefault().post(new ContactUpdateEvent());
            }
        }
    }

}
