package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.Strictness;
import com.google.gson.ToNumberPolicy;

/**
 * Stand-in for the app's backend (test only): reads and writes the JSON of the seed file, the
 * request bodies it receives and the replies it sends, through Gson.
 *
 * Values are Maps, Lists, String, Long, Double, Boolean and null, so that the server state can be
 * read through JDK interfaces from any class loader, Robolectric's sandbox loaders included.
 */
final class Json {

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping()
            .setStrictness(Strictness.STRICT).setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    private Json() {
    }

    /** Parses JSON text; throws IllegalArgumentException on malformed text. */
    static Object parse(String text) {
        try {
            Object v = GSON.fromJson(text, Object.class);
            if (v == null && !"null".equals(text == null ? null : text.trim())) {
                throw new IllegalArgumentException("no JSON text");
            }
            return v;
        } catch (JsonParseException e) {
            throw new IllegalArgumentException("JSON: " + e.getMessage(), e);
        }
    }

    /** Parses, giving null for anything that is not well-formed JSON. */
    static Object parseOrNull(String text) {
        try {
            return parse(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    static String write(Object v) {
        return GSON.toJson(v);
    }
}
