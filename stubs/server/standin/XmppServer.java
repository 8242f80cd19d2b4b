// Stand-in for the app's XMPP chat server (docs/xmpp.md) on a Store: STARTTLS (key from javax.net.ssl.keyStore),
// SASL PLAIN (uid / md5 password), bind, session, ping, presence, chat routing with offline delivery and the
// friendship/archive IQs. One thread per client; XML read with StAX.
package standin;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import standin.Store.Link;
import standin.Store.Msg;
import standin.Store.User;

public class XmppServer {
    private static final String DOMAIN = "xmpp.host.example";
    private static final String CHAT_DOMAIN = "chat.messenger.example";

    private Store store;
    private ServerSocket serverSocket;
    private final Set<Client> clients = ConcurrentHashMap.newKeySet();

    private static class El {
        final String name, ns;
        final Map<String, String> attrs = new HashMap<>();
        final List<El> children = new ArrayList<>();
        final StringBuilder text = new StringBuilder();

        El(String name, String ns) {
            this.name = name;
            this.ns = ns;
        }

        El child(String name) {
            for (El e : children) {
                if (e.name.equals(name)) {
                    return e;
                }
            }
            return null;
        }

        String childText(String name) {
            El e = child(name);
            return e == null ? null : e.text.toString().trim();
        }
    }

