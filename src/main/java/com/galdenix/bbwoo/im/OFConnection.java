/*
 * Holds the single XMPP TCP connection to the chat server and the steps that bring it up.
 * getConnection builds the connection lazily, openConnection connects, login signs in with the
 * stored profile id and session password, and sendOnlinePresence announces the user afterwards.
 * Stanzas posted while offline wait in delayStanzaList, and sendDelayStanzas flushes them in order
 * once the connection is authenticated. The public status field is set here only by
 * closeConnection.
 */
package com.galdenix.bbwoo.im;

import android.util.Log;

import com.galdenix.bbwoo.BBWooApp;
import com.galdenix.bbwoo.UserInfoHolder;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jxmpp.stringprep.XmppStringprepException;

public class OFConnection {
    private static final String TAG = "OFConnection";

    /**
     * Host and port come from the bbwoo.xmpp.host and bbwoo.xmpp.port system properties and fall
     * back to defaults when those are unset; the XMPP domain is fixed.
     */
    private static final String SERVER_HOST = System.getProperty("bbwoo.xmpp.host", "xmpp.host.example");
    private static final int SERVER_PORT = Integer.getInteger("bbwoo.xmpp.port", 5222);
    public static final String XMPP_DOMAIN = "xmpp.host.example";

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static OFConnection instance = new OFConnection();

    private XMPPTCPConnection connection = null;

    public Status status = Status.DISCONNECTED;

    private Deque<Stanza> delayStanzaList = new ConcurrentLinkedDeque<>();

    public static OFConnection getInstance() {
        return instance;
    }

    /**
     * Returns null if building the connection throws, for example when the host name cannot be
     * resolved; the error is only logged, so callers must allow for a null result.
     */
    public XMPPTCPConnection getConnection() {
        if (connection == null) {
            try {
                createConnection();
            } catch (Exception ex) {
                Log.e(TAG, "Create xmpp connection failed.", ex);
            }
        }

        return connection;
    }

    void createConnection() throws UnknownHostException, XmppStringprepException {
        SmackConfiguration.DEBUG = true;

        // TLS is required, compression is off, and presence is not sent automatically on login, so
        // sendOnlinePresence must be called separately.
        XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
                .setHostAddress(InetAddress.getByName(SERVER_HOST))
                .setHost(SERVER_HOST)
                .setPort(SERVER_PORT)
                .setXmppDomain(XMPP_DOMAIN)
                .setResource("android")
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                .setCompressionEnabled(false)
                .setSendPresence(false)
                .setCompressionEnabled(false)
                .setDebuggerEnabled(true).build();
        connection = new XMPPTCPConnection(config);
        // Requests that wait for a reply give up after 30 000 ms.
        connection.setPacketReplyTimeout(30 * 1000); // 30s
    }

    boolean openConnection() {
        try {
            // A null from getConnection raises inside the try, so it is reported as false like any
            // other connect failure.
            getConnection().connect();
            return true;
        } catch (Exception ex) {
            Log.e(TAG, "Open connection failed: " + ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * Connects first when no connection object exists, ignoring whether that succeeded; login is
     * skipped when either the profile or the session token is missing, and any failure is only
     * logged.
     */
    void login() {
        try {
            if (connection == null) {
                openConnection();
            }
            if (UserInfoHolder.getInstance().getProfile() == null
                    || BBWooApp.getAuthStatusManager().getSessionToken() == null) {
                return;
            }
            connection.login(UserInfoHolder.getInstance().getProfile().getId(), BBWooApp.getAuthStatusManager().getSessionToken().getPwd());
        } catch (Exception ex) {
            Log.e(TAG, "Xmpp Login failed", ex);
        }
    }

    void closeConnection() {
        try {
            // The status is reset before disconnecting, so it reads DISCONNECTED even if
            // disconnect throws.
            status = Status.DISCONNECTED;
            if (connection != null) {
                connection.disconnect();
            }
            Log.i(TAG, "XMPP Connection is closed!");
        } catch (Exception ex) {
        }

    }

    void sendOnlinePresence() {
        if (connection != null) {
            try {
                Log.i(TAG, "Sending online presence.");
                connection.sendStanza(new Presence(Presence.Type.available));
            } catch (Exception ex) {
                Log.e(TAG, "Send online presence failed.", ex);
            }
        }
    }

    public Status getConnectionStatus() {
        return status;
    }

    public enum Status {
        DISCONNECTED,
        CONNECTED,
        AUTHENTICATED
    }

    /**
     * Queues the stanza for later instead of sending it now; the concurrent deque lets other
     * threads offer and poll at the same time.
     */
    public synchronized void postStanza(Stanza stanza) {
        delayStanzaList.offer(stanza);
    }

    /**
     * Drains the queue oldest first until poll returns null. A stanza whose send throws is logged
     * and dropped, not requeued. When the connection is not authenticated, nothing is sent and the
     * queue is kept.
     */
    public void sendDelayStanzas() {
        if (connection != null && connection.isAuthenticated()) {
            Stanza stanza = delayStanzaList.poll();
            while (stanza != null) {
                try {
                    connection.sendStanza(stanza);
                } catch (Exception e) {
                    Log.e(TAG, "Send delay stanza failed", e);
                }
                stanza = delayStanzaList.poll();
            }
        }
    }
}
