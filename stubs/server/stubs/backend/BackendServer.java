package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for the app's backend, which can't be had: a small HTTP server on this machine that serves what the
 * api/*Api classes call (app API v1 and v2 under /v1 and /v2, the studio API under /studio/v1, uploads and the
 * files it hands out under /files) and the map image and geocoding URLs the app fetches (/static,
 * /maps/api/streetview, /maps/api/geocode/json). It keeps what the app posts in memory and answers only from what
 * it holds. What the app has no call for (categories, banners, contribution subjects, notifications) is added by
 * the admin methods below; a registration PIN is read with {@link #lastPin}.
 * Purchases stay in force: it holds no gift codes, refuses every coupon and, since it can't ask the store to verify a
 * purchase token, refuses every billing claim but one on a token that test code has marked paid. Start with {@link #start} and point the app at it with {@link #applySettings}, or run main.
 */
public class BackendServer {

    /** Metres around a point within which a place counts as near (map radius of the app's own queries). */
    private static final double NEAR = 15000;
    /** Keys that the server sets and a posted body may not overwrite. */
    private static final Set<String> SERVER_KEYS = Set.of("id", "user_id", "status", "plays", "date_created",
            "date_added", "locales");

    /** An account: a registered user, or the guest of one registered device. */
    static final class U {
        final int id;
        final boolean guest;
        /** What the profile shows, and what only the server keeps (push token, location, device). */
        final JSONObject data = new JSONObject(), priv = new JSONObject();
        String password;
        final Set<Integer> users = new LinkedHashSet<>(), channels = new LinkedHashSet<>(),
                likes = new LinkedHashSet<>(), playlists = new LinkedHashSet<>(), bought = new LinkedHashSet<>(),
                interests = new LinkedHashSet<>();
        final LinkedList<Integer> history = new LinkedList<>();
        final Map<Integer, JSONObject> places = new LinkedHashMap<>();
        final List<JSONObject> inbox = new ArrayList<>();
        // A new account gets every push kind but the digest, as integers (the app reads them with getInt).
        final JSONObject push = new JSONObject(Map.of("new_follower", 1, "new_like", 1, "new_loquis", 1,
                "new_channel", 1, "important_news", 1, "digest", 0));

        U(int id, boolean guest) {
            this.id = id;
            this.guest = guest;
        }
    }

    /** An error answer: HTTP 200 with the error envelope, except for unknown tokens. */
    static final class Err extends RuntimeException {
        final int http;
        final String code;

        Err(int http, String code) {
            super(code, null, false, false);
            this.http = http;
            this.code = code;
        }
    }

    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private int seq = 100;
    private final Map<Integer, U> users = new LinkedHashMap<>();
    private final Map<String, U> tokens = new HashMap<>(), devices = new HashMap<>(), social = new HashMap<>();
    private final Map<String, String> pins = new HashMap<>(), referrers = new HashMap<>(), claims = new HashMap<>();
    private final Set<String> paid = new HashSet<>();
    private final Map<Integer, JSONObject> channels = new LinkedHashMap<>(), loquis = new LinkedHashMap<>(),
            playlists = new LinkedHashMap<>(), comments = new LinkedHashMap<>(), categories = new LinkedHashMap<>(),
            subjects = new LinkedHashMap<>(), banners = new LinkedHashMap<>(), audios = new HashMap<>();
    private final Map<Integer, List<Integer>> items = new HashMap<>();
    private final Map<Integer, Set<Integer>> commentLikes = new HashMap<>(), commentReports = new HashMap<>();
    private final Map<Integer, TreeMap<Integer, byte[]>> parts = new HashMap<>();
    private final Map<String, Object[]> files = new HashMap<>();
    private final List<JSONObject> contributions = new ArrayList<>(), listens = new ArrayList<>(), advs = new ArrayList<>();
    /** Prints each request to stderr (main turns it on). */
    public boolean verbose;

    // The request being answered: handlers run one at a time, under this object's lock.
    private U me;
    private String lang = "en", device;
    private Map<String, List<String>> q = Map.of();
    private JSONObject body = new JSONObject();
    private final List<Object[]> uploads = new ArrayList<>();

