package jp.co.lorretix.umkapp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.HashMap;

import mylib.CompleteSendDialog;
import mylib.DisplayUtils;
import mylib.HttpManager;
import mylib.ImageManager;
import mylib.JSONUtils;
import mylib.MutableLinkMovementMethod;
import mylib.MyMimeTypeUtils;
import mylib.NumberUtils;
import mylib.StringUtils;
import mylib.ViewUtils;
import mylib.survey.SurveyList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the state of one prize entry in fields: the per-field mUse_ and mRequire_ flags read from
 * the prize JSON, the views found once in onCreate, the survey widgets built at runtime, and the
 * picked photo. Most input widgets are paired with a read-only copy on the confirm layout, which
 * is filled only when the user moves forward with the Next button or after the ad screen returns.
 */
public class PrizeFormActivity extends BaseActivity {
    static final String TAG = "PrizeFormActivity";
    static final boolean DEBUG = false;

    /**
     * Request code for the gallery pick that pickPhotoFromGallery starts below Q; onActivityResult
     * matches on it to tell a photo result from the ad result.
     */
    final int REQUEST_SELECT_PHOTO = 3;
    /**
     * Request code for the in-form ad screen started from the Next button; onActivityResult
     * handles it first and returns before any photo handling.
     */
    final int RESULT_KOUKOKU_CODE = 10;
    /**
     * Value of the first city-spinner entry, whose key is empty. Validation compares the selected
     * city value with it to tell that no city was chosen.
     */
    final private String CITY_SELECT_TOP = "市町村";
    /**
     * Number of age entries after the blank one, so the age spinner offers ages 0 to 125 at
     * positions 1 to 126.
     */
    final private int MAX_AGE_SPINNER = 126;
    /**
     * Display texts for the blood-type spinner. Index i pairs with BLOOD_LIST_KEY[i], so both
     * arrays must keep the same length and order.
     */
    final private String[] BLOOD_LIST = { "A型", "B型", "AB型", "O型" };
    /**
     * Keys sent as the blood value for the entry with the same index in BLOOD_LIST.
     */
    final private String[] BLOOD_LIST_KEY = { "A", "B", "AB", "O" };
    /**
     * Display texts for the gender spinner, paired by index with GENDER_LIST_KEY.
     */
    final private String[] GENDER_LIST = { "男性", "女性" };
    /**
     * Gender keys sent as the sex value. initSpinner_gender turns a stored GENDER_KEY preference
     * into a spinner position by adding one, so these keys must stay equal to their index.
     */
    final private String[] GENDER_LIST_KEY = { "0", "1" };
    /**
     * Intent extra that carries the prize id; onCreate reads it only when there is no saved state.
     */
    public static final String INTENT_ACTION_EXTRA_ID = "INTENT_ACTION_EXTRA_ID";

    /**
     * Screen density and width in pixels, read once in onCreate and used to size thumbnails,
     * margins and survey text boxes.
     */
    private float mDensity;
    private int mWidth;
    /**
     * Prize id taken from the intent or the saved state. It goes into every prize request, the ad
     * link and the result-page link, and is handed to the link movement method.
     */
    private String mPrize_id;
    /**
     * Raw prize JSON as fetched. It is saved in the instance state so that a recreated activity
     * can run initForm again without another request.
     */
    private String mResponse;

    private ScrollView mScrollView;
    private LinearLayout mInputLayout;
    private LinearLayout mConfirmLayout;
    private LinearLayout mResultLayout;
    /**
     * Each mRequire_ flag is read from the JSON only when the matching mUse_ flag is on. The Next
     * button treats a field as required only when both flags equal 1.
     */
    private int mRequire_name;
    private int mRequire_furigana;
    private int mRequire_address;
    private int mRequire_present;
    private int mRequire_survey;
    private int mRequire_pic;
    private int mRequire_nickname;
    private int mRequire_age;
    private int mRequire_blood;
    private int mRequire_keyword;
    /**
     * Each mUse_ flag is set from the prize JSON in initForm and shows its field on both the input
     * and confirm layouts. onSaveInstanceState saves a text or spinner field only when its flag is
     * 1.
     */
    private int mUse_name;
    private int mUse_furigana;
    private int mUse_address;
    private int mUse_present;
    private int mUse_survey;
    private int mUse_pic;
    private int mUse_nickname;
    private int mUse_age;
    private int mUse_blood;
    private int mUse_keyword;
    private int mRequire_impression;
    private int mUse_impression;
    /**
     * Nonzero when the prize needs payment. It switches the header, button and result texts and
     * the quit-dialog title, and it makes a payment URL in the upload reply mandatory.
     */
    private int payment_master_id = 0;
    /**
     * Payment URL taken from the upload reply; checkAndMoveGachaPage opens it when it is not
     * empty.
     */
    private String paypayUrl = "";

    private Spinner mSpinner_pref;
    /**
     * Prefecture rows as {code, name}. They are taken from the application model, so they are
     * shared across recreated instances of this activity.
     */
    private ArrayList<String[]> mPrefList = new ArrayList<>();
    private Spinner mSpinner_city;
    /**
     * City rows as {code, name}, refreshed from the application model each time initSpinner_area
     * runs.
     */
    private ArrayList<String[]> mCityList = new ArrayList<>();
    private Spinner mSpinner_present;
    /**
     * Survey widgets for groups 1 to 3: the input check boxes and text boxes, each tagged with its
     * survey number. They stay null while a group is off, and the copy, send, save and clear loops
     * test for that.
     */
    private ArrayList<CheckBox> mSurveyCheckBoxList;
    private ArrayList<CheckBox> mSurveyCheckBoxList2;
    private ArrayList<CheckBox> mSurveyCheckBoxList3;
    private ArrayList<EditText> mSurveyTextList;
    private ArrayList<EditText> mSurveyTextList2;
    private ArrayList<EditText> mSurveyTextList3;

    private Spinner mSpinner_age;
    private Spinner mSpinner_blood;

    private ImageView mPhotoImg;
    private LinearLayout mThumbLayout;
    /**
     * Below Q this is a real file path from the gallery. From Q on it is only a display name such
     * as "default.jpg", used for its extension and to tell that a photo was chosen. Both an empty
     * string and null mean no photo.
     */
    private String mPhotoFilePath = null;
    /**
     * Path of the cache copy made by saveTempPhoto, handed to the photo upload as its file.
     */
    private String mPhotoFilePathTemp = null;
    /**
     * Content URI of the picked photo. saveTempPhoto reads it from Q on, and it is saved in the
     * instance state with the name.
     */
    private Uri mPhotoFileUri = null;

    /**
     * Sampled full decode kept by the file-path routes, so the previous one can be recycled before
     * the next decode and in onDestroy.
     */
    private Bitmap bitmap1;

    private Spinner mSpinner_gender;
    private int mUse_sex;
    private int mRequire_sex;
    private int mRequire_mailaddress;
    private int mUse_mailaddress;
    /**
     * Read-only copies of the survey widgets on the confirm layout, matched to the input widgets
     * by tag and filled only when moving to the confirm screen.
     */
    private ArrayList<CheckBox> mSurveyCheckBoxList_confirm;
    private ArrayList<CheckBox> mSurveyCheckBoxList_confirm2;
    private ArrayList<CheckBox> mSurveyCheckBoxList_confirm3;
    private ArrayList<TextView> mSurveyTextList_confirm;
    private ArrayList<TextView> mSurveyTextList_confirm2;
    private ArrayList<TextView> mSurveyTextList_confirm3;

    /**
     * Interstitial ad loaded in initForm when the prize enables it. setCompleted shows it once,
     * and both of its callbacks set it back to null.
     */
    private InterstitialAd mInterstitialAd = null;
    private FirebaseAnalytics mAnalytics;

    /**
     * Set when the in-form ad returns RESULT_OK. It is saved in the instance state so that the ad
     * is not launched again after recreation.
     */
    private boolean hasKoukokuFinished = false;
    private int mUse_tel;
    private int mRequire_tel;
    private int mUse_survey2;
    private int mRequire_survey2;
    private int mUse_survey3;
    private int mRequire_survey3;
    /**
     * Ad switch and timing strings from the prize JSON. The Next button launches the ad screen
     * only for the pair "1" and "0".
     */
    private String mUseKoukoku;
    private String mKoukokuTiming;
    private EditText mZipcodeText;
    private EditText mCityText;
    private EditText mTownText;
    private EditText mRoomText;
    private EditText mNameText;
    private EditText mFuriganaText;
    private EditText mMailText;
    private EditText mTelText;
    private EditText mKeywordText;
    private EditText mImpressionText;
    private ImageView mPhotoImg_confirm;
    private LinearLayout mThumbLayout_confirm;
    /**
     * Gacha flag and id from the prize JSON. When the flag is 1 and no payment URL came back,
     * completion opens the gacha page instead of the result screen.
     */
    private int mUse_gacha = 0;
    private int mGacha_id = 0;
    private EditText mNicknameText;
    /**
     * Containers into which SurveyList builds its own input and confirm views; they are shown only
     * when SurveyList is in use.
     */
    LinearLayout customSurveyInputBase, customSurveyConfirmBase;
    /**
     * Extra survey built by SurveyList from the prize JSON. initForm creates it only after the
     * has_sent check, and the Next and Reset buttons call it without a null test.
     */
    private SurveyList mSurveyList;

