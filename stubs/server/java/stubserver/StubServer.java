package stubserver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's backend (test only): the entry point tests use.
 *
 * {@code StubServer.start()} runs an HTTPS server on 127.0.0.1:443 that answers the app's calls
 * to https://api.example/api/... (the JVM resolves the app's host names through
 * -Djdk.net.hosts.file=stubs/server/hosts and trusts the run-time certificate). The accessors let
 * a test read what the app sent and change what the server will answer.
 *
 * Robolectric loads test classes in its own sandbox class loaders, so this class may exist more
 * than once in a JVM. Every method therefore forwards to {@link Backend} as loaded by the system
 * class loader (one server and one state per JVM); all values passed are plain JDK types.
 * Maps and lists given back are copies, except {@link #state()}.
 */
public final class StubServer {

    private StubServer() {
    }

    /** Starts the server (once per JVM; later calls do nothing). Returns "https://api.example". */
    public static String start() {
        return (String) call("start");
    }

    /** Restores the seed state: no users, posts, entries, steps, failures or logged requests. */
    public static void reset() {
        call("reset");
    }

    /**
     * The live state as JSON-like maps and lists (seed keys plus users, push_registrations,
     * messages, contributions, prize_entries, daily_steps, step_logs, requests, failures).
     * Change it only inside {@code synchronized (StubServer.state()) { ... }}.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> state() {
        return (Map<String, Object>) call("state");
    }

    /** Requests received, oldest first, as "GET /api/...?query" / "POST /api/...". */
    @SuppressWarnings("unchecked")
    public static List<String> requests() {
        return (List<String>) call("requests");
    }

    /** Registers a user id as reg_user.php does; returns its key (null if the id is taken). */
    public static String registerUser(String userId) {
        return (String) call("registerUser", userId);
    }

    /** The user's record {id, key, type, app_version, os_version, registered}, or null. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> user(String userId) {
        return (Map<String, Object>) call("user", userId);
    }

    /** Last reg_android_token.php of a user: {user_id, received, data: the token settings}, or null. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> pushRegistration(String userId) {
        return (Map<String, Object>) call("pushRegistration", userId);
    }

    /** Accepted messages: {message_id, user_id, program_id, layout_id, received, data, file_name, file...}. */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> messages() {
        return (List<Map<String, Object>>) call("messages");
    }

    /** Accepted contributions: {record_id, user_id, program_id, layout_id, received, data, file_field, file_name, file...}. */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> contributions() {
        return (List<Map<String, Object>>) call("contributions");
    }

    /** Accepted prize entries: {entry_id, user_id, prize_id, received, data, file_name, file...}. */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> prizeEntries() {
        return (List<Map<String, Object>>) call("prizeEntries");
    }

    /** Daily step totals sent for a user: "yyyy-MM-dd" -> Long. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> dailySteps(String userId) {
        return (Map<String, Object>) call("dailySteps", userId);
    }

    /** Detail step rows sent for a user: {time, step}. */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> stepLog(String userId) {
        return (List<Map<String, Object>>) call("stepLog", userId);
    }

    /**
     * Posts an information message now; unread for everyone, or only for userId when it is not
     * null (then it is not in the telop list). thumbFile: "" or a name served as a placeholder.
     * Returns the info_id.
     */
    public static String addInformation(String message, String linkUrl, String thumbFile, String userId) {
        return (String) call("addInformation", message, linkUrl, thumbFile, userId);
    }

    /** get_event.php then answers result 0 with this event. */
    public static void setEmergencyEvent(String eventId, String url, String btnText) {
        call("setEmergencyEvent", eventId, url, btnText);
    }

    /** get_event.php then answers result 1 (none). */
    public static void clearEmergencyEvent() {
        call("clearEmergencyEvent");
    }

    /** required_version in version_info_android.json (the app is 24). */
    public static void setRequiredVersion(int version) {
        call("setRequiredVersion", version);
    }

    /** is_live in get_youtube_list2.php. */
    public static void setYouTubeLive(boolean live) {
        call("setYouTubeLive", live);
    }

    /** Entries a payment prize still accepts; at 0 send_prize_entry answers "300". */
    public static void setPrizeStock(String prizeId, int stock) {
        call("setPrizeStock", prizeId, stock);
    }

    /** Every call to this path (e.g. "/api/public_html/interface/get_pref_list.php") answers this HTTP status; 0 lifts it. */
    public static void fail(String path, int status) {
        call("fail", path, status);
    }

    public static void clearFailures() {
        call("clearFailures");
    }

    // ---- forwarding ----

    private static Class<?> home() {
        try {
            return Class.forName("stubserver.Backend", true, ClassLoader.getSystemClassLoader());
        } catch (ClassNotFoundException e) {
            // Test classes not on the system class path: this loader's copy is the only one.
            return Backend.class;
        }
    }

    private static Object call(String name, Object... args) {
        for (Method m : home().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    return m.invoke(null, args);
                } catch (InvocationTargetException e) {
                    Throwable t = e.getCause();
                    if (t instanceof RuntimeException) {
                        throw (RuntimeException) t;
                    }
                    if (t instanceof Error) {
                        throw (Error) t;
                    }
                    throw new IllegalStateException(t);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("stand-in backend has no method " + name);
    }
}
