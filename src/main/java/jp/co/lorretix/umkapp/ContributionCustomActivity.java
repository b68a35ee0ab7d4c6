/*
 * Runs a submission screen where the user attaches one video or photo, fills in a form the server
 * defines, reviews it and sends it. onCreate reads the program extras and fetches the layout.
 * setLayout then inflates an input view and a confirm view for each enabled part, and
 * makeSurveyArea builds the survey questions into mSurveyList. Camera, picker and gallery
 * callbacks record the media URI, a thumbnail and capture metadata in shared fields. The confirm
 * button validates the input and copies it to the confirm screen. The fix button caches the file,
 * reads its metadata, posts the form JSON, and uploads the file once the server returns a record
 * id.
 */
package jp.co.lorretix.umkapp;

import android.Manifest;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.location.Location;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import mylib.CompleteSendDialog;
import mylib.DateUtils;
import mylib.DisplayUtils;
import mylib.HttpManager;
import mylib.JSONUtils;
import mylib.MyMimeTypeUtils;
import mylib.NumberUtils;
import mylib.StringUtils;
import mylib.ViewUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Works as three screens held in mInputLayout, mConfirmLayout and mResultLayout, which the button
 * handlers, the back key and the upload callbacks switch by hiding one and showing another. The
 * form parts are not fixed: each mUse_ flag starts false and is set only when the server layout
 * names that part, and every later read of a part's views is guarded by its flag.
 */
public class ContributionCustomActivity extends BaseActivity {
    static final String TAG = "ContCustomActivity";
    static final boolean DEBUG = false;

    /**
     * Extra keys read in onCreate. The layout id is appended to the layout request. The program id
     * is sent as pg_id and must be non-blank before the confirm screen opens.
     */
    static final String INTENT_EXTRA_PROGRAM_ID = "program_id";
    static final String INTENT_EXTRA_PROGRAM_NAME = "program_name";
    static final String INTENT_EXTRA_PROGRAM_LAYOUT_ID = "layout_id";

    /**
     * Receives the screen's step events: input_next, confirm_edit, confirm_next and end, plus
     * input_prev or confirm_prev when the user quits from the back dialog.
     */
    private FirebaseAnalytics mAnalytics;
    private int mXdpi, mYdpi;
    /**
     * Display density, read once in onCreate, that turns the dp sizes of the built survey views
     * and the photo thumbnail into pixels; makeSurveyArea needs it set before the layout response
     * arrives.
     */
    private float mDensity;
    /**
     * Screen width in pixels; mWidth - 60 is the thumbnail bound, e.g. 1080 gives 1020.
     */
    private int mWidth;
    private DatePicker mDatePicker;
    private TimePicker mTimePicker;
    private AutoCompleteTextView mNameText;
    private EditText mMailaddrText, mTelText, mTownText, mCityText;
    private EditText mCityText2, mTownText2, mZipText2, mRoomText2, mCommentText;
    private Spinner mSpinner_city2, mSpinner_pref2;
    private Spinner mSpinner_city, mSpinner_pref;
    private ImageView mMovieImg, mMovieImg_confirm;
    private LinearLayout mThumbLayout, mThumbLayout_confirm;
    private CheckBox mConfirmCheckBox;

    private LinearLayout mInputLayout, mConfirmLayout, mResultLayout;
    private LinearLayout mInputCustomLayout, mConfirmCustomLayout;
    private ScrollView mScrollView;

    /**
     * Set by each media callback. It decides whether saveEXIFMovie reads the cached copy with
     * MediaMetadataRetriever or ExifInterface, and whether uploadMovie posts the file under the
     * movie or the picture field.
     */
    private boolean mIsMovie; // true=ビデオ false=フォト

    /**
     * Program id, name and layout id from the launching intent; the name is shown on both the
     * input and the confirm screens.
     */
    private String mProgramId, mProgramName, mLayoutId;

    /**
     * The age spinner gets a blank entry and then ages 0 to 125, so position p stands for age p -
     * 1.
     */
    private final int MAX_AGE_SPINNER = 126;    // 年齢の上限

    /**
     * Parallel arrays: GENDER_LIST[i] is shown and GENDER_LIST_KEY[i] is sent as sex, so both must
     * keep the same length and order.
     */
    private final String[] GENDER_LIST = {"男性", "女性"};
    private final String[] GENDER_LIST_KEY = {"0", "1"};

    /**
     * Each entry is {code, name}. mPrefList is read from the list cached in the application model.
     * mCityList holds only cities whose code starts with PREF_CODE.
     */
    private ArrayList<String[]> mPrefList = new ArrayList<String[]>();
    private ArrayList<String[]> mCityList = new ArrayList<String[]>();

    /**
     * mMovieFileName only supplies the extension after its last dot for the cache copies, e.g.
     * default.mp4 gives mp4; below Android Q it is also the file path a video thumbnail is read
     * from. mMovieFilePath is the chosen media's URI as a string: null before any choice and ""
     * after clear, and both fail the media check. mMovieFilePathTemp is the record-named cache
     * copy that uploadMovie sends.
     */
    private String mMovieFileName = "";
    private String mMovieFilePath = null;
    private String mMovieFilePathTemp = null;

    private Spinner mSpinner_age;
    private Spinner mSpinner_gender;
    /**
     * mImageUri serves the camera and gallery results below API 33. The _api33_after URIs are
     * MediaStore rows created before the camera is launched on API 33 and up; the two take
     * launchers read them back, because the launcher result carries no URI.
     */
    private Uri mImageUri,mImageUri_api33_after;
    private Uri mVideoUri_api33_after;
    /**
     * Holds one map per survey that makeSurveyArea built, with survey_id, require_flg,
     * survey_type, the label text without the required suffix, and that type's input and confirm
     * views. Validation, the confirm copy, the upload JSON and clearing all walk this list and
     * branch on survey_type.
     */
    private ArrayList<HashMap<String,Object>> mSurveyList = new ArrayList<HashMap<String, Object>>();

    /**
     * Both are assigned together in the capture branches, so a non-null locationCallback means
     * fusedLocationClient is set too, which stopLocationUpdates relies on.
     */
    private FusedLocationProviderClient fusedLocationClient;
    private LocationCallback locationCallback;
    /**
     * Capture metadata sent as exif1_date, exif1_model, exif1_latitude, exif1_longitude and
     * exif1_altitude, with null sent as an empty string. Each media choice clears them. A camera
     * capture then sets the time and the device model, and the location callback fills in the
     * position. saveEXIFMovie can overwrite any of them from the file at send time.
     */
    String movieFileTime;
    String movieFileModel;
    String movieFileLatitude;
    String movieFileLongitude;
    String movieFileAltitude;

    /**
     * Two-character prefix compared with the first two characters of each city code in
     * loadCityData; only matching cities reach the city spinners.
     */
    private final String PREF_CODE = "45";

    // 個別設置項目(カスタマイズ)
    private boolean mUse_name;
    /**
     * An mUse_ flag says whether setLayout inflated that part, so the part's view fields are
     * non-null only when its flag is true. Clearing, validation, the confirm copy and the upload
     * all check the flag before touching those views.
     */
    private boolean mUse_mailaddress;
    private boolean mUse_tel;
    private boolean mUse_address;
    private boolean mUse_photo_place;
    private boolean mUse_photo_date;
    private boolean mUse_gender;
    private boolean mUse_age;
    private boolean mUse_comment;
    private boolean mUse_survey;

    /**
     * mRequire_ flags are set only for used parts and are read only by the confirm handler's
     * checks and by setLayout's relabelling. A part that is required but unused keeps false.
     */
    private boolean mRequire_name;
    private boolean mRequire_mailaddress;
    private boolean mRequire_tel;
    private boolean mRequire_address;
    private boolean mRequire_photo_place;
    private boolean mRequire_photo_date;
    private boolean mRequire_gender;
    private boolean mRequire_age;
    private boolean mRequire_comment;