    /**
     * Finds the views, wires the buttons, then starts loading. With saved state it reuses the
     * saved prize JSON and the cached lists, and calls initForm at once if a prefecture list is
     * cached, otherwise it reloads the lists first. Without saved state it fetches the prize JSON
     * in the background and then makes the same check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prize_form);

        // The photo and ad state are restored before the views are found, so that onResume can
        // rebuild the thumbnail and a return from the ad screen does not launch the ad again.
        if (savedInstanceState != null){
            mPhotoFilePath = savedInstanceState.getString("PRIZE_PHOTO");
            mPhotoFileUri = savedInstanceState.getParcelable("PRIZE_PHOTO_URI");
            hasKoukokuFinished = savedInstanceState.getBoolean("HAS_KOUKOKU_FINISHED", false);
        }

        // Obtain the FirebaseAnalytics instance.
        mAnalytics = FirebaseAnalytics.getInstance(this);

        // 画像をリサイズするために画面情報を取得
        DisplayMetrics dm = DisplayUtils.getDisplayMetrics(this);
        mDensity = dm.density;
        // The width in pixels caps the thumbnail width, keeping a margin of 20 dp on narrow
        // screens.
        mWidth = dm.widthPixels;

        mScrollView = (ScrollView) findViewById(R.id.prize_scrollview);
        mInputLayout = (LinearLayout) findViewById(R.id.prize_input_layout);
        mConfirmLayout = (LinearLayout) findViewById(R.id.prize_confirm_layout);
        mResultLayout = (LinearLayout) findViewById(R.id.prize_result_layout);
        mMailText = (EditText)findViewById(R.id.prize_mail_edit);
        mTelText = (EditText)findViewById(R.id.prize_tel_edit);
        mNameText = (EditText)findViewById(R.id.prize_name_edit);
        mFuriganaText = (EditText)findViewById(R.id.prize_furigana_edit);
        mNicknameText = (EditText) findViewById(R.id.prize_nickname_edit);
        mZipcodeText = (EditText)findViewById(R.id.prize_zipcode_edit);
        mCityText = (EditText)findViewById(R.id.prize_city_edit);
        mTownText = (EditText)findViewById(R.id.prize_town_edit);
        mRoomText = (EditText)findViewById(R.id.prize_room_edit);
        mKeywordText = (EditText)findViewById(R.id.prize_keyword_edit);
        mImpressionText = (EditText) findViewById(R.id.prize_impression_edit);
        customSurveyInputBase = (LinearLayout) findViewById(R.id.customSurveyInputBase);
        customSurveyConfirmBase = (LinearLayout) findViewById(R.id.customSurveyConfirmBase);

        // リセットボタン
        findViewById(R.id.prize_reset_btn).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Each button handler set in onCreate calls ViewUtils.protect first. clearData
                // then resets the inputs without asking for confirmation.
                ViewUtils.protect(v);
                clearData();
            }
        });

        // 次へボタン
        findViewById(R.id.prize_confirm_btn).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                ViewUtils.protect(v);
                // 入力チェック
                String userInputMail = mMailText.getText().toString();
                String userInputName = mNameText.getText().toString();
                String userInputFurigana = mFuriganaText.getText().toString();
                String userInputNickname = mNicknameText.getText().toString();
                String userInputZipcode = mZipcodeText.getText().toString();
                KeyValuePair selectedPref = (KeyValuePair)mSpinner_pref.getSelectedItem();
                String userInputPref = selectedPref.getValue();
                KeyValuePair selectedCity = (KeyValuePair)mSpinner_city.getSelectedItem();
                String userInputCity;
                // Where the city text comes from follows the prefecture position. At
                // SpAppPref.PREF_POS the pref listener shows the city spinner, and elsewhere the
                // free-text box. A city spinner left on its first entry yields CITY_SELECT_TOP.
                if(mSpinner_pref.getSelectedItemPosition() == SpAppPref.PREF_POS){ //市町村リストのある県を選択
                    userInputCity = selectedCity.getValue();
                }else{
                    userInputCity = mCityText.getText().toString();
                }
                String userInputTown = mTownText.getText().toString();
                String userInputRoom = mRoomText.getText().toString();
                String userInputKeyword = mKeywordText.getText().toString();
                String userInputBlood = "";
                if(mSpinner_blood != null){
                    userInputBlood = ((KeyValuePair)mSpinner_blood.getSelectedItem()).getValue();
                }
                String userInputAge = "";
                if(mSpinner_age != null){
                    userInputAge = ((KeyValuePair)mSpinner_age.getSelectedItem()).getValue();
                }
                String userInputImpression = mImpressionText.getText().toString();
                String userInputTel = mTelText.getText().toString();
                String userInputGender = "";
                if(mSpinner_gender != null){
                    userInputGender = ((KeyValuePair)mSpinner_gender.getSelectedItem()).getValue();
                }
                String userInputPresent = "";
                if(mSpinner_present != null){
                    userInputPresent = ((KeyValuePair)mSpinner_present.getSelectedItem()).getValue();
                }

                String message;
                // Errors are gathered in field order, joined with CRLF and shown in one dialog.
                // The sb.length test only keeps a separator from leading the text.
                StringBuilder sb = new StringBuilder();
                // The address is checked only when both flags are 1. A city spinner left on its
                // first entry gives CITY_SELECT_TOP and fails the select check, while an empty
                // free-text city fails the input check.
                if(mUse_address == 1){
                    if(mRequire_address == 1){
                        if(StringUtils.isEmptyTrm(userInputZipcode)){
                            if(sb.length() > 0){ sb.append("\r\n"); }
                            sb.append("郵便番号を入力してください。");
                        }
                        if(CITY_SELECT_TOP.equals(userInputCity)){
                            if(sb.length() > 0){ sb.append("\r\n"); }
                            sb.append("市町村を選択してください。");
                        }
                        if(StringUtils.isEmptyTrm(userInputCity)){
                            if(sb.length() > 0){ sb.append("\r\n"); }
                            sb.append("市町村を入力してください。");
                        }
                        if(StringUtils.isEmptyTrm(userInputTown)){
                            if(sb.length() > 0){ sb.append("\r\n"); }
                            sb.append("町名・番地を入力してください。");
                        }
                    }
                }
                if(mUse_name == 1 && mRequire_name == 1){
                    if(StringUtils.isEmptyTrm(userInputName)){
                        if(sb.length() > 0){ sb.append("\r\n"); }
                        sb.append("お名前を入力してください。");
                    }
                }
                if(mUse_furigana == 1 && mRequire_furigana == 1){
                    if(StringUtils.isEmptyTrm(userInputFurigana)){
                        if(sb.length() > 0){ sb.append("\r\n"); }
                        sb.append("フリガナを入力してください。");
                    }else if(!userInputFurigana.matches("^[\\u30A0-\\u30FF|\\s|　]+$")){
                        if(sb.length() > 0){ sb.append("\r\n"); }
                        sb.append("フリガナは全角カタカナで入力してください。");
                    }
                }else if(mUse_furigana == 1 && !StringUtils.isEmptyTrm(userInputFurigana)){
                    if(!userInputFurigana.matches("^[\\u30A0-\\u30FF|\\s|　]+$")){
                        if(sb.length() > 0){ sb.append("\r\n"); }
                        sb.append("フリガナは全角カタカナで入力してください。");
                    }
                }
                if(mUse_nickname == 1 && mRequire_nickname == 1){
                    if(StringUtils.isEmptyTrm(userInputNickname)){
                        if(sb.length() > 0){ sb.append("\r\n"); }
                        sb.append("番組紹介ニックネームを入力してください。");
                    }
                }
                // The age, gender, blood and present spinners start on a blank entry whose value
                // is empty, so leaving them there fails a required check.
                if(mUse_age == 1 && mRequire_age == 1){
                    if(StringUtils.isEmptyTrm(userInputAge)){
                        if(sb.length() > 0){ sb.append("\r\n"); }
                        sb.append("年齢を選択してください。");
                    }
                }
                if(mUse_sex == 1 && mRequire_sex == 1){
                    if(StringUtils.isEmptyTrm(userInputGender)){
                        if(sb.length() > 0){ sb.append("\r\n"); }
                        sb.append("性別を選択してください。");
                    }
                }
                // The one-element array is passed so that AppModel.isValidMailAddress can place a
                // message in index 0, which is appended when the address fails.
                String[] formatErrorMessage = new String[1];
                // A required but empty address gets the missing-address message. Any non-empty
                // address is format-checked, whether required or not.
                if(mUse_mailaddress == 1 && mRequire_mailaddress == 1 && StringUtils.isEmptyTrm(userInputMail)){
                    if(sb.length() > 0){ sb.append("\r\n"); }
                    sb.append("メールアドレスを入力してください。");
                }else if(mUse_mailaddress == 1 && !StringUtils.isEmptyTrm(userInputMail)) {
                    if(!AppModel.isValidMailAddress(userInputMail, formatErrorMessage)){
                        if(sb.length() > 0){ sb.append("\r\n"); }
                        sb.append(formatErrorMessage[0]);
                    }
                }
                if(mUse_tel == 1 && mRequire_tel == 1){
                    if(StringUtils.isEmptyTrm(userInputTel)){
                        if(sb.length() > 0){ sb.append("\r\n"); }
                        sb.append("電話番号を入力してください。");
                    }
                }
                if(mUse_blood == 1 && mRequire_blood == 1){
                    if(StringUtils.isEmptyTrm(userInputBlood)){
                        if(sb.length() > 0){ sb.append("\r\n"); }
                        sb.append("血液型を選択してください。");
                    }
                }
                if(mUse_keyword == 1 && mRequire_keyword == 1){
                    if(StringUtils.isEmptyTrm(userInputKeyword)){
                        if(sb.length() > 0){ sb.append("\r\n"); }
                        sb.append("キーワードを入力してください。");
                    }
                }
                if(mUse_present == 1 && mRequire_present == 1){
                    if(StringUtils.isEmptyTrm(userInputPresent)){
                        if(sb.length() > 0){ sb.append("\r\n"); }
                        sb.append("「").append((((TextView)findViewById(R.id.prize_present_text)).getText().toString())).append("」を入力してください。");
                    }
                }
                // A required survey group passes when at least one of its text boxes holds
                // non-blank text or one of its check boxes is ticked. A group with two boxes and
                // one empty text box passes with only the second box ticked.
                if(mUse_survey == 1 && mRequire_survey == 1){
                    boolean is_empty = true;
                    for (EditText editText : mSurveyTextList) {
                        if(!StringUtils.isEmptyTrm(editText.getText().toString())){
                            is_empty = false;
                        }
                    }
                    for (CheckBox checkBox : mSurveyCheckBoxList) {
                        if(checkBox.isChecked()){
                            is_empty = false;
                        }
                    }
                    if(is_empty){
                        if(sb.length() > 0){ sb.append("\r\n"); }
                        sb.append("「").append((((TextView)findViewById(R.id.prize_survey_title)).getText()).toString()).append("」を入力してください。");
                    }
                }
                if(mUse_survey2 == 1 && mRequire_survey2 == 1){
                    boolean is_empty = true;
                    for (EditText editText : mSurveyTextList2) {
                        if(!StringUtils.isEmptyTrm(editText.getText().toString())){
                            is_empty = false;
                        }
                    }
                    for (CheckBox checkBox : mSurveyCheckBoxList2) {
                        if(checkBox.isChecked()){
                            is_empty = false;
                        }
                    }
                    if(is_empty){
                        if(sb.length() > 0){ sb.append("\r\n"); }
                        sb.append("「").append((((TextView)findViewById(R.id.prize_survey_title2)).getText()).toString()).append("」を入力してください。");
                    }
                }
                if(mUse_survey3 == 1 && mRequire_survey3 == 1){
                    boolean is_empty = true;
                    for (EditText editText : mSurveyTextList3) {
                        if(!StringUtils.isEmptyTrm(editText.getText().toString())){
                            is_empty = false;
                        }
                    }
                    for (CheckBox checkBox : mSurveyCheckBoxList3) {
                        if(checkBox.isChecked()){
                            is_empty = false;
                        }
                    }
                    if(is_empty){
                        if(sb.length() > 0){ sb.append("\r\n"); }
                        sb.append("「").append((((TextView)findViewById(R.id.prize_survey_title3)).getText()).toString()).append("」を入力してください。");
                    }
                }

                // SurveyList adds its own errors as one block, and a blank result adds nothing.
                String message_survey = mSurveyList.createErrorMessage();
                if(!StringUtils.isEmptyTrm(message_survey)){
                    if(sb.length() > 0){ sb.append("\r\n"); }
                    sb.append(message_survey);
                }

                if(mUse_impression == 1 && mRequire_impression == 1){
                    if(StringUtils.isEmptyTrm(userInputImpression)){
                        if(sb.length() > 0){ sb.append("\r\n"); }
                        sb.append("番組の感想を入力してください。");
                    }
                }
                // The photo check reads mPhotoFilePath, which holds a path below Q and a display
                // name from Q on, so it works on every platform level.
                if(mUse_pic == 1 && mRequire_pic == 1){
                    if(StringUtils.isEmptyTrm(mPhotoFilePath)){
                        if(sb.length() > 0){ sb.append("\r\n"); }
                        sb.append("写真を選択してください。");
                    }
                }
                // エラー有り
                if(sb.length() > 0){
                    message = sb.toString();
                    showInputAlertDialog(message);
                    return;
                }

                // 写真情報
                if(mPhotoFilePath != null && !mPhotoFilePath.equals("")) {
                    mPhotoImg_confirm.setImageDrawable(mPhotoImg.getDrawable());
                    mThumbLayout_confirm.setVisibility(View.VISIBLE);
                }

                // 確認画面に現在の入力内容を表示
                ((TextView)findViewById(R.id.prize_confirm_mail)).setText(userInputMail);
                ((TextView)findViewById(R.id.prize_confirm_tel)).setText(userInputTel);
                ((TextView)findViewById(R.id.prize_confirm_name)).setText(userInputName);
                ((TextView)findViewById(R.id.prize_confirm_furigana)).setText(userInputFurigana);
                ((TextView)findViewById(R.id.prize_confirm_zipcode)).setText(userInputZipcode);
                ((TextView)findViewById(R.id.prize_confirm_addr)).setText(userInputPref + userInputCity + userInputTown + userInputRoom);
                ((TextView)findViewById(R.id.prize_confirm_keyword)).setText(userInputKeyword);
                ((TextView)findViewById(R.id.prize_confirm_blood)).setText(userInputBlood);
                ((TextView)findViewById(R.id.prize_confirm_age)).setText(userInputAge);
                ((TextView)findViewById(R.id.prize_confirm_impression)).setText(userInputImpression);
                ((TextView)findViewById(R.id.prize_confirm_nickname)).setText(userInputNickname);
                ((TextView)findViewById(R.id.prize_confirm_gender)).setText(userInputGender);
                ((TextView)findViewById(R.id.prize_confirm_present)).setText(userInputPresent);

                // Copies each ticked state onto the confirm check box with the same tag. Tags are
                // survey numbers, unique within a group, and groups that are off have null lists
                // and are skipped.
                if(mSurveyCheckBoxList != null){
                    for (CheckBox checkBox : mSurveyCheckBoxList) {
                        String tag = (String)checkBox.getTag();
                        for (CheckBox checkBox_confirm : mSurveyCheckBoxList_confirm) {
                            if(tag.equals(checkBox_confirm.getTag())){
                                checkBox_confirm.setChecked(checkBox.isChecked());
                                break;
                            }
                        }
                    }
                }

                // Text answers are copied in the same way, to the confirm text view whose tag
                // matches.
                if(mSurveyTextList != null){
                    for (EditText editText : mSurveyTextList) {
                        String tag = (String)editText.getTag();
                        for (TextView textView_confirm : mSurveyTextList_confirm) {
                            if(tag.equals(textView_confirm.getTag())){
                                textView_confirm.setText(editText.getText());
                                break;
                            }
                        }
                    }
                }

                if(mSurveyCheckBoxList2 != null){
                    for (CheckBox checkBox : mSurveyCheckBoxList2) {
                        String tag = (String)checkBox.getTag();
                        for (CheckBox checkBox_confirm : mSurveyCheckBoxList_confirm2) {
                            if(tag.equals(checkBox_confirm.getTag())){
                                checkBox_confirm.setChecked(checkBox.isChecked());
                                break;
                            }
                        }
                    }
                }

                if(mSurveyTextList2 != null){
                    for (EditText editText : mSurveyTextList2) {
                        String tag = (String)editText.getTag();
                        for (TextView textView_confirm : mSurveyTextList_confirm2) {
                            if(tag.equals(textView_confirm.getTag())){
                                textView_confirm.setText(editText.getText());
                                break;
                            }
                        }
                    }
                }

                if(mSurveyCheckBoxList3 != null){
                    for (CheckBox checkBox : mSurveyCheckBoxList3) {
                        String tag = (String)checkBox.getTag();
                        for (CheckBox checkBox_confirm : mSurveyCheckBoxList_confirm3) {
                            if(tag.equals(checkBox_confirm.getTag())){
                                checkBox_confirm.setChecked(checkBox.isChecked());
                                break;
                            }
                        }
                    }
                }

                if(mSurveyTextList3 != null){
                    for (EditText editText : mSurveyTextList3) {
                        String tag = (String)editText.getTag();
                        for (TextView textView_confirm : mSurveyTextList_confirm3) {
                            if(tag.equals(textView_confirm.getTag())){
                                textView_confirm.setText(editText.getText());
                                break;
                            }
                        }
                    }
                }

                // SurveyList fills its own confirm views from its inputs.
                mSurveyList.showConfirm();

                // キーボードを隠す
                if(getCurrentFocus() != null){
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }

                // アプリ内広告表示
                if("1".equals(mUseKoukoku) && "0".equals(mKoukokuTiming) && !hasKoukokuFinished){
                    // The ad screen is started for a result while the code below still switches to
                    // the confirm layout. onActivityResult then keeps that layout, rebuilds it
                    // after recreation, or returns to input on cancel. A RESULT_OK return sets
                    // hasKoukokuFinished, so the ad runs once per entry.
                    SharedPreferences prefs = SpAppPref.getPref(PrizeFormActivity.this);
                    String url = "https://api.example/api/prize_koukoku.php?id=" + mPrize_id;
                    Intent intent = new Intent( PrizeFormActivity.this, WebKoukokuActivity.class );
                    intent.putExtra("INTENT_ACTION_EXTRA_URL", url);
                    startActivityForResult(intent, RESULT_KOUKOKU_CODE);
                }

                // Firebase Analytics
                Bundle events = new Bundle();
                mAnalytics.logEvent("umk_prize_input_next", events);

                // The layouts are switched last, so a failed check above leaves the input screen
                // untouched.
                mInputLayout.setVisibility(View.GONE);
                mConfirmLayout.setVisibility(View.VISIBLE);
                mScrollView.scrollTo(0, 0);
            }
        });

        // 入力画面に戻るボタン
        findViewById(R.id.prize_modify_btn).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                ViewUtils.protect(v);
                // Firebase Analytics
                Bundle events = new Bundle();
                mAnalytics.logEvent("umk_prize_confirm_edit", events);

                // Going back keeps every input. Nothing on the confirm layout is cleared, because
                // the next move forward overwrites it.
                mConfirmLayout.setVisibility(View.GONE);
                mInputLayout.setVisibility(View.VISIBLE);
            }
        });

        // 確定ボタン
        findViewById(R.id.prize_fix_btn).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                ViewUtils.protect(v);
                // Firebase Analytics
                Bundle events = new Bundle();
                mAnalytics.logEvent("umk_prize_confirm_next", events);

                // The entry JSON is built from the live input widgets, not from the confirm
                // copies. Spinner fields send their key, except age, which is sent as its display
                // value such as "25歳". A spinner whose field is off sends an empty string.
                JSONObject ajax_param = new JSONObject();
                try{
                    ajax_param.put("payment_master_id", payment_master_id);
                    ajax_param.put("k_id", mPrize_id);
                    ajax_param.put("zip", mZipcodeText.getText().toString());
                    // prefcode is sent only when the address is in use, but zip, citycode,
                    // townname and the text fields are always sent, empty when unused.
                    if(mUse_address == 1){
                        ajax_param.put("prefcode", ((KeyValuePair)mSpinner_pref.getSelectedItem()).getKey());
                    }
                    // citycode is the selected city key while the city spinner is visible, and the
                    // free text otherwise. The pref listener keeps this visibility in line with
                    // the position test used by Next.
                    ajax_param.put("citycode", mSpinner_city.getVisibility() == View.VISIBLE ? ((KeyValuePair)mSpinner_city.getSelectedItem()).getKey() : mCityText.getText().toString());
                    // Town and room are joined without a separator, so "1-2-3" and "Room 101"
                    // arrive as "1-2-3Room 101".
                    ajax_param.put("townname", mTownText.getText().toString() + mRoomText.getText().toString());
                    ajax_param.put("name", mNameText.getText().toString());
                    ajax_param.put("furigana", mFuriganaText.getText().toString());
                    ajax_param.put("mailaddress", mMailText.getText().toString());
                    if(mSpinner_gender != null){
                        ajax_param.put("sex", ((KeyValuePair)mSpinner_gender.getSelectedItem()).getKey());
                    }else{
                        ajax_param.put("sex", "");
                    }
                    ajax_param.put("tel", mTelText.getText().toString());
                    if(mSpinner_age != null){
                        ajax_param.put("age", ((KeyValuePair)mSpinner_age.getSelectedItem()).getValue());
                    }else{
                        ajax_param.put("age", "");
                    }
                    if(mSpinner_blood != null){
                        ajax_param.put("blood", ((KeyValuePair)mSpinner_blood.getSelectedItem()).getKey());
                    }else{
                        ajax_param.put("blood", "");
                    }
                    ajax_param.put("keyword", mKeywordText.getText().toString());
                    ajax_param.put("impression", mImpressionText.getText().toString());
                    ajax_param.put("nickname", mNicknameText.getText().toString());
                    if(mSpinner_present != null){
                        ajax_param.put("present", ((KeyValuePair)mSpinner_present.getSelectedItem()).getKey());
                    }else{
                        ajax_param.put("present", "");
                    }

                    // Each survey group becomes an array of {s_id, free_text_input}: one entry per
                    // ticked box with empty text, then one per text box even when it is empty. For
                    // boxes tagged "1" and "2" with only "2" ticked, and text box "3" holding
                    // "abc", the array is
                    // [{"s_id":"2","free_text_input":""},{"s_id":"3","free_text_input":"abc"}].
                    if(mSurveyCheckBoxList != null && mSurveyTextList != null){
                        JSONArray jsonArray = new JSONArray();

                        for (CheckBox checkBox : mSurveyCheckBoxList) {
                            if(checkBox.isChecked()){
                                JSONObject obj = new JSONObject();
                                obj.put("s_id", checkBox.getTag());
                                obj.put("free_text_input", "");
                                jsonArray.put(obj);
                            }
                        }

                        for (EditText editText : mSurveyTextList) {
                                JSONObject obj = new JSONObject();
                                obj.put("s_id", editText.getTag());
                                obj.put("free_text_input", editText.getText().toString());
                                jsonArray.put(obj);
                        }

                        ajax_param.put("survey", jsonArray);
                    }

                    if(mSurveyCheckBoxList2 != null && mSurveyTextList2 != null){
                        JSONArray jsonArray = new JSONArray();

                        for (CheckBox checkBox : mSurveyCheckBoxList2) {
                            if(checkBox.isChecked()){
                                JSONObject obj = new JSONObject();
                                obj.put("s_id", checkBox.getTag());
                                obj.put("free_text_input", "");
                                jsonArray.put(obj);
                            }
                        }

                        for (EditText editText : mSurveyTextList2) {
                            JSONObject obj = new JSONObject();
                            obj.put("s_id", editText.getTag());
                            obj.put("free_text_input", editText.getText().toString());
                            jsonArray.put(obj);
                        }

                        ajax_param.put("survey2", jsonArray);
                    }

                    if(mSurveyCheckBoxList3 != null && mSurveyTextList3 != null){
                        JSONArray jsonArray = new JSONArray();

                        for (CheckBox checkBox : mSurveyCheckBoxList3) {
                            if(checkBox.isChecked()){
                                JSONObject obj = new JSONObject();
                                obj.put("s_id", checkBox.getTag());
                                obj.put("free_text_input", "");
                                jsonArray.put(obj);
                            }
                        }

                        for (EditText editText : mSurveyTextList3) {
                            JSONObject obj = new JSONObject();
                            obj.put("s_id", editText.getTag());
                            obj.put("free_text_input", editText.getText().toString());
                            jsonArray.put(obj);
                        }

                        ajax_param.put("survey3", jsonArray);
                    }

                    // SurveyList writes its own answers into the same object.
                    mSurveyList.appendSendData(ajax_param);

                    // hasPic needs the photo field in use and a non-empty mPhotoFilePath, so a
                    // photo chosen earlier is ignored when the prize has no photo field.
                    boolean hasPic = mUse_pic == 1 && !(mPhotoFilePath == null || mPhotoFilePath.equals(""));
                    if(hasPic){
                        ajax_param.put("use_pic", "1");
                    }else{
                        ajax_param.put("use_pic", "0");
                    }

                    // The confirm layout is hidden during the upload, and only a photo entry shows
                    // the result layout at once. Each failure in uploadPrizeData and uploadPhoto
                    // shows the confirm layout again.
                    mConfirmLayout.setVisibility(View.GONE);
                    if(hasPic){
                        mResultLayout.setVisibility(View.VISIBLE);
                    }

                    // The stored user id and key go with the entry; empty strings are sent when
                    // they were never stored.
                    SharedPreferences prefs = SpAppPref.getPref(PrizeFormActivity.this);
                    ajax_param.put("rnb_id", prefs.getString("USER_ID", ""));
                    ajax_param.put("rnb_key", prefs.getString("USER_KEY", ""));

                    uploadPrizeData(ajax_param, hasPic);
                }catch(JSONException e){

                }
            }
        });

        // OKボタン
        findViewById(R.id.prize_result_btn_exit).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                ViewUtils.protect(v);

                // CLEAR_TOP with SINGLE_TOP returns to an existing MainActivity on the back stack
                // and removes the activities above it, this one included.
                Intent intent = new Intent(PrizeFormActivity.this, MainActivity.class);
                intent.addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                startActivity(intent);
            }
        });

        mPhotoImg = (ImageView) findViewById(R.id.prize_image);
        mThumbLayout = (LinearLayout) findViewById(R.id.prize_thumb_layout);

        // ギャラリーボタン
        ((ImageView) findViewById(R.id.prize_btn_photo_select)).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                ViewUtils.protect(v);
                // From TIRAMISU on, the system photo picker is used without any storage
                // permission. Below that the read permission is requested with request code 0, and
                // onRequestPermissionsResult continues to pickPhotoFromGallery.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(getApplicationContext())) {
                        photoPickerLauncherImage.launch(new PickVisualMediaRequest.Builder()
                                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE).build());
                    } else {
                        Toast.makeText(getApplicationContext(),
                                "この端末によるファイル選択(Photo Picker)はご利用できません。",
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    ActivityCompat.requestPermissions(PrizeFormActivity.this,
                            new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
                }
            }
        });

        mPhotoImg_confirm = (ImageView) findViewById(R.id.prize_confirm_image);
        mThumbLayout_confirm = (LinearLayout) findViewById(R.id.prize_confirm_thumb_layout);


        // This second restore step runs after all views are wired. The prize id and JSON come from
        // the bundle, and the lists come from the application model, which lives as long as the
        // process.
        if(savedInstanceState != null){
            mPrize_id = savedInstanceState.getString("PRIZE_ID", null);
            mResponse = savedInstanceState.getString("PRIZE_JSON_RESPONSE");
            this.mPrefList = ((CustomApplication)getApplicationContext()).getModel().getPrefList();
            this.mCityList = ((CustomApplication)getApplicationContext()).getModel().getCityList();

            // 既存のデータがあるか
            if(mPrefList != null && mPrefList.size() != 0){
                initForm(mResponse, savedInstanceState);
                return;
            }

            // The saved bundle is passed down the load chain, so initForm can still restore the
            // inputs after the lists are fetched again.
            loadPrefData(savedInstanceState);
        }else{
            Intent intent = getIntent();
            if(intent != null){
                mPrize_id = intent.getStringExtra(INTENT_ACTION_EXTRA_ID);
                final SharedPreferences prefs = SpAppPref.getPref(PrizeFormActivity.this);
                final String userId = prefs.getString("USER_ID", "");

                // Fetches the prize JSON off the main thread with the prize id and stored user id.
                // A network error returns null, which initForm treats as nothing to build.
                new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void... params) {
                        HttpManager hm = new HttpManager();
                        String url = "https://api.example/api/public_html/interface/prize/get_prize2.php?id=" + mPrize_id + "&user_id=" + userId;

                        String response = null;
                        try {
                            response = hm.doGet(url);
                        } catch (IOException e) {
                            // 接続エラー時はnullを返す
                        }
                        return response;
                    }

                    @Override
                    protected void onPostExecute(String response) {
                        // The response is stored even when null, so onSaveInstanceState saves
                        // exactly what was fetched.
                        mResponse = response;

                        mPrefList = ((CustomApplication)getApplicationContext()).getModel().getPrefList();

                        // 既存のデータがあるか
                        if(mPrefList != null && mPrefList.size() != 0){
                            initForm(response, null);
                            return;
                        }

                        loadPrefData(null);
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Saves the prize id and JSON so the form can be rebuilt, plus the photo, the ad flag and the
     * current value of each field in use. Spinners are saved as positions, which restore correctly
     * only because initForm builds the same adapters from the same JSON and lists.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("PRIZE_ID", mPrize_id);
        outState.putString("PRIZE_JSON_RESPONSE", mResponse);
        outState.putString("PRIZE_PHOTO", mPhotoFilePath);
        outState.putParcelable("PRIZE_PHOTO_URI", mPhotoFileUri);
        outState.putBoolean("HAS_KOUKOKU_FINISHED", hasKoukokuFinished);

        if(mUse_address == 1){
            // 住所・氏名
            outState.putString("PRIZE_ZIPCODE", mZipcodeText.getText().toString());
            outState.putInt("PRIZE_PREF", mSpinner_pref.getSelectedItemPosition());
            // The city position is saved only while the spinner is visible. On restore, initForm
            // reads it only when the saved prefecture position is SpAppPref.PREF_POS.
            if(mSpinner_city.getVisibility() == View.VISIBLE){
                outState.putInt("PRIZE_CITY_CODE", mSpinner_city.getSelectedItemPosition());
            }
            outState.putString("PRIZE_CITY_TEXT", mCityText.getText().toString());
            outState.putString("PRIZE_TOWN_TEXT", mTownText.getText().toString());
            outState.putString("PRIZE_ROOM_TEXT", mRoomText.getText().toString());
        }
        if(mUse_name == 1){
            outState.putString("PRIZE_NAME", mNameText.getText().toString());
        }
        if(mUse_furigana == 1){
            outState.putString("PRIZE_FURIGANA", mFuriganaText.getText().toString());
        }
        if(mUse_nickname == 1){
            outState.putString("PRIZE_NICKNAME", mNicknameText.getText().toString());
        }
        if(mUse_mailaddress == 1){
            outState.putString("PRIZE_MAILADDRESS", mMailText.getText().toString());
        }
        if(mUse_tel == 1){
            outState.putString("PRIZE_TEL", mTelText.getText().toString());
        }
        if(mUse_keyword == 1){
            outState.putString("PRIZE_KEYWORD", mKeywordText.getText().toString());
        }

        // 番組の感想
        if(mUse_impression == 1){
            outState.putString("PRIZE_IMPRESSION", mImpressionText.getText().toString());
        }

        // 年齢
        if(mUse_age == 1){
            outState.putInt("PRIZE_AGE", mSpinner_age.getSelectedItemPosition());
        }

        // 性別
        if(mUse_sex == 1){
            outState.putInt("PRIZE_GENDER", mSpinner_gender.getSelectedItemPosition());
        }

        // 血液型
        if(mUse_blood == 1){
            outState.putInt("PRIZE_BLOOD", mSpinner_blood.getSelectedItemPosition());
        }

        // プレゼント
        if(mUse_present == 1){
            outState.putInt("PRIZE_PRESENT", mSpinner_present.getSelectedItemPosition());
        }

        // アンケート
        if(mUse_survey == 1){
            // Ticked boxes are saved as their tags. Text boxes are saved in order, empty ones
            // included, so createSurveyLayout can give the n-th saved text to the n-th text box of
            // the group.
            if(mSurveyCheckBoxList != null && mSurveyCheckBoxList.size() > 0){
                ArrayList<String> tmpArr1 = new ArrayList<>();
                for (CheckBox checkBox : mSurveyCheckBoxList) {
                    if(checkBox.isChecked()){
                        tmpArr1.add(checkBox.getTag().toString());
                    }
                }
                outState.putStringArrayList("PRIZE_SURVEY_CHECK1", tmpArr1);
            }
            if(mSurveyTextList != null && mSurveyTextList.size() > 0){
                ArrayList<String> tmpArr2 = new ArrayList<String>();
                for (EditText editText : mSurveyTextList) {
                        tmpArr2.add(editText.getText().toString());
                }
                outState.putStringArrayList("PRIZE_SURVEY_TEXT1", tmpArr2);
            }
        }
        if(mUse_survey2 == 1){
            if(mSurveyCheckBoxList2 != null && mSurveyCheckBoxList2.size() > 0){
                ArrayList<String> tmpArr1 = new ArrayList<>();
                for (CheckBox checkBox : mSurveyCheckBoxList2) {
                    if(checkBox.isChecked()){
                        tmpArr1.add(checkBox.getTag().toString());
                    }
                }
                outState.putStringArrayList("PRIZE_SURVEY_CHECK2", tmpArr1);
            }
            if(mSurveyTextList2 != null && mSurveyTextList2.size() > 0){
                ArrayList<String> tmpArr2 = new ArrayList<>();
                for (EditText editText : mSurveyTextList2) {
                        tmpArr2.add(editText.getText().toString());
                }
                outState.putStringArrayList("PRIZE_SURVEY_TEXT2", tmpArr2);
            }
        }
        if(mUse_survey3 == 1){
            if(mSurveyCheckBoxList3 != null && mSurveyCheckBoxList3.size() > 0){
                ArrayList<String> tmpArr1 = new ArrayList<>();
                for (CheckBox checkBox : mSurveyCheckBoxList3) {
                    if(checkBox.isChecked()){
                        tmpArr1.add(checkBox.getTag().toString());
                    }
                }
                outState.putStringArrayList("PRIZE_SURVEY_CHECK3", tmpArr1);
            }
            if(mSurveyTextList3 != null && mSurveyTextList3.size() > 0){
                ArrayList<String> tmpArr2 = new ArrayList<>();
                for (EditText editText : mSurveyTextList3) {
                    tmpArr2.add(editText.getText().toString());
                }
                outState.putStringArrayList("PRIZE_SURVEY_TEXT3", tmpArr2);
            }
        }
        // SurveyList saves its own answers, and only when it is in use.
        if(mSurveyList != null && mSurveyList.getUse()){
            mSurveyList.onSaveInstanceStateForPrize(outState);
        }
    }

    /**
     * Rebuilds the confirm screen when the ad returned RESULT_OK but the activity had been
     * recreated meanwhile, resetting the layouts. It repeats the copying done by Next without
     * validating again, since the input was checked before the ad started. It then shows the
     * confirm rows and ends on the confirm layout.
     */
    private void afterRecreateByKoukoku(){
        // サムネイルが消えていれば再作成
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !StringUtils.isEmptyTrm(mPhotoFilePath)){
            if(mThumbLayout.getVisibility() == View.GONE){
                reCreateThumb(mPhotoFilePath);
            }
        }

