/*
 * Checks for null, empty or whitespace-only text by delegating to Commons Lang isBlank.
 */
package mylib;

/**
 * 文字列のユーティリティ。
 */
public class StringUtils {

    /**
     * null、空文字、空白のみの文字列の場合にtrueを返す
     */
    public static boolean isEmptyTrm(String s) {
        return org.apache.commons.lang3.StringUtils.isBlank(s);
    }
}
