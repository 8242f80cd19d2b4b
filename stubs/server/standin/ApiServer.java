// Stand-in for the app's HTTP API server (docs/api.md) and its media host, working in memory on a Store.
// API under http://127.0.0.1:<port>/v4/, media under http://127.0.0.1:<port>/media/User/.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.Store.Comment;
import standin.Store.Link;
import standin.Store.Moment;
import standin.Store.User;

public class ApiServer {
    private static final String[] INTS = {"height", "weight", "relationship_status", "body_type", "eye_color",
            "hair_color", "ethnicity", "occupation", "education", "smoking", "drinking", "religion"};
    private static final String[] BADGES = {"message", "match", "moment", "likeme", "flirt", "viewedme", "follow",
            "notification", "album_request"};
    /** Badge key by base/badge type (Badge.TYPE_*); -2 (my likes) has none. */
    private static final String[] BADGE_TYPES = {"", "message", "flirt", "match", "viewedme", "notification",
            "likeme", "moment", "follow", "follow"};
    // Rows of the bundled location DB (res/raw/bbwoo.zip): id|name|iso or parent id.
    private static final String[] COUNTRIES = {"1|United States|US", "2|Canada|CA", "3|United Kingdom|GB"};
    private static final String[] STATES = {"1|California|1", "2|New York|1", "3|Texas|1", "4|Ontario|2",
            "5|British Columbia|2", "6|England|3", "7|Scotland|3"};
    private static final String[] CITIES = {"1|Los Angeles|1", "2|San Francisco|1", "3|San Diego|1", "4|New York|2",
            "5|Buffalo|2", "6|Houston|3", "7|Austin|3", "8|Dallas|3", "9|Toronto|4", "10|Ottawa|4", "11|Vancouver|5",
            "12|London|6", "13|Manchester|6", "14|Edinburgh|7"};
    /** New conversations a non-VIP user may start per day with users who are neither friends nor matches. */
    private static final int FREE_CHATS_PER_DAY = 1;
    private static final int IN = 1, OUT = 2;
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    private final Random random = new Random();
    private HttpServer server;
    private Store store;

    private static class ApiError extends RuntimeException {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static class Req {
        final Map<String, String> p = new HashMap<>();
        final Map<String, byte[]> f = new HashMap<>();
        String token;

        String s(String key) {
            String v = p.get(key);
            return v == null ? "" : v;
        }