        String userInputMail = mMailText.getText().toString();
        String userInputName = mNameText.getText().toString();
        String userInputFurigana = mFuriganaText.getText().toString();
        String userInputNickname = mNicknameText.getText().toString();
        String userInputZipcode = mZipcodeText.getText().toString();
        String userInputPref = "";
        String userInputCity = "";
        String userInputTown = "";
        String userInputRoom = "";
        // If the area spinners were not built yet, they are built now, and the address parts stay
        // empty on the confirm screen.
        if(mSpinner_pref == null){
            initSpinner_area();
        } else {
            userInputPref = ((KeyValuePair) mSpinner_pref.getSelectedItem()).getValue();
            KeyValuePair selectedCity = (KeyValuePair) mSpinner_city.getSelectedItem();
            if (mSpinner_pref.getSelectedItemPosition() == SpAppPref.PREF_POS) { //市町村リストのある県を選択
                userInputCity = selectedCity.getValue();
            } else {
                userInputCity = mCityText.getText().toString();
            }
            userInputTown = mTownText.getText().toString();
            userInputRoom = mRoomText.getText().toString();
        }
        String userInputKeyword = mKeywordText.getText().toString();
        String userInputBlood = "";
        if(mSpinner_blood != null){
            userInputBlood = ((KeyValuePair) mSpinner_blood.getSelectedItem()).getValue();
        }
        String userInputAge = "";
        if(mSpinner_age != null){
            userInputAge = ((KeyValuePair) mSpinner_age.getSelectedItem()).getValue();
        }
        String userInputImpression = mImpressionText.getText().toString();
        String userInputTel = mTelText.getText().toString();
        String userInputGender = "";
        if(mSpinner_gender != null){
            userInputGender = ((KeyValuePair) mSpinner_gender.getSelectedItem()).getValue();
        }
        String userInputPresent = "";
        if(mSpinner_present != null){
            userInputPresent = ((KeyValuePair) mSpinner_present.getSelectedItem()).getValue();
        }

        // Unlike the Next button, this hides the confirm image explicitly when no photo is chosen.
        if(mUse_pic == 1){
            if(!StringUtils.isEmptyTrm(mPhotoFilePath)){
                mPhotoImg_confirm.setImageDrawable(mPhotoImg.getDrawable());
                mPhotoImg_confirm.setVisibility(View.VISIBLE);
                mThumbLayout_confirm.setVisibility(View.VISIBLE);
            }else{
                mPhotoImg_confirm.setVisibility(View.GONE);
            }
        }