    /**
     * Builds one input block and one matching confirm block per survey object, appends them to the
     * custom input and confirm containers, and records the views in mSurveyList. Type 0 is free
     * text. Types 1 and 2 need a non-empty question array and become check boxes or a spinner. On
     * the first JSONException the error dialog opens and the loop stops, so surveys before it stay
     * built and later ones are never built.
     */
    private void makeSurveyArea(JSONArray layout_surveys) {

        int survey_len = layout_surveys.length();

        JSONObject obj;
        LayoutInflater inflater = LayoutInflater.from(this);
        // For example at density 2.75, margin = ceil(27.5) = 28 px and padding = ceil(11) = 11 px.
        int margin = (int) Math.ceil(10 * mDensity), padding = (int) Math.ceil(4 * mDensity);
        TextView label,confirm_label;
        TextView confirm_editText;
        EditText editText;
        LinearLayout inputBlock,confirmBlock;
        LinearLayout.LayoutParams par4;

        for (int i = 0; i < survey_len; i++) {

            try {
                obj = layout_surveys.getJSONObject(i);

                // survey_id is read with getInt, so an object without it throws and ends the loop;
                // the other three keys fall back to 0 or an empty string.
                int survey_id = obj.getInt("survey_id");
                int require_flg = obj.optInt("require_flg", 0);
                int survey_type = obj.optInt("survey_type", 0);
                String survey_text = obj.optString("survey_text", "");

                // The raw survey_text goes into the map here, before the required suffix is
                // appended to the local copy, so validation messages use the text without the
                // suffix.
                HashMap<String,Object> current_list = new HashMap<String, Object>();

                current_list.put("survey_id", survey_id);
                current_list.put("require_flg", require_flg);
                current_list.put("survey_type", survey_type);
                current_list.put("survey_text", survey_text);

                // Both blocks share the same background and the same layout params, so the confirm
                // screen lists the surveys in the same order as the input screen.
                inputBlock = new LinearLayout(this);
                confirmBlock = new LinearLayout(this);

                inputBlock.setOrientation(LinearLayout.VERTICAL);
                inputBlock.setBackgroundColor(Color.rgb(240, 248, 255));
                confirmBlock.setOrientation(LinearLayout.VERTICAL);
                confirmBlock.setBackgroundColor(Color.rgb(240, 248, 255));

                LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                par.setMargins(margin, margin, margin, 0);
                // Type 0 blocks are attached straight away, since free text needs no question
                // list.
                if(survey_type == 0){
                    // 普通の文字入力
                    mInputCustomLayout.addView(inputBlock, par);
                    mConfirmCustomLayout.addView(confirmBlock, par);

                    //ラベル描画
                    label = new TextView(ContributionCustomActivity.this);
                    label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    label.setTextColor(Color.rgb(51, 51, 51));
                    // The suffix shows on both labels, because confirm_label below reuses the same
                    // changed string.
                    if(require_flg == 1){
                        survey_text += "（必須）";
                    }
                    label.setText(survey_text);

                    LinearLayout.LayoutParams par2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    par2.setMargins(margin, (int) Math.ceil(8 * mDensity), margin, 0);

                    label.setLayoutParams(par2);
                    inputBlock.addView(label);

                    //EditText描画
                    editText = new EditText(ContributionCustomActivity.this);
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                    editText.setBackgroundResource(R.drawable.edit_text_frame);
                    editText.setPadding(padding, padding, padding, padding);
                    editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                    editText.setGravity(Gravity.TOP);

                    // Fixed height of 120 dp, e.g. 330 px at density 2.75, with the text anchored
                    // at the top so several lines fill downward.
                    par4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (120 * mDensity));
                    par4.setMargins(margin, (int) Math.ceil(4 * mDensity), margin, 0);

                    editText.setLayoutParams(par4);
                    inputBlock.addView(editText);

                    confirm_label = new TextView(ContributionCustomActivity.this);
                    confirm_label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    confirm_label.setTextColor(Color.rgb(51, 51,51));
                    confirm_label.setText(survey_text);

                    par2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    par2.setMargins(margin, (int) Math.ceil(8 * mDensity), margin, 0);

                    confirmBlock.addView(confirm_label, par2);

                    // The confirm side uses a plain TextView in a different frame; the confirm
                    // handler fills it from the EditText when the confirm screen opens.
                    confirm_editText = new TextView(ContributionCustomActivity.this);
                    confirm_editText.setBackgroundResource(R.drawable.edit_text_frame_2);
                    confirm_editText.setPadding(padding, padding, padding, padding);
                    confirm_editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                    confirm_editText.setGravity(Gravity.TOP|Gravity.LEFT);

                    LinearLayout.LayoutParams par3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (120 * mDensity));
                    par3.setMargins(margin, (int) Math.ceil(4 * mDensity), margin, 0);

                    confirmBlock.addView(confirm_editText, par3);

                    //リスト追加
                    current_list.put("editText", editText);
                    current_list.put("confirmEditText", confirm_editText);

                    // Only surveys added to mSurveyList are validated, copied to the confirm
                    // screen, cleared and sent.
                    mSurveyList.add(current_list);
                    }
                else{
                    // optString renders either a JSON array value or a string holding one as text,
                    // which is parsed again below. A missing key gives an empty string, which the
                    // JSONArray constructor rejects, so control goes to the catch. The literal
                    // text null, or an empty array, skips the survey with no block.
                    String json = obj.optString("question");
                    if(json == null || "null".equals(json)){
                        continue;
                    }

                    JSONArray question =  new JSONArray(json);
                    if(question.length() == 0){
                        continue;
                    }
                    int length = question.length();

                    // ラベル描画
                    mInputCustomLayout.addView(inputBlock, par);
                    mConfirmCustomLayout.addView(confirmBlock, par);

                    label = new TextView(ContributionCustomActivity.this);
                    label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    label.setTextColor(Color.rgb(51, 51, 51));
                    if(require_flg == 1){
                        survey_text += "（必須）";
                    }
                    label.setText(survey_text);

                    LinearLayout.LayoutParams par2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    par2.setMargins(margin, (int) Math.ceil(8 * mDensity), margin, 0);

                    inputBlock.addView(label, par2);

                    confirm_label = new TextView(ContributionCustomActivity.this);
                    confirm_label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    confirm_label.setTextColor(Color.rgb(51, 51,51));
                    confirm_label.setText(survey_text);

                    par2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    par2.setMargins(margin, (int) Math.ceil(8 * mDensity), margin, 0);

                    confirmBlock.addView(confirm_label, par2);

                    // Each check box is tagged with its question_id. The confirm handler matches
                    // input boxes to confirm boxes by that tag, and the fix handler sends the tag
                    // of each checked box.
                    if(survey_type == 1){
                        CheckBox check;
                        CheckBox confirm_check;
                        ArrayList<CheckBox> check_list = new ArrayList<CheckBox>();
                        ArrayList<CheckBox> confirm_check_list = new ArrayList<CheckBox>();

                        for(int j = 0;j < length;j++){
                            JSONObject list_obj = question.getJSONObject(j);
                            String question_text = list_obj.optString("question_text", "");
                            int question_id = list_obj.getInt("question_id");

                            // チェックボックス描画
                            check = new CheckBox(ContributionCustomActivity.this);
                            check.setText(question_text);
                            check.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                            check.setTag(question_id);

                            LinearLayout.LayoutParams par3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            par3.setMargins(margin, (int) Math.ceil(8 * mDensity), margin, 0);

                            inputBlock.addView(check, par3);
                            check_list.add(check);

                            confirm_check = new CheckBox(ContributionCustomActivity.this);
                            confirm_check.setText(question_text);
                            confirm_check.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                            confirm_check.setTag(question_id);
                            // Confirm boxes are disabled, so the review screen shows the choices
                            // without letting them change.
                            confirm_check.setEnabled(false);

                            par4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            par4.setMargins(margin, (int) Math.ceil(8 * mDensity), margin, 0);

                            confirmBlock.addView(confirm_check, par4);
                            confirm_check_list.add(confirm_check);

                            // The same two list objects are stored on every pass, so after the
                            // loop the map holds the complete lists.
                            current_list.put("checkBoxList", check_list);
                            current_list.put("checkBoxList_confirm", confirm_check_list);
                        }

                        mSurveyList.add(current_list);
                    }
                    else if(survey_type == 2){
                        Spinner sp = new Spinner(ContributionCustomActivity.this);

                        // Position 0 is a placeholder with key "", which required-survey
                        // validation treats as no choice. Each question follows with its id as the
                        // key and its text as the value.
                        PairAdapter adapter = new PairAdapter(this, android.R.layout.simple_spinner_item);
                        adapter.add(new KeyValuePair("", "選択してください"));

                        String question_text;
                        int question_id;
                        for (int j = 0; j < length; j++) {
                            JSONObject list_obj = question.getJSONObject(j);
                            question_id = list_obj.getInt("question_id");
                            question_text = list_obj.optString("question_text", "");

                            adapter.add(new KeyValuePair(String.valueOf(question_id), question_text));
                        }

                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        sp.setAdapter(adapter);

                        LinearLayout.LayoutParams par3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        par3.setMargins(margin,(int) Math.ceil(4 * mDensity),margin, margin);
                        inputBlock.addView(sp,par3);

                        // 確認スピナー設定
                        confirm_editText = new TextView(ContributionCustomActivity.this);
                        confirm_editText.setBackgroundResource(R.drawable.edit_text_frame_2);
                        confirm_editText.setPadding(padding, padding, padding, padding);
                        confirm_editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                        confirm_editText.setGravity(Gravity.TOP|Gravity.LEFT);

                        // The confirm side shows only the chosen text, in a 40 dp box, instead of
                        // a second spinner.
                        par4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (40 * mDensity));
                        par4.setMargins(margin, (int) Math.ceil(4 * mDensity), margin, margin);

                        confirmBlock.addView(confirm_editText, par4);

                        current_list.put("survey_sp", sp);
                        current_list.put("survey_sp_confirm", confirm_editText);
                        mSurveyList.add(current_list);
                    }
                }
            }
            catch(JSONException e){
                // サーバエラー
                showServerErrorDialog();
                Log.v(TAG, e.getMessage());
                // break abandons the remaining surveys once the error dialog is showing.
                break;
            }
        }
    }
    // カスタム画面表示
    private void setLayout(JSONArray parts, JSONArray layout_surveys) {

        // Walks the server's parts in array order and inflates an input and a confirm layout for
        // each enabled one, so the form order follows the array. Each part binds its views to
        // fields, restores previous values from SharedPreferences, and relabels itself when
        // required. Unknown part names are ignored. A JSONException stops the walk but keeps the
        // parts built so far.
        SharedPreferences sp = SpAppPref.getPref(this);
        sp.edit();
        LayoutInflater inflater = LayoutInflater.from(this);

        try {
            int len = parts.length();
            JSONObject obj;
            for (int i = 0; i < len; i++) {
                obj = parts.getJSONObject(i);
                // Parse
                String parts_name = obj.optString("parts_name", "");
                // A flag counts only when it is the integer 1; an absent key or any other value
                // means false.
                boolean use_flg = (1 == obj.optInt("use_flg", 0));
                boolean require_flg = (1 == obj.optInt("require_flg", 0));

                if ("name".equals(parts_name)) {
                    mUse_name = use_flg;
                    if (mUse_name) {
                        mRequire_name = require_flg;
                        inflater.inflate(R.layout.input_parts_name, mInputCustomLayout, true);
                        inflater.inflate(R.layout.confirm_parts_name, mConfirmCustomLayout, true);
                        // findViewById searches the whole activity, so each part's ids must be
                        // unique across all inflated layouts.
                        mNameText = (AutoCompleteTextView) findViewById(R.id.custom_name_edit);

                        // 氏名候補表示
                        String[] nameList = getNameList();
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.name_list, nameList);
                        mNameText.setAdapter(adapter);
                        mNameText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View v, boolean hasFocus) {
                                if (hasFocus) {
                                    mNameText.showDropDown();
                                }
                            }
                        });
                        if (mRequire_name) {
                            TextView tv = ((TextView) findViewById(R.id.custom_name_label));
                            tv.setText("お名前（必須）");
                        }
                    }
                } else if ("mailaddress".equals(parts_name)) {
                    mUse_mailaddress = use_flg;
                    if (mUse_mailaddress) {
                        mRequire_mailaddress = require_flg;
                        inflater.inflate(R.layout.input_parts_mailaddr, mInputCustomLayout, true);
                        inflater.inflate(R.layout.confirm_parts_mailaddr, mConfirmCustomLayout, true);
                        mMailaddrText = (EditText) findViewById(R.id.custom_mailaddr_edit);

                        // A saved contact value prefills the field; an empty stored string leaves
                        // it untouched.
                        String mailaddr = sp.getString("MAIL", "");
                        if (!mailaddr.equals("")) {
                            mMailaddrText.setText(mailaddr);
                        }
                        if (mRequire_mailaddress) {
                            TextView tv = ((TextView) findViewById(R.id.custom_mailaddr_label));
                            tv.setText("メールアドレス（必須）");
                        }
                    }

                } else if ("tel".equals(parts_name)) {
                    mUse_tel = use_flg;
                    if (mUse_tel) {
                        mRequire_tel = require_flg;
                        inflater.inflate(R.layout.input_parts_tel, mInputCustomLayout, true);
                        inflater.inflate(R.layout.confirm_parts_tel, mConfirmCustomLayout, true);
                        mTelText = (EditText) findViewById(R.id.custom_tel_edit);

                        String tel = sp.getString("TEL", "");
                        if (!tel.equals("")) {
                            mTelText.setText(tel);
                        }
                        if (mRequire_tel) {
                            TextView tv = ((TextView) findViewById(R.id.custom_tel_label));
                            tv.setText("電話番号（必須）");
                        }
                    }

                } else if ("address".equals(parts_name)) {
                    mUse_address = use_flg;
                    if (mUse_address) {
                        mRequire_address = require_flg;
                        // The address part inflates two layouts into each container, the postal
                        // code first and then the address.
                        inflater.inflate(R.layout.input_parts_zip, mInputCustomLayout, true);
                        inflater.inflate(R.layout.confirm_parts_zip, mConfirmCustomLayout, true);
                        inflater.inflate(R.layout.input_parts_address, mInputCustomLayout, true);
                        inflater.inflate(R.layout.confirm_parts_address, mConfirmCustomLayout, true);
                        mZipText2 = (EditText) findViewById(R.id.custom_zip_edit);

                        String zip = sp.getString("ZIP_CODE", "");
                        if (!zip.equals("")) {
                            mZipText2.setText(zip);
                        }
                        mSpinner_pref2 = (Spinner) findViewById(R.id.custom_pref_sp);
                        mSpinner_city2 = (Spinner) findViewById(R.id.custom_city_sp);
                        mCityText2 = (EditText) findViewById(R.id.custom_city_edit);
                        mTownText2 = (EditText) findViewById(R.id.custom_town_edit);
                        mRoomText2 = (EditText) findViewById(R.id.custom_room_edit);

                        // The room field is made visible only for this part.
                        mRoomText2.setVisibility(View.VISIBLE);

                        // If the prefecture list is not cached yet, loadPrefData fetches both
                        // lists and restores the saved selection when they arrive. Otherwise the
                        // spinners are filled and restored immediately, here.
                        mPrefList = ((CustomApplication) getApplicationContext()).getModel().getPrefList();
                        if (mPrefList == null || mPrefList.size() == 0) {
                            loadPrefData("address");
                        } else {
                            initSpinner_area("address");
                            String pref = sp.getString("PREF_CODE", "");
                            if (!pref.equals("")) {
                                // The stored prefecture code minus one, with 1 as the fallback
                                // given to parseIntSafely, is used as the spinner position. For
                                // example "13" selects position 12, so this assumes the cached
                                // list is ordered by code starting at 1.
                                int prefCode = NumberUtils.parseIntSafely(pref, 1) - 1;
                                mSpinner_pref2.setSelection(prefCode);

                                // Only at position SpAppPref.PREF_POS is the city a spinner
                                // choice, matched by the stored CITY_CODE; for any other
                                // prefecture the typed CITY text is restored.
                                if (prefCode == SpAppPref.PREF_POS) {
                                    //選択されたのが対象県の時
                                    String city = sp.getString("CITY_CODE", "");
                                    if (!city.equals("")) {
                                        PairAdapter cityAdapter = (PairAdapter) mSpinner_city2.getAdapter();
                                        // A linear search over the adapter; a stored code that is
                                        // not in the list leaves the placeholder at position 0.
                                        for (int j = 0; j < cityAdapter.getCount(); j++) {
                                            KeyValuePair item = cityAdapter.getItem(j);
                                            if (city.equals(item.getKey())) {
                                                mSpinner_city2.setSelection(j);
                                                break;
                                            }
                                        }
                                    }
                                } else {
                                    String city = sp.getString("CITY", "");
                                    if (!city.equals("")) {
                                        mCityText2.setText(city);
                                    }
                                }
                            }
                            String town = sp.getString("TOWN", "");
                            if (!town.equals("")) {
                                mTownText2.setText(town);
                            }
                            String room = sp.getString("ROOM", "");
                            if (!room.equals("")) {
                                mRoomText2.setText(room);
                            }
                        }
                        if (mRequire_address) {
                            TextView tv = ((TextView) findViewById(R.id.custom_zip_label));
                            tv.setText("郵便番号（必須）");
                            tv = ((TextView) findViewById(R.id.custom_address_label));
                            tv.setText("ご住所（必須）");
                            // Here the required marker goes on the city text box's hint, because
                            // that box replaces the city spinner outside the spinner prefecture.
                            mCityText2.setHint("市町村（必須）");
                        }
                    }

                } else if ("photo_place".equals(parts_name)) {
                    mUse_photo_place = use_flg;
                    if (mUse_photo_place) {
                        mRequire_photo_place = require_flg;

                        inflater.inflate(R.layout.input_parts_photo_place, mInputCustomLayout, true);
                        inflater.inflate(R.layout.confirm_parts_photo_place, mConfirmCustomLayout, true);

                        mSpinner_pref = (Spinner) findViewById(R.id.custom_photo_pref_sp);
                        mSpinner_city = (Spinner) findViewById(R.id.custom_photo_city_sp);
                        mCityText = (EditText) findViewById(R.id.custom_photo_city_edit);
                        mTownText = (EditText) findViewById(R.id.custom_photo_town_edit);

                        // Uses the same loading rule as the address part, but with its own
                        // spinners and no room field.
                        mPrefList = ((CustomApplication) getApplicationContext()).getModel().getPrefList();
                        if (mPrefList == null || mPrefList.size() == 0) {
                            loadPrefData("photo_place");
                        } else {
                            initSpinner_area("photo_place");
                            String pref = sp.getString("PREF_CODE", "");
                            if (!pref.equals("")) {
                                int prefCode = NumberUtils.parseIntSafely(pref, 1) - 1;
                                mSpinner_pref.setSelection(prefCode);
                                if (prefCode == SpAppPref.PREF_POS) {
                                    String city = sp.getString("CITY_CODE", "");
                                    if (!city.equals("")) {
                                        PairAdapter cityAdapter = (PairAdapter) mSpinner_city.getAdapter();
                                        for (int j = 0; j < cityAdapter.getCount(); j++) {
                                            KeyValuePair item = cityAdapter.getItem(j);
                                            if (city.equals(item.getKey())) {
                                                mSpinner_city.setSelection(j);
                                                break;
                                            }
                                        }
                                    }
                                } else {
                                    String city = sp.getString("CITY", "");
                                    if (!city.equals("")) {
                                        mCityText.setText(city);
                                    }
                                }
                            }
                            String town = sp.getString("TOWN", "");
                            if (!town.equals("")) {
                                mTownText.setText(town);
                            }
                        }
                        if (mRequire_photo_place) {
                            TextView tv = ((TextView) findViewById(R.id.custom_photo_place_label));
                            tv.setText("撮影場所（必須）");
                            EditText et = ((EditText) findViewById(R.id.custom_photo_city_edit));
                            et.setHint("市町村（必須）");
                        }
                    }

                } else if ("shootdate".equals(parts_name)) {
                    mUse_photo_date = use_flg;
                    if (mUse_photo_date) {
                        mRequire_photo_date = require_flg;
                        inflater.inflate(R.layout.input_parts_photo_date, mInputCustomLayout, true);
                        inflater.inflate(R.layout.confirm_parts_photo_date, mConfirmCustomLayout, true);
                        mDatePicker = (DatePicker) findViewById(R.id.takeDatePicker);

                        // Hides the date picker's year field, found by the framework's internal id
                        // name, so only month and day are picked; getYear still supplies the year
                        // sent in shootdate.
                        int yearId = Resources.getSystem().getIdentifier("year", "id", "android");
                        View yearView = mDatePicker.findViewById(yearId);
                        yearView.setVisibility(View.GONE);

                        mTimePicker = (TimePicker) findViewById(R.id.takeTimePicker);
                        // 24-hour mode matches the two-digit hour that getHour formats for both
                        // the confirm text and shootdate.
                        mTimePicker.setIs24HourView(true);
                        if (mRequire_photo_date) {
                            TextView tv = ((TextView) findViewById(R.id.custom_photo_date_label));
                            tv.setText("撮影日時（必須）");
                        }
                    }
                } else if ("comment".equals(parts_name)) {
                    mUse_comment = use_flg;
                    if (mUse_comment) {
                        mRequire_comment = require_flg;

                        inflater.inflate(R.layout.input_parts_comment, mInputCustomLayout, true);
                        inflater.inflate(R.layout.confirm_parts_comment, mConfirmCustomLayout, true);

                        mCommentText = (EditText) findViewById(R.id.custom_comment_edit);
                        if (mRequire_comment) {
                            TextView tv = ((TextView) findViewById(R.id.custom_comment_label));
                            tv.setText("コメント（必須）");
                        }
                    }
                } else if ("age".equals(parts_name)) {
                    mUse_age = use_flg;
                    if (mUse_age) {
                        mRequire_age = require_flg;
                        inflater.inflate(R.layout.input_parts_age, mInputCustomLayout, true);
                        inflater.inflate(R.layout.confirm_parts_age, mConfirmCustomLayout, true);
                        mSpinner_age = (Spinner) findViewById(R.id.custom_age_sp);
                        initSpinner_age();
                        if (mRequire_age) {
                            TextView tv = ((TextView) findViewById(R.id.custom_age_label));
                            tv.setText("年齢（必須）");
                        }
                    }
                } else if ("sex".equals(parts_name)) {
                    mUse_gender = use_flg;
                    if (mUse_gender) {
                        mRequire_gender = require_flg;
                        inflater.inflate(R.layout.input_parts_gender, mInputCustomLayout, true);
                        inflater.inflate(R.layout.confirm_parts_gender, mConfirmCustomLayout, true);
                        mSpinner_gender = (Spinner) findViewById(R.id.custom_gender_sp);
                        // initSpinner_gender also restores the saved gender key, so it must run
                        // after the spinner is bound.
                        initSpinner_gender();
                        if (mRequire_gender) {
                            TextView tv = ((TextView) findViewById(R.id.custom_gender_label));
                            tv.setText("性別（必須）");
                        }
                    }
                } else if ("survey".equals(parts_name)){
                    mUse_survey = use_flg;

                    if(mUse_survey){
                        // A survey part with no survey definitions is treated as unused, so
                        // mSurveyList stays empty and nothing survey-related is checked or sent.
                        if(layout_surveys == null || layout_surveys.length() == 0){
                            mUse_survey = false;
                        }
                        else {
                            makeSurveyArea(layout_surveys);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    // レイアウト定義を取得（非同期）
    private void getLayoutData() {
        // Fetches the layout definition off the main thread and builds the form in onPostExecute,
        // which runs on the main thread. An IOException leaves the response null, which opens the
        // error dialog; its OK button finishes the screen.
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {

                String reqStr = "https://api.example/api/public_html/interface/contribution/get_program_layout.php?layout_id=" + mLayoutId;

                String respStr = null;
                HttpManager http = new HttpManager();
                try {
                    respStr = http.doGet(reqStr);
                } catch (IOException e) {
                }
                return respStr;
            }

            @Override
            protected void onPostExecute(String response) {
                // The response must hold both a parts array and a survey array. A missing survey
                // key makes getJSONArray throw, which ends in the error dialog even when parts is
                // present.
                if (response != null) {
                    try {

                        JSONObject layoutJson = new JSONObject(response);

                        JSONArray array = layoutJson.getJSONArray("parts");
                        JSONArray layout_array = layoutJson.getJSONArray("survey");

                        if (array != null && array.length() > 0) {
                            setLayout(array, layout_array);
                        }
                        // The confirm button becomes visible only after the layout has parsed,
                        // including when parts was empty.
                        findViewById(R.id.contribution_confirm_btn).setVisibility(View.VISIBLE);
                    } catch (JSONException e) {
                        Log.v(TAG, e.getMessage());
                        showServerErrorDialog();
                    }
                } else {
                    showServerErrorDialog();
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must come first, because every findViewById below, and the containers
        // that setLayout fills, depend on it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contribution_custom);

        mAnalytics = FirebaseAnalytics.getInstance(this);

        // 画面サイズを取得
        DisplayMetrics metrics = DisplayUtils.getDisplayMetrics(this);
        mXdpi = (int) metrics.xdpi;
        mYdpi = (int) metrics.ydpi;
        // mDensity and mWidth are set here, before any network result can arrive, since
        // makeSurveyArea and the thumbnail code read them.
        mDensity = metrics.density;
        mWidth = metrics.widthPixels;
        mConfirmCheckBox = (CheckBox) findViewById(R.id.contribution_confirm_chk);
        mInputLayout = (LinearLayout) findViewById(R.id.contribution_custom_input_layout);
        mInputCustomLayout = (LinearLayout) findViewById(R.id.contribution_custom_input_base);
        mConfirmLayout = (LinearLayout) findViewById(R.id.contribution_custom_confirm_layout);
        mConfirmCustomLayout = (LinearLayout) findViewById(R.id.contribution_custom_confirm_base);
        mResultLayout = (LinearLayout) findViewById(R.id.contribution_result_layout);

        Intent intent = getIntent();
        if (intent != null) {
            mProgramId = intent.getStringExtra(INTENT_EXTRA_PROGRAM_ID);
            mProgramName = intent.getStringExtra(INTENT_EXTRA_PROGRAM_NAME);
            TextView programName = (TextView) findViewById(R.id.contribution_program_label);
            mLayoutId = intent.getStringExtra(INTENT_EXTRA_PROGRAM_LAYOUT_ID);
            programName.setText(mProgramName);
            // The layout request starts only after the extras are read, because it embeds
            // mLayoutId.
            getLayoutData();
        } else {
            showServerErrorDialog();
        }

        mScrollView = (ScrollView) findViewById(R.id.contribution_scrollview);
        // 動画選択ボタン押下
        findViewById(R.id.contribution_btn_mov_select).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);
                // Selection goes through checkStoragePermission and capture through
                // checkCameraPermission. Both pass their request code on, so a later permission
                // grant can resume the same action.
                checkStoragePermission(REQUEST_PERMISSION_SELECT_MOVIE);
            }
        });

        // 動画撮影ボタン押下
        findViewById(R.id.contribution_btn_mov_take).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);
                checkCameraPermission(REQUEST_PERMISSION_TAKE_MOVIE);
            }
        });

        // 写真選択ボタン押下
        findViewById(R.id.contribution_btn_pic_select).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);
                checkStoragePermission(REQUEST_PERMISSION_SELECT_PHOTO);
            }
        });

        // 写真撮影ボタン押下
        findViewById(R.id.contribution_btn_pic_take).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);
                checkCameraPermission(REQUEST_PERMISSION_TAKE_PHOTO);
            }
        });

        // クリアボタン押下
        findViewById(R.id.contribution_reset_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);
                clearContributionData();
            }
        });

        // 入力値確認ボタン押下
        findViewById(R.id.contribution_confirm_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);
                // 入力値確認・登録画面表示
                StringBuilder sb = new StringBuilder();
                StringBuilder buf = new StringBuilder();
                String name = "";
                String mailaddr = "";
                String tel = "";
                String zip2 = "";
                String pref2 = "";
                String city2 = "";
                String town2 = "";
                String room2 = "";

                String pref_name = "";
                String city_name = "";
                String town_name = "";
                String age_name = "";
                String gender_name = "";

                if (mUse_name) {
                    name = mNameText.getText().toString();
                }
                if (mUse_mailaddress) {
                    mailaddr = mMailaddrText.getText().toString();
                }
                if (mUse_tel) {
                    tel = mTelText.getText().toString();
                }
                if (mUse_address) {
                    zip2 = mZipText2.getText().toString();
                    // getValue supplies the display text for the confirm screen; the fix handler
                    // later sends getKey from the same spinners.
                    pref2 = ((KeyValuePair) mSpinner_pref2.getSelectedItem()).getValue();
                    // 市町村スピナー非表示の場合は入力値を取得
                    KeyValuePair city_pair = ((KeyValuePair) mSpinner_city2.getSelectedItem());
                    // The source depends on visibility, because the prefecture listener hides the
                    // spinner and shows the text box for any prefecture other than the spinner
                    // one. With the spinner showing and nothing chosen, city2 is the placeholder
                    // label, which the address check below catches.
                    if(mSpinner_city2.getVisibility() == View.VISIBLE){
                        city2 = city_pair.getValue();
                    }
                    else{
                        city2 = mCityText2.getText().toString();
                    }
                    town2 = mTownText2.getText().toString();
                    room2 = mRoomText2.getText().toString();
                }
                if (mUse_photo_place) {
                    pref_name = ((KeyValuePair) mSpinner_pref.getSelectedItem()).getValue();
                    // 市町村スピナー非表示の場合は入力値を取得
                    KeyValuePair city_pair = ((KeyValuePair) mSpinner_city.getSelectedItem());
                    if(mSpinner_city.getVisibility() == View.VISIBLE){
                        city_name = city_pair.getValue();
                    }
                    else{
                        city_name = mCityText.getText().toString();
                    }
                    town_name = mTownText.getText().toString();
                }
                if (mUse_age) {
                    age_name = ((KeyValuePair) mSpinner_age.getSelectedItem()).getValue();
                }
                if (mUse_gender) {
                    gender_name = ((KeyValuePair) mSpinner_gender.getSelectedItem()).getValue();
                }
                if (mUse_photo_date) {
                    // DatePicker months are zero-based, hence the +1. With %1$02d, month 3 and day
                    // 5 become 03 and 05.
                    String month = String.format("%1$02d", (mDatePicker.getMonth() + 1));
                    String day = String.format("%1$02d", mDatePicker.getDayOfMonth());
                    buf.append(month).append("月").append(day).append("日　");
                    String shotHour = getHour();
                    String shotMinute = getMinute();
                    buf.append(shotHour).append("時").append(shotMinute).append("分");
                }
                String comment = "";
                if(mUse_comment) {
                    comment = mCommentText.getText().toString();
                }
                // Each check appends a line break only when an earlier check has already failed,
                // so the messages are separated by \r\n and none leads. For example, no media and
                // a missing required name give two lines.
                boolean isError = false;
                if (mMovieFilePath == null || StringUtils.isEmptyTrm(mMovieFilePath)) {
                    sb.append("動画または写真を選択してください。");
                    isError = true;
                }
                if (StringUtils.isEmptyTrm(mProgramId)) {
                    if (isError) {
                        sb.append("\r\n");
                    }
                    sb.append("番組情報の取得に失敗しました。");
                    isError = true;
                }
                if (mRequire_name && StringUtils.isEmptyTrm(name)) {
                    if (isError) {
                        sb.append("\r\n");
                    }
                    sb.append("お名前を入力してください。");
                    isError = true;
                }
                String[] msg = new String[1];
                // msg receives the validator's message when a non-empty address fails. An empty
                // optional address skips the format check altogether.
                if (mRequire_mailaddress && StringUtils.isEmptyTrm(mailaddr)) {
                    if (isError) {
                        sb.append("\r\n");
                    }
                    sb.append("メールアドレスを入力してください。");
                    isError = true;
                } else if (!"".equals(mailaddr) && !AppModel.isValidMailAddress(mailaddr, msg)) {
                    if (isError) {
                        sb.append("\r\n");
                    }
                    sb.append(msg[0]);
                    isError = true;
                }
                if (mRequire_tel && StringUtils.isEmptyTrm(tel)) {
                    if (isError) {
                        sb.append("\r\n");
                    }
                    sb.append("電話番号を入力してください。");
                    isError = true;
                } else if (!"".equals(tel) && !tel.matches("[0-9-]+")) {
                    if (isError) {
                        sb.append("\r\n");
                    }
                    sb.append("電話番号は数字またはハイフンで入力してください。");
                    isError = true;
                }
                if (mRequire_address) {
                    if (StringUtils.isEmptyTrm(zip2)) {
                        if (isError) {
                            sb.append("\r\n");
                        }
                        sb.append("郵便番号を入力してください。");
                        isError = true;
                    }
                    // The placeholder's label means the city spinner is showing but untouched. An
                    // empty value means the text box is showing but blank. The two checks run
                    // independently.
                    if ("市町村".equals(city2)) {
                        if (isError) {
                            sb.append("\r\n");
                        }
                        sb.append("市町村を選択してください。");
                        isError = true;
                    }
                    if (StringUtils.isEmptyTrm(city2)) {
                        if (isError) {
                            sb.append("\r\n");
                        }
                        sb.append("市町村を入力してください。");
                        isError = true;
                    }
                }
                if (mRequire_photo_place && "市町村".equals(city_name)) {
                    if (isError) {
                        sb.append("\r\n");
                    }
                    sb.append("市町村(撮影場所)を選択してください。");
                    isError = true;
                }
                if (mRequire_photo_place && StringUtils.isEmptyTrm(city_name)) {
                    if (isError) {
                        sb.append("\r\n");
                    }
                    sb.append("市町村(撮影場所)を入力してください。");
                    isError = true;
                }
                if(mRequire_comment && StringUtils.isEmptyTrm(comment)) {
                    if (isError) {
                        sb.append("\r\n");
                    }
                    sb.append("コメントを入力してください。");
                    isError = true;
                }
                // The age and gender placeholders have an empty value, so only an untouched
                // spinner fails; age 0 has a non-empty label and passes.
                if (mRequire_age && "".equals(age_name)) {
                    if (isError) {
                        sb.append("\r\n");
                    }
                    sb.append("年齢を選択してください。");
                    isError = true;
                }
                if (mRequire_gender && "".equals(gender_name)) {
                    if (isError) {
                        sb.append("\r\n");
                    }
                    sb.append("性別を選択してください。");
                    isError = true;
                }
                // survey_size is taken here and reused by the loop that fills the confirm screen
                // further down.
                int survey_size = mSurveyList.size();
                if(mSurveyList != null && mSurveyList.size() != 0) {
                    for(int i = 0;i < survey_size;i++) {
                        HashMap<String, Object> current_list = mSurveyList.get(i);

                        int require_flg = (int) current_list.get("require_flg");
                        int survey_type = (int) current_list.get("survey_type");
                        String alert_text = (String) current_list.get("survey_text");
                        if (require_flg == 1) {
                            if(survey_type == 0) {
                                EditText survey_editText = (EditText) current_list.get("editText");
                                if (StringUtils.isEmptyTrm(survey_editText.getText().toString())) {
                                    if (isError) {
                                        sb.append("\r\n");
                                    }
                                    sb.append(alert_text + "を入力してください。");
                                    isError = true;
                                }
                            }
                            else if(survey_type == 1){
                                // A required checkbox survey passes as soon as any one of its
                                // boxes is checked.
                                ArrayList<CheckBox> checkBoxList = (ArrayList<CheckBox>) AppModel.autoCast(current_list.get("checkBoxList"));
                                Boolean isNoneChecked = true;
                                for (CheckBox check : checkBoxList){
                                    if (check.isChecked()){
                                        isNoneChecked = false;
                                        break;
                                    }
                                }

                                if(isNoneChecked){
                                    if (isError) {
                                        sb.append("\r\n");
                                    }
                                    sb.append(alert_text + "を選択してください。");
                                    isError = true;
                                }
                            }
                            else if(survey_type == 2){
                                // The confirm text is set here during validation, and set again
                                // when the confirm screen is filled.
                                Spinner survey_spinner = (Spinner) current_list.get("survey_sp");
                                TextView survey_text = (TextView) current_list.get("survey_sp_confirm");

                                KeyValuePair survey_pair = ((KeyValuePair)survey_spinner.getSelectedItem());
                                String survey_value = survey_pair.getValue();
                                survey_text.setText(survey_value);
                                // Key "" belongs to the placeholder at position 0, so an untouched
                                // required spinner fails.
                                if ("".equals(survey_pair.getKey()) || survey_pair.getKey() == null){
                                    if (isError) {
                                        sb.append("\r\n");
                                    }
                                    sb.append(alert_text + "を選択してください。");
                                    isError = true;
                                }
                            }

                        }
                    }
                }
                // The confirmation check box is required in every layout, whatever parts the
                // server enabled.
                if(!mConfirmCheckBox.isChecked()) {
                    if (isError){
                        sb.append("\r\n");
                    }
                    sb.append("確認チェックボックスにチェックを入れてください。");
                    isError = true;
                }

                if (isError) {
                    showInputAlertDialog(sb.toString());
                } else {
                    // The confirm thumbnail shows the same drawable object as the input thumbnail.
                    mMovieImg_confirm.setImageDrawable(mMovieImg.getDrawable());
                    TextView confirm_program = (TextView) findViewById(R.id.contribution_confirm_program);
                    confirm_program.setText(mProgramName);
                    // 画面切替
                    if (mUse_name) {
                        TextView tv = (TextView) findViewById(R.id.custom_confirm_name);
                        tv.setText(name);
                    }
                    if (mUse_mailaddress) {
                        TextView tv = (TextView) findViewById(R.id.custom_confirm_mailaddr);
                        tv.setText(mailaddr);
                    }
                    if (mUse_tel) {
                        TextView tv = (TextView) findViewById(R.id.custom_confirm_tel);
                        tv.setText(tel);
                    }
                    if (mUse_address) {
                        TextView tv = (TextView) findViewById(R.id.custom_confirm_zip);
                        tv.setText(zip2);
                        tv = (TextView) findViewById(R.id.custom_confirm_area);
                        // The address is shown as one string with no separators: prefecture, city,
                        // town, then room.
                        tv.setText(pref2 + city2 + town2 + room2);
                    }
                    if (mUse_photo_place) {
                        TextView tv = (TextView) findViewById(R.id.custom_confirm_place);
                        tv.setText(pref_name + city_name + town_name);
                    }
                    if (mUse_photo_date) {
                        TextView tv = (TextView) findViewById(R.id.custom_confirm_datetime);
                        tv.setText(buf.toString());
                    }
                    if (mUse_comment) {
                        TextView tv = (TextView) findViewById(R.id.custom_confirm_comment);
                        tv.setText(comment);
                    }
                    if (mUse_age) {
                        TextView tv = (TextView) findViewById(R.id.custom_confirm_age);
                        tv.setText(age_name);
                    }
                    if (mUse_gender) {
                        TextView tv = (TextView) findViewById(R.id.custom_confirm_gender);
                        tv.setText(gender_name);
                    }

                    // Copies the survey answers into their confirm views. Checkbox states are
                    // matched by question_id tag, not by position.
                    if(mSurveyList != null && mSurveyList.size() != 0) {
                        for (int i = 0; i < survey_size; i++) {

                            HashMap<String, Object> current_list = mSurveyList.get(i);

                            int survey_type = (int) current_list.get("survey_type");

                            if (survey_type == 0) {
                                EditText editText = (EditText) current_list.get("editText");
                                TextView confirm_text = (TextView) current_list.get("confirmEditText");
                                confirm_text.setText(editText.getText());
                            } else if (survey_type == 1) {
                                ArrayList<CheckBox> checkBox = (ArrayList<CheckBox>) AppModel.autoCast(current_list.get("checkBoxList"));
                                ArrayList<CheckBox> confirm_checkBox = (ArrayList<CheckBox>) AppModel.autoCast(current_list.get("checkBoxList_confirm"));

                                for (CheckBox check : checkBox) {
                                    int check_id = (int) check.getTag();
                                    for (CheckBox confirm_check : confirm_checkBox) {
                                        int confirm_id = (int) confirm_check.getTag();
                                        if (check_id == confirm_id) {
                                            confirm_check.setChecked(check.isChecked());
                                            break;
                                        }
                                    }
                                }
                            } else if (survey_type == 2) {
                                Spinner spinner = (Spinner) current_list.get("survey_sp");
                                TextView confirm_text = (TextView) current_list.get("survey_sp_confirm");

                                KeyValuePair spinner_pair = ((KeyValuePair) spinner.getSelectedItem());
                                String spinner_key = spinner_pair.getKey();

                                if(spinner_key == ""){
                                    confirm_text.setText("");
                                }
                                else{
                                    String spinner_value = spinner_pair.getValue();
                                    confirm_text.setText(spinner_value);
                                }
                            }
                        }
                    }
                    // キーボードを隠す
                    if (getCurrentFocus() != null) {
                        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    // The analytics event and the screen switch happen only when validation is
                    // clean. scrollTo(0, 0) brings the top of the confirm screen into view.
                    Bundle param = new Bundle();
                    mAnalytics.logEvent("umk_movie_input_next", param);
                    mInputLayout.setVisibility(View.GONE);
                    mConfirmLayout.setVisibility(View.VISIBLE);
                    mScrollView.scrollTo(0, 0);
                }
            }
        });

        // 修正ボタン押下
        findViewById(R.id.contribution_modify_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);
                Bundle param = new Bundle();
                mAnalytics.logEvent("umk_movie_confirm_edit", param);
                // Going back keeps every input, since only visibility changes.
                mConfirmLayout.setVisibility(View.GONE);
                mInputLayout.setVisibility(View.VISIBLE);
            }
        });

        // 登録ボタン押下
        findViewById(R.id.contribution_fix_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);
                // 登録処理
                Bundle param = new Bundle();
                mAnalytics.logEvent("umk_movie_confirm_next", param);

                // The result screen shows before sending. Every failure path below, including
                // those in the upload callbacks, restores the confirm screen and shows the send
                // error dialog. saveEXIFMovie must run before the JSON is built, because it fills
                // the metadata fields from the file.
                mConfirmLayout.setVisibility(View.GONE);
                mResultLayout.setVisibility(View.VISIBLE);
                // 送信する
                if (!StringUtils.isEmptyTrm(mMovieFilePath)) {
                    // A failed cache copy stops the send before any request is made.
                    if (!saveEXIFMovie(1)) {
                        mConfirmLayout.setVisibility(View.VISIBLE);
                        mResultLayout.setVisibility(View.GONE);
                        showSendErrorDialog();
                        return;
                    }
                }
                JSONObject json = new JSONObject();

                try {
                    // The form data holds pg_id, the fields of each used part, the survey answers,
                    // the exif1_ metadata, and the stored user id and key.
                    json.put("pg_id", mProgramId);
                    if (mUse_name) {
                        json.put("name", mNameText.getText().toString());
                    }
                    if (mUse_mailaddress) {
                        json.put("mailaddress", mMailaddrText.getText().toString());
                    }
                    if (mUse_tel) {
                        json.put("tel", mTelText.getText().toString());
                    }
                    if (mUse_address) {
                        json.put("zip", mZipText2.getText().toString());
                        // Spinners send getKey here, the prefecture and city codes, while the
                        // confirm screen showed getValue.
                        json.put("prefcode2", ((KeyValuePair) mSpinner_pref2.getSelectedItem()).getKey());
                        // 市町村スピナー非表示の場合は入力値
                        String cityName2 = "";
                        if(mSpinner_city2.getVisibility() == View.VISIBLE){
                            // A city spinner still on its placeholder sends key "". When the text
                            // box shows instead, the typed city text is sent under the same
                            // citycode2 key.
                            cityName2 = ((KeyValuePair) mSpinner_city2.getSelectedItem()).getKey();
                        }
                        else{
                            cityName2 = mCityText2.getText().toString();
                        }
                        json.put("citycode2", cityName2);

                        String town = mTownText2.getText().toString();
                        String room = mRoomText2.getText().toString();
                        // Town and room are joined with no separator under one key.
                        json.put("townname2", town + room);
                    }
                    if (mUse_photo_place) {
                        json.put("prefcode", ((KeyValuePair) mSpinner_pref.getSelectedItem()).getKey());
                        // 市町村スピナー非表示の場合は入力値
                        String cityName = "";
                        if(mSpinner_city.getVisibility() == View.VISIBLE){
                            cityName = ((KeyValuePair) mSpinner_city.getSelectedItem()).getKey();
                        }
                        else{
                            cityName = mCityText.getText().toString();
                        }
                        json.put("citycode", cityName);

                        json.put("townname", mTownText.getText().toString());
                    }
                    if (mUse_photo_date) {
                        // Built as year-month-day hour:minute:00, with the month +1 and each part
                        // padded to two digits; the seconds are always zero.
                        String shootdate = String.format("%1$02d", mDatePicker.getYear()) + "-" +
                                String.format("%1$02d", (mDatePicker.getMonth() + 1)) + "-" +
                                String.format("%1$02d", mDatePicker.getDayOfMonth()) + " " +
                                getHour() + ":" + getMinute() + ":00";
                        json.put("shootdate", shootdate);
                    }
                    if(mUse_comment) {
                        json.put("comment", mCommentText.getText().toString());
                    }
                    if (mUse_age) {
                        json.put("age", ((KeyValuePair) mSpinner_age.getSelectedItem()).getKey());
                    }
                    if (mUse_gender) {
                        json.put("sex", ((KeyValuePair) mSpinner_gender.getSelectedItem()).getKey());
                    }
                    // survey is an array of arrays, one inner array per mSurveyList entry in
                    // order. Free text gives one object with result_text. A checkbox survey gives
                    // one object per checked box, or an empty array when none is checked. A
                    // spinner gives one object whose question_id is the selected key, "" for the
                    // placeholder.
                    if(mSurveyList != null && mSurveyList.size() != 0) {
                        int survey_size = mSurveyList.size();
                        JSONArray array = new JSONArray();

                        for (int i = 0; i < survey_size; i++) {

                            HashMap<String, Object> current_list = mSurveyList.get(i);

                            JSONArray list = new JSONArray();
                            JSONObject cur_json;

                            int survey_id = (int) current_list.get("survey_id");

                            int survey_type = (int) current_list.get("survey_type");

                            if (survey_type == 0) {
                                cur_json = new JSONObject();

                                EditText editText = (EditText) current_list.get("editText");

                                cur_json.put("survey_id", survey_id);
                                cur_json.put("result_text", editText.getText());
                                cur_json.put("question_id","");

                                list.put(cur_json);
                            } else if (survey_type == 1) {
                                ArrayList<CheckBox> checkBox = (ArrayList<CheckBox>) AppModel.autoCast(current_list.get("checkBoxList"));
                                ArrayList<CheckBox> confirm_checkBox = (ArrayList<CheckBox>) AppModel.autoCast(current_list.get("checkBoxList_confirm"));

                                for (CheckBox check : checkBox) {
                                    if (check.isChecked()) {
                                        cur_json = new JSONObject();

                                        cur_json.put("survey_id", survey_id);
                                        cur_json.put("question_id", (int) check.getTag());
                                        cur_json.put("result_text","");

                                        list.put(cur_json);
                                    }
                                }
                            } else if (survey_type == 2) {
                                Spinner spinner = (Spinner) current_list.get("survey_sp");
                                cur_json = new JSONObject();

                                cur_json.put("survey_id", survey_id);
                                cur_json.put("question_id", ((KeyValuePair) spinner.getSelectedItem()).getKey());
                                cur_json.put("result_text","");

                                list.put(cur_json);
                            }

                            array.put(list);
                        }

                        json.put("survey",array);
                    }
                    // nvl turns metadata that was never found into empty strings, so every exif1_
                    // key is always present.
                    json.put("exif1_date", nvl(movieFileTime, ""));
                    json.put("exif1_latitude", nvl(movieFileLatitude, ""));
                    json.put("exif1_longitude", nvl(movieFileLongitude, ""));
                    json.put("exif1_altitude", nvl(movieFileAltitude, ""));
                    json.put("exif1_model", nvl(movieFileModel, ""));

                    SharedPreferences sp = SpAppPref.getPref(ContributionCustomActivity.this);
                    // rnb_id and rnb_key come from the stored user values, and are empty when none
                    // is stored.
                    json.put("rnb_id", sp.getString("USER_ID", ""));
                    json.put("rnb_key", sp.getString("USER_KEY", ""));

                    // uploadContributionData runs the request off the main thread and, on success,
                    // chains the file upload.
                    uploadContributionData(json);
                } catch (JSONException je) {

                }
            }
        });

        findViewById(R.id.contribution_result_btn_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);
                // CLEAR_TOP with SINGLE_TOP returns to an existing MainActivity in the task and
                // finishes the activities above it, this screen included.
                Intent intent = new Intent(ContributionCustomActivity.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });

        // The thumbnail views are bound at the end of onCreate; only callbacks that run after it
        // read them.
        mMovieImg = (ImageView) findViewById(R.id.contribution_image);
        mThumbLayout = (LinearLayout) findViewById(R.id.contribution_thumb_layout);
        mMovieImg_confirm = (ImageView) findViewById(R.id.contribution_confirm_image);
        mThumbLayout_confirm = (LinearLayout) findViewById(R.id.contribution_confirm_thumb_layout);
    }

    // サーバエラーアラートダイアログを表示
    private void showServerErrorDialog() {
        // Nothing is shown once the screen is closing (a load that fails after the user left).
        if (isFinishing() || isDestroyed()) return;
        // OK finishes the activity, so every server or layout failure that reaches this dialog
        // closes the screen.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.title_error);
        alert.setMessage(R.string.msg_network_ng);
        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 前画面に戻る
                ContributionCustomActivity.this.finish();
            }
        });
        AlertDialog dialog = alert.create();
        dialog.show();
    }

    // 県データを取得し、続けて市町村データを取得
    private void loadPrefData(String parts) {
        // Fetches the prefecture list, keeps entries with a non-empty prefcode as {code, name},
        // and caches them in the application model. It then calls loadCityData with the same part
        // name, so the city list is fetched only after the prefecture list is stored. A null
        // response or malformed JSON opens the error dialog and stops the chain.
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String reqStr = "https://api.example/api/public_html/interface/get_pref_list.php";
                String respStr = null;
                HttpManager http = new HttpManager();
                try {
                    respStr = http.doGet(reqStr);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return respStr;
            }

            @Override
            protected void onPostExecute(String response) {
                if (response == null) {
                    showServerErrorDialog();
                } else {
                    try {
                        JSONArray respBean = new JSONArray(response);
                        // create list
                        ArrayList<String[]> list = new ArrayList<String[]>();
                        String code, value;
                        int len = respBean.length();
                        for (int i = 0; i < len; i++) {
                            JSONObject obj;
                            obj = (JSONObject) respBean.get(i);
                            // 県コード
                            code = JSONUtils.optString(obj, "prefcode", "");
                            if (!code.equals("")) {
                                // 県名を取得
                                value = JSONUtils.optString(obj, "prefname", "");
                                list.add(new String[]{code, value});
                            }
                        }
                        ((CustomApplication) getApplicationContext()).getModel().setPrefList(list);

                        loadCityData(parts);
                    } catch (JSONException e) {
                        // サーバエラー
                        showServerErrorDialog();
                    }
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // 市町村データを取得
    private void loadCityData(String parts) {
        // Fetches all cities, keeps only those whose code prefix matches PREF_CODE, and caches
        // them. It then fills the spinners of the requesting part and restores its saved values,
        // as setLayout does for cached lists. "address" in parts selects the address views; any
        // other value selects the photo-place views.
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String reqStr = "https://api.example/api/public_html/interface/get_city_list.php";
                String respStr = null;
                HttpManager http = new HttpManager();
                try {
                    respStr = http.doGet(reqStr);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return respStr;
            }

            @Override
            protected void onPostExecute(String response) {
                if (response == null) {
                    showServerErrorDialog();
                } else {
                    try {
                        JSONArray respBean = new JSONArray(response);
                        // create list
                        ArrayList<String[]> list = new ArrayList<String[]>();
                        String code, value;
                        int len = respBean.length();
                        for (int i = 0; i < len; i++) {
                            JSONObject obj;
                            obj = (JSONObject) respBean.get(i);
                            // 市町村コード
                            code = JSONUtils.optString(obj, "citycode", "");
                            if (!code.equals("")) {
                                // 市町村名を取得
                                value = JSONUtils.optString(obj, "cityname", "");
                                // 対象県の市町村のみ
                                String prefCode = code.substring(0, 2);
                                // The first two characters of the code must equal PREF_CODE; a
                                // code with any other prefix is dropped.
                                if (PREF_CODE.equals(prefCode)) {
                                    list.add(new String[]{code, value});
                                }
                            }
                        }
                        ((CustomApplication) getApplicationContext()).getModel().setCityList(list);
                        // The prefecture list is read back from the model, so if it came back
                        // empty the chain ends in the error dialog.
                        mPrefList = ((CustomApplication) getApplicationContext()).getModel().getPrefList();
                        if (mPrefList != null && mPrefList.size() != 0) {
                            initSpinner_area(parts);

                            // 前回値セット
                            SharedPreferences sp = SpAppPref.getPref(ContributionCustomActivity.this);
                            String pref = sp.getString("PREF_CODE", "");
                            if (!pref.equals("")) {
                                int prefCode = NumberUtils.parseIntSafely(pref, 1) - 1;

                                if("address".equals(parts)){
                                    mSpinner_pref2.setSelection(prefCode);
                                }
                                else {
                                    mSpinner_pref.setSelection(prefCode);
                                }

                                if (prefCode == SpAppPref.PREF_POS) {
                                    String city = sp.getString("CITY_CODE", "");
                                    if (!city.equals("")) {
                                        PairAdapter cityAdapter = (PairAdapter) ("address".equals(parts) ? mSpinner_city2 : mSpinner_city).getAdapter();
                                        KeyValuePair item;
                                        for (int i = 0; i < cityAdapter.getCount(); i++) {
                                            item = cityAdapter.getItem(i);
                                            if (city.equals(item.getKey())) {
                                                if("address".equals(parts)){
                                                    mSpinner_city2.setSelection(i);
                                                }
                                                else{
                                                    mSpinner_city.setSelection(i);
                                                }
                                                break;
                                            }
                                        }
                                    }
                                } else {
                                    String city = sp.getString("CITY", "");
                                    if (!city.equals("")) {
                                        if("address".equals(parts)){
                                            mCityText2.setText(city);
                                        }
                                        else{
                                            mCityText.setText(city);
                                        }
                                    }
                                }
                            }
                            if("address".equals(parts)) {
                                String town = sp.getString("TOWN", "");
                                if (!town.equals("")) {
                                    mTownText2.setText(town);
                                }
                                String room = sp.getString("ROOM", "");
                                if(!room.equals("")){
                                    mRoomText2.setText(room);
                                }
                            }
                        } else {
                            showServerErrorDialog();
                        }
                    } catch (JSONException e) {
                        // サーバエラー
                        showServerErrorDialog();
                    }
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Below API 33 these codes are also used as startActivityForResult codes. They have the same
     * values as the REQUEST_PICK_FILENAME_ codes: 0 take movie, 1 select movie, 2 take photo, 3
     * select photo. So onActivityResult handles camera and gallery results in the same branches.
     * Code 4 is used only for the location permission.
     */
    private static final int REQUEST_PERMISSION_TAKE_MOVIE = 0;
    private static final int REQUEST_PERMISSION_SELECT_MOVIE = 1;
    private static final int REQUEST_PERMISSION_TAKE_PHOTO = 2;
    private static final int REQUEST_PERMISSION_SELECT_PHOTO = 3;
    private static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 4;
    /**
     * Starts a capture when camera access is available, or else requests it with the same code so
     * onRequestPermissionsResult can resume. From API 33 only CAMERA is needed, and a MediaStore
     * row is created first so the camera writes to a URI the activity already holds. Below API 33,
     * storage read and write permissions are needed too.
     */
    private void checkCameraPermission(int request_code) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            if(request_code == REQUEST_PERMISSION_TAKE_MOVIE){
                if (ContextCompat.checkSelfPermission(ContributionCustomActivity.this,
                        Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    // 撮影(動画)の場合
                    String name = System.currentTimeMillis() + ".mp4";
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Video.Media.TITLE, name);
                    values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                    // The row's URI is kept in a field because the launcher's result carries no
                    // URI; takeVideoLauncher reads it back.
                    mVideoUri_api33_after  = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

                    Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, mVideoUri_api33_after);

                    takeVideoLauncher.launch(intent);
                } else {
                    // パーミッションの許可を求める
                    ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.CAMERA},request_code);
                }
            }
            else if(request_code == REQUEST_PERMISSION_TAKE_PHOTO){
                if (ContextCompat.checkSelfPermission(ContributionCustomActivity.this,
                        Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {

                    String name = System.currentTimeMillis() + ".jpg";
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Video.Media.TITLE, name);
                    values.put(MediaStore.Video.Media.MIME_TYPE, "image/jpeg");
                    mImageUri_api33_after = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                    Intent intent = new Intent();
                    intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri_api33_after);

                    takePictureLauncher.launch(intent);
                }
                else {
                    ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.CAMERA}, request_code);
                }
            }
        }
        else {
            if (ContextCompat.checkSelfPermission(ContributionCustomActivity.this,
                    Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(ContributionCustomActivity.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(ContributionCustomActivity.this,
                    Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                if (request_code == REQUEST_PERMISSION_TAKE_MOVIE) {
                    // 動画の撮影
                    Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    // Below API 33 no output URI is passed for video, so the recorded URI comes
                    // back in the result data, where onActivityResult reads it.
                    startActivityForResult(takeVideoIntent, REQUEST_PERMISSION_TAKE_MOVIE);
                } else if (request_code == REQUEST_PERMISSION_TAKE_PHOTO) {
                    // 写真の撮影
                    String name = System.currentTimeMillis() + ".jpg";
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Video.Media.TITLE, name);
                    values.put(MediaStore.Video.Media.MIME_TYPE, "image/jpeg");
                    mImageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                    Intent intent = new Intent();
                    intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
                    startActivityForResult(intent, REQUEST_PERMISSION_TAKE_PHOTO);
                }
            } else {
                if (request_code == REQUEST_PERMISSION_TAKE_MOVIE) {
                    ActivityCompat.requestPermissions(ContributionCustomActivity.this,
                            new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                            REQUEST_PERMISSION_TAKE_MOVIE);
                } else if (request_code == REQUEST_PERMISSION_TAKE_PHOTO) {
                    ActivityCompat.requestPermissions(ContributionCustomActivity.this,
                            new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                            REQUEST_PERMISSION_TAKE_PHOTO);
                }
            }
        }
    }

    /**
     * From API 33 the system photo picker needs no permission. Below that, READ_EXTERNAL_STORAGE
     * is checked, and requested with the same code so that a grant can reopen the gallery.
     */
    private void checkStoragePermission(int request_code) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            // When the picker is unavailable, neither launcher starts and only the toast shows.
            if( ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(getApplicationContext())) {
                if(request_code == REQUEST_PERMISSION_SELECT_MOVIE){

                    photoPickerLauncherVideo.launch(new PickVisualMediaRequest.Builder().setMediaType(ActivityResultContracts.PickVisualMedia.VideoOnly.INSTANCE).build());
                }
                else if(request_code == REQUEST_PERMISSION_SELECT_PHOTO){
                    photoPickerLauncherImage.launch(new PickVisualMediaRequest.Builder().setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE).build());
                }
            } else {
                Toast.makeText(this, "この端末によるファイル選択(Photo Picker)はご利用できません。", Toast.LENGTH_SHORT).show();
            }
        }
        else {
            if (ContextCompat.checkSelfPermission(ContributionCustomActivity.this,
                    Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                if (request_code == REQUEST_PERMISSION_SELECT_MOVIE) {
                    pickFilenameFromGalleryMovie();
                } else if (request_code == REQUEST_PERMISSION_SELECT_PHOTO) {
                    pickFilenameFromGalleryPhoto();
                }
            } else {
                if (request_code == REQUEST_PERMISSION_SELECT_MOVIE) {
                    ActivityCompat.requestPermissions(ContributionCustomActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION_SELECT_MOVIE);
                } else if (request_code == REQUEST_PERMISSION_SELECT_PHOTO) {
                    ActivityCompat.requestPermissions(ContributionCustomActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION_SELECT_PHOTO);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a granted first result proceeds. Take requests also need the second entry, the
        // write permission. From API 33 take requests ask for CAMERA alone, so the granted
        // capture starts through checkCameraPermission.
        if(grantResults.length > 0){
            if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
                switch (requestCode){
                    case REQUEST_PERMISSION_TAKE_MOVIE:
                    {
                        // 動画の撮影
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                            checkCameraPermission(requestCode);
                        } else if(grantResults.length > 1){
                            if(grantResults[1] == PackageManager.PERMISSION_GRANTED){
                                Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                                startActivityForResult(takeVideoIntent, REQUEST_PERMISSION_TAKE_MOVIE);
                            }
                        }
                        break;
                    }
                    case REQUEST_PERMISSION_SELECT_MOVIE:{
                        pickFilenameFromGalleryMovie();
                        break;
                    }
                    case REQUEST_PERMISSION_TAKE_PHOTO:
                    {
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                            checkCameraPermission(requestCode);
                        } else if(grantResults.length > 1){
                            if(grantResults[1] == PackageManager.PERMISSION_GRANTED){
                                String name = System.currentTimeMillis() + ".jpg";
                                ContentValues values = new ContentValues();
                                values.put(MediaStore.Video.Media.TITLE, name);
                                values.put(MediaStore.Video.Media.MIME_TYPE, "image/jpeg");
                                mImageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                                Intent intent = new Intent();
                                intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
                                startActivityForResult(intent, REQUEST_PERMISSION_TAKE_PHOTO);
                            }
                        }
                        break;
                    }
                    case REQUEST_PERMISSION_SELECT_PHOTO : {
                        pickFilenameFromGalleryPhoto();
                        break;
                    }
                    // Updates start with the client and callback that the capture which asked for
                    // this permission has just set.
                    case PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
                        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            // 位置情報の許可を取得したので、位置情報の取得を開始する
                            LocationRequest locationRequest = LocationRequest.create();
                            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * OK only dismisses the dialog, so the user stays on the input screen to correct the listed
     * fields.
     */
    private void showInputAlertDialog(String message) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(message);
        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 何もしない
            }
        });
        alert.create();
        alert.show();
    }

    /**
     * Returns zero, one or two suggestions, with the user name first. Empty stored strings are
     * left out, so the drop-down never lists a blank.
     */
    private String[] getNameList() {
        SharedPreferences sp = SpAppPref.getPref(this);
        String userName = sp.getString("USER_NAME", "");
        String contName = sp.getString("CONTRIBUTION_NAME", "");
        if (!userName.equals("") && !contName.equals("")) {
            return new String[]{userName, contName};
        } else if (!userName.equals("")) {
            return new String[]{userName};
        } else if (!contName.equals("")) {
            return new String[]{contName};
        } else {
            return new String[]{};
        }
    }

    /**
     * OK only dismisses the dialog. Callers restore the confirm screen before showing it, so the
     * user can press send again.
     */
    private void showSendErrorDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(ContributionCustomActivity.this);
        alert.setTitle(R.string.title_error);
        alert.setMessage("メッセージの送信に失敗しました。");
        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog dialog = alert.create();
        dialog.show();
    }

    // アップロード処理を行う
    private void uploadContributionData(JSONObject json) {

        // Posts the form JSON as a file named contributionData.txt under the field CT. The
        // response must be a non-empty JSON array whose first object has responseCode 0 and a
        // non-empty recordId; only then does uploadMovie send the media. Every other outcome,
        // including an IOException that leaves the response null, restores the confirm screen and
        // shows the send error dialog.
        AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                String reqStr = "https://api.example/api/public_html/interface/contribution/send_contribution.php";
                String respStr = null;
                HttpManager http = new HttpManager();
                try {
                    // getBytes uses the platform default charset, which on Android is UTF-8.
                    respStr = http.doFileUpload(reqStr, "CT", "contributionData.txt", params[0].getBytes());
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return respStr;
            }

            @Override
            protected void onPostExecute(String response) {

                if (response == null) {
                    mConfirmLayout.setVisibility(View.VISIBLE);
                    mResultLayout.setVisibility(View.GONE);
                    showSendErrorDialog();
                } else {
                    try {
                        JSONArray respBean = new JSONArray(response);
                        if (respBean.length() != 0) {
                            JSONObject obj = (JSONObject) respBean.get(0);
                            if (JSONUtils.optString(obj, "responseCode").equals("0")) {
                                // 成功の場合、動画・写真の投稿
                                String recordId = JSONUtils.optString(obj, "recordId");
                                if (!recordId.equals("")) {
                                    // レコードID取得に成功したらファイル送信
                                    uploadMovie(recordId);
                                } else {
                                    // 送信失敗
                                    mConfirmLayout.setVisibility(View.VISIBLE);
                                    mResultLayout.setVisibility(View.GONE);
                                    showSendErrorDialog();
                                }
                            } else {
                                // 送信失敗
                                mConfirmLayout.setVisibility(View.VISIBLE);
                                mResultLayout.setVisibility(View.GONE);
                                showSendErrorDialog();
                            }
                        } else {
                            // 送信失敗
                            mConfirmLayout.setVisibility(View.VISIBLE);
                            mResultLayout.setVisibility(View.GONE);
                            showSendErrorDialog();
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage(), e);
                        mConfirmLayout.setVisibility(View.VISIBLE);
                        mResultLayout.setVisibility(View.GONE);
                        showSendErrorDialog();
                    }
                }
            }
        };
        // The JSON is serialized on the main thread and handed to the task as its only parameter.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, json.toString());
    }

    // 選択ファイルをキャッシュへコピーし、撮影情報を取得
    private boolean saveEXIFMovie(int type) {
        // Copies the chosen media into the cache directory and reads capture metadata from that
        // copy into the movieFile fields. Only type 1 is handled; any other type returns false at
        // once. The result reflects only the copy: failures in opening, reading, writing or
        // closing give false, while metadata read failures are logged and leave the result true.
        InputStream input = null;
        FileOutputStream outStream = null;
        FileChannel out = null;
        ReadableByteChannel ch = null;

        StringBuilder base_path = new StringBuilder();
        if (type == 1) {
            // 送信時
            base_path.append(getExtension(mMovieFileName));
        } else {
            return false;
        }
        /* Create cache path */
        String cachePath = getCacheDir().getAbsolutePath() + "/" + base_path;
        boolean success = true;

        try {
            input = getContentResolver().openInputStream(Uri.parse(mMovieFilePath));
        } catch (FileNotFoundException e) {
            Log.d("FileNotFoundException", e.getMessage());
            return false;
        }

        try {

            ch = Channels.newChannel(input);
            outStream = new FileOutputStream(cachePath);
            out = outStream.getChannel();

            // A 4096-byte buffer: flip limits it to the bytes just read before writing, and clear
            // readies it for the next read. Without flip, the write would start at the end of the
            // data just read.
            ByteBuffer byteBuffer = ByteBuffer.allocate(4096);
            while(ch.read(byteBuffer) != -1) {
                byteBuffer.flip();
                out.write(byteBuffer);
                byteBuffer.clear();
            }

        } catch (IOException e) {
            success  = false;
        } finally {
            // Each close has its own try, so one failing close cannot skip the others; any failure
            // marks the copy as failed.
            try {
                if(input != null){
                    input.close();
                }
            }catch(IOException e){
                Log.d("input.close-IOE", e.getMessage());
                success  = false;
            }

            try {
                if(ch != null) {
                    ch.close();
                }
            }catch (IOException e){
                Log.d("ch.close-IOE", e.getMessage());
                success  = false;
            }

            try {
                if(outStream != null) {
                    outStream.close();
                }
            } catch (IOException e) {
                Log.d("outStream.close-IOE", e.getMessage());
                success  = false;
            }

            try {
                if(out != null){
                    out.close();
                }
            }catch(IOException e){
                Log.d("out.close-IOE", e.getMessage());
                success  = false;
            }
        }

        Uri uri = Uri.fromFile(new File(cachePath));
        if(mIsMovie){

            // For videos only location and creation date are read; the device model for a video
            // comes from the capture branches alone.
            MediaMetadataRetriever retr = new MediaMetadataRetriever();
            retr.setDataSource(getApplicationContext(), uri);
            // 緯度・経度取得
            String location = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION);
            if(location != null && !location.equals("")) {
                // The split is before each '+', '/' and '-'. For example "-12.5+34.25/" gives
                // ["-12.5", "+34.25", "/"], so index 0 is latitude and index 1 is longitude; a '-'
                // sign is kept and a '+' dropped.
                String [] tmp_ary = location.split("(?=[+/\\-])");
                movieFileLatitude = tmp_ary[0].replace("+", "");
                movieFileLongitude = tmp_ary[1].replace("+", "");
            }

            // The container date is parsed as UTC in the form yyyyMMdd'T'HHmmss.SSS'Z'. It is
            // rewritten as yyyy-MM-dd HH:mm:ss in the device time zone, since dateFormat2 keeps
            // the default zone. A date in any other form fails to parse and leaves movieFileTime
            // as it was.
            String creationDate = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);

            if(creationDate != null && !creationDate.equals("")) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS'Z'",Locale.US);
                SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.US);
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                try {
                    Date date = dateFormat.parse(creationDate);
                    if (date != null) {
                        movieFileTime = dateFormat2.format(date);
                    }
                    else {
                        movieFileTime = null;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            try {
                retr.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        else{
                try {
                    InputStream inputStream = getContentResolver().openInputStream(uri);
                    if (inputStream != null) {
                        ExifInterface exifInterface;
                        // From API 24 ExifInterface reads from the stream; earlier versions need a
                        // file path, which the file URI of the copy supplies.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            exifInterface = new ExifInterface(inputStream);
                        } else {
                            exifInterface = new ExifInterface(uri.getPath());
                        }

                        String model = exifInterface.getAttribute(ExifInterface.TAG_MODEL);
                        if (model != null) {
                            movieFileModel = model;
                        }

                        String time = exifInterface.getAttribute(ExifInterface.TAG_DATETIME_DIGITIZED);
                        if (time != null) {
                            Date date = DateUtils.stringToDate(time, "yyyy:MM:dd HH:mm:ss");
                            movieFileTime = DateUtils.dateToString(date, "yyyy-MM-dd HH:mm:ss");
                        }

                        String latRef = exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
                        String lonRef = exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
                        String latStr = exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
                        String lonStr = exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
                        String altStr = exifInterface.getAttribute(ExifInterface.TAG_GPS_ALTITUDE);
                        // A position needs both a reference and a value. South or west references
                        // make the degrees negative in the converters below.
                        if (latRef != null && latStr != null) {
                            movieFileLatitude = ExifLatitudeToDegrees(latRef,latStr);
                        }

                        if (lonRef != null && lonStr != null) {
                            movieFileLongitude = ExifLongitudeToDegrees(lonRef,lonStr);
                        }

                        if (altStr != null) {
                            movieFileAltitude = ExifAltitudeToMeters(altStr);
                        }
                        inputStream.close();
                    }
                }
                catch (IOException e) {
                    e.getStackTrace();
                    Log.e("ExifActivity", e.getMessage());
                }
            }
        // The result ignores the metadata, so a file without metadata can still be sent.
        return success;
        }

    /**
     * Returns the text after the last dot, e.g. clip.final.mp4 gives mp4; a name without a dot is
     * returned whole.
     */
    public String getExtension(String file) {
        String[] fileName = file.split("\\.");
        return fileName[fileName.length - 1];
    }

    /**
     * Turns an EXIF degrees,minutes,seconds triple of rationals into decimal degrees. For
     * 35/1,30/1,3600/100 it computes 35 + 30/60 + 36/3600, about 35.51. A blank value gives an
     * empty string; otherwise each part must be an integer numerator over an integer denominator.
     */
    private String ExifHourMinSecToDegrees(String value) {

        if(StringUtils.isEmptyTrm(value)) return "";

        String [] time_ary = value.split(",",0);
        String [] degree_ary = time_ary[0].split("/",0);
        String [] minute_ary = time_ary[1].split("/",0);
        String [] second_ary = time_ary[2].split("/",0);

        double degree = ((double)Integer.parseInt(degree_ary[0]) / (double)Integer.parseInt(degree_ary[1]));
        double minute = ((double)Integer.parseInt(minute_ary[0]) / (double)Integer.parseInt(minute_ary[1])) / 60.0;
        double second = ((double)Integer.parseInt(second_ary[0]) / (double)Integer.parseInt(second_ary[1])) / 3600.0;

        return String.valueOf(degree + minute + second);
    }

    /**
     * Divides the EXIF rational, e.g. 1234/10 gives 123.4; a blank value gives an empty string.
     */
    private String ExifAltitudeToMeters(String altitude) {

        if(StringUtils.isEmptyTrm(altitude)) return "";
        String [] alt_ary = altitude.split("/",0);

        return String.valueOf((Double.parseDouble(alt_ary[0]) / Double.parseDouble(alt_ary[1])));
    }

    /**
     * Returns an empty string when either input is blank, otherwise decimal degrees; for example,
     * reference S with 35/1,30/1,3600/100 gives about -35.51.
     */
    private String ExifLatitudeToDegrees(String latRef, String latStr) {
        if(StringUtils.isEmptyTrm(latRef) || StringUtils.isEmptyTrm(latStr)) return "";

        String degrees = ExifHourMinSecToDegrees(latStr);
        // 南緯は負の値
        return latRef.equals("S") ? String.valueOf(-Double.parseDouble(degrees)) : degrees;
    }

    /**
     * Same shape as the latitude converter, with W as the negative reference.
     */
    private String ExifLongitudeToDegrees(String lonRef, String lonStr) {

        if(StringUtils.isEmptyTrm(lonRef) || StringUtils.isEmptyTrm(lonStr)) return "";

        String degrees = ExifHourMinSecToDegrees(lonStr);
        // 西経は負の値
        return lonRef.equals("W") ? String.valueOf(-Double.parseDouble(degrees)) : degrees;
    }

    // 動画・写真を登録
    private void uploadMovie(String recordId) {

        // Copies the media again, to a cache file named by the record id, e.g. record 123 with a
        // jpg gives 123.jpg. It then uploads that path under the field movie or picture, chosen by
        // mIsMovie. The copy runs on the main thread before the task starts, and a failed copy
        // ends in the send error with no request. Only responseCode 0 in the first element of a
        // non-empty array completes the send.
        if (!saveTempMovie(recordId)) {
            mConfirmLayout.setVisibility(View.VISIBLE);
            mResultLayout.setVisibility(View.GONE);
            showSendErrorDialog();
            return;
        }
        AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                String reqStr = "https://api.example/api/public_html/interface/contribution/upload_contribution_mov.php";
                String respStr = null;
                HttpManager http = new HttpManager();
                try {
                    respStr = http.doFileUpload(reqStr, mIsMovie ? "movie" : "picture", params[0]);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return respStr;
            }

            @Override
            protected void onPostExecute(String response) {
                if (response == null) {
                    mConfirmLayout.setVisibility(View.VISIBLE);
                    mResultLayout.setVisibility(View.GONE);
                    showSendErrorDialog();
                } else {
                    try {
                        JSONArray respBean = new JSONArray(response);
                        if (respBean.length() == 0) {
                            mConfirmLayout.setVisibility(View.VISIBLE);
                            mResultLayout.setVisibility(View.GONE);
                            showSendErrorDialog();
                        } else {
                            JSONObject obj = (JSONObject) respBean.get(0);
                            if (JSONUtils.optString(obj, "responseCode").equals("0")) {
                                // 成功の場合
                                setCompleted();
                            } else {
                                Log.v("RESPONSE", JSONUtils.optString(obj, "responseCode"));
                                // movie send ng
                                mConfirmLayout.setVisibility(View.VISIBLE);
                                mResultLayout.setVisibility(View.GONE);
                                showSendErrorDialog();
                            }
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage(), e);
                        mConfirmLayout.setVisibility(View.VISIBLE);
                        mResultLayout.setVisibility(View.GONE);
                        showSendErrorDialog();
                    }
                }
            }
        };
        // The temp path is passed as the task parameter, so the background thread uses the path
        // fixed when the task started.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mMovieFilePathTemp);
    }

    // 送信完了画面表示
    private void setCompleted() {
        // Switches the result screen from its sending state to the completed text and image, opens
        // the completion dialog, and reveals the exit button. That button is the way off this
        // screen, since the back key is consumed while the result screen shows.
        Bundle param = new Bundle();
        mAnalytics.logEvent("umk_movie_end", param);
        ((TextView) findViewById(R.id.contribution_result_top)).setText(R.string.contribution_end_top_2);

        ((ImageView) findViewById(R.id.contribution_result_state)).setImageResource(R.drawable.send_complete);
        ((TextView) findViewById(R.id.contribution_result_note)).setText(R.string.contribution_end_2);

        // コンプリート画面を表示
        CompleteSendDialog.ContributionCompleteDialog(this).show();
        findViewById(R.id.contribution_result_btn_exit).setVisibility(View.VISIBLE);

    }

    // 送信用に一時ファイルに保存
    private boolean saveTempMovie(String recordId) {
        // Makes the same chunked copy as saveEXIFMovie, but to the record-named path kept in
        // mMovieFilePathTemp, which uploadMovie then passes to the task. Any failure, including a
        // source that cannot be opened, returns false.
        InputStream input = null;
        FileChannel out = null;
        FileOutputStream outStream = null;
        ReadableByteChannel ch = null;
        String base_path = getExtension(mMovieFileName);
        mMovieFilePathTemp = getCacheDir().getAbsolutePath() + "/" + recordId + "." + base_path;
        boolean success = true;

        try {

            input = getContentResolver().openInputStream(Uri.parse(mMovieFilePath));
            ch = Channels.newChannel(input);
            outStream = new FileOutputStream(mMovieFilePathTemp);
            out = outStream.getChannel();

            ByteBuffer byteBuffer = ByteBuffer.allocate(4096);
            while(ch.read(byteBuffer) != -1){
                byteBuffer.flip();
                out.write(byteBuffer);
                byteBuffer.clear();
            }

        } catch (FileNotFoundException e) {
            success = false;
        } catch (IOException e) {
            success = false;
        } finally {
            try {
                if(input != null){
                    input.close();
                }
            }catch (IOException e){
                success = false;
            }

            try {
                if (ch != null) {
                    ch.close();
                }
            } catch (IOException e) {
                success = false;
            }

            try {
                if (outStream != null) {
                    outStream.close();
                }
            } catch (IOException e) {
                success = false;
            }

            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                success = false;
            }
        }
        return success;
    }

    /**
     * The launchers are registered in field initializers, which run during construction and so
     * meet the rule that registration happens before the activity starts. The picker passes null
     * on cancel, which selectPhoto and selectVideo ignore. Picked media is never treated as a
     * capture.
     */
    ActivityResultLauncher<PickVisualMediaRequest> photoPickerLauncherImage
            = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), (uri) -> selectPhoto(uri, false));
    ActivityResultLauncher<PickVisualMediaRequest> photoPickerLauncherVideo
            = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(),(uri) -> selectVideo(uri, false));
    /**
     * Only RESULT_OK loads the MediaStore row created before the launch; any other result leaves
     * the previous media in place.
     */
    ActivityResultLauncher<Intent> takePictureLauncher
            = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == RESULT_OK) {
                    selectPhoto(mImageUri_api33_after,true);
                }
            });
    /**
     * Reads back mVideoUri_api33_after, the row that checkCameraPermission created for this
     * recording.
     */
    ActivityResultLauncher<Intent> takeVideoLauncher
            = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == RESULT_OK) {
                    selectVideo(mVideoUri_api33_after,true);
                }
            });

    /**
     * Records a photo URI as the chosen media, shows a downscaled thumbnail, and resets the
     * capture metadata. When throughCamera is set, it adds the current time, the device model and
     * live location.
     */
    private void selectPhoto(Uri uri,Boolean throughCamera){
        if (uri != null) {
            mIsMovie = false;
            String [] projection = {MediaStore.Files.FileColumns.DISPLAY_NAME, MediaStore.Files.FileColumns.MIME_TYPE};
            // Only display name and MIME type are queried, and the cursor's first row describes
            // the picked item.
            Cursor cursor = getContentResolver().query(uri,projection , null, null, null);
            cursor.moveToFirst();
            int nameCol = cursor.getColumnIndex(projection[0]);
            String mimeColName = projection[1];
            String mime = cursor.getString(cursor.getColumnIndex(mimeColName));

            mMovieFilePath = uri.toString();
            // A MIME type known to MyMimeTypeUtils gives a fixed name such as default plus its
            // mapped extension; an unknown type falls back to the provider's display name.
            if (MyMimeTypeUtils.IMAGE_MAP.containsKey(mime)) {
                mMovieFileName = "default." + MyMimeTypeUtils.IMAGE_MAP.get(mime);
            } else {
                mMovieFileName = cursor.getString(nameCol);
            }

            cursor.close();
            InputStream inputStream = null;
            try {
                inputStream = getContentResolver().openInputStream(uri);
                // サムネイル縮位置計算
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inJustDecodeBounds = true;

                BitmapFactory.decodeStream(inputStream, null, opt);
                // 画像サイズ取得
                float width = opt.outWidth;
                float height = opt.outHeight;

                // Ratios are taken against mWidth - 60. Only when both exceed 2 is the image
                // subsampled, by the largest power of two not above the smaller ratio. With a 1020
                // px bound, a 4032x3024 image gives 3.95 and 2.96, scale 2, inSampleSize 2. An
                // 8000x6000 image gives 7.84 and 5.88, scale 5, inSampleSize 4.
                float ratioWidth = width / (mWidth - 60);
                float ratioHeight = height / (mWidth - 60);

                Bitmap bitmap;
                if (ratioWidth > 2 && ratioHeight > 2) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    int scale = (int) Math.floor(ratioWidth > ratioHeight ? ratioHeight : ratioWidth);
                    for (int sampleSize = 2; sampleSize <= scale; sampleSize *= 2) {
                        options.inSampleSize = sampleSize;
                    }

                    // The bounds pass consumed the stream, so it is reopened before the real
                    // decode.
                    inputStream.close();

                    inputStream = getContentResolver().openInputStream(uri);
                    bitmap = BitmapFactory.decodeStream(inputStream, null, options);

                } else {
                    // 縮小しない
                    inputStream.close();
                    inputStream = getContentResolver().openInputStream(uri);
                    bitmap = BitmapFactory.decodeStream(inputStream);
                }
                inputStream.close();
                mMovieImg.setImageBitmap(bitmap);
                // 写真
                ((TextView) findViewById(R.id.contribution_confirm_txt)).setText("投稿写真");
                mThumbLayout.setVisibility(View.VISIBLE);
                movieFileTime = null;
                movieFileModel = null;
                movieFileLatitude = null;
                movieFileLongitude = null;
                movieFileAltitude = null;
                // An earlier capture's location updates end here, so they cannot stamp this file.
                stopLocationUpdates();

                // The time is the moment this result is handled, not a value read from the file.
                // The location arrives later through the callback, which overwrites the fields on
                // every update until the next media choice or onDestroy.
                if(throughCamera) {
                    movieFileTime = DateUtils.dateToString(new java.util.Date(), "yyyy-MM-dd HH:mm:ss");
                    movieFileModel = Build.MODEL;

                    fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
                    // 位置情報取得のためのコールバックを作成
                    locationCallback = new LocationCallback() {
                        @Override
                        public void onLocationResult(LocationResult locationResult) {
                            Location lastLocation = locationResult.getLastLocation();
                            if (lastLocation != null) {
                                movieFileLatitude = String.valueOf(lastLocation.getLatitude());
                                movieFileLongitude = String.valueOf(lastLocation.getLongitude());
                                movieFileAltitude = String.valueOf(lastLocation.getAltitude());
                            }
                        }
                    };

                    // Without permission, the request is made instead, and the grant handled in
                    // onRequestPermissionsResult starts updates with this callback.
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        // 位置情報の許可を取得していない場合、権限の許可を求めるダイアログを表示する
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
                    } else {
                        // 権限を許可済みなので、位置情報の取得を開始する
                        LocationRequest locationRequest = LocationRequest.create();
                        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, /* looper */ null);
                    }
                }
            }catch(FileNotFoundException fe){
                Log.e("ContCustomActivity", fe.getMessage());
            }catch(IOException ioe){
                Log.e("ContCustomActivity", ioe.getMessage());
            }
        }
    }

    /**
     * Records a video URI and names it the same way selectPhoto does, using the video MIME map. It
     * shows a frame from the video as the thumbnail, then resets the capture metadata as
     * selectPhoto does.
     */
    private void selectVideo(Uri uri,Boolean throughCamera){
        if (uri != null) {
            mIsMovie = true;
            String [] projection = {MediaStore.Files.FileColumns.DISPLAY_NAME, MediaStore.Files.FileColumns._ID,MediaStore.Files.FileColumns.MIME_TYPE};
            Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
            cursor.moveToFirst();
            int column_id = cursor.getColumnIndex(projection[1]);
            int nameCol = cursor.getColumnIndex(projection[0]);
            // The _ID column gives the row id used to rebuild the URI below.
            long id = cursor.getLong(column_id);

            int mimeCol = cursor.getColumnIndex(projection[2]);

            // Below API 33 a non-zero _ID rebuilds the URI under the video collection with the same
            // id. From API 33 the app holds no media read permission, so the picked URI is kept.
            // That string is what the thumbnail and both cache copies open.
            if(id != 0 && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU){
                mMovieFilePath = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id).toString();
            }
            else {
                mMovieFilePath = uri.toString();
            }
            String mime = cursor.getString(mimeCol);
            if(MyMimeTypeUtils.VIDEO_MAP.containsKey(mime)){
                mMovieFileName = "default." + MyMimeTypeUtils.VIDEO_MAP.get(mime);
            }
            else{
                mMovieFileName = cursor.getString(nameCol);
            }

            cursor.close();

            //動画のサイズを揃える
                int width = mWidth - 60;
                // The thumbnail box is mWidth - 60 square. The longer side of the frame fills the
                // box and the other side keeps the aspect ratio: with a 1020 box, a 1920x1080
                // frame becomes 1020x574 and a 1080x1920 frame becomes 574x1020.
                int height = mWidth - 60;
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                Bitmap bitmap = null;
            try {
                retriever.setDataSource(getApplicationContext(), Uri.parse(mMovieFilePath));
                // Takes the sync frame closest to one second, that is 1000000 microseconds.
                bitmap = retriever.getFrameAtTime(1000000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);

                // ビットマップサイズ取得
                int bmWidth = bitmap.getWidth();
                int bmHeight = bitmap.getHeight();

                if (bmWidth > bmHeight) {
                    float bmRatio = (float) bmWidth / (float) bmHeight;
                    height = Math.round(width / bmRatio);
                } else {
                    float bmRatio = (float) bmWidth / (float) bmHeight;
                    width = Math.round(height * bmRatio);
                }

                Matrix matrix = new Matrix();
                matrix.postScale(((float) width / (float) bmWidth),
                        ((float) height / (float) bmHeight));
                // 新しいBitmapを作成
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bmWidth, bmHeight, matrix, true);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } finally {
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
                // If the retriever rejected the source, bitmap is still null here and the
                // thumbnail is cleared.
                mMovieImg.setImageBitmap(bitmap);
                // 動画
                ((TextView) findViewById(R.id.contribution_confirm_txt)).setText("投稿動画");
                mThumbLayout.setVisibility(View.VISIBLE);
                movieFileTime = null;
                movieFileModel = null;
                movieFileLatitude = null;
                movieFileLongitude = null;
                movieFileAltitude = null;
                // An earlier capture's location updates end here, so they cannot stamp this file.
                stopLocationUpdates();

                // カメラを終了したときだけ位置情報、撮影日時を挿入したい
                if(throughCamera) {
                    movieFileTime = DateUtils.dateToString(new java.util.Date(), "yyyy-MM-dd HH:mm:ss");
                    movieFileModel = Build.MODEL;

                    fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
                    // 位置情報取得のためのコールバックを作成
                    locationCallback = new LocationCallback() {
                        @Override
                        public void onLocationResult(LocationResult locationResult) {
                            Location lastLocation = locationResult.getLastLocation();
                            if (lastLocation != null) {
                                movieFileLatitude = String.valueOf(lastLocation.getLatitude());
                                movieFileLongitude = String.valueOf(lastLocation.getLongitude());
                                movieFileAltitude = String.valueOf(lastLocation.getAltitude());
                            }
                        }
                    };

                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        // 位置情報の許可を取得していない場合、権限の許可を求めるダイアログを表示する
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
                    } else {
                        // 権限を許可済みなので、位置情報の取得を開始する
                        LocationRequest locationRequest = LocationRequest.create();
                        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, /* looper */ null);
                    }
                }
            }
        }

    /**
     * GetContent launchers used from Android Q upward; their result URI goes to the same handlers
     * as the photo picker and is never treated as a capture.
     */
    ActivityResultLauncher<String> mGetPhotoContent
            = registerForActivityResult(new ActivityResultContracts.GetContent(), new ActivityResultCallback<Uri>() {
        @Override
        public void onActivityResult(Uri uri) {
            selectPhoto(uri, false);
        }
    });
    ActivityResultLauncher<String> mGetMovieContent
            = registerForActivityResult(new ActivityResultContracts.GetContent(), new ActivityResultCallback<Uri>() {
        @Override
        public void onActivityResult(Uri uri) {
            selectVideo(uri, false);
        }
    });
    /**
     * From Android Q the GetContent launcher is used. Below it, ACTION_PICK with a video type
     * returns through onActivityResult with the select-movie code.
     */
    private void pickFilenameFromGalleryMovie() {

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            mGetMovieContent.launch("video/*");
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("video/*");
            startActivityForResult(intent, REQUEST_PICK_FILENAME_SELECT_MOVIE);
        }
    }

    private void pickFilenameFromGalleryPhoto() {

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            mGetPhotoContent.launch("image/*");
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_PICK_FILENAME_SELECT_PHOTO);
        }
    }

    /**
     * These values equal the REQUEST_PERMISSION_ codes, so captures started with those codes land
     * in the matching branches below.
     */
    private static final int REQUEST_PICK_FILENAME_TAKE_MOVIE = 0;
    private static final int REQUEST_PICK_FILENAME_SELECT_MOVIE = 1;
    private static final int REQUEST_PICK_FILENAME_TAKE_PHOTO = 2;
    private static final int REQUEST_PICK_FILENAME_SELECT_PHOTO = 3;

    // 動画・写真ファイルを取得
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles camera and gallery results below API 33. Camera photos usually return no data,
        // so a bitmap loaded from mImageUri shows whether the camera wrote there; otherwise the
        // URI in the data becomes mImageUri. The DATA column gives the file path stored in
        // mMovieFileName, a thumbnail is built for the media kind, and the take codes add the
        // capture time, model and location.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_PICK_FILENAME_SELECT_MOVIE
                || requestCode == REQUEST_PICK_FILENAME_TAKE_MOVIE
                || requestCode == REQUEST_PICK_FILENAME_SELECT_PHOTO
                || requestCode == REQUEST_PICK_FILENAME_TAKE_PHOTO) {

            // A cancelled or failed result changes nothing.
            if (resultCode != RESULT_OK) {
                return;
            }
            Cursor cursor = null;
            String[] columns = {MediaStore.Files.FileColumns.DATA};
            Bitmap bitmap = null;

            try {
                // Loading can fail, for example with no earlier camera URI or with a video; that
                // only leaves bitmap null.
                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), mImageUri);
            } catch (Exception e) {

            }
            // Without data, a non-empty bitmap from mImageUri is required; otherwise the result is
            // dropped.
            if (data == null && (bitmap == null || bitmap.getByteCount() == 0)) {
                return;
            }
            if (data == null && bitmap.getByteCount() != 0) {
                cursor = getContentResolver().query(mImageUri, columns, null, null, null);
            } else {
                Uri uri = data.getData();
                if (uri != null) {
                    cursor = getContentResolver().query(uri, columns, null, null, null);
                    mImageUri = uri;
                } else {
                    cursor = getContentResolver().query(mImageUri, columns, null, null, null);
                }
            }
            cursor.moveToFirst();
            int dataCol = cursor.getColumnIndex(columns[0]);

            // For gallery picks mImageUri now holds the picked URI, so this line serves videos as
            // well.
            mMovieFilePath = mImageUri.toString();
            mMovieFileName = cursor.getString(dataCol);

            cursor.close();

            Bitmap video_Photo = null;

            if(requestCode == REQUEST_PICK_FILENAME_TAKE_MOVIE || requestCode == REQUEST_PICK_FILENAME_SELECT_MOVIE){
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q){
                    try {
                        // From Android Q the provider builds the thumbnail within a square of
                        // mWidth - 60. Below Q, ThumbnailUtils reads the file path taken from
                        // DATA.
                        video_Photo = getApplicationContext().getContentResolver().loadThumbnail(Uri.parse(mMovieFilePath), new Size(mWidth - 60, mWidth - 60), null);
                    }catch(IOException fe){
                        Log.e("ContCustomActivity", fe.getMessage(), fe);
                    }
                }
                else{
                    video_Photo = ThumbnailUtils.createVideoThumbnail(mMovieFileName, MediaStore.Video.Thumbnails.MINI_KIND);
                }
                mIsMovie = true;
            }
            else{
                InputStream inputStream = null;
                try {
                    inputStream = getContentResolver().openInputStream(Uri.parse(mMovieFilePath));
                    // サムネイル縮位置計算
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    opt.inJustDecodeBounds = true;

                    BitmapFactory.decodeStream(inputStream, null, opt);
                    // 画像サイズ取得
                    float width = opt.outWidth;
                    float height = opt.outHeight;
                    float aspectRatio = height / width;
                    // The target width is 240 dp, capped at the screen width minus 20 dp, and the
                    // height follows the aspect ratio. At density 2.75 and 1080 px this gives
                    // min(660, 1025) = 660. A 4032x3024 photo then gets height ceil(660 x 0.75) =
                    // 495 and inSampleSize 4032 / 660 = 6, which the decoder rounds down to 4,
                    // before it is scaled to 660x495.
                    int targetWidth = Math.min((int) Math.ceil(240 * mDensity), mWidth - (int) Math.ceil(20 * mDensity));
                    int targetHeight = (int) Math.ceil(targetWidth * aspectRatio);
                    opt.inJustDecodeBounds = false;
                    if (opt.outWidth > targetWidth) {
                        // The integer division floors the ratio, so the decoded bitmap is never
                        // narrower than targetWidth before it is scaled.
                        opt.inSampleSize = (int) Math.floor(opt.outWidth / targetWidth);
                        inputStream.close();
                        inputStream = getContentResolver().openInputStream(Uri.parse(mMovieFilePath));
                        Bitmap bmp = BitmapFactory.decodeStream(inputStream, null, opt);
                        inputStream.close();
                        // A null decode means the data is not a readable image, so the alert shows
                        // and nothing further is recorded.
                        if (bmp == null) {
                            showImageAlertDialog();
                            return;
                        }
                        video_Photo = Bitmap.createScaledBitmap(bmp, targetWidth, targetHeight, false);
                    }
                    else {
                        inputStream.close();
                        inputStream = getContentResolver().openInputStream(Uri.parse(mMovieFilePath));
                        video_Photo = BitmapFactory.decodeStream(inputStream);
                        inputStream.close();
                        if (video_Photo == null) {
                            showImageAlertDialog();
                            return;
                        }
                    }
                }catch(FileNotFoundException fe){
                    Log.e("ContCustomActivity", fe.getMessage());
                }catch(IOException ioe){
                    Log.e("ContCustomActivity", ioe.getMessage());
                }
                mIsMovie = false;
            }
            mMovieImg.setImageBitmap(video_Photo);

            // The label text here comes from string resources, unlike the literal labels set in
            // selectPhoto and selectVideo.
            int outputText = mIsMovie ? R.string.contribution_media_movie : R.string.contribution_media_photo;
            ((TextView) findViewById(R.id.contribution_confirm_txt)).setText(outputText);

            mThumbLayout.setVisibility(View.VISIBLE);
            movieFileTime = null;
            movieFileModel = null;
            movieFileLatitude = null;
            movieFileLongitude = null;
            movieFileAltitude = null;
            // An earlier capture's location updates end here, so they cannot stamp this file.
            stopLocationUpdates();
            // カメラを終了したときだけ位置情報、撮影日時を挿入したい

            if(requestCode == REQUEST_PICK_FILENAME_TAKE_MOVIE || requestCode == REQUEST_PICK_FILENAME_TAKE_PHOTO) {
                movieFileTime = DateUtils.dateToString(new java.util.Date(), "yyyy-MM-dd HH:mm:ss");
                movieFileModel = Build.MODEL;

                fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
                // 位置情報取得のためのコールバックを作成
                locationCallback = new LocationCallback() {
                    @Override
                    public void onLocationResult(LocationResult locationResult) {
                        Location lastLocation = locationResult.getLastLocation();
                        if (lastLocation != null) {
                            movieFileLatitude = String.valueOf(lastLocation.getLatitude());
                            movieFileLongitude = String.valueOf(lastLocation.getLongitude());
                            movieFileAltitude = String.valueOf(lastLocation.getAltitude());
                        }
                    }
                };

                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // 位置情報の許可を取得していない場合、権限の許可を求めるダイアログを表示する
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
                } else {
                    // 権限を許可済みなので、位置情報の取得を開始する
                    LocationRequest locationRequest = LocationRequest.create();
                    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                    fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, /* looper */ null);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The location updates of the last capture end with the screen.
        stopLocationUpdates();
        super.onDestroy();
    }

    /** Ends the location updates that the last camera capture asked for, if any. */
    private void stopLocationUpdates() {
        if (locationCallback != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }
    }

    /**
     * Fills the gender spinner with a blank entry at position 0 and then each gender, keyed from
     * GENDER_LIST_KEY. The saved key is shifted by one to allow for the blank entry, e.g. 1
     * selects position 2.
     */
    private void initSpinner_gender() {

        PairAdapter adapter = new PairAdapter(this, android.R.layout.simple_spinner_item);
        adapter.add(new KeyValuePair("", ""));
        for (int i = 0; i < GENDER_LIST.length; i++) {
            adapter.add(new KeyValuePair(GENDER_LIST_KEY[i], GENDER_LIST[i]));
        }
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner_gender.setAdapter(adapter);
        // selectしない
        mSpinner_gender.setSelection(0);

        // リスナ設定
        mSpinner_gender.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // 前回値セット
        SharedPreferences sp = SpAppPref.getPref(ContributionCustomActivity.this);
        String gender = sp.getString("GENDER_KEY", "");
        if (!StringUtils.isEmptyTrm(gender)) {
            mSpinner_gender.setSelection(Integer.parseInt(gender) + 1);
        }
    }

    /**
     * Adds a blank entry with key "" and then ages 0 to 125. Each age's key is the number and its
     * value is the number plus the suffix, so the blank entry fails a required check and position
     * p sends age p - 1. No saved age is restored.
     */
    private void initSpinner_age() {

        PairAdapter adapter = new PairAdapter(this, android.R.layout.simple_spinner_item);
        adapter.add(new KeyValuePair("", ""));
        for (int i = 0; i < MAX_AGE_SPINNER; i++) {
            String age = String.valueOf(i);
            adapter.add(new KeyValuePair(age, age + "歳"));
        }
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner_age.setAdapter(adapter);
        // selectしない
        mSpinner_age.setSelection(0);

        // リスナ設定
        mSpinner_age.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Fills the prefecture and city spinners of the part named by parts: "address" targets the
     * address set, and any other value the photo-place set. The prefecture listener shows the city
     * spinner only at SpAppPref.PREF_POS and the text box otherwise. The prefecture then defaults
     * to PREF_POS, and callers restore saved choices after this call.
     */
    private void initSpinner_area(String parts) {

        PairAdapter adapter = new PairAdapter(this, android.R.layout.simple_spinner_item);
        String[] data;
        for (int i = 0; i < mPrefList.size(); i++) {
            data = mPrefList.get(i);
            adapter.add(new KeyValuePair(data[0], data[1]));
        }
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        if("address".equals(parts)){
            mSpinner_pref2.setAdapter(adapter);

            // リスナ設定
            mSpinner_pref2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (position == SpAppPref.PREF_POS) {
                        mCityText2.setVisibility(View.GONE);
                        // Clearing the text when the spinner takes over drops any city typed under
                        // another prefecture; switching away resets the spinner to its
                        // placeholder.
                        mCityText2.setText("");
                        mSpinner_city2.setVisibility(View.VISIBLE);
                    } else {
                        mSpinner_city2.setVisibility(View.GONE);
                        mSpinner_city2.setSelection(0);
                        mCityText2.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // 市町村をセット
            PairAdapter adapterCity = new PairAdapter(this, android.R.layout.simple_spinner_item);
            // The placeholder at position 0 has key "", and its label is what validation compares
            // against city2 and city_name.
            adapterCity.add((new KeyValuePair("", "市町村")));
            mCityList = ((CustomApplication) getApplicationContext()).getModel().getCityList();
            if (mCityList != null) {
                for (int i = 0; i < mCityList.size(); i++) {
                    data = mCityList.get(i);
                    adapterCity.add(new KeyValuePair(data[0], data[1]));
                }
            }
            adapterCity.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSpinner_city2.setAdapter(adapterCity);

            mSpinner_city2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            mSpinner_pref2.setSelection(SpAppPref.PREF_POS);
        }
        else{
            mSpinner_pref.setAdapter(adapter);

            // リスナ設定
            mSpinner_pref.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (position == SpAppPref.PREF_POS) {
                        mCityText.setVisibility(View.GONE);
                        mCityText.setText("");
                        mSpinner_city.setVisibility(View.VISIBLE);
                    } else {
                        mSpinner_city.setVisibility(View.GONE);
                        mSpinner_city.setSelection(0);
                        mCityText.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // 市町村をセット
            PairAdapter adapterCity = new PairAdapter(this, android.R.layout.simple_spinner_item);
            adapterCity.add((new KeyValuePair("", "市町村")));
            mCityList = ((CustomApplication) getApplicationContext()).getModel().getCityList();
            if (mCityList != null) {
                for (int i = 0; i < mCityList.size(); i++) {
                    data = mCityList.get(i);
                    adapterCity.add(new KeyValuePair(data[0], data[1]));
                }
            }
            adapterCity.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSpinner_city.setAdapter(adapterCity);

            mSpinner_city.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            mSpinner_pref.setSelection(SpAppPref.PREF_POS);
        }
    }

    // 入力値のクリア
    private void clearContributionData() {
        // Resets every used part, the survey answers and the confirmation box, and forgets the
        // chosen media, so the next confirm press reports it as missing. The prefecture returns to
        // SpAppPref.PREF_POS and the shoot date to the current time. Saved preferences are not
        // changed.
        if (mUse_name) {
            mNameText.setText("");
        }
        if (mUse_mailaddress) {
            mMailaddrText.setText("");
        }
        if (mUse_tel) {
            mTelText.setText("");
        }
        if (mUse_address) {
            mZipText2.setText("");
            mCityText2.setText("");
            mTownText2.setText("");
            mRoomText2.setText("");
            mSpinner_pref2.setSelection(SpAppPref.PREF_POS);
            mSpinner_city2.setSelection(0);
        }
        if (mUse_photo_place) {
            mCityText.setText("");
            mTownText.setText("");
            mSpinner_pref.setSelection(SpAppPref.PREF_POS);
            mSpinner_city.setSelection(0);
        }
        if (mUse_comment) {
            mCommentText.setText("");
        }
        if (mUse_age) {
            mSpinner_age.setSelection(0);
        }
        if (mUse_gender) {
            mSpinner_gender.setSelection(0);
        }
        mMovieImg.setImageBitmap(null);
        mThumbLayout.setVisibility(View.GONE);
        // An empty string fails the isEmptyTrm media check just as null does.
        mMovieFilePath = "";

        mConfirmCheckBox.setChecked(false);

        if (mUse_photo_date) {
            Calendar cal = Calendar.getInstance();
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH);
            int day = cal.get(Calendar.DAY_OF_MONTH);
            mDatePicker.updateDate(year, month, day);
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            setHour(hour);
            int minute = cal.get(Calendar.MINUTE);
            setMinute(minute);
        }

        if(mSurveyList != null && mSurveyList.size() != 0) {
            int survey_size = mSurveyList.size();
            for (int i = 0; i < survey_size; i++) {

                HashMap<String, Object> current_list = mSurveyList.get(i);

                int survey_type = (int) current_list.get("survey_type");

                if (survey_type == 0) {
                    EditText editText = (EditText) current_list.get("editText");
                    editText.setText("");
                } else if (survey_type == 1) {
                    ArrayList<CheckBox> checkBox = (ArrayList<CheckBox>) AppModel.autoCast(current_list.get("checkBoxList"));
                    for (CheckBox check : checkBox) {
                        check.setChecked(false);
                    }
                } else if (survey_type == 2) {
                    Spinner spinner = (Spinner) current_list.get("survey_sp");
                    spinner.setSelection(0);
                }
            }
        }
    }

    // 画像読み込み失敗アラートを出す
    private void showImageAlertDialog() {
        // Warns that the picked image could not be decoded; OK only dismisses.
        AlertDialog.Builder alert = new AlertDialog.Builder(ContributionCustomActivity.this);
        alert.setTitle(R.string.title_warning);
        alert.setMessage("画像の読み込みに失敗しました。");
        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = alert.create();
        dialog.show();
    }

    // 投稿画面終了
    private void showBackAlertDialog() {
        // OK logs the step the user left from, input or confirm, and finishes the activity; cancel
        // keeps the screen.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.contribution_quit_title);
        alert.setMessage(R.string.contribution_quit_message);
        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mInputLayout.getVisibility() == View.VISIBLE) {
                    Bundle param = new Bundle();
                    mAnalytics.logEvent("umk_movie_input_prev", param);
                }
                if (mConfirmLayout.getVisibility() == View.VISIBLE) {
                    Bundle param = new Bundle();
                    mAnalytics.logEvent("umk_movie_confirm_prev", param);
                }
                finish();
            }
        });
        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = alert.create();
        dialog.show();
    }

    // 戻るボタン、メニューボタン押下
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // メニューボタン、または送信結果画面表示中は無視
            if (event.getKeyCode() == KeyEvent.KEYCODE_MENU || mResultLayout.getVisibility() == View.VISIBLE) {
                // Returning true consumes the event, so once sending starts the back key can
                // neither leave nor change screens; the exit button is the way out.
                return true;
            }
            // Back steps from confirm to input without a dialog, and from input it asks before
            // quitting. Key-up events and other keys go to the default handling.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if (mConfirmLayout.getVisibility() == View.VISIBLE) {
                    // 入力値確認画面
                    mConfirmLayout.setVisibility(View.GONE);
                    mInputLayout.setVisibility(View.VISIBLE);
                } else {
                    showBackAlertDialog();
                }
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Two-digit hour from the time picker, e.g. 7 becomes 07; getMinute pads the same way.
     */
    private String getHour() {
        return String.format("%1$02d", mTimePicker.getHour());
    }

    private void setHour(int hh) {
        mTimePicker.setHour(hh);
    }

    private String getMinute() {
        return String.format("%1$02d", mTimePicker.getMinute());
    }

    private void setMinute(int mm) {
        mTimePicker.setMinute(mm);
    }

    /**
     * Returns defaultValue only for null; an empty string passes through unchanged.
     */
    public static String nvl(String value, String defaultValue) {
        return value == null ? defaultValue : value;
    }
}
