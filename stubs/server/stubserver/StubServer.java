// Stand-in for the app's API server (the maker's server can't be had), for Twitter's OAuth 1.0a
// endpoints (a sign-in service) and for Mixpanel's track endpoint (an analytics service).
// A small working replacement: com.sun.net.httpserver on 127.0.0.1, any free port, all state in
// memory. Paths: api/<name> (the app's API), twitter/oauth/{request_token,authorize,access_token},
// mixpanel/track, png/<W>x<H>/<RRGGBB>.png (generated solid-colour images) and img/<n>.jpg (images
// the app uploaded). The game catalogue is read from stubs/games.json.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {
    private static final String COOKIE = "hz_session";
    private static final Pattern BLOCKED = Pattern.compile("\\b(damn|crap|stupid)\\b", Pattern.CASE_INSENSITIVE);
    private static final Set<String> NEEDS_LOGIN = Set.of("attach_twitter", "upload_image", "set_user_display_name",
            "private", "follow", "unfollow", "invite", "challenge", "address_book_contacts", "facebook_contacts",
            "twitter_contacts", "stream_comment", "stream_comment_delete", "stream_like", "stream_unlike",
            "stream_item_unsubscribe", "checkin", "tip", "share_badge", "get_conversations", "get_messages",
            "send_message", "clear_conversation");
    /** Badges: name, clue, complete message, counted stat, threshold, icon colour. */
    private static final String[][] BADGES = {
        {"Newbie", "Check in to any game", "You checked in for the first time!", "checkins", "1", "F5A623"},
        {"Regular", "Check in 5 times", "Five check-ins. You are a regular!", "checkins", "5", "7ED321"},
        {"Conversation Starter", "Start a discussion", "You started your first discussion!", "tips", "1", "4A90E2"},
        {"Friendly", "Follow someone", "You followed your first friend!", "following", "1", "BD10E0"},
        {"The Boss", "Become the Boss of a game", "You are the Boss of a game!", "mayor", "1", "D0021B"},
        {"Recruiter", "Invite a friend", "You invited your first friend!", "invites", "1", "50E3C2"},
    };

    private static StubServer instance;
    private final HttpServer http;
    private final String base;

    public final Map<String, User> users = new LinkedHashMap<>();
    public final List<Game> games = new ArrayList<>();
    public final List<Item> items = new ArrayList<>();
    public final List<Message> messages = new ArrayList<>();
    public final List<JSONObject> mixpanelEvents = new ArrayList<>();
    /** version_code answered by latest_version; read from the catalogue file. */
    public int latestVersionCode;
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, Set<String>> installed = new HashMap<>();
    private final Map<String, Set<String>> excluded = new HashMap<>();
    private final Map<String, String[]> devices = new HashMap<>();
    private final Map<String, String[]> oauth = new HashMap<>();
    private final List<byte[]> images = new ArrayList<>();
    private final Map<String, List<Map<String, String>>> log = new HashMap<>();
    private int nextId;

    public static class User {
        public String username, email, password, displayName, picture, phone, facebookId, twitterName;
        public boolean isPrivate;
        public int invites;
        public final Set<User> following = new LinkedHashSet<>(), followers = new LinkedHashSet<>(), requested = new LinkedHashSet<>();
        public final List<String> badges = new ArrayList<>();
        public final List<Note> notes = new ArrayList<>();
    }

    public static class Game {
        public int id;
        public String pkg, name, author, description, price, color;
        public boolean inMarket, banner;
    }

    /** A stream item: action "checkin", "tip" (a discussion) or "badge". */
    public static class Item {
        public int id;
        public String action, message, body, badge;
        public User user;
        public Game game;
        public boolean newMayor;
        public long at;
        public final List<Comment> comments = new ArrayList<>();
        public final Set<User> likes = new LinkedHashSet<>(), unsubscribed = new LinkedHashSet<>();
    }

    public static class Comment {
        public int id;
        public User user;
        public String message;
        public long at;
    }

    public static class Message {
        public User from, to;
        public String text;
        public long at;
        public boolean read;
        public final Set<User> hiddenFor = new LinkedHashSet<>();
    }

    public static class Note {
        public String type, message;
        public User from;
        public JSONObject data;
        public long at;
        public boolean seen, pushed;
    }

    private StubServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        reset();
    }

    public static synchronized StubServer start() {
        if (instance == null) {
            try {
                instance = new StubServer();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return instance;
    }

    public String apiUrl() { return base + "api/"; }
    public String twitterRequestTokenUrl() { return base + "twitter/oauth/request_token"; }
    public String twitterAccessTokenUrl() { return base + "twitter/oauth/access_token"; }
    public String twitterAuthorizeUrl() { return base + "twitter/oauth/authorize"; }
    public String mixpanelUrl() { return base + "mixpanel/track"; }

    /** Points the app's settings at this server; call before the app's classes load. */
    public void useSystemProperties() {
        System.setProperty("heyzap.api.url", apiUrl());
        System.setProperty("heyzap.twitter.request_token_url", twitterRequestTokenUrl());
        System.setProperty("heyzap.twitter.access_token_url", twitterAccessTokenUrl());
        System.setProperty("heyzap.twitter.authorize_url", twitterAuthorizeUrl());
        System.setProperty("heyzap.mixpanel.url", mixpanelUrl());
    }

    /**
     * Forgets everything but the uploaded images and reloads the catalogue. Images are kept so that
     * an image URL never names other bytes later: the app caches images by URL for the process.
     */
    public synchronized void reset() {
        for (Map<?, ?> m : List.of(users, sessions, installed, excluded, devices, oauth, log)) m.clear();
        for (List<?> l : List.of(games, items, messages, mixpanelEvents)) l.clear();
        nextId = 1;
        try {
            JSONObject cat = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs", "games.json")), StandardCharsets.UTF_8));
            latestVersionCode = cat.getInt("latest_version_code");
            JSONArray a = cat.getJSONArray("games");
            for (int i = 0; i < a.length(); i++) {
                JSONObject j = a.getJSONObject(i);
                Game g = new Game();
                g.id = i + 1;
                g.pkg = j.getString("package");
                g.name = j.getString("name");
                g.author = j.getString("author");
                g.description = j.getString("description");
                g.price = j.optString("price", null);
                g.color = j.getString("color");
                g.inMarket = j.optBoolean("in_market", true);
                g.banner = j.optBoolean("banner", false);
                games.add(g);
            }
        } catch (IOException | JSONException e) {
            throw new RuntimeException("cannot read stubs/games.json", e);
        }
    }

    public synchronized User user(String username) {
        return username == null ? null : users.get(username.toLowerCase());
    }

    public synchronized User addUser(String username, String email, String password) {
        User u = new User();
        u.username = username;
        u.displayName = username;
        u.email = email;
        u.password = password;
        users.put(username.toLowerCase(), u);
        return u;
    }

    public synchronized Game game(String pkg) {
        for (Game g : games) if (g.pkg.equals(pkg)) return g;
        return null;
    }

    public synchronized List<Item> checkins() {
        List<Item> out = new ArrayList<>();
        for (Item it : items) if (it.action.equals("checkin")) out.add(it);
        return out;
    }

    public synchronized List<JSONObject> mixpanelEvents() {
        return new ArrayList<>(mixpanelEvents);
    }

    /** Every request made to an API endpoint, oldest first, with all its params. */
    public synchronized List<Map<String, String>> requests(String endpoint) {
        return new ArrayList<>(log.getOrDefault(endpoint, List.of()));
    }

    public synchronized Map<String, String> lastParams(String endpoint) {
        List<Map<String, String>> l = log.get(endpoint);
        return l == null ? null : l.get(l.size() - 1);
    }

    /** What the authorize page does when the user signs in as screenName: returns the app's callback URL. */
    public synchronized String approveTwitter(String requestToken, String screenName) {
        String[] t = oauth.get(requestToken);
        t[2] = token();
        t[3] = screenName;
        return t[1] + (t[1].contains("?") ? "&" : "?") + "oauth_token=" + enc(requestToken) + "&oauth_verifier=" + t[2];
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> p = new LinkedHashMap<>();
        byte[] body = ex.getRequestBody().readAllBytes();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        if (ex.getRequestMethod().equals("POST")) parseForm(new String(body, StandardCharsets.UTF_8), p);
        try {
            synchronized (this) {
                if (path.startsWith("/api/")) {
                    String name = path.substring(5);
                    log.computeIfAbsent(name, k -> new ArrayList<>()).add(p);
                    User me = user(sessions.get(sessionToken(ex)));
                    JSONObject r = me == null && NEEDS_LOGIN.contains(name)
                            ? status(401, "Login required").put("success", false).put("display_error_message", "Please sign in first.")
                            : api(name, p, me, ex);
                    r.put("server_time", time(System.currentTimeMillis()));
                    send(ex, 200, "application/json; charset=utf-8", r.toString().getBytes(StandardCharsets.UTF_8));
                } else if (path.startsWith("/png/")) {
                    Matcher m = Pattern.compile("/png/(\\d+)x(\\d+)/(\\w{6})\\.png").matcher(path);
                    m.matches();
                    send(ex, 200, "image/png", png(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3), 16)));
                } else if (path.startsWith("/img/")) {
                    byte[] img = images.get(Integer.parseInt(path.replaceAll("\\D", "")));
                    send(ex, 200, img.length > 0 && img[0] == (byte) 0x89 ? "image/png" : "image/jpeg", img);
                } else if (path.startsWith("/twitter/oauth/")) {
                    twitter(path.substring(15), p, ex);
                } else if (path.equals("/mixpanel/track")) {
                    // The data param must decode to a JSON array of events. A lone event object,
                    // which Mixpanel's track endpoint also accepts, fails to parse here and ends
                    // as a 500 from the catch below. The project token inside each event is never
                    // checked in this stub.
                    JSONArray events = new JSONArray(new String(Base64.getMimeDecoder().decode(p.get("data")), StandardCharsets.UTF_8));
                    for (int i = 0; i < events.length(); i++) mixpanelEvents.add(events.getJSONObject(i));
                    // The reply is always "1", which is what Mixpanel sends for accepted data.
                    // This stub never answers with Mixpanel's "0" for a bad payload; such a
                    // payload throws and gets a 500 instead.
                    send(ex, 200, "text/plain", "1".getBytes());
                } else {
                    send(ex, 404, "text/plain", "not found".getBytes());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) into.put(dec(pair.substring(0, eq)), dec(pair.substring(eq + 1)));
        }
    }

    private static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }
    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }
    private static String token() { return UUID.randomUUID().toString().replace("-", ""); }

    private static String sessionToken(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String c : header.split(";"))
                if (c.trim().startsWith(COOKIE + "=")) return c.trim().substring(COOKIE.length() + 1);
        return "";
    }

    private static String time(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    private static JSONObject status(int status, String message) throws JSONException {
        return new JSONObject().put("status", status).put("message", message);
    }

    // ---------------------------------------------------------------- Twitter OAuth 1.0a

    /** oauth[token] = {secret, callback, verifier, screen_name, "request"|"access"} */
    private void twitter(String step, Map<String, String> p, HttpExchange ex) throws IOException {
        Map<String, String> o = new HashMap<>(p);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null) {
            // Only the quoted oauth_* pairs of the Authorization header are copied into o. The
            // oauth_signature, oauth_nonce, oauth_timestamp and oauth_consumer_key values are
            // never checked at any step, so any client is accepted. Twitter, by contrast, refuses
            // an OAuth 1.0a request whose signature does not verify against the consumer and token
            // secrets.
            Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(auth);
            while (m.find()) o.put(m.group(1), dec(m.group(2)));
        }
        String[] t = oauth.get(o.get("oauth_token"));
        if (step.equals("request_token")) {
            String tok = "rt" + nextId++ + token(), secret = token();
            oauth.put(tok, new String[] {secret, o.getOrDefault("oauth_callback", "oob"), null, null, "request"});
            send(ex, 200, "text/plain", ("oauth_token=" + tok + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true").getBytes());
        } else if (t == null || !t[4].equals("request")) {
            send(ex, 401, "text/plain", "Invalid or expired token".getBytes());
        } else if (step.equals("authorize")) {
            if (o.containsKey("oauth_callback")) t[1] = o.get("oauth_callback");
            // Any non-blank screen_name approves the request token at once, with no password and
            // no existing account. Twitter's authorize page, by contrast, makes the user sign in
            // first. Without a screen_name the form below is served, and submitting it comes back
            // to this step with screen_name set.
            if (o.get("screen_name") != null && !o.get("screen_name").trim().isEmpty()) {
                ex.getResponseHeaders().set("Location", approveTwitter(o.get("oauth_token"), o.get("screen_name").trim()));
                send(ex, 302, "text/plain", new byte[0]);
            } else {
                String page = "<html><head><title>Authorize app</title></head><body><form action=\"authorize\" method=\"get\">"
                        + "<input type=\"hidden\" name=\"oauth_token\" value=\"" + o.get("oauth_token") + "\">"
                        + "<input type=\"hidden\" name=\"display\" value=\"touch\">"
                        + "Username: <input type=\"text\" name=\"screen_name\"> <input type=\"submit\" value=\"Authorize app\">"
                        + "</form></body></html>";
                send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
            }
        } else if (step.equals("access_token") && t[2] != null && t[2].equals(o.get("oauth_verifier"))) {
            oauth.remove(o.get("oauth_token"));
            String tok = nextId++ + "-" + token(), secret = token();
            oauth.put(tok, new String[] {secret, null, null, t[3], "access"});
            // user_id here is the absolute value of the screen name's hashCode, so the same name
            // always yields the same id. Twitter instead returns the account's own numeric id.
            send(ex, 200, "text/plain", ("oauth_token=" + tok + "&oauth_token_secret=" + secret
                    + "&user_id=" + Math.abs(t[3].hashCode()) + "&screen_name=" + enc(t[3])).getBytes());
        } else {
            send(ex, 401, "text/plain", "Not authorized".getBytes());
        }
    }

    // ---------------------------------------------------------------- API

    private JSONObject api(String name, Map<String, String> p, User me, HttpExchange ex) throws Exception {
        String device = p.getOrDefault("device_id", "");
        User u = p.containsKey("for_username") ? user(p.get("for_username")) : me;
        Item it = p.containsKey("stream_item_id") ? item(Integer.parseInt(p.get("stream_item_id"))) : null;
        Game g = gameById(p.get("logical_for_game_package"));
        switch (name) {
        case "login": {
            User found = find(p.get("username_or_email"));
            if (found == null || !found.password.equals(p.get("password"))) return status(401, "Wrong username or password");
            if (p.get("phone_number") != null) found.phone = p.get("phone_number");
            return signIn(ex, found);
        }
        case "register": {
            String username = p.getOrDefault("username", "").trim(), email = p.getOrDefault("email", "").trim();
            if (username.isEmpty() || email.isEmpty() || p.getOrDefault("password", "").isEmpty())
                return status(400, "Please fill in username, email and password");
            if (user(username) != null) return status(409, "The username " + username + " is already taken");
            if (find(email) != null) return status(409, "That email address is already registered");
            User nu = addUser(username, email, p.get("password"));
            nu.phone = p.get("phone_number");
            if (p.get("image_data") != null) nu.picture = saveImage(p.get("image_data"));
            return signIn(ex, nu);
        }
        case "facebook_login": {
            String tok = p.getOrDefault("accessToken", "");
            String fbId = tok.contains("|") ? tok.substring(0, tok.indexOf('|')) : tok;
            if (fbId.isEmpty()) return status(400, "Facebook sign-in failed");
            User fb = null;
            for (User x : users.values()) if (fbId.equals(x.facebookId)) fb = x;
            if (fb == null) fb = me != null ? me : find(p.get("email"));
            boolean isNew = fb == null;
            if (isNew) {
                String email = p.get("email");
                String want = email != null ? email.substring(0, Math.max(email.indexOf('@'), 1)).replaceAll("\\W", "") : "fbuser";
                String free = want;
                for (int n = 2; user(free) != null; n++) free = want + n;
                fb = addUser(free, email, token());
            }
            fb.facebookId = fbId;
            JSONObject r = signIn(ex, fb);
            r.getJSONObject("profile").put("new_user", isNew);
            return r;
        }
        case "attach_twitter": {
            String[] t = oauth.get(p.get("oauth_token"));
            if (t == null || !t[4].equals("access") || !t[0].equals(p.get("oauth_token_secret")))
                return new JSONObject().put("success", false).put("message", "Twitter sign-in failed");
            me.twitterName = t[3];
            return new JSONObject().put("success", true).put("profile", profile(me));
        }
        case "logout": {
            sessions.remove(sessionToken(ex));
            ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=deleted; Path=/; Expires=Thu, 01-Jan-1970 00:00:00 GMT");
            return new JSONObject().put("profile", new JSONObject().put("registered", false));
        }
        case "forgot":
            return find(p.get("email")) != null ? status(200, "Password reset link sent") : status(404, "No account with that email");
        case "get_user_data":
            if (p.containsKey("for_username")) return u == null ? status(404, "No such user") : new JSONObject().put("profile", userJson(u, me));
            return new JSONObject().put("profile", me == null ? new JSONObject().put("registered", false) : profile(me));
        case "upload_image":
            me.picture = saveImage(p.get("image_data"));
            return status(200, "OK").put("profile", profile(me));
        case "set_user_display_name":
            if (!p.getOrDefault("new_display_name", "").trim().isEmpty()) me.displayName = p.get("new_display_name").trim();
            return status(200, "OK");
        case "private":
            me.isPrivate = "true".equals(p.get("private"));
            return status(200, "OK");
        case "send_feedback":
        case "report_user":
        case "register_install":
        case "share_badge":
            return status(200, "OK");

        case "follow": {
            List<String> names = new ArrayList<>();
            if (p.get("to_follow_username") != null) names.add(p.get("to_follow_username"));
            if (p.get("key") != null) names.add(p.get("key"));
            if (p.get("keys") != null) for (Object k : list(new JSONArray(p.get("keys")))) names.add((String) k);
            for (String n : names) {
                User t = user(n);
                if (t == null || t == me || me.following.contains(t) || me.requested.contains(t)) continue;
                if (t.isPrivate) {
                    me.requested.add(t);
                    note(t, "follow", me.displayName + " asked to follow you", me, null);
                } else {
                    me.following.add(t);
                    t.followers.add(me);
                    note(t, "follow", me.displayName + " is now following you", me, null);
                }
            }
            return status(200, "OK").put("new_badges", award(me));
        }
        case "unfollow": {
            User t = user(p.get("un_follow_username"));
            if (t != null) {
                me.following.remove(t);
                me.requested.remove(t);
                t.followers.remove(me);
            }
            return status(200, "OK");
        }
        case "invite":
        case "challenge":
            me.invites += p.get("keys") != null ? new JSONArray(p.get("keys")).length() : 1;
            return status(200, "OK").put("new_badges", award(me));
        case "get_sms":
            return new JSONObject().put("sms_text", (me == null ? "Come play games with me!" : "Play games with me! Find me as " + me.username + ".")
                    + " market://details?id=com.heyzap.android");
        case "address_book_contacts": {
            StringBuilder all = new StringBuilder();
            for (Map.Entry<String, String> e : p.entrySet()) all.append(e.getKey().endsWith("_gz64") ? gunzip(e.getValue()) : e.getValue()).append(' ');
            Set<String> emails = new LinkedHashSet<>();
            Matcher m = Pattern.compile("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+").matcher(all);
            while (m.find()) emails.add(m.group().toLowerCase());
            List<JSONObject> found = new ArrayList<>();
            JSONArray internalEmails = new JSONArray();
            for (User x : users.values())
                if (x != me && x.email != null && emails.contains(x.email.toLowerCase()) && (!me.following.contains(x) || "true".equals(p.get("include_already_following")))) {
                    found.add(userJson(x, me));
                    internalEmails.put(x.email);
                }
            return new JSONObject().put("internal", new JSONArray(found)).put("internal_emails", internalEmails);
        }
        case "facebook_contacts":
        case "twitter_contacts": {
            List<JSONObject> found = new ArrayList<>();
            for (User x : users.values())
                if (x != me && (name.startsWith("facebook") ? x.facebookId : x.twitterName) != null
                        && (!me.following.contains(x) || "true".equals(p.get("include_already_following")))) found.add(userJson(x, me));
            return new JSONObject().put("internal", new JSONArray(found)).put("external", new JSONArray());
        }
        case "find_friends_by_name": {
            String q = p.getOrDefault("q", "").trim().toLowerCase();
            List<JSONObject> rows = new ArrayList<>();
            for (User x : users.values())
                if (!q.isEmpty() && (x.username.toLowerCase().contains(q) || x.displayName.toLowerCase().contains(q))) rows.add(userJson(x, me));
            return new JSONObject().put("results", page(rows, p));
        }
        case "get_followers":
        case "get_following": {
            List<User> l = u == null ? new ArrayList<>() : new ArrayList<>(name.equals("get_followers") ? u.followers : u.following);
            Collections.reverse(l);
            return new JSONObject().put(name.substring(4), page(users(l, me), p));
        }
        case "get_players": {
            List<User> players = g == null ? new ArrayList<>() : players(g);
            List<JSONObject> rows = new ArrayList<>();
            if ("true".equals(p.get("split_friends")) && me != null) {
                List<User> friends = new ArrayList<>();
                for (User x : players) if (me.following.contains(x)) friends.add(x);
                players.removeAll(friends);
                if (!friends.isEmpty()) {
                    rows.add(new JSONObject().put("action", "divider").put("divider_text", "Friends playing"));
                    rows.addAll(users(friends, me));
                    if (!players.isEmpty()) rows.add(new JSONObject().put("action", "divider").put("divider_text", "Other players"));
                }
            }
            rows.addAll(users(players, me));
            return new JSONObject().put("players", page(rows, p));
        }
        case "get_stream_likes": {
            List<User> l = it == null ? new ArrayList<>() : new ArrayList<>(it.likes);
            Collections.reverse(l);
            return new JSONObject().put("users", page(users(l, me), p));
        }

        case "get_list_of_games": {
            Set<String> pkgs = new LinkedHashSet<>(List.of(gunzip(p.getOrDefault("apps_gz64", "")).split(",")));
            installed.put(device, pkgs);
            List<JSONObject> rows = new ArrayList<>();
            for (Game x : games) if (pkgs.contains(x.pkg)) rows.add(gameJson(x, me));
            return new JSONObject().put("games", new JSONArray(rows));
        }
        case "register_new_game_install":
            installed.computeIfAbsent(device, k -> new LinkedHashSet<>()).add(p.get("packageName"));
            return status(200, "OK");
        case "get_game_data":
            return g == null ? new JSONObject() : new JSONObject().put("game", gameJson(g, me));
        case "get_games":
            return new JSONObject().put("games", page(gamesFeed(p, me, u), p));
        case "game_search": {
            String term = p.getOrDefault("term", "").trim().toLowerCase();
            List<JSONObject> rows = new ArrayList<>();
            for (Game x : games)
                if (!term.isEmpty() && (x.name.toLowerCase().contains(term) || x.author.toLowerCase().contains(term))) rows.add(gameJson(x, me));
            return new JSONObject().put("games", page(rows, p));
        }
        case "get_games_discovery": {
            Set<String> skip = new LinkedHashSet<>(installed.getOrDefault(device, Set.of()));
            skip.addAll(excluded.getOrDefault(device, Set.of()));
            if (me != null) skip.addAll(excluded.getOrDefault("user:" + me.username, Set.of()));
            List<Game> l = new ArrayList<>();
            for (Game x : games) if (!skip.contains(x.pkg)) l.add(x);
            l.sort(Comparator.comparingInt((Game x) -> -count(null, "checkin", x)));
            List<JSONObject> rows = new ArrayList<>();
            for (Game x : l) {
                List<User> friends = new ArrayList<>();
                for (User pl : players(x)) if (me != null && me.following.contains(pl)) friends.add(pl);
                JSONArray icons = new JSONArray();
                JSONObject reason;
                if (friends.isEmpty()) {
                    reason = new JSONObject().put("type", "game").put("icons", icons.put(pngUrl(64, 64, x.color)))
                            .put("message", players(x).size() + " players, " + count(null, "checkin", x) + " check-ins");
                } else {
                    for (User f : friends.subList(0, Math.min(3, friends.size()))) icons.put(picture(f));
                    reason = new JSONObject().put("type", "user").put("icons", icons).put("message", friends.get(0).displayName
                            + (friends.size() > 1 ? " and " + (friends.size() - 1) + " more friends play this" : " plays this"));
                }
                rows.add(gameJson(x, me).put("reason", reason));
            }
            return new JSONObject().put("games", page(rows, p));
        }
        case "game_discovery_exclude":
            for (String pkg : p.getOrDefault("game_packages", "").split(",")) {
                excluded.computeIfAbsent(device, k -> new LinkedHashSet<>()).add(pkg);
                if (me != null) excluded.computeIfAbsent("user:" + me.username, k -> new LinkedHashSet<>()).add(pkg);
            }
            return status(200, "OK");
        case "latest_version":
            return new JSONObject().put("version_code", latestVersionCode);

        case "get_stream_main":
        case "get_stream_for_user":
        case "get_stream_for_game": {
            String type = p.get("stream_type");
            List<JSONObject> rows = new ArrayList<>();
            for (int i = items.size() - 1; i >= 0; i--) {
                Item x = items.get(i);
                boolean show = name.equals("get_stream_for_user") ? x.user == u
                        : name.equals("get_stream_for_game") ? x.game != null && x.game == g
                        : !"friends".equals(p.get("stream_filter")) || me != null && (x.user == me || me.following.contains(x.user));
                if (show && (type == null || type.equals(x.action) || type.equals("mayorship") && x.newMayor)) rows.add(itemJson(x, me));
            }
            return new JSONObject().put("stream", page(rows, p));
        }
        case "get_stream_comments": {
            if (it == null) return new JSONObject().put("comments", new JSONArray());
            List<JSONObject> rows = new ArrayList<>();
            for (int i = it.comments.size() - 1; i >= 0; i--) {
                Comment c = it.comments.get(i);
                rows.add(new JSONObject().put("user", userJson(c.user, me)).put("message", c.message)
                        .put("created_at", time(c.at)).put("stream_comment_id", c.id));
            }
            return new JSONObject().put("comments", page(rows, p)).put("stream_item", itemJson(it, me))
                    .put("unsubscribed", it.unsubscribed.contains(me));
        }
        case "stream_comment": {
            String msg = p.getOrDefault("message", "").trim();
            if (it == null) return status(404, "Post not found");
            if (msg.isEmpty()) return status(400, "Your comment is empty");
            if (BLOCKED.matcher(msg).find()) return status(510, "Please keep it clean.");
            for (int i = it.comments.size() - 1; i >= 0; i--)
                if (it.comments.get(i).user == me) {
                    if (it.comments.get(i).message.equals(msg)) return status(511, "You just posted that.");
                    break;
                }
            Comment c = new Comment();
            c.id = nextId++;
            c.user = me;
            c.message = msg;
            c.at = System.currentTimeMillis();
            String kind = it.action.equals("tip") ? "discussion" : it.action.equals("badge") ? "badge" : "check-in";
            Set<User> told = new LinkedHashSet<>();
            told.add(it.user);
            for (Comment o : it.comments) told.add(o.user);
            for (User t : told)
                if (t != me && !it.unsubscribed.contains(t))
                    note(t, "comment", me.displayName + (t == it.user ? " commented on your " + kind
                            : " also commented on " + it.user.displayName + "'s " + kind), me, new JSONObject().put("stream_item_id", it.id));
            it.comments.add(c);
            return status(200, "OK").put("stream_comment_id", c.id);
        }
        case "stream_comment_delete": {
            int id = Integer.parseInt(p.getOrDefault("stream_comment_id", "0"));
            for (Item x : items)
                for (Comment c : x.comments)
                    if (c.id == id) {
                        if (c.user != me) return status(403, "You can only delete your own comments");
                        x.comments.remove(c);
                        return status(200, "OK");
                    }
            return status(404, "Comment not found");
        }
        case "stream_like":
            if (it != null && it.likes.add(me) && it.user != me)
                note(it.user, "like", me.displayName + " liked your post", me, new JSONObject().put("stream_item_id", it.id));
            return status(it == null ? 404 : 200, it == null ? "Post not found" : "OK");
        case "stream_unlike":
            if (it != null) it.likes.remove(me);
            return status(it == null ? 404 : 200, it == null ? "Post not found" : "OK");
        case "stream_item_unsubscribe":
            if (it != null) it.unsubscribed.add(me);
            return status(it == null ? 404 : 200, it == null ? "Post not found" : "OK");
        case "checkin":
        case "tip": {
            Game game = p.containsKey("logical_game_context_package") ? gameById(p.get("logical_game_context_package")) : game(p.get("game_context_package"));
            if (game == null) return status(404, "Game not found").put("success", false);
            if (name.equals("tip") && p.getOrDefault("title", "").trim().isEmpty())
                return status(400, "Please give your discussion a title").put("success", false);
            User bossBefore = mayor(game);
            Item x = addItem(name, me, game, name.equals("tip") ? p.get("title").trim() : p.getOrDefault("message", "").trim(), null);
            JSONObject r = status(200, "OK").put("success", true).put("stream_item_id", x.id);
            if (name.equals("tip")) {
                x.body = p.getOrDefault("tip_text", "").trim();
                return r.put("new_badges", award(me));
            }
            x.newMayor = mayor(game) == me && bossBefore != me;
            if (x.newMayor && bossBefore != null)
                note(bossBefore, "boss", me.displayName + " is now the Boss of " + game.name, me, new JSONObject().put("game", gameJson(game, bossBefore)));
            for (User f : me.followers)
                note(f, "friend_checkin", me.displayName + " checked in to " + game.name, me, new JSONObject().put("stream_item_id", x.id));
            r.put("mayorship", new JSONObject().put("new_mayor", x.newMayor));
            for (int i = items.size() - 1; i >= 0; i--)
                if (items.get(i).game == game && items.get(i).action.equals("tip") && items.get(i).user != me) {
                    r.put("recent_tip", new JSONObject().put("message", items.get(i).message).put("user", userJson(items.get(i).user, me)));
                    break;
                }
            return r.put("new_badges", award(me));
        }
        case "get_badges": {
            JSONArray a = new JSONArray();
            for (String[] b : BADGES) a.put(badgeJson(b, u != null && u.badges.contains(b[0])));
            return new JSONObject().put("badges", a);
        }

        case "get_conversations": {
            Map<User, Message> latest = new LinkedHashMap<>();
            Map<User, Boolean> read = new HashMap<>();
            for (int i = messages.size() - 1; i >= 0; i--) {
                Message m = messages.get(i);
                User other = m.from == me ? m.to : m.to == me ? m.from : null;
                if (other == null || m.hiddenFor.contains(me)) continue;
                latest.putIfAbsent(other, m);
                read.put(other, read.getOrDefault(other, true) && (m.to != me || m.read));
            }
            List<JSONObject> rows = new ArrayList<>();
            for (Map.Entry<User, Message> e : latest.entrySet())
                rows.add(new JSONObject().put("users", new JSONArray().put(userJson(me, me)).put(userJson(e.getKey(), me)))
                        .put("latest_message", new JSONObject().put("user", userJson(e.getValue().from, me))
                                .put("created_at", time(e.getValue().at)).put("text", e.getValue().text))
                        .put("_id", conversationId(me, e.getKey())).put("read", read.get(e.getKey())));
            return new JSONObject().put("conversations", page(rows, p));
        }
        case "get_messages": {
            User other = user(p.get("other_user"));
            if (other == null) return status(404, "No such user").put("messages", new JSONArray());
            List<JSONObject> rows = new ArrayList<>();
            for (int i = messages.size() - 1; i >= 0; i--) {
                Message m = messages.get(i);
                if ((m.from == me && m.to == other || m.from == other && m.to == me) && !m.hiddenFor.contains(me))
                    rows.add(new JSONObject().put("user", userJson(m.from, me)).put("text", m.text).put("created_at", time(m.at)));
            }
            JSONObject r = new JSONObject().put("messages", page(rows, p)).put("followed", other.following.contains(me))
                    .put("following", me.following.contains(other));
            for (Message m : messages) if (m.from == other && m.to == me) m.read = true;
            return r;
        }
        case "send_message": {
            User other = user(p.get("other_user"));
            String text = p.getOrDefault("message", "").trim();
            if (other == null || text.isEmpty()) return status(400, "Nothing to send");
            if (!other.following.contains(me) || !me.following.contains(other))
                return status(403, "You can only message people who follow you and whom you follow");
            Message m = new Message();
            m.from = me;
            m.to = other;
            m.text = text;
            m.at = System.currentTimeMillis();
            messages.add(m);
            note(other, "pm", me.displayName + ": " + text, me, new JSONObject().put("conversation_id", conversationId(me, other))
                    .put("other_user", userJson(me, other)));
            return status(200, "OK");
        }
        case "clear_conversation": {
            User other = user(p.get("other_user"));
            for (Message m : messages) if (m.from == me && m.to == other || m.from == other && m.to == me) m.hiddenFor.add(me);
            return status(200, "OK");
        }

        case "get_notifications": {
            List<JSONObject> rows = new ArrayList<>();
            List<Note> shown = new ArrayList<>();
            for (int i = me == null ? -1 : me.notes.size() - 1; i >= 0; i--) {
                Note n = me.notes.get(i);
                if ("true".equals(p.get("status")) && n.pushed) continue;
                shown.add(n);
                rows.add(new JSONObject().put("type", n.type).put("message", n.message).put("time", (int) (n.at / 1000))
                        .put("notification_seen", n.seen).put("from_user", n.from == null ? JSONObject.NULL : userJson(n.from, me))
                        .put("data", n.data == null ? new JSONObject() : n.data));
            }
            JSONArray a = page(rows, p);
            for (int i = 0; i < a.length(); i++) {
                Note n = shown.get(a.getJSONObject(i).getInt("position") - 1);
                n.pushed |= "true".equals(p.get("status"));
                n.seen |= "1".equals(p.get("notification_screen"));
            }
            return new JSONObject().put("notifications", a);
        }
        case "notification_count":
            return new JSONObject().put("notification_count", me == null ? 0 : unseen(me));
        case "register_device": {
            String handle = "dev" + nextId++;
            devices.put(handle, new String[] {p.get("registration_id"), device, me == null ? null : me.username});
            return status(200, "OK").put("registration_handle", handle);
        }
        case "unregister_device":
            return devices.remove(p.getOrDefault("id", "")) != null ? status(200, "OK") : status(404, "Unknown device");
        default:
            return status(404, "Unknown call " + name);
        }
    }

    // ---------------------------------------------------------------- helpers

    private JSONObject signIn(HttpExchange ex, User u) throws JSONException {
        String tok = token();
        sessions.put(tok, u.username.toLowerCase());
        ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + tok + "; Path=/");
        return status(200, "OK").put("profile", profile(u));
    }

    private User find(String nameOrEmail) {
        if (nameOrEmail == null) return null;
        for (User x : users.values())
            if (x.username.equalsIgnoreCase(nameOrEmail.trim()) || nameOrEmail.trim().equalsIgnoreCase(x.email)) return x;
        return null;
    }

    private Item item(int id) {
        for (Item x : items) if (x.id == id) return x;
        return null;
    }

    private Game gameById(String id) {
        for (Game x : games) if (String.valueOf(x.id).equals(id)) return x;
        return null;
    }

    private Item addItem(String action, User user, Game game, String message, String badge) {
        Item x = new Item();
        x.id = nextId++;
        x.action = action;
        x.user = user;
        x.game = game;
        x.message = message;
        x.badge = badge;
        x.at = System.currentTimeMillis();
        items.add(x);
        return x;
    }

    private void note(User to, String type, String message, User from, JSONObject data) {
        Note n = new Note();
        n.type = type;
        n.message = message;
        n.from = from;
        n.data = data;
        n.at = System.currentTimeMillis();
        to.notes.add(n);
    }

    private static int unseen(User u) {
        int n = 0;
        for (Note x : u.notes) if (!x.seen) n++;
        return n;
    }

    private static String conversationId(User a, User b) {
        return a.username.compareToIgnoreCase(b.username) < 0 ? a.username + ":" + b.username : b.username + ":" + a.username;
    }

    /** Items of this action by user (any user if null) in game (any game if null). */
    private int count(User user, String action, Game game) {
        int n = 0;
        for (Item x : items) if (x.action.equals(action) && (user == null || x.user == user) && (game == null || x.game == game)) n++;
        return n;
    }

    /** The Boss: most check-ins in the game; of equals, whoever got there first. */
    private User mayor(Game game) {
        Map<User, Integer> counts = new HashMap<>();
        User boss = null;
        int best = 0;
        for (Item x : items)
            if (x.game == game && x.action.equals("checkin")) {
                int c = counts.merge(x.user, 1, Integer::sum);
                if (c > best) {
                    best = c;
                    boss = x.user;
                }
            }
        return boss;
    }

    /** Users who checked in to the game, most recent first. */
    private List<User> players(Game game) {
        Set<User> s = new LinkedHashSet<>();
        for (int i = items.size() - 1; i >= 0; i--)
            if (items.get(i).game == game && items.get(i).action.equals("checkin")) s.add(items.get(i).user);
        return new ArrayList<>(s);
    }

    /** The user's last check-in time per game, most recent first. */
    private Map<Game, Long> lastCheckins(User user) {
        Map<Game, Long> m = new LinkedHashMap<>();
        for (int i = items.size() - 1; i >= 0; i--)
            if (user != null && items.get(i).user == user && items.get(i).action.equals("checkin")) m.putIfAbsent(items.get(i).game, items.get(i).at);
        return m;
    }

    private int mayorCount(User user) {
        int n = 0;
        for (Game x : games) if (mayor(x) == user) n++;
        return n;
    }

    private JSONArray award(User u) throws JSONException {
        JSONArray out = new JSONArray();
        for (String[] b : BADGES) {
            int have = b[3].equals("checkins") ? count(u, "checkin", null) : b[3].equals("tips") ? count(u, "tip", null)
                    : b[3].equals("following") ? u.following.size() + u.requested.size() : b[3].equals("mayor") ? mayorCount(u) : u.invites;
            if (!u.badges.contains(b[0]) && have >= Integer.parseInt(b[4])) {
                u.badges.add(b[0]);
                addItem("badge", u, null, b[2], b[0]);
                out.put(badgeJson(b, true));
            }
        }
        return out;
    }

    private List<JSONObject> gamesFeed(Map<String, String> p, User me, User u) throws JSONException {
        String filter = p.getOrDefault("stream_filter", ""), type = p.getOrDefault("stream_type", "");
        List<JSONObject> rows = new ArrayList<>();
        if (type.equals("mayorships")) {
            for (Game x : games) if (u != null && mayor(x) == u) rows.add(gameJson(x, me));
        } else if (type.equals("game") || filter.equals("you")) {
            Map<Game, Long> last = lastCheckins(u);
            Set<Game> l = new LinkedHashSet<>(last.keySet());
            if (filter.equals("you")) for (String pkg : p.getOrDefault("game_packages", "").split(",")) if (game(pkg) != null) l.add(game(pkg));
            for (Game x : l) rows.add(last.containsKey(x) ? gameJson(x, me).put("last_checked_in_at", time(last.get(x))) : gameJson(x, me));
        } else if (filter.equals("friends")) {
            Map<Game, Integer> friendCount = new LinkedHashMap<>();
            for (Game x : games)
                for (User pl : players(x)) if (me != null && me.following.contains(pl)) friendCount.merge(x, 1, Integer::sum);
            List<Game> l = new ArrayList<>(friendCount.keySet());
            l.sort(Comparator.comparingInt((Game x) -> -friendCount.get(x)));
            for (Game x : l) rows.add(gameJson(x, me).put("friends_count", friendCount.get(x)));
        } else {
            List<Game> l = new ArrayList<>(games);
            if (filter.equals("popular")) {
                l.sort(Comparator.comparingInt((Game x) -> -count(null, "checkin", x)));
            } else {
                Collections.reverse(l);
                List<Game> active = new ArrayList<>();
                for (int i = items.size() - 1; i >= 0; i--) if (items.get(i).game != null && !active.contains(items.get(i).game)) active.add(items.get(i).game);
                l.removeAll(active);
                l.addAll(0, active);
            }
            for (Game x : l) rows.add(gameJson(x, me));
        }
        return rows;
    }

    private static JSONArray page(List<JSONObject> rows, Map<String, String> p) throws JSONException {
        int limit = Integer.parseInt(p.getOrDefault("limit", "20")), offset = Integer.parseInt(p.getOrDefault("offset", "0"));
        JSONArray a = new JSONArray();
        for (int i = offset; i < Math.min(rows.size(), offset + limit); i++) a.put(rows.get(i).put("position", i + 1));
        return a;
    }

    private static List<Object> list(JSONArray a) throws JSONException {
        List<Object> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) l.add(a.get(i));
        return l;
    }

    private List<JSONObject> users(List<User> l, User viewer) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (User x : l) rows.add(userJson(x, viewer));
        return rows;
    }

    private String picture(User u) {
        return u.picture != null ? u.picture : pngUrl(48, 48, Integer.toHexString(0x404040 | (u.username.toLowerCase().hashCode() & 0xBFBFBF)));
    }

    private String pngUrl(int w, int h, String color) {
        return base + "png/" + w + "x" + h + "/" + ("000000" + color).substring(color.length()) + ".png";
    }

    private JSONObject userJson(User u, User viewer) throws JSONException {
        JSONObject j = new JSONObject().put("username", u.username).put("display_name", u.displayName).put("picture", picture(u))
                .put("big_picture", u.picture != null ? u.picture : picture(u).replace("48x48", "200x200"))
                .put("following", u.following.size()).put("followers", u.followers.size()).put("badges", u.badges.size())
                .put("checkins", count(u, "checkin", null)).put("mayor_count", mayorCount(u))
                .put("games_playing", lastCheckins(u).size()).put("is_private", u.isPrivate);
        if (viewer != null)
            j.put("is_following", viewer.following.contains(u)).put("is_follower", u.following.contains(viewer))
                    .put("follow_requested", viewer.requested.contains(u));
        return j;
    }

    private JSONObject profile(User u) throws JSONException {
        return userJson(u, u).put("registered", true).put("facebook_connected", u.facebookId != null)
                .put("twitter_connected", u.twitterName != null).put("new_notifications", unseen(u));
    }

    private JSONObject gameJson(Game x, User viewer) throws JSONException {
        List<User> players = players(x);
        User boss = mayor(x);
        JSONObject j = new JSONObject().put("package", x.pkg).put("name", x.name).put("thumbnail_url", pngUrl(64, 64, x.color))
                .put("total_players", players.size()).put("total_checkins", count(null, "checkin", x))
                .put("total_tips", count(null, "tip", x)).put("logical_package", x.id).put("in_market", x.inMarket)
                .put("platform", "android").put("price", x.price == null ? JSONObject.NULL : x.price)
                .put("author_name", x.author).put("description", x.description)
                .put("screenshot_urls", new JSONArray().put(pngUrl(160, 240, x.color)).put(pngUrl(160, 240, "202020")));
        if (x.banner) j.put("banner_url", pngUrl(320, 80, x.color));
        JSONArray faces = new JSONArray();
        if (boss != null) {
            j.put("mayor", userJson(boss, viewer)).put("boss_is_first_face", true);
            players.remove(boss);
            players.add(0, boss);
        }
        for (User pl : players.subList(0, Math.min(3, players.size()))) faces.put(picture(pl));
        j.put("faces", faces);
        if (viewer != null) {
            User best = null;
            int friends = 0;
            for (User pl : players)
                if (viewer.following.contains(pl)) {
                    friends++;
                    if (best == null || count(pl, "checkin", x) > count(best, "checkin", x)) best = pl;
                }
            j.put("total_friends_playing", friends);
            if (best != null) j.put("best_friend_playing", userJson(best, viewer));
        }
        return j;
    }

    private JSONObject badgeJson(String[] b, boolean achieved) throws JSONException {
        return new JSONObject().put("name", b[0]).put("icon", pngUrl(48, 48, b[5])).put("clue", b[1])
                .put("complete_message", b[2]).put("achieved", achieved);
    }

    private JSONObject itemJson(Item x, User viewer) throws JSONException {
        JSONObject j = new JSONObject().put("stream_id", x.id).put("action", x.action).put("created_at", time(x.at))
                .put("comment_count", x.comments.size()).put("user_likes", x.likes.contains(viewer))
                .put("like_count", x.likes.size()).put("city", "").put("user", userJson(x.user, viewer));
        if (x.badge != null) {
            for (String[] b : BADGES) if (b[0].equals(x.badge)) j.put("badge", badgeJson(b, true));
            return j;
        }
        j.put("game", gameJson(x.game, viewer)).put("message", x.message).put("new_mayor", x.newMayor);
        if (x.action.equals("promotion")) j.put("games", new JSONArray().put(gameJson(x.game, viewer)));
        if (x.action.equals("tip")) {
            Set<User> who = new LinkedHashSet<>();
            for (Comment c : x.comments) who.add(c.user);
            JSONArray faces = new JSONArray();
            for (User c : who) if (faces.length() < 3) faces.put(picture(c));
            j.put("first_comment", x.body).put("faces", faces).put("commentators", who.size());
        }
        return j;
    }

    private String saveImage(String base64) {
        images.add(Base64.getMimeDecoder().decode(base64));
        return base + "img/" + (images.size() - 1) + ".jpg";
    }

    private static String gunzip(String base64) {
        try {
            return new String(new GZIPInputStream(new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64))).readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    /** A w x h PNG of one colour. */
    private static byte[] png(int w, int h, int rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            byte[] row = new byte[1 + 3 * w];
            for (int x = 0; x < w; x++) {
                row[1 + 3 * x] = (byte) (rgb >> 16);
                row[2 + 3 * x] = (byte) (rgb >> 8);
                row[3 + 3 * x] = (byte) rgb;
            }
            for (int y = 0; y < h; y++) z.write(row);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        ihdr.write(int4(w));
        ihdr.write(int4(h));
        ihdr.write(new byte[] {8, 2, 0, 0, 0});
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes());
        crc.update(data);
        out.write(int4(data.length));
        out.write(type.getBytes());
        out.write(data);
        out.write(int4((int) crc.getValue()));
    }

    private static byte[] int4(int v) {
        return new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }
}