        // 確認画面に現在の入力内容を表示
        ((TextView)findViewById(R.id.prize_confirm_mail)).setText(userInputMail);
        ((TextView)findViewById(R.id.prize_confirm_tel)).setText(userInputTel);
        ((TextView)findViewById(R.id.prize_confirm_name)).setText(userInputName);
        ((TextView)findViewById(R.id.prize_confirm_furigana)).setText(userInputFurigana);
        ((TextView)findViewById(R.id.prize_confirm_zipcode)).setText(userInputZipcode);
        ((TextView)findViewById(R.id.prize_confirm_addr)).setText(userInputPref + userInputCity + userInputTown + userInputRoom);
        ((TextView)findViewById(R.id.prize_confirm_keyword)).setText(userInputKeyword);
        ((TextView)findViewById(R.id.prize_confirm_blood)).setText(userInputBlood);
        ((TextView)findViewById(R.id.prize_confirm_age)).setText(userInputAge);
        ((TextView)findViewById(R.id.prize_confirm_impression)).setText(userInputImpression);
        ((TextView)findViewById(R.id.prize_confirm_nickname)).setText(userInputNickname);
        ((TextView)findViewById(R.id.prize_confirm_gender)).setText(userInputGender);
        ((TextView)findViewById(R.id.prize_confirm_present)).setText(userInputPresent);

        if(mSurveyCheckBoxList != null){
            for (CheckBox checkBox : mSurveyCheckBoxList) {
                String tag = (String)checkBox.getTag();
                for (CheckBox checkBox_confirm : mSurveyCheckBoxList_confirm) {
                    if(tag.equals(checkBox_confirm.getTag())){
                        checkBox_confirm.setChecked(checkBox.isChecked());
                        break;
                    }
                }
            }
        }

        if(mSurveyTextList != null){
            for (EditText editText : mSurveyTextList) {
                String tag = (String)editText.getTag();
                for (TextView textView_confirm : mSurveyTextList_confirm) {
                    if(tag.equals(textView_confirm.getTag())){
                        textView_confirm.setText(editText.getText());
                        break;
                    }
                }
            }
        }

        if(mSurveyCheckBoxList2 != null){
            for (CheckBox checkBox : mSurveyCheckBoxList2) {
                String tag = (String)checkBox.getTag();
                for (CheckBox checkBox_confirm : mSurveyCheckBoxList_confirm2) {
                    if(tag.equals(checkBox_confirm.getTag())){
                        checkBox_confirm.setChecked(checkBox.isChecked());
                        break;
                    }
                }
            }
        }

        if(mSurveyTextList2 != null){
            for (EditText editText : mSurveyTextList2) {
                String tag = (String)editText.getTag();
                for (TextView textView_confirm : mSurveyTextList_confirm2) {
                    if(tag.equals(textView_confirm.getTag())){
                        textView_confirm.setText(editText.getText());
                        break;
                    }
                }
            }
        }

        if(mSurveyCheckBoxList3 != null){
            for (CheckBox checkBox : mSurveyCheckBoxList3) {
                String tag = (String)checkBox.getTag();
                for (CheckBox checkBox_confirm : mSurveyCheckBoxList_confirm3) {
                    if(tag.equals(checkBox_confirm.getTag())){
                        checkBox_confirm.setChecked(checkBox.isChecked());
                        break;
                    }
                }
            }
        }

        if(mSurveyTextList3 != null){
            for (EditText editText : mSurveyTextList3) {
                String tag = (String)editText.getTag();
                for (TextView textView_confirm : mSurveyTextList_confirm3) {
                    if(tag.equals(textView_confirm.getTag())){
                        textView_confirm.setText(editText.getText());
                        break;
                    }
                }
            }
        }

        mSurveyList.showConfirm();


        // キーボードを隠す
        if(getCurrentFocus() != null){
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        findViewById(R.id.prize_confirm_addr_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.prize_confirm_name_layout).setVisibility(View.VISIBLE);
        if(mUse_furigana == 1){
            findViewById(R.id.prize_confirm_furigana_layout).setVisibility(View.VISIBLE);
        }
        if(mUse_nickname == 1){
            findViewById(R.id.prize_confirm_nickname_layout).setVisibility(View.VISIBLE);
        }
        if(mUse_age == 1){
            findViewById(R.id.prize_confirm_age_layout).setVisibility(View.VISIBLE);
        }
        if(mUse_sex == 1){
            findViewById(R.id.prize_confirm_gender_layout).setVisibility(View.VISIBLE);
        }
        if(mUse_mailaddress == 1){
            findViewById(R.id.prize_confirm_mail_layout).setVisibility(View.VISIBLE);
        }
        if(mUse_tel == 1){
            findViewById(R.id.prize_confirm_tel_layout).setVisibility(View.VISIBLE);
        }
        if(mUse_blood == 1){
            findViewById(R.id.prize_confirm_blood_layout).setVisibility(View.VISIBLE);
        }
        if(mUse_keyword == 1){
            findViewById(R.id.prize_confirm_keyword_layout).setVisibility(View.VISIBLE);
        }
        if(mUse_present == 1){
            findViewById(R.id.prize_confirm_present_layout).setVisibility(View.VISIBLE);
        }
        if(mUse_survey == 1){
            findViewById(R.id.prize_confirm_survey_layout).setVisibility(View.VISIBLE);
        }
        if(mUse_survey2 == 1){
            findViewById(R.id.prize_confirm_survey_layout2).setVisibility(View.VISIBLE);
        }
        if(mUse_survey3 == 1){
            findViewById(R.id.prize_confirm_survey_layout3).setVisibility(View.VISIBLE);
        }
        // The extra survey containers are shown only when SurveyList is in use.
        if (mSurveyList != null && mSurveyList.getUse()) {
            customSurveyInputBase.setVisibility(View.VISIBLE);
            customSurveyConfirmBase.setVisibility(View.VISIBLE);
        }

        mInputLayout.setVisibility(View.GONE);
        mConfirmLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Below Q, a thumbnail that is gone after recreation is decoded again from the saved file
     * path. From Q on the name cannot be decoded as a file, so nothing is rebuilt here.
     */
    @Override
    protected void onResume(){
        super.onResume();

        // サムネイルが消えていれば再作成
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !StringUtils.isEmptyTrm(mPhotoFilePath)){
            if(mThumbLayout.getVisibility() == View.GONE){
                reCreateThumb(mPhotoFilePath);
            }
        }
    }

