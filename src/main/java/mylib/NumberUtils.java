/*
 * Parses a decimal int through Commons Lang, returning the fallback for null, empty, non-numeric
 * or out-of-range text.
 */
package mylib;

/**
 * 数値のユーティリティ。
 */
public class NumberUtils {

    /**
     * 文字列を数値に変換する。nullや数値でない文字列の場合はfallbackを返す
     */
    public static int parseIntSafely(String s, int fallback) {
        return org.apache.commons.lang3.math.NumberUtils.toInt(s, fallback);
    }
}
