/*
 * Lets the user choose whether to receive push notifications, pick a city and tick thirteen
 * category flags, and restores all of them from the app's shared preferences when the screen
 * opens. onCreate builds the status spinner, city spinner, back-key dialog and checkboxes, each
 * reading its starting state from the same preference keys that update_setting later writes. On
 * OK, update_setting commits every value first. When a push token is stored, a background task
 * then re-reads those committed values, posts them as JSON and shows either a save dialog or an
 * error dialog that finishes the activity.
 */
package jp.co.lorretix.umkapp;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import mylib.HttpManager;
import mylib.SaveSettingDialog;
import mylib.StringUtils;
import mylib.ViewUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * View fields are assigned by the init helpers that onCreate calls, so they are null until
 * onCreate has run.
 */
public class SettingNotificationActivity extends BaseActivity {

    /**
     * Log tag used when the background post throws an IOException.
     */
    static final String TAG = "SettingNotification";
    static final boolean DEBUG = false;

    /**
     * Both spinners hold KeyValuePair items, which update_setting casts back to read the selected
     * key.
     */
    private Spinner mSpinner_status;
    private Spinner mSpinner_push_city;

    /**
     * Each of the thirteen boxes is paired by number with a preference key push_jcNN and a JSON
     * field of the same name.
     */
    private CheckBox mCheckBox_push_jc01;
    private CheckBox mCheckBox_push_jc02;
    private CheckBox mCheckBox_push_jc03;
    private CheckBox mCheckBox_push_jc04;
    private CheckBox mCheckBox_push_jc05;
    private CheckBox mCheckBox_push_jc06;
    private CheckBox mCheckBox_push_jc07;
    private CheckBox mCheckBox_push_jc08;
    private CheckBox mCheckBox_push_jc09;
    private CheckBox mCheckBox_push_jc10;
    private CheckBox mCheckBox_push_jc11;
    private CheckBox mCheckBox_push_jc12;
    private CheckBox mCheckBox_push_jc13;

    /**
     * The array index becomes the spinner key, so the stored PUSH_STATUS is "0" for the first
     * label and "1" for the second.
     */
    private final String[] PUSH_STATUS = {"受信しない", "受信する"};

    /**
     * Filled with KeyValuePair(code, name) entries built from mPushCityList.
     */
    PairAdapter mPushCityAdapter;
    /**
     * Replaced in initSpinner_city by the application model's list, where each entry's [0] is the
     * city code and [1] the display name; it may be null.
     */
    private ArrayList<String[]> mPushCityList = new ArrayList<String[]>();

