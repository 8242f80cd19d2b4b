// Stand-in for the app servers' database: one in-memory store shared by the API and XMPP stand-ins.
// Lock the store (synchronized (store)) around compound reads or writes of its public collections.
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Store implements Serializable {

    public static class User implements Serializable {
        public String uid, email, password, nickname = "", birthday = "", headimg = "", aboutMe = "", aboutMyMatch = "";
        public String verifyImg = "", country = "", state = "", city = "", deviceToken = "";
        public int gender, vipStatus, verifyStatus = 1, isTester;
        public boolean banned;
        public long hobby, created, lastLogin, msgCleared;
        public Double lx, ly;
        /** height, weight and the 1-based profile codes (body_type, ethnicity, ...), by API name. */
        public final Map<String, Integer> ints = new HashMap<>();
        public final List<String> album = new ArrayList<>();
        public final Map<String, Integer> badge = new HashMap<>();
        public final Map<String, Integer> setting = new HashMap<>();
    }

    /** A relation from one user to another (like, unlike, match, flirt, visit, friend, block, follow). */
    public static class Link implements Serializable {
        public String from, to, date;
        public long time;
    }

    public static class Msg implements Serializable {
        public long id, time;
        public String from, to, body;
        public int type, voice;
        /** unlock: sent with unlock=1 (a VIP sender); pending: not yet delivered to its offline receiver. */
        public boolean read, unlock, pending;
        public final Set<String> hiddenFor = new HashSet<>();
    }

    public static class Moment implements Serializable {
        public long id, time;
        public String by, text, location;
        public Double lx, ly;
        public final List<String> photos = new ArrayList<>();
        public final List<String> likes = new ArrayList<>();
    }

    public static class Comment implements Serializable {
        public long id, momentId, time;
        public String by, at, content;
    }

    public static class Event implements Serializable {
        public long id, time;
        public String to, by, content;
    }

    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, String> tokens = new HashMap<>();
    /** Verification codes by email, as mailed by base/forgot_pwd and base/set_pwd. */
    public final Map<String, String> codes = new HashMap<>();
    public final Map<String, Long> codeTimes = new HashMap<>();
    public final List<Link> likes = new ArrayList<>(), unlikes = new ArrayList<>(), matches = new ArrayList<>(),
            flirts = new ArrayList<>(), visits = new ArrayList<>(), friends = new ArrayList<>(),
            blocks = new ArrayList<>(), follows = new ArrayList<>();
    public final List<HashMap<String, String>> reports = new ArrayList<>(), feedback = new ArrayList<>(),
            contacts = new ArrayList<>();
    public final List<Moment> moments = new ArrayList<>();
    public final List<Comment> comments = new ArrayList<>();
    public final List<Event> events = new ArrayList<>();
    public final List<Msg> messages = new ArrayList<>();
    /** Uploaded files by media path "uid/folder/id.ext". */
    public final Map<String, byte[]> files = new HashMap<>();
    public String version = "1.1.5", minVersion = "1.1.5", versionUrl = "", versionContent = "";
    private long nextId = 1;
    private int nextUid = 1001;

    /** Creates an account as base/sign_up does, without an avatar. */
    public synchronized User addUser(String email, String md5Password, String nickname, int gender, String birthday) {
        User u = new User();
        u.uid = String.valueOf(nextUid++);
        u.email = email;
        u.password = md5Password;
        u.nickname = nickname;
        u.gender = gender;
        u.birthday = birthday;
        u.created = u.lastLogin = System.currentTimeMillis();
        for (String key : new String[]{"match", "message", "moment"}) {
            u.setting.put(key, 1);
        }
        users.put(u.uid, u);
        return u;
    }

    /** The only way to make a user VIP. */
    public synchronized void setVip(String uid, boolean vip) {
        users.get(uid).vipStatus = vip ? 1 : 0;
    }

    public synchronized User user(String uid) {
        return uid == null ? null : users.get(uid);
    }

    public synchronized User userByEmail(String email) {
        for (User u : users.values()) {
            if (u.email.equalsIgnoreCase(email)) {
                return u;
            }
        }
        return null;
    }

    public synchronized long newId() {
        return nextId++;
    }

    public synchronized Link link(List<Link> list, String from, String to) {
        for (Link l : list) {
            if (l.from.equals(from) && l.to.equals(to)) {
                return l;
            }
        }
        return null;
    }

    /** Adds the link, replacing an older one of the same direction. */
    public synchronized Link addLink(List<Link> list, String from, String to, String date) {
        list.remove(link(list, from, to));
        Link l = new Link();
        l.from = from;
        l.to = to;
        l.date = date;
        l.time = System.currentTimeMillis();
        list.add(l);
        return l;
    }

    public synchronized boolean isFriend(String a, String b) {
        return link(friends, a, b) != null || link(friends, b, a) != null;
    }

    public synchronized boolean isMatch(String a, String b) {
        return link(matches, a, b) != null || link(matches, b, a) != null;
    }

    public synchronized boolean isBlocked(String by, String uid) {
        return link(blocks, by, uid) != null;
    }

    /** Friend links (matches and base/add_friend, date as sent) of uid, without blocked peers. */
    public synchronized List<Link> friendsOf(String uid) {
        List<Link> list = new ArrayList<>();
        for (Link l : friends) {
            String peer = l.from.equals(uid) ? l.to : l.to.equals(uid) ? l.from : null;
            if (peer != null && users.containsKey(peer) && !isBlocked(uid, peer) && !isBlocked(peer, uid)) {
                list.add(l);
            }
        }
        return list;
    }

    public synchronized void removeFriend(String a, String b) {
        friends.remove(link(friends, a, b));
        friends.remove(link(friends, b, a));
    }

    public synchronized void addBadge(String uid, String key) {
        User u = users.get(uid);
        if (u != null) {
            u.badge.merge(key, 1, Integer::sum);
        }
    }

    /** An event for "to" (follow, moment like) with its notification badge. */
    public synchronized void addEvent(User to, User by, String content) {
        Event e = new Event();
        e.id = newId();
        e.to = to.uid;
        e.by = by.uid;
        e.content = content;
        e.time = System.currentTimeMillis();
        events.add(e);
        addBadge(to.uid, "notification");
    }

    public synchronized Msg addMessage(String from, String to, String body, int type, int voice) {
        Msg m = new Msg();
        m.id = newId();
        m.from = from;
        m.to = to;
        m.body = body;
        m.type = type;
        m.voice = voice;
        m.time = System.currentTimeMillis();
        messages.add(m);
        return m;
    }

    /** Messages between uid and peer that uid has not cleared, oldest first. */
    public synchronized List<Msg> messages(String uid, String peer) {
        List<Msg> list = new ArrayList<>();
        for (Msg m : messages) {
            if ((m.from.equals(uid) && m.to.equals(peer) || m.from.equals(peer) && m.to.equals(uid))
                    && !m.hiddenFor.contains(uid)) {
                list.add(m);
            }
        }
        return list;
    }

    /** Marks messages from sender to reader read: all of them for id 0, else the one with that id. */
    public synchronized void markRead(String reader, String sender, long id) {
        for (Msg m : messages) {
            if (m.to.equals(reader) && m.from.equals(sender) && (id == 0 || m.id == id)) {
                m.read = true;
            }
        }
    }

    public synchronized void clearMessages(String uid, String peer) {
        for (Msg m : messages(uid, peer)) {
            m.hiddenFor.add(uid);
        }
    }

    public synchronized void save(File file) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(this);
        }
    }

    public static Store load(File file) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return (Store) in.readObject();
        }
    }
}