    /**
     * Decodes the file at path into the input thumbnail. It reads only the bounds first, then
     * samples large images down and scales them to maxWidth, keeping their proportions. With
     * density 3.0 on a 1080-pixel screen, maxWidth is min(720, 1080 - 60) = 720. A 4000x3000 photo
     * gives ratio 0.75, maxHeight 540 and inSampleSize 4000/720 = 5, which the decoder rounds down
     * to 4, so a 1000x750 decode is scaled to 720x540.
     */
    private void reCreateThumb(String path) {
        mPhotoFilePath = path;

        // 画像サイズを取得
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, decodeFile fills outWidth and outHeight and returns no
        // pixels.
        Bitmap bitmap = BitmapFactory.decodeFile(mPhotoFilePath, opt);
        float ratio = ((float) opt.outHeight) / opt.outWidth;
        int maxWidth = Math.min((int) Math.ceil(240 * mDensity), mWidth - (int) Math.ceil(20 * mDensity));
        int maxHeight = (int) Math.ceil(maxWidth * ratio);

        // 一定のサイズ以上なら 1/2（もしくは1/4）に縮小
        opt.inJustDecodeBounds = false;
        if (opt.outWidth > maxWidth) {
            // The integer division happens before Math.floor, so the floor has no further effect;
            // a width of 1500 against 720 gives 2.
            opt.inSampleSize = (int) Math.floor(opt.outWidth / maxWidth);

            // The previous sampled decode is recycled before it is replaced.
            if(bitmap1 != null){
                bitmap1.recycle();
            }

            bitmap1 = BitmapFactory.decodeFile(mPhotoFilePath, opt);
            // A failed decode shows the image warning and leaves the thumbnail as it was.
            if(bitmap1 == null){
                showImageAlertDialog();
                return;
            }

            bitmap = Bitmap.createScaledBitmap(bitmap1, maxWidth, maxHeight, false);
        } else {
            bitmap = BitmapFactory.decodeFile(mPhotoFilePath, opt);
            if(bitmap == null){
                showImageAlertDialog();
                return;
            }
        }

        mPhotoImg.setImageBitmap(bitmap);
        mThumbLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the network error and finishes the activity on OK. It does nothing while the activity
     * is already finishing, so no dialog is attached to a closing window.
     */
    private void showServerErrorDialog(){
        if(isFinishing()){ return; }

        AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
        alertDlg.setTitle(R.string.title_error);
        alertDlg.setMessage(R.string.msg_network_ng);
        alertDlg.setPositiveButton(
                R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        AlertDialog alert = alertDlg.create();
        alert.show();
    }

    /**
     * Tells the user that the read permission was refused; OK only closes the dialog.
     */
    private void showPermissionErrorDialog(){
        AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
        alertDlg.setTitle(R.string.title_error);
        alertDlg.setMessage(R.string.msg_read_permission_ng);
        alertDlg.setPositiveButton(
                R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        AlertDialog alert = alertDlg.create();
        alert.show();
    }

    /**
     * Fetches the prefecture list, stores the rows with a non-empty prefcode in the application
     * model, then chains to loadCityData with the same bundle. A network failure or malformed JSON
     * shows the server error dialog, which closes the activity.
     */
    private void loadPrefData(final Bundle savedInstanceState) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                HttpManager hm = new HttpManager();
                String url = "https://api.example/api/public_html/interface/get_pref_list.php";

                String response = null;
                try {
                    response = hm.doGet(url);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }

                return response;
            }

            @Override
            protected void onPostExecute(String result) {
                if(result == null){
                    showServerErrorDialog();
                    return;
                }

                try {
                    JSONArray json_array = new JSONArray(result);
                    ArrayList<String[]> prefList = new ArrayList<>();
                    int prefCount = json_array.length();
                    for(int i = 0; i < prefCount; i++){
                        JSONObject obj = (JSONObject)json_array.get(i);
                        String key = JSONUtils.optString(obj, "prefcode", "");
                        // Rows without a prefcode are dropped, so the spinner positions count only
                        // the rows kept.
                        if(!key.equals("")){
                            String value = JSONUtils.optString(obj, "prefname", "");
                            String[] tbl = new String[2];
                            tbl[0] = key;
                            tbl[1] = value;
                            prefList.add(tbl);
                        }
                    }
                    ((CustomApplication)getApplicationContext()).getModel().setPrefList(prefList);

                    loadCityData(savedInstanceState);
                } catch (JSONException e) {
                    showServerErrorDialog();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fetches the city list, keeps the rows whose code starts with "45", stores them in the
     * application model, and then runs initForm with the prize JSON and the bundle if a prefecture
     * list is present.
     */
    private void loadCityData(final Bundle savedInstanceState) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                HttpManager hm = new HttpManager();
                String url = "https://api.example/api/public_html/interface/get_city_list.php";

                String response = null;
                try {
                    response = hm.doGet(url);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }

                return response;
            }

            @Override
            protected void onPostExecute(String result) {
                if(result == null){
                    showServerErrorDialog();
                    return;
                }

                try {
                    JSONArray json_array = new JSONArray(result);
                    ArrayList<String[]> cityList = new ArrayList<>();
                    int cityCount= json_array.length();
                    for(int i = 0; i < cityCount; i++){
                        JSONObject obj = (JSONObject)json_array.get(i);
                        String key = JSONUtils.optString(obj, "citycode", "");
                        if(!key.equals("")){
                            String value = JSONUtils.optString(obj, "cityname", "");
                            if("45".equals(key.substring(0,2))){ //県コード45の市町村のみ登録
                                String[] tbl = new String[2];
                                tbl[0] = key;
                                tbl[1] = value;
                                cityList.add(tbl);
                            }
                        }
                    }
                    ((CustomApplication)getApplicationContext()).getModel().setCityList(cityList);


                    // The prefecture list is read back from the model. If it is empty, the load
                    // ends in the server error dialog instead of a form.
                    mPrefList = ((CustomApplication)getApplicationContext()).getModel().getPrefList();
                    if(mPrefList != null && mPrefList.size() != 0){
                        initForm(mResponse, savedInstanceState);
                        return;
                    }

                    showServerErrorDialog();
                } catch (JSONException e) {
                    showServerErrorDialog();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * One-button dialog for messages that come from the server, such as a failed purchase.
     */
    private void showMessageDialog(String title, String message){
        AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
        alertDlg.setTitle(title);
        alertDlg.setMessage(message);
        alertDlg.setPositiveButton(
                R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        AlertDialog alert = alertDlg.create();
        alert.show();
    }

    /**
     * Dialog for a failed send. It only closes, leaving the confirm layout for another try.
     */
    private void showSendErrorDialog(){
        AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
        alertDlg.setTitle(R.string.title_error);
        alertDlg.setMessage("データの送信に失敗しました。");
        alertDlg.setPositiveButton(
                R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        AlertDialog alert = alertDlg.create();
        alert.show();
    }

    /**
     * Warns that the picked image could not be decoded; the previous photo stays.
     */
    private void showImageAlertDialog(){
        AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
        alertDlg.setTitle(R.string.title_warning);
        alertDlg.setMessage("画像の読み込みに失敗しました。");
        alertDlg.setPositiveButton(
                R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        AlertDialog alert = alertDlg.create();
        alert.show();
    }

    /**
     * Asks before leaving the input or confirm screen, using a separate title for a payment prize.
     * OK logs which screen was left and finishes; Cancel does nothing.
     */
    private void showBackAlertDialog(){
        AlertDialog.Builder alertDlg = new AlertDialog.Builder(PrizeFormActivity.this);

        if(payment_master_id != 0){
            alertDlg.setTitle(R.string.prize_quit_title_pay);
        }else{
            alertDlg.setTitle(R.string.prize_quit_title);
        }
        alertDlg.setMessage(R.string.prize_quit_message);
        alertDlg.setPositiveButton(
                R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(mInputLayout.getVisibility() == View.VISIBLE){
                            // Firebase Analytics
                            Bundle events = new Bundle();
                            mAnalytics.logEvent("umk_prize_input_prev", events);
                        }

                        if(mConfirmLayout.getVisibility() == View.VISIBLE){
                            // Firebase Analytics
                            Bundle events = new Bundle();
                            mAnalytics.logEvent("umk_prize_confirm_prev", events);
                        }

                        PrizeFormActivity.this.finish();
                    }
                });
        alertDlg.setNegativeButton(
                R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        AlertDialog alert = alertDlg.create();
        alert.show();
    }

    /**
     * Shows the gathered validation errors without a title.
     */
    private void showInputAlertDialog(String message){
        AlertDialog.Builder alertDlg = new AlertDialog.Builder(PrizeFormActivity.this);
        alertDlg.setMessage(message);
        alertDlg.setPositiveButton(
                R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        AlertDialog alert = alertDlg.create();
        alert.show();
    }

    /**
     * Sends the entry JSON and decides the next step from the reply. A transport, JSON or
     * response-code failure shows the confirm layout again with an error. A payment prize also
     * needs a payment URL. A photo entry continues with uploadPhoto under the file name the server
     * returns in detail, and any other entry is complete.
     */
    private void uploadPrizeData(JSONObject ajax_param, final boolean has_photo){
        new AsyncTask<String, Void, String>(){

            @Override
            protected String doInBackground(String... params){
                HttpManager hm = new HttpManager();
                String url = "https://api.example/api/public_html/interface/prize/send_prize_entry.php";

                String response = null;
                try {
                    // The JSON text is sent as the bytes of a file named subscriptionData.txt in
                    // the CT part; getBytes uses the platform default charset, which is UTF-8 on
                    // Android.
                    response = hm.doFileUpload(url, "CT", "subscriptionData.txt", params[0].getBytes());
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return response;
            }

            @Override
            protected void onPostExecute(String response){
                if(response == null){
                    mConfirmLayout.setVisibility(View.VISIBLE);
                    mResultLayout.setVisibility(View.GONE);
                    showSendErrorDialog();
                    return;
                }

                try{
                    JSONObject json_object = new JSONObject(response);
                    // レスポンスコードチェック
                    String responseCode = JSONUtils.optString(json_object, "responseCode");
                    // "0" means success. "300" carries a server message about a failed purchase,
                    // with a default text when it is missing, and any other code gets the generic
                    // send error.
                    if(!"0".equals(responseCode)) {
                        // エラー応答
                        mConfirmLayout.setVisibility(View.VISIBLE);
                        mResultLayout.setVisibility(View.GONE);
                        if("300".equals(responseCode)){
                            String message = json_object.optString("message", "エラーが発生しました");
                            showMessageDialog("商品の購入に失敗しました", message);
                        }else {
                            showSendErrorDialog();
                        }
                        return;
                    }

                    // A payment prize whose reply has no payment URL is treated as a failed
                    // purchase, even though the response code was "0".
                    if (payment_master_id != 0) {
                        paypayUrl = json_object.optString("paypayUrl");
                        if (paypayUrl == null || "".equals(paypayUrl)) {
                            mConfirmLayout.setVisibility(View.VISIBLE);
                            mResultLayout.setVisibility(View.GONE);
                            String message = json_object.optString("message", "エラーが発生しました");
                            showMessageDialog("商品の購入に失敗しました", message);
                            return;
                        }
                    }

                    if(has_photo == true){
                        // detail holds the server-side name for the photo file, and an empty value
                        // counts as a failed send.
                        String filepath = JSONUtils.optString(json_object, "detail");
                        if(filepath.equals("")){
                            mConfirmLayout.setVisibility(View.VISIBLE);
                            mResultLayout.setVisibility(View.GONE);
                            showSendErrorDialog();
                            return;
                        }

                        uploadPhoto(filepath);
                    }else{
                        setCompleted();
                    }
                }catch(JSONException e){
                    Log.e(TAG, e.getMessage(), e);
                    mConfirmLayout.setVisibility(View.VISIBLE);
                    mResultLayout.setVisibility(View.GONE);
                    showSendErrorDialog();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ajax_param.toString());

    }

    /**
     * Logs the end of the entry, then shows the interstitial ad if one has loaded, hiding both
     * layouts behind it. Whether the ad is dismissed or fails to show, the reference is dropped
     * and checkAndMoveGachaPage runs. Without a loaded ad it goes there directly.
     */
    private void setCompleted(){
        // Firebase Analytics
        Bundle events = new Bundle();
        mAnalytics.logEvent("umk_prize_end", events);

        if(mInterstitialAd != null){
            // 広告表示
            mConfirmLayout.setVisibility(View.GONE);
            mResultLayout.setVisibility(View.GONE);
            mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    // 広告が閉じられたときの処理
                    mInterstitialAd = null;
                    checkAndMoveGachaPage();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // 広告が表示されなかったときの処理
                    mInterstitialAd = null;
                    checkAndMoveGachaPage();
                }
            });
            mInterstitialAd.show(this);
        }else{
            checkAndMoveGachaPage();
        }
    }

    /**
     * Picks one of three endings in order. A payment URL opens in an outside app and the result
     * screen shows the payment texts. Otherwise a gacha prize opens the gacha page and closes this
     * activity. Otherwise the result screen shows the normal completion texts with a completion
     * dialog. The exit button appears only in the first and last endings.
     */
    private void checkAndMoveGachaPage(){
        if(paypayUrl != null && !"".equals(paypayUrl)) {  //paypay
            Uri uri = Uri.parse(paypayUrl);
            Intent pay_intent = new Intent(Intent.ACTION_VIEW, uri);

            // If no app can open the URL, startActivity throws and the send error is shown instead
            // of the result texts.
            try{
                startActivity(pay_intent);
                ((TextView)findViewById(R.id.prize_result_top)).setText(getString(R.string.prize_end_top2_pay));
                ((ImageView)findViewById(R.id.prize_result_state)).setImageResource(R.drawable.send_complete);
                ((TextView)findViewById(R.id.prize_result_note)).setText(getString(R.string.prize_end_2_pay));
                findViewById(R.id.prize_result_btn_exit).setVisibility(View.VISIBLE);
                mResultLayout.setVisibility(View.VISIBLE);
            }catch(Exception e){
                showSendErrorDialog();
                return;
            }

        }else if(1 == mUse_gacha){
            final SharedPreferences prefs = SpAppPref.getPref(PrizeFormActivity.this);
            final String userId = prefs.getString("USER_ID", "");
            Intent intent = new Intent(PrizeFormActivity.this, WebGachaActivity.class);

            // The gacha page gets the gacha id and the stored user id as query parameters.
            intent.putExtra("url", "https://api.example/api/gacha/gacha_play.php?gacha_id=" + mGacha_id + "&uuid=" + userId);
            startActivity(intent);
            this.finish();
        }else{
            ((TextView)findViewById(R.id.prize_result_top)).setText(R.string.prize_end_top2);
            ((ImageView)findViewById(R.id.prize_result_state)).setImageResource(R.drawable.send_complete);
            ((TextView)findViewById(R.id.prize_result_note)).setText(R.string.prize_end_2);

            CompleteSendDialog.PrizeCompleteDialog(this).show();

            findViewById(R.id.prize_result_btn_exit).setVisibility(View.VISIBLE);
            mResultLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Copies the photo into the cache under the server-given name plus the photo's extension, then
     * uploads that copy as the picture part. For the name "12345" and a photo named "default.jpg",
     * the copy is 12345.jpg in the cache directory. The reply must be a JSON array whose first
     * element has responseCode "0"; anything else shows the confirm layout and the send error.
     */
    private void uploadPhoto(String filename){
        // 画像をキャッシュにコピー
        boolean result = saveTempPhoto(filename);
        if(result == false) {
            // 画像ファイル作成エラー
            mConfirmLayout.setVisibility(View.VISIBLE);
            mResultLayout.setVisibility(View.GONE);
            showSendErrorDialog();
            return;
        }

        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                HttpManager hm = new HttpManager();
                String url = "https://api.example/api/public_html/interface/prize/upload_prize_pic.php";

                String response = null;
                try {
                    // The path of the cache copy arrives as params[0], taken from
                    // mPhotoFilePathTemp, which saveTempPhoto set just before.
                    response = hm.doFileUpload(url, "picture", params[0]);

                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }

                return response;
            }

            @Override
            protected void onPostExecute(String response) {
                if(response == null){
                    mConfirmLayout.setVisibility(View.VISIBLE);
                    mResultLayout.setVisibility(View.GONE);
                    showSendErrorDialog();
                    return;
                }

                try{
                    JSONArray json_array = new JSONArray(response);
                    JSONObject json_object;
                    // An empty array counts as a failure before element 0 is read.
                    if( json_array.length() == 0){
                        mConfirmLayout.setVisibility(View.VISIBLE);
                        mResultLayout.setVisibility(View.GONE);
                        showSendErrorDialog();
                        return;
                    }

                    json_object = (JSONObject)json_array.get(0);
                    String result = JSONUtils.optString(json_object, "responseCode");
                    if(result.equals("0")){
                        setCompleted();
                    }else{
                        // 写真の書き込みエラー
                        mConfirmLayout.setVisibility(View.VISIBLE);
                        mResultLayout.setVisibility(View.GONE);
                        showSendErrorDialog();
                    }
                }catch(JSONException e){
                    Log.e(TAG, e.getMessage(), e);
                    mConfirmLayout.setVisibility(View.VISIBLE);
                    mResultLayout.setVisibility(View.GONE);
                    showSendErrorDialog();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mPhotoFilePathTemp);
    }

    /**
     * Sets mPhotoFilePathTemp and copies the picked photo there, reading the content URI from Q on
     * and the file path below Q. It returns false if the source cannot be opened or if any read,
     * write or close fails. The copy moves 4096 bytes at a time, and flip then clear let the same
     * buffer be drained and refilled.
     */
    private boolean saveTempPhoto(String filename){
        // 画像ファイルを開く
        InputStream in = null;
        try {
            String ext = getExtension(mPhotoFilePath);
            // The extension comes from mPhotoFilePath, which from Q on is the name chosen in
            // selectPhoto; for "photo.png" the copy ends in ".png".
            mPhotoFilePathTemp = getCacheDir().getAbsolutePath() + "/" + (filename + "." + ext);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                in = getContentResolver().openInputStream(mPhotoFileUri);
            } else {
                in = new FileInputStream(mPhotoFilePath);
            }
        } catch (FileNotFoundException e) {
            return false;
        }

        // コピー
        ReadableByteChannel src_channel = null;
        FileOutputStream fos = null;
        FileChannel dest_channel = null;
        boolean returnCode = true;
        try {
            src_channel = Channels.newChannel(in);

            fos = new FileOutputStream(mPhotoFilePathTemp);
            dest_channel = fos.getChannel();

            ByteBuffer buf = ByteBuffer.allocate(4096);
            // read returns -1 only at the end of the stream, so a read of zero bytes just loops
            // again.
            while (src_channel.read(buf) != -1) {
                buf.flip();
                dest_channel.write(buf);
                buf.clear();
            }
        } catch (IOException e) {
            returnCode = false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    returnCode = false;
                }
            }
            if (src_channel != null) {
                try {
                    src_channel.close();
                } catch (IOException e) {
                    returnCode = false;
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    returnCode = false;
                }
            }
            if (dest_channel != null) {
                try {
                    dest_channel.close();
                } catch (IOException e) {
                    returnCode = false;
                }
            }
        }

        return returnCode;
    }

    /**
     * Handles a URI from the photo picker or the content chooser, which is null when the user
     * cancels. It reads the display name and MIME type, then opens the stream twice, once for the
     * bounds and once for the pixels, because a consumed stream cannot be rewound. The thumbnail
     * uses the same sizing as reCreateThumb.
     */
    private void selectPhoto(Uri uri){
        if (uri == null) {
            return;
        }
        // The URI and name are kept only once the image has decoded, so a failed pick leaves the
        // current photo as it was.
        String photoPath;
        String[] tmpArr = new String[]{ MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE };
        Cursor cursor = getContentResolver().query(uri, tmpArr, null, null, null);
        cursor.moveToFirst();
        int fieldIndex = cursor.getColumnIndex(tmpArr[0]);

        String mimeType = cursor.getString(cursor.getColumnIndex(tmpArr[1]));
        // For a MIME type found in IMAGE_MAP, the stored name becomes "default." plus the
        // extension the map gives; otherwise the display name is kept. Later code uses only this
        // name's extension and whether it is empty.
        if(MyMimeTypeUtils.IMAGE_MAP.containsKey(mimeType)){
            photoPath = "default." + MyMimeTypeUtils.IMAGE_MAP.get(mimeType);
        }else{
            photoPath = cursor.getString(fieldIndex);
        }
        cursor.close();

        try {
            InputStream in = getContentResolver().openInputStream(uri);

            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, opt);

            // The height ratio keeps the thumbnail in proportion once its width is fixed at
            // maxWidth.
            float ratio = ((float) opt.outHeight) / opt.outWidth;
            int maxWidth = Math.min((int) Math.ceil(240 * mDensity), mWidth - (int) Math.ceil(20 * mDensity));
            int maxHeight = (int) Math.ceil(maxWidth * ratio);

            Bitmap bitmap;
            // 一定のサイズ以上なら 1/2（もしくは1/4）に縮小
            opt.inJustDecodeBounds = false;
            // Unlike the file-path routes, this sampled decode is not kept in bitmap1; only the
            // scaled result goes to the ImageView.
            if (opt.outWidth > maxWidth) {
                opt.inSampleSize = (int) Math.floor(opt.outWidth / maxWidth);

                in.close();

                in = getContentResolver().openInputStream(uri);
                bitmap = BitmapFactory.decodeStream(in, null, opt);
                in.close();
                if (bitmap == null) {
                    showImageAlertDialog();
                    return;
                }

                bitmap = Bitmap.createScaledBitmap(bitmap, maxWidth, maxHeight, false);
            } else {
                in.close();
                in = getContentResolver().openInputStream(uri);

                bitmap = BitmapFactory.decodeStream(in);
                in.close();
                if(bitmap == null){
                    showImageAlertDialog();
                    return;
                }
            }
            mPhotoFileUri = uri;
            mPhotoFilePath = photoPath;
            mPhotoImg.setImageBitmap(bitmap);
            mThumbLayout.setVisibility(View.VISIBLE);
        } catch(FileNotFoundException e) {
            // If the stream cannot be opened or closed, only a log entry is written and the
            // current photo stays.
            Log.e(TAG, e.getMessage());
        } catch(IOException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Reached only below TIRAMISU, after the read permission is granted. From Q on it opens the
     * content chooser, whose URI goes to selectPhoto. Below Q it starts a gallery pick whose
     * result arrives in onActivityResult with a file path.
     */
    private void pickPhotoFromGallery(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mGetPhotoContent.launch("image/*");
        }else{
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_SELECT_PHOTO);
        }
    }

    /**
     * Handles the ad return first, then gallery picks that carry REQUEST_SELECT_PHOTO and
     * RESULT_OK; other results are ignored. After the ad, RESULT_OK marks it finished and rebuilds
     * the confirm screen only if recreation reset the layouts, while a cancel returns to the input
     * screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == RESULT_KOUKOKU_CODE){ //広告画面から戻りが発生した際
            if(resultCode == RESULT_OK){ // 正常に戻った場合
                hasKoukokuFinished = true;
                // The Next button had already switched to the confirm layout, so a confirm layout
                // that is GONE means the activity was recreated while the ad was showing.
                if (mConfirmLayout.getVisibility() == View.GONE) {
                    afterRecreateByKoukoku();
                }
            }else if(resultCode == RESULT_CANCELED){ // 戻った場合
                // A cancelled ad sends the user back to the input screen, and hasKoukokuFinished
                // stays false, so the next press of Next launches the ad again.
                mInputLayout.setVisibility(View.VISIBLE);
                mConfirmLayout.setVisibility(View.GONE);
            }

            return;
        }

        if (requestCode != REQUEST_SELECT_PHOTO) {
            return;
        }
        if (resultCode != RESULT_OK) {
            return;
        }


        Bitmap bitmap = null;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), null);

        } catch (Exception e) {
        }
        //ギャラリーから戻るときにbitmapがないケース
        if (data == null && (null == bitmap || 0 == bitmap.getByteCount())) {
            return;
        }

        // The DATA column gives the file path, which the decode below, the thumbnail rebuild in
        // onResume and the cache copy all read directly.
        String[] fields = {MediaStore.Images.ImageColumns.DATA};
        Cursor cursor = null;

        if (data == null && 0 != bitmap.getByteCount()) {
            cursor = getContentResolver().query(null, fields, null, null, null);
        } else {
            // ギャラリーなどからの画像選択時
            Uri localPic = data.getData();
            cursor = getContentResolver().query(localPic, fields, null, null, null);
        }
        cursor.moveToFirst();

        int columnIndex = cursor.getColumnIndex(fields[0]);
        // Kept in mPhotoFilePath only once it has decoded, as in selectPhoto.
        String photoPath = cursor.getString(columnIndex);
        cursor.close();

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photoPath, opt);

        float ratio = ((float) opt.outHeight) / opt.outWidth;
        int maxWidth = Math.min((int) Math.ceil(240 * mDensity), mWidth - (int) Math.ceil(20 * mDensity));
        int maxHeight = (int) Math.ceil(maxWidth * ratio);

        // 一定のサイズ以上なら 1/2（もしくは1/4）に縮小
        opt.inJustDecodeBounds = false;
        // Same sizing as reCreateThumb. The sampled decode is kept in bitmap1 so it can be
        // recycled before the next pick and in onDestroy.
        if (opt.outWidth > maxWidth) {
            opt.inSampleSize = (int) Math.floor(opt.outWidth / maxWidth);

            if(bitmap1 != null){
                bitmap1.recycle();
            }
            bitmap1 = BitmapFactory.decodeFile(photoPath, opt);

            if(bitmap1 == null){
                showImageAlertDialog();
                return;
            }

            bitmap = Bitmap.createScaledBitmap(bitmap1, maxWidth, maxHeight, false);
        } else {
            bitmap = BitmapFactory.decodeFile(photoPath, opt);
            if(bitmap == null){
                showImageAlertDialog();
                return;
            }
        }
        mPhotoFilePath = photoPath;
        mPhotoImg.setImageBitmap(bitmap);
        mThumbLayout.setVisibility(View.VISIBLE);
    }

    // フォームをJSONデータで設定
    private void initForm(String strJson, Bundle savedInstanceState){
        // Builds the form in a fixed order. Prize-wide settings come first: payment, gacha, ads,
        // images, description and title. If the user has already entered, only the entered notice
        // and its links are shown and the method stops. Otherwise it builds the area spinners and
        // each field the JSON enables, filling them from stored preferences and then from the
        // saved bundle, so restored input wins. A null strJson, as after a failed fetch, builds
        // nothing.
        if(strJson == null){
            return;
        }

        try {
            JSONObject json_object = new JSONObject(strJson);
            // A missing or negative id leaves the form empty, without an error.
            int id = json_object.optInt("id", -1);
            if(id < 0){
                return;
            }

            // 決済有無
            payment_master_id = json_object.optInt("payment_master_id", 0);
            // A payment prize replaces the header, guide, button, result and already-entered
            // texts, and shows a terms link that opens in an outside browser.
            if(payment_master_id!=0) {
                ((TextView) findViewById(R.id.prize_header1)).setText(getText(R.string.prize_top_title_pay));
                ((TextView) findViewById(R.id.prize_header2)).setText(getText(R.string.prize_confirm_top_pay));
                ((TextView) findViewById(R.id.prize_confirm_guide)).setText(getText(R.string.prize_check_2_pay));
                ((TextView) findViewById(R.id.prize_fix_btn)).setText(getText(R.string.prize_fixed_pay));
                ((TextView) findViewById(R.id.prize_result_top)).setText(getText(R.string.prize_end_top1_pay));
                ((TextView)findViewById(R.id.prize_result_note)).setText(R.string.prize_end_1_pay);

                ((TextView)findViewById(R.id.prize_has_sent)).setText("既に入力済みです");

                TextView tv_terms = (TextView)findViewById(R.id.prize_terms_link);
                tv_terms.setVisibility(View.VISIBLE);
                tv_terms.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String url = "https://www.station.example/app.html";
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }
                });

            }

            // ガチャ
            mUse_gacha = json_object.optInt("use_gacha",0);
            mGacha_id = json_object.optInt("gacha_id", 0);

            // admob広告有り
            if("1".equals(json_object.optString("use_admob"))){
                // The ad loads in the background. If it is not ready when the entry completes,
                // setCompleted simply skips it.
                AdRequest adRequest = new AdRequest.Builder().build();
                InterstitialAd.load(this,getString(R.string.admob_app_unit_fullscreen), adRequest,
                        new InterstitialAdLoadCallback() {
                            @Override
                            public void onAdLoaded(InterstitialAd interstitialAd) {
                                mInterstitialAd = interstitialAd; // 広告をセット
                            }

                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                super.onAdFailedToLoad(loadAdError);
                                mInterstitialAd = null;
                            }
                        });
            }

            // 賞品画像
            String image1 = json_object.optString("app_img_filename1", "");
            // optString turns a JSON null into the text "null", so both it and the empty fallback
            // mean no image. Each of the five slots gets its own ImageManager, and its layout is
            // shown.
            if(!"null".equals(image1) && !"".equals(image1)) {
                ImageView thumb1 = ((ImageView) findViewById(R.id.prize_cms_thumb1));
                ImageManager thumbManager1 = new ImageManager(thumb1);
                thumbManager1.execute("https://api.example/api/public_html/uploads/prize/" + image1);
                findViewById(R.id.prize_cms_thumb_layout1).setVisibility(View.VISIBLE);
            }
            String image2 = json_object.optString("app_img_filename2", "");
            if(!"null".equals(image2) && !"".equals(image2)) {
                ImageView thumb2 = ((ImageView) findViewById(R.id.prize_cms_thumb2));
                ImageManager thumbManager2 = new ImageManager(thumb2);
                thumbManager2.execute("https://api.example/api/public_html/uploads/prize/" + image2);
                findViewById(R.id.prize_cms_thumb_layout2).setVisibility(View.VISIBLE);
            }
            String image3 = json_object.optString("app_img_filename3", "");
            if(!"null".equals(image3) && !"".equals(image3)) {
                ImageView thumb3 = ((ImageView) findViewById(R.id.prize_cms_thumb3));
                ImageManager thumbManager3 = new ImageManager(thumb3);
                thumbManager3.execute("https://api.example/api/public_html/uploads/prize/" + image3);
                findViewById(R.id.prize_cms_thumb_layout3).setVisibility(View.VISIBLE);
            }
            String image4 = json_object.optString("app_img_filename4", "");
            if(!"null".equals(image4) && !"".equals(image4)) {
                ImageView thumb4 = ((ImageView) findViewById(R.id.prize_cms_thumb4));
                ImageManager thumbManager4 = new ImageManager(thumb4);
                thumbManager4.execute("https://api.example/api/public_html/uploads/prize/" + image4);
                findViewById(R.id.prize_cms_thumb_layout4).setVisibility(View.VISIBLE);
            }
            String image5 = json_object.optString("app_img_filename5", "");
            if(!"null".equals(image5) && !"".equals(image5)) {
                ImageView thumb5 = ((ImageView) findViewById(R.id.prize_cms_thumb5));
                ImageManager thumbManager5 = new ImageManager(thumb5);
                thumbManager5.execute("https://api.example/api/public_html/uploads/prize/" + image5);
                findViewById(R.id.prize_cms_thumb_layout5).setVisibility(View.VISIBLE);
            }

            // 番組の説明
            String view_text = json_object.optString("viewtext", "");
            String url = json_object.optString("link_url", "");
            if(!view_text.equals("") || !url.equals("")){
                if(!view_text.equals("")) {
                    TextView desc = (TextView) findViewById(R.id.prize_desc);
                    desc.setText(view_text);
                    desc.setVisibility(View.VISIBLE);
                }

                if(!url.equals("")) {
                    String label = json_object.optString("link_label", "");

                    // 表示テキスト
                    StringBuilder sb = new StringBuilder();
                    sb.append("<a href=\"");
                    sb.append(url);
                    sb.append("\">");
                    if(label.equals("")){
                        sb.append(Html.escapeHtml(url));
                    }else{
                        sb.append(label);
                    }
                    sb.append("</a>");
                    Spanned text;
                    // From N on, the flag-taking fromHtml is used; older versions have only the
                    // one-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        text = Html.fromHtml(sb.toString(), Html.FROM_HTML_MODE_LEGACY);
                    } else {
                        text = Html.fromHtml(sb.toString());
                    }

                    TextView link = (TextView) findViewById(R.id.prize_link);
                    link.setText(text);
                    // Type 2 is passed for a payment prize and 1 otherwise.
                    // MutableLinkMovementMethod also gets the prize id, the URL and the analytics
                    // instance.
                    int type = 1;
                    if (payment_master_id != 0) {
                        type = 2;
                    }
                    link.setMovementMethod(
                            new MutableLinkMovementMethod(mPrize_id, url, type, mAnalytics));
                    link.setVisibility(View.VISIBLE);
                }

                findViewById(R.id.prize_desc_layout).setVisibility(View.VISIBLE);
            }

            // タイトル
            String title = json_object.optString("title");
            if(!title.equals("")) {
                ((TextView) findViewById(R.id.prize_title)).setText(title);
                findViewById(R.id.prize_title_layout).setVisibility(View.VISIBLE);

                ((TextView) findViewById(R.id.prize_confirm_title)).setText(title);
                findViewById(R.id.prize_confirm_title_layout).setVisibility(View.VISIBLE);
            }

            // 送信済か
            int has_sent = json_object.getInt("has_sent");
            // An entered user sees only the notice and its links. Returning here leaves every
            // mUse_ flag at 0, the send buttons hidden and mSurveyList unset.
            if(1 == has_sent){ // 送信済
                findViewById(R.id.prize_has_sent_layout).setVisibility(View.VISIBLE);
                if(this.mUse_gacha == 1){
                    findViewById(R.id.prize_has_sent_gacha).setVisibility(View.VISIBLE);
                    findViewById(R.id.prize_has_sent_gacha).setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            final SharedPreferences prefs = SpAppPref.getPref(PrizeFormActivity.this);
                            final String userId = prefs.getString("USER_ID", "");
                            Intent intent = new Intent(PrizeFormActivity.this, WebGachaActivity.class);
                            String url = "https://api.example/api/gacha/check_from_prize.php?gacha_id=" + mGacha_id + "&uuid=" + userId;
                            intent.putExtra("url", url);
                            startActivity(intent);
                        }
                    });
                }
                findViewById(R.id.prize_has_sent_result).setVisibility(View.VISIBLE);
                findViewById(R.id.prize_has_sent_result).setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        final SharedPreferences prefs = SpAppPref.getPref(PrizeFormActivity.this);
                        final String userId = prefs.getString("USER_ID", "");
                        Intent intent = new Intent(PrizeFormActivity.this, WebActivity.class);
                        String url = "https://api.example/api/public_html/prize_user_result.php?id=" + mPrize_id + "&uuid=" + userId;
                        intent.putExtra("INTENT_ACTION_EXTRA_URL", url);
                        startActivity(intent);
                    }
                });
                return;
            }

            // Stored profile values fill the fields first. A saved bundle is applied after them,
            // so restored input replaces the profile values.
            SharedPreferences prefs = SpAppPref.getPref(this);

            // 初期化
            initSpinner_area();

            // 住所設定
            mUse_address = json_object.optInt("use_address", 0);
            if(mUse_address != 0){
                mRequire_address = json_object.optInt("require_address", 0);
                if(mRequire_address != 0){
                    ((TextView) findViewById(R.id.prize_label_zipcode)).setText(R.string.prize_zipcode_req);
                    ((TextView) findViewById(R.id.prize_confirm_label_zipcode)).setText(R.string.prize_zipcode_req);
                    ((TextView) findViewById(R.id.prize_label_addr)).setText(R.string.prize_addr_req);
                    ((TextView) findViewById(R.id.prize_confirm_label_addr)).setText(R.string.prize_addr_req);
                    ((EditText) findViewById(R.id.prize_city_edit)).setHint(R.string.prize_addr_city_req);
                    ((EditText) findViewById(R.id.prize_town_edit)).setHint(R.string.prize_addr_town_req);
                }
                findViewById(R.id.prize_addr_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.prize_confirm_addr_layout).setVisibility(View.VISIBLE);

                String zipcode = prefs.getString("ZIP_CODE", "");
                if(!zipcode.equals("")){
                    mZipcodeText.setText(zipcode);
                }

                String temp = prefs.getString("PREF_CODE", "");
                if(!temp.equals("")){
                    // The stored prefecture code minus one becomes the spinner position, so "13"
                    // selects position 12; 1 is passed as the fallback to parseIntSafely.
                    int ppos =  NumberUtils.parseIntSafely(temp, 1) - 1;
                    mSpinner_pref.setSelection(ppos);

                    if(ppos == SpAppPref.PREF_POS){ //県を選択
                        temp = prefs.getString("CITY_CODE", "");
                        if(!temp.equals("")){
                            // The stored city code is found by scanning the city adapter for a
                            // matching key; if none matches, the first entry stays selected.
                            PairAdapter adapter = (PairAdapter)mSpinner_city.getAdapter();
                            for(int i = 0; i < adapter.getCount(); i++){
                                KeyValuePair kvp = adapter.getItem(i);
                                if(temp.equals(kvp.getKey())){
                                    mSpinner_city.setSelection(i);
                                    break;
                                }
                            }
                        }
                    }else{
                        temp = prefs.getString("CITY", "");
                        if(!temp.equals("")){
                            mCityText.setText(temp);
                        }
                    }
                }

                temp = prefs.getString("TOWN", "");
                if(!temp.equals("")){
                    mTownText.setText(temp);
                }

                temp = prefs.getString("ROOM", "");
                if(!temp.equals("")){
                    mRoomText.setText(temp);
                }
                // Restored values replace the profile ones. The city position is restored only
                // when the prefecture is at SpAppPref.PREF_POS, which matches how it was saved.
                if(savedInstanceState != null){
                    mZipcodeText.setText(savedInstanceState.getString("PRIZE_ZIPCODE"));
                    int pos = savedInstanceState.getInt("PRIZE_PREF", 0);
                    mSpinner_pref.setSelection(pos);
                    if(pos == SpAppPref.PREF_POS){ //県を選択
                        mSpinner_city.setSelection(savedInstanceState.getInt("PRIZE_CITY_CODE", 0));
                    }else{
                        mCityText.setText(savedInstanceState.getString("PRIZE_CITY_TEXT"));
                    }
                    mTownText.setText(savedInstanceState.getString("PRIZE_TOWN_TEXT"));
                    mRoomText.setText(savedInstanceState.getString("PRIZE_ROOM_TEXT"));
                }

            }

            // お名前
            mUse_name = json_object.optInt("use_name", 0);
            if(mUse_name != 0){
                mRequire_name = json_object.optInt("require_name", 0);
                if(mRequire_name != 0){
                    ((TextView) findViewById(R.id.prize_label_name)).setText(R.string.prize_name_req);
                    ((TextView) findViewById(R.id.prize_confirm_label_name)).setText(R.string.prize_name_req);
                }
                findViewById(R.id.prize_name_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.prize_confirm_name_layout).setVisibility(View.VISIBLE);

                String temp = prefs.getString("USER_NAME", "");
                if(!temp.equals("")){
                    mNameText.setText(temp);
                }
                if(savedInstanceState != null){
                    mNameText.setText(savedInstanceState.getString("PRIZE_NAME"));
                }
            }

            // フリガナ
            mUse_furigana = json_object.optInt("use_furigana", 0);
            if(mUse_furigana != 0){
                mRequire_furigana= json_object.optInt("require_furigana", 0);
                if(mRequire_furigana != 0){
                    ((TextView) findViewById(R.id.prize_label_furigana)).setText(R.string.prize_furigana_req);
                    ((TextView) findViewById(R.id.prize_confirm_label_furigana)).setText(R.string.prize_furigana_req);
                }
                findViewById(R.id.prize_furigana_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.prize_confirm_furigana_layout).setVisibility(View.VISIBLE);

                String temp = prefs.getString("FURIGANA_NAME", "");
                if(!temp.equals("")){
                    mFuriganaText.setText(temp);
                }
                if(savedInstanceState != null){
                    mFuriganaText.setText(savedInstanceState.getString("PRIZE_FURIGANA"));
                }
            }

            // 番組紹介ニックネーム
            mUse_nickname = json_object.optInt("use_nickname", 0);
            if(mUse_nickname != 0){
                mRequire_nickname= json_object.optInt("require_nickname", 0);
                if(mRequire_nickname != 0){
                    ((TextView) findViewById(R.id.prize_label_nickname)).setText(R.string.prize_nickname_req);
                    ((TextView) findViewById(R.id.prize_confirm_label_nickname)).setText(R.string.prize_nickname_req);
                }
                findViewById(R.id.prize_nickname_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.prize_confirm_nickname_layout).setVisibility(View.VISIBLE);

                String temp = prefs.getString("CONTRIBUTION_NAME", "");
                if(!temp.equals("")){
                    mNicknameText.setText(temp);
                }
                if(savedInstanceState != null){
                    mNicknameText.setText(savedInstanceState.getString("PRIZE_NICKNAME"));
                }
            }

            // 年齢
            mUse_age = json_object.optInt("use_age", 0);
            if(mUse_age != 0){
                mRequire_age= json_object.optInt("require_age", 0);
                if(mRequire_age != 0){
                    ((TextView) findViewById(R.id.prize_label_age)).setText(R.string.prize_age_req);
                    ((TextView) findViewById(R.id.prize_confirm_label_age)).setText(R.string.prize_age_req);
                }
                // initSpinner_age creates the spinner before the saved position is applied. Age
                // has no profile value, so a fresh form starts on the blank entry.
                initSpinner_age();
                findViewById(R.id.prize_age_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.prize_confirm_age_layout).setVisibility(View.VISIBLE);
                if(savedInstanceState != null){
                    mSpinner_age.setSelection(savedInstanceState.getInt("PRIZE_AGE"));
                }
            }

            // 性別
            mUse_sex = json_object.optInt("use_sex", 0);
            if(mUse_sex != 0){
                mRequire_sex= json_object.optInt("require_sex", 0);
                if(mRequire_sex != 0){
                    ((TextView) findViewById(R.id.prize_label_gender)).setText(R.string.prize_gender_req);
                    ((TextView) findViewById(R.id.prize_confirm_label_gender)).setText(R.string.prize_gender_req);
                }
                // initSpinner_gender may already select the stored profile gender, and a saved
                // position, if any, replaces it.
                initSpinner_gender();
                findViewById(R.id.prize_gender_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.prize_confirm_gender_layout).setVisibility(View.VISIBLE);
                if(savedInstanceState != null){
                    mSpinner_gender.setSelection(savedInstanceState.getInt("PRIZE_GENDER"));
                }
            }

            // メールアドレス
            mUse_mailaddress = json_object.optInt("use_mailaddress", 0);
            if(mUse_mailaddress != 0){
                mRequire_mailaddress = json_object.optInt("require_mailaddress", 0);
                if(mRequire_mailaddress != 0){
                    ((TextView) findViewById(R.id.prize_label_mail)).setText(R.string.prize_mail_req);
                    ((TextView) findViewById(R.id.prize_confirm_label_mail)).setText(R.string.prize_mail_req);
                }
                findViewById(R.id.prize_mail_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.prize_confirm_mail_layout).setVisibility(View.VISIBLE);

                String temp = prefs.getString("MAIL", "");
                if(!temp.equals("")){
                    mMailText.setText(temp);
                }
                if(savedInstanceState != null){
                    mMailText.setText(savedInstanceState.getString("PRIZE_MAILADDRESS"));
                }
            }

            // 電話番号
            mUse_tel = json_object.optInt("use_tel", 0);
            if(mUse_tel != 0){
                mRequire_tel = json_object.optInt("require_tel", 0);
                if(mRequire_tel != 0){
                    ((TextView) findViewById(R.id.prize_label_tel)).setText(R.string.prize_tel_req);
                    ((TextView) findViewById(R.id.prize_confirm_label_tel)).setText(R.string.prize_tel_req);
                }
                findViewById(R.id.prize_tel_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.prize_confirm_tel_layout).setVisibility(View.VISIBLE);

                String temp = prefs.getString("TEL", "");
                if(!temp.equals("")){
                    mTelText.setText(temp);
                }
                if(savedInstanceState != null){
                    mTelText.setText(savedInstanceState.getString("PRIZE_TEL"));
                }
            }

            // 血液型
            mUse_blood = json_object.optInt("use_blood", 0);
            if(mUse_blood != 0){
                mRequire_blood = json_object.optInt("require_blood", 0);
                if(mRequire_blood != 0){
                    ((TextView) findViewById(R.id.prize_label_blood)).setText(R.string.prize_blood_req);
                    ((TextView) findViewById(R.id.prize_confirm_label_blood)).setText(R.string.prize_blood_req);
                }
                initSpinner_blood();
                findViewById(R.id.prize_blood_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.prize_confirm_blood_layout).setVisibility(View.VISIBLE);
                if(savedInstanceState != null){
                    mSpinner_blood.setSelection(savedInstanceState.getInt("PRIZE_BLOOD"));
                }
            }

            // キーワード
            mUse_keyword = json_object.optInt("use_keyword", 0);
            if(mUse_keyword != 0){
                mRequire_keyword = json_object.optInt("require_keyword", 0);
                if(mRequire_keyword != 0){
                    ((TextView) findViewById(R.id.prize_label_keyword)).setText(R.string.prize_keyword_req);
                    ((TextView) findViewById(R.id.prize_confirm_label_keyword)).setText(R.string.prize_keyword_req);
                }
                findViewById(R.id.prize_keyword_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.prize_confirm_keyword_layout).setVisibility(View.VISIBLE);
                if(savedInstanceState != null){
                    // The keyword has no profile value; only a saved bundle fills it.
                    mKeywordText.setText(savedInstanceState.getString("PRIZE_KEYWORD"));
                }
            }

            // プレゼント
            mUse_present = json_object.optInt("use_present", 0);
            if(mUse_present != 0){
                String temp = JSONUtils.optString(json_object, "present_name", "");
                // The require flag is assigned inside the condition, and the label gets a required
                // or optional suffix that is shown on both screens.
                if((mRequire_present = json_object.optInt("require_present", 0)) != 0){
                    temp += "(必須)";
                }else{
                    temp += "(任意)";
                }
                ((TextView)findViewById(R.id.prize_present_text)).setText(temp);
                ((TextView)findViewById(R.id.prize_confirm_present_text)).setText(temp);

                ArrayList<String> keyList = new ArrayList<>();
                ArrayList<String> valueList = new ArrayList<>();
                // getJSONArray throws when use_present is on but present is missing, which ends in
                // the server error dialog. Entries without a present_no are skipped.
                JSONArray json_array = json_object.getJSONArray("present");
                int count = json_array.length();
                for(int i = 0; i < count; i++){
                    JSONObject obj = (JSONObject)json_array.get(i);
                    String key = JSONUtils.optString(obj, "present_no");
                    if(!key.equals("")){
                        String value = JSONUtils.optString(obj, "present_name");
                        keyList.add(key);
                        valueList.add(value);
                    }
                }
                initSpinner_present(keyList, valueList);
                findViewById(R.id.prize_present_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.prize_confirm_present_layout).setVisibility(View.VISIBLE);
                if(savedInstanceState != null){
                    mSpinner_present.setSelection(savedInstanceState.getInt("PRIZE_PRESENT"));
                }
            }

            // アンケート
            mUse_survey = json_object.optInt("use_survey", 0);
            // Each survey group follows the same steps: a title with its suffix, entries with a
            // non-empty survey_no collected into three parallel lists, and createSurveyLayout
            // building the widgets for sequence number 1, 2 or 3.
            if(mUse_survey != 0){
                String temp = JSONUtils.optString(json_object, "survey_title", "");
                if((mRequire_survey = json_object.optInt("require_survey", 0)) != 0){
                    temp += "(必須)";
                }else{
                    temp += "(任意)";
                }
                ((TextView)findViewById(R.id.prize_survey_title)).setText(temp);
                ((TextView)findViewById(R.id.prize_confirm_survey_title)).setText(temp);

                ArrayList<String> sid_list = new ArrayList<>();
                ArrayList<String> name_list = new ArrayList<>();
                ArrayList<String> type_list = new ArrayList<>();
                JSONArray json_array = json_object.getJSONArray("survey");
                int count = json_array.length();
                for(int i = 0; i < count; i++){
                    JSONObject obj = (JSONObject)json_array.get(i);
                    String sid = JSONUtils.optString(obj, "survey_no");
                    if(!sid.equals("")){
                        String sname = JSONUtils.optString(obj, "survey_name");
                        String stype = JSONUtils.optString(obj, "survey_type");
                        sid_list.add(sid);
                        name_list.add(sname);
                        type_list.add(stype);
                    }
                }
                
                // アンケート項目の追加
                createSurveyLayout(sid_list, name_list, type_list, 1, savedInstanceState);
                findViewById(R.id.prize_survey_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.prize_confirm_survey_layout).setVisibility(View.VISIBLE);
            }

            // アンケート2
            mUse_survey2 = json_object.optInt("use_survey2", 0);
            if(mUse_survey2 != 0){
                String temp = JSONUtils.optString(json_object, "survey_title2", "");
                if((mRequire_survey2 = json_object.optInt("require_survey2", 0)) != 0){
                    temp += "(必須)";
                }else{
                    temp += "(任意)";
                }
                ((TextView)findViewById(R.id.prize_survey_title2)).setText(temp);
                ((TextView)findViewById(R.id.prize_confirm_survey_title2)).setText(temp);

                ArrayList<String> sid_list = new ArrayList<>();
                ArrayList<String> name_list = new ArrayList<>();
                ArrayList<String> type_list = new ArrayList<>();
                JSONArray json_array = json_object.getJSONArray("survey2");
                int count = json_array.length();
                for(int i = 0; i < count; i++){
                    JSONObject obj = (JSONObject)json_array.get(i);
                    String sid = JSONUtils.optString(obj, "survey_no");
                    if(!sid.equals("")){
                        String sname = JSONUtils.optString(obj, "survey_name");
                        String stype = JSONUtils.optString(obj, "survey_type");
                        sid_list.add(sid);
                        name_list.add(sname);
                        type_list.add(stype);
                    }
                }
                // アンケート項目の追加
                createSurveyLayout(sid_list, name_list, type_list, 2, savedInstanceState);
                findViewById(R.id.prize_survey_layout2).setVisibility(View.VISIBLE);
                findViewById(R.id.prize_confirm_survey_layout2).setVisibility(View.VISIBLE);
            }

            // アンケート3
            mUse_survey3 = json_object.optInt("use_survey3", 0);
            if(mUse_survey3 != 0){
                String temp = JSONUtils.optString(json_object, "survey_title3", "");
                if((mRequire_survey3 = json_object.optInt("require_survey3", 0)) != 0){
                    temp += "(必須)";
                }else{
                    temp += "(任意)";
                }
                ((TextView)findViewById(R.id.prize_survey_title3)).setText(temp);
                ((TextView)findViewById(R.id.prize_confirm_survey_title3)).setText(temp);

                ArrayList<String> sid_list = new ArrayList<>();
                ArrayList<String> name_list = new ArrayList<>();
                ArrayList<String> type_list = new ArrayList<>();
                JSONArray json_array = json_object.getJSONArray("survey3");
                int count = json_array.length();
                for(int i = 0; i < count; i++){
                    JSONObject obj = (JSONObject)json_array.get(i);
                    String sid = JSONUtils.optString(obj, "survey_no");
                    if(!sid.equals("")){
                        String sname = JSONUtils.optString(obj, "survey_name");
                        String stype = JSONUtils.optString(obj, "survey_type");
                        sid_list.add(sid);
                        name_list.add(sname);
                        type_list.add(stype);
                    }
                }
                // アンケート項目の追加
                createSurveyLayout(sid_list, name_list, type_list, 3, savedInstanceState);
                findViewById(R.id.prize_survey_layout3).setVisibility(View.VISIBLE);
                findViewById(R.id.prize_confirm_survey_layout3).setVisibility(View.VISIBLE);
            }


            ArrayList surveyLists           = new ArrayList();
            HashMap   surveyItem            = new HashMap();
            surveyItem.put("check", mSurveyCheckBoxList);
            surveyItem.put("text", mSurveyTextList);
            surveyLists.add(surveyItem);

            surveyItem.put("check", mSurveyCheckBoxList2);
            surveyItem.put("text", mSurveyTextList2);
            surveyLists.add(surveyItem);

            surveyItem.put("check", mSurveyCheckBoxList3);
            surveyItem.put("text", mSurveyTextList3);
            surveyLists.add(surveyItem);


            // SurveyList reads its settings from the same prize JSON and builds its views into the
            // two containers. Its saved answers are restored only when it is in use.
            mSurveyList             = new SurveyList(this, json_object, customSurveyInputBase, customSurveyConfirmBase, mDensity);
            if(mSurveyList.getUse()){
                customSurveyInputBase.setVisibility(View.VISIBLE);
                customSurveyConfirmBase.setVisibility(View.VISIBLE);
                if (savedInstanceState != null) {
                    mSurveyList.setSurveyBySaveInstance(savedInstanceState);
                }
            }

            // 番組の感想
            mUse_impression = json_object.optInt("use_impression", 0);
            if(mUse_impression != 0){
                String temp = JSONUtils.optString(json_object, "impression_title", "");
                if((mRequire_impression = json_object.optInt("require_impression", 0)) != 0){
                    temp += "(必須)";
                }else{
                    temp += "(任意)";
                }
                ((TextView)findViewById(R.id.prize_impression_text)).setText(temp);
                ((TextView)findViewById(R.id.prize_confirm_impression_text)).setText(temp);

                findViewById(R.id.prize_impression_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.prize_confirm_impression_layout).setVisibility(View.VISIBLE);
                if(savedInstanceState != null){
                    mImpressionText.setText(savedInstanceState.getString("PRIZE_IMPRESSION"));
                }
            }

            // 写真
            mUse_pic = json_object.optInt("use_pic", 0);
            // The photo row and its picker button are shown, and the photo itself is chosen later.
            if(mUse_pic != 0){
                mRequire_pic = json_object.optInt("require_pic", 0);
                if(mRequire_pic != 0){
                    ((TextView) findViewById(R.id.prize_label_photo)).setText(R.string.prize_photo_req);
                    ((TextView) findViewById(R.id.prize_confirm_label_photo)).setText(R.string.prize_photo_req);
                }
                findViewById(R.id.prize_photo_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.prize_photo_btn_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.prize_confirm_photo_layout).setVisibility(View.VISIBLE);
            }

            // 送信ボタン
            findViewById(R.id.prize_btn_layout).setVisibility(View.VISIBLE);

            //広告挿入
            mUseKoukoku = json_object.optString("use_koukoku", "0");
            // Both default to "0". The notice is shown only for the combination that makes the
            // Next button launch the ad.
            mKoukokuTiming = json_object.optString("koukoku_timing", "0");
            if("1".equals(mUseKoukoku) && "0".equals(mKoukokuTiming)){
                ((TextView)findViewById(R.id.prize_koukoku)).setVisibility(View.VISIBLE);
            }

            //自由記述
            if("1".equals(json_object.optString("use_free_text", "0"))){
                // The free text is set as plain text, not as HTML.
                TextView prize_free_text = (TextView) findViewById(R.id.prize_free_text);
                prize_free_text.setVisibility(View.VISIBLE);
                prize_free_text.setText(json_object.optString("free_text", ""));
            }
        } catch (JSONException e) {
            // A JSONException from a getInt or getJSONArray above leaves the form as far as it was
            // built and shows the server error, which closes the activity on OK.
            showServerErrorDialog();
        }
    }

    /**
     * Builds one survey group's input and confirm widgets and creates fresh lists for that group,
     * so it must run once per group before the Next button uses them. Type "0" makes a check box,
     * and any other type makes a title and a multi-line text box. Each input widget has a disabled
     * or read-only twin on the confirm layout with the same tag, the survey number. A seq outside
     * 1 to 3 builds nothing.
     */
    private void createSurveyLayout(ArrayList<String> sid_list, ArrayList<String> name_list, ArrayList<String> type_list, int seq, Bundle savedInstanceState){

        LinearLayout sp_box, sp_box_confirm;
        if(seq == 1){
            mSurveyCheckBoxList = new ArrayList<>();
            mSurveyTextList = new ArrayList<>();
            mSurveyCheckBoxList_confirm = new ArrayList<>();
            mSurveyTextList_confirm = new ArrayList<>();
            sp_box = (LinearLayout)findViewById(R.id.prize_survey_list_layout);
            sp_box_confirm = (LinearLayout)findViewById(R.id.prize_confirm_survey_list_layout);
        }else if(seq == 2){
            mSurveyCheckBoxList2 = new ArrayList<>();
            mSurveyTextList2 = new ArrayList<>();
            mSurveyCheckBoxList_confirm2 = new ArrayList<>();
            mSurveyTextList_confirm2 = new ArrayList<>();
            sp_box = (LinearLayout)findViewById(R.id.prize_survey_list_layout2);
            sp_box_confirm = (LinearLayout)findViewById(R.id.prize_confirm_survey_list_layout2);
        }else if(seq == 3){
            mSurveyCheckBoxList3 = new ArrayList<>();
            mSurveyTextList3 = new ArrayList<>();
            mSurveyCheckBoxList_confirm3 = new ArrayList<>();
            mSurveyTextList_confirm3 = new ArrayList<>();
            sp_box = (LinearLayout)findViewById(R.id.prize_survey_list_layout3);
            sp_box_confirm = (LinearLayout)findViewById(R.id.prize_confirm_survey_list_layout3);
        }else{
            return;
        }

        LinearLayout.LayoutParams layoutParam;
        for (int i = 0; i < sid_list.size(); i++) {
            String type = type_list.get(i);
            if(type.equals("0")) {// 選択式
                // CheckBoxを生成
                CheckBox checkBox = new CheckBox(this);
                checkBox.setText(name_list.get(i));
                checkBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                checkBox.setTag(sid_list.get(i));
                if(savedInstanceState != null){
                    // A checkbox is ticked again when its tag is in the group's saved list.
                    // The list is missing when the state was saved before the form was built.
                    ArrayList<String> temp = savedInstanceState.getStringArrayList("PRIZE_SURVEY_CHECK" + seq);
                    if(temp != null && temp.contains(checkBox.getTag().toString())){
                        checkBox.setChecked(true);
                    }
                }

                layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParam.setMargins(0, (int) Math.ceil(8 * mDensity), 0, 0);
                sp_box.addView(checkBox, layoutParam);
                if(seq == 1){
                    mSurveyCheckBoxList.add(checkBox);
                }else if(seq == 2){
                    mSurveyCheckBoxList2.add(checkBox);
                }else if(seq == 3){
                    mSurveyCheckBoxList3.add(checkBox);
                }

                CheckBox checkbox_confirm = new CheckBox(this);
                checkbox_confirm.setText(name_list.get(i));
                checkbox_confirm.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                checkbox_confirm.setTag(sid_list.get(i));
                // Disabled, so the confirm check box only mirrors the answer and cannot be changed
                // there.
                checkbox_confirm.setEnabled(false);

                layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParam.setMargins(0, (int) Math.ceil(8 * mDensity), 0, 0);
                sp_box_confirm.addView(checkbox_confirm, layoutParam);
                if(seq == 1){
                    mSurveyCheckBoxList_confirm.add(checkbox_confirm);
                }else if(seq == 2){
                    mSurveyCheckBoxList_confirm2.add(checkbox_confirm);
                }else if(seq == 3){
                    mSurveyCheckBoxList_confirm3.add(checkbox_confirm);
                }
            }else{ // テキスト入力
                // 項目タイトル
                TextView textTitle = new TextView(this);
                textTitle.setText(name_list.get(i));
                textTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                textTitle.setTextColor(Color.rgb(0x33, 0x33, 0x33));

                layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParam.setMargins(0, (int) Math.ceil(8 * mDensity), 0, 0);
                sp_box.addView(textTitle, layoutParam);

                //編集ボックス
                EditText editText = new EditText(this);
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                editText.setBackgroundResource(R.drawable.edit_text_frame);
                int padding_dpi = (int) Math.ceil(4 * mDensity);
                editText.setPadding(padding_dpi, padding_dpi, padding_dpi, padding_dpi);
                editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                editText.setGravity(Gravity.TOP);
                editText.setTag(sid_list.get(i));
                // The saved text for this box sits at the index equal to the number of text boxes
                // already in the group, because onSaveInstanceState saved the texts in that order.
                // For a group of check, text, text, the two boxes read indices 0 and 1.
                if(savedInstanceState != null){
                    int listIndex = 0;
                    if(seq == 1){
                        listIndex = mSurveyTextList.size();
                    }else if(seq == 2){
                        listIndex = mSurveyTextList2.size();
                    }else if(seq == 3){
                        listIndex = mSurveyTextList3.size();
                    }

                    ArrayList<String> temp = savedInstanceState.getStringArrayList("PRIZE_SURVEY_TEXT" + seq);
                    if(temp != null){
                        editText.setText(temp.get(listIndex));
                    }
                }

                // The height is 120 dp times the density, truncated; at density 2.625 that is 315
                // pixels.
                layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(120 * mDensity));
                layoutParam.setMargins(0, (int) Math.ceil(4 * mDensity), 0, 0);
                sp_box.addView(editText, layoutParam);
                if(seq == 1){
                    mSurveyTextList.add(editText);
                }else if(seq == 2){
                    mSurveyTextList2.add(editText);
                }else if(seq == 3){
                    mSurveyTextList3.add(editText);
                }

                // 確認画面
                TextView textTitle_confirm = new TextView(this);
                textTitle_confirm.setText(name_list.get(i));
                textTitle_confirm.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                textTitle_confirm.setTextColor(Color.rgb(0x33, 0x33, 0x33));

                layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParam.setMargins(0, (int) Math.ceil(8 * mDensity), 0, 0);
                sp_box_confirm.addView(textTitle_confirm, layoutParam);

                //編集ボックス
                TextView textView = new TextView(this);
                textView.setBackgroundResource(R.drawable.edit_text_frame_2);
                padding_dpi = (int) Math.ceil(4 * mDensity);
                textView.setPadding(padding_dpi, padding_dpi, padding_dpi, padding_dpi);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                textView.setGravity(Gravity.LEFT | Gravity.TOP);
                textView.setTag(sid_list.get(i));

                layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(120 * mDensity));
                layoutParam.setMargins(0, (int) Math.ceil(4 * mDensity), 0, 0);
                sp_box_confirm.addView(textView, layoutParam);
                if(seq == 1){
                    mSurveyTextList_confirm.add(textView);
                }else if(seq == 2){
                    mSurveyTextList_confirm2.add(textView);
                }else if(seq == 3){
                    mSurveyTextList_confirm3.add(textView);
                }
            }
        }
    }

    /**
     * Position 0 is a blank entry with an empty key and value, so the required check can tell that
     * nothing was picked. The presents follow in JSON order, with present_no as the key.
     */
    private void initSpinner_present(ArrayList<String> keyList, ArrayList<String> valueList){
        PairAdapter adapter = new PairAdapter(this, android.R.layout.simple_spinner_item);
        adapter.add(new KeyValuePair("", ""));
        // keyList and valueList are parallel lists, filled together in initForm.
        for(int i = 0; i < keyList.size(); i++){
            KeyValuePair kvp = new KeyValuePair(keyList.get(i), valueList.get(i));
            adapter.add(kvp);
        }
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner_present = (Spinner)findViewById(R.id.prize_present_sp);
        mSpinner_present.setAdapter(adapter);
        mSpinner_present.setSelection(0);
        mSpinner_present.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * A blank entry comes first, then the four blood types, whose short keys are what the entry
     * sends.
     */
    private void initSpinner_blood(){
        PairAdapter adapter = new PairAdapter(this, android.R.layout.simple_spinner_item);
        adapter.add(new KeyValuePair("", ""));
        for(int i = 0; i < BLOOD_LIST.length; i++){
            KeyValuePair kvp = new KeyValuePair(BLOOD_LIST_KEY[i], BLOOD_LIST[i]);
            adapter.add(kvp);
        }
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner_blood = (Spinner)findViewById(R.id.prize_blood_sp);
        mSpinner_blood.setAdapter(adapter);
        mSpinner_blood.setSelection(0);
        mSpinner_blood.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * A blank entry comes first, then the two genders with keys "0" and "1". A stored profile
     * gender is selected after the adapter is set.
     */
    private void initSpinner_gender(){
        PairAdapter adapter = new PairAdapter(this, android.R.layout.simple_spinner_item);
        adapter.add(new KeyValuePair("", ""));
        for(int i = 0; i < GENDER_LIST.length; i++){
            KeyValuePair kvp = new KeyValuePair(GENDER_LIST_KEY[i], GENDER_LIST[i]);
            adapter.add(kvp);
        }
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner_gender = (Spinner)findViewById(R.id.prize_gender_sp);
        mSpinner_gender.setAdapter(adapter);
        mSpinner_gender.setSelection(0);
        mSpinner_gender.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // 保存済みの性別があれば選択
        SharedPreferences prefs = SpAppPref.getPref(this);
        String gKey= prefs.getString("GENDER_KEY", "");
        if(!StringUtils.isEmptyTrm(gKey)){
            // 先頭の空欄の分だけずらす
            mSpinner_gender.setSelection(Integer.parseInt(gKey)+1);
        }
    }

    /**
     * Position 0 is blank, and position n holds key n-1 with the value n-1 plus the age suffix, so
     * position 21 is age 20.
     */
    private void initSpinner_age(){
        PairAdapter adapter = new PairAdapter(this, android.R.layout.simple_spinner_item);
        adapter.add(new KeyValuePair("", ""));
        for(int i = 0; i < MAX_AGE_SPINNER; i++){
            String tmpStr = String.valueOf(i);
            KeyValuePair kvp = new KeyValuePair(tmpStr, tmpStr + "歳");
            adapter.add(kvp);
        }
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner_age = (Spinner)findViewById(R.id.prize_age_sp);
        mSpinner_age.setAdapter(adapter);
        mSpinner_age.setSelection(0);
        mSpinner_age.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Builds the prefecture spinner from mPrefList in list order, with no blank entry. The city
     * spinner gets the cached city list behind a first entry whose key is empty and whose value is
     * CITY_SELECT_TOP. Choosing SpAppPref.PREF_POS shows the city spinner and clears the free-text
     * city; any other position hides the spinner, resets it to its first entry and shows the text
     * box.
     */
    private void initSpinner_area(){

        PairAdapter adapter = new PairAdapter(this, android.R.layout.simple_spinner_item);

        for(int i = 0; i < mPrefList.size(); i++){
            String[] tbl = mPrefList.get(i);
            KeyValuePair kvp = new KeyValuePair(tbl[0], tbl[1]);
            adapter.add(kvp);
        }
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner_pref = (Spinner)findViewById(R.id.prize_pref_sp);
        mSpinner_pref.setAdapter(adapter);
        mSpinner_pref.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(position == SpAppPref.PREF_POS){
                    //市町村変更
                    mCityText.setVisibility(View.GONE);
                    mCityText.setText("");
                    mSpinner_city.setVisibility(View.VISIBLE);
                }else{
                    mSpinner_city.setVisibility(View.GONE);
                    mSpinner_city.setSelection(0);
                    mCityText.setVisibility(View.VISIBLE);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        mSpinner_city = (Spinner)findViewById(R.id.prize_city_sp);
        PairAdapter adapter_city = new PairAdapter(this, android.R.layout.simple_spinner_item);
        adapter_city.add(new KeyValuePair("",CITY_SELECT_TOP));
        mCityList = ((CustomApplication)getApplicationContext()).getModel().getCityList();
        if(mCityList != null){
            for(int i = 0; i < mCityList.size(); i++){
                String[] tbl = mCityList.get(i);
                KeyValuePair kvp = new KeyValuePair(tbl[0], tbl[1]);
                adapter_city.add(kvp);
            }
        }
        adapter_city.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner_city.setAdapter(adapter_city);
        mSpinner_city.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The default selection is set only after both spinners have their adapters and listeners,
        // because the pref listener uses mSpinner_city.
        mSpinner_pref.setSelection(SpAppPref.PREF_POS); //市町村リストのある県をデフォルトにする
    }

    /**
     * Resets every input, the photo and all survey answers, and moves the prefecture back to the
     * default position. The photo path becomes an empty string, which every photo check treats as
     * no photo. It needs initForm to have built the area spinners and SurveyList.
     */
    private void clearData() {
        // 画像情報
        mPhotoImg.setImageBitmap(null);
        mThumbLayout.setVisibility(View.GONE);
        mPhotoFilePath = "";
        mPhotoFileUri = null;

        // 入力画面
        mMailText.setText("");
        mTelText.setText("");
        mNameText.setText("");
        mFuriganaText.setText("");
        mNicknameText.setText("");
        mZipcodeText.setText("");
        mSpinner_pref.setSelection(SpAppPref.PREF_POS); //デフォルトの県
        mSpinner_city.setSelection(0);
        mCityText.setText("");
        mTownText.setText("");
        mRoomText.setText("");
        mKeywordText.setText("");
        if(mSpinner_blood != null){
            mSpinner_blood.setSelection(0);
        }
        if(mSpinner_gender != null){
            mSpinner_gender.setSelection(0);
        }
        if(mSpinner_age != null){
            mSpinner_age.setSelection(0);
        }
        mImpressionText.setText("");

        if(mSpinner_present != null){
            mSpinner_present.setSelection(0);
        }
        if(mSurveyCheckBoxList != null){
            for (CheckBox checkBox : mSurveyCheckBoxList) {
                checkBox.setChecked(false);
            }
        }
        if(mSurveyTextList != null){
            for (EditText editText : mSurveyTextList) {
                editText.setText("");
            }
        }

        if(mSurveyCheckBoxList2 != null){
            for (CheckBox checkBox : mSurveyCheckBoxList2) {
                checkBox.setChecked(false);
            }
        }
        if(mSurveyTextList2 != null){
            for (EditText editText : mSurveyTextList2) {
                editText.setText("");
            }
        }

        if(mSurveyCheckBoxList3 != null){
            for (CheckBox checkBox : mSurveyCheckBoxList3) {
                checkBox.setChecked(false);
            }
        }
        if(mSurveyTextList3 != null){
            for (EditText editText : mSurveyTextList3) {
                editText.setText("");
            }
        }

        mSurveyList.clearInput();
    }

    // 戻るボタンアクション処理(入力確認ダイアログ)
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Only key-down events are filtered; key-up events and keys not handled here go to the
        // default handling. The menu key is swallowed, every key is swallowed while the result
        // screen shows, and back either steps from confirm to input or asks before leaving the
        // input screen.
        final int action = event.getAction();
        if(action == KeyEvent.ACTION_DOWN)
        {
            if(event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
                return true;
            }
            // 結果画面になっている場合は操作無効
            if(mResultLayout.getVisibility() == View.VISIBLE){
                return true;
            }
            if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if(mConfirmLayout.getVisibility() == View.VISIBLE){
                    // 入力画面に戻る
                    mConfirmLayout.setVisibility(View.GONE);
                    mInputLayout.setVisibility(View.VISIBLE);
                }else {
                    showBackAlertDialog();
                }
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Returns the text after the last dot. "a.b.jpg" gives "jpg", a name without a dot comes back
     * whole, and "name." gives "name" because split drops trailing empty strings. A null path
     * throws NullPointerException.
     */
    public String getExtension(String filePath){
        String[] tmpArr = filePath.split("\\.");
        return tmpArr[tmpArr.length - 1];
    }

    /**
     * Request code 0 is the read permission requested by the gallery button below TIRAMISU. A
     * grant goes on to pickPhotoFromGallery, and a refusal shows the permission dialog. An empty
     * result array, as after an interrupted request, counts as a refusal.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 0:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickPhotoFromGallery();
                } else {
                    showPermissionErrorDialog();
                }
                break;
        }
        return;
    }

    /**
     * Recycles the last sampled decode before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        if(bitmap1 != null){
            bitmap1.recycle();
        }
        super.onDestroy();
    }

    /**
     * Photo-picker launcher. It is registered as a field so that it exists before the activity
     * starts, and the picked URI, or null on cancel, goes to selectPhoto.
     */
    ActivityResultLauncher<PickVisualMediaRequest> photoPickerLauncherImage =
            registerForActivityResult( new ActivityResultContracts.PickVisualMedia(),
                    uri -> selectPhoto(uri) );

    /**
     * Content-chooser launcher used from Q up to below TIRAMISU; its URI also goes to selectPhoto.
     */
    ActivityResultLauncher<String> mGetPhotoContent = registerForActivityResult( new ActivityResultContracts.GetContent(),
            new ActivityResultCallback<Uri>() {
                @Override
                public void onActivityResult(Uri uri) {
                    selectPhoto(uri);
            }
    });
}
