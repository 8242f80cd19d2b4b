/*
 * Builds and sends the custom XMPP requests this app uses and converts incoming chat stanzas into
 * ChatRecord objects. Every request builder follows one pattern: a DefaultExtensionElement
 * supplies the child element name and namespace, attributes and children are written into a
 * prebuilt IQ child builder, and an anonymous IQ subclass returns that builder. The builder is
 * then sent if the connection is authenticated. A send failure is only logged, and only
 * getMessageHistory reports it to the caller. Incoming chat stanzas go through receiveMessage,
 * which stores them, posts events that IMService consumes, and raises a notification when the app
 * is in the background. getAndSaveUserDetail fetches an unknown sender's profile over HTTP before
 * the message is received.
 */
package com.galdenix.bbwoo.im;

import android.content.Intent;
import android.util.Log;

import com.galdenix.bbwoo.BBWooApp;
import com.galdenix.bbwoo.CallBack;
import com.galdenix.bbwoo.UserInfoHolder;
import com.galdenix.bbwoo.data.ChatRecord;
import com.galdenix.bbwoo.data.Contact;
import com.galdenix.bbwoo.data.User;
import com.galdenix.bbwoo.event.ContactUpdateEvent;
import com.galdenix.bbwoo.event.NewMessageEvent;
import com.galdenix.bbwoo.net.NetClient;
import com.galdenix.bbwoo.presentation.activity.ChatActivity;
import com.galdenix.bbwoo.presentation.activity.HomeActivity;
import com.galdenix.bbwoo.presentation.activity.base.BaseActivity;
import com.galdenix.bbwoo.util.CommonLib;
import com.galdenix.bbwoo.util.ProfileHelper;
import com.galdenix.bbwoo.util.TimeUtil;
import com.loopj.android.http.RequestParams;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.json.JSONObject;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.parts.Localpart;

/**
 * The class holds methods for sending and parsing messages
 */

public class IMUtils {
    private static final String TAG = "IMUtils";

    /**
     * The time starts as "now" and is replaced only when a delay stamp is present, so messages
     * delivered late keep their original send time. Extensions can arrive either as
     * DefaultExtensionElement or StandardExtensionElement, and both forms are read. For example,
     * ext-info with msg_type "2" and voice_length "7" gives type 2 and voice length 7. A missing
     * messageid leaves the id at the ChatRecord default.
     */
    public static ChatRecord getChatMessage(Message msg) {
        ChatRecord message = new ChatRecord();
        message.setSender(getLocalpart(msg.getFrom()));
        message.setReceiver(getLocalpart(msg.getTo()));
        message.setMessage(msg.getBody());
        // default current time
        message.setTime(TimeUtil.getFormatTime(new Date(), TimeUtil.stdFullSdf));
        // default UNREAD
        message.setStatus(ChatRecord.Status.UNREAD);

        // message ext parse
        List<ExtensionElement> extList = msg.getExtensions();
        for (int i = 0, len = extList.size(); i < len; i++) {
            ExtensionElement ext = extList.get(i);
            String eleName = ext.getElementName();
            // In this form, child values are looked up by element name. A missing msg_type gives
            // null, and Integer.parseInt(null) throws NumberFormatException out of this method.
            // Any non-numeric value throws the same way.
            if (ext instanceof DefaultExtensionElement) {
                DefaultExtensionElement de = (DefaultExtensionElement)ext;
                if (eleName.equals(IMService.TAG_EXT_INFO)) {
                    message.setType(Integer.parseInt(de.getValue(IMService.TAG_MSG_TYPE)));
                    String vlStr = de.getValue(IMService.TAG_VOICE_LENGTH);
                    if (!CommonLib.empty(vlStr)) {
                        message.setVoiceLength(Integer.parseInt(vlStr));
                    }
                } else if (eleName.equals(IMService.TAG_MESSAGE_ID)) {
                    // In this form the id is read from a child named "value". A non-numeric id
                    // throws NumberFormatException.
                    message.setId(Long.parseLong(de.getValue("value")));
                }
            } else if (ext instanceof StandardExtensionElement) {
                StandardExtensionElement se = (StandardExtensionElement)ext;
                if (eleName.equals(IMService.TAG_EXT_INFO)) {
                    StandardExtensionElement mtext = se.getFirstElement(IMService.TAG_MSG_TYPE);
                    if (mtext != null) {
                        message.setType(Integer.parseInt(mtext.getText()));
                    }
                    StandardExtensionElement vlext = se.getFirstElement(IMService.TAG_VOICE_LENGTH);
                    if (vlext != null) {
                        String vlStr = vlext.getText();
                        if (!CommonLib.empty(vlStr)) {
                            message.setVoiceLength(Integer.parseInt(vlStr));
                        }
                    }
                } else if (eleName.equals(IMService.TAG_MESSAGE_ID)) {
                    message.setId(Long.parseLong(se.getText()));
                }
            } else if (ext instanceof DelayInformation) {
                DelayInformation di = (DelayInformation)ext;
                Date ts = di.getStamp();
                message.setTime(TimeUtil.getFormatTime(ts, TimeUtil.stdFullSdf));
            }
        }
        return message;
    }

