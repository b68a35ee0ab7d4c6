/*
 * Lets JavaScript in a WebView read step-counter state and log analytics events. The sensor flags
 * and the permission check come back as 1 or 0 ints rather than booleans. Today's step count is
 * summed from the step database held by the application model.
 */
package jp.co.lorretix.umkapp;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import androidx.core.app.ActivityCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Calendar;

import mylib.EnpDb;

public class RnbHosuuJavascriptInterface {

    private final Context mContext;

    public RnbHosuuJavascriptInterface(Context c) { mContext = c;
    }

    @JavascriptInterface
    public void webLogEvent(String eventId, String urlStr){
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
        Bundle bundle = new Bundle();
        bundle.putString("url", urlStr);
        mFirebaseAnalytics.logEvent(eventId,bundle);
    }
    // 歩数センサー利用可否
    @JavascriptInterface
    public int getIsPedometerSensorAvailable() {
        final SharedPreferences sp = SpAppPref.getPref(mContext);
        // Defaults to available, so only a stored false reports 0.
        boolean isStepSenserAvailable = sp.getBoolean("sp.stepsensor.available", true);
        return isStepSenserAvailable?1:0;
    }
    // RnBHosuuアプリ歩数計ユーザ登録状態
    @JavascriptInterface
    public int getIsPedometerEnabled() {
        final SharedPreferences sp = SpAppPref.getPref(mContext);
        // Defaults to not enabled until the preference has been set to true.
        boolean isStepSenserUserAvailable = sp.getBoolean("sp.stepsensor.user.available", false);
        return isStepSenserUserAvailable?1:0;
    }
    @JavascriptInterface
    public int getTodayStep() {
        CustomApplication.getInstance().getModel().initDB();
        EnpDb enpDb = CustomApplication.getInstance().getModel().mDb;
        Calendar calendar = Calendar.getInstance();
        // 今日の日付
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so adding 1 gives 1 for January.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // 今日の歩数を取得
        int steps = (int)enpDb.sumTotalStepSpan(year, month, day, 0, 0, 0, year, month, day, 23, 59, 59);
        return steps;
    }
    @JavascriptInterface
    public int checkSensorPermission() {
        // Before Android 10, activity recognition is not a runtime permission, so access is
        // reported as granted.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return 1;
        }
        int sensorPermission = ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACTIVITY_RECOGNITION);
        if (sensorPermission == PackageManager.PERMISSION_GRANTED) {
            // 権限あり
            return 1;
        } else {
            // 権限不足
            return 0;
        }
    }
}