        int i(String key, int def) {
            try {
                return Integer.parseInt(s(key).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        Double d(String key) {
            try {
                return Double.valueOf(s(key).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }

    /** Listens on loopback; port 0 picks a free one. Returns the port. */
    public int start(int port, Store store) throws IOException {
        this.store = store;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v4/", this::api);
        server.createContext("/media/User/", this::media);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void api(HttpExchange ex) throws IOException {
        Req r = new Req();
        JSONObject res;
        try {
            parse(ex, r);
            String token = ex.getRequestHeaders().getFirst("X-TOKEN");
            r.token = token == null || token.isEmpty() ? null : token;
            String path = ex.getRequestURI().getPath().substring(4);
            String version = ex.getRequestHeaders().getFirst("X-APP-VERSION");
            synchronized (store) {
                if (version != null && !path.equals("settings/get_version") && newer(store.minVersion, version)) {
                    throw new ApiError(999, "must upgrade");
                }
                res = handle(path, r);
            }
        } catch (ApiError e) {
            res = o("error_code", e.code, "error_message", e.getMessage());
        }
        send(ex, 200, "application/json; charset=utf-8", res.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void media(HttpExchange ex) throws IOException {
        String key = ex.getRequestURI().getPath().substring(12).replace("_s.jpg", ".jpg");
        byte[] data;
        synchronized (store) {
            data = store.files.get(key);
        }
        if (data == null) {
            send(ex, 404, "text/plain", new byte[0]);
        } else {
            send(ex, 200, key.endsWith(".amr") ? "audio/amr" : "image/jpeg", data);
        }
    }

    private JSONObject handle(String path, Req r) {
        switch (path) {
            case "base/sign_in": return signIn(r);
            case "base/sign_up": return signUp(r);
            case "base/log_out": return logOut(r);
            case "base/check_email": return checkEmail(r);
            case "base/forgot_pwd": return setPwd(r, true);
            case "base/set_pwd": return setPwd(r, !r.p.containsKey("verify_code"));
            case "base/remove_account": return removeAccount(r);
            case "base/android_purchase_verify": return purchaseVerify(r);
            case "base/refresh": return refresh(r);
            case "base/intro": return intro(r);
            case "base/profile": return profile(r);
            case "base/upload_img": return uploadImg(r);
            case "base/badge": return badge(r);
            case "base/block": return block(r);
            case "base/block_list": return records(r, me(r), store.blocks, OUT);
            case "base/add_friend": return addFriend(r);
            case "base/remove_friend": return removeFriend(r);
            case "base/update_gps": return updateGps(r);
            case "base/play_history": return playHistory(r);
            case "setting/get": return ok("setting", setting(me(r)));
            case "settings/push_set": return pushSet(r);
            case "settings/update_pwd": return updatePwd(r);
            case "settings/feed_back": return entry(r, me(r), store.feedback);
            case "settings/contact": return contact(r);
            case "settings/get_version": return version(r);
            case "link/flirt": return flirt(r);
            case "link/flirt_list": return records(r, me(r), store.flirts, IN);
            case "link/view_list": return records(r, me(r), store.visits, IN);
            case "search/action": return matchAction(r);
            case "search/play": return play(r);
            case "select/list": return selectList(r);
            case "follow/action": return follow(r);
            case "follow/list": return records(r, me(r), store.follows, OUT);
            case "notification/list": return notifications(r);
            case "moment/list": return momentList(r);
            case "moment/user": return momentUser(r);
            case "moment/detail": return momentDetail(r);
            case "moment/post": return momentPost(r);
            case "moment/like": return momentLike(r, true);
            case "moment/unlike": return momentLike(r, false);
            case "moment/like_list": return likeList(r);
            case "comment/post": return commentPost(r);
            case "comment/list": return commentList(r);
            case "delete_comment": return deleteComment(r);
            case "delete_moment": return deleteMoment(r);
            case "moment/msg_list": return msgList(r);
            case "moment/clear_msg_list": return clearMsgList(r);
            case "message/report": return report(r);
            case "message/device": return device(r);
            case "message/block_check": return blockCheck(r);
            default: throw new ApiError(103, "unknown request " + path);
        }
    }

    // ---- accounts

    private JSONObject signIn(Req r) {
        User u = store.userByEmail(r.s("email"));
        if (u == null) {
            throw new ApiError(101, "user not exists");
        }
        if (!u.password.equals(r.s("password"))) {
            throw new ApiError(102, "wrong password");
        }
        return session(u);
    }

    private JSONObject signUp(Req r) {
        checkEmail(r);
        User u = store.addUser(email(r), r.s("password"), r.s("nickname"), r.i("gender", 0), r.s("birthday"));
        u.country = r.s("country");
        u.state = r.s("state");
        u.city = r.s("city");
        byte[] avatar = file(r, "headimg");
        if (avatar != null) {
            u.headimg = save(u, "headimg", avatar, ".jpg");
        }
        return session(u);
    }

    private JSONObject session(User u) {
        String token = UUID.randomUUID().toString().replace("-", "");
        store.tokens.put(token, u.uid);
        u.lastLogin = System.currentTimeMillis();
        return ok("token", token, "user_id", u.uid, "headimg", u.headimg, "vip_status", u.vipStatus,
                "is_tester", u.isTester, "user", self(u));
    }

    private JSONObject logOut(Req r) {
        me(r);
        store.tokens.remove(r.token);
        return ok();
    }

    private JSONObject checkEmail(Req r) {
        if (store.userByEmail(email(r)) != null) {
            throw new ApiError(104, "email exists");
        }
        return ok();
    }

    private static String email(Req r) {
        String email = r.s("email").trim();
        if (!EMAIL.matcher(email).matches()) {
            throw new ApiError(155, "invalid email");
        }
        return email;
    }

    /** forgot_pwd, and set_pwd without a verify_code, (re)send a code; set_pwd checks verify_code and sets new_pwd. */
    private JSONObject setPwd(Req r, boolean send) {
        User u = store.userByEmail(email(r));
        if (u == null) {
            throw new ApiError(156, "user not exist");
        }
        if (send) {
            store.codes.put(u.email, String.format(Locale.US, "%04d", random.nextInt(10000)));
            store.codeTimes.put(u.email, System.currentTimeMillis());
            return ok();
        }
        if (!r.s("verify_code").equals(store.codes.get(u.email))) {
            throw new ApiError(160, "verify code error");
        }
        if (System.currentTimeMillis() - store.codeTimes.get(u.email) > 30 * 60 * 1000L) {
            throw new ApiError(158, "verify code expired");
        }
        store.codes.remove(u.email);
        u.password = r.s("new_pwd");
        return ok();
    }

    private JSONObject updatePwd(Req r) {
        User me = me(r);
        if (!me.password.equals(r.s("old_pwd"))) {
            throw new ApiError(102, "wrong password");
        }
        me.password = r.s("new_pwd");
        return ok();
    }

    private JSONObject removeAccount(Req r) {
        User me = me(r);
        store.users.remove(me.uid);
        store.moments.removeIf(m -> m.by.equals(me.uid));
        store.tokens.values().removeIf(me.uid::equals);
        return ok();
    }

    /** A billing check: no purchase is confirmed here; it answers the member's VIP status as the store holds it. */
    private JSONObject purchaseVerify(Req r) {
        return ok("vip_status", me(r).vipStatus);
    }

    private JSONObject device(Req r) {
        me(r).deviceToken = r.s("device_token");
        return ok();
    }

    // ---- profile

    private JSONObject refresh(Req r) {
        User me = me(r);
        me.lastLogin = System.currentTimeMillis();
        return ok("user", self(me));
    }

    private JSONObject intro(Req r) {
        User me = me(r);
        User u = other(r, r.p.containsKey("check_user_id") ? "check_user_id" : "uid");
        if (store.isBlocked(u.uid, me.uid)) {
            throw new ApiError(111, "blocked by this user");
        }
        if (u != me) {
            store.addLink(store.visits, me.uid, u.uid, null);
            store.addBadge(u.uid, "viewedme");
        }
        JSONObject user = put(user(u, me), "flirt_enable", store.link(store.flirts, me.uid, u.uid) == null ? 1 : 0);
        return ok("user", user, "distance", distance(u, me));
    }

    private JSONObject profile(Req r) {
        User me = me(r);
        if (r.p.containsKey("delete_common_album")) {
            me.album.remove(r.s("delete_common_album"));
            return ok();
        }
        for (Map.Entry<String, String> e : r.p.entrySet()) {
            String v = e.getValue();
            switch (e.getKey()) {
                case "nickname": me.nickname = v; break;
                case "birthday": me.birthday = v; break;
                case "headimg": me.headimg = v; break;
                case "about_me": me.aboutMe = v; break;
                case "about_my_match": me.aboutMyMatch = v; break;
                case "country": me.country = v; break;
                case "state": me.state = v; break;
                case "city": me.city = v; break;
                case "gender": me.gender = r.i("gender", me.gender); break;
                case "hobby": me.hobby = Long.parseLong(v.trim()); break;
                default:
                    if (Arrays.asList(INTS).contains(e.getKey())) {
                        me.ints.put(e.getKey(), r.i(e.getKey(), 0));
                    }
            }
        }
        return ok();
    }

    /** type 1 avatar, 2 album photo, 3 verification photo, 4 chat photo, 5 chat voice. */
    private JSONObject uploadImg(Req r) {
        User me = me(r);
        int type = r.i("type", 0);
        byte[] data = file(r, type == 5 ? "voice" : "photo");
        if (data == null || type < 1 || type > 5) {
            throw new ApiError(103, "no file");
        }
        String id = save(me, type >= 4 ? "im" : "headimg", data, type == 5 ? ".amr" : ".jpg");
        if (type == 1) {
            me.headimg = id;
        } else if (type == 2) {
            me.album.add(id);
        } else if (type == 3) {
            me.verifyImg = id;
            me.verifyStatus = 2;
        }
        return type == 5 ? ok("voice_id", id) : ok("photo", id);
    }

    private JSONObject badge(Req r) {
        User me = me(r);
        int type = r.i("type", 0);
        if (type > 0 && type < BADGE_TYPES.length) {
            me.badge.put(BADGE_TYPES[type], r.i("value", 0));
        }
        return ok();
    }

    private JSONObject pushSet(Req r) {
        User me = me(r);
        for (String key : new String[]{"match", "message", "moment"}) {
            if (r.p.containsKey(key)) {
                me.setting.put(key, r.i(key, 1));
            }
        }
        return ok();
    }

    private JSONObject updateGps(Req r) {
        User me = me(r);
        me.lx = r.d("lx");
        me.ly = r.d("ly");
        return ok();
    }

    private JSONObject version(Req r) {
        return ok("version", o("version", store.version, "min_version", store.minVersion, "url", store.versionUrl,
                "content", store.versionContent));
    }

    /** Report, feedback and contact entries: the form fields, with each image part replaced by its photo id. */
    private JSONObject entry(Req r, User me, List<HashMap<String, String>> list) {
        HashMap<String, String> entry = new HashMap<>(r.p);
        entry.put("uid", me.uid);
        for (Map.Entry<String, byte[]> e : r.f.entrySet()) {
            entry.put(e.getKey(), save(me, "headimg", e.getValue(), ".jpg"));
        }
        list.add(entry);
        return ok();
    }

    private JSONObject report(Req r) {
        other(r, "report_uid");
        return entry(r, me(r), store.reports);
    }

    /** The banned screen's form, sent signed out: it names the account by reg_email. */
    private JSONObject contact(Req r) {
        User u = store.userByEmail(r.s("reg_email"));
        if (u == null) {
            throw new ApiError(156, "user not exist");
        }
        return entry(r, u, store.contacts);
    }

    // ---- relations

    private JSONObject block(Req r) {
        User me = me(r);
        store.addLink(store.blocks, me.uid, other(r, "block_user_id").uid, null);
        return ok();
    }

    private JSONObject addFriend(Req r) {
        User me = me(r);
        User u = other(r, "friend_id");
        if (!store.isFriend(me.uid, u.uid)) {
            store.addLink(store.friends, me.uid, u.uid, r.s("date"));
        }
        return ok();
    }

    private JSONObject removeFriend(Req r) {
        store.removeFriend(me(r).uid, r.s("del_uid"));
        return ok();
    }

    private JSONObject blockCheck(Req r) {
        User me = me(r);
        User u = other(r, "check_id");
        int added = 0;
        for (Link l : store.friends) {
            if (l.from.equals(me.uid) && r.s("date").equals(l.date)) {
                added++;
            }
        }
        boolean limit = me.vipStatus <= 0 && !store.isFriend(me.uid, u.uid) && !store.isMatch(me.uid, u.uid)
                && store.messages(me.uid, u.uid).isEmpty() && added >= FREE_CHATS_PER_DAY;
        return ok("is_block", store.isBlocked(u.uid, me.uid) ? 1 : 0, "is_limit", limit ? 1 : 0,
                "is_match", store.isMatch(me.uid, u.uid) ? 1 : 0, "check_user", user(u, me));
    }

    private JSONObject flirt(Req r) {
        User me = me(r);
        User u = other(r, "to");
        if (store.link(store.flirts, me.uid, u.uid) != null) {
            throw new ApiError(157, "limit reached");
        }
        store.addLink(store.flirts, me.uid, u.uid, null);
        store.addBadge(u.uid, "flirt");
        return ok();
    }

    private JSONObject follow(Req r) {
        User me = me(r);
        User u = other(r, "to");
        if (!"add".equals(r.s("type"))) {
            store.follows.remove(store.link(store.follows, me.uid, u.uid));
        } else if (store.link(store.follows, me.uid, u.uid) == null) {
            store.addLink(store.follows, me.uid, u.uid, null);
            store.addBadge(u.uid, "follow");
            store.addEvent(u, me, me.nickname + " followed you");
        }
        return ok();
    }

    /** type 1 matches, 2 my likes, 3 users who like me. */
    private JSONObject playHistory(Req r) {
        int type = r.i("type", 2);
        return records(r, me(r), type == 1 ? store.matches : store.likes, type == 1 ? IN | OUT : type == 3 ? IN : OUT);
    }

    private JSONObject matchAction(Req r) {
        User me = me(r);
        User u = other(r, "uid");
        if (!"like".equals(r.s("option"))) {
            store.likes.remove(store.link(store.likes, me.uid, u.uid));
            store.addLink(store.unlikes, me.uid, u.uid, null);
            return ok("match", 0);
        }
        store.unlikes.remove(store.link(store.unlikes, me.uid, u.uid));
        store.addLink(store.likes, me.uid, u.uid, null);
        store.addBadge(u.uid, "likeme");
        if (store.link(store.likes, u.uid, me.uid) == null || store.isMatch(me.uid, u.uid)) {
            return ok("match", 0);
        }
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        store.addLink(store.matches, me.uid, u.uid, date);
        store.addBadge(me.uid, "match");
        store.addBadge(u.uid, "match");
        if (!store.isFriend(me.uid, u.uid)) {
            store.addLink(store.friends, me.uid, u.uid, date);
        }
        return ok("match", 1);
    }

    // ---- discovery

    /** type 1: swipe cards near lx/ly (num of them); type 2: gallery tab filter_type, paged. */
    private JSONObject play(Req r) {
        User me = me(r);
        boolean cards = r.i("type", 1) == 1;
        if (r.d("lx") != null && r.d("ly") != null) {
            me.lx = r.d("lx");
            me.ly = r.d("ly");
        }
        List<User> list = new ArrayList<>();
        for (User u : store.users.values()) {
            if (visible(me, u) && filtered(r, me, u) && !(cards && (store.link(store.likes, me.uid, u.uid) != null
                    || store.link(store.unlikes, me.uid, u.uid) != null))) {
                list.add(u);
            }
        }
        String filter = r.s("filter_type");
        if (cards) {
            list.sort(Comparator.comparing(u -> distance(u, me), Comparator.nullsLast(Comparator.naturalOrder())));
            list = list.subList(0, Math.min(list.size(), r.i("num", 30)));
        } else {
            if ("newbies".equals(filter)) {
                Collections.reverse(list);
            } else {
                list.removeIf(u -> "verified".equals(filter) && u.verifyStatus != 4);
                list.sort(Comparator.comparingLong(u -> -u.lastLogin));
            }
            list = page(r, list);
        }
        return ok("match", users(list, me));
    }

    private boolean filtered(Req r, User me, User u) {
        String[] age = r.s("age").split(",");
        if (age.length == 2 && (age(u.birthday) < Integer.parseInt(age[0].trim()) || age(u.birthday) > Integer.parseInt(age[1].trim()))) {
            return false;
        }
        if (!ofGender(r, u) || !same(r, "country", u.country) || !same(r, "area_1", u.state) || !same(r, "city", u.city)
                || r.i("body_type", 0) > 0 && r.i("body_type", 0) != u.ints.getOrDefault("body_type", 0)
                || r.i("ethnicity", 0) > 0 && r.i("ethnicity", 0) != u.ints.getOrDefault("ethnicity", 0)
                || r.i("verify_status", 0) == 4 && u.verifyStatus != 4) {
            return false;
        }
        Double max = r.d("distance");
        return max == null || max <= 0 || distance(u, me) != null && distance(u, me) <= max;
    }

    private static boolean same(Req r, String key, String value) {
        return r.s(key).isEmpty() || r.s(key).equals(value);
    }

    /** The filter's gender: 1 = women, 2 = men, absent = all. */
    private static boolean ofGender(Req r, User u) {
        int gender = r.i("gender", 0);
        return gender == 0 || (gender == 1) == (u.gender == 2 || u.gender == 4);
    }

    private JSONObject selectList(Req r) {
        User me = me(r);
        List<User> list = new ArrayList<>();
        for (User u : store.users.values()) {
            if (visible(me, u) && ofGender(r, u)) {
                list.add(u);
            }
        }
        list.sort(Comparator.comparingLong(u -> -u.lastLogin));
        return ok("items", users(page(r, list), me));
    }

    private JSONObject notifications(Req r) {
        User me = me(r);
        List<Store.Event> list = new ArrayList<>();
        for (Store.Event e : store.events) {
            if (e.to.equals(me.uid)) {
                list.add(0, e);
            }
        }
        JSONArray items = new JSONArray();
        for (Store.Event e : page(r, list)) {
            User by = store.user(e.by);
            items.put(o("id", e.id, "add_time", e.time / 1000, "content", e.content, "by", e.by,
                    "user", by == null ? null : o("_id", by.uid, "nickname", by.nickname, "headimg", by.headimg)));
        }
        return ok("items", items);
    }

    // ---- moments

    /** type new, followed, nearby (lx/ly), male or female. */
    private JSONObject momentList(Req r) {
        User me = me(r);
        String type = r.s("type");
        if (r.d("lx") != null && r.d("ly") != null) {
            me.lx = r.d("lx");
            me.ly = r.d("ly");
        }
        List<Moment> list = new ArrayList<>();
        for (Moment m : store.moments) {
            User by = store.user(m.by);
            if (visible(me, by) || by == me) {
                boolean keep = "followed".equals(type) ? store.link(store.follows, me.uid, m.by) != null
                        : "nearby".equals(type) ? distance(m, me) != null
                        : "male".equals(type) ? by.gender == 1
                        : !"female".equals(type) || by.gender == 2 || by.gender == 4;
                if (keep) {
                    list.add(0, m);
                }
            }
        }
        if ("nearby".equals(type)) {
            list.sort(Comparator.comparing(m -> distance(m, me)));
        }
        return ok("moments", moments(page(r, list), me));
    }

    private JSONObject momentUser(Req r) {
        User me = me(r);
        User u = other(r, "query_uid");
        List<Moment> list = new ArrayList<>();
        for (Moment m : store.moments) {
            if (m.by.equals(u.uid)) {
                list.add(0, m);
            }
        }
        return ok("moments", moments(page(r, list), me), "author", author(u, me));
    }

    private JSONObject momentDetail(Req r) {
        User me = me(r);
        return ok("moment", moment(findMoment(r), me));
    }

    private JSONObject momentPost(Req r) {
        User me = me(r);
        Moment m = new Moment();
        m.id = store.newId();
        m.by = me.uid;
        m.text = r.s("content");
        m.location = r.s("location");
        m.lx = r.d("lx");
        m.ly = r.d("ly");
        m.time = System.currentTimeMillis();
        for (String part : r.s("photo").split(",")) {
            byte[] data = r.f.get(part.trim());
            if (data != null) {
                m.photos.add(save(me, "moments", data, ".jpg"));
            }
        }
        store.moments.add(m);
        return ok("moment_id", String.valueOf(m.id));
    }

    private JSONObject momentLike(Req r, boolean like) {
        User me = me(r);
        Moment m = findMoment(r);
        if (!like) {
            m.likes.remove(me.uid);
        } else if (!m.likes.contains(me.uid)) {
            m.likes.add(me.uid);
            if (!m.by.equals(me.uid)) {
                store.addEvent(store.user(m.by), me, me.nickname + " liked your moment");
            }
        }
        return ok();
    }

    private JSONObject likeList(Req r) {
        User me = me(r);
        List<User> list = new ArrayList<>();
        for (String uid : findMoment(r).likes) {
            if (store.user(uid) != null) {
                list.add(0, store.user(uid));
            }
        }
        JSONArray items = new JSONArray();
        for (User u : page(r, list)) {
            items.put(put(user(u, me), "is_followed", store.link(store.follows, me.uid, u.uid) != null ? 1 : 0));
        }
        return ok("items", items);
    }

    private JSONObject commentPost(Req r) {
        User me = me(r);
        Moment m = findMoment(r);
        Comment c = new Comment();
        c.id = store.newId();
        c.momentId = m.id;
        c.by = me.uid;
        c.at = r.s("at");
        c.content = r.s("content");
        c.time = System.currentTimeMillis();
        store.comments.add(c);
        if (!m.by.equals(me.uid)) {
            store.addBadge(m.by, "moment");
        }
        if (!c.at.isEmpty() && !c.at.equals(me.uid) && !c.at.equals(m.by)) {
            store.addBadge(c.at, "moment");
        }
        return ok("id", String.valueOf(c.id));
    }

    private JSONObject commentList(Req r) {
        Moment m = findMoment(r);
        List<Comment> list = new ArrayList<>();
        for (Comment c : store.comments) {
            if (c.momentId == m.id && store.user(c.by) != null) {
                list.add(0, c);
            }
        }
        JSONArray items = new JSONArray();
        for (Comment c : page(r, list)) {
            items.put(comment(c));
        }
        return ok("comments", items);
    }

    private JSONObject deleteComment(Req r) {
        User me = me(r);
        Moment m = findMoment(r);
        for (Comment c : store.comments) {
            if (String.valueOf(c.id).equals(r.s("comment_id")) && c.momentId == m.id
                    && (c.by.equals(me.uid) || m.by.equals(me.uid))) {
                store.comments.remove(c);
                return ok();
            }
        }
        throw new ApiError(103, "comment not found");
    }

    private JSONObject deleteMoment(Req r) {
        User me = me(r);
        Moment m = findMoment(r);
        if (!m.by.equals(me.uid)) {
            throw new ApiError(103, "not your moment");
        }
        store.moments.remove(m);
        store.comments.removeIf(c -> c.momentId == m.id);
        return ok();
    }

    /** Comments by others on my moments or replying to me, newest first, since the last clear. */
    private JSONObject msgList(Req r) {
        User me = me(r);
        JSONArray items = new JSONArray();
        List<JSONObject> list = new ArrayList<>();
        for (Comment c : store.comments) {
            Moment m = moment(c.momentId);
            if (m != null && c.id > me.msgCleared && !c.by.equals(me.uid) && store.user(c.by) != null
                    && (m.by.equals(me.uid) || me.uid.equals(c.at))) {
                JSONArray photos = new JSONArray();
                for (int i = 0; i < m.photos.size(); i++) {
                    photos.put(o("order_id", i + 1, "photo_id", m.photos.get(i)));
                }
                list.add(0, put(comment(c), "moment_id", String.valueOf(m.id), "date", c.time / 1000,
                        "moment", o("text", m.text, "photo", photos)));
            }
        }
        for (JSONObject item : page(r, list)) {
            items.put(item);
        }
        return ok("msg", items);
    }

    private JSONObject clearMsgList(Req r) {
        me(r).msgCleared = store.newId();
        return ok();
    }

    // ---- helpers

    private User me(Req r) {
        User u = store.user(store.tokens.get(r.token));
        if (u == null) {
            throw new ApiError(106, "session expired");
        }
        if (u.banned) {
            throw new ApiError(107, "banned");
        }
        return u;
    }

    private User other(Req r, String key) {
        User u = store.user(r.p.get(key));
        if (u == null) {
            throw new ApiError(101, "user not exists");
        }
        return u;
    }

    private boolean visible(User me, User u) {
        return u != null && u != me && !store.isBlocked(me.uid, u.uid) && !store.isBlocked(u.uid, me.uid);
    }

    private Moment moment(long id) {
        for (Moment m : store.moments) {
            if (m.id == id) {
                return m;
            }
        }
        return null;
    }

    private Moment findMoment(Req r) {
        Moment m = null;
        try {
            m = moment(Long.parseLong(r.s("moment_id").trim()));
        } catch (NumberFormatException e) {
        }
        if (m == null) {
            throw new ApiError(103, "moment not found");
        }
        return m;
    }

    /** Link lists seen from me (IN: links to me, OUT: links from me), newest first, as record items. */
    private JSONObject records(Req r, User me, List<Link> links, int mode) {
        List<Link> list = new ArrayList<>();
        for (Link l : links) {
            boolean in = (mode & IN) != 0 && l.to.equals(me.uid), out = (mode & OUT) != 0 && l.from.equals(me.uid);
            User peer = store.user(in ? l.from : l.to);
            if ((in || out) && (links == store.blocks ? peer != null : visible(me, peer))) {
                list.add(0, l);
            }
        }
        JSONArray items = new JSONArray();
        for (Link l : page(r, list)) {
            User u = store.user(l.to.equals(me.uid) ? l.from : l.to);
            items.put(put(user(u, me), "add_time", l.time / 1000,
                    "is_liked", store.link(store.likes, me.uid, u.uid) != null ? 1 : 0));
        }
        return ok("items", items, "count", list.size());
    }

    private static <T> List<T> page(Req r, List<T> all) {
        int per = Math.max(1, r.i("per_page", 20));
        int from = Math.min(all.size(), (Math.max(1, r.i("page", 1)) - 1) * per);
        return all.subList(from, Math.min(all.size(), from + per));
    }

    private byte[] file(Req r, String nameField) {
        byte[] data = r.f.get(r.s(nameField));
        return data != null || r.f.isEmpty() ? data : r.f.values().iterator().next();
    }

    /** Keeps an upload under its media path and returns its new photo id. */
    private String save(User u, String folder, byte[] data, String ext) {
        String id = String.valueOf(store.newId());
        store.files.put(u.uid + "/" + folder + "/" + id + ext, data);
        return id;
    }

    /** The common user object (ProfileHelper.initProfile) plus age, is_vip and distance from viewer. */
    private JSONObject user(User u, User viewer) {
        JSONObject j = o("uid", u.uid, "nickname", u.nickname, "gender", u.gender, "headimg", u.headimg,
                "birthday", u.birthday, "age", age(u.birthday), "hobby", u.hobby, "about_me", u.aboutMe,
                "about_my_match", u.aboutMyMatch, "vip_status", u.vipStatus, "is_vip", u.vipStatus,
                "verify_status", u.verifyStatus, "verify_img", u.verifyImg, "is_tester", u.isTester,
                "common_album", new JSONArray(u.album), "country", loc(COUNTRIES, u.country, "iso"),
                "state", loc(STATES, u.state, "country_id"), "city", loc(CITIES, u.city, "state_id"),
                "distance", distance(u, viewer));
        for (String key : INTS) {
            put(j, key, u.ints.getOrDefault(key, 0));
        }
        return j;
    }

    private JSONObject self(User u) {
        JSONObject badge = new JSONObject();
        for (String key : BADGES) {
            put(badge, key, u.badge.getOrDefault(key, 0));
        }
        return put(user(u, null), "badge", badge, "setting", setting(u));
    }

    private static JSONObject setting(User u) {
        return o("match", u.setting.get("match"), "message", u.setting.get("message"), "moment", u.setting.get("moment"));
    }

    private JSONArray users(List<User> list, User viewer) {
        JSONArray a = new JSONArray();
        for (User u : list) {
            a.put(user(u, viewer));
        }
        return a;
    }

    private JSONObject author(User a, User me) {
        return o("user_id", a.uid, "author_gender", a.gender, "nickname", a.nickname, "is_vip", a.vipStatus,
                "verify_status", a.verifyStatus, "headimg", a.headimg,
                "is_followed", store.link(store.follows, me.uid, a.uid) != null ? 1 : 0);
    }

    private JSONArray moments(List<Moment> list, User me) {
        JSONArray a = new JSONArray();
        for (Moment m : list) {
            a.put(moment(m, me));
        }
        return a;
    }

    private JSONObject moment(Moment m, User me) {
        JSONArray liked = new JSONArray();
        for (String uid : m.likes) {
            User u = store.user(uid);
            if (u != null) {
                liked.put(o("_id", u.uid, "nickname", u.nickname, "headimg", u.headimg, "gender", u.gender));
            }
        }
        int comments = 0;
        for (Comment c : store.comments) {
            comments += c.momentId == m.id ? 1 : 0;
        }
        return o("moment_id", String.valueOf(m.id), "author", author(store.user(m.by), me), "text", m.text,
                "likes", m.likes.size(), "is_liked", m.likes.contains(me.uid) ? 1 : 0, "comment_count", comments,
                "create_time", m.time / 1000, "is_processed", 1, "location", m.location, "distance", distance(m, me),
                "photo_new", new JSONArray(m.photos), "liked_list", liked);
    }

    private JSONObject comment(Comment c) {
        User u = store.user(c.by), at = store.user(c.at);
        return o("id", String.valueOf(c.id), "by", c.by, "nickname", u.nickname, "headimg", u.headimg,
                "content", c.content, "create_time", c.time / 1000,
                "at_user", at == null ? null : o("_id", at.uid, "nickname", at.nickname));
    }

    private static JSONObject loc(String[] rows, String id, String thirdKey) {
        for (String row : rows) {
            String[] c = row.split("\\|");
            if (c[0].equals(id)) {
                return o("id", c[0], "name", c[1], thirdKey, c[2]);
            }
        }
        return null;
    }

    private static int age(String birthday) {
        try {
            return Period.between(LocalDate.parse(birthday.replace('/', '-')), LocalDate.now()).getYears();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static Double distance(User u, User viewer) {
        return viewer == null || u == viewer ? null : km(u.lx, u.ly, viewer.lx, viewer.ly);
    }

    private static Double distance(Moment m, User viewer) {
        return km(m.lx, m.ly, viewer.lx, viewer.ly);
    }

    /** Great-circle km between two longitude/latitude points, to 0.1 km; null if one is unknown. */
    private static Double km(Double x1, Double y1, Double x2, Double y2) {
        if (x1 == null || y1 == null || x2 == null || y2 == null) {
            return null;
        }
        double a = Math.toRadians(y1), b = Math.toRadians(y2);
        double h = Math.pow(Math.sin((b - a) / 2), 2)
                + Math.cos(a) * Math.cos(b) * Math.pow(Math.sin(Math.toRadians(x2 - x1) / 2), 2);
        return Math.round(12742 * Math.asin(Math.sqrt(h)) * 10) / 10.0;
    }

    /** True when dotted version v1 is newer than v2. */
    private static boolean newer(String v1, String v2) {
        String[] a = v1.split("\\."), b = v2.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? number(a[i]) : 0, y = i < b.length ? number(b[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }

    private static int number(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static JSONObject ok(Object... kv) {
        return put(o(kv), "code", 1);
    }

    private static JSONObject o(Object... kv) {
        return put(new JSONObject(), kv);
    }

    /** Puts key/value pairs; a null value leaves the key out. */
    private static JSONObject put(JSONObject j, Object... kv) {
        try {
            for (int i = 0; i < kv.length; i += 2) {
                j.put((String) kv[i], kv[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return j;
    }

    // ---- request parsing

    private static void parse(HttpExchange ex, Req r) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            form(query, r.p);
        }
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
            multipart(body, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), r);
        } else {
            form(new String(body, StandardCharsets.UTF_8), r.p);
        }
    }

    private static void form(String s, Map<String, String> p) {
        for (String kv : s.split("&")) {
            int eq = kv.indexOf('=');
            if (!kv.isEmpty()) {
                p.put(URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    private static void multipart(byte[] b, byte[] delimiter, Req r) {
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(b, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            int next = indexOf(b, delimiter, start);
            int headEnd = indexOf(b, blank, start);
            if (next < 0 || headEnd < 0 || headEnd > next) {
                break;
            }
            String head = new String(b, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(b, headEnd + 4, next - 2);
            String name = attr(head, "name"), fileName = attr(head, "filename");
            if (fileName != null) {
                r.f.put(name, data);
            } else if (name != null) {
                r.p.put(name, new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String attr(String head, String key) {
        Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] b, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= b.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (b[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
