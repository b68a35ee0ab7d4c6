/*
 * Collects a user's profile and push-notification settings in a six-page form, saves them to the
 * app's shared preferences, and then opens MainActivity. onCreate wires the page buttons and takes
 * the prefecture list cached in the application model. When that list is empty it first fetches
 * prefectures and then cities from the server, in that order, and only then builds the fields and
 * spinners. Each init method prefills its widget from preferences, and update_setting writes the
 * widgets back under the same keys. When a push token is stored, the push settings are also posted
 * to the server, and the screen closes only after a reply that parses as JSON.
 */
package jp.co.lorretix.umkapp;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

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

public class SettingVersionUpActivity extends BaseActivity {
    /**
     * Shown after a blank placeholder in the gender spinner; each item's key is its index here, so
     * the stored GENDER_KEY is "0" or "1".
     */
    private final String[] GENDER_LIST = { "男性", "女性" };
    /**
     * The index is the stored PUSH_STATUS key, 0 for not receiving and 1 for receiving, as the
     * comments in update_setting note. The spinner has no placeholder, so positions equal keys.
     */
    private final String[] PUSH_STATUS = { "受信しない", "受信する" };
    /**
     * Number of constellation rows added. It indexes CONSTELLATION, so it must not exceed that
     * array's twelve entries.
     */
    private final int CONSTELLATION_MAX = 12;
    final String[] CONSTELLATION = {
            "牡羊座", "牡牛座", "双子座", "蟹座", "獅子座", "乙女座",
            "天秤座", "蠍座", "射手座", "山羊座", "水瓶座", "魚座"
    };

    private EditText mZipcodeText;
    private EditText mCityText;
    private EditText mTownText;
    private EditText mRoomText;
    private EditText mUserNameText;
    private EditText mContributionNameText;
    private EditText mMailText;
    private EditText mTelText;
    private Spinner mSpinner_status;
    private Spinner mSpinner_pref;
    private Spinner mSpinner_city;
    private Spinner mSpinner_push_city;
    private Spinner mSpinner_gender;
    private Spinner mSpinner_constellation;
    private DatePicker mPicker_birthday;

    /**
     * Prefecture rows as {code, name}, taken from the application model. initSpinner_area reads
     * it, so it must be non-empty before that runs.
     */
    private ArrayList<String[]> mPrefList = new ArrayList<String[]>();
    /**
     * City rows as {code, name}, shared with the model. Both city spinner initializers reassign
     * it, and it may be null when the model has no city list.
     */
    private ArrayList<String[]> mCommonCityList = new ArrayList<String[]>();
    /**
     * Push city adapter: the model's cities with no placeholder row, so row i is city i.
     */
    PairAdapter mPushCityAdapter;

    /**
     * Back-key confirmation. It stays null until the form is built, and onKeyDown uses that to
     * choose between asking and leaving at once.
     */
    AlertDialog.Builder mDispHomeDialog;
    /**
     * Rebuilt on each failed mail check, because the builder copies the text of mInputErrMsg when
     * the dialog is created.
     */
    AlertDialog.Builder mInputErrDialog;
    String mInputErrMsg;

