/*
 * SQLite helper for pedometer data, with a key/value table of longs and a log of step increments
 * keyed by epoch milliseconds. Callers pass calendar fields with months 1–12, and toMillis turns
 * them into local-time bounds. Every range query uses a half-open [from, to) interval, so a day
 * runs from midnight to the next midnight. Daily totals take one query per day, and the raw log is
 * read once for the whole span, in time order.
 */
package mylib;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import mylib.data.DailyStepInfo;
import mylib.data.StepInfo;

/**
 * 歩数計のデータベース。
 * utility : キーと値（LATEST_STEP / LATEST_TIME など）
 * step_log : 記録時刻（ミリ秒）と歩数増加分
 */
public class EnpDb extends SQLiteOpenHelper {

    private static final String DB_NAME = "enp.db";
    /**
     * Raising this number runs onUpgrade, which leaves the tables as they are.
     */
    private static final int DB_VERSION = 1;

    public EnpDb(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE utility (key TEXT PRIMARY KEY, value INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE step_log (_id INTEGER PRIMARY KEY AUTOINCREMENT, time INTEGER NOT NULL, step INTEGER NOT NULL)");
        // The index on time serves the range filters that every query below uses.
        db.execSQL("CREATE INDEX step_log_time ON step_log (time)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * utilityテーブルの値を読む
     * @return 値（無いときは-1）
     */
    public long readUtilityTable(String key) {
        Cursor c = getReadableDatabase().rawQuery("SELECT value FROM utility WHERE key = ?", new String[]{key});
        try {
            // An absent key gives -1, so a missing key cannot be told apart from a stored -1.
            return c.moveToFirst() ? c.getLong(0) : -1;
        } finally {
            c.close();
        }
    }

    /**
     * utilityテーブルに値を書く
     */
    public void writeUtilityTable(String key, long value) {
        // INSERT OR REPLACE on the primary key overwrites the value of a key that already exists.
        getWritableDatabase().execSQL("INSERT OR REPLACE INTO utility (key, value) VALUES (?, ?)", new Object[]{key, value});
    }

    /**
     * 歩数増加分を1件記録する
     */
    public void insertAllStep(long timeMillis, int steps) {
        getWritableDatabase().execSQL("INSERT INTO step_log (time, step) VALUES (?, ?)", new Object[]{timeMillis, steps});
    }

    /**
     * 指定日（月は1〜12）の歩数記録を削除する
     */
    public void deleteSmartStepLog(int year, int month, int day) {
        long from = toMillis(year, month, day, 0, 0, 0);
        // day + 1 can go past the end of the month; Calendar rolls it over, so month 12 day 31
        // becomes day 1 of month 1 of the next year.
        long to = toMillis(year, month, day + 1, 0, 0, 0);
        getWritableDatabase().execSQL("DELETE FROM step_log WHERE time >= ? AND time < ?", new Object[]{from, to});
    }

    /**
     * 期間（月は1〜12、終了は秒まで含む）の歩数合計
     */
    public long sumTotalStepSpan(int y1, int mo1, int d1, int h1, int mi1, int s1,
                                 int y2, int mo2, int d2, int h2, int mi2, int s2) {
        // s2 + 1 makes the end second count under the half-open query; an end of 23:59:59 becomes
        // the next midnight.
        return sumStep(toMillis(y1, mo1, d1, h1, mi1, s1), toMillis(y2, mo2, d2, h2, mi2, s2 + 1));
    }

    /**
     * 指定日（月は1〜12）から days 日分の日ごとの歩数合計。記録の無い日は含めない。
     */
    public ArrayList<DailyStepInfo> selectDailySteps(int year, int month, int day, int days) {
        ArrayList<DailyStepInfo> list = new ArrayList<>();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        for (int i = 0; i < days; i++) {
            long from = toMillis(year, month, day + i, 0, 0, 0);
            long to = toMillis(year, month, day + i + 1, 0, 0, 0);
            // COUNT(*) separates days with no rows, which are skipped, from days whose rows add up
            // to 0, which are still listed.
            Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*), SUM(step) FROM step_log WHERE time >= ? AND time < ?",
                    new String[]{String.valueOf(from), String.valueOf(to)});
            try {
                if (c.moveToFirst() && c.getLong(0) > 0) {
                    // The date label comes from the local start of that day.
                    list.add(new DailyStepInfo(df.format(new Date(from)), c.getLong(1)));
                }
            } finally {
                c.close();
            }
        }
        return list;
    }

    /**
     * 指定日（月は1〜12）から days 日分の歩数記録（時刻順）
     */
    public ArrayList<StepInfo> selectStepLog(int year, int month, int day, int days) {
        ArrayList<StepInfo> list = new ArrayList<>();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long from = toMillis(year, month, day, 0, 0, 0);
        // One query covers all the days, ending at local midnight after the last one.
        long to = toMillis(year, month, day + days, 0, 0, 0);
        Cursor c = getReadableDatabase().rawQuery("SELECT time, step FROM step_log WHERE time >= ? AND time < ? ORDER BY time",
                new String[]{String.valueOf(from), String.valueOf(to)});
        try {
            while (c.moveToNext()) {
                StepInfo info = new StepInfo();
                info.timestamp = c.getLong(0);
                info.stepcount = c.getInt(1);
                // deviceTime is formatted in the device's default time zone.
                info.deviceTime = df.format(new Date(info.timestamp));
                list.add(info);
            }
        } finally {
            c.close();
        }
        return list;
    }

    private long sumStep(long from, long to) {
        Cursor c = getReadableDatabase().rawQuery("SELECT SUM(step) FROM step_log WHERE time >= ? AND time < ?",
                new String[]{String.valueOf(from), String.valueOf(to)});
        try {
            return c.moveToFirst() ? c.getLong(0) : 0;
        } finally {
            c.close();
        }
    }

    // 端末のタイムゾーンでの日時をミリ秒に（月は1〜12、範囲外の日や秒は繰り上がる）
    private static long toMillis(int year, int month, int day, int hour, int minute, int second) {
        Calendar cal = Calendar.getInstance();
        // clear() resets every field, including milliseconds, so the result falls exactly on the
        // given second instead of carrying the current time's milliseconds.
        cal.clear();
        cal.set(year, month - 1, day, hour, minute, second);
        return cal.getTimeInMillis();
    }
}