    private BackendServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    /** Starts a server on 127.0.0.1 at the given port, 0 for a free one. */
    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port);
    }

    /** Standalone start: the port is the first argument (default 0, a free port); prints the URL and settings. */
    public static void main(String[] args) throws IOException {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        s.verbose = true;
        System.out.println(s.url());
        System.out.println("-Dloquis.api.url=" + s.url() + " -Dloquis.studio.url=" + s.url() + "/studio"
                + " -Dloquis.maps.url=" + s.url() + " -Dloquis.staticmap.url=" + s.url());
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
    }

    /** Points the app's URL settings (read when the API singletons are made) at this server. */
    public void applySettings() {
        System.setProperty("loquis.api.url", url());
        System.setProperty("loquis.studio.url", url() + "/studio");
        System.setProperty("loquis.maps.url", url());
        System.setProperty("loquis.staticmap.url", url());
    }

    // ---- what tests and runs add, where the app has no call ----

    /** The PIN last issued for an e-mail (registration or password reset), or null. */
    public synchronized String lastPin(String email) {
        return pins.get(email);
    }

    public synchronized int addCategory(String name, String pictureUrl) {
        int id = ++seq;
        categories.put(id, obj("id", id, "name", name, "picture", pictureUrl));
        return id;
    }

    public synchronized int addSubject(String name) {
        int id = ++seq;
        subjects.put(id, obj("id", id, "name", name));
        return id;
    }

    /** A home banner; type channel or playlist with target = its id, or banner with target = a link. */
    public synchronized int addBanner(String title, String description, String type, String target, String pictureUrl) {
        int id = ++seq;
        banners.put(id, obj("id", id, "title", title, "description", description, "type", type, "target", target,
                "picture", pictureUrl));
        return id;
    }

    /** An "important news" notification in a user's inbox; objectType poi, channel, link or null. */
    public synchronized int addNotification(int userId, String title, String content, String objectType, String objectId) {
        U u = users.get(userId);
        if (u == null) throw new IllegalArgumentException("no user " + userId);
        return note(u, "important_news", title, content, objectType, objectId);
    }

    /**
     * An ad (audio_url, banner_title, banner_url, banner_link, banner_track_click) that play answers carry before
     * content in channels that are neither premium nor the caller's; no ad service is rebuilt.
     */
    public synchronized void addAdv(JSONObject adv) {
        advs.add(adv);
    }

    public synchronized List<JSONObject> contributions() {
        return new ArrayList<>(contributions);
    }

    /** The listening receipts the app sent with /loquis/{id}/stop. */
    public synchronized List<JSONObject> listens() {
        return new ArrayList<>(listens);
    }

    // ---- HTTP ----

    private void serve(HttpExchange ex) throws IOException {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            Object r;
            synchronized (this) {
                r = route(ex);
            }
            if (r instanceof Object[]) {
                type = (String) ((Object[]) r)[0];
                out = (byte[]) ((Object[]) r)[1];
            } else {
                out = new JSONObject().put("status", "ok").put("result", r).toString().getBytes(UTF_8);
            }
        } catch (Err e) {
            status = e.http;
            out = ("{\"status\":\"error\",\"error_code\":" + JSONObject.quote(e.code) + "}").getBytes(UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            out = "{\"status\":\"error\",\"error_code\":\"SERVER-ERROR\"}".getBytes(UTF_8);
        }
        if (verbose) System.err.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Object route(HttpExchange ex) throws Exception {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getRawPath();
        q = query(ex.getRequestURI().getRawQuery());
        byte[] raw = ex.getRequestBody().readAllBytes();
        String ctype = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        body = new JSONObject();
        uploads.clear();
        if (ctype.startsWith("multipart/")) multipart(raw, ctype);
        else if (raw.length > 0) {
            try {
                body = new JSONObject(new String(raw, UTF_8));
            } catch (JSONException e) {
                throw err("BAD-JSON");
            }
        }
        String al = ex.getRequestHeaders().getFirst("Accept-Language");
        lang = al == null || al.length() < 2 ? "en" : al.substring(0, 2);

        if (path.startsWith("/files/")) {
            Object[] f = files.get(path.substring(7));
            if (f == null) throw new Err(404, "NOT-FOUND");
            return f;
        }
        if (path.equals("/static")) return png(qi("w", 300), qi("h", 300));
        if (path.equals("/maps/api/streetview")) {
            String[] size = String.valueOf(qs("size")).split("x");
            return png(size.length == 2 ? Integer.parseInt(size[0]) : 640, size.length == 2 ? Integer.parseInt(size[1]) : 480);
        }
        if (path.equals("/maps/api/geocode/json")) return geocode();

        // The route key: method and path, with ids (also "locale:<id>") written as *.
        List<String> ids = new ArrayList<>();
        StringBuilder key = new StringBuilder(method).append(' ');
        for (String s : path.split("/")) {
            if (s.isEmpty()) continue;
            boolean id = s.matches("(locale:)?\\d+");
            key.append('/').append(id ? "*" : s);
            if (id) ids.add(s);
        }
        String k = key.toString(), a = ids.isEmpty() ? null : ids.get(0), b = ids.size() > 1 ? ids.get(1) : null;
        device = ex.getRequestHeaders().getFirst("X-Loquis-App-DeviceID");
        try {
            me = caller(ex);
        } catch (Err e) {
            // A stale token must not stop a new device registration or a login.
            if (!k.contains("/login/") && !k.contains("/register")) throw e;
            me = null;
        }
        if (k.startsWith("POST /v2/login/")) {
            return k.equals("POST /v2/login/password") ? loginPassword() : loginService(path.substring(path.lastIndexOf('/') + 1));
        }
        switch (k) {
            // accounts
            case "POST /v1/register-device": {
                U g = new U(++seq, true);
                String d = UUID.randomUUID().toString();
                devices.put(d, g);
                return d;
            }
            case "POST /v1/register/password": return register();
            case "POST /v1/register/password/reset": return reset();
            case "PUT /v1/me/migrate-anonymous-device-data": return migrate();
            case "GET /v1/me": return profile(user(), true);
            case "PUT /v1/me": return updateMe();
            case "POST /v1/me/picture": {
                String url = upload();
                user().data.put("picture", url);
                return url;
            }
            case "PUT /v1/me/location": {
                if (Double.isNaN(body.optDouble("lat")) || Double.isNaN(body.optDouble("lon"))) throw err("BAD_POSITION");
                JSONObject at = obj("lat", body.optDouble("lat"), "lon", body.optDouble("lon"), "date", now());
                any().priv.put("location", at);
                return at;
            }
            case "PUT /v1/me/clear-history": any().history.clear(); return new JSONObject();
            case "GET /v1/categories": return new JSONArray(categories.values());
            case "GET /v1/me/interests": {
                JSONArray r = new JSONArray();
                for (int id : any().interests) r.put(obj("id", id));
                return r;
            }
            case "POST /v1/me/interests": {
                int id = need(categories, body.optString("category_id")).getInt("id");
                any().interests.add(id);
                return obj("id", id);
            }
            case "DELETE /v1/me/interests/*": any().interests.remove(Integer.valueOf(a)); return obj("id", a);
            case "GET /v1/me/places": return new JSONArray(any().places.values());
            case "POST /v1/me/places": {
                if (body.optString("name").trim().isEmpty() || Double.isNaN(body.optDouble("latitude"))
                        || Double.isNaN(body.optDouble("longitude"))) throw err("BAD_NAME");
                int id = ++seq;
                JSONObject p = obj("id", id, "name", body.optString("name"), "latitude", body.optDouble("latitude"),
                        "longitude", body.optDouble("longitude"));
                any().places.put(id, p);
                return p;
            }
            case "DELETE /v1/me/places/*": any().places.remove(Integer.valueOf(a)); return obj("id", a);
            case "GET /v1/users/*": return profile(needUser(a), false);
            case "PUT /v1/users/*/follow": return followUser(needUser(a));
            case "GET /v1/users/*/followed-users": return userList(needUser(a).users);
            case "GET /v1/users/*/follower-users": return userList(followersOf(needUser(a)));
            case "GET /v1/authors": return authors();
            case "GET /v1/languages": return languages();

            // loquis
            case "GET /v1/loquis": return loquisQuery(false);
            case "GET /studio/v1/loquis": user(); return loquisQuery(true);
            case "GET /v1/loquis/*": return loquisView(visible(a));
            case "PUT /v1/loquis/*/play": return play(visible(a));
            case "PUT /v1/loquis/*/stop": {
                JSONObject r = copy(body).put("loquis_id", visible(a).getInt("id")).put("user_id", any().id).put("date", now());
                listens.add(r);
                return r;
            }
            case "PUT /v1/loquis/*/like": return like(visible(a));
            case "GET /v1/loquis/*/likers": {
                int id = visible(a).getInt("id");
                return userList(users.values().stream().filter(u -> u.likes.contains(id)).map(u -> u.id).collect(Collectors.toList()));
            }
            case "POST /studio/v1/loquis": return saveLoquis(null);
            case "PUT /studio/v1/loquis/*": return saveLoquis(own(loquis, a));
            case "PUT /studio/v1/loquis/*/publish": return publish(own(loquis, a));
            case "DELETE /studio/v1/loquis/*": {
                int id = own(loquis, a).getInt("id");
                loquis.remove(id);
                for (List<Integer> l : items.values()) l.remove(Integer.valueOf(id));
                return obj("id", id);
            }
            case "POST /studio/v1/loquis-pictures":
            case "POST /studio/v1/loquis-audios":
            case "POST /studio/v1/channel-pictures":
            case "POST /v1/playlist-pictures": user(); return upload();

            // recorded audio, sent in parts
            case "POST /studio/v1/audios": {
                JSONObject l = own(loquis, body.optString("loquis_id"));
                int id = ++seq;
                audios.put(id, obj("id", id, "status", "todo", "progress", 0, "loquis_id", l.getInt("id"),
                        "loquis_locale_id", body.optString("loquis_locale_id"), "user_id", me.id));
                parts.put(id, new TreeMap<>());
                return audios.get(id);
            }
            case "POST /studio/v1/audios/*/upload/parts/*": {
                JSONObject au = ownAudio(a);
                if (uploads.isEmpty()) throw err("NO-FILE");
                // A retried part replaces the one sent before.
                parts.get(au.getInt("id")).put(Integer.valueOf(b), (byte[]) uploads.get(0)[3]);
                return obj("id", au.getInt("id"), "part", Integer.valueOf(b));
            }
            case "POST /studio/v1/audios/*/upload/complete": return completeAudio(ownAudio(a));
            case "GET /studio/v1/audios/*": return ownAudio(a);

            // channels
            case "GET /v1/channels": return channelQuery(null);
            case "GET /studio/v1/channels": return channelQuery(user());
            case "GET /studio/v1/public-channels": {
                List<JSONObject> out = new ArrayList<>();
                for (JSONObject c : channels.values()) if ("ugc".equals(c.optString("channel_type"))) out.add(channelView(c));
                return page(out);
            }
            case "GET /v1/channels/*": return channelView(need(channels, a));
            case "PUT /v1/channels/*/follow": {
                int id = need(channels, a).getInt("id");
                toggle(any().channels, id, body.optBoolean("follow"));
                return obj("id", id, "follow", body.optBoolean("follow"));
            }
            case "GET /v1/channels/*/followers": {
                int id = need(channels, a).getInt("id");
                return userList(users.values().stream().filter(u -> u.channels.contains(id)).map(u -> u.id).collect(Collectors.toList()));
            }
            case "POST /studio/v1/channels": return saveChannel(null);
            case "PUT /studio/v1/channels/*": return saveChannel(own(channels, a));
            case "DELETE /studio/v1/channels/*": {
                int id = own(channels, a).getInt("id");
                channels.remove(id);
                loquis.values().removeIf(l -> l.optInt("channel_id") == id);
                return obj("id", id);
            }

            // comments
            case "GET /v1/loquis/*/comments": {
                int id = visible(a).getInt("id");
                List<JSONObject> out = new ArrayList<>();
                for (JSONObject c : comments.values()) {
                    if (c.optInt("loquis_id") == id && !c.has("in_reply_of")) out.add(0, commentView(c, qi("expand_replies", 0)));
                }
                return obj("comments", page(out));
            }
            case "POST /v1/loquis/*/comments": return writeComment(visible(a));
            case "PUT /v1/loquis/*/comments/*/like":
                toggle(commentLikes.computeIfAbsent(comment(a, b).getInt("id"), x -> new HashSet<>()), user().id, body.optBoolean("like"));
                return commentView(comment(a, b), 0);
            case "PUT /v1/loquis/*/comments/*/report":
                commentReports.computeIfAbsent(comment(a, b).getInt("id"), x -> new HashSet<>()).add(user().id);
                return commentView(comment(a, b), 0);
            case "DELETE /v1/loquis/*/comments/*": {
                JSONObject c = comment(a, b);
                if (c.optInt("user_id") != user().id && !mine(loquis.get(c.optInt("loquis_id")))) throw err("NOT-OWNER");
                int id = c.getInt("id");
                comments.values().removeIf(r -> r.optInt("id") == id || r.optInt("in_reply_of") == id);
                return obj("id", id);
            }

            // notifications
            case "PUT /v1/push/fcm": any().priv.put("fcm_token", body.optString("token")); return obj("token", body.optString("token"));
            case "GET /v1/push/fcm/settings": return any().push;
            case "PUT /v1/push/fcm/settings":
                for (String s : keys(body)) if (body.get(s) instanceof Boolean) any().push.put(s, body.getBoolean(s) ? 1 : 0);
                return any().push;
            case "GET /v1/push/archive": return page(any().inbox);
            case "DELETE /v1/push/archive": any().inbox.clear(); return new JSONArray();
            case "DELETE /v1/push/archive/*": any().inbox.removeIf(n -> n.optString("id").equals(a)); return new JSONArray(me.inbox);
            case "PUT /v1/push/archive/*":
                for (JSONObject n : any().inbox) if (n.optString("id").equals(a)) n.put("read", body.optBoolean("read", true));
                return new JSONArray(me.inbox);

            // contributions, banners
            case "GET /v1/contribute/content/loquis/subjects": return new JSONArray(subjects.values());
            case "POST /v1/contribute/content/loquis/submit": {
                need(subjects, body.optString("subject_id"));
                if (body.optString("content").trim().isEmpty()) throw err("BAD_DESCRIPTION");
                JSONObject c = copy(body).put("id", ++seq).put("user_id", any().id).put("date_created", now());
                contributions.add(c);
                return c;
            }
            case "GET /v1/featured": return featured();

            // purchases: no gift codes, no coupons; bought only on a billing claim
            case "GET /v1/products/channel/*/google_iap/info": {
                JSONObject c = forSale(a);
                if (qs("promo_code") != null) throw err("INVALID_COUPON");
                return obj("channel_id", c.getInt("id"), "processor_id", "channel_" + c.getInt("id"), "purchased", bought(c));
            }
            case "POST /v1/products/channel/*/google_iap/claim": return claim(forSale(a));
            case "GET /v1/products/channel/*/gift/info": forSale(a); throw err("GIFT-DISABLED");
            case "POST /v1/products/channel/*/gift/claim": forSale(a); throw err("INVALID_CODE");

            // playlists
            case "GET /v1/playlists": return playlistQuery();
            case "GET /v1/playlists/*": return playlistView(visiblePlaylist(a));
            case "POST /v1/playlists": return savePlaylist(null);
            case "PUT /v1/playlists/*": return savePlaylist(own(playlists, a));
            case "DELETE /v1/playlists/*": {
                int id = own(playlists, a).getInt("id");
                playlists.remove(id);
                items.remove(id);
                return obj("id", id);
            }
            case "POST /v1/playlists/*/loquis": {
                JSONObject p = own(playlists, a);
                int l = visible(body.optString("loquis_id")).getInt("id");
                List<Integer> list = items.get(p.getInt("id"));
                if (!list.contains(l)) list.add(l);
                return playlistView(p);
            }
            case "DELETE /v1/playlists/*/loquis/*": {
                JSONObject p = own(playlists, a);
                items.get(p.getInt("id")).remove(Integer.valueOf(b));
                return playlistView(p);
            }
            case "PUT /v1/playlists/*/follow": {
                int id = visiblePlaylist(a).getInt("id");
                toggle(any().playlists, id, body.optBoolean("follow"));
                return obj("id", id, "follow", body.optBoolean("follow"));
            }
            case "GET /v1/playlists/*/followers": {
                int id = visiblePlaylist(a).getInt("id");
                return userList(users.values().stream().filter(u -> u.playlists.contains(id)).map(u -> u.id).collect(Collectors.toList()));
            }

            default: throw new Err(404, "NOT-FOUND");
        }
    }

    // ---- callers and accounts ----

    private U caller(HttpExchange ex) {
        String t = ex.getRequestHeaders().getFirst("X-Loquis-App-AuthToken");
        if (t != null && !t.isEmpty()) {
            U u = tokens.get(t);
            if (u == null) throw new Err(401, "BAD-TOKEN");
            return u;
        }
        if (device != null && !device.isEmpty()) {
            U g = devices.get(device);
            if (g == null) throw new Err(401, "BAD-DEVICE");
            return g;
        }
        return null;
    }

    /** The caller, guest or user: per-caller state (likes, follows, history, purchases) needs one. */
    private U any() {
        if (me == null) throw new Err(401, "BAD-DEVICE");
        return me;
    }

    /** The logged-in user: profile, content and comments need an account. */
    private U user() {
        if (me == null || me.guest) throw err("LOGIN-REQUIRED");
        return me;
    }

    private U needUser(String id) {
        U u = users.get(Integer.valueOf(id.replace("locale:", "")));
        if (u == null) throw err("NOT-FOUND");
        return u;
    }

    private U byEmail(String email) {
        for (U u : users.values()) if (email.equalsIgnoreCase(u.data.optString("email"))) return u;
        return null;
    }

    private U newUser(String email) throws JSONException {
        U u = new U(++seq, false);
        u.data.put("username", email == null ? "user" + u.id : email.substring(0, email.indexOf('@')));
        u.data.put("email", email);
        u.data.put("date_created", now());
        users.put(u.id, u);
        return u;
    }

    private String issue(U u) {
        String t = UUID.randomUUID().toString();
        tokens.put(t, u);
        return t;
    }

    /** Login with a sign-in service's token: the token names the account, made on first use. */
    private Object loginService(String service) throws JSONException {
        String token = body.optString("token");
        if (token.isEmpty()) throw new Err(401, "BAD-TOKEN");
        U u = social.get(service + ":" + token);
        boolean created = u == null;
        if (created) {
            u = newUser(null);
            u.priv.put("login_service", service);
            social.put(service + ":" + token, u);
        }
        return obj("token", issue(u), "is_new_user", created);
    }

    private Object loginPassword() {
        U u = byEmail(body.optString("email").trim());
        if (u == null || u.password == null || !u.password.equals(body.optString("password"))) throw err("BAD_CREDENTIALS");
        return obj("token", issue(u), "is_new_user", false);
    }

    /** Registration in two calls: without a PIN it issues one for the e-mail, with the right PIN it makes the user. */
    private Object register() throws JSONException {
        String email = body.optString("email").trim(), password = body.optString("password"), pin = body.optString("pin", null);
        if (!email.matches("[^@\\s]+@[^@\\s]+") || password.isEmpty() || byEmail(email) != null) throw err("BAD_CREDENTIALS");
        if (pin == null) {
            pins.put(email, String.format("%06d", random.nextInt(1000000)));
            referrers.put(email, body.optString("referrer"));
            return obj("email", email);
        }
        if (!pin.equals(pins.get(email))) throw err("INVALID_PIN");
        pins.remove(email);
        U u = newUser(email);
        u.password = password;
        u.priv.put("referrer", referrers.remove(email));
        return obj("id", u.id, "email", email);
    }

    /** Password reset in two calls: e-mail alone issues a PIN, then PIN and new password set it. */
    private Object reset() {
        String email = body.optString("email").trim(), pin = body.optString("pin", null);
        U u = byEmail(email);
        if (u == null) throw err("BAD_CREDENTIALS");
        if (pin == null) {
            pins.put(email, String.format("%06d", random.nextInt(1000000)));
            return obj("email", email);
        }
        if (!pin.equals(pins.get(email)) || body.optString("password").isEmpty()) throw err("INVALID_PIN");
        pins.remove(email);
        u.password = body.optString("password");
        return obj("id", u.id, "email", email);
    }

    /** Moves what the calling device did as a guest onto the logged-in user. */
    private Object migrate() throws JSONException {
        U u = user(), g = device == null ? null : devices.get(device);
        u.priv.put("vendor_id", body.optString("vendor_id"));
        if (g != null && g != u) {
            move(g.users, u.users);
            move(g.channels, u.channels);
            move(g.likes, u.likes);
            move(g.playlists, u.playlists);
            move(g.bought, u.bought);
            move(g.interests, u.interests);
            for (Integer id : g.history) if (!u.history.contains(id)) u.history.add(id);
            g.history.clear();
            u.places.putAll(g.places);
            g.places.clear();
        }
        return profile(u, true);
    }

    private static void move(Set<Integer> from, Set<Integer> to) {
        to.addAll(from);
        from.clear();
    }

    private Object updateMe() throws JSONException {
        U u = user();
        if (body.optString("op").equals("delete user")) {
            // Deleting the account drops the user and every token that names it.
            if (body.optInt("user_id") != u.id) throw err("BAD-USER");
            users.remove(u.id);
            tokens.values().removeIf(t -> t == u);
            social.values().removeIf(t -> t == u);
            return obj("id", u.id);
        }
        String email = body.optString("email", u.data.optString("email")).trim();
        if (!email.equalsIgnoreCase(u.data.optString("email")) && (byEmail(email) != null || !email.contains("@"))) {
            throw err("BAD_CREDENTIALS");
        }
        for (String k : keys(body)) {
            if (SERVER_KEYS.contains(k) || k.equals("password")) continue;
            Object v = body.get(k);
            // Switches come as booleans and are read back as integers (allow_email == 1).
            u.data.put(k, v instanceof Boolean ? ((Boolean) v ? 1 : 0) : v);
        }
        if (u.data.optString("username").trim().isEmpty()) throw err("BAD_NAME");
        return profile(u, true);
    }

    private JSONObject profile(U u, boolean self) throws JSONException {
        JSONObject o = copy(u.data).put("id", u.id).put("user_id", u.id);
        int n = 0;
        for (JSONObject l : loquis.values()) if (l.optInt("user_id") == u.id && approved(l)) n++;
        o.put("loquis", n).put("followers_user", followersOf(u).size()).put("followed_users", u.users.size());
        pictures(o, u.data.optString("picture"));
        if (!self) {
            o.put("is_followed", me != null && me.users.contains(u.id));
            if (o.optInt("allow_email") != 1) o.remove("email");
        }
        return o;
    }

    private List<Integer> followersOf(U u) {
        return users.values().stream().filter(x -> x.users.contains(u.id)).map(x -> x.id).collect(Collectors.toList());
    }

    private Object followUser(U u) throws JSONException {
        U f = user();
        if (u == f) throw err("BAD-USER");
        boolean follow = body.optBoolean("follow");
        if (toggle(f.users, u.id, follow) && follow) note(u, "new_follower", "New follower", name(f) + " follows you", null, null);
        return obj("id", u.id, "follow", follow);
    }

    private JSONArray userList(Iterable<Integer> ids) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (int id : ids) if (users.containsKey(id)) out.add(userShort(users.get(id)));
        return page(out);
    }

    /** Users who have published, most published first. */
    private JSONArray authors() throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (U u : users.values()) {
            JSONObject p = profile(u, false);
            if (u != me && p.optInt("loquis") > 0) out.add(userShort(u).put("loquis", p.optInt("loquis")));
        }
        out.sort(desc("loquis"));
        return page(out);
    }

    /** The languages that stored channels and loquis are written in, each named in itself. */
    private JSONArray languages() {
        Set<String> codes = new LinkedHashSet<>();
        for (JSONObject o : Stream.concat(channels.values().stream(), loquis.values().stream()).collect(Collectors.toList())) {
            JSONArray ls = o.optJSONArray("locales");
            for (int i = 0; ls != null && i < ls.length(); i++) {
                String c = ls.optJSONObject(i) == null ? "" : ls.optJSONObject(i).optString("language");
                if (c.length() >= 2) codes.add(c);
            }
        }
        JSONArray r = new JSONArray();
        for (String c : codes) {
            Locale l = Locale.forLanguageTag(c.replace('_', '-'));
            String n = l.getDisplayLanguage(l);
            r.put(obj("language", c, "language_name", n.isEmpty() ? c : n.substring(0, 1).toUpperCase(l) + n.substring(1)));
        }
        return r;
    }

    private String name(U u) {
        return u == null ? "" : u.data.optString("username");
    }

    private JSONObject userShort(U u) {
        if (u == null) return null;
        String pic = u.data.optString("picture", null);
        return obj("id", u.id, "name", name(u), "username", name(u), "picture_280", pic, "picture_140", pic, "picture_hd", pic);
    }

    /** Adds a notification to an inbox when the user's push setting for that kind is on. */
    private int note(U to, String kind, String title, String content, String type, String objectId) {
        if (to == null || to.guest || to.push.optInt(kind, 1) == 0) return 0;
        int id = ++seq;
        to.inbox.add(0, obj("id", String.valueOf(id), "title", title, "content", content, "read", false, "kind", kind,
                "object_type", type, "object_id", objectId, "date_created", now()));
        return id;
    }

    // ---- loquis ----

    private boolean approved(JSONObject l) {
        return "approved".equals(l.optString("status"));
    }

    private boolean mine(JSONObject o) {
        return o != null && me != null && !me.guest && o.optInt("user_id") == me.id;
    }

    /** A loquis the caller may see: published, or the caller's own or in the caller's channel. */
    private JSONObject visible(String id) {
        JSONObject l = need(loquis, id);
        if (!approved(l) && !mine(l) && !mine(channels.get(l.optInt("channel_id")))) throw err("NOT-FOUND");
        return l;
    }

    private boolean bought(JSONObject c) {
        return c != null && (mine(c) || me != null && me.bought.contains(c.optInt("id")));
    }

    private JSONArray loquisQuery(boolean studio) throws JSONException {
        String query = lower(qs("query")), status = qs("status"), order = String.valueOf(qs("order"));
        double lat = qd("lat"), lon = qd("lon"), radius = qi("radius", 0);
        int ch = qi("channel_id", 0), pl = qi("playlist_id", -1);
        List<String> filters = q.getOrDefault("filter", List.of());
        // A playlist_id that names no playlist (0 for one not yet saved) finds nothing.
        if (pl >= 0) visiblePlaylist(String.valueOf(pl));
        List<JSONObject> out = new ArrayList<>();
        for (int id : pl >= 0 ? items.get(pl) : new ArrayList<>(loquis.keySet())) {
            JSONObject l = loquis.get(id), c = l == null ? null : channels.get(l.optInt("channel_id"));
            if (l == null) continue;
            if (studio ? !mine(l) && !mine(c) || status != null && !status.isEmpty() && !status.equals(l.optString("status"))
                    : !approved(l)) continue;
            if (ch != 0 && l.optInt("channel_id") != ch || query != null && !text(l).contains(query)) continue;
            if (radius > 0 && !Double.isNaN(lat) && dist(lat, lon, l) > radius) continue;
            if (keepLoquis(filters, l, c)) out.add(loquisView(l));
        }
        Comparator<JSONObject> by = pl >= 0 ? null : desc("id");
        if (filters.contains("trending")) by = desc("plays");
        if (filters.contains("most_liked") || filters.contains("recommended_for_user_ml")) by = desc("like_count");
        if (filters.contains("recent") && me != null) by = Comparator.comparingInt(o -> me.history.indexOf(o.optInt("id")));
        if (order.equals("recent_first")) by = desc("id");
        if (order.equals("recent_last")) by = desc("id").reversed();
        if (order.equals("distance_asc") && !Double.isNaN(lat)) by = desc("distance").reversed();
        if (by != null) out.sort(by);
        return page(out);
    }

    private boolean keepLoquis(List<String> filters, JSONObject l, JSONObject c) {
        int id = l.optInt("id"), cid = l.optInt("channel_id");
        for (String f : filters) {
            boolean ok;
            switch (f) {
                case "liked": ok = me != null && me.likes.contains(id); break;
                case "recent": ok = me != null && me.history.contains(id); break;
                case "followed_channels":
                case "nav_followed_channels": ok = me != null && me.channels.contains(cid); break;
                case "not_followed_channels": ok = me == null || !me.channels.contains(cid); break;
                case "recommended_for_user_ml": ok = me == null || !me.history.contains(id) && !mine(l); break;
                case "exclude_longform": ok = !tagged(c, "longform"); break;
                case "events": ok = l.optString("date_end").compareTo(now()) >= 0; break;
                case "verified": ok = c != null && c.optBoolean("verified"); break;
                default: ok = !f.startsWith("topic:") || tagged(c, f.substring(6));
            }
            if (!ok) return false;
        }
        return true;
    }

    private JSONObject loquisView(JSONObject l) throws JSONException {
        JSONObject o = copy(l), c = channels.get(l.optInt("channel_id"));
        int id = l.getInt("id");
        boolean locked = c != null && c.optBoolean("premium") && !bought(c);
        JSONArray ls = o.optJSONArray("locales");
        for (int i = 0; ls != null && i < ls.length(); i++) {
            JSONObject x = ls.getJSONObject(i);
            x.put("has_audio", x.has("audio")).put("share_url", share("loquis", id));
            // A locked loquis (premium channel not bought) gives no audio.
            if (locked) x.remove("audio");
        }
        JSONObject loc = locale(o);
        if (loc != null) {
            o.put("locale_id", loc.get("id")).put("name", loc.optString("name")).put("description", loc.optString("description"))
                    .put("language", loc.optString("language"));
            if (!o.has("audio")) o.putOpt("audio", loc.opt("audio"));
        }
        o.put("has_audio", o.has("audio") || loc != null && loc.optBoolean("has_audio"));
        if (locked) o.remove("audio");
        U owner = users.get(l.optInt("user_id"));
        o.putOpt("user", userShort(owner)).put("username", name(owner)).put("author", name(owner));
        if (c != null) {
            JSONObject cl = locale(c);
            o.put("channel_name", cl != null ? cl.optString("name") : c.optString("name")).put("channel_color", c.optString("color"))
                    .put("channel_premium", c.optBoolean("premium")).put("channel_purchased", bought(c));
        }
        o.put("locked", locked);
        pictures(o, l.optString("picture"));
        int likes = (int) Stream.concat(users.values().stream(), devices.values().stream()).filter(u -> u.likes.contains(id)).count();
        o.put("like_count", likes).put("likes", likes).put("like", me != null && me.likes.contains(id))
                .put("plays", l.optInt("plays")).put("share_url", share("loquis", id));
        if (!Double.isNaN(qd("lat"))) o.put("distance", Math.round(dist(qd("lat"), qd("lon"), l)));
        return o;
    }

    /** Create (l null) or update: the posted fields over the stored ones; a new loquis is a draft until published. */
    private JSONObject saveLoquis(JSONObject l) throws JSONException {
        U u = user();
        if (l == null) l = new JSONObject().put("id", ++seq).put("user_id", u.id).put("status", "draft").put("date_created", now());
        int cid = body.optInt("channel_id", l.optInt("channel_id"));
        JSONObject c = channels.get(cid);
        // A loquis goes into the author's own channel or a public (ugc) one.
        if (cid != 0 && (c == null || !mine(c) && !"ugc".equals(c.optString("channel_type")))) throw err("BAD_CHANNEL");
        if (Double.isNaN(body.optDouble("latitude", l.optDouble("latitude"))) || Double.isNaN(body.optDouble("longitude", l.optDouble("longitude")))) {
            throw err("BAD_POSITION");
        }
        JSONObject saved = copy(l);
        merge(saved, body);
        JSONObject loc = locale(saved);
        if ((loc == null ? saved.optString("name") : loc.optString("name")).trim().isEmpty()) throw err("BAD_NAME");
        loquis.put(saved.getInt("id"), saved);
        return loquisView(saved);
    }

    private JSONObject publish(JSONObject l) throws JSONException {
        if (!approved(l)) {
            l.put("status", "approved").put("date_published", now());
            JSONObject c = channels.get(l.optInt("channel_id")), loc = locale(l);
            for (U f : users.values()) {
                if (c != null && f.channels.contains(c.getInt("id")) && f.id != l.optInt("user_id")) {
                    note(f, "new_loquis", c.optString("name"), loc == null ? "" : loc.optString("name"), "poi",
                            loc == null ? null : loc.optString("id"));
                }
            }
        }
        return loquisView(l);
    }

    private JSONObject play(JSONObject l) throws JSONException {
        JSONObject v = loquisView(l), r = new JSONObject();
        if (v.optBoolean("locked")) throw err("NOT-PURCHASED");
        int id = l.getInt("id");
        l.put("plays", l.optInt("plays") + 1);
        if (me != null) {
            me.history.remove(Integer.valueOf(id));
            me.history.addFirst(id);
        }
        JSONObject c = channels.get(l.optInt("channel_id"));
        if (!advs.isEmpty() && c != null && !c.optBoolean("premium") && !mine(c)) r.put("adv", advs.get(0));
        return r.putOpt("audio_mp3", v.opt("audio"));
    }

    private JSONObject like(JSONObject l) throws JSONException {
        int id = l.getInt("id");
        boolean like = body.optBoolean("like");
        if (toggle(any().likes, id, like) && like) {
            JSONObject loc = locale(l);
            note(users.get(l.optInt("user_id")), "new_like", "New like", loc == null ? "" : loc.optString("name"), "poi",
                    loc == null ? null : loc.optString("id"));
        }
        return loquisView(l);
    }

    // ---- audio ----

    private JSONObject ownAudio(String id) {
        JSONObject au = audios.get(Integer.valueOf(id));
        if (au == null || au.optInt("user_id") != user().id) throw err("NOT-FOUND");
        return au;
    }

    /** Joins the parts in part order into one file; the loquis gets it when saved with this audio_id. */
    private JSONObject completeAudio(JSONObject au) throws JSONException {
        TreeMap<Integer, byte[]> p = parts.get(au.getInt("id"));
        if (p.isEmpty() || p.lastKey() != p.size()) {
            au.put("status", "error");
            return au;
        }
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] b : p.values()) all.writeBytes(b);
        au.put("url", store("audio-" + au.getInt("id") + ".mp4", "audio/mp4", all.toByteArray()));
        return au.put("status", "ready").put("progress", 100);
    }

    // ---- channels ----

    private JSONArray channelQuery(U owner) throws JSONException {
        String query = lower(qs("query"));
        double lat = qd("lat"), lon = qd("lon");
        int cat = qi("category_id", 0), uid = qi("user_id", 0), fb = qi("followed_by", 0);
        List<String> filters = q.getOrDefault("filter", List.of());
        JSONObject category = categories.get(cat);
        U follower = users.get(fb);
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject c : channels.values()) {
            int id = c.getInt("id");
            if (owner != null && !mine(c) || query != null && !text(c).contains(query) || uid != 0 && c.optInt("user_id") != uid) continue;
            if (cat != 0 && (category == null || !tagged(c, category.optString("name")) && c.optInt("category_id") != cat)) continue;
            if (fb != 0 && (follower == null || !follower.channels.contains(id))) continue;
            boolean ok = true;
            for (String f : filters) ok &= keepChannel(f, c, id, lat, lon);
            if (ok) out.add(channelView(c));
        }
        out.sort(desc("id"));
        if (filters.contains("suggested_v2") || filters.contains("suggested_interests_places")) out.sort(desc("followers"));
        if (filters.contains("nearby")) out.sort(desc("distance").reversed());
        return page(out);
    }

    private boolean keepChannel(String f, JSONObject c, int id, double lat, double lon) {
        switch (f) {
            case "purchased": return c.optBoolean("premium") && me != null && me.bought.contains(id);
            case "tabbed_list_followed": return me != null && me.channels.contains(id);
            case "tabbed_list_other":
            case "suggested_v2": return (me == null || !me.channels.contains(id)) && !mine(c);
            case "tabbed_list_premium": return c.optBoolean("premium");
            case "nearby": return near(id, lat, lon);
            case "suggested_interests_places": {
                if (me == null) return false;
                for (int cat : me.interests) if (categories.containsKey(cat) && tagged(c, categories.get(cat).optString("name"))) return true;
                for (JSONObject p : me.places.values()) if (near(id, p.optDouble("latitude"), p.optDouble("longitude"))) return true;
                return false;
            }
            case "verified": return c.optBoolean("verified");
            default: return !f.startsWith("topic:") || tagged(c, f.substring(6));
        }
    }

    /** Whether a channel has a published loquis within NEAR metres of a point. */
    private boolean near(int channel, double lat, double lon) {
        if (Double.isNaN(lat) || Double.isNaN(lon)) return false;
        for (JSONObject l : loquis.values()) if (l.optInt("channel_id") == channel && approved(l) && dist(lat, lon, l) <= NEAR) return true;
        return false;
    }

    private JSONObject channelView(JSONObject c) throws JSONException {
        JSONObject o = copy(c);
        int id = c.getInt("id");
        JSONArray ls = o.optJSONArray("locales");
        for (int i = 0; ls != null && i < ls.length(); i++) ls.getJSONObject(i).put("share_url", share("channels", id));
        JSONObject loc = locale(o);
        if (loc != null) {
            JSONArray tags = loc.optJSONArray("tags");
            o.put("locale_id", loc.get("id")).put("name", loc.optString("name")).put("description", loc.optString("description"))
                    .put("language", loc.optString("language"));
            if (tags != null) o.put("tags", tags.join(",").replace("\"", ""));
        }
        U owner = users.get(c.optInt("user_id"));
        o.putOpt("user", userShort(owner)).put("author", name(owner));
        int count = 0, around = 0;
        double nearest = Double.MAX_VALUE, lat = qd("lat"), lon = qd("lon");
        for (JSONObject l : loquis.values()) {
            if (l.optInt("channel_id") != id || !approved(l)) continue;
            count++;
            if (Double.isNaN(lat)) continue;
            double d = dist(lat, lon, l);
            nearest = Math.min(nearest, d);
            if (d <= NEAR) around++;
        }
        long followers = Stream.concat(users.values().stream(), devices.values().stream()).filter(u -> u.channels.contains(id)).count();
        o.put("loquis", count).put("followers", followers).put("follow", me != null && me.channels.contains(id))
                .put("premium", c.optBoolean("premium")).put("purchased", bought(c)).put("share_url", share("channels", id));
        if (!Double.isNaN(lat)) o.put("poi_around_count", around).put("distance", count == 0 ? -1 : Math.round(nearest));
        pictures(o, c.optString("picture"));
        return o;
    }

    private JSONObject saveChannel(JSONObject c) throws JSONException {
        U u = user();
        boolean created = c == null;
        if (created) c = new JSONObject().put("id", ++seq).put("user_id", u.id).put("date_created", now());
        JSONObject saved = copy(c);
        merge(saved, body);
        if (saved.optString("name").trim().isEmpty()) throw err("BAD_NAME");
        if (!saved.optString("color").matches("[0-9a-fA-F]{6}")) throw err("BAD_COLOR");
        channels.put(saved.getInt("id"), saved);
        if (created) {
            JSONObject loc = locale(saved);
            for (int f : followersOf(u)) {
                note(users.get(f), "new_channel", name(u), saved.optString("name"), "channel", loc == null ? null : loc.optString("id"));
            }
        }
        return channelView(saved);
    }

    private JSONObject forSale(String id) {
        JSONObject c = need(channels, id);
        if (!c.optBoolean("premium")) throw err("NOT-FOR-SALE");
        return c;
    }

    /** Marks a purchase token paid, as the store would confirm it; only test code calls this. */
    public synchronized void markPaid(String purchaseToken) {
        paid.add(purchaseToken);
    }

    /** Marks a premium channel bought for the caller, on a paid purchase token that billing gave the app. */
    private JSONObject claim(JSONObject c) {
        U u = any();
        String token = body.optString("purchase_token"), holder = u.id + ":" + c.optInt("id");
        if (!"it.melleren.loquis".equals(body.optString("app_package")) || !paid.contains(token)) throw err("BAD-PURCHASE");
        // One purchase unlocks one channel for one account.
        if (!holder.equals(claims.getOrDefault(token, holder))) throw err("BAD-PURCHASE");
        claims.put(token, holder);
        u.bought.add(c.optInt("id"));
        return obj("channel_id", c.optInt("id"), "purchased", true);
    }

    // ---- comments ----

    private JSONObject comment(String loquisId, String id) {
        JSONObject c = need(comments, id);
        if (c.optInt("loquis_id") != visible(loquisId).optInt("id")) throw err("NOT-FOUND");
        return c;
    }

    private JSONObject writeComment(JSONObject l) throws JSONException {
        U u = user();
        String message = body.optString("message").trim(), reply = body.optString("in_reply_of");
        if (message.isEmpty()) throw err("BAD_DESCRIPTION");
        int id = ++seq;
        JSONObject c = obj("id", id, "loquis_id", l.getInt("id"), "user_id", u.id, "message", message, "timestamp", now());
        if (!reply.isEmpty()) c.put("in_reply_of", comment(l.getString("id"), reply).getInt("id"));
        comments.put(id, c);
        JSONObject loc = locale(l);
        if (l.optInt("user_id") != u.id && loc != null) {
            note(users.get(l.optInt("user_id")), "new_comment", "New comment", message, "loquis-comment",
                    "loquis_id=" + l.getInt("id") + "&locale_id=" + loc.optString("id"));
        }
        return commentView(c, 0);
    }

    private JSONObject commentView(JSONObject c, int expand) throws JSONException {
        int id = c.getInt("id");
        Set<Integer> likes = commentLikes.getOrDefault(id, Set.of());
        JSONObject o = copy(c).putOpt("user", userShort(users.get(c.optInt("user_id")))).put("likes", likes.size())
                .put("liked", me != null && likes.contains(me.id))
                .put("reported", me != null && commentReports.getOrDefault(id, Set.of()).contains(me.id));
        JSONArray replies = new JSONArray();
        int n = 0;
        for (JSONObject r : comments.values()) {
            if (r.optInt("in_reply_of") != id) continue;
            if (n++ < expand) replies.put(commentView(r, 0));
        }
        o.put("replies", n);
        if (expand > 0) o.put("expanded_replies", replies);
        return o;
    }

    // ---- playlists ----

    private JSONObject visiblePlaylist(String id) {
        JSONObject p = need(playlists, id);
        if (!p.optBoolean("public") && !mine(p)) throw err("NOT-FOUND");
        return p;
    }

    private JSONArray playlistQuery() throws JSONException {
        String f = String.valueOf(qs("filter")), query = lower(qs("query")), order = String.valueOf(qs("order"));
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject p : playlists.values()) {
            int id = p.getInt("id");
            boolean open = p.optBoolean("public") || mine(p), followed = me != null && me.playlists.contains(id);
            boolean keep = f.equals("mine") ? mine(p) : f.equals("followed") ? open && followed
                    : f.equals("suggested") ? p.optBoolean("public") && !mine(p) && !followed : open;
            if (keep && (query == null || text(p).contains(query))) out.add(playlistView(p));
        }
        out.sort(desc("id"));
        if (f.equals("suggested")) out.sort(desc("followers"));
        if (order.equals("distance_asc") && !Double.isNaN(qd("lat"))) out.sort(desc("distance").reversed());
        return page(out);
    }

    private JSONObject playlistView(JSONObject p) throws JSONException {
        int id = p.getInt("id");
        JSONObject o = copy(p);
        U owner = users.get(p.optInt("user_id"));
        o.putOpt("user", userShort(owner)).put("author", name(owner));
        String pic = p.optString("picture_hd");
        if (!pic.isEmpty()) o.put("picture_280", pic).put("picture_720", pic);
        int n = 0, shown = 0;
        double nearest = Double.MAX_VALUE, lat = qd("lat"), lon = qd("lon");
        for (int lid : items.get(id)) {
            JSONObject l = loquis.get(lid);
            if (l == null) continue;
            n++;
            if (!l.optString("picture").isEmpty() && shown < 2) o.put("random_loquis_picture_" + ++shown, obj("picture_280", l.optString("picture")));
            if (!Double.isNaN(lat)) nearest = Math.min(nearest, dist(lat, lon, l));
        }
        long followers = Stream.concat(users.values().stream(), devices.values().stream()).filter(u -> u.playlists.contains(id)).count();
        o.put("loquis", n).put("followers", followers).put("follow", me != null && me.playlists.contains(id))
                .put("public", p.optBoolean("public")).put("verified", 0);
        if (!Double.isNaN(lat) && n > 0) o.put("distance", Math.round(nearest));
        return o;
    }

    private JSONObject savePlaylist(JSONObject p) throws JSONException {
        U u = user();
        if (p == null) p = new JSONObject().put("id", ++seq).put("user_id", u.id).put("date_added", now());
        JSONObject saved = copy(p);
        merge(saved, body);
        if (saved.optString("title").trim().isEmpty()) throw err("BAD_NAME");
        playlists.put(saved.getInt("id"), saved);
        items.putIfAbsent(saved.getInt("id"), new ArrayList<>());
        return playlistView(saved);
    }

    private JSONArray featured() throws JSONException {
        JSONArray r = new JSONArray();
        for (JSONObject b : banners.values()) {
            String type = b.optString("type"), target = b.optString("target");
            JSONObject o = obj("id", b.getInt("id"), "title", b.optString("title"), "description", b.optString("description"),
                    "type", type, "picture", obj("picture_280", b.optString("picture")));
            if (type.equals("channel")) {
                JSONObject c = find(channels, target);
                if (c == null) continue;
                o.put("channel", channelView(c));
            } else if (type.equals("playlist")) {
                o.put("playlist", obj("id", target));
            } else {
                o.put("banner", obj("link", target));
            }
            r.put(o);
        }
        return r;
    }

    // ---- helpers ----

    /** Posted fields over stored ones; locales are merged by id, then language, and new ones get an id. */
    private void merge(JSONObject into, JSONObject from) throws JSONException {
        for (String k : keys(from)) if (!SERVER_KEYS.contains(k)) into.put(k, from.get(k));
        JSONArray posted = from.optJSONArray("locales");
        if (posted == null) return;
        JSONArray ls = into.optJSONArray("locales");
        if (ls == null) into.put("locales", ls = new JSONArray());
        for (int i = 0; i < posted.length(); i++) {
            JSONObject p = posted.optJSONObject(i), t = null;
            if (p == null) continue;
            for (int j = 0; j < ls.length() && t == null; j++) {
                JSONObject s = ls.getJSONObject(j);
                if (s.optString("id").equals(p.optString("id")) || s.optString("language").equals(p.optString("language"))) t = s;
            }
            if (t == null) ls.put(t = new JSONObject().put("id", ++seq));
            for (String k : keys(p)) if (!k.equals("id")) t.put(k, p.get(k));
            // A processed recording becomes this locale's audio.
            JSONObject au = audios.get(p.optInt("audio_id", -1));
            if (au != null && au.has("url") && au.optInt("user_id") == me.id) t.put("audio", au.getString("url"));
        }
    }

    /** The locale in the caller's language (Accept-Language), else the first. */
    private JSONObject locale(JSONObject o) {
        JSONArray ls = o.optJSONArray("locales");
        if (ls == null || ls.length() == 0) return null;
        for (int i = 0; i < ls.length(); i++) {
            JSONObject l = ls.optJSONObject(i);
            if (l != null && l.optString("language").startsWith(lang)) return l;
        }
        return ls.optJSONObject(0);
    }

    private static boolean tagged(JSONObject c, String tag) {
        JSONArray ls = c == null ? null : c.optJSONArray("locales");
        for (int i = 0; ls != null && i < ls.length(); i++) {
            JSONArray t = ls.optJSONObject(i) == null ? null : ls.optJSONObject(i).optJSONArray("tags");
            for (int j = 0; t != null && j < t.length(); j++) if (t.optString(j).trim().equalsIgnoreCase(tag.trim())) return true;
        }
        return false;
    }

    /** The words a search looks in: names, titles, descriptions and tags, in every locale. */
    private static String text(JSONObject o) {
        StringBuilder s = new StringBuilder();
        for (String k : List.of("name", "title", "subtitle", "description")) s.append(o.optString(k)).append(' ');
        JSONArray ls = o.optJSONArray("locales");
        for (int i = 0; ls != null && i < ls.length(); i++) {
            JSONObject l = ls.optJSONObject(i);
            if (l == null) continue;
            s.append(l.optString("name")).append(' ').append(l.optString("description")).append(' ');
            JSONArray t = l.optJSONArray("tags");
            for (int j = 0; t != null && j < t.length(); j++) s.append(t.optString(j)).append(' ');
        }
        return s.toString().toLowerCase(Locale.ROOT);
    }

    private JSONObject own(Map<Integer, JSONObject> m, String id) {
        user();
        JSONObject o = need(m, id);
        if (!mine(o)) throw err("NOT-OWNER");
        return o;
    }

    private JSONObject need(Map<Integer, JSONObject> m, String id) {
        JSONObject o = find(m, id);
        if (o == null) throw err("NOT-FOUND");
        return o;
    }

    /** By id, or by the id of one of its locales when written "locale:<id>". */
    private static JSONObject find(Map<Integer, JSONObject> m, String id) {
        if (id == null) return null;
        if (id.startsWith("locale:")) {
            for (JSONObject o : m.values()) {
                JSONArray ls = o.optJSONArray("locales");
                for (int i = 0; ls != null && i < ls.length(); i++) {
                    if (ls.optJSONObject(i) != null && ls.optJSONObject(i).optString("id").equals(id.substring(7))) return o;
                }
            }
            return null;
        }
        try {
            return m.get(Integer.valueOf(id.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Adds or removes; true when that changed the set. */
    private static boolean toggle(Set<Integer> s, int id, boolean on) {
        return on ? s.add(id) : s.remove(id);
    }

    private String share(String kind, int id) {
        return url() + "/v1/" + kind + "/" + id;
    }

    private static void pictures(JSONObject o, String url) throws JSONException {
        if (url == null || url.isEmpty()) return;
        for (String k : List.of("picture", "picture_hd", "picture_720", "picture_280", "picture_140")) o.put(k, url);
    }

    /** Stores an uploaded file under a unique last path segment (offline copies are matched by it). */
    private String store(String fileName, String type, byte[] data) {
        String name = ++seq + "-" + (fileName == null || fileName.isEmpty() ? "file" : fileName.replaceAll("[^A-Za-z0-9._-]", "_"));
        files.put(name, new Object[]{type == null ? "application/octet-stream" : type, data});
        return url() + "/files/" + name;
    }

    /** The URL of the first uploaded file of a multipart request. */
    private String upload() {
        if (uploads.isEmpty()) throw err("NO-FILE");
        Object[] f = uploads.get(0);
        return store((String) f[1], (String) f[2], (byte[]) f[3]);
    }

    private void multipart(byte[] raw, String ctype) throws JSONException {
        byte[] sep = ("--" + ctype.substring(ctype.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim()).getBytes(ISO_8859_1);
        int at = indexOf(raw, sep, 0);
        while (at >= 0) {
            int start = at + sep.length + 2, head = indexOf(raw, "\r\n\r\n".getBytes(ISO_8859_1), start);
            int next = head < 0 ? -1 : indexOf(raw, sep, head + 4);
            if (start > raw.length || raw[start - 2] == '-' || next < 0) break;
            String h = new String(raw, start, head - start, UTF_8);
            byte[] data = Arrays.copyOfRange(raw, head + 4, Math.max(head + 4, next - 2));
            String name = attr(h, "name"), file = attr(h, "filename");
            Matcher t = Pattern.compile("(?i)content-type:\\s*(\\S+)").matcher(h);
            if (file == null) body.put(name, new String(data, UTF_8));
            else uploads.add(new Object[]{name, file, t.find() ? t.group(1) : null, data});
            at = next;
        }
    }

    private static String attr(String head, String key) {
        Matcher m = Pattern.compile(";\\s*" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** Query parameters; values arrive partly unencoded (raw UTF-8, read here as Latin-1), and filter may repeat. */
    private static Map<String, List<String>> query(String raw) {
        Map<String, List<String>> m = new HashMap<>();
        if (raw != null) {
            for (String p : new String(raw.getBytes(ISO_8859_1), UTF_8).split("&")) {
                if (p.isEmpty()) continue;
                int e = p.indexOf('=');
                m.computeIfAbsent(dec(e < 0 ? p : p.substring(0, e)), x -> new ArrayList<>()).add(e < 0 ? "" : dec(p.substring(e + 1)));
            }
        }
        return m;
    }

    private static String dec(String s) {
        try {
            return URLDecoder.decode(s, UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private String qs(String k) {
        List<String> v = q.get(k);
        return v == null ? null : v.get(0);
    }

    private int qi(String k, int d) {
        try {
            return Integer.parseInt(qs(k).trim());
        } catch (Exception e) {
            return d;
        }
    }

    private double qd(String k) {
        try {
            return Double.parseDouble(qs(k));
        } catch (Exception e) {
            return Double.NaN;
        }
    }

    private static String lower(String s) {
        return s == null || s.trim().isEmpty() ? null : s.trim().toLowerCase(Locale.ROOT);
    }

    private JSONArray page(List<JSONObject> list) {
        int size = Math.max(1, qi("page_size", 20)), from = (Math.max(1, qi("page", 1)) - 1) * size;
        JSONArray a = new JSONArray();
        for (int i = from; i < Math.min(list.size(), from + size); i++) a.put(list.get(i));
        return a;
    }

    private static Comparator<JSONObject> desc(String k) {
        return Comparator.comparingDouble((JSONObject o) -> o.optDouble(k, 0)).reversed();
    }

    /** Great-circle distance in metres from a point to a stored object's latitude/longitude. */
    private static double dist(double lat, double lon, JSONObject o) {
        double la = Math.toRadians(o.optDouble("latitude")), dla = la - Math.toRadians(lat);
        double dlo = Math.toRadians(o.optDouble("longitude") - lon);
        double h = Math.pow(Math.sin(dla / 2), 2) + Math.cos(Math.toRadians(lat)) * Math.cos(la) * Math.pow(Math.sin(dlo / 2), 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    private static String now() {
        return LocalDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    private static Err err(String code) {
        return new Err(200, code);
    }

    static JSONObject obj(Object... kv) {
        try {
            JSONObject o = new JSONObject();
            for (int i = 0; i < kv.length; i += 2) o.putOpt((String) kv[i], kv[i + 1]);
            return o;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<String> keys(JSONObject o) {
        List<String> k = new ArrayList<>();
        for (Iterator<String> it = o.keys(); it.hasNext(); ) k.add(it.next());
        return k;
    }

    /** Geocoding over what the server holds: published loquis and users' places whose name holds the address. */
    private Object[] geocode() throws JSONException {
        // Google's Geocoding API resolves any address. Here the trimmed, lower-cased address only
        // matches as a substring of names the server holds: published loquis, named in the
        // caller's locale, and every user's saved places. Any key or latlng parameter is ignored.
        // Each hit carries only formatted_address and a location with a fixed viewport of 0.01
        // degrees each way.
        String a = lower(qs("address"));
        JSONArray res = new JSONArray();
        List<JSONObject> named = new ArrayList<>();
        for (JSONObject l : loquis.values()) {
            JSONObject loc = locale(l);
            if (approved(l) && loc != null) named.add(obj("name", loc.optString("name"), "latitude", l.optDouble("latitude"), "longitude", l.optDouble("longitude")));
        }
        for (U u : users.values()) named.addAll(u.places.values());
        for (JSONObject n : named) {
            if (a == null || !n.optString("name").toLowerCase(Locale.ROOT).contains(a)) continue;
            double lat = n.optDouble("latitude"), lng = n.optDouble("longitude");
            res.put(obj("formatted_address", n.optString("name"), "geometry", obj("location", obj("lat", lat, "lng", lng),
                    "viewport", obj("northeast", obj("lat", lat + 0.01, "lng", lng + 0.01), "southwest", obj("lat", lat - 0.01, "lng", lng - 0.01)))));
        }
        // With no address, or no match, the status is ZERO_RESULTS, where Google answers a request
        // lacking an address or latlng with INVALID_REQUEST.
        String json = new JSONObject().put("results", res).put("status", res.length() > 0 ? "OK" : "ZERO_RESULTS").toString();
        return new Object[]{"application/json; charset=utf-8", json.getBytes(UTF_8)};
    }

    /** A plain image of the asked size, for the static map and Street View URLs (no renderer here). */
    private static Object[] png(int w, int h) throws IOException {
        w = Math.max(1, Math.min(w, 2048));
        h = Math.max(1, Math.min(h, 2048));
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int[] px = new int[w * h];
        Arrays.fill(px, 0xD8E4D0);
        img.setRGB(0, 0, w, h, px, 0, w);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new Object[]{"image/png", out.toByteArray()};
    }
}