    // ホームに戻る
    AlertDialog.Builder mDispHomeDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain every id that is looked up below, or the casts and listener
        // calls fail.
        setContentView(R.layout.activity_setteing_notification);
        // OKボタン
        findViewById(R.id.setting_ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);
                // This listener is registered before the views it reads are set up, which works
                // because clicks are dispatched on the main thread only after onCreate returns.
                update_setting();
            }
        });

        // 通知受信設定Spinner初期化
        initSpinner_status();

        // push用都市Spinner初期化
        initSpinner_city();

        // ホーム画面に戻る確認ダイログの登録
        createHomeAlertDialog();

        // Must run before the all box is used, because its listener writes to the fields set here;
        // the all box itself is not stored in preferences and starts in its layout state.
        initCheckBox_push_jc();
        final CheckBox checkBox_push_jc_all = (CheckBox) findViewById(R.id.setting_push_jc_all);
        checkBox_push_jc_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The all box's new state is copied onto all thirteen boxes, so unchecking it also
                // clears boxes that were ticked one by one.
                if (checkBox_push_jc_all.isChecked()) {
                    mCheckBox_push_jc01.setChecked(true);
                    mCheckBox_push_jc02.setChecked(true);
                    mCheckBox_push_jc03.setChecked(true);
                    mCheckBox_push_jc04.setChecked(true);
                    mCheckBox_push_jc05.setChecked(true);
                    mCheckBox_push_jc06.setChecked(true);
                    mCheckBox_push_jc07.setChecked(true);
                    mCheckBox_push_jc08.setChecked(true);
                    mCheckBox_push_jc09.setChecked(true);
                    mCheckBox_push_jc10.setChecked(true);
                    mCheckBox_push_jc11.setChecked(true);
                    mCheckBox_push_jc12.setChecked(true);
                    mCheckBox_push_jc13.setChecked(true);
                } else {
                    mCheckBox_push_jc01.setChecked(false);
                    mCheckBox_push_jc02.setChecked(false);
                    mCheckBox_push_jc03.setChecked(false);
                    mCheckBox_push_jc04.setChecked(false);
                    mCheckBox_push_jc05.setChecked(false);
                    mCheckBox_push_jc06.setChecked(false);
                    mCheckBox_push_jc07.setChecked(false);
                    mCheckBox_push_jc08.setChecked(false);
                    mCheckBox_push_jc09.setChecked(false);
                    mCheckBox_push_jc10.setChecked(false);
                    mCheckBox_push_jc11.setChecked(false);
                    mCheckBox_push_jc12.setChecked(false);
                    mCheckBox_push_jc13.setChecked(false);
                }
            }
        });

    }

    /**
     * 通知受信設定Spinner初期化
     */
    private void initSpinner_status() {
        // Keys are the indices as strings, "0" and "1", which is what update_setting stores and
        // what initSpinner_status parses back.
        PairAdapter status_adapter = new PairAdapter(this, android.R.layout.simple_spinner_item);
        for (int i=0; i<PUSH_STATUS.length; ++i) {
            status_adapter.add(new KeyValuePair(String.valueOf(i), PUSH_STATUS[i]));
        }
        status_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner_status = (Spinner) findViewById(R.id.setting_push_status_sp);
        mSpinner_status.setAdapter(status_adapter);
        mSpinner_status.setSelection(0); // デフォルトは受信しない
        // 項目選択時のListenerを登録
        mSpinner_status.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // 保存済みの設定値をスピナーに反映
        SharedPreferences pref =  SpAppPref.getPref(this);
        // The empty default means nothing has been saved yet, and the spinner then stays at index
        // 0.
        String push_status = pref.getString("PUSH_STATUS", "");
        if (!StringUtils.isEmptyTrm(push_status)) {
            // The stored value is a key written by update_setting, so it parses straight to a
            // position; for example "1" selects the second label.
            mSpinner_status.setSelection(Integer.parseInt(push_status));
        }
    }

    /**
     * 都市Spinner初期化
     */
    private void initSpinner_city() {
        mPushCityAdapter = new PairAdapter(this, android.R.layout.simple_spinner_item);
        SharedPreferences pref =  SpAppPref.getPref(this);
        // With nothing stored this is "", which matches only a list entry whose code is also
        // empty; otherwise index 0 stays selected.
        String pushcity_code = pref.getString("PUSH_CITY_CODE", "");
        mPushCityList = ((CustomApplication)getApplicationContext()).getModel().getCityList();
        int selected_idx = 0;
        // A null list leaves the adapter empty, so the spinner has no selected item when saving.
        if (mPushCityList!= null) {
            for (int i = 0; i < mPushCityList.size(); ++i) {
                String[] pushcity = mPushCityList.get(i);
                mPushCityAdapter.add(new KeyValuePair(pushcity[0], pushcity[1]));
                // If two entries share a code, the later index wins, because the loop keeps
                // overwriting selected_idx.
                if(pushcity[0].equals(pushcity_code)) {
                    selected_idx = i;
                }
            }
        }
        mPushCityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner_push_city = (Spinner) findViewById(R.id.setting_push_city_sp);
        mSpinner_push_city.setAdapter(mPushCityAdapter);
        // 項目選択時のListenerを登録
        mSpinner_push_city.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        mSpinner_push_city.setAdapter(mPushCityAdapter);
        // Selection is set only after the adapter is attached, so selected_idx refers to the
        // entries loaded above.
        mSpinner_push_city.setSelection(selected_idx);
        // Runs after the adapter is filled, because the drop-down width is computed from the
        // spinner that now holds all the cities.
        mSpinner_push_city.setDropDownWidth(ViewUtils.measureContentWidthPerfectly(mSpinner_push_city));
    }

    /**
     * Finds the thirteen category boxes and restores each one from its push_jcNN preference.
     */
    private void initCheckBox_push_jc() {
        mCheckBox_push_jc01 = (CheckBox) findViewById(R.id.setting_push_jc01);
        mCheckBox_push_jc02 = (CheckBox) findViewById(R.id.setting_push_jc02);
        mCheckBox_push_jc03 = (CheckBox) findViewById(R.id.setting_push_jc03);
        mCheckBox_push_jc04 = (CheckBox) findViewById(R.id.setting_push_jc04);
        mCheckBox_push_jc05 = (CheckBox) findViewById(R.id.setting_push_jc05);
        mCheckBox_push_jc06 = (CheckBox) findViewById(R.id.setting_push_jc06);
        mCheckBox_push_jc07 = (CheckBox) findViewById(R.id.setting_push_jc07);
        mCheckBox_push_jc08 = (CheckBox) findViewById(R.id.setting_push_jc08);
        mCheckBox_push_jc09 = (CheckBox) findViewById(R.id.setting_push_jc09);
        mCheckBox_push_jc10 = (CheckBox) findViewById(R.id.setting_push_jc10);
        mCheckBox_push_jc11 = (CheckBox) findViewById(R.id.setting_push_jc11);
        mCheckBox_push_jc12 = (CheckBox) findViewById(R.id.setting_push_jc12);
        mCheckBox_push_jc13 = (CheckBox) findViewById(R.id.setting_push_jc13);

        SharedPreferences pref = SpAppPref.getPref(this);
        // Missing keys read as false, so on first use every box starts unchecked.
        boolean push_jc01 = pref.getBoolean("push_jc01", false);
        boolean push_jc02 = pref.getBoolean("push_jc02", false);
        boolean push_jc03 = pref.getBoolean("push_jc03", false);
        boolean push_jc04 = pref.getBoolean("push_jc04", false);
        boolean push_jc05 = pref.getBoolean("push_jc05", false);
        boolean push_jc06 = pref.getBoolean("push_jc06", false);
        boolean push_jc07 = pref.getBoolean("push_jc07", false);
        boolean push_jc08 = pref.getBoolean("push_jc08", false);
        boolean push_jc09 = pref.getBoolean("push_jc09", false);
        boolean push_jc10 = pref.getBoolean("push_jc10", false);
        boolean push_jc11 = pref.getBoolean("push_jc11", false);
        boolean push_jc12 = pref.getBoolean("push_jc12", false);
        boolean push_jc13 = pref.getBoolean("push_jc13", false);

        mCheckBox_push_jc01.setChecked(push_jc01);
        mCheckBox_push_jc02.setChecked(push_jc02);
        mCheckBox_push_jc03.setChecked(push_jc03);
        mCheckBox_push_jc04.setChecked(push_jc04);
        mCheckBox_push_jc05.setChecked(push_jc05);
        mCheckBox_push_jc06.setChecked(push_jc06);
        mCheckBox_push_jc07.setChecked(push_jc07);
        mCheckBox_push_jc08.setChecked(push_jc08);
        mCheckBox_push_jc09.setChecked(push_jc09);
        mCheckBox_push_jc10.setChecked(push_jc10);
        mCheckBox_push_jc11.setChecked(push_jc11);
        mCheckBox_push_jc12.setChecked(push_jc12);
        mCheckBox_push_jc13.setChecked(push_jc13);
    }

    /**
     * Collects every setting into one editor and a single commit, then either posts them to the
     * server or, when no token is stored, only shows the save dialog.
     */
    private void update_setting() {
        String pref_key_status = "PUSH_STATUS";
        String pref_key_start = "PUSH_START_TIME";
        String pref_key_end = "PUSH_END_TIME";
        String pref_key_citycode = "PUSH_CITY_CODE";
        String pref_key_weatherpoint = "WEATHER_POINT";

        SharedPreferences pref = SpAppPref.getPref(this);
        SharedPreferences.Editor editor = pref.edit();
        // Stores the key of the selected status item, that is "0" or "1".
        editor.putString(pref_key_status, ((KeyValuePair) mSpinner_status.getSelectedItem()).getKey());
        // The reception window is always the whole day; the background task sends the same
        // literals as rcvstart and rcvend.
        editor.putString(pref_key_start, "00:00");
        editor.putString(pref_key_end, "24:00");


        KeyValuePair kv = (KeyValuePair) mSpinner_push_city.getSelectedItem();
        // With an empty key, both the city code and the weather point are cleared. Otherwise both
        // receive the same code. Without a city list nothing is selected, and both stay as stored.
        if (kv != null) {
            if(StringUtils.isEmptyTrm(kv.getKey())) {
                editor.putString(pref_key_citycode, "");
                editor.putString(pref_key_weatherpoint, "");
            } else {
                editor.putString(pref_key_citycode, kv.getKey());
                editor.putString(pref_key_weatherpoint, kv.getKey());
            }
        }

        editor.putBoolean("push_jc01", mCheckBox_push_jc01.isChecked());
        editor.putBoolean("push_jc02", mCheckBox_push_jc02.isChecked());
        editor.putBoolean("push_jc03", mCheckBox_push_jc03.isChecked());
        editor.putBoolean("push_jc04", mCheckBox_push_jc04.isChecked());
        editor.putBoolean("push_jc05", mCheckBox_push_jc05.isChecked());
        editor.putBoolean("push_jc06", mCheckBox_push_jc06.isChecked());
        editor.putBoolean("push_jc07", mCheckBox_push_jc07.isChecked());
        editor.putBoolean("push_jc08", mCheckBox_push_jc08.isChecked());
        editor.putBoolean("push_jc09", mCheckBox_push_jc09.isChecked());
        editor.putBoolean("push_jc10", mCheckBox_push_jc10.isChecked());
        editor.putBoolean("push_jc11", mCheckBox_push_jc11.isChecked());
        editor.putBoolean("push_jc12", mCheckBox_push_jc12.isChecked());
        editor.putBoolean("push_jc13", mCheckBox_push_jc13.isChecked());

        // Called before the commit and before any post starts, whether or not a token is stored.
        FcmTokenChecker.updateTokenLastSendDateNow(this);

        // Removed in the same commit that writes the new city code and weather point.
        editor.remove("GetWeatherDate");
        // commit writes synchronously, so the background task that re-reads these keys sees the
        // new values rather than the old ones.
        editor.commit();

        // An empty token skips the server call, and only the local save dialog is shown.
        final String token = pref.getString("PUSH_TOKEN", "");
        if (!token.equals("")) {
            // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of
            // waiting in the default serial queue.
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    SharedPreferences pref = SpAppPref.getPref(SettingNotificationActivity.this);
                    HashMap<String, String> param = new HashMap<String, String>();
                    // The user id and key travel as separate form fields next to the JSON data
                    // field.
                    param.put("user_id", pref.getString("USER_ID", ""));
                    param.put("user_key", pref.getString("USER_KEY", ""));

                    JSONObject json = new JSONObject();
                    try {
                        json.put("token", token);
                        // The "0" default applies only if the key is missing, but the commit above
                        // has just written it.
                        json.put("status", pref.getString("PUSH_STATUS", "0"));
                        json.put("rcvstart", "00:00");
                        json.put("rcvend", "24:00");
                        json.put("citycode", pref.getString("PUSH_CITY_CODE",""));
                        Boolean push_jc01 = pref.getBoolean("push_jc01", false);
                        Boolean push_jc02 = pref.getBoolean("push_jc02", false);
                        Boolean push_jc03 = pref.getBoolean("push_jc03", false);
                        Boolean push_jc04 = pref.getBoolean("push_jc04", false);
                        Boolean push_jc05 = pref.getBoolean("push_jc05", false);
                        Boolean push_jc06 = pref.getBoolean("push_jc06", false);
                        Boolean push_jc07 = pref.getBoolean("push_jc07", false);
                        Boolean push_jc08 = pref.getBoolean("push_jc08", false);
                        Boolean push_jc09 = pref.getBoolean("push_jc09", false);
                        Boolean push_jc10 = pref.getBoolean("push_jc10", false);
                        Boolean push_jc11 = pref.getBoolean("push_jc11", false);
                        Boolean push_jc12 = pref.getBoolean("push_jc12", false);
                        Boolean push_jc13 = pref.getBoolean("push_jc13", false);
                        json.put("push_jc01", push_jc01);
                        json.put("push_jc02", push_jc02);
                        json.put("push_jc03", push_jc03);
                        json.put("push_jc04", push_jc04);
                        json.put("push_jc05", push_jc05);
                        json.put("push_jc06", push_jc06);
                        json.put("push_jc07", push_jc07);
                        json.put("push_jc08", push_jc08);
                        json.put("push_jc09", push_jc09);
                        json.put("push_jc10", push_jc10);
                        json.put("push_jc11", push_jc11);
                        json.put("push_jc12", push_jc12);
                        json.put("push_jc13", push_jc13);
                        // いずれかの項目が選択されていればtrue
                        boolean push_jc00 = push_jc01 || push_jc02 || push_jc03 ||
                                push_jc04 || push_jc05 || push_jc06 || push_jc07 ||
                                push_jc08 || push_jc09 || push_jc10 || push_jc11 ||
                                push_jc12 || push_jc13;
                        // Set to the OR of the thirteen flags; for example, only push_jc05 true
                        // gives true, and all false gives false.
                        json.put("push_jc00", push_jc00);
                    } catch (JSONException e) {
                        // The catch only prints the trace, and the request still goes out with
                        // whatever fields were added before the failure.
                        e.printStackTrace();
                    }

                    // The whole settings object is sent as one JSON string in the data parameter.
                    param.put("data", json.toString());

                    String ret = null;
                    HttpManager http = new HttpManager();
                    try {
                        // Blocks this background thread until the response body arrives, with the
                        // form parameters encoded as UTF-8.
                        ret = http.doPost("https://api.example/api/public_html/interface/user/reg_android_token.php", param, "UTF-8");
                    } catch (IOException e) {
                        // On failure, ret stays null, so onPostExecute shows the server error dialog.
                        Log.e(TAG, e.getMessage(), e);
                    }
                    return ret;
                }

                @Override
                protected void onPostExecute(String result) {
                    // A null result shows the server error dialog instead. Any non-null response
                    // body, whatever it contains, counts as saved.
                    if (result == null) {
                        createServerErrorDialog().show();
                        return;
                    }
                    // The dialog is built from the activity, because onPostExecute runs back on
                    // the main thread.
                    new SaveSettingDialog(SettingNotificationActivity.this).show();
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else {
            // The same save dialog appears here without any network call, since the settings were
            // already committed.
            new SaveSettingDialog(this).show();
        }
    }

    /**
     * ホーム画面に戻るかの確認ダイログ
     */
    private void createHomeAlertDialog() {
        // The builder is kept and shown on every back press; Builder.show() creates a new dialog
        // each time.
        mDispHomeDialog = new AlertDialog.Builder(this);

        mDispHomeDialog.setTitle(R.string.title_warning);
        mDispHomeDialog.setMessage(R.string.backhome_alert_msg_settings);

        mDispHomeDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Finishing here discards unsaved changes, because only the OK button path through
                // update_setting writes preferences.
                finish();
            }
        });

        mDispHomeDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 何もしない
            }
        });

        mDispHomeDialog.create();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 戻るキーは確認ダイアログを出す
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true consumes the back key, so the screen closes through this dialog's OK
            // button instead of immediately.
            mDispHomeDialog.show();
            return true;
        }
        // Other keys get the default handling.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * サーバ系エラーダイアログの生成
     */
    private AlertDialog createServerErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingNotificationActivity.this);
        // Not cancelable, so the dialog closes only through OK, which finishes the activity.
        builder.setCancelable(false);
        builder.setMessage(R.string.msg_network_ng_3);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The settings were already committed locally before the post, so they remain
                // saved even though the server call returned nothing.
                finish();
            }
        });
        return builder.create();
    }

}