    /** Listens on loopback; port 0 picks a free one. Returns the port. */
    public int start(int port, Store store) throws IOException {
        this.store = store;
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Client c = new Client(serverSocket.accept());
                    clients.add(c);
                    daemon(c, "xmpp-client");
                } catch (IOException e) {
                    return;
                }
            }
        });
        daemon(t, "xmpp-accept");
        return serverSocket.getLocalPort();
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        for (Client c : clients) {
            c.close();
        }
    }

    private static void daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private class Client implements Runnable {
        private Socket socket;
        private XMLStreamReader in;
        private Writer out;
        private boolean tls;
        private String uid, jid;
        private volatile boolean available;

        Client(Socket socket) {
            this.socket = socket;
        }

        private void open(Socket s) throws IOException {
            socket = s;
            out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
            try {
                in = XMLInputFactory.newFactory().createXMLStreamReader(s.getInputStream(), "UTF-8");
            } catch (XMLStreamException e) {
                throw new IOException(e);
            }
        }

        @Override
        public void run() {
            try {
                open(socket);
                newStream();
                for (El e = read(); e != null; e = read()) {
                    if (e.name.equals("starttls") && !tls) {
                        send("<proceed xmlns='urn:ietf:params:xml:ns:xmpp-tls'/>");
                        SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                                .createSocket(socket, null, socket.getPort(), true);
                        ssl.setUseClientMode(false);
                        ssl.startHandshake();
                        open(ssl);
                        tls = true;
                        newStream();
                    } else if (e.name.equals("auth") && tls && uid == null) {
                        auth(e);
                    } else if (uid == null) {
                        break;
                    } else if (e.name.equals("iq")) {
                        iq(e);
                    } else if (e.name.equals("message")) {
                        message(e);
                    } else if (e.name.equals("presence") && e.attrs.get("to") == null) {
                        presence(e.attrs.get("type") == null);
                    }
                }
                send("</stream:stream>");
            } catch (IOException | XMLStreamException ignored) {
            } finally {
                close();
            }
        }

        private void newStream() throws IOException, XMLStreamException {
            while (in.next() != XMLStreamReader.START_ELEMENT) {
            }
            String features = !tls ? "<starttls xmlns='urn:ietf:params:xml:ns:xmpp-tls'><required/></starttls>"
                    : uid == null ? "<mechanisms xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><mechanism>PLAIN</mechanism></mechanisms>"
                    : "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/><session xmlns='urn:ietf:params:xml:ns:xmpp-session'/>";
            send("<?xml version='1.0' encoding='UTF-8'?><stream:stream xmlns='jabber:client'"
                    + " xmlns:stream='http://etherx.jabber.org/streams' from='" + DOMAIN + "' id='" + UUID.randomUUID()
                    + "' version='1.0' xml:lang='en'><stream:features>" + features + "</stream:features>");
        }

        /** The next top-level element, or null at the end of the stream. */
        private El read() throws XMLStreamException {
            while (in.hasNext()) {
                int event = in.next();
                if (event == XMLStreamReader.START_ELEMENT) {
                    return element();
                } else if (event == XMLStreamReader.END_ELEMENT) {
                    return null;
                }
            }
            return null;
        }

        private El element() throws XMLStreamException {
            El e = new El(in.getLocalName(), in.getNamespaceURI());
            for (int i = 0; i < in.getAttributeCount(); i++) {
                e.attrs.put(in.getAttributeLocalName(i), in.getAttributeValue(i));
            }
            while (true) {
                int event = in.next();
                if (event == XMLStreamReader.START_ELEMENT) {
                    e.children.add(element());
                } else if (event == XMLStreamReader.CHARACTERS || event == XMLStreamReader.CDATA) {
                    e.text.append(in.getText());
                } else if (event == XMLStreamReader.END_ELEMENT) {
                    return e;
                }
            }
        }

        private void auth(El e) throws IOException, XMLStreamException {
            String[] parts = new String(Base64.getDecoder().decode(e.text.toString().trim()), StandardCharsets.UTF_8)
                    .split("\0", -1);
            // The PLAIN message is checked only for its authentication identity and password, and
            // any authorization identity in the first field is ignored. RFC 4616 requires a server
            // to refuse a login unless that user may act as the requested identity.
            User u = "PLAIN".equals(e.attrs.get("mechanism")) && parts.length == 3 ? store.user(parts[1]) : null;
            if (u == null || !parts[2].equals(u.password)) {
                send("<failure xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><not-authorized/></failure>");
                return;
            }
            uid = u.uid;
            send("<success xmlns='urn:ietf:params:xml:ns:xmpp-sasl'/>");
            newStream();
        }

        private void presence(boolean available) {
            synchronized (XmppServer.this) {
                this.available = available;
                if (!available) {
                    return;
                }
                synchronized (store) {
                    for (Msg m : store.messages) {
                        if (m.to.equals(uid) && m.pending) {
                            m.pending = false;
                            send(chat(m, format(m.time, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "UTC")));
                        }
                    }
                }
            }
        }

        private void message(El e) {
            String peer = localpart(e.attrs.get("to"));
            String body = e.childText("body");
            El ext = e.child("ext-info");
            if (!"chat".equals(e.attrs.get("type")) || body == null || ext == null || store.user(peer) == null
                    || store.isBlocked(uid, peer) || store.isBlocked(peer, uid)) {
                return;
            }
            Msg m = store.addMessage(uid, peer, body, (int) number(ext.childText("msg_type"), 1),
                    (int) number(ext.childText("voice_length"), 0));
            m.unlock = "1".equals(ext.childText("unlock"));
            store.addBadge(peer, "message");
            String id = e.attrs.get("id");
            send("<message type='normal'" + (id == null ? "" : " id='" + esc(id) + "'") + " from='" + peer + "@"
                    + CHAT_DOMAIN + "' to='" + jid + "'><messageid xmlns='urn:xmpp:property'>" + m.id
                    + "</messageid></message>");
            synchronized (XmppServer.this) {
                Client to = online(peer);
                if (to == null) {
                    m.pending = true;
                } else {
                    to.send(chat(m, null));
                }
            }
        }

        private void iq(El iq) {
            String type = iq.attrs.get("type");
            El q = iq.children.isEmpty() ? null : iq.children.get(0);
            if (!"get".equals(type) && !"set".equals(type)) {
                return;
            }
            String child = "";
            switch (q == null ? "" : q.name) {
                case "bind":
                    String resource = q.childText("resource");
                    jid = uid + "@" + DOMAIN + "/" + (resource == null || resource.isEmpty() ? "android" : resource);
                    synchronized (XmppServer.this) {
                        for (Client c : clients) {
                            if (c != this && uid.equals(c.uid)) {
                                c.send("<stream:error><conflict xmlns='urn:ietf:params:xml:ns:xmpp-streams'/>"
                                        + "</stream:error></stream:stream>");
                                c.close();
                            }
                        }
                    }
                    child = "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><jid>" + esc(jid) + "</jid></bind>";
                    break;
                case "session":
                case "ping":
                    break;
                case "contact":
                    child = contact(q);
                    break;
                case "history":
                    child = history(q);
                    break;
                case "lastmsg":
                    child = lastMessages(q);
                    break;
                case "unread":
                    store.markRead(uid, q.attrs.get("sender"), number(q.attrs.get("messageid"), 0));
                    break;
                case "query":
                    if ("jabber:iq:roster".equals(q.ns)) {
                        child = "<query xmlns='jabber:iq:roster'/>";
                        break;
                    }
                    // fall through
                case "friend":
                    if ("delete".equals(q.attrs.get("action"))) {
                        store.removeFriend(uid, q.childText("user2"));
                        break;
                    }
                    // fall through
                default:
                    child = "<error type='cancel'><service-unavailable xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error>";
                    type = "error";
            }
            String to = iq.attrs.get("to");
            send("<iq type='" + (type.equals("error") ? "error" : "result") + "' id='" + esc(iq.attrs.get("id")) + "'"
                    + (to == null ? "" : " from='" + esc(to) + "'") + (jid == null ? "" : " to='" + esc(jid) + "'")
                    + ">" + child + "</iq>");
        }

        /** Friends newest conversation first (none last), from page or after timepoint (ms). */
        private String contact(El q) {
            long num = number(q.attrs.get("num"), 15);
            long timepoint = number(q.attrs.get("timepoint"), 0);
            long skip = (number(q.attrs.get("page"), 1) - 1) * num;
            StringBuilder sb = new StringBuilder("<contact xmlns='urn:xmpp:friendship'>");
            synchronized (store) {
                List<Link> links = store.friendsOf(uid);
                Map<Link, Msg> last = new HashMap<>();
                for (Link l : links) {
                    List<Msg> msgs = store.messages(uid, peer(l));
                    last.put(l, msgs.isEmpty() ? null : msgs.get(msgs.size() - 1));
                }
                links.sort((a, b) -> Long.compare(time(last.get(b)), time(last.get(a))));
                for (Link l : links) {
                    Msg m = last.get(l);
                    if (timepoint > 0 && time(m) / 1000 * 1000 >= timepoint || skip-- > 0) {
                        continue;
                    }
                    if (num-- == 0) {
                        break;
                    }
                    User u = store.user(peer(l));
                    sb.append("<friend><uid>").append(u.uid).append("</uid><nickname>").append(esc(u.nickname))
                            .append("</nickname><headimg>").append(esc(u.headimg)).append("</headimg><date>")
                            .append(format(l.time, "yyyy-MM-dd HH:mm:ss", null)).append("</date><vip>")
                            .append(u.vipStatus > 0).append("</vip><status>").append(unlocked(uid, u) ? 1 : 0)
                            .append("</status>");
                    if (m != null) {
                        sb.append("<last_message><msgid>").append(m.id).append("</msgid><sender>").append(m.from)
                                .append("</sender><receiver>").append(m.to).append("</receiver><msgtype>")
                                .append(m.type).append("</msgtype><msgbody>").append(esc(m.body))
                                .append("</msgbody><msgtime_new>").append(m.time).append("</msgtime_new></last_message>");
                    }
                    sb.append("</friend>");
                }
            }
            return sb.append("</contact>").toString();
        }

        private String history(El q) {
            String with = q.attrs.get("with");
            if ("1".equals(q.attrs.get("clear"))) {
                store.clearMessages(uid, with);
                return "";
            }
            StringBuilder sb = new StringBuilder("<history xmlns='urn:xmpp:archive' with='" + esc(with) + "'>");
            synchronized (store) {
                List<Msg> msgs = store.messages(uid, with);
                int count = (int) number(q.attrs.get("count"), msgs.size());
                for (Msg m : msgs.subList(Math.max(0, msgs.size() - count), msgs.size())) {
                    sb.append("<message><sender>").append(m.from).append("</sender><id>").append(m.id)
                            .append("</id><body>").append(esc(m.body)).append("</body><type>").append(m.type)
                            .append("</type><time>").append(format(m.time, "yyyy-MM-dd HH:mm:ss", "GMT"))
                            .append("</time>").append(m.voice > 0 ? "<voice>" + m.voice + "</voice>" : "")
                            .append("</message>");
                }
            }
            return sb.append("</history>").toString();
        }

        private String lastMessages(El q) {
            StringBuilder sb = new StringBuilder("<lastmsg xmlns='urn:xmpp:friendship'>");
            for (El e : q.children) {
                List<Msg> msgs = store.messages(uid, e.text.toString().trim());
                if (!msgs.isEmpty()) {
                    Msg m = msgs.get(msgs.size() - 1);
                    sb.append("<last_message><sender>").append(m.from).append("</sender><userid>")
                            .append(m.from.equals(uid) ? m.to : m.from).append("</userid><id>").append(m.id)
                            .append("</id><time>").append(format(m.time, "yyyy-MM-dd HH:mm:ss", null))
                            .append("</time><message>").append(esc(m.body)).append("</message></last_message>");
                }
            }
            return sb.append("</lastmsg>").toString();
        }

        private String peer(Link l) {
            return l.from.equals(uid) ? l.to : l.from;
        }

        synchronized void send(String xml) {
            try {
                out.write(xml);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            clients.remove(this);
            available = false;
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** The client of uid that sent available presence, or null. */
    private Client online(String uid) {
        for (Client c : clients) {
            if (c.available && uid.equals(c.uid)) {
                return c;
            }
        }
        return null;
    }

    /** A match, a VIP on either side or a message sent with unlock=1 unlocks uid's conversation with peer. */
    private boolean unlocked(String uid, User peer) {
        if (store.isMatch(uid, peer.uid) || peer.vipStatus > 0 || store.user(uid).vipStatus > 0) {
            return true;
        }
        for (Msg m : store.messages(uid, peer.uid)) {
            if (m.unlock) {
                return true;
            }
        }
        return false;
    }

    /** The chat message as relayed to its receiver, with the unlock the contact list would give. */
    private String chat(Msg m, String stamp) {
        return "<message type='chat' id='" + m.id + "' from='" + m.from + "@" + CHAT_DOMAIN + "' to='" + m.to + "@"
                + CHAT_DOMAIN + "'><body>" + esc(m.body) + "</body><ext-info><msg_type>" + m.type
                + "</msg_type><unlock>" + (unlocked(m.to, store.user(m.from)) ? 1 : 0) + "</unlock>"
                + (m.voice > 0 ? "<voice_length>" + m.voice + "</voice_length>" : "")
                + "</ext-info><messageid xmlns='urn:xmpp:property'>" + m.id + "</messageid>"
                + (stamp == null ? "" : "<delay xmlns='urn:xmpp:delay' from='" + DOMAIN + "' stamp='" + stamp + "'/>")
                + "</message>";
    }

    private static long time(Msg m) {
        return m == null ? 0 : m.time;
    }

    private static String localpart(String jid) {
        return jid == null || jid.indexOf('@') < 0 ? "" : jid.substring(0, jid.indexOf('@'));
    }

    private static long number(String s, long def) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    private static String format(long millis, String pattern, String zone) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        if (zone != null) {
            f.setTimeZone(TimeZone.getTimeZone(zone));
        }
        return f.format(new Date(millis));
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("'", "&apos;").replace("\"", "&quot;");
    }
}
