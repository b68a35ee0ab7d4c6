/*
 * Asks the server whether an emergency event is running for the stored USER_ID, and either opens
 * it or passes through. run() does the blocking GET and the preference writes on its calling
 * thread, then posts one callback to the handler. That callback is onOpen with the page URL,
 * onThrough with the result and URL, or onThrough(null, null) after a network or JSON failure.
 * Each event ID is opened only once, because it is saved as the last opened ID before onOpen is
 * posted.
 */
package mylib;

import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.lorretix.umkapp.SpAppPref;
import jp.co.lorretix.umkapp.SpAppURL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 緊急イベントの有無をサーバーに問い合わせ、結果を呼び出し元に返す。
 * run() はワーカースレッドで動かし、onOpen / onThrough はコンストラクタで渡した Handler 経由で呼ぶ。
 */
public abstract class EmergencyEventSwitch implements Runnable {

    private static final String TAG = "EmergencyEvent";

    private final Handler mHandler;
    /**
     * When false, a running event never triggers onOpen, and the result still goes to onThrough.
     */
    private final boolean mOpening;

    public EmergencyEventSwitch(Handler handler) {
        // Opening defaults to true.
        this(handler, true);
    }

    /**
     * @param handler メインスレッドで作った Handler
     * @param opening true のとき未表示の緊急イベントがあれば onOpen で開く
     */
    public EmergencyEventSwitch(Handler handler, boolean opening) {
        mHandler = handler;
        mOpening = opening;
    }

    @Override
    public void run() {
        SharedPreferences pref = sharedPreferences();

        final int result;
        final String eventId;
        final String url;
        final String btnText;
        try {
            // Blocks until the server answers. The ID is appended as it is, and an unset USER_ID
            // sends an empty value.
            String body = new HttpManager().doGet(SpAppURL.EMERGE_EVENT + "?id=" + pref.getString("USER_ID", ""));
            JSONObject json = new JSONObject(body);
            // getInt throws JSONException when "result" is missing or not a number, which takes
            // the failure path below.
            result = json.getInt("result");
            eventId = JSONUtils.optString(json, "event_id");
            url = JSONUtils.optString(json, "url");
            btnText = JSONUtils.optString(json, "btn_text");
        } catch (IOException | JSONException e) {
            Log.e(TAG, "get_event failed", e);
            // 取得失敗時はそのまま進める
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onThrough(null, null);
                }
            });
            return;
        }

        SharedPreferences.Editor editor = pref.edit();
        // 最終確認日時
        editor.putString(SpAppPref.SP_KEY_NEXT_EMERGENCY_EVENT_DATE, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));

        // 緊急イベント中で、まだ開いていないイベントなら開く
        if (result == 0 && mOpening && !eventId.equals(pref.getString(SpAppPref.SP_KEY_LAST_EMERGENCY_EVENT_ID, ""))) {
            editor.putString(SpAppPref.SP_KEY_LAST_EMERGENCY_EVENT_ID, eventId);
            editor.apply();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onOpen(url);
                }
            });
            // Returning here skips setEmergeButton, so the button is not updated when the page is
            // opened.
            return;
        }
        // apply() commits asynchronously, so the preferences may not be on disk yet when the
        // callback runs.
        editor.apply();

        // 緊急ボタンの表示／非表示（空文字なら非表示）
        setEmergeButton(url, btnText);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The int result is autoboxed, so on success onThrough always gets a non-null
                // result.
                onThrough(result, url);
            }
        });
    }

    /**
     * 緊急イベントのページを開く
     */
    protected abstract void onOpen(String url);

    /**
     * 開かずに先へ進む（取得失敗時は result, url とも null）
     */
    protected abstract void onThrough(Integer result, String url);

    /**
     * 緊急ボタンの設定。ワーカースレッドから呼ばれる。
     */
    protected void setEmergeButton(String url, String btnText) {
    }

    /**
     * Called at the start of run(), on the worker thread.
     */
    protected abstract SharedPreferences sharedPreferences();
}
