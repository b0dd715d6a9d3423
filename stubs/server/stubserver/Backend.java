/*
 * Stand-in for the app's backend services (middleware, store, wall/social service, tracking
 * server, update server, plus the Facebook Graph /me call and the Street View availability check),
 * used by StubServer. It loads the JSON files of stubs/server/data/ once, keeps all state in
 * memory (accounts, subscriptions, sessions, positions, check-ins, attendances, comments) and
 * answers every request from that state. Times in the data are minutes relative to loading (keys
 * ending in "Min"), so the events stay current. The wire format is described in PROTOCOL.md.
 */
package stubserver;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class Backend {

    static final double MAX_CHECKIN_DISTANCE = 2500;
    static final double PANORAMA_RADIUS = 50;
    static final int FETCHINFO_COMMENTS = 3;
    static final int DEFAULT_PAGE_SIZE = 25;

    static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, String body) {
            this(status, type, body.getBytes(StandardCharsets.UTF_8));
        }

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    /** Query or form parameters; keys may repeat, values are URL-decoded where they decode. */
    static final class Params {
        final Map<String, List<String>> m = new HashMap<>();

        static Params parse(String raw) {
            Params p = new Params();
            if (raw == null) return p;
            for (String pair : raw.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                p.m.computeIfAbsent(decode(k), x -> new ArrayList<>()).add(decode(v));
            }
            return p;
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (IllegalArgumentException | IOException e) {
                return s;
            }
        }

        /** The first non-empty value of the key, or null. */
        String get(String key) {
            for (String v : all(key)) if (!v.isEmpty()) return v;
            return null;
        }

        List<String> all(String key) {
            List<String> l = m.get(key);
            return l == null ? new ArrayList<>() : l;
        }

        void put(String key, Object value) {
            if (value != null) m.computeIfAbsent(key, x -> new ArrayList<>()).add(String.valueOf(value));
        }
    }

    private static final class Event {
        String id;
        long channel;
        long stamp;
        long created;
        Map<String, Object> data;
    }

    private static final class Sub {
        long id;
        long channel;
        long parent;
    }

    private static final class Account {
        String email;
        String password;
        final Set<String> alienIds = new HashSet<>();
        final Map<Long, Sub> subs = new LinkedHashMap<>();
        final Set<Long> unlocked = new HashSet<>();
    }

    private static final class FbUser {
        String id;
        String name;
        String picture;
        String token;
        final Set<String> friends = new LinkedHashSet<>();
    }

    /** A check-in, attendance or comment of a Facebook user at an event. */
    private static final class Activity {
        String id;
        String kind;
        String user;
        String event;
        String message;
        int type;
        long time;
    }

    private final long loadTime = System.currentTimeMillis();
    private final SecureRandom random = new SecureRandom();
    String base = "";

    private final Map<String, Object> server;
    private final String helpPage;
    private final List<Object> categories;
    private final Map<Long, Map<String, Object>> channels = new LinkedHashMap<>();
    private final Map<String, Event> events = new LinkedHashMap<>();
    private final List<Long> defaultChannels = new ArrayList<>();
    private final List<Account> accounts = new ArrayList<>();
    private final Map<String, Account> byUser = new HashMap<>();
    private final Map<String, FbUser> fbUsers = new LinkedHashMap<>();
    private final List<Activity> activities = new ArrayList<>();
    private final Map<String, String[]> sessions = new HashMap<>();
    private final Map<String, double[]> positions = new HashMap<>();
    private long nextSubId = 5001;
    private long nextActivityId = 1;
    private long nextDevice = 1;
    private long stampCounter = 0;

    Backend(File dataDir) throws IOException {
        server = read(dataDir, "server.json");
        helpPage = new String(Files.readAllBytes(new File(dataDir, "help.html").toPath()), StandardCharsets.UTF_8);
        Map<String, Object> ch = read(dataDir, "channels.json");
        categories = list(ch.get("categories"));
        for (Object o : list(ch.get("channels"))) {
            Map<String, Object> c = map(o);
            channels.put(num(c.get("id")), c);
        }
        for (Object o : list(read(dataDir, "events.json").get("events"))) putEvent(map(o));
        Map<String, Object> users = read(dataDir, "users.json");
        for (Object o : list(users.get("defaultChannels"))) defaultChannels.add(num(o));
        for (Object o : list(users.get("fbUsers"))) {
            Map<String, Object> u = map(o);
            FbUser f = new FbUser();
            f.id = str(u.get("id"));
            f.name = str(u.get("name"));
            f.picture = str(u.get("picture"));
            f.token = str(u.get("token"));
            fbUsers.put(f.id, f);
        }
        for (Object o : list(users.get("fbUsers"))) {
            Map<String, Object> u = map(o);
            for (Object friend : list(u.get("friends"))) {
                fbUsers.get(str(u.get("id"))).friends.add(str(friend));
                fbUsers.get(str(friend)).friends.add(str(u.get("id")));
            }
        }
        for (Object o : list(users.get("accounts"))) {
            Map<String, Object> a = map(o);
            Account acc = new Account();
            acc.email = str(a.get("email"));
            acc.password = str(a.get("password"));
            for (Object c : list(a.get("channels"))) subscribe(acc, num(c));
            accounts.add(acc);
            byUser.put(str(a.get("traxUsername")), acc);
        }
        for (String kind : new String[] {"checkin", "attend", "comment"}) {
            for (Object o : list(users.get(kind + "s"))) {
                Map<String, Object> a = map(o);
                addActivity(kind, str(a.get("user")), str(a.get("event")), str(a.get("message")),
                        a.get("type") == null ? 0 : (int) num(a.get("type")), num(a.get("time")));
            }
        }
    }

    private Map<String, Object> read(File dir, String name) throws IOException {
        String text = new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
        return map(relativeTimes(Json.parse(text)));
    }

    /** Turns every "xxxMin" entry (minutes from loading, also nested in arrays) into "xxx" in ms. */
    private Object relativeTimes(Object o) {
        if (o instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : map(o).entrySet()) {
                String k = e.getKey();
                if (k.endsWith("Min") && k.length() > 3) out.put(k.substring(0, k.length() - 3), minutesToMs(e.getValue()));
                else out.put(k, relativeTimes(e.getValue()));
            }
            return out;
        }
        if (o instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object x : list(o)) out.add(relativeTimes(x));
            return out;
        }
        return o;
    }

    private Object minutesToMs(Object v) {
        if (v instanceof Number) return loadTime + Math.round(((Number) v).doubleValue() * 60000);
        List<Object> out = new ArrayList<>();
        for (Object x : list(v)) out.add(minutesToMs(x));
        return out;
    }

    // ------------------------------------------------------------------ dispatch

    synchronized Reply handle(String path, Params q, String body) {
        switch (path) {
            case "/v/current": return updateCheck(q);
            case "/help": return new Reply(200, "text/html; charset=utf-8", helpPage);
            case "/client/json/channels": return channelMetadata(q);
            case "/client/json/nonce": return nonce(q);
            case "/user/json/account/register.json": return register(q);
            case "/user/previewcode/add.json": return previewCode(q);
            case "/user/store2/channels/list.json": return storeList(q);
            case "/user/store2/channels/listmy.json": q.m.put("id", List.of("-4")); return storeList(q);
            case "/user/store2/channels/search.json": return storeSearch(q);
            case "/user/store2/channels/search_suggestions.json": return storeSuggestions(q);
            case "/user/store2/channels/detail.json": return storeDetail(q);
            case "/user/store2/channels/subscribe.json": return storeSubscribe(q, true);
            case "/user/store2/channels/unsubscribe.json": return storeSubscribe(q, false);
            case "/ug/fetchappid": return fetchAppId(q);
            case "/ug/fetchinfo": return fetchInfo(q);
            case "/ug/checkin": return checkin(q);
            case "/ug/attend": return attend(q);
            case "/ug/comment": return comment(q);
            case "/ug/contacts": return contacts(q);
            case "/ug/friendsCheckins": return friendsCheckins(q);
            case "/ug/userActivities": return userActivities(q);
            case "/me": return graphMe(q);
            case "/cbk": return streetView(q);
            case "/trax/lookup": return lookup();
            case "/trax/track": return track(q, body);
            case "/dialog/oauth": return oauthPage(q);
            default:
                if (path.startsWith("/ug/browsethewall/")) return wallPage(path.substring(18));
                return path.startsWith("/share/") ? sharePage(path.substring(7)) : new Reply(404, "text/plain", "not found");
        }
    }

    private static Map<String, Object> ok() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("resp-succ", true);
        return m;
    }

    private static Reply json(Object o) {
        return new Reply(200, "application/json; charset=utf-8", Json.write(o));
    }

    private static Reply err(String message) {
        return err(message, 0);
    }

    /** The failure envelope; wall calls add the client's social error code. */
    private static Reply err(String message, int code) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("resp-succ", false);
        m.put("resp-err", message);
        if (code != 0) m.put("code", code);
        return json(m);
    }

    // ------------------------------------------------------------------ E1 update check, E2 metadata

    private Reply updateCheck(Params q) {
        if (q.get("package") == null || q.get("version") == null) return err("Missing package or version.");
        try {
            Integer.parseInt(q.get("version"));
        } catch (NumberFormatException e) {
            return err("Bad version.");
        }
        Map<String, Object> m = ok();
        m.put("version", num(server.get("latestVersion")));
        return json(m);
    }

    private Reply channelMetadata(Params q) {
        List<Object> out = new ArrayList<>();
        Account acc = byUser.get(q.get("traxUsername"));
        String ids = q.get("id");
        if (acc != null && ids != null) {
            for (String id : ids.split("\\|")) {
                Sub s = subById(acc, parseLong(id));
                if (s != null) out.add(metadata(acc, s));
            }
        }
        return json(out);
    }

    private Map<String, Object> metadata(Account acc, Sub s) {
        Map<String, Object> c = channels.get(s.channel);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", s.id);
        m.put("channelId", s.channel);
        for (String k : new String[] {"name", "provider", "description", "icon", "type", "radius", "category", "tags"}) {
            m.put(k, c.get(k));
        }
        m.put("transaction", c.get("version"));
        if (c.get("url") != null) m.put("url", c.get("url"));
        if (s.parent != 0) m.put("parent", s.parent);
        if (num(c.get("type")) == 3) {
            List<Object> children = new ArrayList<>();
            for (Sub x : acc.subs.values()) if (x.parent == s.id) children.add(x.id);
            m.put("children", children);
        }
        return export(m);
    }

    // ------------------------------------------------------------------ E10 nonce, E3/E4 register, E5 preview

    private Reply nonce(Params q) {
        String user = q.get("traxUsername");
        if (user == null) return err("Missing traxUsername.");
        String nonce = hex(16);
        String session = hex(12);
        sessions.put(session, new String[] {nonce, user});
        Map<String, Object> m = ok();
        m.put("nonce", nonce);
        m.put("sessionId", session);
        return json(m);
    }

    /** Null when hashedNonce is SHA-1(nonce + traxUsername) of a nonce issued to that user. */
    private String checkNonce(Params q) {
        String hash = q.get("hashedNonce");
        String user = q.get("traxUsername");
        if (hash == null || user == null) return "Missing nonce or user.";
        String sid = q.get("sessionId");
        if (sid != null) {
            String[] s = sessions.get(sid);
            if (s == null) return "Unknown session.";
            return s[1].equals(user) && sha1(s[0] + user).equals(hash) ? null : "Invalid nonce.";
        }
        for (String[] s : sessions.values()) {
            if (s[1].equals(user) && sha1(s[0] + user).equals(hash)) return null;
        }
        return "Invalid nonce.";
    }

    private Reply register(Params q) {
        String bad = checkNonce(q);
        if (bad != null) return err(bad);
        String user = q.get("traxUsername");
        String email = q.get("email");
        if (email == null) return err("Missing e-mail.");
        String password = q.get("passwrd");
        if (password != null) {
            for (Account a : accounts) {
                if (email.equalsIgnoreCase(a.email) && password.equals(a.password)) {
                    byUser.put(user, a);
                    return json(ok());
                }
            }
            return err("Wrong e-mail or password.");
        }
        for (Account a : accounts) {
            if (a.alienIds.contains(email)) {
                byUser.put(user, a);
                return json(ok());
            }
        }
        account(user).alienIds.add(email);
        return json(ok());
    }

    private Reply previewCode(Params q) {
        String bad = checkNonce(q);
        if (bad != null) return err(bad);
        String code = q.get("code");
        for (Object o : list(server.get("previewCodes"))) {
            Map<String, Object> p = map(o);
            if (str(p.get("code")).equalsIgnoreCase(code == null ? "" : code.trim())) {
                Account acc = account(q.get("traxUsername"));
                for (Object c : list(p.get("channels"))) acc.unlocked.add(num(c));
                Map<String, Object> m = ok();
                m.put("channels", p.get("channels"));
                return json(m);
            }
        }
        return err("Unknown preview code.");
    }

    // ------------------------------------------------------------------ E9 store

    private boolean visible(Account acc, long channel) {
        Map<String, Object> c = channels.get(channel);
        return c != null && (!Boolean.TRUE.equals(c.get("preview")) || acc.unlocked.contains(channel));
    }

    /** Channels the store lists on their own: visible and not part of a bundle. */
    private List<Long> storeChannels(Account acc) {
        List<Long> out = new ArrayList<>();
        for (Map.Entry<Long, Map<String, Object>> e : channels.entrySet()) {
            if (e.getValue().get("parent") == null && visible(acc, e.getKey())) out.add(e.getKey());
        }
        return out;
    }

    private long popularity(long channel) {
        long p = num(channels.get(channel).get("popularity"));
        for (Account a : new HashSet<>(byUser.values())) if (a.subs.containsKey(channel)) p++;
        return p;
    }

    private Map<String, Object> shopChannel(Account acc, long id) {
        Map<String, Object> c = channels.get(id);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id);
        for (String k : new String[] {"name", "provider", "description", "icon", "type", "category"}) m.put(k, c.get(k));
        m.put("price", c.get("price") == null ? "free" : c.get("price"));
        m.put("rating", c.get("rating") == null ? 0 : c.get("rating"));
        m.put("ratingCount", c.get("ratingCount") == null ? 0 : c.get("ratingCount"));
        m.put("popularity", popularity(id));
        m.put("created", c.get("created"));
        m.put("subscribed", acc.subs.containsKey(id));
        if (c.get("children") != null) m.put("children", c.get("children"));
        return export(m);
    }

    private Reply storeList(Params q) {
        String bad = checkNonce(q);
        if (bad != null) return err(bad);
        Account acc = account(q.get("traxUsername"));
        long id = parseLong(q.get("id"));
        List<Long> chans = new ArrayList<>();
        String name;
        boolean sortable = false;
        if (id == -1) {
            Map<String, Object> m = listHead(-1, "Categories", false, 0, 0, false);
            List<Object> cats = new ArrayList<>();
            for (Object o : categories) {
                Map<String, Object> c = new LinkedHashMap<>(map(o));
                int n = 0;
                for (long ch : storeChannels(acc)) if (num(channels.get(ch).get("category")) == num(c.get("id"))) n++;
                c.put("count", n);
                cats.add(c);
            }
            m.put("categories", cats);
            m.put("channels", new ArrayList<>());
            return json(m);
        } else if (id == -2) {
            name = "Featured";
            for (long ch : storeChannels(acc)) if (Boolean.TRUE.equals(channels.get(ch).get("featured"))) chans.add(ch);
        } else if (id == -4) {
            name = "My channels";
            for (Sub s : acc.subs.values()) if (s.parent == 0) chans.add(s.channel);
        } else if (id == -6) {
            name = "All channels";
            sortable = true;
            chans = storeChannels(acc);
        } else {
            name = null;
            for (Object o : categories) if (num(map(o).get("id")) == id) name = str(map(o).get("name"));
            if (name == null) return err("Unknown list.");
            sortable = true;
            for (long ch : storeChannels(acc)) if (num(channels.get(ch).get("category")) == id) chans.add(ch);
        }
        return json(page(acc, q, id, name, sortable, chans));
    }

    private Reply storeSearch(Params q) {
        String bad = checkNonce(q);
        if (bad != null) return err(bad);
        String query = q.get("query");
        if (query == null) return err("Missing query.");
        Account acc = account(q.get("traxUsername"));
        String needle = query.toLowerCase(Locale.ROOT);
        List<Long> chans = new ArrayList<>();
        for (long ch : storeChannels(acc)) {
            Map<String, Object> c = channels.get(ch);
            String hay = (c.get("name") + " " + c.get("provider") + " " + c.get("description")).toLowerCase(Locale.ROOT);
            if (hay.contains(needle)) chans.add(ch);
        }
        return json(page(acc, q, -5, query, true, chans));
    }

    private Map<String, Object> listHead(long id, String name, boolean sortable, int sorting, int offset, boolean more) {
        Map<String, Object> m = ok();
        m.put("id", id);
        m.put("name", name);
        m.put("sortable", sortable);
        m.put("sorting", sorting);
        m.put("offset", offset);
        m.put("more", more);
        return m;
    }

    private Map<String, Object> page(Account acc, Params q, long id, String name, boolean sortable, List<Long> chans) {
        int sorting = sortable && "1".equals(q.get("sorting")) ? 1 : 0;
        int offset = (int) Math.max(0, parseLong(q.get("offset")));
        int count = q.get("count") == null ? DEFAULT_PAGE_SIZE : (int) Math.max(1, parseLong(q.get("count")));
        if (sorting == 1) chans.sort(Comparator.comparingLong((Long c) -> -num(channels.get(c).get("created"))));
        else chans.sort(Comparator.comparingLong((Long c) -> -popularity(c)));
        int end = Math.min(chans.size(), offset + count);
        Map<String, Object> m = listHead(id, name, sortable, sorting, offset, end < chans.size());
        m.put("total", chans.size());
        m.put("categories", new ArrayList<>());
        List<Object> out = new ArrayList<>();
        for (int k = offset; k < end; k++) out.add(shopChannel(acc, chans.get(k)));
        m.put("channels", out);
        return m;
    }

    private Reply storeSuggestions(Params q) {
        String bad = checkNonce(q);
        if (bad != null) return err(bad);
        String prefix = q.get("query") == null ? "" : q.get("query").toLowerCase(Locale.ROOT);
        Account acc = account(q.get("traxUsername"));
        List<Object> out = new ArrayList<>();
        for (long ch : storeChannels(acc)) {
            String n = str(channels.get(ch).get("name"));
            for (String word : n.toLowerCase(Locale.ROOT).split("\\s+")) {
                if (word.startsWith(prefix) && out.size() < 10) {
                    out.add(n);
                    break;
                }
            }
        }
        Map<String, Object> m = ok();
        m.put("query", prefix);
        m.put("suggestions", out);
        return json(m);
    }

    private Reply storeDetail(Params q) {
        String bad = checkNonce(q);
        if (bad != null) return err(bad);
        Account acc = account(q.get("traxUsername"));
        long id = parseLong(q.get("id"));
        if (!visible(acc, id)) return err("Unknown channel.");
        Map<String, Object> m = ok();
        m.put("channel", shopChannel(acc, id));
        return json(m);
    }

    private Reply storeSubscribe(Params q, boolean subscribe) {
        String bad = checkNonce(q);
        if (bad != null) return err(bad);
        Account acc = account(q.get("traxUsername"));
        long id = parseLong(q.get("id"));
        if (!visible(acc, id)) return err("Unknown channel.");
        if (subscribe) {
            subscribe(acc, id);
        } else {
            Sub s = acc.subs.remove(id);
            if (s == null) return err("Not subscribed.");
            acc.subs.values().removeIf(x -> x.parent == s.id);
        }
        Map<String, Object> m = ok();
        m.put("channel", shopChannel(acc, id));
        m.put("subscriptions", subscriptions(acc));
        return json(m);
    }

    private void subscribe(Account acc, long channel) {
        if (acc.subs.containsKey(channel) || !channels.containsKey(channel)) return;
        Map<String, Object> c = channels.get(channel);
        Sub s = new Sub();
        s.id = nextSubId++;
        s.channel = channel;
        Sub parent = c.get("parent") == null ? null : acc.subs.get(num(c.get("parent")));
        s.parent = parent == null ? 0 : parent.id;
        acc.subs.put(channel, s);
        for (Object child : list(c.get("children"))) subscribe(acc, num(child));
    }

    private static Sub subById(Account acc, long id) {
        for (Sub s : acc.subs.values()) if (s.id == id) return s;
        return null;
    }

    private List<Object> subscriptions(Account acc) {
        List<Object> out = new ArrayList<>();
        for (Sub s : acc.subs.values()) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", s.id);
            m.put("channel", s.channel);
            m.put("transaction", channels.get(s.channel).get("version"));
            if (s.parent != 0) m.put("parent", s.parent);
            out.add(m);
        }
        return out;
    }

    // ------------------------------------------------------------------ E11 lookup and tracking

    private Reply lookup() {
        Map<String, Object> m = ok();
        List<Object> urls = new ArrayList<>();
        urls.add(base + "/trax/track");
        m.put("trackingUrls", urls);
        return json(m);
    }

    private Reply track(Params q, String body) {
        if (body != null && body.trim().startsWith("{")) {
            try {
                for (Map.Entry<String, Object> e : Json.parseObject(body.trim()).entrySet()) q.put(e.getKey(), e.getValue());
            } catch (IllegalArgumentException e) {
                return err("Bad request body.");
            }
        } else if (body != null) {
            q.m.putAll(Params.parse(body.trim()).m);
        }
        String user = q.get("traxUsername");
        if (user == null) {
            do user = "device" + nextDevice++; while (byUser.containsKey(user));
        }
        Account acc = account(user);
        if (q.get("lat") != null && q.get("lon") != null) {
            try {
                double acy = q.get("accuracy") == null ? 0 : Double.parseDouble(q.get("accuracy"));
                positions.put(user, new double[] {Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lon")), acy});
            } catch (NumberFormatException e) {
                return err("Bad position.");
            }
        }
        double[] pos = positions.get(user);
        Map<String, Object> m = ok();
        m.put("traxUsername", user);
        m.put("subscriptions", subscriptions(acc));
        List<Object> out = new ArrayList<>();
        if (pos != null) {
            for (Sub s : acc.subs.values()) {
                long radius = num(channels.get(s.channel).get("radius"));
                for (Event e : events.values()) {
                    if (e.channel == s.channel && distance(pos[0], pos[1], lat(e), lon(e)) <= radius) out.add(eventJson(e, s.id));
                }
            }
        }
        m.put("events", out);
        return json(m);
    }

    private Map<String, Object> eventJson(Event e, long sub) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", e.id);
        m.put("subscription", sub);
        m.put("channel", e.channel);
        m.put("stamp", e.stamp);
        m.put("created", e.created);
        for (Map.Entry<String, Object> x : e.data.entrySet()) m.putIfAbsent(x.getKey(), x.getValue());
        return export(m);
    }

    /** The page a share link or web action of an event opens. */
    private Reply sharePage(String id) {
        Event e = events.get(id);
        if (e == null) return new Reply(404, "text/plain", "not found");
        String html = "<html><head><title>" + html(e.data.get("headline")) + "</title></head><body><h1>"
                + html(e.data.get("headline")) + "</h1><p>" + html(e.data.get("snippet")) + "</p></body></html>";
        return new Reply(200, "text/html; charset=utf-8", html);
    }

    private static String html(Object o) {
        return o == null ? "" : o.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Adds an event, or changes the given fields of an existing one; either way it gets a new stamp. */
    synchronized void putEvent(Map<String, Object> fields) {
        fields = map(relativeTimes(fields));
        String id = str(fields.get("id"));
        if (id == null) throw new IllegalArgumentException("event without id");
        if (fields.get("channel") != null && !channels.containsKey(num(fields.get("channel")))) {
            throw new IllegalArgumentException("unknown channel " + fields.get("channel"));
        }
        Event e = events.get(id);
        if (e == null) {
            for (String k : new String[] {"channel", "lat", "lon", "headline"}) {
                if (fields.get(k) == null) throw new IllegalArgumentException("new event " + id + " without " + k);
            }
            e = new Event();
            e.id = id;
            e.data = new LinkedHashMap<>();
            events.put(id, e);
        }
        e.data.putAll(fields);
        e.data.remove("id");
        e.data.remove("channel");
        if (fields.get("channel") != null) e.channel = num(fields.get("channel"));
        e.stamp = ++stampCounter;
        e.created = System.currentTimeMillis();
    }

    synchronized boolean removeEvent(String id) {
        return events.remove(id) != null;
    }

    synchronized long[] subscribedChannels(String user) {
        Account acc = byUser.get(user);
        if (acc == null) return new long[0];
        return acc.subs.keySet().stream().mapToLong(Long::longValue).toArray();
    }

    synchronized double[] lastPosition(String user) {
        double[] p = positions.get(user);
        return p == null ? null : p.clone();
    }

    double[] testLocation() {
        Map<String, Object> t = map(server.get("testLocation"));
        return new double[] {((Number) t.get("lat")).doubleValue(), ((Number) t.get("lon")).doubleValue()};
    }

    // ------------------------------------------------------------------ wall (social) calls

    private Reply fetchAppId(Params q) {
        if (q.get("lat") == null || q.get("lng") == null) return new Reply(400, "text/plain", "position missing");
        Map<String, Object> ids = map(server.get("appIds"));
        Object id = ids.get(q.get("appIdDist") == null ? "default" : q.get("appIdDist"));
        return new Reply(200, "text/plain; charset=utf-8", str(id == null ? ids.get("default") : id));
    }

    private FbUser fbUser(Params q) {
        String token = q.get("access_token");
        for (FbUser f : fbUsers.values()) if (f.token != null && f.token.equals(token)) return f;
        return null;
    }

    private Reply fetchInfo(Params q) {
        FbUser me = fbUser(q);
        List<Object> infos = new ArrayList<>();
        for (String id : q.all("event")) {
            Event e = events.get(id);
            if (e != null) infos.add(info(e, me));
        }
        Map<String, Object> m = ok();
        m.put("infos", infos);
        return json(m);
    }

    private Map<String, Object> info(Event e, FbUser me) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("event", e.id);
        List<Activity> checkins = activitiesAt(e.id, "checkin");
        m.put("checkinCount", checkins.size());
        m.put("canCheckin", hasBlock(e, 8) ? 1 : 2);
        boolean checkedIn = false;
        List<Object> friendCheckins = new ArrayList<>();
        for (Activity a : checkins) {
            if (me != null && a.user.equals(me.id)) checkedIn = true;
            else if (me != null && me.friends.contains(a.user)) friendCheckins.add(activityJson(a));
        }
        m.put("checkedIn", checkedIn ? 1 : 0);
        m.put("friendCheckins", friendCheckins);
        int[] counts = new int[4];
        int attended = 0;
        List<Object> friendAttends = new ArrayList<>();
        for (Activity a : activitiesAt(e.id, "attend")) {
            counts[a.type]++;
            if (me != null && a.user.equals(me.id)) attended = a.type;
            else if (me != null && me.friends.contains(a.user)) friendAttends.add(activityJson(a));
        }
        m.put("attended", attended);
        m.put("canAttend", hasBlock(e, 9) && num(e.data.get("end")) > System.currentTimeMillis() ? 1 : 0);
        Map<String, Object> c = new LinkedHashMap<>();
        for (int t = 1; t <= 3; t++) c.put("" + t, counts[t]);
        m.put("attendCounts", c);
        m.put("friendAttends", friendAttends);
        List<Activity> comments = activitiesAt(e.id, "comment");
        List<Object> shown = new ArrayList<>();
        for (int k = 0; k < Math.min(FETCHINFO_COMMENTS, comments.size()); k++) shown.add(activityJson(comments.get(k)));
        m.put("comments", shown);
        m.put("moreComments", comments.size() > FETCHINFO_COMMENTS);
        m.put("likeState", 1);
        return m;
    }

    private Reply checkin(Params q) {
        FbUser me = fbUser(q);
        if (me == null) return err("Not logged in to Facebook.", 1);
        Event e = events.get(q.get("event"));
        if (e == null) return err("Unknown event.", 1);
        if (!hasBlock(e, 8)) return err("Check-in is not possible here.", 1);
        double[] pos = positions.get(q.get("traxUsername"));
        try {
            if (q.get("lat") != null && q.get("lon") != null) {
                pos = new double[] {Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lon"))};
            }
        } catch (NumberFormatException x) {
            return err("Bad position.", 1);
        }
        if (pos == null) return err("Position unknown.", 1);
        if (distance(pos[0], pos[1], lat(e), lon(e)) > MAX_CHECKIN_DISTANCE) return err("Too far away to check in.", 3);
        activities.removeIf(a -> a.kind.equals("checkin") && a.user.equals(me.id) && a.event.equals(e.id));
        Activity a = addActivity("checkin", me.id, e.id, q.get("message"), 0, System.currentTimeMillis());
        Map<String, Object> m = ok();
        m.put("checkin", activityJson(a));
        m.put("info", info(e, me));
        return json(m);
    }

    private Reply attend(Params q) {
        FbUser me = fbUser(q);
        if (me == null) return err("Not logged in to Facebook.", 1);
        Event e = events.get(q.get("event"));
        if (e == null) return err("Unknown event.", 1);
        int type = (int) parseLong(q.get("type"));
        if (type < 1 || type > 3) return err("Bad attend type.", 1);
        if (!hasBlock(e, 9) || num(e.data.get("end")) <= System.currentTimeMillis()) return err("Attending is not possible.", 1);
        activities.removeIf(a -> a.kind.equals("attend") && a.user.equals(me.id) && a.event.equals(e.id));
        Activity a = addActivity("attend", me.id, e.id, null, type, System.currentTimeMillis());
        Map<String, Object> m = ok();
        m.put("attend", activityJson(a));
        m.put("info", info(e, me));
        return json(m);
    }

    private Reply comment(Params q) {
        Event e = events.get(q.get("event"));
        if (e == null) return err("Unknown event.", 1);
        String message = q.get("message");
        if (message != null) {
            FbUser me = fbUser(q);
            if (me == null) return err("Not logged in to Facebook.", 1);
            addActivity("comment", me.id, e.id, message, 0, System.currentTimeMillis());
        }
        List<Object> out = new ArrayList<>();
        for (Activity a : activitiesAt(e.id, "comment")) out.add(activityJson(a));
        Map<String, Object> m = ok();
        m.put("event", e.id);
        m.put("comments", out);
        m.put("moreComments", false);
        return json(m);
    }

    private Reply contacts(Params q) {
        FbUser me = fbUser(q);
        if (me == null) return err("Not logged in to Facebook.", 1);
        List<Object> out = new ArrayList<>();
        out.add(contact(me));
        for (String f : me.friends) out.add(contact(fbUsers.get(f)));
        Map<String, Object> m = ok();
        m.put("contacts", out);
        return json(m);
    }

    private Map<String, Object> contact(FbUser f) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", f.id);
        m.put("name", f.name);
        m.put("picture", f.picture);
        return export(m);
    }

    private Reply friendsCheckins(Params q) {
        FbUser me = fbUser(q);
        if (me == null) return err("Not logged in to Facebook.", 1);
        List<Object> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Activity a : sorted("checkin")) {
            if (me.friends.contains(a.user) && seen.add(a.user)) {
                Map<String, Object> m = activityJson(a);
                FbUser f = fbUsers.get(a.user);
                m.put("name", f.name);
                m.put("picture", f.picture);
                out.add(export(m));
            }
        }
        Map<String, Object> m = ok();
        m.put("checkins", out);
        return json(m);
    }

    /** browsethewall/<fb id>: the user's name and activities, newest first; no id: everyone's */
    private Reply wallPage(String id) {
        FbUser f = fbUsers.get(id);
        StringBuilder html = new StringBuilder("<html><body><h1>").append(f == null ? "The wall" : html(f.name)).append("</h1><ul>");
        for (Activity a : sorted(null)) {
            if (f != null && !a.user.equals(f.id)) continue;
            Event e = events.get(a.event);
            html.append("<li>").append(html(fbUsers.get(a.user).name)).append(' ').append(a.kind).append(' ')
                    .append(e == null ? "" : html(e.data.get("headline"))).append(a.message == null ? "" : ": " + html(a.message)).append("</li>");
        }
        return new Reply(200, "text/html; charset=utf-8", html.append("</ul></body></html>").toString());
    }

    /**
     * Facebook sign-in stand-in: a form asking for the user's name; a known name leads on to
     * redirect_uri#access_token=<that user's token>, through a page that refreshes to it.
     */
    private Reply oauthPage(Params q) {
        // Only redirect_uri and user are read: client_id, scope and response_type are ignored and
        // redirect_uri is not checked, whereas Facebook's OAuth dialog rejects a request that
        // lacks a valid client_id and only redirects to a URI the app allows.
        String redirect = q.get("redirect_uri") == null ? "" : q.get("redirect_uri");
        String user = q.get("user");
        if (user != null) {
            for (FbUser f : fbUsers.values()) {
                if (f.name.equalsIgnoreCase(user.trim())) {
                    String to = html(redirect + "#access_token=" + f.token + "&expires_in=0");
                    return new Reply(200, "text/html; charset=utf-8", "<html><head><meta http-equiv=\"refresh\" content=\"0;url=" + to
                            + "\"></head><body><a href=\"" + to + "\">Continue</a></body></html>");
                }
            }
        }
        return new Reply(200, "text/html; charset=utf-8", "<html><body><form action=\"/dialog/oauth\">"
                + (user == null ? "" : "<p>Unknown user.</p>") + "<input type=\"hidden\" name=\"redirect_uri\" value=\"" + html(redirect)
                + "\">Name: <input name=\"user\"><input type=\"submit\" value=\"Log in\"></form></body></html>");
    }

    private Reply userActivities(Params q) {
        FbUser me = fbUser(q);
        if (me == null) return err("Not logged in to Facebook.", 1);
        List<Object> out = new ArrayList<>();
        Map<String, Object> latest = null;
        for (Activity a : sorted(null)) {
            if (!a.user.equals(me.id)) continue;
            out.add(activityJson(a));
            if (latest == null && a.kind.equals("checkin")) latest = activityJson(a);
        }
        Map<String, Object> m = ok();
        m.put("activities", out);
        if (latest != null) m.put("latestCheckin", latest);
        return json(m);
    }

    private Activity addActivity(String kind, String user, String event, String message, int type, long time) {
        if (!fbUsers.containsKey(user) || !events.containsKey(event)) {
            throw new IllegalArgumentException(kind + " of unknown user or event: " + user + ", " + event);
        }
        Activity a = new Activity();
        a.id = kind + nextActivityId++;
        a.kind = kind;
        a.user = user;
        a.event = event;
        a.message = message == null ? "" : message;
        a.type = type;
        a.time = time;
        activities.add(a);
        return a;
    }

    /** Activities of one kind (all kinds for null), newest first. */
    private List<Activity> sorted(String kind) {
        List<Activity> out = new ArrayList<>();
        for (Activity a : activities) if (kind == null || a.kind.equals(kind)) out.add(a);
        out.sort(Comparator.comparingLong((Activity a) -> -a.time));
        return out;
    }

    private List<Activity> activitiesAt(String event, String kind) {
        List<Activity> out = sorted(kind);
        out.removeIf(a -> !a.event.equals(event));
        return out;
    }

    private Map<String, Object> activityJson(Activity a) {
        Event e = events.get(a.event);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", a.id);
        m.put("kind", a.kind);
        m.put("userId", a.user);
        m.put("event", a.event);
        if (e != null) {
            m.put("channel", e.channel);
            m.put("place", e.data.get("headline"));
            m.put("lat", e.data.get("lat"));
            m.put("lon", e.data.get("lon"));
        }
        FbUser f = fbUsers.get(a.user);
        if (f != null) {
            m.put("name", f.name);
            m.put("picture", base + f.picture);
        }
        if (!a.kind.equals("attend")) m.put("message", a.message);
        if (a.kind.equals("attend")) m.put("type", a.type);
        m.put("time", a.time);
        return m;
    }

    private static boolean hasBlock(Event e, int type) {
        for (Object b : list(e.data.get("blocks"))) if (num(map(b).get("type")) == type) return true;
        return false;
    }

    // ------------------------------------------------------------------ E7 Graph /me, E8 Street View

    private Reply graphMe(Params q) {
        // The token is read only from the access_token parameter, whereas the Graph API also
        // accepts it as a Bearer token in the Authorization header.
        FbUser f = fbUser(q);
        if (f == null) {
            Map<String, Object> e = new LinkedHashMap<>();
            e.put("message", "Invalid OAuth access token.");
            e.put("type", "OAuthException");
            e.put("code", 190);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("error", e);
            return new Reply(400, "application/json", Json.write(m));
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", f.id);
        String fields = q.get("fields") == null ? "name" : q.get("fields");
        // Any requested field other than name and picture is silently left out, whereas the Graph
        // API returns other fields such as email when permitted and answers an unknown field name
        // with an error.
        for (String k : fields.split(",")) {
            if (k.equals("name")) m.put("name", f.name);
            if (k.equals("picture")) m.put("picture", f.picture);
        }
        return json(export(m));
    }

    private Reply streetView(Params q) {
        String[] ll = q.get("ll") == null ? new String[0] : q.get("ll").split(",");
        double lat, lon;
        try {
            lat = Double.parseDouble(ll[0]);
            lon = Double.parseDouble(ll[1]);
        } catch (RuntimeException e) {
            return new Reply(400, "text/plain", "bad ll");
        }
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><panorama/>";
        for (Object o : list(server.get("panoramas"))) {
            Map<String, Object> p = map(o);
            double plat = ((Number) p.get("lat")).doubleValue(), plon = ((Number) p.get("lon")).doubleValue();
            if (distance(lat, lon, plat, plon) <= PANORAMA_RADIUS) {
                xml = String.format(Locale.US, "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><panorama><data_properties"
                        + " pano_id=\"%s\" lat=\"%f\" lng=\"%f\"/></panorama>", p.get("id"), plat, plon);
                break;
            }
        }
        return new Reply(200, "text/xml; charset=utf-8", xml);
    }

    // ------------------------------------------------------------------ helpers

    /** The account bound to a trax user name; an unknown name gets a new account with the default channels. */
    private Account account(String user) {
        Account acc = byUser.get(user);
        if (acc == null) {
            acc = new Account();
            for (long c : defaultChannels) subscribe(acc, c);
            byUser.put(user, acc);
        }
        return acc;
    }

    /** Deep copy in which server-relative paths ("/img/…", "/share/…") become absolute URLs of this server. */
    @SuppressWarnings("unchecked")
    private <T> T export(T o) {
        if (o instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : map(o).entrySet()) out.put(e.getKey(), export(e.getValue()));
            return (T) out;
        }
        if (o instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object x : list(o)) out.add(export(x));
            return (T) out;
        }
        if (o instanceof String && (((String) o).startsWith("/img/") || ((String) o).startsWith("/share/"))) {
            return (T) (base + o);
        }
        return o;
    }

    private static double lat(Event e) {
        return ((Number) e.data.get("lat")).doubleValue();
    }

    private static double lon(Event e) {
        return ((Number) e.data.get("lon")).doubleValue();
    }

    /** Haversine distance in metres. */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static String sha1(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) {
                b.append(String.format("%02x", x));
            }
            return b.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private static long parseLong(String s) {
        try {
            return s == null ? 0 : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) {
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object o) {
        return o == null ? new ArrayList<>() : (List<Object>) o;
    }

    private static long num(Object o) {
        return ((Number) o).longValue();
    }

    private static String str(Object o) {
        return o == null ? null : o.toString();
    }
}
