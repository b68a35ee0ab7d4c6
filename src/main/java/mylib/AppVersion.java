/*
 * Reads this app's own package info to give its version code and version name, with 0 and "" when
 * the package manager cannot find the package.
 */
package mylib;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * インストールされているアプリのバージョンを取得する。
 */
public class AppVersion {
    private static final String TAG = "AppVersion";

    /**
     * バージョンコードを返す。取得できない場合は0
     */
    public static int getVersionCode(Context c) {
        PackageInfo info = getPackageInfo(c);
        if (info == null) {
            return 0;
        }
        return info.versionCode;
    }

    /**
     * バージョン名を返す。取得できない場合は空文字
     */
    public static String getVersionName(Context c) {
        PackageInfo info = getPackageInfo(c);
        // versionName can be unset, so a null is also turned into the empty string.
        if (info == null || info.versionName == null) {
            return "";
        }
        return info.versionName;
    }

    /**
     * Flags 0 asks for no extra sections. NameNotFoundException is logged and turned into null,
     * which both public getters map to their defaults.
     */
    private static PackageInfo getPackageInfo(Context c) {
        try {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        }
    }
}
