/*
 * Runs an in-process HTTPS server on port 443 that plays the app's backend for tests, keeping all
 * of its data in the single STATE map, which is guarded by locking on itself. start() fills STATE
 * from seed.json on the first call, checks that the API host name resolves to a loopback address,
 * and then serves every path through exchange(). exchange() and answer() decode the query string,
 * a URL-encoded form or a multipart body, log the request, and return any status injected with
 * fail() for that path. Otherwise they send the request to route(), whose handlers read and change
 * STATE and mostly reply with JSON made by Json.write. The public accessors let a test seed the
 * state, set failures and read shallow copies of users, records and logs, and reset() reloads the
 * seed.
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for the app's backend (test only). The real backend is not reachable from tests, so
 * this in-process HTTPS server answers, under the app's own URLs (https://api.example/api/...),
 * every call the app's HTTP code makes: HttpManager GET / form POST / multipart uploads, the
 * badge worker's OkHttp GET and the image downloads. Each reply is computed from the server state
 * (seeded from seed.json beside this class) and from the request.
 *
 * There is exactly one instance per JVM: the state lives in this class as loaded by the system
 * class loader, and {@link StubServer} forwards to it from whatever class loader the test runs
 * in. Everything the accessors take and give is a plain JDK type.
 */
public final class Backend {

    /** Host names of the app's servers; the hosts file maps them to 127.0.0.1. */
    static final String[] HOSTS = {"api.example", "www.station.example"};
    static final String API_HOST = "api.example";
    static final String BASE = "https://" + API_HOST;
    static final int PORT = 443;

    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    private static final String DATE = "yyyy-MM-dd";

    /** The whole server state; also the lock for every read and write of it. */
    private static final Map<String, Object> STATE = new LinkedHashMap<>();

    private static HttpsServer server;

    private Backend() {
    }

    // =====================================================================================
    // Accessors (called through StubServer)
    // =====================================================================================