    static final String TAG = "SettingVersionUp";
    static final boolean DEBUG = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setteing_version_up);

        // The six pages share one layout and only their visibility changes, so values typed on any
        // page survive moving back and forth.
        final LinearLayout versionUp1 = (LinearLayout) findViewById(R.id.version_up_1);
        final LinearLayout versionUp2 = (LinearLayout) findViewById(R.id.version_up_2);
        final LinearLayout versionUp3 = (LinearLayout) findViewById(R.id.version_up_3);
        final LinearLayout versionUp4 = (LinearLayout) findViewById(R.id.version_up_4);
        final LinearLayout versionUp5 = (LinearLayout) findViewById(R.id.version_up_5);
        final LinearLayout versionUp6 = (LinearLayout) findViewById(R.id.version_up_6);

        // Skipping still saves whatever the fields hold, without the mail check. Like OK, it does
        // nothing until the lists have loaded and the fields are set up.
        findViewById(R.id.version_up_skip).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ViewUtils.protect(v);
                if (mMailText == null) return;

                update_setting();
            }
        });

        // Next and previous buttons only swap page visibility and check nothing; the mail check
        // runs only on OK.
        findViewById(R.id.version_up_next1).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ViewUtils.protect(v);
                versionUp1.setVisibility(View.GONE);
                versionUp2.setVisibility(View.VISIBLE);
            }
        });

        findViewById(R.id.version_up_pre2).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ViewUtils.protect(v);
                versionUp2.setVisibility(View.GONE);
                versionUp1.setVisibility(View.VISIBLE);
            }
        });

        findViewById(R.id.version_up_next2).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ViewUtils.protect(v);
                versionUp2.setVisibility(View.GONE);
                versionUp3.setVisibility(View.VISIBLE);
            }
        });

        findViewById(R.id.version_up_pre3).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ViewUtils.protect(v);
                versionUp3.setVisibility(View.GONE);
                versionUp2.setVisibility(View.VISIBLE);
            }
        });

        findViewById(R.id.version_up_next3).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ViewUtils.protect(v);
                versionUp3.setVisibility(View.GONE);
                versionUp4.setVisibility(View.VISIBLE);
            }
        });

        findViewById(R.id.version_up_pre4).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ViewUtils.protect(v);
                versionUp4.setVisibility(View.GONE);
                versionUp3.setVisibility(View.VISIBLE);
            }
        });

        findViewById(R.id.version_up_next4).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ViewUtils.protect(v);
                versionUp4.setVisibility(View.GONE);
                versionUp5.setVisibility(View.VISIBLE);
            }
        });

        findViewById(R.id.version_up_pre5).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ViewUtils.protect(v);
                versionUp5.setVisibility(View.GONE);
                versionUp4.setVisibility(View.VISIBLE);
            }
        });

        findViewById(R.id.version_up_next5).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ViewUtils.protect(v);
                versionUp5.setVisibility(View.GONE);
                versionUp6.setVisibility(View.VISIBLE);
            }
        });

        findViewById(R.id.version_up_pre6).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ViewUtils.protect(v);
                versionUp6.setVisibility(View.GONE);
                versionUp5.setVisibility(View.VISIBLE);
            }
        });

        findViewById(R.id.setting_ok_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ViewUtils.protect(v);
                if (mMailText == null) return;
                // One-slot array used as an out parameter: when isValidMailAddress rejects the
                // address it puts the message in err[0].
                String[] err = new String[1];
                // An empty or blank mail field is accepted; only a non-empty address must pass
                // validation before anything is saved.
                if(StringUtils.isEmptyTrm(mMailText.getText().toString()) == false &&
                        AppModel.isValidMailAddress(mMailText.getText().toString(), err) == false) {
                    mInputErrMsg = err[0];
                    createInputErrAlertDialog();
                    mInputErrDialog.show();
                }
                else {
                    update_setting();
                }
            }
        });

        CustomApplication app = (CustomApplication) this.getApplicationContext();
        AppModel model = app.getModel();
        ArrayList<String[]> list = null;

        // The lists are cached in the application model, so a later visit skips the network. Only
        // the prefecture list decides this: when it is present, the city list is used as it
        // stands, even if null or empty.
        list = model.getPrefList();
        mPrefList = list;
        if (list == null || list.size() == 0) {
            loadPrefData();
        }
        else {
            // initEditText must create mCityText before initSpinner_area installs the prefecture
            // listener that hides, shows and clears it. createHomeAlertDialog runs here, at the
            // end of setup.
            initSpinner_status();
            initSpinner_push_city();
            initEditText();
            initSpinner_area();
            initPicker_birthday();
            initSpinner_gender();
            initSpinner_constellation();
            createHomeAlertDialog();
        }
    }

    /**
     * Shown when either list cannot be fetched or parsed. Its OK closes the activity, since the
     * form cannot be built without the lists.
     */
    private void showServerErrorDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.title_error);
        alert.setMessage(R.string.msg_network_ng);
        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                finish();
            }
        });
        alert.create().show();
    }

    /**
     * Fetches the prefecture list off the main thread and stores it in the model. Only on success
     * does it chain loadCityData; each failure ends in the server error dialog. mPrefList is left
     * for loadCityData to set from the model.
     */
    private void loadPrefData() {
        AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                String response = null;
                String url = "https://api.example/api/public_html/interface/get_pref_list.php";
                HttpManager http = new HttpManager();

                try {
                    // An IOException is only logged, leaving response null, which onPostExecute
                    // treats as a network failure.
                    response = http.doGet(url);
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
                    // The reply must be a JSON array of objects; a parse error goes to the error
                    // dialog and nothing is stored.
                    JSONArray array = new JSONArray(response);

                    ArrayList<String[]> list = new ArrayList<String[]>();
                    int length = array.length();

                    for (int i = 0; i < length; i++) {
                        JSONObject obj = (JSONObject) array.get(i);
                        String code = JSONUtils.optString(obj, "prefcode", "");
                        // Entries without a prefcode are dropped, and a missing prefname becomes
                        // an empty name. E.g. [{"prefcode":"1","prefname":"A"},{"prefname":"B"}]
                        // gives one row, {"1","A"}.
                        if (code.equals("")) continue;
                        String name = JSONUtils.optString(obj, "prefname", "");
                        list.add(new String[]{code, name});
                    }

                    CustomApplication app = (CustomApplication) getApplicationContext();
                    // Stored before the city request starts, so the prefecture list stays in the
                    // model even if the city load then fails.
                    app.getModel().setPrefList(list);
                    loadCityData();
                } catch (JSONException e) {
                    showServerErrorDialog();
                }
            }
        };
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Same fetch-and-parse steps for cities. On success it builds the whole form, so it ends the
     * first-load chain started by loadPrefData.
     */
    private void loadCityData() {
        AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                String response = null;
                String url = "https://api.example/api/public_html/interface/get_city_list.php";
                HttpManager http = new HttpManager();

                try {
                    response = http.doGet(url);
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
                    JSONArray array = new JSONArray(response);

                    ArrayList<String[]> list = new ArrayList<String[]>();
                    int length = array.length();

                    for (int i = 0; i < length; i++) {
                        JSONObject obj = (JSONObject) array.get(i);
                        String code = JSONUtils.optString(obj, "citycode", "");
                        if (code.equals("")) continue;
                        String name = JSONUtils.optString(obj, "cityname", "");

                        // Keeps only cities whose code starts with "45"; e.g. "452011" is kept and
                        // "131016" is skipped.
                        if (!"45".equals(code.substring(0, 2))) continue;

                        list.add(new String[]{code, name});
                    }

                    CustomApplication app = (CustomApplication) getApplicationContext();
                    // Stored even when no city passed the filter; the city spinners then hold only
                    // their placeholder, or no rows at all.
                    app.getModel().setCityList(list);

                    // Re-read from the model that loadPrefData filled. An empty prefecture list
                    // would leave the prefecture spinner with nothing to select, so it ends in the
                    // error dialog instead.
                    mPrefList = app.getModel().getPrefList();
                    if (mPrefList == null || mPrefList.size() == 0) {
                        showServerErrorDialog();
                        return;
                    }

                    // Same init order as in onCreate, now that both lists are in the model.
                    initSpinner_status();
                    initSpinner_push_city();
                    initEditText();
                    initSpinner_area();
                    initPicker_birthday();
                    initSpinner_gender();
                    initSpinner_constellation();
                    createHomeAlertDialog();
                } catch (JSONException e) {
                    showServerErrorDialog();
                }
            }
        };
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds the receive on/off spinner and selects the stored PUSH_STATUS, defaulting to position
     * 0.
     */
    private void initSpinner_status() {
        PairAdapter statusAdapter = new PairAdapter(this, android.R.layout.simple_spinner_item);
        for(int i = 0; i < PUSH_STATUS.length; i++){
            statusAdapter.add(new KeyValuePair(String.valueOf(i), PUSH_STATUS[i]));
        }
        statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mSpinner_status = (Spinner) findViewById(R.id.setting_push_status_sp);
        mSpinner_status.setAdapter(statusAdapter);
        mSpinner_status.setSelection(0);
        mSpinner_status.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        String pushStatus = SpAppPref.getPref(this).getString("PUSH_STATUS", "");
        if(StringUtils.isEmptyTrm(pushStatus) == false){
            // The stored key is used directly as a position, e.g. "1" selects the second row. This
            // holds only because the keys above were assigned from indices.
            mSpinner_status.setSelection(Integer.parseInt(pushStatus));
        }
    }

    /**
     * Lists the model's cities as push locations and preselects the stored PUSH_CITY_CODE.
     */
    private void initSpinner_push_city() {
        mPushCityAdapter = new PairAdapter(this, android.R.layout.simple_spinner_item);

        // Stays 0 when no city matches, so the first city is preselected. If codes repeat, the
        // last match wins because the loop keeps overwriting it; e.g. the stored code at rows 0
        // and 3 selects row 3.
        int defaultCityIndex = 0;

        String cityCode = SpAppPref.getPref(this).getString("PUSH_CITY_CODE", "");
        CustomApplication app = (CustomApplication) this.getApplicationContext();
        AppModel model = app.getModel();

        // A null list leaves the adapter empty; update_setting then finds no selected item and
        // keeps the stored push city and weather point.
        mCommonCityList = model.getCityList();
        if (mCommonCityList != null) {
            for (int i = 0; i < mCommonCityList.size(); i++) {
                String[] cityData = mCommonCityList.get(i);
                KeyValuePair val = new KeyValuePair(cityData[0], cityData[1]);
                mPushCityAdapter.add(val);

                if (cityData[0].equals(cityCode)) defaultCityIndex = i;
            }
        }

        mPushCityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mSpinner_push_city = (Spinner) findViewById(R.id.setting_push_city_sp);
        mSpinner_push_city.setAdapter(mPushCityAdapter);

        mSpinner_push_city.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        mSpinner_push_city.setAdapter(mPushCityAdapter);
        mSpinner_push_city.setSelection(defaultCityIndex);

        // The drop-down width is measured from the adapter's rows, so this must run after the
        // adapter is set.
        mSpinner_push_city.setDropDownWidth(ViewUtils.measureContentWidthPerfectly(mSpinner_push_city));
    }

    /**
     * Finds the eight text fields and fills each from its preference key; an empty stored value
     * leaves whatever the layout put in the field. Assigning mMailText here is what lets the OK
     * and skip buttons act.
     */
    private void initEditText(){
        SharedPreferences pref = SpAppPref.getPref(this);
        String saveString = "";

        // 郵便番号:ZIP_CODE
        mZipcodeText = (EditText) findViewById(R.id.setting_zipcode_edit);
        saveString = pref.getString("ZIP_CODE", "");
        if(saveString.equals("") == false) {
            mZipcodeText.setText(saveString);
        }

        // 住所(市区:CITY)を設定
        mCityText = (EditText) findViewById(R.id.setting_city_edit);
        saveString = pref.getString("CITY", "");
        if(saveString.equals("") == false){
            mCityText.setText(saveString);
        }

        // 住所(町: TOWN)を設定
        mTownText = (EditText) findViewById(R.id.setting_town_edit);
        saveString = pref.getString("TOWN", "");
        if(saveString.equals("") == false){
            mTownText.setText(saveString);
        }

        // 部屋番号:ROOM
        mRoomText = (EditText) findViewById(R.id.setting_room_edit);
        saveString = pref.getString("ROOM", "");
        if(saveString.equals("") == false){
            mRoomText.setText(saveString);
        }

        // 氏名:USER_NAME
        mUserNameText = (EditText) findViewById(R.id.setting_user_name_edit);
        saveString = pref.getString("USER_NAME", "");
        if(saveString.equals("") == false){
            mUserNameText.setText(saveString);
        }

        // ニックネーム:CONTRIBUTION_NAME
        mContributionNameText = (EditText) findViewById(R.id.setting_contribution_name_edit);
        saveString = pref.getString("CONTRIBUTION_NAME", "");
        if(saveString.equals("") == false){
            mContributionNameText.setText(saveString);
        }

        // メールアドレス:MAIL
        mMailText = (EditText) findViewById(R.id.setting_mail_edit);
        saveString = pref.getString("MAIL", "");
        if(saveString.equals("") == false){
            mMailText.setText(saveString);
        }

        // 携帯電話:TEL
        mTelText = (EditText) findViewById(R.id.setting_tel_edit);
        saveString = pref.getString("TEL", "");
        if(saveString.equals("") == false){
            mTelText.setText(saveString);
        }

    }

    /**
     * Builds the prefecture and city spinners. The prefecture listener switches between the city
     * spinner and the free-text city field and empties the hidden one, so at most one of CITY and
     * CITY_CODE carries a value when saved.
     */
    private void initSpinner_area(){
        String prefCode = "";
        int cityPos = 0;

        PairAdapter prefAdapter = null;
        PairAdapter cityAdapter = null;

        //  都道府県
        mSpinner_pref = (Spinner) findViewById(R.id.setting_pref_sp);
        prefAdapter = new PairAdapter(this, android.R.layout.simple_spinner_item);
        // Prefectures go in list order with no placeholder, so position i holds mPrefList row i.
        for(int i = 0; i < mPrefList.size(); i++){
            String[] data = mPrefList.get(i);
            KeyValuePair val = new KeyValuePair(data[0], data[1]);
            prefAdapter.add(val);
        }
        prefAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner_pref.setAdapter(prefAdapter);
        mSpinner_pref.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // At position PREF_POS the city is picked from the list and any typed city is
                // cleared; every other prefecture uses the text field.
                if (position == SpAppPref.PREF_POS) {
                    mCityText.setVisibility(View.GONE);
                    mCityText.setText("");
                    mSpinner_city.setVisibility(View.VISIBLE);
                }
                else {
                    // 県コード45以外を選択した場合は市区町村選択プルダウンを非表示にする。
                    mSpinner_city.setVisibility(View.GONE);
                    // Resetting to the placeholder row makes update_setting store an empty
                    // CITY_CODE for a prefecture that uses the text field.
                    mSpinner_city.setSelection(0);
                    // 代わりに市区町村EditTextを表示する。
                    mCityText.setVisibility(View.VISIBLE);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        //  市区町村
        cityAdapter = new PairAdapter(this, android.R.layout.simple_spinner_item);

        String tempCode = SpAppPref.getPref(this).getString("CITY_CODE", "");
        // A placeholder with an empty key sits at position 0, moving each city down one position.
        KeyValuePair defaultCityItem = new KeyValuePair("", "市町村");
        cityAdapter.add(defaultCityItem);
        CustomApplication app = (CustomApplication)this.getApplicationContext();
        AppModel model = app.getModel();
        mCommonCityList = model.getCityList();
        if(mCommonCityList != null){
            for(int i = 0; i < mCommonCityList.size(); i++){
                String[] data = mCommonCityList.get(i);
                KeyValuePair val = new KeyValuePair(data[0], data[1]);
                cityAdapter.add(val);
                // cityPos is i + 1 because of the placeholder; e.g. a stored code matching city
                // row 2 selects position 3. With no match it stays 0, the placeholder; with
                // repeated codes the last match wins.
                if(data[0].equals(tempCode)) cityPos = i + 1;
            }
        }
        cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner_city = (Spinner) findViewById(R.id.setting_city_sp);
        mSpinner_city.setAdapter(cityAdapter);
        mSpinner_city.setSelection(cityPos);
        mSpinner_city.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Assumes prefecture code N sits at position N - 1; e.g. stored "07" parses to 7 and
        // selects position 6. With nothing stored, the prefecture at PREF_POS is selected.
        prefCode = SpAppPref.getPref(this).getString("PREF_CODE", "");
        if(StringUtils.isEmptyTrm(prefCode) == false) {
            mSpinner_pref.setSelection(Integer.parseInt(prefCode) - 1);
        } else {
            mSpinner_pref.setSelection(SpAppPref.PREF_POS);
        }
    }

    /**
     * Restores YEAR_OF_BIRTH, stored as yyyyMMdd, into the picker; a stored value of four
     * characters or fewer leaves the picker's own date.
     */
    private void initPicker_birthday(){
        mPicker_birthday = (DatePicker) findViewById(R.id.birthDatePicker);
        String birthday = SpAppPref.getPref(this).getString("YEAR_OF_BIRTH","");
        int year;
        int month;
        int day;
        if(StringUtils.isEmptyTrm(birthday) == false && birthday.length() > 4){
            year = Integer.parseInt(birthday.substring(0,4));
            // DatePicker months count from 0, so the stored month is lowered by one; e.g.
            // "19900305" gives year 1990, month 2, day 5.
            month = Integer.parseInt(birthday.substring(4,6)) - 1;
            day = Integer.parseInt(birthday.substring(6,8));
            mPicker_birthday.updateDate(year, month, day);
        }
    }

    /**
     * Gender spinner with a blank placeholder at position 0, followed by the GENDER_LIST entries
     * keyed "0" and "1".
     */
    private void initSpinner_gender(){
        PairAdapter genderAdapter = new PairAdapter(this, android.R.layout.simple_spinner_item);
        KeyValuePair defaultItem = new KeyValuePair("", "");
        genderAdapter.add(defaultItem);
        for(int i = 0; i < GENDER_LIST.length; i++){
            genderAdapter.add(new KeyValuePair(String.valueOf(i), GENDER_LIST[i]));
        }
        genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mSpinner_gender = (Spinner) findViewById(R.id.setting_weather_gender_sp);
        mSpinner_gender.setAdapter(genderAdapter);
        mSpinner_gender.setSelection(0);
        mSpinner_gender.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        String gender = SpAppPref.getPref(this).getString("GENDER_KEY", "");
        if(StringUtils.isEmptyTrm(gender) == false){
            // Plus one skips the placeholder: stored "1" selects position 2, the second entry.
            mSpinner_gender.setSelection(Integer.parseInt(gender) + 1);
        }
    }

    /**
     * Constellation spinner with a placeholder keyed "" and twelve entries keyed "1" to "12", so
     * each entry's key equals its position.
     */
    private void initSpinner_constellation(){
        PairAdapter adapter = new PairAdapter(this, android.R.layout.simple_spinner_item);
        KeyValuePair defaultItem = new KeyValuePair("", "星座");
        adapter.add(defaultItem);
        for(int i = 0; i < CONSTELLATION_MAX; i++){
            adapter.add(new KeyValuePair(String.valueOf(i + 1), CONSTELLATION[i]));
        }
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mSpinner_constellation = (Spinner) findViewById(R.id.setting_constellation_sp);
        mSpinner_constellation.setAdapter(adapter);
        mSpinner_constellation.setSelection(0);
        mSpinner_constellation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        String cons = SpAppPref.getPref(this).getString("CONSTELLATION", "");
        if(StringUtils.isEmptyTrm(cons) == false){
            int consInt = Integer.parseInt(cons);
            // E.g. stored "5" selects position 5, which shows CONSTELLATION[4].
            mSpinner_constellation.setSelection(consInt);
        }
    }

    /**
     * Writes every field to preferences in one commit. Then it either registers the push settings
     * with the server or, when no push token is stored, goes straight to MainActivity. It
     * dereferences fields set by the init methods, so both callers first check that mMailText is
     * set.
     */
    private void update_setting(){
        SharedPreferences pref = SpAppPref.getPref(this);
        SharedPreferences.Editor editor = pref.edit();

        // 郵便番号設定
        editor.putString("ZIP_CODE", mZipcodeText.getText().toString());

        // 都道府県設定
        if(mSpinner_pref != null){
            KeyValuePair keyValuePair = (KeyValuePair)mSpinner_pref.getSelectedItem();
            // The key is rewritten as two digits; e.g. key "7" is stored as "07", which
            // initSpinner_area later parses back to 7. The key must be numeric.
            editor.putString("PREF_CODE", String.format("%1$02d", Integer.parseInt(keyValuePair.getKey())));
            editor.putString("PREF_NAME", keyValuePair.getValue());
        } else {
            // With no prefecture spinner, a fixed code and an empty name are stored.
            editor.putString("PREF_CODE", String.valueOf(44));
            editor.putString("PREF_NAME", "");
        }

        // Empty whenever the city spinner is in use, since the prefecture listener clears this
        // field.
        editor.putString("CITY", mCityText.getText().toString());

        // 市区町村
        if (mSpinner_city != null) {
            // The placeholder's empty key stores an empty CITY_CODE; a null city spinner leaves
            // the stored value untouched.
            KeyValuePair pair = (KeyValuePair) mSpinner_city.getSelectedItem();
            if (StringUtils.isEmptyTrm(pair.getKey())) {
                editor.putString("CITY_CODE", "");
            } else {
                editor.putString("CITY_CODE", pair.getKey());
            }
        }

        editor.putString("TOWN", mTownText.getText().toString());
        editor.putString("ROOM", mRoomText.getText().toString());
        editor.putString("USER_NAME", mUserNameText.getText().toString());
        editor.putString("CONTRIBUTION_NAME", mContributionNameText.getText().toString());
        editor.putString("MAIL", mMailText.getText().toString());
        editor.putString("TEL", mTelText.getText().toString());

        // プッシュ受信設定
        KeyValuePair pair = (KeyValuePair)mSpinner_status.getSelectedItem();
        // PUSH_STATUS is the selected key, "0" or "1"; the receive window is always written as the
        // whole day.
        editor.putString("PUSH_STATUS", pair.getKey());
        editor.putString("PUSH_START_TIME", "00:00");
        editor.putString("PUSH_END_TIME", "24:00");

        pair = (KeyValuePair)mSpinner_push_city.getSelectedItem();
        // Without a city list the spinner has no rows and nothing is selected. Then, as for a
        // missing city spinner above, the stored push city and weather point stay.
        if (pair != null) {
            if(StringUtils.isEmptyTrm(pair.getKey())){
                editor.putString("PUSH_CITY_CODE", "");
                editor.putString("WEATHER_POINT", "");

            } else {
                String cityCode = pair.getKey();
                editor.putString("PUSH_CITY_CODE", cityCode);
                editor.putString("WEATHER_POINT", cityCode);
            }
        }

        // 生年月日
        String birthday = String.valueOf(mPicker_birthday.getYear())
                + String.format("%1$02d", mPicker_birthday.getMonth() + 1)
                + String.format("%1$02d", mPicker_birthday.getDayOfMonth());
        // The date built above is yyyyMMdd with a zero-padded month and day, the format
        // initPicker_birthday reads back; e.g. 1990, month index 2, day 5 gives "19900305".
        editor.putString("YEAR_OF_BIRTH", birthday);

        KeyValuePair genderPair = (KeyValuePair)mSpinner_gender.getSelectedItem();
        // The blank placeholder stores an empty key, which initSpinner_gender skips when
        // reloading.
        if(StringUtils.isEmptyTrm(genderPair.getKey())){
            editor.putString("GENDER_KEY", "");
        } else {
            editor.putString("GENDER_KEY", genderPair.getKey());
        }

        // The key is the spinner position, "" for the placeholder, as initSpinner_constellation
        // reads it back.
        editor.putString("CONSTELLATION", ((KeyValuePair)mSpinner_constellation.getSelectedItem()).getKey());

        // Records the running app's version code along with the settings.
        editor.putInt("OPENED_APP_VERSION", AppVersion.getVersionCode(getApplication()));

        // commit writes synchronously, so the preference reads just below see the values written
        // here.
        editor.commit();

        // Without a push token there is nothing to register, and the else branch goes straight to
        // MainActivity.
        final String token = pref.getString("PUSH_TOKEN", "");

        if(!token.equals("")){
            final String status = pref.getString("PUSH_STATUS", "1"); // 1:受信する 0:受信しない
            // PUSH_STATUS was just written, so its default is never used here. PUSH_CITY_CODE
            // falls back to its default only when no push city was selected and none was stored
            // before.
            final String citycode = pref.getString("PUSH_CITY_CODE", "999999"); // 選択地点

            AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... voids) {
                    String response = null;

                    final SharedPreferences pref = SpAppPref.getPref(SettingVersionUpActivity.this);
                    // user_id and user_key go as separate form fields; the push settings go as one
                    // JSON string in the data field.
                    HashMap<String, String> param = new HashMap<String, String>();
                    param.put("user_id", pref.getString("USER_ID", ""));
                    param.put("user_key", pref.getString("USER_KEY", ""));

                    JSONObject jsonData = new JSONObject();

                    try {
                        jsonData.put("token", token);
                        jsonData.put("status", status); // 1:受信する 0:受信しない
                        jsonData.put("rcvstart", "00:00");
                        jsonData.put("rcvend", "24:00");
                        jsonData.put("citycode", citycode); // 選択地点
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    param.put("data", jsonData.toString());

                    String url = "https://api.example/api/public_html/interface/user/reg_android_token.php";
                    HttpManager http = new HttpManager();

                    try {
                        // Network errors are logged and leave response null, which onPostExecute
                        // handles.
                        response = http.doPost(url, param, "UTF-8");
                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }

                    return response;
                }

                @Override
                protected void onPostExecute(String response) {
                    // On a failed request the activity stays open with a message; the settings
                    // are already saved locally, and OK or skip sends them again.
                    if (response == null) {
                        new AlertDialog.Builder(SettingVersionUpActivity.this).setMessage(R.string.msg_network_ng_2)
                                .setPositiveButton(R.string.ok, null).show();
                        return;
                    }

                    try {
                        // Only parsing decides success: any reply that parses as a JSON object
                        // counts, and its contents are not read. The posted values are then saved
                        // again and MainActivity opens.
                        JSONObject rtnCode = new JSONObject(response);
                        final SharedPreferences pref = SpAppPref.getPref(SettingVersionUpActivity.this);
                        final SharedPreferences.Editor editor = pref.edit();
                        editor.putString("PUSH_STATUS",status);
                        editor.putString("PUSH_START_TIME","00:00");
                        editor.putString("PUSH_END_TIME","24:00");
                        editor.putString("PUSH_CITY_CODE",citycode);
                        editor.commit();

                        // メイン画面に戻る
                        Intent intent = new Intent(SettingVersionUpActivity.this, MainActivity.class);
                        // Calling finish after startActivity takes this screen off the back stack,
                        // so Back from the main screen does not return here.
                        startActivity(intent);
                        finish();

                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage(), e);
                        new AlertDialog.Builder(SettingVersionUpActivity.this).setMessage(R.string.msg_network_ng_2)
                                .setPositiveButton(R.string.ok, null).show();
                    }
                }
            };
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else {
            // Same exit as the success path above, taken at once because nothing needs
            // registering.
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }

    // ホームへ戻る確認ダイアログの生成
    private void createHomeAlertDialog(){
        // The builder is kept rather than a dialog: each show() on it creates a new dialog, and
        // the result of create() at the end is not kept.
        mDispHomeDialog = new AlertDialog.Builder(this);
        mDispHomeDialog.setTitle(R.string.title_warning);
        mDispHomeDialog.setMessage(R.string.backhome_alert_msg_settings);
        mDispHomeDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                finish();
            }
        });
        // Cancel only closes the dialog, leaving the form as it was.
        mDispHomeDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        mDispHomeDialog.create();
    }

    // 入力チェックエラーダイアログの生成
    private void createInputErrAlertDialog(){
        // mInputErrMsg must be set before this runs, because its text is copied into the builder
        // here.
        mInputErrDialog = new AlertDialog.Builder(this);
        mInputErrDialog.setMessage(mInputErrMsg);
        mInputErrDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        mInputErrDialog.create();
    }

    /**
     * Builds a dialog, without showing it, that Back and outside touches cannot dismiss; only OK
     * ends it, and OK closes the activity. The caller must show the returned dialog.
     */
    private AlertDialog createServerErrorDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setCancelable(false);
        alert.setMessage(R.string.msg_network_ng_3);
        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                finish();
            }
        });
        return alert.create();
    }

    /**
     * Back asks for confirmation once the form is built; before that there is no form to lose and
     * it leaves at once. Other keys return false without calling super.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Backキーが押された場合は、確認ダイアログを表示
            case KeyEvent.KEYCODE_BACK:
                if (mDispHomeDialog == null) {
                    finish();
                    return true;
                }
                mDispHomeDialog.show();
                return true;
        }
        return false;
    }
}
