/*
 * Runs the first-time setup form. The form needs a prefecture list and a city list before any
 * field is wired, so it either reuses the copy held in the application's AppModel or fetches both
 * over HTTP in a chain (prefectures, then cities), and only then binds the edit texts, spinners
 * and the back-key dialog. The OK handler checks a non-blank mail address, then update_setting
 * writes every field and the thirteen push_jc flags to SpAppPref's SharedPreferences in one commit
 * and marks HAS_FIRST_SETTING. If a PUSH_TOKEN is stored, the committed values are re-read and
 * posted to a registration endpoint, and MainActivity opens only after a reply that parses as a
 * JSON object. With no token, MainActivity opens at once. On both routes the isYouTubeLive extra
 * received at launch is passed on.
 */
package jp.co.lorretix.umkapp;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import mylib.AppVersion;
import mylib.HttpManager;
import mylib.JSONUtils;
import mylib.StringUtils;
import mylib.ViewUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen state fills in late: views other than the push checkboxes are looked up only once both
 * lists are available, so fields such as mMailText, mSpinner_pref and mDispHomeDialog stay null
 * until then, and several handlers below check for that.
 */
public class SettingFirstActivity extends BaseActivity {

    // ==================================================================================
    // ===== 定数
    // ==================================================================================
    static final String TAG = "SettingFirst";
    /**
     * When true, the token registration path and the raw server reply are logged under TAG; as
     * false, those branches are skipped.
     */
    static final boolean DEBUG = false;

    // 性別リスト
    private final String[] GENDER_LIST = {
            "男性",
            "女性"
    };

    // ==================================================================================
    // ===== 変数宣言
    // ==================================================================================
    private ArrayList<String[]> mPrefList = new ArrayList<>();
    /**
     * City rows as {citycode, cityname}. Both spinner initializers refresh it from AppModel, and
     * it may be null when the model holds no city list, which both of their loops tolerate.
     */
    private ArrayList<String[]> mCommonCityList = new ArrayList<>();

    /**
     * initEditText assigns this field and the other eight EditText fields below together;
     * mSpinner_pref is assigned separately, by initSpinner_area.
     */
    private EditText mZipcodeText;
    private Spinner mSpinner_pref;
    private EditText mCityText;
    private EditText mTownText;
    private EditText mRoomText;

    private EditText mUserNameText;
    private EditText mFuriganaText;
    private EditText mContributionNameText;
    private EditText mMailText;
    private EditText mTelText;

    /**
     * Address city spinner, shown only while the prefecture spinner sits at SpAppPref.PREF_POS;
     * its row 0 is a placeholder with an empty key.
     */
    private Spinner mSpinner_city;
    /**
     * Thirteen push category flags, saved as push_jc01 to push_jc13 and sent with the token.
     * Unlike the form fields, they are looked up in onCreate on every path, so they exist even
     * before the lists load.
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
     * Push city spinner, filled from the same city list but with no placeholder row, so its first
     * city is selected by default.
     */
    private Spinner mSpinner_push_city;
    /**
     * Its rows are a blank entry, then one entry per GENDER_LIST item keyed by that item's index.
     */
    private Spinner mSpinner_gender;

    /**
     * Adapter behind mSpinner_push_city, rebuilt on each initSpinner_city call.
     */
    PairAdapter mPushCityAdapter;

    // ==================================================================================
    // ===== アラートダイアログ
    // ==================================================================================
    AlertDialog.Builder mDispHomeDialog;
    /**
     * Rebuilt on each validation failure so that it carries the current mInputErrMsg.
     */
    AlertDialog.Builder mInputErrDialog;

    // 入力エラー時のメッセージ
    String mInputErrMsg;

    /**
     * Copied from the launching intent (default false) and forwarded unchanged to MainActivity.
     */
    boolean isYouTubeLive;

