/*
 * An AsyncTask that uploads, at most once a day, the daily step totals and the raw step log for
 * the seven days ending yesterday. It skips the upload when the saved send date equals today, or
 * when no day in that window has records. It posts the daily totals first, and only when that
 * response's responseCode is "0" does it post the detail log with the same id and key. After that
 * it records today as the send date, whatever the second response says. Network and JSON errors
 * are only logged and leave the send date unchanged, so a later run tries again.
 */
package mylib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import jp.co.lorretix.umkapp.CustomApplication;
import jp.co.lorretix.umkapp.SpAppPref;
import jp.co.lorretix.umkapp.SpAppURL;
import jp.co.lorretix.umkapp.service.StepSensorService;

import mylib.data.DailyStepInfo;
import mylib.data.StepInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 前日までの日ごとの歩数（7日分まで）と歩数記録を1日1回サーバーへ送る。
 */
public class HttpTaskSendDailyStep extends AsyncTask<Void, Void, Void> {
    private final static String TAG = "SendDailyStep";
    // さかのぼる日数
    private final static int SEND_DAYS = 7;

    /**
     * Context used to read and write the preferences.
     */
    private final Context mAppContext;

    /**
     * @param appContext アプリケーションのContext
     * @param activity 呼び出し元（結果は返さないため保持しない）
     */
    public HttpTaskSendDailyStep(Context appContext, Activity activity) {
        this.mAppContext = appContext;
    }

    @Override
    protected Void doInBackground(Void... params) {
        SharedPreferences pref = SpAppPref.getPref(mAppContext);
        String today = StepSensorService.getNowDate();
        // 今日は送信済み
        if (today.equals(pref.getString(SpAppPref.SP_SPORTS_DAILY_STEP_SEND_DATE, ""))) {
            return null;
        }

        CustomApplication.getInstance().getModel().initDB();
        EnpDb enpDb = CustomApplication.getInstance().getModel().mDb;

        // 7日前から昨日まで
        Calendar calendar = Calendar.getInstance();
        // Run on day 10 of a month, this starts at day 3 and covers days 3 through 9; today is
        // left out. MONTH gets +1 because Calendar months start at 0 and EnpDb expects 1–12.
        calendar.add(Calendar.DATE, -SEND_DAYS);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        ArrayList<DailyStepInfo> dailySteps = enpDb.selectDailySteps(year, month, day, SEND_DAYS);
        // Returning here does not save the send date, so the check runs again on the next
        // execution.
        if (dailySteps.isEmpty()) {
            return null;
        }
        ArrayList<StepInfo> stepLog = enpDb.selectStepLog(year, month, day, SEND_DAYS);

        try {
            JSONArray daily = new JSONArray();
            for (DailyStepInfo info : dailySteps) {
                JSONObject entry = new JSONObject();
                entry.put("date", info.date);
                entry.put("step", info.count);
                daily.put(entry);
            }
            JSONArray detail = new JSONArray();
            for (StepInfo info : stepLog) {
                JSONObject entry = new JSONObject();
                entry.put("time", info.deviceTime);
                entry.put("step", info.stepcount);
                detail.put(entry);
            }

            HashMap<String, String> postData = new HashMap<>();
            // Each value is empty when its preference is unset.
            postData.put("id", pref.getString("USER_ID", ""));
            postData.put("key", pref.getString("USER_KEY", ""));

            // 日ごとの歩数
            postData.put("data", daily.toString());
            String response = new HttpManager().doPost(SpAppURL.URL_SEND_STEP_COUNT, postData, "UTF-8");
            // "0".equals accepts a null code. A body that is not JSON throws JSONException into
            // the catch. Returning here skips saving the date, so both posts are retried later.
            if (!"0".equals(JSONUtils.optString(new JSONObject(response), "responseCode"))) {
                Log.w(TAG, "add_daily_step: " + response);
                return null;
            }

            // 歩数記録の詳細
            postData.put("data", detail.toString());
            response = new HttpManager().doPost(SpAppURL.URL_SEND_DETAIL_STEP_COUNT, postData, "UTF-8");
            if (!"0".equals(JSONUtils.optString(new JSONObject(response), "responseCode"))) {
                // A failed detail upload is only logged, and the send date is still saved below.
                Log.w(TAG, "detail_step_log: " + response);
            }

            // 送信日を保存
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(SpAppPref.SP_SPORTS_DAILY_STEP_SEND_DATE, today);
            editor.apply();
        } catch (IOException | JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return null;
    }
}
