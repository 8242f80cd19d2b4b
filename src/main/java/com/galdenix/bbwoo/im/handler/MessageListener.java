/*
 * Handles incoming message stanzas by their type. For a chat message, it reads the lock flag, then
 * either fetches and saves the unknown sender's details or delivers the message into the existing
 * conversation. It unlocks that conversation first when the new message is unlocked. A normal
 * message carrying a "messageid" extension counts as a send acknowledgement and cancels the
 * matching failure timer in MessageSendStatusManager.
 */
package com.galdenix.bbwoo.im.handler;

import android.util.Log;

import com.galdenix.bbwoo.BBWooApp;
import com.galdenix.bbwoo.data.Conversation;
import com.galdenix.bbwoo.event.UnlockMessageEvent;
import com.galdenix.bbwoo.im.ConversationManager;
import com.galdenix.bbwoo.im.IMUtils;
import com.galdenix.bbwoo.im.MessageSendStatusManager;
import com.galdenix.bbwoo.util.CommonLib;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
import org.jxmpp.jid.Jid;

public class MessageListener implements StanzaListener {
    private static final String TAG = "MessageListener";
    @Override
    public void processStanza(Stanza packet) {
        Log.i(TAG, "Recv Message packet: " + packet.toXML());
        if (packet instanceof Message) {
            Message message = (Message) packet;
            Jid from = message.getFrom();
            // The contact id is the local part of the sender's JID, the text before the @; a
            // missing sender or local part drops the message.
            String contactId = null;
            if (from != null && from.getLocalpartOrNull() != null) {
                contactId = from.getLocalpartOrNull().toString();
            }
            if (CommonLib.empty(contactId)) {
                return;
            }
            if (message.getType() == Message.Type.chat) {
                // chat message, save to storage
                // Only the first "ext-info" element decides; unlock="0" marks the message as locked
                boolean unlocked = true;
                for (ExtensionElement extensionElement : message.getExtensions()) {
                    if ("ext-info".equals(extensionElement.getElementName())) {
                        if (extensionElement instanceof StandardExtensionElement) {
                            StandardExtensionElement unlock = ((StandardExtensionElement) extensionElement).getFirstElement("unlock");
                            if (unlock != null && "0".equals(unlock.getText())) {
                                unlocked = false;
                            }
                        }
                        break;
                    }
                }

                // Unknown senders go to IMUtils together with the message, and !unlocked is passed
                // as the locked flag.
                if (!BBWooApp.getDatabaseService().isFriend(contactId)) {
                    // Contact not exist, get contact info
                    IMUtils.getAndSaveUserDetail(contactId, message, !unlocked, null, null);
                } else {
                    // Conversation is existing, recv new message
                    Conversation c = ConversationManager.getInstance().getConversation(contactId);

                    // A locked conversation is unlocked, and UnlockMessageEvent posted, before the
                    // message is delivered; an unlocked conversation is never locked again here.
                    if (c.isLocked() && unlocked) {
                        c.unlock();
                        EventBus.getDefault().post(new UnlockMessageEvent(contactId));
                    }

                    IMUtils.receiveMessage(contactId, message);
                }
            } else if (message.getType() == Message.Type.normal) {
                // The key is the acknowledgement's own stanza id, so it must equal the sent
                // message's id for the timer to be cancelled; extra matches are harmless because
                // unknown ids are ignored.
                for (ExtensionElement ele : message.getExtensions()) {
                    if ("messageid".equals(ele.getElementName())) {
                        Log.i("MsgStatus", "remove message status task id=" + message.getStanzaId());
                        MessageSendStatusManager.getInstance().removeStatusTimerTask(message.getStanzaId());
                    }
                }
            }
        }
    }
}
