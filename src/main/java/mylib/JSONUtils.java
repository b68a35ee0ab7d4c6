/*
 * Reads values from a JSONObject, treating a missing key and an explicit JSON null alike as absent
 * and returning a fallback for them.
 */
package mylib;

import org.json.JSONObject;

/**
 * JSONObjectから値を取り出すユーティリティ。
 * キーが無い場合とJSONのnullの場合を同じ「値なし」として扱う。
 */
public class JSONUtils {

    /**
     * 文字列を取得する。値なしの場合は空文字（nullは返さない）
     */
    public static String optString(JSONObject o, String key) {
        return optString(o, key, "");
    }

    /**
     * 文字列を取得する。値なしの場合はfallback（nullも可）
     */
    public static String optString(JSONObject o, String key, String fallback) {
        // JSONObject.optStringはJSONのnullを"null"という文字列で返すため、先に判定する
        if (o.isNull(key)) {
            return fallback;
        }
        return o.optString(key, fallback);
    }

    /**
     * 数値を取得する。値なしや数値でない場合は0
     */
    public static int optInt(JSONObject o, String key) {
        // org.json coerces the value here: a numeric string such as "12" gives 12, and a double
        // such as 3.7 gives 3.
        return o.optInt(key);
    }
}
