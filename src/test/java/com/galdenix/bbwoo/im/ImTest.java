/*
 * Base for chat tests. Each other member is a Peer, a Smack XMPP client that connects to the host
 * and port given by system properties and logs in with the member's uid and hashed password. Peers
 * send stanzas shaped as the app's and queue the chat messages they receive, which next() waits
 * on. Every peer made through peer() is disconnected after the test; helpers also make members
 * with avatars and friendships and find contact rows on the chat tab.
 */
package com.galdenix.bbwoo.im;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galdenix.bbwoo.AppTest;
import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.presentation.activity.HomeActivity;
import com.galdenix.bbwoo.util.MD5Util;
import com.google.android.material.tabs.TabLayout;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.After;
import org.jxmpp.jid.impl.JidCreate;

import start.Host;
import standin.Store;

/** Chat tests: the app is one member, the others chat through their own Smack clients (Peer). */
public abstract class ImTest extends AppTest {
    private final List<Peer> peers = new ArrayList<>();

    /** The other side of a chat: a member's Smack client with the app's connection settings, sending as the app sends. */
    protected static class Peer {
        public final Store.User user;
        private final XMPPTCPConnection connection;
        /**
         * Filled by the connection's listener thread and drained by next() on the test thread, so
         * the queue is a thread-safe one.
         */
        private final BlockingQueue<Message> chats = new LinkedBlockingQueue<>();

        Peer(Store.User user) throws Exception {
            this.user = user;
            String host = System.getProperty("bbwoo.xmpp.host");
            // Both system properties must be set; without the port, Integer.getInteger gives null
            // and unboxing it throws.
            connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                    .setHostAddress(InetAddress.getByName(host)).setHost(host).setPort(Integer.getInteger("bbwoo.xmpp.port"))
                    .setXmppDomain(OFConnection.XMPP_DOMAIN).setResource("android")
                    .setSecurityMode(ConnectionConfiguration.SecurityMode.required).setSendPresence(false).build());
            // The filter passes only Message stanzas, so the cast holds; messages of types other
            // than chat are dropped.
            connection.addAsyncStanzaListener(s -> {
                if (((Message) s).getType() == Message.Type.chat) chats.add((Message) s);
            }, new StanzaTypeFilter(Message.class));
            connection.connect();
            connection.login(user.uid, MD5Util.getMD5_32(PASSWORD));
            // setSendPresence(false) stops the login from sending presence, so it is sent here,
            // after login.
            connection.sendStanza(new Presence(Presence.Type.available));
        }

        /** Sends as ConversationManager.sendMessage does for a sender of the given VIP status. */
        public void send(Store.User to, String body, boolean vip) throws Exception {
            Message msg = new Message(JidCreate.entityBareFrom(to.uid + "@chat.messenger.example"), body);
            msg.setType(Message.Type.chat);
            // Stanza ids come from the app's IMUtils scheme for this sender and receiver.
            msg.setStanzaId(IMUtils.createMessageStanzaId(user.uid, to.uid));
            // ext-info carries msg_type 1, and unlock is 1 for a VIP sender or 0 otherwise; ext()
            // reads such fields back from received messages.
            DefaultExtensionElement ext = new DefaultExtensionElement("ext-info", "");
            ext.setValue("msg_type", "1");
            ext.setValue("unlock", vip ? "1" : "0");
            msg.addExtension(ext);
            connection.sendStanza(msg);
        }

        /** The next chat message delivered to this member. */
        public Message next() {
            Message[] m = new Message[1];
            // poll does not block; the assignment inside the condition keeps the message found for
            // the return.
            Host.await("a message for " + user.nickname, () -> (m[0] = chats.poll()) != null);
            return m[0];
        }
    }

    protected Peer peer(Store.User u) throws Exception {
        Peer p = new Peer(u);
        peers.add(p);
        return p;
    }

    protected static String ext(Message m, String name) {
        // Fails with a cast or null error when the message lacks ext-info or the named child.
        return ((StandardExtensionElement) m.getExtension("ext-info", "jabber:client")).getFirstElement(name).getText();
    }

    @After
    public void disconnectPeers() {
        // Only peers made through peer() are tracked here.
        for (Peer p : peers) p.connection.disconnect();
    }

    /** A member with the avatar sign-up gives. */
    protected Store.User person(String nickname, int gender) {
        Store.User u = member(nickname, gender);
        // headimg is "a" plus the uid: uid 12 gets a12.
        u.headimg = "a" + u.uid;
        return u;
    }

    /** A friend of a through a match, with one message to a the given minutes ago. */
    protected Store.User matchedFriend(Store.User a, String nickname, int minutesAgo) {
        Store.User f = person(nickname, 1);
        store.addLink(store.matches, f.uid, a.uid, null);
        store.addLink(store.friends, f.uid, a.uid, null);
        // The link goes into both matches and friends. The message time moves back by minutes
        // times 60000 ms, so 5 minutes ago is 300000 ms earlier.
        store.addMessage(f.uid, a.uid, "hi from " + nickname, 1, 0).time -= minutesAgo * 60000L;
        return f;
    }

    protected static void openChats(HomeActivity home) {
        ((TabLayout) home.findViewById(R.id.home_foot_tabs)).getTabAt(2).view.performClick();
        // Waits for the contact list view, which exists only once the chat tab's content is shown.
        Host.await("chat tab", () -> Host.top().findViewById(R.id.contact_list) != null);
    }

    protected static RecyclerView contacts() {
        return Host.top().findViewById(R.id.contact_list);
    }

    /** The contact row of that nickname on the screen, or null. */
    protected static View row(String nickname) {
        // Only rows the RecyclerView has laid out are looked at, so a contact scrolled out of view
        // gives null.
        for (int i = 0; i < contacts().getChildCount(); i++) {
            View v = contacts().getChildAt(i);
            if (nickname.equals(text(v, R.id.contact_list_item_nickname))) return v;
        }
        return null;
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
