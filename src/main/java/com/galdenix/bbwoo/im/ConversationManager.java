/*
 * Keeps an in-memory map of Conversation objects keyed by user id, behind a lazily created
 * singleton. loadAllConversations fills the map once from the local database and posts a
 * ContactUpdateEvent; resetLoadStatus allows a later reload. refreshConversations and both
 * getConversation overloads add entries on demand. sendMessage turns a ChatRecord into an XMPP
 * chat stanza, sends it over OFConnection's connection, records the outcome on the record and
 * reports it to an optional listener. Deletion can touch the map, the database and the server,
 * chosen by flags.
 */
package com.galdenix.bbwoo.im;

import android.util.Log;

import com.galdenix.bbwoo.BBWooApp;
import com.galdenix.bbwoo.UserInfoHolder;
import com.galdenix.bbwoo.data.ChatRecord;
import com.galdenix.bbwoo.data.Contact;
import com.galdenix.bbwoo.data.Conversation;
import com.galdenix.bbwoo.event.ContactUpdateEvent;
import com.galdenix.bbwoo.net.NetClient;
import com.galdenix.bbwoo.util.CommonLib;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

public class ConversationManager {

    private static ConversationManager instance;

    /**
     * Creates the instance on the first call; every later call returns that same object.
     */
    public static ConversationManager getInstance() {
        if (instance == null) {
            instance = new ConversationManager();
        }
        return instance;
    }

    private ChatManager chatManager;

    /**
     * ConcurrentHashMap rejects null keys and values, so every id put here must be non-null.
     */
    private ConcurrentHashMap<String, Conversation> allConversations = new ConcurrentHashMap<>();

    /**
     * Becomes true only after a non-empty friend list has been loaded; resetLoadStatus sets it
     * back to false.
     */
    private boolean loaded = false;