    // ==================================================================================
    // ===== Android API
    // ==================================================================================
    /**
     * POST_NOTIFICATIONS パーミッションがなければリクエスト
     */
    private void checkNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU); below that
        // nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // The request is asynchronous, so onCreate carries on building the screen while
                // the system prompt is up.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
            }
        }
    }

    /**
     * パーミッションリクエストの結果を処理する
     * @param requestCode  リクエストのコード
     * @param permissions  リクエストしたパーミッション
     * @param grantResults 許可されたかどうかの結果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Nothing here depends on the result, so a denial blocks neither the form nor the token
        // registration.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // ==================================================================================
    // ===== イベントリスナー
    // ==================================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setteing_first);

        // 通知のパーミッションを設定
        checkNotificationPermission();

        isYouTubeLive = getIntent().getBooleanExtra("isYouTubeLive", false);

        View okbtn = findViewById(R.id.setting_ok_btn);
        okbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // ボタンを保護します。
                // この処理は他の処理より優先して頂き、不要な重複タップを未然に防ぎます。
                ViewUtils.protect(v);

                // The fields are set up only once both lists have loaded; until then OK does
                // nothing.
                if (mMailText == null) {
                    return;
                }

                // 入力チェック
                String[] errorMsg = new String[1];

                // A blank mail field is allowed and skips validation; only non-blank input must
                // pass AppModel.isValidMailAddress.
                if (!StringUtils.isEmptyTrm(mMailText.getText().toString())) {
                    // errorMsg is a one-element array used as an out parameter: the validator
                    // writes its message into slot 0, and that message becomes the dialog text.
                    if (!AppModel.isValidMailAddress(mMailText.getText().toString(), errorMsg)) {
                        mInputErrMsg = errorMsg[0];
                        // The builder is rebuilt here because a builder's message is fixed at the
                        // moment setMessage is called.
                        createInputErrAlertDialog();
                        mInputErrDialog.show();
                        return;    // 以降の処理は行わず終了。
                    }
                }

                // 設定更新
                update_setting();
            }
        });


        /*
         * モデルに都道府県リストが保持されていたら再利用、なければ新規ロードする。
         */
        CustomApplication app = (CustomApplication) getApplicationContext();
        // Reusing a non-empty cached prefecture list also reuses whatever city list the model
        // holds, without fetching it again; that list may be null, which initSpinner_city and
        // initSpinner_area allow.
        AppModel model = app.getModel();
        mPrefList = model.getPrefList();

        if (mPrefList == null || mPrefList.size() == 0) {
            // Starts the chain loadPrefData then loadCityData, which makes the same five init
            // calls once both lists have arrived.
            loadPrefData();

        } else {
            // initEditText runs before initSpinner_area because the prefecture listener set up
            // there uses mCityText.
            initSpinner_city();
            initEditText();
            initSpinner_area();
            initSpinner_gender();
            createHomeAlertDialog();
        }

        // These lookups run on both paths, so update_setting can read the boxes whenever the form
        // fields exist.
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
        // A master box that drives the thirteen boxes one way only: no listener on the individual
        // boxes ever changes its state back.
        CheckBox checkBox_push_jc_all = (CheckBox) findViewById(R.id.setting_push_jc_all);

        checkBox_push_jc_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 一括チェックに連動してチェックを入れる
                final boolean isChecked = checkBox_push_jc_all.isChecked();
                // Inside onClick, isChecked already holds the new state, so checking the master
                // sets all thirteen boxes and unchecking it clears all thirteen.
                if(isChecked) {
                    // 全てのチェックボックスにチェックを入れる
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
                    // 全てのチェックを外す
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

    // ==================================================================================
    // ===== スレッド処理
    // ==================================================================================

    private void showServerErrorDialog() {
        // Shown when either list fetch fails or its reply does not parse. OK closes the screen,
        // since the form cannot be built without the lists.
        AlertDialog.Builder dialog = new AlertDialog.Builder(SettingFirstActivity.this);
        dialog.setTitle(R.string.title_error);
        dialog.setMessage(R.string.msg_network_ng);
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        dialog.create().show();
    }

    /**
     * 都道府県データロード
     */
    private void loadPrefData() {
        // doInBackground runs on a pool thread and returns null on IOException; onPostExecute runs
        // on the main thread and treats null as a network error.
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                final String url = "https://api.example/api/public_html/interface/get_pref_list.php";
                HttpManager hm = new HttpManager();
                String response = null;
                try {
                    response = hm.doGet(url);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return response;
            }

            @Override
            protected void onPostExecute(String response) {

                if (response == null) {
                    showServerErrorDialog();
                    return;
                }

                try {
                    // 全体
                    JSONArray rootObject = new JSONArray(response);

                    // Each kept entry is {prefcode, prefname}. A row whose prefcode comes back
                    // empty is dropped, so a three-row reply with one such row yields two entries.
                    ArrayList<String[]> prefList = new ArrayList<>();

                    // JSONデータから都道府県リストを作成
                    int jSize = rootObject.length();

                    for (int i = 0; i < jSize; i++) {
                        JSONObject j = (JSONObject) rootObject.get(i);
                        String prefCode = JSONUtils.optString(j, "prefcode", "");

                        if (!prefCode.equals("")) {
                            String prefName = JSONUtils.optString(j, "prefname", "");
                            String[] pref = {prefCode, prefName};

                            prefList.add(pref);
                        }
                    }
                    // 取得した都道府県リストをモデルに保持させる
                    CustomApplication app = (CustomApplication) getApplicationContext();
                    AppModel model = app.getModel();
                    // Stored on the application's model before the city fetch, so loadCityData can
                    // read it back and a later visit to this screen can reuse it without fetching.
                    model.setPrefList(prefList);

                    // Chaining the fetch here keeps the two requests in order; the form is built
                    // only at the end of loadCityData.
                    loadCityData();

                } catch (JSONException e) {
                    showServerErrorDialog();
                }
            }
        };
        // THREAD_POOL_EXECUTOR runs the task beside other AsyncTasks instead of queuing it on the
        // default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 市区町村データを取得
     */
    private void loadCityData() {
        // Same fetch-and-parse shape as loadPrefData, but it keeps only cities whose code starts
        // with 45, stores them on the model and then builds the form.
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                final String url = "https://api.example/api/public_html/interface/get_city_list.php";
                HttpManager hm = new HttpManager();
                String response = null;
                try {
                    response = hm.doGet(url);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return response;
            }

            @Override
            protected void onPostExecute(String response) {
                if (response == null) {
                    showServerErrorDialog();
                    return;
                }

                try {
                    // 全体
                    JSONArray rootObject = new JSONArray(response);

                    ArrayList<String[]> cityList = new ArrayList<>();

                    // JSONデータから市町村リストを作成
                    int jSize = rootObject.length();

                    for (int i = 0; i < jSize; i++) {
                        JSONObject j = (JSONObject) rootObject.get(i);
                        String cityCode = JSONUtils.optString(j, "citycode", "");

                        // Rows with an empty citycode are dropped before the prefix test.
                        if (!cityCode.equals("")) {
                            String cityName = JSONUtils.optString(j, "cityname", "");

                            // 県コード45の市町村のみ
                            switch (cityCode.substring(0, 2)) {
                                // Only the first two characters decide: "45201" starts with "45"
                                // and is kept, while "13101" is dropped.
                                case "45":
                                    String[] city = {cityCode, cityName};
                                    cityList.add(city);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    CustomApplication app = (CustomApplication) getApplicationContext();
                    AppModel model = app.getModel();
                    // An empty list is still stored when no code matches; both city spinners then
                    // show no cities.
                    model.setCityList(cityList);

                    // The prefecture list is read back from the model, where loadPrefData stored
                    // it, to confirm it is non-empty before the form is built; an empty prefecture
                    // reply ends in the error dialog.
                    mPrefList = model.getPrefList();

                    if (mPrefList == null || mPrefList.size() == 0) {
                        showServerErrorDialog();
                    } else {
                        initSpinner_city();
                        initEditText();
                        initSpinner_area();
                        initSpinner_gender();
                        createHomeAlertDialog();
                    }

                } catch (JSONException e) {
                    showServerErrorDialog();
                }
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    // ==================================================================================
    // ===== 初期処理、アラートダイアログ作成
    // ==================================================================================
    /**
     * 配信がある市区町村のスピナーを設定
     */
    private void initSpinner_city() {

        // Builds the push city spinner from the model's city list, with each row a KeyValuePair of
        // code and name; a null list gives an empty spinner.
        mPushCityAdapter = new PairAdapter(SettingFirstActivity.this, android.R.layout.simple_spinner_item);

        // 市区町村
        mCommonCityList = ((CustomApplication) getApplicationContext()).getModel().getCityList();

        if (mCommonCityList != null) {
            for (int i = 0; i < mCommonCityList.size(); i++) {
                String p[] = mCommonCityList.get(i);
                // p[0] is the city code, which becomes the saved key, and p[1] is the label shown.
                mPushCityAdapter.add(new KeyValuePair(p[0], p[1]));
            }
        }

        // リスト表示用レイアウト指定
        mPushCityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mSpinner_push_city = (Spinner) findViewById(R.id.setting_push_city_sp);
        mSpinner_push_city.setAdapter(mPushCityAdapter);

        // The listener does nothing; the choice is read only in update_setting, through
        // getSelectedItem.
        mSpinner_push_city.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        mSpinner_push_city.setAdapter(mPushCityAdapter);
        // Sizes the drop-down to its widest row, measured after the adapter is attached.
        mSpinner_push_city.setDropDownWidth(ViewUtils.measureContentWidthPerfectly(mSpinner_push_city));
    }

    /**
     * Looks up the nine text fields; the OK handler and update_setting both assume this has run.
     */
    private void initEditText() {
        mZipcodeText = (EditText) findViewById(R.id.setting_zipcode_edit);
        mCityText = (EditText) findViewById(R.id.setting_city_edit);
        mTownText = (EditText) findViewById(R.id.setting_town_edit);
        mRoomText = (EditText) findViewById(R.id.setting_room_edit);
        mUserNameText = (EditText) findViewById(R.id.setting_user_name_edit);
        mFuriganaText = (EditText) findViewById(R.id.setting_furigana_edit);
        mContributionNameText = (EditText) findViewById(R.id.setting_contribution_name_edit);
        mMailText = (EditText) findViewById(R.id.setting_mail_edit);
        mTelText = (EditText) findViewById(R.id.setting_tel_edit);

    }

    /**
     * 住所の都道府県・市区町村のスピナーを設定
     */
    private void initSpinner_area() {

        // Fills the prefecture spinner from mPrefList, which both callers have checked is
        // non-empty, and fills the address city spinner from the model's city list behind a
        // placeholder row. After that, each prefecture choice switches between the city spinner
        // and the free-text city field.
        mSpinner_pref = (Spinner) findViewById(R.id.setting_pref_sp);

        PairAdapter adapter = new PairAdapter(SettingFirstActivity.this, android.R.layout.simple_spinner_item);

        for (int i = 0; i < mPrefList.size(); i++) {
            String p[] = mPrefList.get(i);
            adapter.add(new KeyValuePair(p[0], p[1]));
        }

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner_pref.setAdapter(adapter);

        mSpinner_pref.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // 位置44なら市町村リストを表示。それ以外は市区町村テキストフィールドを表示。
                if (position == SpAppPref.PREF_POS) {
                    // Clearing the text means CITY is saved empty. CITY_NAME then comes from the
                    // spinner, and if its placeholder is left selected, CITY_NAME is empty too.
                    mCityText.setVisibility(View.GONE);
                    mCityText.setText("");
                    mSpinner_city.setVisibility(View.VISIBLE);
                } else {
                    mSpinner_city.setVisibility(View.GONE);
                    // Resetting to the placeholder row (empty key) makes update_setting save
                    // CITY_CODE empty and take CITY_NAME from the typed text.
                    mSpinner_city.setSelection(0);
                    mCityText.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // 市区町村
        PairAdapter cityAdapter = new PairAdapter(SettingFirstActivity.this, android.R.layout.simple_spinner_item);
        // The empty key marks the placeholder, and update_setting tests for it with isEmptyTrm.
        cityAdapter.add(new KeyValuePair("", "市町村"));
        mCommonCityList = ((CustomApplication) getApplicationContext()).getModel().getCityList();

        if (mCommonCityList != null) {
            for (int i = 0; i < mCommonCityList.size(); i++) {
                String p[] = mCommonCityList.get(i);
                cityAdapter.add(new KeyValuePair(p[0], p[1]));
            }
        }

        cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner_city = (Spinner) findViewById(R.id.setting_city_sp);
        mSpinner_city.setAdapter(cityAdapter);

        // Starts on the placeholder, so no city is chosen until the user picks one.
        mSpinner_city.setSelection(0);

        mSpinner_city.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // 位置44の都道府県を初期選択
        mSpinner_pref.setSelection(SpAppPref.PREF_POS);
    }

    private void initSpinner_gender() {
        // Row 0 is a blank pair, then one row per GENDER_LIST entry keyed by its index as text:
        // position 1 has key "0" and position 2 has key "1".
        PairAdapter adapter = new PairAdapter(SettingFirstActivity.this, android.R.layout.simple_spinner_item);
        adapter.add(new KeyValuePair("", ""));
        for (int i = 0; i < GENDER_LIST.length; i++) {
            adapter.add(new KeyValuePair(String.valueOf(i), GENDER_LIST[i]));
        }

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner_gender = (Spinner) findViewById(R.id.setting_weather_gender_sp);
        mSpinner_gender.setAdapter(adapter);

        // The blank row is selected first, so GENDER_KEY is saved empty unless the user picks an
        // entry.
        mSpinner_gender.setSelection(0);

        mSpinner_gender.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    // ==================================================================================
    // ===== 設定ボタン押下時の処理
    // ==================================================================================
    private void update_setting() {

        // Writes the whole form and the push flags through one editor and one commit. It then
        // either registers the push token and waits for the server before leaving, or leaves at
        // once when no PUSH_TOKEN is stored.
        SharedPreferences pref = SpAppPref.getPref(SettingFirstActivity.this);
        SharedPreferences.Editor editor = pref.edit();

        // Text fields are saved exactly as typed, with no trimming or format check.
        editor.putString("ZIP_CODE", mZipcodeText.getText().toString());

        if (mSpinner_pref != null) {
            KeyValuePair kv = (KeyValuePair) mSpinner_pref.getSelectedItem();

            // %1$02d zero-pads to two digits, so key "7" becomes "07" and "13" stays "13"; the key
            // must parse as an int, or parseInt throws NumberFormatException.
            editor.putString("PREF_CODE", String.format("%1$02d", Integer.parseInt(kv.getKey())));
            editor.putString("PREF_NAME", kv.getValue());
        } else {
            // 都道府県スピナーが未設定
            editor.putString("PREF_CODE", String.valueOf(44));
            editor.putString("PREF_NAME", "");
        }

        // CITY always holds the free text, which the prefecture listener clears whenever the city
        // spinner is in use.
        editor.putString("CITY", mCityText.getText().toString());
        if (mSpinner_city != null) {
            KeyValuePair k = (KeyValuePair) mSpinner_city.getSelectedItem();
            // With the placeholder selected there is no code, and the typed city text stands in as
            // CITY_NAME; a chosen city saves its code and list name instead.
            if (StringUtils.isEmptyTrm(k.getKey())) {
                editor.putString("CITY_CODE", "");
                editor.putString("CITY_NAME", mCityText.getText().toString());
            } else {
                editor.putString("CITY_CODE", k.getKey());
                editor.putString("CITY_NAME", k.getValue());
            }
        }
        editor.putString("TOWN", mTownText.getText().toString());

        editor.putString("ROOM", mRoomText.getText().toString());

        editor.putString("USER_NAME", mUserNameText.getText().toString());

        editor.putString("FURIGANA_NAME", mFuriganaText.getText().toString());

        editor.putString("CONTRIBUTION_NAME", mContributionNameText.getText().toString());
        editor.putString("MAIL", mMailText.getText().toString());
        editor.putString("TEL", mTelText.getText().toString());


        KeyValuePair weather_kv = (KeyValuePair) mSpinner_push_city.getSelectedItem();
        // Without a city list the spinner has no rows and nothing is selected. Then, as for a
        // missing city spinner above, PUSH_CITY_CODE and WEATHER_POINT are not written.
        if (weather_kv != null) {
            if (StringUtils.isEmptyTrm(weather_kv.getKey())) {
                editor.putString("PUSH_CITY_CODE", "");
                editor.putString("WEATHER_POINT", "");
            } else {
                // The same code goes to both keys, so choosing "45201" writes it to PUSH_CITY_CODE
                // and to WEATHER_POINT.
                String weatherKey = weather_kv.getKey();
                editor.putString("PUSH_CITY_CODE", weatherKey);
                editor.putString("WEATHER_POINT", weatherKey);
            }
        }

        // Here gender_kv is never null: the OK handler reaches this method only after
        // initSpinner_gender has added three rows and selected row 0.
        KeyValuePair gender_kv = (KeyValuePair) mSpinner_gender.getSelectedItem();
        if (StringUtils.isEmptyTrm(gender_kv.getKey())) {
            editor.putString("GENDER_KEY", "");
        } else {
            editor.putString("GENDER_KEY", gender_kv.getKey());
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
        // Marks first setup as done and stores the app's version code beside that mark.
        editor.putString("HAS_FIRST_SETTING", "1");
        editor.putInt("OPENED_APP_VERSION", AppVersion.getVersionCode(getApplication()));
        // commit() writes synchronously, so the reads below and the background task see the values
        // just saved, including the push_jc flags and PUSH_CITY_CODE.
        editor.commit();

        String pushToken = pref.getString("PUSH_TOKEN", "");

        // With no token stored there is nothing to register, so the else branch goes straight to
        // MainActivity.
        if (!pushToken.equals("")) {
            final String token = pushToken;
            // status defaults to "1" when none has been saved. citycode is the PUSH_CITY_CODE just
            // committed, or an older value if the push city spinner was empty.
            final String status = pref.getString("PUSH_STATUS", "1");
            final String citycode = pref.getString("PUSH_CITY_CODE", "");

            AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... voids) {
                    // Reads USER_ID, USER_KEY and the push flags from the committed preferences; a
                    // missing key is sent as an empty string or as false.
                    SharedPreferences pref = SpAppPref.getPref(SettingFirstActivity.this);

                    HashMap<String, String> params = new HashMap<>();
                    String url = "https://api.example/api/public_html/interface/user/reg_android_token.php";

                    params.put("user_id", pref.getString("USER_ID", ""));
                    params.put("user_key", pref.getString("USER_KEY", ""));

                    JSONObject data = new JSONObject();
                    try {
                        data.put("token", token);
                        data.put("status", status);
                        // The receive window is fixed at 00:00 to 24:00, and on success it is
                        // saved back under PUSH_START_TIME and PUSH_END_TIME.
                        data.put("rcvstart", "00:00");
                        data.put("rcvend", "24:00");
                        data.put("citycode", citycode);
                        // getBoolean returns a primitive that is boxed here; the || expression
                        // below unboxes the values again.
                        Boolean check_jc01 = pref.getBoolean("push_jc01", false);
                        Boolean check_jc02 = pref.getBoolean("push_jc02", false);
                        Boolean check_jc03 = pref.getBoolean("push_jc03", false);
                        Boolean check_jc04 = pref.getBoolean("push_jc04", false);
                        Boolean check_jc05 = pref.getBoolean("push_jc05", false);
                        Boolean check_jc06 = pref.getBoolean("push_jc06", false);
                        Boolean check_jc07 = pref.getBoolean("push_jc07", false);
                        Boolean check_jc08 = pref.getBoolean("push_jc08", false);
                        Boolean check_jc09 = pref.getBoolean("push_jc09", false);
                        Boolean check_jc10 = pref.getBoolean("push_jc10", false);
                        Boolean check_jc11 = pref.getBoolean("push_jc11", false);
                        Boolean check_jc12 = pref.getBoolean("push_jc12", false);
                        Boolean check_jc13 = pref.getBoolean("push_jc13", false);
                        data.put("push_jc01", check_jc01);
                        data.put("push_jc02", check_jc02);
                        data.put("push_jc03", check_jc03);
                        data.put("push_jc04", check_jc04);
                        data.put("push_jc05", check_jc05);
                        data.put("push_jc06", check_jc06);
                        data.put("push_jc07", check_jc07);
                        data.put("push_jc08", check_jc08);
                        data.put("push_jc09", check_jc09);
                        data.put("push_jc10", check_jc10);
                        data.put("push_jc11", check_jc11);
                        data.put("push_jc12", check_jc12);
                        data.put("push_jc13", check_jc13);
                        // いずれか一つでもチェックされていれば true
                        boolean push_jc00 = (check_jc01 || check_jc02 || check_jc03 || check_jc04 ||
                                             check_jc05 || check_jc06 || check_jc07 || check_jc08 ||
                                             check_jc09 || check_jc10 || check_jc11 || check_jc12 ||
                                             check_jc13);
                        // For example, checking only push_jc05 sends true, and checking none sends
                        // false.
                        data.put("push_jc00", push_jc00);
                    } catch (JSONException e) {
                        // A JSONException only prints a stack trace; the payload built up to that
                        // point is still sent.
                        e.printStackTrace();
                    }
                    // The JSON payload travels as one form field named data, next to user_id and
                    // user_key.
                    params.put("data", data.toString());

                    HttpManager hp = new HttpManager();
                    String response = null;

                    try {
                        // A null response, left by an IOException, is what onPostExecute reports
                        // as a network failure.
                        response = hp.doPost(url, params, "UTF-8");
                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                    return response;
                }

                @Override
                protected void onPostExecute(String response) {

                    // On a network failure the activity stays open with a message. The settings
                    // are already committed, so tapping OK again reruns the whole save and
                    // registration.
                    if (response == null) {
                        new AlertDialog.Builder(SettingFirstActivity.this).setMessage(R.string.msg_network_ng_2)
                                .setPositiveButton(R.string.ok, null).show();
                        return;
                    }
                    if (DEBUG) {
                        Log.i(TAG, "[onPostExecute] response = " + response);
                    }
                    try {
                        // Any reply that parses as a JSON object counts as success, and its fields
                        // are not inspected. A reply that does not parse gets the same message as a
                        // network failure, and the screen stays open.
                        JSONObject rootObject = new JSONObject(response);

                        if (DEBUG) {
                            Log.i(TAG, "[onPostExecute] response = Success");
                        }
                        SharedPreferences pref = SpAppPref.getPref(SettingFirstActivity.this);
                        SharedPreferences.Editor editor = pref.edit();

                        // These are the same values that were posted, so the stored push settings
                        // equal what was sent.
                        editor.putString("PUSH_STATUS", status);
                        editor.putString("PUSH_START_TIME", "00:00");
                        editor.putString("PUSH_END_TIME", "24:00");
                        editor.putString("PUSH_CITY_CODE", citycode);

                        // Runs only on this success path, after a reply that parsed.
                        FcmTokenChecker.updateTokenLastSendDateNow(SettingFirstActivity.this);

                        editor.commit();

                        // isYouTubeLive is passed on here as on the no-token route, and finish()
                        // removes this screen so that back from MainActivity does not return to
                        // it.
                        Intent intent = new Intent(SettingFirstActivity.this, MainActivity.class);
                        intent.putExtra("isYouTubeLive", isYouTubeLive);
                        startActivity(intent);
                        finish();

                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage(), e);
                        new AlertDialog.Builder(SettingFirstActivity.this).setMessage(R.string.msg_network_ng_2)
                                .setPositiveButton(R.string.ok, null).show();
                    }
                }
            };
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            if (DEBUG) {
                Log.i(TAG, "Log push_false");
            }
            Intent intent = new Intent(SettingFirstActivity.this, MainActivity.class);
            intent.putExtra("isYouTubeLive", isYouTubeLive);
            startActivity(intent);
            finish();
        }

    }

    /**
     * Builds, without showing it, a non-cancelable error dialog whose OK closes the screen; the
     * caller must call show() on the returned dialog.
     */
    private AlertDialog createServerErrorDialog() {
        AlertDialog.Builder errDialog = new AlertDialog.Builder(SettingFirstActivity.this);

        errDialog.setCancelable(false);
        errDialog.setMessage(R.string.msg_network_ng_3);
        errDialog.setPositiveButton(
                R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();            // 画面終了
                    }
                });
        return errDialog.create();
    }

    /**
     * Prepares the back-key confirmation: OK closes the screen and drops the unsaved form, Cancel
     * only dismisses. The result of create() is discarded; onKeyDown calls show() on the builder,
     * which builds a fresh dialog each time.
     */
    private void createHomeAlertDialog() {
        mDispHomeDialog = new AlertDialog.Builder(SettingFirstActivity.this);
        mDispHomeDialog.setTitle(R.string.title_warning);
        mDispHomeDialog.setMessage(R.string.backhome_alert_msg_settings);
        mDispHomeDialog.setPositiveButton(
                R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        finish();
                    }
                });
        mDispHomeDialog.setNegativeButton(
                R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // キャンセル
                    }
                });
        mDispHomeDialog.create();
    }

    /**
     * The back key is always consumed: before the form exists it closes the screen, and afterwards
     * it asks first; other keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 戻るキーは確認ダイアログを出す
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Until the lists have loaded there is no form to lose, so back leaves at once.
            if (mDispHomeDialog == null) {
                finish();
                return true;
            }
            mDispHomeDialog.show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Builds the validation error dialog from mInputErrMsg, which must be set first; OK only
     * dismisses it and leaves the form as typed.
     */
    private void createInputErrAlertDialog() {
        mInputErrDialog = new AlertDialog.Builder(SettingFirstActivity.this);
        mInputErrDialog.setMessage(mInputErrMsg);
        mInputErrDialog.setPositiveButton(
                R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // okボタンのみ
                    }
                });
        mInputErrDialog.create();

    }
}
