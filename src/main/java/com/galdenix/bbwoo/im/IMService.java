/*
 * Keeps one XMPP session alive on a dedicated background thread and turns incoming traffic into
 * app state. start() queues work on that thread: create the shared connection if needed, attach
 * the connection listener, the message and IQ stanza listeners and the custom parsers, turn on
 * automatic reconnection, open the connection, then load conversations. stop() undoes the listener
 * setup and closes the connection on the same thread. Because Handler posts run in order, a stop()
 * queued after a start() runs after it. The class also subscribes to the EventBus and updates
 * conversations and stored friends when messages arrive, are resent, fail to send or a purchase
 * completes.
 */
package com.galdenix.bbwoo.im;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.galdenix.bbwoo.BBWooApp;
import com.galdenix.bbwoo.UserInfoHolder;
import com.galdenix.bbwoo.data.ChatRecord;
import com.galdenix.bbwoo.data.Conversation;
import com.galdenix.bbwoo.event.MessageResendEvent;
import com.galdenix.bbwoo.event.MessageSentFailEvent;
import com.galdenix.bbwoo.event.NewMessageEvent;
import com.galdenix.bbwoo.event.PurchaseDoneEvent;
import com.galdenix.bbwoo.im.handler.IQListener;
import com.galdenix.bbwoo.im.handler.MessageListener;
import com.galdenix.bbwoo.im.provider.ContactIQProvider;
import com.galdenix.bbwoo.im.provider.HistoryMessageIQProvider;
import com.galdenix.bbwoo.im.provider.LastMessageIQProvider;
import com.galdenix.bbwoo.im.provider.PlainTextElementProvider;
import com.galdenix.bbwoo.util.CommonLib;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;

public class IMService {
    private static final String TAG = "IMService";
    // XMPP namespaces and tags
    public static final String XMLNS_ARCHIVE = "urn:xmpp:archive";
    public static final String XMLNS_FRIENDSHIP = "urn:xmpp:friendship";
    public static final String XMLNS_PROPERTY = "urn:xmpp:property";
    public static final String TAG_MESSAGE_ID = "messageid";
    public static final String TAG_USERID = "userid";
    public static final String TAG_FRIEND = "friend";
    public static final String TAG_CONTACT = "contact";
    public static final String TAG_LAST_MSG = "lastmsg";
    public static final String TAG_HISTORY = "history";
    public static final String TAG_UNREAD = "unread";
    public static final String TAG_EXT_INFO = "ext-info";
    public static final String TAG_MSG_TYPE = "msg_type";
    public static final String TAG_VOICE_LENGTH = "voice_length";
    public static final String TAG_X = "x";

    /**
     * Background thread and its Handler. All connection setup, teardown and queued contact
     * requests run here, one task at a time, so none of them run on the caller's thread.
     */
    private HandlerThread handlerThread;
    private Handler mHandler; // worker thread handler

    // resources for listeners
    private StanzaListener messageStanzaListener;
    private StanzaListener iqStanzaListener;
    private IMConnectionListener connectionListener;

    // resources for filters
    private StanzaTypeFilter messageFilter =
            new StanzaTypeFilter(Message.class);
    private StanzaTypeFilter iqFilter =
            new StanzaTypeFilter(IQ.class);

    /**
     * Page size sent as the "num" attribute of every contact-list IQ built by
     * IMUtils.sendContactIQ.
     */
    public static final int NUM_CONTACT_PER_PAGE = 15;
    /**
     * Starts at 1. It is read and written only through the synchronized accessors below, so
     * callers on different threads see a consistent value.
     */
    private int lastContactLoaded = 1;

    /**
     * The value returned by MessageSendStatusManager.getInstance() is discarded, so the call only
     * makes sure that singleton exists before any message is sent.
     */
    public IMService() {
        initService();
        MessageSendStatusManager.getInstance();
    }

    /**
     * Creates fresh listener instances each time it is called. unregisterStanzaListeners removes
     * listeners by the references held now, so an instance replaced here is no longer removed by
     * this class.
     */
    public void initService() {
        connectionListener = new IMConnectionListener(this);
        messageStanzaListener = new MessageListener();
        iqStanzaListener = new IQListener();
        initWorkerThread();
    }