    /**
     * Sends nothing unless the connection is authenticated. It adds one userid child per contact,
     * for example two contacts give two userid elements inside lastmsg. The HashSet gives no fixed
     * order for those children. The IQ keeps Smack's default type, get, and the reply is parsed by
     * the LastMessageIQProvider that IMService registers.
     */
    public static void reqLastMessageIQ(XMPPConnection connection, HashSet<Contact> contacts) {
        if ((connection != null) && connection.isAuthenticated()) {
            final DefaultExtensionElement extension =
                    new DefaultExtensionElement(IMService.TAG_LAST_MSG, IMService.XMLNS_FRIENDSHIP);
            // Attributes must be written before rightAngleBracket closes the opening tag. Child
            // elements can be added only after it.
            final IQ.IQChildElementXmlStringBuilder builder = new IQ.IQChildElementXmlStringBuilder(extension);
            builder.rightAngleBracket();
            for (Contact contact : contacts) {
                builder.element(IMService.TAG_USERID, contact.getId());
            }
            // The override ignores the builder Smack passes in and returns the prebuilt one. So
            // the element name, namespace and content all come from the code above.
            IQ iq = new IQ(IMService.TAG_LAST_MSG) {
                @Override
                protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
                    return builder;
                }
            };
            try {
                Log.i(TAG, "Send last msg IQ: " + iq.toXML());
                connection.sendStanza(iq);
            } catch (Exception e) {
                Log.e(TAG, "Send last_message IQ failed: " + e.getMessage());
            }
        }
    }

    /**
     * Sends nothing when uid is empty or the session is not authenticated. The history element
     * carries with=uid and clear="1", and the IQ keeps the default type.
     */
    public static void clearMessageHistory(XMPPConnection connection, String uid) {
        if ((connection != null) && connection.isAuthenticated() && !CommonLib.empty(uid)) {
            final DefaultExtensionElement extension =
                    new DefaultExtensionElement(IMService.TAG_HISTORY, IMService.XMLNS_ARCHIVE);
            final IQ.IQChildElementXmlStringBuilder builder = new IQ.IQChildElementXmlStringBuilder(extension);
            builder.attribute("with", uid);
            builder.attribute("clear", "1");
            builder.rightAngleBracket();
            IQ iq = new IQ(IMService.TAG_HISTORY) {
                @Override
                protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
                    return builder;
                }
            };
            try {
                Log.i(TAG, "Send clear history IQ: " + iq.toXML());
                connection.sendStanza(iq);
            } catch (Exception e) {
                Log.e(TAG, "Send clear history IQ failed: " + e.getMessage());
            }
        }
    }

    /**
     * A positive time point asks for the page after that point, for example 42 gives
     * timepoint="42" num="15". Zero or a negative value asks for the first page: page="1"
     * num="15". The connection is taken from the shared OFConnection, not passed in. When it is
     * missing or not authenticated, the stanza is handed to postStanza instead of being sent.
     */
    public static void sendContactIQ(long timePoint) {
        final DefaultExtensionElement extension =
                new DefaultExtensionElement(IMService.TAG_CONTACT, IMService.XMLNS_FRIENDSHIP);
        final IQ.IQChildElementXmlStringBuilder builder = new IQ.IQChildElementXmlStringBuilder(extension);
        if (timePoint > 0) {
            builder.attribute("timepoint", Long.valueOf(timePoint).toString());
            builder.attribute("num", Integer.valueOf(IMService.NUM_CONTACT_PER_PAGE).toString());
        } else {
            builder.attribute("page", "1");
            builder.attribute("num", Integer.valueOf(IMService.NUM_CONTACT_PER_PAGE).toString());
        }
        builder.rightAngleBracket();
        IQ iq = new IQ(IMService.TAG_CONTACT) {
            @Override
            protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
                return builder;
            }
        };
        XMPPTCPConnection connection = OFConnection.getInstance().getConnection();
        if ((connection != null) && connection.isAuthenticated()) {
            try {
                Log.i(TAG, "Send contact list IQ: " + iq.toXML());
                connection.sendStanza(iq);
            } catch (Exception e) {
                Log.e(TAG, "Send contact list IQ failed: " + e.getMessage());
            }
        } else {
            OFConnection.getInstance().postStanza(iq);
        }
    }

    // send delete friendship IQ
    public static void deleteFriendship(XMPPConnection connection, String uid) {
        if ((connection != null) && connection.isAuthenticated()) {
            final DefaultExtensionElement extension =
                    new DefaultExtensionElement(IMService.TAG_FRIEND, IMService.XMLNS_FRIENDSHIP);
            final IQ.IQChildElementXmlStringBuilder builder = new IQ.IQChildElementXmlStringBuilder(extension);
            builder.attribute("action", "delete");
            builder.rightAngleBracket();
            builder.element("user1", UserInfoHolder.getInstance().getProfile().getId())
                    .element("user2", uid);

            IQ iq = new IQ(IMService.TAG_FRIEND) {
                @Override
                protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
                    return builder;
                }
            };
            iq.setType(IQ.Type.set);

            try {
                Log.i(TAG, "Send delete friend IQ: " + iq.toXML());
                connection.sendStanza(iq);
            } catch (Exception e) {
                Log.e(TAG, "Send delete friend IQ failed: " + e.getMessage());
            }
        }
    }

    // send the IQ to mark message as read
    public static void markMessageAsRead(XMPPConnection connection,
                                         String sender,
                                         String messageid) {
        if ((connection != null) && connection.isAuthenticated()) {

            final DefaultExtensionElement extension =
                    new DefaultExtensionElement(IMService.TAG_UNREAD, IMService.XMLNS_ARCHIVE);
            final IQ.IQChildElementXmlStringBuilder builder = new IQ.IQChildElementXmlStringBuilder(extension);
            builder.attribute("sender", sender);
            if (messageid != null) {
                builder.attribute("messageid", messageid);
            }
            builder.rightAngleBracket();
            IQ iq = new IQ(IMService.TAG_UNREAD) {
                @Override
                protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
                    return builder;
                }
            };
            iq.setType(IQ.Type.set);
            try {
                connection.sendStanza(iq);
            } catch (Exception e) {
                Log.e(TAG, "Send message mark as read IQ failed: " + e.getMessage());
            }
        }
    }

    // load the message history
    public static boolean getMessageHistory(XMPPConnection connection, String uid) {
        boolean success = true;
        if ((connection != null) && connection.isAuthenticated()) {
            final DefaultExtensionElement extension =
                    new DefaultExtensionElement(IMService.TAG_HISTORY, IMService.XMLNS_ARCHIVE);
            final IQ.IQChildElementXmlStringBuilder builder = new IQ.IQChildElementXmlStringBuilder(extension);
            builder.attribute("with", uid);
            builder.attribute("count", 100);
            builder.rightAngleBracket();
            IQ iq = new IQ(IMService.TAG_HISTORY) {
                @Override
                protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
                    return builder;
                }
            };
            try {
                Log.i(TAG, "Send history load IQ: " + iq.toXML());
                connection.sendStanza(iq);
            } catch (Exception e) {
                success = false;
                Log.e(TAG, "Send history load IQ failed: " + e.getMessage());
            }
        } else {
            success = false;
        }
        return success;
    }

    /**
     * Only chat-type messages are handled, and others are ignored. The message is stored before
     * the events are posted. The sender argument, not the sender parsed from the stanza, goes into
     * NewMessageEvent, which IMService.onNewMessage turns into conversation updates.
     * ContactUpdateEvent follows it.
     */
    public static void receiveMessage(String sender, Message msg) {
        if (msg.getType() == Message.Type.chat) {
            ChatRecord message = getChatMessage(msg);

            // store message into database and post notification
            BBWooApp.getMessageStorageManager().storeMessage(message);

            Log.i(TAG, "receive message:" + message.getMessage() + " type: " + message.getType() + " vl: " + message.getVoiceLength());
            // push message received event
            NewMessageEvent newMessageEvent = new NewMessageEvent(message.getId(),
                                                                  sender,
                                                                  message.getMessage(),
                                                                  message.getTime(),
                                                                  message.getType(),
                                                                  message.getVoiceLength());
            EventBus.getDefault().post(newMessageEvent);
            EventBus.getDefault().post(new ContactUpdateEvent());

            // check whether the app is running in background
            if (!BBWooApp.isIsAppActive()) {
                Intent intent = new Intent(BBWooApp.getContext(), HomeActivity.class);
                intent.putExtra("init_page", 2);
                BBWooApp.getNotificationManager().sendNotification("You got a new message.", intent);
            }
        }
    }

    /**
     * Fetches the profile from "base/intro" for uid. On success with a "user" object, it saves the
     * contact, makes sure a conversation exists, and then delivers msg (if non-null) under the
     * contact's id. The callback runs last. If there is no "user" object, or on cancel or failure,
     * nothing happens and the callback is not called.
     */
    public static void getAndSaveUserDetail(final String uid,
                                            final Message msg,
                                            final boolean isLocked,
                                            final String matchTime,
                                            final CallBack callBack) {
        RequestParams params = new RequestParams();
        params.put("check_user_id", uid);
        NetClient.getInstance().submitRequest("base/intro", params, new NetClient.OnJsonHttpResponseCallBack() {
            @Override
            public void onSuccess(JSONObject respObj) {
                final JSONObject userObj = respObj.optJSONObject("user");
                if (userObj != null) {
                    Contact contact = new Contact();
                    ProfileHelper.initProfile(contact, userObj);
                    contact.setMatchTime(matchTime);

                    // mark lock for normal user
                    if (!UserInfoHolder.getInstance().getProfile().isVip() && isLocked) {
                        contact.setLocked(true);
                    } else {
                        contact.setLocked(false);
                    }
                    // store the contact into database
                    BBWooApp.getDatabaseService().storeFriend(contact);
                    // get or create conversation
                    ConversationManager.getInstance().getConversation(contact);
                    if (msg != null) {
                        receiveMessage(contact.getId(), msg);
                    }

                    if (callBack != null) {
                        callBack.process();
                    }
                }
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onFail(JSONObject error) {
            }
        });
    }

    /**
     * The match time is set to the current time whenever the page opens. The "locked" extra is
     * added only when a conversation with this user already exists, so new chats start without it.
     */
    public static void showChatPage(BaseActivity activity, User user) {
        // create contact
        Contact contact = new Contact(user.getId(),
                                      user.getNickname(),
                                      user.getHeadImage(),
                                      user.getGender());
        // set the match time to current
        contact.setMatchTime(TimeUtil.getFormatTime(new Date(), TimeUtil.stdFullSdf));
        Intent intent = new Intent(activity, ChatActivity.class);
        intent.putExtra("user", contact);
        intent.putExtra("option", true);

        if (ConversationManager.getInstance().isConversationExists(user.getId())) {
            intent.putExtra("locked",
                            ConversationManager.getInstance().getConversation(user.getId()).isLocked());
        }

        activity.startNextActivity(intent);
    }

    /**
     * Joins "m", uid1, "-", uid2, "-" and a random UUID. For example, uid1 "12" and uid2 "34" give
     * "m12-34-" followed by 36 UUID characters, so two calls with the same users still differ.
     */
    public static String createMessageStanzaId(String uid1, String uid2) {
        StringBuffer sb = new StringBuffer();
        sb.append("m");
        sb.append(uid1);
        sb.append("-");
        sb.append(uid2);
        sb.append("-");
        sb.append(UUID.randomUUID().toString());

        return sb.toString();
    }

    /**
     * Returns an empty string, never null, when the jid is null or has no localpart, such as a
     * bare domain. Callers therefore get "" rather than null for a missing from or to.
     */
    public static String getLocalpart(Jid jid) {
        String ret = "";
        if (jid != null) {
            Localpart localpart = jid.getLocalpartOrNull();
            if (localpart != null) {
                ret = localpart.toString();
            }
        }
        return ret;
    }
}
