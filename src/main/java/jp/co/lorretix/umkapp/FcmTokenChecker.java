/*
 * Keeps the server's copy of this device's push token and notification settings current.
 * checkToken exits unless a token is already stored and either no send date is recorded or
 * DAYS_OF_SEND_INTERVAL days have passed. It then asks FirebaseMessaging for the current token,
 * stores it if it changed, and hands it to sendTokenData. That method posts the token with the
 * settings in the background and records today as the last send date only on a non-null reply, so
 * a failed send is retried on the next eligible call.
 */
package jp.co.lorretix.umkapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.util.HashMap;

import mylib.DateUtils;
import mylib.HttpManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * FCM(Firebase Cloud Messaging)トークンの取得と更新を行うクラス
 */
public class FcmTokenChecker {
    static final String TAG = "FcmTokenChecker";
    static final boolean DEBUG = false;

    /** プッシュトークンの定期的な更新間隔(日数単位) */
    static final int DAYS_OF_SEND_INTERVAL = 30;

    /**
     * プッシュ通知用のFCMトークンの発行/更新メソッド
     */
    public static void checkToken(final Context context) {
        final SharedPreferences sp = SpAppPref.getPref(context);
        //保持しているFCMトークンを取得
        final String nowStoredToken = sp.getString("PUSH_TOKEN", "");
        //トークンが空なら処理実行しない
        if ("".equals(nowStoredToken)) {
            return;
        }

        //最終FCMトークン送信完了日時を取得
        String lastSendDateString = sp.getString("PUSH_TOKEN_LAST_SEND_DATE", null);

        //もし最終トークン送信日の記録があり、かつその最終送信からまだ更新期間に達していなければ処理はここまで
        if(lastSendDateString != null) {
            //最終送信日からの日数を取得
            long diffTime = DateUtils.getDiffDaysFromPastToNow(lastSendDateString);
            // E.g. a difference of 29 returns here; 30 or more goes on to fetch and resend the
            // token.
            if(diffTime < DAYS_OF_SEND_INTERVAL) {
                return;
            }
        }

        //最新のFCMトークンを取得
        FirebaseMessaging.getInstance().getToken()
        .addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                // A failed token fetch stops here and leaves both the stored token and the last
                // send date unchanged, so a later call tries again.
                if(!task.isSuccessful()) {
                    return;
                }

                //ユーザーの端末に保存済みのトークンと違う場合
                //保存しておく
                final String newToken = task.getResult();
                // The new token is saved before the send, so PUSH_TOKEN holds the latest token
                // even if the post fails; commit writes it synchronously.
                if(!newToken.equals(nowStoredToken)) {
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("PUSH_TOKEN", newToken);
                    editor.commit();
                }

                // Runs whether or not the token changed, so an unchanged token is still resent
                // once the interval has passed.
                sendTokenData(context, newToken);
            }
        });
    }

    /**
     * サーバに端末のtoken情報を送信する。
     */
    private static void sendTokenData(final Context context, final String token) {
        //プリファレンスを取得
        final SharedPreferences sp = SpAppPref.getPref(context);

        // 各プッシュ通知設定状態取得
        Boolean jc01 = sp.getBoolean("push_jc01", false);
        Boolean jc02 = sp.getBoolean("push_jc02", false);
        Boolean jc03 = sp.getBoolean("push_jc03", false);
        Boolean jc04 = sp.getBoolean("push_jc04", false);
        Boolean jc05 = sp.getBoolean("push_jc05", false);
        Boolean jc06 = sp.getBoolean("push_jc06", false);
        Boolean jc07 = sp.getBoolean("push_jc07", false);
        Boolean jc08 = sp.getBoolean("push_jc08", false);
        Boolean jc09 = sp.getBoolean("push_jc09", false);
        Boolean jc10 = sp.getBoolean("push_jc10", false);
        Boolean jc11 = sp.getBoolean("push_jc11", false);
        Boolean jc12 = sp.getBoolean("push_jc12", false);
        Boolean jc13 = sp.getBoolean("push_jc13", false);
        // True when any of the 13 flags is on; e.g. only push_jc05 set gives true, all unset gives
        // false.
        Boolean jc00 = (jc01 || jc02 || jc03 || jc04 || jc05 || jc06 || jc07 || jc08 || jc09 || jc10 || jc11 || jc12 || jc13);

        JSONObject json = new JSONObject();
        try {
            json.put("token", token);
            json.put("status", sp.getString("PUSH_STATUS", "0"));
            // The receive window is always sent as the whole day, from 00:00 to 24:00.
            json.put("rcvstart", "00:00");
            json.put("rcvend", "24:00");
            json.put("citycode", sp.getString("PUSH_CITY_CODE", ""));
            json.put("push_jc01", jc01);
            json.put("push_jc02", jc02);
            json.put("push_jc03", jc03);
            json.put("push_jc04", jc04);
            json.put("push_jc05", jc05);
            json.put("push_jc06", jc06);
            json.put("push_jc07", jc07);
            json.put("push_jc08", jc08);
            json.put("push_jc09", jc09);
            json.put("push_jc10", jc10);
            json.put("push_jc11", jc11);
            json.put("push_jc12", jc12);
            json.put("push_jc13", jc13);
            json.put("push_jc00", jc00);
        } catch (JSONException e) {
            e.printStackTrace();
            // A JSON failure skips the send and leaves the last send date unchanged.
            return;
        }

        final String user_id = sp.getString("USER_ID", "");
        final String user_key = sp.getString("USER_KEY", "");

        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                HashMap<String, String> postDataMap = new HashMap<>();
                postDataMap.put("user_id", user_id);
                postDataMap.put("user_key", user_key);
                // params[0] is the settings JSON string passed to executeOnExecutor below.
                postDataMap.put("data", params[0]);

                HttpManager httpManager = new HttpManager();
                String response_json_string = null;
                try {
                    response_json_string = httpManager.doPost("https://api.example/api/public_html/interface/user/reg_android_token.php", postDataMap, "UTF-8");
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }

                return response_json_string;
            }

            @Override
            protected void onPostExecute(String response_json_string) {
                //ネットワークエラーだった場合
                if (response_json_string == null) {
                    // Null means the post failed; the last send date stays as it was, so the next
                    // checkToken call sends again.
                    return;
                }

                //サーバへのFCMトークン送信が完了したのでFCMトークン最終送信日時を更新する
                FcmTokenChecker.updateTokenLastSendDateNow(context);
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, json.toString());
    }

    /** 最終トークン送信日を今日の日付で更新する */
    public static void updateTokenLastSendDateNow(Context context) {
        // Stores DateUtils' date string for today, which checkToken later reads back through
        // DateUtils.getDiffDaysFromPastToNow, so both must use the same format.
        SharedPreferences.Editor prefEditor = SpAppPref.getPref(context).edit();
        String today = DateUtils.getTodayDateString();
        prefEditor.putString("PUSH_TOKEN_LAST_SEND_DATE", today);
        prefEditor.apply();
    }
}
