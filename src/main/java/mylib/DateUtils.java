/*
 * Converts between Date and strings with SimpleDateFormat under Locale.US, and counts whole days
 * from a yyyy-MM-dd date to today. A new formatter is made for each call instead of sharing one.
 */
package mylib;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日付のユーティリティ。
 */
public class DateUtils {
    /** getTodayDateStringが返し、getDiffDaysFromPastToNowが読む形式 */
    private static final String DAY_FORMAT = "yyyy-MM-dd";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds.
     */
    private static final long MILLIS_OF_DAY = 24L * 60 * 60 * 1000;

    /**
     * 文字列を日付に変換する。変換できない場合はnullを返す
     */
    public static Date stringToDate(String s, String pattern) {
        if (s == null) {
            return null;
        }
        try {
            // Locale.US keeps digits and month names the same whatever the device language; text
            // that will not parse gives null after the stack trace is printed.
            return new SimpleDateFormat(pattern, Locale.US).parse(s);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 日付を文字列に変換する。日付がnullの場合はnullを返す
     */
    public static String dateToString(Date d, String pattern) {
        if (d == null) {
            return null;
        }
        return new SimpleDateFormat(pattern, Locale.US).format(d);
    }

    /**
     * 指定日（yyyy-MM-dd）から今日までの日数を返す。
     * 読めない日付は十分に古い日付として扱う
     */
    public static long getDiffDaysFromPastToNow(String date) {
        Date past = stringToDate(date, DAY_FORMAT);
        if (past == null) {
            // Long.MAX_VALUE makes an unreadable or null date pass any "at least N days ago"
            // check.
            return Long.MAX_VALUE;
        }
        // Today is truncated to local midnight, and the parsed date is already at local midnight.
        // A date three days back gives 3; if a DST shift makes the gap 71 or 73 hours, that is
        // about 2.96 or 3.04 days, which still rounds to 3. A future date gives a negative count.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        // 夏時間で1日が23/25時間になっても日数がずれないよう丸める
        return Math.round((today.getTimeInMillis() - past.getTime()) / (double) MILLIS_OF_DAY);
    }

    /**
     * 今日の日付をyyyy-MM-dd形式で返す
     */
    public static String getTodayDateString() {
        // Uses the current time in the device's default time zone.
        return dateToString(new Date(), DAY_FORMAT);
    }
}