    /**
     * Looks up the ChatManager for the current connection on every call and addresses the chat to
     * uid@serviceName; any exception, including a missing connection, yields null.
     */
    public Chat createChat(String uid) {
        try {
            chatManager = ChatManager.getInstanceFor(OFConnection.getInstance().getConnection());
            return chatManager.createChat(JidCreate.entityBareFrom(uid + "@" + OFConnection.getInstance().getConnection().getServiceName()));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * This method send the message out
     */
    public void sendMessage(final ChatRecord message, final String threadId, final Map<String, String> extInfo, final MessageSentListener listener) {

        // A null record returns at once, and the listener is not called.
        if (message == null) {
            return;
        }

        Message msg = new Message();
        try {
            // Both JIDs use a fixed domain string, unlike createChat, which takes the domain from
            // the connection's service name.
            msg.setFrom(JidCreate.from(UserInfoHolder.getInstance().getProfile().getId()) + "@chat.messenger.example");
            msg.setTo(JidCreate.entityBareFrom(message.getReceiver() + "@chat.messenger.example"));
            msg.setType(Message.Type.chat);
            msg.setBody(message.getMessage());
            msg.setStanzaId(message.getStanzaId());
            msg.setThread(threadId);
            // The "ext-info" element carries msg_type first; extInfo entries are set after it, so
            // an extInfo key named msg_type replaces the record's type.
            DefaultExtensionElement ext = new DefaultExtensionElement("ext-info", "");
            ext.setValue("msg_type", Integer.valueOf(message.getType()).toString());

            if (extInfo != null && extInfo.size() > 0) {
                for (String key : extInfo.keySet()) {
                    ext.setValue(key, extInfo.get(key));
                }
            }
            msg.addExtension(ext);


        } catch (XmppStringprepException e) {
            // A malformed JID marks the record failed and returns before the listener is notified.
            Log.e("Message", "From jid wrong", e);
            message.setStatus(ChatRecord.Status.SENDED_FAIL);
            return;
        }

        // The stanza is sent only over an existing, connected connection; otherwise the record
        // fails and the IM service is started so that later sends can reach the server.
        if(OFConnection.getInstance().getConnection() != null && OFConnection.getInstance().getConnection().isConnected()) {
            try {
                OFConnection.getInstance().getConnection().sendStanza(msg);
                // SENDED here only means sendStanza returned without throwing; no delivery receipt
                // is awaited.
                message.setStatus(ChatRecord.Status.SENDED);
            } catch (Exception e) {
                Log.e("Message", "Send message failed", e);
                message.setStatus(ChatRecord.Status.SENDED_FAIL);
            }
        }else{
            message.setStatus(ChatRecord.Status.SENDED_FAIL);
            BBWooApp.getIMService().start();
        }
        // On both the connected and the disconnected paths the listener receives the status just
        // stored on the record.
        if (listener != null) {
            listener.onMessageSent(message.getStatus());
        }
    }

    /**
     * Returns the live map rather than a copy, so callers in this package see and cause every
     * change.
     */
    Map<String, Conversation> getAllConversations() {
        return allConversations;
    }

    /**
     * This method loads all friends and their chat history from the local database
     * into allConversations
     */
    void loadAllConversations() {

        if (loaded) {
            return;
        }

        // On an empty friend list nothing is cleared, no event is posted and loaded stays false,
        // so the next call tries again.
        List<Contact> friends = BBWooApp.getDatabaseService().getAllFriends();

        if (friends.size() > 0) {
            // Clearing first drops any conversation created earlier by getConversation for ids
            // that are not in the friend list.
            allConversations.clear();
            for (Contact mContact : friends) {

                Conversation newConvrsation = new Conversation(mContact);

                List<ChatRecord> chatMessageHistory = BBWooApp.getDatabaseService().getChatMessageHistory(mContact.getId());
                if (chatMessageHistory.size() > 0) {
                    newConvrsation.addAllMessages(chatMessageHistory);
                    // The last element of the history list becomes the contact's last message.
                    newConvrsation.getContact().setLastMessage(chatMessageHistory.get(chatMessageHistory.size() - 1));

                    for (ChatRecord record : chatMessageHistory) {
                        // Counts messages that are not READED and were not sent by the owner; for
                        // example, 5 records, of which 2 are own, 1 is read and 2 are unread from
                        // the friend, give an unread count of 2.
                        if (record.getStatus() != ChatRecord.Status.READED && !CommonLib.isOwner(record.getSender())) {
                            newConvrsation.addUnreadMessageNumber();
                        }
                    }
                }

                // If the database returns the same id twice, the first conversation built for it
                // is kept.
                if (!allConversations.containsKey(mContact.getId())) {
                    allConversations.put(mContact.getId(), newConvrsation);
                }
            }
            // The event is posted only after the map is filled, and loaded is set after the post.
            EventBus.getDefault().post(new ContactUpdateEvent());
            loaded = true;
        }
    }

    /**
     * Adds conversations for new friends and fills in missing last messages from the database.
     */
    void refreshConversations(Set<Contact> newFriends) {
        // Existing conversations are kept; for a new friend an empty Conversation is added, and
        // its last message is then filled from the database.
        for (Contact mContact : newFriends) {
            if (!allConversations.containsKey(mContact.getId())) {
                allConversations.put(mContact.getId(), new Conversation(mContact));
            }

            Conversation conversation = allConversations.get(mContact.getId());
            // The database is queried only when the contact's last message is empty according to
            // CommonLib.empty, so a stored last message is never overwritten.
            if (conversation.getContact() != null && CommonLib.empty(conversation.getContact().getLastMessage())) {
                ChatRecord message = BBWooApp.getDatabaseService().getLastMessage(mContact.getId());
                if (message != null) {
                    conversation.getContact().setLastMessage(message);
                }
            }
        }
    }

    /**
     * This method return the conversation with the given person
     */
    public Conversation getConversation(String uid) {

        // An empty uid returns null; an unknown uid gets a new Conversation that is stored, so it
        // then counts in getAllFriends and in the unread total.
        if(CommonLib.empty(uid)) return null;

        if (allConversations.containsKey(uid)) {
            return allConversations.get(uid);
        } else {
            Conversation newConversation = createConversation(uid);
            allConversations.put(uid, newConversation);
            return newConversation;
        }

    }

    /**
     * Same lookup-or-create as the uid overload, keyed by contact.getId(); a null contact returns
     * null.
     */
    public Conversation getConversation(Contact contact) {

        if(contact == null) return null;

        if (allConversations.containsKey(contact.getId())) {
            return allConversations.get(contact.getId());
        } else {
            Conversation newConversation = createConversation(contact);
            allConversations.put(contact.getId(), newConversation);
            return newConversation;
        }

    }

    /**
     * Order follows the map's iteration, not any sort, and includes conversations created on
     * demand.
     */
    public List<Contact> getAllFriends() {
        List<Contact> all = new ArrayList<>();
        for (String id : allConversations.keySet()) {
            all.add(allConversations.get(id).getContact());
        }
        return all;
    }

    /**
     * Unlike getConversation, this never creates an entry.
     */
    public boolean isConversationExists(String uid) {
        return allConversations.containsKey(uid);
    }
    /**
     * Removes the conversation with the given person from allConversations.
     */
    private boolean clearConversation(String uid) {
        if (allConversations.containsKey(uid)) {
            allConversations.remove(uid);
            return true;
        }
        return false;
    }

    public void clearAllConversations() {
        allConversations.clear();
    }


    public boolean deleteConversation(String uid) {
        return deleteConversation(uid, true, true, true);
    }

    /**
     * The return value reflects only the database step; it stays true when deletedb is false, and
     * the memory and server steps do not affect it.
     */
    public boolean deleteConversation(String uid, boolean deletemem, boolean deletedb, boolean deletenet) {
        if (deletemem) {
            clearConversation(uid);
        }

        boolean result = true;
        if (deletedb) {
            result = BBWooApp.getDatabaseService().deleteFriend(uid);
        }

        if (deletenet) {
            IMUtils.deleteFriendship(OFConnection.getInstance().getConnection(), uid);
        }
        return result;
    }

    /**
     * Asks the server to remove the person from the friend list.
     */
    public void deleteFriend(final String uid) {

        // The request is submitted with a null callback, so its response is not handled here, and
        // the local map and database are left unchanged.
        RequestParams params = new RequestParams();
        params.put("del_uid", uid);

        NetClient.getInstance().submitRequest("base/remove_friend", params, null);

    }

    /**
     * This method unlock all friends to let user to chat again;
     */
    public void unlockAllFriends() {
        // Conversations whose contact is null are skipped.
        for(Conversation conversation : allConversations.values()){
            if(conversation.getContact() != null){
                conversation.getContact().setLocked(false);
            }
        }

    }

    /**
     * uid must be non-empty, because getConversation returns null for an empty one; an unknown uid
     * first gets a new conversation, which is then counted.
     */
    public void addUnreadMessageNumber(String uid) {
        getConversation(uid).addUnreadMessageNumber();
    }

    /**
     * Sums the per-conversation counts across every entry in the map, including conversations
     * created on demand.
     */
    public int getTotalUnreadMessageNumber() {
        int total = 0;
        for (String id : allConversations.keySet()) {
            total += allConversations.get(id).getUnreadMessageNumber();
        }
        return total;
    }

    /**
     * Each conversation is indexed by user ID
     */
    private Conversation createConversation(String uid) {
        return new Conversation(uid);
    }

    public Conversation createConversation(Contact contact){
        return new Conversation(contact);
    }


    /**
     * The map is not cleared here; the next load clears it only if the friend list is non-empty.
     */
    public void resetLoadStatus(){
        loaded = false;
    }

    /**
     * Called once per sendMessage that reaches the send step, with SENDED or SENDED_FAIL.
     */
    public interface MessageSentListener {
        void onMessageSent(ChatRecord.Status status);
    }
}