    /** Starts the server once per JVM; later calls do nothing. Returns the base URL. */
    public static synchronized String start() {
        if (server != null) {
            return BASE;
        }
        synchronized (STATE) {
            if (STATE.isEmpty()) {
                load();
            }
        }
        try {
            // Listen where the hosts file sends the app's host name (127.0.0.1 in stubs/server/hosts;
            // a copy naming another loopback address lets several test JVMs run side by side).
            InetAddress address;
            try {
                address = InetAddress.getByName(API_HOST);
            } catch (UnknownHostException e) {
                throw new IllegalStateException(API_HOST + " does not resolve: run the JVM with"
                        + " -Djdk.net.hosts.file=stubs/server/hosts", e);
            }
            if (!address.isLoopbackAddress()) {
                throw new IllegalStateException(API_HOST + " resolves to " + address
                        + ", not to a loopback address: run the JVM with -Djdk.net.hosts.file=stubs/server/hosts");
            }
            SSLContext context = Tls.install(HOSTS);
            HttpsServer s = HttpsServer.create(new InetSocketAddress(address, PORT), 64);
            s.setHttpsConfigurator(new HttpsConfigurator(context));
            s.createContext("/", Backend::exchange);
            ExecutorService pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stubserver");
                t.setDaemon(true);
                return t;
            });
            s.setExecutor(pool);
            // The server's dispatcher thread takes its daemon flag from the thread that starts
            // it: start it from a daemon thread so the server never keeps a JVM alive.
            Thread starter = new Thread(s::start, "stubserver-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = s;
        } catch (BindException e) {
            throw new IllegalStateException("stand-in backend: port " + PORT
                    + " is taken (another JVM running it, or not allowed to bind)", e);
        } catch (IllegalStateException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("stand-in backend could not start", e);
        }
        return BASE;
    }

    /** Back to the seed: drops users, posts, entries, steps, failures and the request log. */
    public static void reset() {
        synchronized (STATE) {
            load();
        }
    }

    /** The live state map (JSON-like); synchronize on it while changing it. */
    public static Map<String, Object> state() {
        return STATE;
    }

    /** Requests received so far, as "METHOD /path?query". */
    public static List<String> requests() {
        synchronized (STATE) {
            List<String> out = new ArrayList<>();
            for (Object o : list(STATE, "requests")) {
                out.add((String) o);
            }
            return out;
        }
    }

    /** Registers a user as reg_user.php would and returns the key handed out. */
    public static String registerUser(String userId) {
        synchronized (STATE) {
            Map<String, Object> user = newUser(userId, "2", "24", "");
            return user == null ? null : (String) user.get("key");
        }
    }

    /** The user's record (id, key, type, app_version, os_version), or null. */
    public static Map<String, Object> user(String userId) {
        synchronized (STATE) {
            return map(STATE, "users").containsKey(userId) ? copy(map(map(STATE, "users"), userId)) : null;
        }
    }

    /** The last push registration of a user: user_id, received and data (the token settings). */
    public static Map<String, Object> pushRegistration(String userId) {
        synchronized (STATE) {
            Object r = map(STATE, "push_registrations").get(userId);
            return r == null ? null : copy(asMap(r));
        }
    }

    public static List<Map<String, Object>> messages() {
        return records("messages");
    }

    public static List<Map<String, Object>> contributions() {
        return records("contributions");
    }

    public static List<Map<String, Object>> prizeEntries() {
        return records("prize_entries");
    }

    /** Daily totals of a user: "yyyy-MM-dd" -> steps. */
    public static Map<String, Object> dailySteps(String userId) {
        synchronized (STATE) {
            Object r = map(STATE, "daily_steps").get(userId);
            return r == null ? new LinkedHashMap<>() : copy(asMap(r));
        }
    }

    /** Detail step rows of a user: {time, step}. */
    public static List<Map<String, Object>> stepLog(String userId) {
        synchronized (STATE) {
            Object r = map(STATE, "step_logs").get(userId);
            List<Map<String, Object>> out = new ArrayList<>();
            if (r != null) {
                for (Object o : (List<?>) r) {
                    out.add(copy(asMap(o)));
                }
            }
            return out;
        }
    }

    /**
     * Posts an information message now (it counts as unread for everyone, or for userId alone
     * when given) and returns its info_id. thumbFile may be "" for none.
     */
    public static String addInformation(String message, String linkUrl, String thumbFile, String userId) {
        synchronized (STATE) {
            String id = nextId("information");
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("info_id", id);
            item.put("message", message);
            item.put("link_url", linkUrl == null ? "" : linkUrl);
            item.put("thumb_file", thumbFile == null ? "" : thumbFile);
            item.put("posted", now(DATE_TIME));
            item.put("user_id", userId == null ? "" : userId);
            list(STATE, "information").add(item);
            return id;
        }
    }

    /** Activates an emergency event. */
    public static void setEmergencyEvent(String eventId, String url, String btnText) {
        synchronized (STATE) {
            Map<String, Object> e = map(STATE, "emergency");
            e.put("active", Boolean.TRUE);
            e.put("event_id", eventId);
            e.put("url", url);
            e.put("btn_text", btnText);
        }
    }

    public static void clearEmergencyEvent() {
        synchronized (STATE) {
            map(STATE, "emergency").put("active", Boolean.FALSE);
        }
    }

    public static void setRequiredVersion(int version) {
        synchronized (STATE) {
            map(STATE, "version").put("required_version", (long) version);
        }
    }

    public static void setYouTubeLive(boolean live) {
        synchronized (STATE) {
            map(STATE, "youtube").put("is_live", live ? 1L : 0L);
        }
    }

    /** Sets how many more entries a payment prize accepts before purchases are refused. */
    public static void setPrizeStock(String prizeId, int stock) {
        synchronized (STATE) {
            Map<String, Object> prize = prize(prizeId);
            if (prize == null) {
                throw new IllegalArgumentException("no prize " + prizeId);
            }
            prize.put("_stock", (long) stock);
        }
    }

    /** Makes every call to this path answer with the HTTP status (e.g. 500); 0 lifts it. */
    public static void fail(String path, int status) {
        synchronized (STATE) {
            if (status == 0) {
                map(STATE, "failures").remove(path);
            } else {
                map(STATE, "failures").put(path, (long) status);
            }
        }
    }

    public static void clearFailures() {
        synchronized (STATE) {
            map(STATE, "failures").clear();
        }
    }

    // =====================================================================================
    // State
    // =====================================================================================

    private static void load() {
        Map<String, Object> seed;
        try (InputStream in = Backend.class.getResourceAsStream("seed.json")) {
            if (in == null) {
                throw new IllegalStateException("stubserver/seed.json not on the class path");
            }
            seed = asMap(Json.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        STATE.clear();
        STATE.putAll(seed);
        STATE.put("users", new LinkedHashMap<String, Object>());
        STATE.put("push_registrations", new LinkedHashMap<String, Object>());
        STATE.put("messages", new ArrayList<Object>());
        STATE.put("contributions", new ArrayList<Object>());
        STATE.put("prize_entries", new ArrayList<Object>());
        STATE.put("daily_steps", new LinkedHashMap<String, Object>());
        STATE.put("step_logs", new LinkedHashMap<String, Object>());
        STATE.put("requests", new ArrayList<Object>());
        STATE.put("failures", new LinkedHashMap<String, Object>());
        Map<String, Object> ids = new LinkedHashMap<>();
        ids.put("message", 1000L);
        ids.put("contribution", 2000L);
        ids.put("prize_entry", 3000L);
        ids.put("information", 900L);
        STATE.put("next_id", ids);
    }

    private static String nextId(String kind) {
        Map<String, Object> ids = map(STATE, "next_id");
        long n = ((Number) ids.getOrDefault(kind, 0L)).longValue() + 1;
        ids.put(kind, n);
        return String.valueOf(n);
    }

    private static List<Map<String, Object>> records(String key) {
        synchronized (STATE) {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Object o : list(STATE, key)) {
                out.add(copy(asMap(o)));
            }
            return out;
        }
    }

    private static Map<String, Object> newUser(String id, String type, String appVersion, String osVersion) {
        Map<String, Object> users = map(STATE, "users");
        if (id == null || id.trim().isEmpty() || users.containsKey(id)) {
            return null;
        }
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("id", id);
        user.put("key", UUID.randomUUID().toString().replace("-", ""));
        user.put("type", type);
        user.put("app_version", appVersion);
        user.put("os_version", osVersion);
        user.put("registered", now(DATE_TIME));
        users.put(id, user);
        return user;
    }

    /** The user whose id and key match, or null. */
    private static Map<String, Object> auth(String id, String key) {
        Object u = map(STATE, "users").get(id);
        if (u == null || key == null || !key.equals(asMap(u).get("key"))) {
            return null;
        }
        return asMap(u);
    }

    private static Map<String, Object> prize(String id) {
        for (Object o : list(STATE, "prizes")) {
            Map<String, Object> p = asMap(o);
            if (str(p.get("id")).equals(id)) {
                return p;
            }
        }
        return null;
    }

    // =====================================================================================
    // HTTP plumbing
    // =====================================================================================

    /** One received request, decoded. */
    private static final class Req {
        String method;
        String path;
        Map<String, String> query = new LinkedHashMap<>();
        Map<String, String> form = new LinkedHashMap<>();
        /** multipart parts by field name: name, filename, content_type, bytes */
        Map<String, Map<String, Object>> parts = new LinkedHashMap<>();
    }

    /** A reply: status, content type and body. */
    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static void exchange(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            reply = answer(ex);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = new Reply(500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        try {
            if (reply.type != null) {
                ex.getResponseHeaders().set("Content-Type", reply.type);
            }
            ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            if (reply.body.length > 0) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(reply.body);
                }
            }
        } finally {
            ex.close();
        }
    }

    private static Reply answer(HttpExchange ex) throws IOException {
        Req req = new Req();
        req.method = ex.getRequestMethod();
        req.path = ex.getRequestURI().getRawPath();
        String rawQuery = ex.getRequestURI().getRawQuery();
        decodeForm(rawQuery, "UTF-8", req.query);
        byte[] body = ex.getRequestBody().readAllBytes();
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null) {
            String lower = contentType.toLowerCase(Locale.ROOT);
            if (lower.startsWith("application/x-www-form-urlencoded")) {
                String charset = param(contentType, "charset");
                decodeForm(new String(body, StandardCharsets.ISO_8859_1), charset == null ? "UTF-8" : charset, req.form);
            } else if (lower.startsWith("multipart/form-data")) {
                parseMultipart(body, param(contentType, "boundary"), req.parts);
            }
        }
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host != null && host.indexOf(':') >= 0) {
            host = host.substring(0, host.indexOf(':'));
        }

        synchronized (STATE) {
            list(STATE, "requests").add(req.method + " " + req.path + (rawQuery == null ? "" : "?" + rawQuery));
            Object failure = map(STATE, "failures").get(req.path);
            if (failure != null) {
                return new Reply(((Number) failure).intValue(), "text/plain; charset=UTF-8", new byte[0]);
            }
            if (!API_HOST.equalsIgnoreCase(host)) {
                // Nothing in the app calls the station site over HTTP (its pages are WebViews).
                return notFound();
            }
            return route(req);
        }
    }

    private static Reply route(Req req) {
        String p = req.path;
        boolean get = "GET".equals(req.method);
        boolean post = "POST".equals(req.method);
        switch (p) {
            case "/api/public_html/version_info_android.json":
                return get ? json(copy(map(STATE, "version"))) : notAllowed();
            case "/api/public_html/interface/youtube/get_youtube_list2.php":
                return get ? json(copy(map(STATE, "youtube"))) : notAllowed();
            case "/api/public_html/interface/user/reg_user.php":
                return post ? regUser(req) : notAllowed();
            case "/api/public_html/interface/user/upd_user.php":
                return post ? updUser(req) : notAllowed();
            case "/api/public_html/interface/user/reg_android_token.php":
                return post ? regToken(req) : notAllowed();
            case "/api/public_html/interface/get_pref_list.php":
                return get ? json(list(STATE, "prefectures")) : notAllowed();
            case "/api/public_html/interface/get_city_list.php":
                return get ? json(list(STATE, "cities")) : notAllowed();
            case "/api/public_html/interface/home_slide/get_slide.php":
                return get ? json(map(STATE, "slide")) : notAllowed();
            case "/api/public_html/interface/info_msg/get_list2.php":
                return get ? infoList() : notAllowed();
            case "/api/interface/information/get_count2.php":
                return get ? json(one("count", unreadCount(req))) : notAllowed();
            case "/api/interface/information/check_icon_badge.php":
                return get ? json(one("result", unreadCount(req) > 0 ? "1" : "0")) : notAllowed();
            case "/api/public_html/interface/weather/get_top_weather.php":
                return get ? weather(req) : notAllowed();
            case "/api/public_html/uploads/news/news.json":
                return get ? json(list(STATE, "news")) : notAllowed();
            case "/api/coupon2/check_exist.php":
                return get ? json(one("result", !active(list(STATE, "coupons")).isEmpty())) : notAllowed();
            case "/api/coupon2/check_coupon_event.php":
                return get ? couponEvents() : notAllowed();
            case "/api/public_html/interface/app_config/get_link_info.php":
                return get ? json(list(STATE, "sns_links")) : notAllowed();
            case "/api/public_html/interface/msg/get_program_list.php":
                return get ? json(list(STATE, "message_programs")) : notAllowed();
            case "/api/public_html/interface/msg/get_program_layout.php":
                return get ? layout("message_layouts", req) : notAllowed();
            case "/api/public_html/interface/msg/send_msg.php":
                return post ? sendMessage(req) : notAllowed();
            case "/api/public_html/interface/msg/upload_msg_pic.php":
                return post ? upload("messages", "message_id", req, "picture") : notAllowed();
            case "/api/public_html/interface/contribution/get_program_list.php":
                return get ? json(list(STATE, "contribution_programs")) : notAllowed();
            case "/api/public_html/interface/contribution/get_program_layout.php":
                return get ? layout("contribution_layouts", req) : notAllowed();
            case "/api/public_html/interface/contribution/send_contribution.php":
                return post ? sendContribution(req) : notAllowed();
            case "/api/public_html/interface/contribution/upload_contribution_mov.php":
                return post ? upload("contributions", "record_id", req, "movie", "picture") : notAllowed();
            case "/api/public_html/interface/prize/get_prize_check.php":
                return get ? prizeCheck(req) : notAllowed();
            case "/api/public_html/interface/prize/get_prize2.php":
                return get ? prizeForm(req) : notAllowed();
            case "/api/public_html/interface/prize/send_prize_entry.php":
                return post ? sendPrizeEntry(req) : notAllowed();
            case "/api/public_html/interface/prize/upload_prize_pic.php":
                return post ? upload("prize_entries", "entry_id", req, "picture") : notAllowed();
            case "/api/public_html/interface/emerge_event/get_event.php":
                return get ? emergencyEvent() : notAllowed();
            case "/api/interface/pedometer/add_daily_step.php":
                return post ? addDailySteps(req) : notAllowed();
            case "/api/interface/pedometer/detail_step_log.php":
                return post ? addStepLog(req) : notAllowed();
            default:
                break;
        }
        if (get && p.startsWith("/api/public_html/uploads/")) {
            return image(p.substring("/api/public_html/uploads/".length()));
        }
        return notFound();
    }

    // =====================================================================================
    // Users and push tokens
    // =====================================================================================

    private static Reply regUser(Req req) {
        Map<String, Object> user = newUser(req.form.get("id"), nvl(req.form.get("type")),
                nvl(req.form.get("app_version")), nvl(req.form.get("os_version")));
        if (user == null) {
            return json(result(-1, "id missing or already registered"));
        }
        Map<String, Object> r = result(0, null);
        r.put("key", user.get("key"));
        return json(r);
    }

    private static Reply updUser(Req req) {
        Map<String, Object> user = auth(req.form.get("id"), req.form.get("key"));
        if (user == null) {
            return json(result(-1, "unknown id or key"));
        }
        user.put("app_version", nvl(req.form.get("app_version")));
        user.put("os_version", nvl(req.form.get("os_version")));
        return json(result(0, null));
    }

    private static Reply regToken(Req req) {
        String userId = req.form.get("user_id");
        if (auth(userId, req.form.get("user_key")) == null) {
            return json(result(-1, "unknown user_id or user_key"));
        }
        Object data = Json.parseOrNull(req.form.get("data"));
        if (!(data instanceof Map)) {
            return json(result(-1, "data is not a JSON object"));
        }
        Map<String, Object> reg = new LinkedHashMap<>();
        reg.put("user_id", userId);
        reg.put("received", now(DATE_TIME));
        reg.put("data", data);
        map(STATE, "push_registrations").put(userId, reg);
        return json(result(0, null));
    }

    // =====================================================================================
    // Home: information, weather, coupons, emergency
    // =====================================================================================

    /** Broadcast information items, newest first. */
    private static Reply infoList() {
        List<Map<String, Object>> items = new ArrayList<>();
        for (Object o : list(STATE, "information")) {
            Map<String, Object> item = asMap(o);
            if (str(item.get("user_id")).isEmpty()) {
                items.add(item);
            }
        }
        items.sort((a, b) -> str(b.get("posted")).compareTo(str(a.get("posted"))));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> item : items) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("message", item.get("message"));
            row.put("info_id", item.get("info_id"));
            row.put("link_url", item.get("link_url"));
            row.put("thumb_file", item.get("thumb_file"));
            out.add(row);
        }
        return json(out);
    }

    /** Items for this user (or everyone) posted after ?date= ("yyyy-MM-dd HH:mm:ss"; empty = all). */
    private static int unreadCount(Req req) {
        String since = nvl(req.query.get("date")).trim();
        String userId = nvl(req.query.get("user_id"));
        int count = 0;
        for (Object o : list(STATE, "information")) {
            Map<String, Object> item = asMap(o);
            String target = str(item.get("user_id"));
            if (!target.isEmpty() && !target.equals(userId)) {
                continue;
            }
            // Same fixed-width format on both sides, so text order is time order.
            if (since.isEmpty() || str(item.get("posted")).compareTo(since) > 0) {
                count++;
            }
        }
        return count;
    }

    /** The city's forecast, its hourly row laid on the next five 3-hour marks from now. */
    private static Reply weather(Req req) {
        Object w = map(STATE, "weather").get(nvl(req.query.get("citycode")));
        if (w == null) {
            return json(new LinkedHashMap<String, Object>());
        }
        Map<String, Object> reply = copy(asMap(w));
        Object hourly = reply.remove("hourly");
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        int start = (hour / 3 + 1) * 3;
        if (hourly instanceof List) {
            List<?> rows = (List<?>) hourly;
            for (int i = 0; i < 5 && i < rows.size(); i++) {
                Map<String, Object> row = asMap(rows.get(i));
                reply.put("time" + (i + 1), ((start + 3 * i) % 24) + "時");
                reply.put("weather" + (i + 1), row.get("weather"));
                reply.put("temp" + (i + 1), row.get("temp"));
            }
        }
        return json(reply);
    }

    private static Reply couponEvents() {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> e : active(list(STATE, "coupon_events"))) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("event_id", e.get("event_id"));
            row.put("appli_text", e.get("appli_text"));
            out.add(row);
        }
        return json(out);
    }

    /** Rows whose start..end (yyyy-MM-dd) holds today. */
    private static List<Map<String, Object>> active(List<Object> rows) {
        String today = now(DATE);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : rows) {
            Map<String, Object> r = asMap(o);
            String start = str(r.get("start"));
            String end = str(r.get("end"));
            if ((start.isEmpty() || start.compareTo(today) <= 0) && (end.isEmpty() || end.compareTo(today) >= 0)) {
                out.add(r);
            }
        }
        return out;
    }

    private static Reply emergencyEvent() {
        Map<String, Object> e = map(STATE, "emergency");
        boolean on = Boolean.TRUE.equals(e.get("active"));
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("result", on ? 0L : 1L);
        r.put("event_id", on ? str(e.get("event_id")) : "");
        r.put("url", on ? str(e.get("url")) : "");
        r.put("btn_text", on ? str(e.get("btn_text")) : "");
        return json(r);
    }

    // =====================================================================================
    // Posting: messages and contributions
    // =====================================================================================

    private static Reply layout(String layoutsKey, Req req) {
        Object l = map(STATE, layoutsKey).get(nvl(req.query.get("layout_id")));
        if (l == null) {
            return json(result(1, "unknown layout_id"));
        }
        return json(l);
    }

    private static Map<String, Object> program(String listKey, String id) {
        for (Object o : list(STATE, listKey)) {
            Map<String, Object> p = asMap(o);
            if (str(p.get("sys_program_id")).equals(id)) {
                return p;
            }
        }
        return null;
    }

    /** The JSON object sent in the multipart field "CT", or null. */
    private static Map<String, Object> ctData(Req req) {
        Map<String, Object> part = req.parts.get("CT");
        if (part == null) {
            return null;
        }
        Object data = Json.parseOrNull(new String((byte[]) part.get("bytes"), StandardCharsets.UTF_8));
        return data instanceof Map ? asMap(data) : null;
    }

    private static Reply sendMessage(Req req) {
        Map<String, Object> data = ctData(req);
        if (data == null) {
            return json(code("9", "CT (messageData.txt) missing or not JSON"));
        }
        Map<String, Object> user = auth(str(data.get("rnb_id")), str(data.get("rnb_key")));
        if (user == null) {
            return json(code("1", "unknown rnb_id or rnb_key"));
        }
        String programId = str(data.get("programId"));
        Map<String, Object> program = program("message_programs", programId);
        if (program == null) {
            return json(code("2", "unknown programId"));
        }
        String layoutId = str(program.get("message_layout_id"));
        List<String> missing = new ArrayList<>();
        if (layoutId.isEmpty() || "0".equals(layoutId)) {
            // The standard form: these are the fields it insists on.
            requireFields(data, missing, "name", "citycode", "tel", "comment");
        } else {
            Map<String, Object> layout = asMap(map(STATE, "message_layouts").get(layoutId));
            Map<String, String[]> fields = new LinkedHashMap<>();
            fields.put("name", new String[] {"name"});
            fields.put("address", new String[] {"citycode"});
            fields.put("real_name", new String[] {"real_name"});
            fields.put("tel", new String[] {"tel"});
            fields.put("mailaddress", new String[] {"mailaddress"});
            fields.put("comment", new String[] {"comment"});
            requireParts(layout, fields, data, missing);
        }
        if (!missing.isEmpty()) {
            return json(code("3", "required: " + String.join(",", missing)));
        }
        String id = nextId("message");
        Map<String, Object> rec = new LinkedHashMap<>();
        rec.put("message_id", id);
        rec.put("user_id", user.get("id"));
        rec.put("program_id", programId);
        rec.put("layout_id", layoutId);
        rec.put("received", now(DATE_TIME));
        rec.put("data", data);
        list(STATE, "messages").add(rec);
        Map<String, Object> r = code("0", null);
        if ("1".equals(str(data.get("use_pic")))) {
            r.put("detail", id);
        }
        return json(r);
    }

    private static Reply sendContribution(Req req) {
        Map<String, Object> data = ctData(req);
        if (data == null) {
            return json(array(code("9", "CT (contributionData.txt) missing or not JSON")));
        }
        Map<String, Object> user = auth(str(data.get("rnb_id")), str(data.get("rnb_key")));
        if (user == null) {
            return json(array(code("1", "unknown rnb_id or rnb_key")));
        }
        String programId = str(data.get("pg_id"));
        Map<String, Object> program = program("contribution_programs", programId);
        if (program == null) {
            return json(array(code("2", "unknown pg_id")));
        }
        String layoutId = str(program.get("movie_layout_id"));
        List<String> missing = new ArrayList<>();
        if (layoutId.isEmpty() || "0".equals(layoutId)) {
            requireFields(data, missing, "name", "tel", "citycode");
        } else {
            Map<String, Object> layout = asMap(map(STATE, "contribution_layouts").get(layoutId));
            Map<String, String[]> fields = new LinkedHashMap<>();
            fields.put("name", new String[] {"name"});
            fields.put("mailaddress", new String[] {"mailaddress"});
            fields.put("tel", new String[] {"tel"});
            fields.put("address", new String[] {"zip", "citycode2"});
            fields.put("photo_place", new String[] {"citycode"});
            fields.put("shootdate", new String[] {"shootdate"});
            fields.put("comment", new String[] {"comment"});
            fields.put("age", new String[] {"age"});
            fields.put("sex", new String[] {"sex"});
            requireParts(layout, fields, data, missing);
        }
        if (!missing.isEmpty()) {
            return json(array(code("3", "required: " + String.join(",", missing))));
        }
        String id = nextId("contribution");
        Map<String, Object> rec = new LinkedHashMap<>();
        rec.put("record_id", id);
        rec.put("user_id", user.get("id"));
        rec.put("program_id", programId);
        rec.put("layout_id", layoutId);
        rec.put("received", now(DATE_TIME));
        rec.put("data", data);
        list(STATE, "contributions").add(rec);
        Map<String, Object> r = code("0", null);
        r.put("recordId", id);
        return json(array(r));
    }

    private static void requireFields(Map<String, Object> data, List<String> missing, String... keys) {
        for (String k : keys) {
            if (str(data.get(k)).trim().isEmpty() && !missing.contains(k)) {
                missing.add(k);
            }
        }
    }

    /** Checks a custom layout's required parts (fields per part name) and required surveys. */
    private static void requireParts(Map<String, Object> layout, Map<String, String[]> fields,
            Map<String, Object> data, List<String> missing) {
        boolean surveysUsed = false;
        for (Object o : (List<?>) layout.get("parts")) {
            Map<String, Object> part = asMap(o);
            String name = str(part.get("parts_name"));
            boolean use = "1".equals(str(part.get("use_flg")));
            boolean require = "1".equals(str(part.get("require_flg")));
            if ("survey".equals(name)) {
                surveysUsed = use;
            } else if ("photo".equals(name)) {
                if (use && require && !"1".equals(str(data.get("use_pic")))) {
                    missing.add("photo");
                }
            } else if (use && require && fields.containsKey(name)) {
                requireFields(data, missing, fields.get(name));
            }
        }
        if (!surveysUsed) {
            return;
        }
        // Answers: the "survey" array holds one inner array per shown survey.
        List<Map<String, Object>> answers = new ArrayList<>();
        Object sent = data.get("survey");
        if (sent instanceof List) {
            for (Object inner : (List<?>) sent) {
                if (inner instanceof List) {
                    for (Object a : (List<?>) inner) {
                        if (a instanceof Map) {
                            answers.add(asMap(a));
                        }
                    }
                }
            }
        }
        for (Object o : (List<?>) layout.get("survey")) {
            Map<String, Object> s = asMap(o);
            if (!"1".equals(str(s.get("require_flg")))) {
                continue;
            }
            String type = str(s.get("survey_type"));
            if (!"0".equals(type) && !type.isEmpty() && questions(s).isEmpty()) {
                continue; // a choice survey without questions is not shown
            }
            String sid = str(s.get("survey_id"));
            boolean answered = false;
            for (Map<String, Object> a : answers) {
                if (!sid.equals(str(a.get("survey_id")))) {
                    continue;
                }
                if ("0".equals(type) || type.isEmpty()) {
                    answered |= !str(a.get("result_text")).trim().isEmpty();
                } else {
                    answered |= !str(a.get("question_id")).trim().isEmpty();
                }
            }
            if (!answered) {
                missing.add("survey " + sid);
            }
        }
    }

    /** The question list of a survey, given as an array or as text holding one. */
    private static List<?> questions(Map<String, Object> survey) {
        Object q = survey.get("question");
        if (q instanceof String) {
            q = Json.parseOrNull((String) q);
        }
        return q instanceof List ? (List<?>) q : new ArrayList<>();
    }

    /**
     * A picture/movie upload: the part's file name is "<id>.<ext>", the id one handed out by the
     * send call. Replies [{"responseCode": ...}].
     */
    private static Reply upload(String listKey, String idKey, Req req, String... fieldNames) {
        Map<String, Object> part = null;
        String field = null;
        for (String f : fieldNames) {
            if (req.parts.containsKey(f)) {
                part = req.parts.get(f);
                field = f;
                break;
            }
        }
        if (part == null) {
            return json(array(code("9", "no file part")));
        }
        String fileName = str(part.get("filename"));
        int dot = fileName.lastIndexOf('.');
        String id = dot > 0 ? fileName.substring(0, dot) : fileName;
        for (Object o : list(STATE, listKey)) {
            Map<String, Object> rec = asMap(o);
            if (!id.equals(str(rec.get(idKey)))) {
                continue;
            }
            Map<String, Object> data = asMap(rec.get("data"));
            if (!"contributions".equals(listKey) && !"1".equals(str(data.get("use_pic")))) {
                return json(array(code("2", "no picture was announced for " + id)));
            }
            byte[] bytes = (byte[]) part.get("bytes");
            if (bytes.length == 0) {
                return json(array(code("3", "empty file")));
            }
            rec.put("file_field", field);
            rec.put("file_name", fileName);
            rec.put("file_type", part.get("content_type"));
            rec.put("file", bytes);
            return json(array(code("0", null)));
        }
        return json(array(code("1", "unknown id " + id)));
    }

    // =====================================================================================
    // Prizes
    // =====================================================================================

    private static boolean hasSent(String userId, String prizeId) {
        for (Object o : list(STATE, "prize_entries")) {
            Map<String, Object> e = asMap(o);
            if (str(e.get("user_id")).equals(userId) && str(e.get("prize_id")).equals(prizeId)) {
                return true;
            }
        }
        return false;
    }

    private static Reply prizeCheck(Req req) {
        Map<String, Object> prize = prize(nvl(req.query.get("id")));
        if (prize == null) {
            return json(one("status", "0"));
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("status", "1");
        r.put("hook_url", str(prize.get("hook_url")));
        r.put("use_koukoku", str(prize.get("use_koukoku")));
        r.put("koukoku_timing", str(prize.get("koukoku_timing")));
        return json(r);
    }

    private static Reply prizeForm(Req req) {
        String id = nvl(req.query.get("id"));
        Map<String, Object> prize = prize(id);
        if (prize == null) {
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("id", -1L);
            r.put("has_sent", 0L);
            return json(r);
        }
        Map<String, Object> r = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : prize.entrySet()) {
            if (!e.getKey().startsWith("_")) {
                r.put(e.getKey(), e.getValue());
            }
        }
        r.put("has_sent", hasSent(nvl(req.query.get("user_id")), id) ? 1L : 0L);
        return json(r);
    }

    private static Reply sendPrizeEntry(Req req) {
        Map<String, Object> data = ctData(req);
        if (data == null) {
            return json(code("9", "CT (subscriptionData.txt) missing or not JSON"));
        }
        Map<String, Object> user = auth(str(data.get("rnb_id")), str(data.get("rnb_key")));
        if (user == null) {
            return json(code("1", "unknown rnb_id or rnb_key"));
        }
        String prizeId = str(data.get("k_id"));
        Map<String, Object> prize = prize(prizeId);
        if (prize == null) {
            return json(code("2", "unknown k_id"));
        }
        if (hasSent(str(user.get("id")), prizeId)) {
            return json(code("4", "already entered"));
        }
        List<String> missing = new ArrayList<>();
        String[][] flags = {
            {"address", "zip", "citycode", "townname"}, {"name", "name"}, {"furigana", "furigana"},
            {"nickname", "nickname"}, {"age", "age"}, {"sex", "sex"}, {"mailaddress", "mailaddress"},
            {"tel", "tel"}, {"blood", "blood"}, {"keyword", "keyword"}, {"impression", "impression"},
            {"present", "present"}};
        for (String[] f : flags) {
            if (flag(prize, "use_" + f[0]) && flag(prize, "require_" + f[0])) {
                String[] keys = new String[f.length - 1];
                System.arraycopy(f, 1, keys, 0, keys.length);
                requireFields(data, missing, keys);
            }
        }
        if (flag(prize, "use_pic") && flag(prize, "require_pic") && !"1".equals(str(data.get("use_pic")))) {
            missing.add("pic");
        }
        requirePrizeSurveys(prize, data, missing);
        if (!missing.isEmpty()) {
            return json(code("3", "required: " + String.join(",", missing)));
        }
        boolean payment = !"0".equals(str(prize.get("payment_master_id"))) && !str(prize.get("payment_master_id")).isEmpty();
        if (payment) {
            long stock = prize.get("_stock") instanceof Number ? ((Number) prize.get("_stock")).longValue() : 0;
            if (stock <= 0) {
                return json(code("300", "在庫がなくなりました。"));
            }
            prize.put("_stock", stock - 1);
        }
        String id = nextId("prize_entry");
        Map<String, Object> rec = new LinkedHashMap<>();
        rec.put("entry_id", id);
        rec.put("user_id", user.get("id"));
        rec.put("prize_id", prizeId);
        rec.put("received", now(DATE_TIME));
        rec.put("data", data);
        list(STATE, "prize_entries").add(rec);
        Map<String, Object> r = code("0", null);
        if ("1".equals(str(data.get("use_pic")))) {
            r.put("detail", id);
        }
        if (payment) {
            r.put("paypayUrl", "https://pay-link.example/" + id);
        }
        return json(r);
    }

    private static boolean flag(Map<String, Object> prize, String key) {
        String v = str(prize.get(key));
        return !v.isEmpty() && !"0".equals(v);
    }

    /** Required old-style surveys (survey/survey2/survey3) and SurveyList ones (survey2..survey10). */
    private static void requirePrizeSurveys(Map<String, Object> prize, Map<String, Object> data, List<String> missing) {
        String[] suffixes = {"", "2", "3"};
        for (String n : suffixes) {
            if (!flag(prize, "use_survey" + n) || !flag(prize, "require_survey" + n)) {
                continue;
            }
            // Which items are checkboxes (survey_type "0"): a ticked one answers by itself.
            Map<String, String> types = new LinkedHashMap<>();
            Object items = prize.get("survey" + n);
            if (items instanceof List) {
                for (Object o : (List<?>) items) {
                    Map<String, Object> item = asMap(o);
                    types.put(str(item.get("survey_no")), str(item.get("survey_type")));
                }
            }
            boolean answered = false;
            Object sent = data.get("survey" + n);
            if (sent instanceof List) {
                for (Object o : (List<?>) sent) {
                    Map<String, Object> a = asMap(o);
                    String type = types.get(str(a.get("s_id")));
                    answered |= "0".equals(type) || !str(a.get("free_text_input")).trim().isEmpty();
                }
            }
            if (!answered) {
                missing.add("survey" + n);
            }
        }
        for (int i = 2; i <= 10; i++) {
            Object s = prize.get("survey" + i);
            if (s instanceof String) {
                s = Json.parseOrNull((String) s);
            }
            if (!(s instanceof Map)) {
                continue;
            }
            Map<String, Object> survey = asMap(s);
            if (!"1".equals(str(survey.get("use_flg"))) || !"1".equals(str(survey.get("require_flg")))) {
                continue;
            }
            String type = str(survey.get("survey_type"));
            boolean choice = "2".equals(type) || "3".equals(type) || "4".equals(type);
            if (choice && questions(survey).isEmpty()) {
                continue;
            }
            boolean answered = false;
            Object sent = data.get("survey" + i);
            if (sent instanceof List) {
                for (Object o : (List<?>) sent) {
                    Map<String, Object> a = asMap(o);
                    if (choice) {
                        String q = str(a.get("question_id")).trim();
                        answered |= !q.isEmpty() && !"0".equals(q);
                    } else {
                        answered |= !str(a.get("result_text")).trim().isEmpty();
                    }
                }
            }
            if (!answered) {
                missing.add("survey" + i);
            }
        }
    }

    // =====================================================================================
    // Pedometer
    // =====================================================================================

    private static Reply addDailySteps(Req req) {
        Map<String, Object> user = auth(req.form.get("id"), req.form.get("key"));
        if (user == null) {
            return json(code("1", "unknown id or key"));
        }
        Object data = Json.parseOrNull(req.form.get("data"));
        if (!(data instanceof List)) {
            return json(code("2", "data is not a JSON array"));
        }
        Map<String, Object> days = asMap(map(STATE, "daily_steps").computeIfAbsent(str(user.get("id")), k -> new LinkedHashMap<String, Object>()));
        for (Object o : (List<?>) data) {
            Map<String, Object> row = asMap(o);
            String date = str(row.get("date"));
            if (date.isEmpty() || !(row.get("step") instanceof Number)) {
                return json(code("2", "each row needs date and step"));
            }
            days.put(date, ((Number) row.get("step")).longValue());
        }
        return json(code("0", null));
    }

    private static Reply addStepLog(Req req) {
        Map<String, Object> user = auth(req.form.get("id"), req.form.get("key"));
        if (user == null) {
            return json(code("1", "unknown id or key"));
        }
        Object data = Json.parseOrNull(req.form.get("data"));
        if (!(data instanceof List)) {
            return json(code("2", "data is not a JSON array"));
        }
        @SuppressWarnings("unchecked")
        List<Object> rows = (List<Object>) map(STATE, "step_logs").computeIfAbsent(str(user.get("id")), k -> new ArrayList<Object>());
        for (Object o : (List<?>) data) {
            Map<String, Object> row = asMap(o);
            String time = str(row.get("time"));
            if (time.isEmpty() || !(row.get("step") instanceof Number)) {
                return json(code("2", "each row needs time and step"));
            }
            // A resent row replaces the one with the same time.
            rows.removeIf(r -> time.equals(str(asMap(r).get("time"))));
            Map<String, Object> keep = new LinkedHashMap<>();
            keep.put("time", time);
            keep.put("step", ((Number) row.get("step")).longValue());
            rows.add(keep);
        }
        return json(code("0", null));
    }

    // =====================================================================================
    // Images
    // =====================================================================================

    /** Placeholder pictures for the file names the state hands out (info thumbs, prizes, news). */
    private static Reply image(String rel) {
        int slash = rel.indexOf('/');
        if (slash < 0) {
            return notFound();
        }
        String dir = rel.substring(0, slash);
        String name = rel.substring(slash + 1);
        if (name.isEmpty() || name.contains("/")) {
            return notFound();
        }
        boolean known = false;
        if ("info_msg".equals(dir)) {
            for (Object o : list(STATE, "information")) {
                known |= name.equals(str(asMap(o).get("thumb_file")));
            }
        } else if ("prize".equals(dir)) {
            for (Object o : list(STATE, "prizes")) {
                for (int i = 1; i <= 5; i++) {
                    known |= name.equals(str(asMap(o).get("app_img_filename" + i)));
                }
            }
        } else if ("news".equals(dir)) {
            for (Object o : list(STATE, "news")) {
                known |= (BASE + "/api/public_html/uploads/news/" + name).equals(str(asMap(o).get("img_url")));
            }
        }
        if (!known) {
            return notFound();
        }
        // "application/octet-stream": the JDK's URLConnection.getContent() (used for the info
        // thumbnails) gives an InputStream for it, as Android's does; for image/* it would give
        // an AWT ImageProducer instead.
        return new Reply(200, "application/octet-stream", Png.placeholder(name, 64, 48));
    }

    // =====================================================================================
    // Helpers
    // =====================================================================================

    private static Reply json(Object v) {
        return new Reply(200, "application/json; charset=UTF-8", Json.write(v).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply notFound() {
        return new Reply(404, "text/plain; charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
    }

    private static Reply notAllowed() {
        return new Reply(405, "text/plain; charset=UTF-8", "method not allowed".getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, Object> one(String key, Object value) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(key, value instanceof Integer ? Long.valueOf((Integer) value) : value);
        return m;
    }

    private static Map<String, Object> result(long result, String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("result", result);
        if (message != null) {
            m.put("message", message);
        }
        return m;
    }

    private static Map<String, Object> code(String responseCode, String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("responseCode", responseCode);
        if (message != null) {
            m.put("message", message);
        }
        return m;
    }

    private static List<Object> array(Object o) {
        List<Object> l = new ArrayList<>();
        l.add(o);
        return l;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> asMap(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Map<String, Object> m, String key) {
        Object v = m.get(key);
        if (!(v instanceof Map)) {
            v = new LinkedHashMap<String, Object>();
            m.put(key, v);
        }
        return (Map<String, Object>) v;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Map<String, Object> m, String key) {
        Object v = m.get(key);
        if (!(v instanceof List)) {
            v = new ArrayList<Object>();
            m.put(key, v);
        }
        return (List<Object>) v;
    }

    private static Map<String, Object> copy(Map<String, Object> m) {
        return new LinkedHashMap<>(m);
    }

    /** Text of a JSON value as the app would see it (numbers without ".0"). */
    private static String str(Object v) {
        if (v == null) {
            return "";
        }
        if (v instanceof Double && (Double) v == Math.rint((Double) v)) {
            return String.valueOf(((Double) v).longValue());
        }
        return String.valueOf(v);
    }

    private static String nvl(String s) {
        return s == null ? "" : s;
    }

    private static String now(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    private static String param(String header, String name) {
        for (String piece : header.split(";")) {
            piece = piece.trim();
            if (piece.regionMatches(true, 0, name + "=", 0, name.length() + 1)) {
                String v = piece.substring(name.length() + 1).trim();
                if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
                    v = v.substring(1, v.length() - 1);
                }
                return v;
            }
        }
        return null;
    }

    private static void decodeForm(String raw, String charset, Map<String, String> out) throws UnsupportedEncodingException {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, charset), URLDecoder.decode(v, charset));
        }
    }

    /** Splits a multipart/form-data body into its parts. */
    private static void parseMultipart(byte[] body, String boundary, Map<String, Map<String, Object>> out) {
        if (boundary == null) {
            return;
        }
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            pos += delim.length;
            if (pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-') {
                return;
            }
            if (pos + 1 < body.length && body[pos] == '\r' && body[pos + 1] == '\n') {
                pos += 2;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
            if (headerEnd < 0) {
                return;
            }
            String headers = new String(body, pos, headerEnd - pos, StandardCharsets.UTF_8);
            int start = headerEnd + 4;
            int end = indexOf(body, next, start);
            if (end < 0) {
                return;
            }
            Map<String, Object> part = new LinkedHashMap<>();
            for (String line : headers.split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon < 0) {
                    continue;
                }
                String name = line.substring(0, colon).trim();
                String value = line.substring(colon + 1).trim();
                if ("Content-Disposition".equalsIgnoreCase(name)) {
                    part.put("name", param(value, "name"));
                    String fn = param(value, "filename");
                    part.put("filename", fn == null ? "" : fn);
                } else if ("Content-Type".equalsIgnoreCase(name)) {
                    part.put("content_type", value);
                }
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bytes.write(body, start, end - start);
            part.put("bytes", bytes.toByteArray());
            if (part.get("name") != null) {
                out.put((String) part.get("name"), part);
            }
            pos = end + 2;
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