    /**
     * The Handler is bound to the new thread's Looper, so it can be created only after start() has
     * run.
     */
    private void initWorkerThread() {
        handlerThread = new HandlerThread("MessageServiceBackend");
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());
    }

    /**
     * EventBus registration happens at once on the caller's thread. The connection work is queued,
     * so the method returns before the connection is open.
     */
    public void start() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // sanitate the service
        if ((handlerThread == null) || !handlerThread.isAlive()) {
            initWorkerThread();
        }

        Log.i(TAG, "Current connection status " + OFConnection.getInstance().getConnectionStatus());
        mHandler.post(() -> {
            // If creating the connection throws, the task stops here and nothing else is set up. A
            // later start() tries again.
            if (OFConnection.getInstance().getConnection() == null) {
                try {
                    OFConnection.getInstance().createConnection();
                } catch (Exception e) {
                    Log.e(TAG, "Create connection failed", e);
                    return;
                }
            }

            // When a connection already exists and is connected, the whole setup is skipped, so
            // calling start() twice does not register anything twice.
            if ((OFConnection.getInstance().getConnection() != null) && !isConnected()) {

                Log.i(TAG, "Initializing IM connection...");

                // register connection listener
                OFConnection.getInstance().getConnection().removeConnectionListener(connectionListener);
                OFConnection.getInstance().getConnection().addConnectionListener(connectionListener);

                // register IQ listeners
                unregisterStanzaListeners();
                registerStanzaListeners();

                // register providers
                registerProviders();

                // enable reconnection
                enableReconnection();

                // The connection is opened before doInitTask so the contact request there can go
                // out right away when the session is already authenticated.
                OFConnection.getInstance().openConnection();

                doInitTask();
            }
        });
    }

    /**
     * EventBus unregistration is immediate. Listener removal and closing happen later on the
     * worker thread, after any setup already queued there. The worker thread is left running, and
     * start() reuses it.
     */
    public void stop() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        mHandler.post(() -> {
            unregisterStanzaListeners();
            OFConnection.getInstance().closeConnection();
        });
    }

    /**
     * Runs on the caller's thread, not the worker thread. It covers only EventBus registration,
     * stanza listeners and parsers. It does not add the connection listener, enable reconnection
     * or open the connection.
     */
    public void initListeners() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        unregisterStanzaListeners();
        registerStanzaListeners();
        registerProviders();
    }

    public StanzaListener getMessageStanzaListener() {
        return messageStanzaListener;
    }

    public StanzaListener getIqStanzaListener() {
        return iqStanzaListener;
    }

    /**
     * Returns false when no connection has been created yet, not only when an existing one is
     * down.
     */
    public boolean isConnected() {
        XMPPTCPConnection connection = OFConnection.getInstance().getConnection();
        return (connection != null) && connection.isConnected();
    }

    // Internal methods

    private void registerStanzaListeners() {
        if (OFConnection.getInstance().getConnection() != null) {
            Log.i(TAG, "Register IM listeners");
            // Sync listeners are invoked by Smack one stanza at a time, in the order received, on
            // its own thread, not on this service's worker thread.
            OFConnection.getInstance().getConnection().addSyncStanzaListener(messageStanzaListener, messageFilter);
            OFConnection.getInstance().getConnection().addSyncStanzaListener(iqStanzaListener, iqFilter);
        }
    }

    /**
     * Does nothing if no connection exists. Removing a listener that was never added is harmless,
     * which is why setup calls this before every registration.
     */
    private void unregisterStanzaListeners() {
        if (OFConnection.getInstance().getConnection() != null) {
            Log.i(TAG, "Unregister IM listeners");
            OFConnection.getInstance().getConnection().removeSyncStanzaListener(messageStanzaListener);
            OFConnection.getInstance().getConnection().removeSyncStanzaListener(iqStanzaListener);
        }
    }

    /**
     * Called only from start() after the connection was checked to be non-null.
     * RANDOM_INCREASING_DELAY makes Smack wait longer, by a random amount, after each failed
     * reconnect attempt.
     */
    private void enableReconnection() {
        Log.i(TAG, "Enable IM reconnection");
        ReconnectionManager rm =
                ReconnectionManager.getInstanceFor(OFConnection.getInstance().getConnection());
        rm.enableAutomaticReconnection();
        rm.setReconnectionPolicy(ReconnectionManager.ReconnectionPolicy.RANDOM_INCREASING_DELAY);
    }

    // register custom providers for extensions
    private void registerProviders() {
        ProviderManager.removeExtensionProvider(TAG_MESSAGE_ID, XMLNS_PROPERTY);
        ProviderManager.addExtensionProvider(TAG_MESSAGE_ID, XMLNS_PROPERTY,
                                             new PlainTextElementProvider());
        ProviderManager.removeIQProvider(TAG_LAST_MSG, XMLNS_FRIENDSHIP);
        ProviderManager.addIQProvider(TAG_LAST_MSG, XMLNS_FRIENDSHIP,
                                      new LastMessageIQProvider());
        ProviderManager.removeIQProvider(TAG_HISTORY, XMLNS_ARCHIVE);
        ProviderManager.addIQProvider(TAG_HISTORY, XMLNS_ARCHIVE,
                                      new HistoryMessageIQProvider());
        ProviderManager.removeIQProvider(TAG_CONTACT, XMLNS_FRIENDSHIP);
        ProviderManager.addIQProvider(TAG_CONTACT, XMLNS_FRIENDSHIP,
                                      new ContactIQProvider());
    }

    /**
     * Runs on the worker thread right after openConnection. With no conversations, it sends the
     * first contact-list page directly: a time point of 0 makes IMUtils ask for page 1.
     */
    private void doInitTask() {
        // load all the conversations
        Log.i(TAG, "Current conversations count: " + ConversationManager.getInstance().getAllConversations().size());
        ConversationManager.getInstance().loadAllConversations();
        Log.i(TAG, "Current conversations count after load: " + ConversationManager.getInstance().getAllConversations().size());

        // send contacts iq if there are no conversations
        if (ConversationManager.getInstance().getAllConversations().size() == 0) {
            IMUtils.sendContactIQ(0L);
        }
    }

    public synchronized int getLastLoadedContacts() {
        return lastContactLoaded;
    }

    public synchronized void setLastContactLoaded(int number) {
        lastContactLoaded = number;
    }

    /**
     * Queued on the worker thread so the network send never runs on the caller's thread, for
     * example the UI thread.
     */
    public void sendContactIQ(long timepoint) {
        mHandler.post(()->{
            IMUtils.sendContactIQ(timepoint);
        });
    }

    // event bus subscribers
    @Subscribe(priority = 3, threadMode = ThreadMode.MAIN)
    public void onNewMessage(NewMessageEvent event) {
        if (!CommonLib.empty(event.sender)) {
            // process message
            ChatRecord message = new ChatRecord(event.messageId,
                                                event.sender,
                                                UserInfoHolder.getInstance().getProfile().getId(),
                                                event.message,
                                                event.time);
            message.setType(event.type);
            message.setVoiceLength(event.voiceLength);

            Log.i(TAG, "receive message:" + message.getMessage() + " type: " + message.getType() + " vl: " + message.getVoiceLength());

            Conversation conversation = ConversationManager.getInstance().getConversation(event.sender);
            // update conversation and its contact
            conversation.getContact().setLastMessage(message);
            if (message.getId() >= 0) {
                conversation.addMessage(message);
            }

            // The unread counter grows only while that conversation is not the one being viewed.
            if (!conversation.isChating()) {
                conversation.addUnreadMessageNumber();
            }
        }
    }

    /**
     * Runs on an EventBus background thread. It looks up the receiver's conversation, matches by
     * stanza id and marks only the first matching record as SENDED.
     */
    @Subscribe(priority = 2, threadMode = ThreadMode.ASYNC)
    public void onMessageResend(MessageResendEvent event) {
        Conversation conversation = ConversationManager.getInstance().getConversation(event.message.getReceiver());
        List<ChatRecord> msgList = conversation.getMessageList();
        for (ChatRecord msg : msgList) {
            if (msg.getStanzaId().equals(event.message.getStanzaId())) {
                msg.setStatus(ChatRecord.Status.SENDED);
                break;
            }
        }
    }

    /**
     * Runs on a background thread. It first records -1 for this message id in the database through
     * markReadForMessage. Then it marks the first in-memory record with the same numeric id in the
     * chatUserId conversation as SENDED_FAIL.
     */
    @Subscribe(priority = 2, threadMode = ThreadMode.ASYNC)
    public void onMessageSentFail(MessageSentFailEvent event) {
        BBWooApp.getDatabaseService().markReadForMessage(Long.valueOf(event.message.getId()).toString(), -1);
        Conversation conversation = ConversationManager.getInstance().getConversation(event.chatUserId);
        List<ChatRecord> msgList = conversation.getMessageList();
        for (ChatRecord msg : msgList) {
            if (msg.getId() == event.message.getId()) {
                msg.setStatus(ChatRecord.Status.SENDED_FAIL);
                break;
            }
        }
    }

    /**
     * Only a successful purchase unlocks friends, both in the in-memory conversations and in the
     * database. A failed purchase changes nothing.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onVipPurchased(PurchaseDoneEvent event) {
        if (event.isSuccess) {
            ConversationManager.getInstance().unlockAllFriends();
            BBWooApp.getDatabaseService().unlockAllFriends();
        }
    }

}
