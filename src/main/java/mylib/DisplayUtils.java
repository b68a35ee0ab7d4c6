/*
 * Fills a DisplayMetrics from the activity window's default display, which gives its size in
 * pixels and its density.
 */
package mylib;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * 画面のユーティリティ。
 */
public class DisplayUtils {

    /**
     * 画面サイズ・密度を取得する
     */
    public static DisplayMetrics getDisplayMetrics(Activity a) {
        DisplayMetrics metrics = new DisplayMetrics();
        a.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }
}
