/*
 * Builds and sends a listener message form for one program whose fields are chosen by the server.
 * onCreate reads the program id, name and layout id from the intent and calls getLayoutData, whose
 * task hands the "parts" and "survey" arrays to setLayout; setLayout inflates each enabled part
 * into the input and confirm containers, records the mUse_* and mRequire_* flags, and lets
 * makeSurveyArea add survey blocks whose views are kept in mSurveyList. The address part needs
 * prefecture and city lists, taken from the application model or fetched by loadPrefData and then
 * loadCityData. The confirm button validates every present part, copies values into the confirm
 * views and swaps layouts; the send button builds a JSON payload for uploadMessageData, which
 * chains to uploadPhoto and saveTempPhoto when a photo is attached and ends in setCompleted. The
 * input, confirm and result layouts are toggled by visibility, and dispatchKeyEvent reads that
 * visibility to decide what the back key does.
 */
package jp.co.lorretix.umkapp;

import android.Manifest;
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
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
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
import androidx.core.content.ContextCompat;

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
import java.util.Iterator;

import mylib.CompleteSendDialog;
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
 * メッセージ送信（番組単位）画面
 * 
 */
public class MessageCustomActivity extends BaseActivity {
    // debug flag for Log
    static final boolean DEBUG = false;
    // activity tag for Debug
    static final String TAG = "MessageCustomActivity";
    
    // intentから渡されるextraのキー
    static final String INTENT_EXTRA_PROGRAM_ID = "program_id";
    /**
     * Intent extra keys; the program id is put into the send payload and checked by validation,
     * the name is shown on both input and confirm screens, and the layout id selects which parts
     * and survey the server returns.
     */
    static final String INTENT_EXTRA_PROGRAM_NAME = "program_name";
    static final String INTENT_EXTRA_PROGRAM_LAYOUT_ID = "layout_id";
    
    /**
     * Filled only in onCreate from the intent and never changed afterwards; each may be null when
     * the extra is absent.
     */
    private String mProgramId; // 番組ID
    private String mProgramName; // 番組名
    /**
     * Appended unencoded to the query string of the layout request, so its text reaches the server
     * exactly as it came in the intent.
     */
    private String mLayoutId; // レイアウトID
    
    // 入力画面
    private LinearLayout mInputLayout; // 送信画面（入力）
    /**
     * Parts layouts are inflated into this container in the order the server lists them, and
     * survey blocks are appended after whichever parts came before the "survey" entry.
     */
    private LinearLayout mInputCustomLayout; // 送信画面（入力）
    
    // 確認画面
    private LinearLayout mConfirmLayout; // 送信画面（確認）
    /**
     * Confirm-side twin of mInputCustomLayout; every part and survey block adds one view here for
     * each one added to the input container, so the two screens stay in the same order.
     */
    private LinearLayout mConfirmCustomLayout; // 送信画面（確認）
    
    // 結果画面
    private LinearLayout mResultLayout; // 送信画面（結果）
    
    // イメージ
    private ImageView mPhotoImg; // 写真
    /**
     * Receives the drawable of mPhotoImg when moving to the confirm screen, so the confirm screen
     * shows the same downscaled thumbnail rather than decoding the file again.
     */
    private ImageView mPhotoImg_confirm; // 写真(確認)
    private LinearLayout mThumbLayout; // 画像全体レイアウト
    
    /**
     * Used only below Android Q, where the ACTION_PICK intent is started with
     * startActivityForResult and its result comes back through onActivityResult.
     */
    final int REQUEST_SELECT_PHOTO = 3; // 写真選択のリクエストコード

    /**
     * Holds the sampled decode made on the ACTION_PICK path; the previous one is recycled before
     * it is replaced and again in onDestroy.
     */
    private Bitmap bitmap1;
    /**
     * A non-empty value means a photo is chosen: it drives the required-photo check, the confirm
     * thumbnail and use_pic. On the picker path it is a name like "default.jpg" or the display
     * name; on the ACTION_PICK path it is a file system path. Its text after the last dot becomes
     * the temp file extension.
     */
    private String mPhotoFilePath = null; // 写真ファイルのパス
    /**
     * Built by saveTempPhoto as a file under the cache directory and handed to the picture upload
     * task as its only parameter.
     */
    private String mPhotoFilePathTemp = null; // 非公開領域ファイルのパス
    /**
     * Set by selectPhoto only after the image has decoded; saveTempPhoto reads from it on Android
     * Q and above.
     */
    private Uri mPhotoFileUri = null; // 写真ファイルのURI
    
    // パーツフラグ
    private int mUse_name;
    /**
     * Each flag is 1 when the server marked the part used and setLayout inflated it. They start at
     * 0, so a part absent from the server array stays hidden and its view fields stay null; every
     * access to a part view is guarded by its flag.
     */
    private int mUse_address;
    private int mUse_real_name;
    private int mUse_tel;
    private int mUse_mailaddress;
    private int mUse_message;
    private int mUse_photo;
    private int mUse_survey;
    
    // 必須フラグ
    private int mRequire_name;
    /**
     * Set only inside the branch where the matching use flag is 1, so a part that is not shown can
     * never be required and its empty value passes validation.
     */
    private int mRequire_address;
    private int mRequire_real_name;
    private int mRequire_tel;
    private int mRequire_mailaddress;
    private int mRequire_message;
    private int mRequire_photo;
    
    // UI
    private AutoCompleteTextView mNameText; // 名前
    private EditText mRealNameText; // 本名
    private EditText mTelText; // 電話
    private EditText mMailaddrText; // メールアドレス
    private EditText mMessageText; // メッセージ
    private EditText mCityText; // 市区町村
    /**
     * Prefecture spinner of the address part; its adapter stays null until initSpinner_area runs,
     * which may happen after a network load.
     */
    private Spinner mSpinner_pref;
    /**
     * City spinner shown only for the prefecture at SpAppPref.PREF_POS; otherwise mCityText is
     * shown instead and this spinner is reset to its placeholder.
     */
    private Spinner mSpinner_city;
    private EditText mTownText; // 町域
    private ScrollView mScrollView; // スクロールビュー
    
    /**
     * Multiplier from dp to pixels used for every margin, padding and size built in code; with
     * density 2.0 a 10 dp margin becomes ceil(20.0) = 20 px.
     */
    private float mDensity;
    /**
     * Screen width in pixels; it caps the thumbnail width so a wide device-independent size never
     * overflows the screen.
     */
    private int mWidth;
    /**
     * One map per survey question actually rendered, in server order, holding survey_id,
     * require_flg, survey_type, survey_text and the input and confirm views for that type.
     * Validation, confirm copying, sending and clearing all walk this list and branch on
     * survey_type.
     */
    private ArrayList<HashMap<String, Object>> mSurveyList = new ArrayList<>();
    
    /**
     * Read from the application model in setLayout and loadCityData and consumed by
     * initSpinner_area; the order must match prefecture codes because a saved code minus one is
     * used as a spinner index.
     */
    private ArrayList<String[]> mPrefList = new ArrayList<String[]>(); // 都道府県リストのリスト。添字が0番目はコード、1番目が都道府県名
    /**
     * Read from the application model inside initSpinner_area; holds only cities kept by the "45"
     * prefix filter in loadCityData.
     */
    private ArrayList<String[]> mCityList = new ArrayList<String[]>(); // 市区町村リストのリスト。添字が0番目はコード、1番目が市区町村名
    
    // アナリティクスオブジェクト
    private FirebaseAnalytics mAnalytics;

    // ピッカーをインスタンス化
    ActivityResultLauncher<PickVisualMediaRequest> photoPickerLauncherImage = this.registerForActivityResult(
            new ActivityResultContracts.PickVisualMedia(),
            uri -> selectPhoto(uri)
    );
    
    // ピッカーをインスタンス化(Android 12 以下の端末用)
    ActivityResultLauncher<String> mGetPhotoContent = this.registerForActivityResult(
            new ActivityResultContracts.GetContent(),
            new ActivityResultCallback<Uri>() {
                // Picker and GetContent both route to selectPhoto; a cancelled pick delivers a
                // null URI, which selectPhoto ignores so the current photo stays.
                @Override
                public void onActivityResult(Uri result) {
                    selectPhoto(result);
                }
            }
    );
    
    /**
     * アンケート領域作成
     * 
     * @param jsonarray
     */
    private void makeSurveyArea(JSONArray jsonarray) {
        
        // Walks the survey array and, for each entry, builds a vertical block on the input side
        // and a matching block on the confirm side, both tinted with the same background and using
        // the same margins. The block content depends on survey_type: 0 builds a free-text
        // question, 1 a checkbox list, 2 a select box; entries of types 1 and 2 need a non-empty
        // question list.
        int length = jsonarray.length();

        LayoutInflater inflater = LayoutInflater.from(this);
        JSONObject json = null;
        
        // Every margin in the survey blocks derives from this; with density 1.5, ceil(15.0) = 15
        // px, and with 2.625, ceil(26.25) = 27 px.
        int marginDef = (int) Math.ceil(10 * mDensity); // 余白(共通10dpとする)
        int bgColor = Color.rgb(240, 248, 255); // 背景色
        
        for (int i = 0; i < length; i++) {
            int surveyId, requireFlg, surveyType;
            String surveyText;
            
            try {
                // getInt throws when survey_id is missing or not numeric, which jumps to the catch
                // below, shows the closing error dialog and stops the loop; the other fields fall
                // back to 0 or "".
                json = jsonarray.getJSONObject(i);
                
                surveyId = json.getInt("survey_id");
                requireFlg = json.optInt("require_flg", 0);
                surveyType = json.optInt("survey_type", 0);
                surveyText = json.optString("survey_text", "");
                
                // Stored before any "（必須）" suffix is added, so validation messages later build on
                // the plain question text; Java strings are immutable, so the later += does not
                // change the stored value.
                HashMap<String, Object> tmpMap = new HashMap<String, Object>();

                // アンケートリスト情報格納
                tmpMap.put("survey_id", surveyId);
                tmpMap.put("require_flg", requireFlg);
                tmpMap.put("survey_type", surveyType);
                tmpMap.put("survey_text", surveyText);
                
                // 入力・確認ベース
                LinearLayout base_input = new LinearLayout(this);
                LinearLayout base_confirm = new LinearLayout(this);
                
                // 入力・確認方向
                base_input.setOrientation(LinearLayout.VERTICAL);
                base_input.setBackgroundColor(bgColor);
                base_confirm.setOrientation(LinearLayout.VERTICAL);
                base_confirm.setBackgroundColor(bgColor);
                
                // One params object is given to both the input and confirm block, so both get the
                // same side margins and the same top margin with no bottom margin.
                LinearLayout.LayoutParams base_layout2 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                base_layout2.setMargins(marginDef, marginDef, marginDef, 0);
                
                // Free-text questions need no choice list; every other type reads the "question"
                // field and is rendered only when that yields at least one choice.
                if (surveyType == 0) {
                    // テキスト
                    mInputCustomLayout.addView(base_input, base_layout2);
                    mConfirmCustomLayout.addView(base_confirm, base_layout2);
                    
                    // 設問内容（タイトル）
                    TextView titleView = new TextView(this);
                    titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    titleView.setTextColor(Color.rgb(51, 51, 51));
                    // Only the displayed title gets the required marker; the confirm title built
                    // below reuses the same suffixed text.
                    if (requireFlg == 1) {
                        surveyText += "（必須）";
                    }
                    titleView.setText(surveyText);
                    LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    lp1.setMargins(marginDef, (int) Math.ceil(8 * mDensity), marginDef, 0);
                    titleView.setLayoutParams(lp1);
                    base_input.addView(titleView);
                    
                    // 設問内容（テキスト）
                    EditText editText = new EditText(this);
                    // Text class with the multi-line flag lets the user enter line breaks; gravity
                    // TOP below keeps the first line at the top of the fixed-height box.
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                    editText.setBackgroundResource(R.drawable.edit_text_frame);
                    int padVal1 = (int) Math.ceil(4 * mDensity);
                    editText.setPadding(padVal1, padVal1, padVal1, padVal1);
                    editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                    editText.setGravity(Gravity.TOP);
                    // Fixed height of 120 dp rather than wrap content, so long answers scroll
                    // inside the box; with density 2.0 this is 240 px.
                    LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            (int) (120 * mDensity));
                    lp2.setMargins(marginDef, (int) Math.ceil(4 * mDensity), marginDef, 0);
                    editText.setLayoutParams(lp2);
                    base_input.addView(editText);
                    
                    // 設問内容（タイトル）
                    TextView titleView2 = new TextView(this);
                    titleView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    titleView2.setTextColor(Color.rgb(51, 51, 51));
                    titleView2.setText(surveyText);
                    LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    lp3.setMargins(marginDef, (int) Math.ceil(8 * mDensity), marginDef, 0);
                    base_confirm.addView(titleView2, lp3);
                    
                    // 設問内容（テキスト）
                    TextView editText2 = new TextView(this);
                    editText2.setBackgroundResource(R.drawable.edit_text_frame_2);
                    editText2.setPadding(padVal1, padVal1, padVal1, padVal1);
                    editText2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                    editText2.setGravity(Gravity.TOP | Gravity.LEFT);
                    LinearLayout.LayoutParams lp4 = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            (int) (120 * mDensity));
                    lp4.setMargins(marginDef, (int) Math.ceil(4 * mDensity), marginDef, 0);
                    base_confirm.addView(editText2, lp4);
                    
                    // These two keys are what the confirm, send and clear steps look up for a type
                    // 0 entry.
                    tmpMap.put("editText", editText);
                    tmpMap.put("confirmEditText", editText2);
                    
                    mSurveyList.add(tmpMap);
                }
                else {
                    // The choices arrive as JSON array text inside a string field; a literal
                    // "null" skips the question entirely, while text that does not parse as an
                    // array throws into the catch below.
                    String question = json.optString("question");
                    if (question != null && !"null".equals(question)) {
                        JSONArray questionArray = new JSONArray(question);
                        
                        // An empty choice list renders nothing and adds nothing to mSurveyList, so
                        // such a question is neither validated nor sent.
                        if (questionArray != null && questionArray.length() != 0) {
                            // 選択肢付き設問
                            int length_question = questionArray.length();
                            
                            mInputCustomLayout.addView(base_input, base_layout2);
                            mConfirmCustomLayout.addView(base_confirm, base_layout2);
                            
                            // 設問内容（タイトル）
                            TextView titleView = new TextView(this);
                            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                            titleView.setTextColor(Color.rgb(51, 51, 51));
                            if (requireFlg == 1) {
                                surveyText += "（必須）";
                            }
                            titleView.setText(surveyText);
                            LinearLayout.LayoutParams lp4 = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            lp4.setMargins(marginDef, (int) Math.ceil(8 * mDensity), marginDef, 0);
                            base_input.addView(titleView, lp4);
                            
                            // 設問内容（タイトル）
                            TextView titleView2 = new TextView(this);
                            titleView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                            titleView2.setTextColor(Color.rgb(51, 51, 51));
                            titleView2.setText(surveyText);
                            LinearLayout.LayoutParams lp7 = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            lp7.setMargins(marginDef, (int) Math.ceil(8 * mDensity), marginDef, 0);
                            base_confirm.addView(titleView2, lp7);
                            
                            // Both titles are already added at this point, so a type other than 1
                            // or 2 with choices leaves a title-only block on each screen and no
                            // entry in mSurveyList.
                            if (surveyType == 1) {
                                // チェックボックス
                                ArrayList<CheckBox> checkList = new ArrayList<CheckBox>();
                                ArrayList<CheckBox> checkList2 = new ArrayList<CheckBox>();
                                for (int j = 0; j < length_question; j++) {
                                    JSONObject quesjson = questionArray.getJSONObject(j);
                                    String questionText = quesjson.optString("question_text", "");
                                    int questionId = quesjson.getInt("question_id");
                                    
                                    // チェックボックス設定
                                    CheckBox checkBox1 = new CheckBox(this);
                                    checkBox1.setText(questionText);
                                    checkBox1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                                    // The question id tag links each input checkbox to its confirm
                                    // twin and becomes the question_id value sent for each checked
                                    // box.
                                    checkBox1.setTag(questionId);
                                    LinearLayout.LayoutParams lp5 = new LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                    lp5.setMargins(marginDef, (int) Math.ceil(8 * mDensity), marginDef, 0);
                                    base_input.addView(checkBox1, lp5);
                                    
                                    checkList.add(checkBox1); // チェックリストに保持
                                    
                                    CheckBox checkBox2 = new CheckBox(this);
                                    checkBox2.setText(questionText);
                                    checkBox2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                                    checkBox2.setTag(questionId);
                                    // Disabled so the confirm screen shows the checked state
                                    // without letting the user change it there.
                                    checkBox2.setEnabled(false);
                                    LinearLayout.LayoutParams lp8 = new LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                    lp8.setMargins(marginDef, (int) Math.ceil(8 * mDensity), marginDef, 0);
                                    base_confirm.addView(checkBox2, lp8);
                                    
                                    checkList2.add(checkBox2); // チェックリストに保持
                                    
                                    if (DEBUG) {
                                        Log.d(TAG, "【Survey check2】"
                                                + "value=" + questionText + "," + "key=" + questionId);
                                    }
                                }
                                tmpMap.put("checkBoxList", checkList);
                                tmpMap.put("checkBoxList_confirm", checkList2);
                                
                                mSurveyList.add(tmpMap);
                            }
                            else if (surveyType == 2) {
                                // セレクトボックス
                                Spinner spinner = new Spinner(this);
                                // Position 0 holds a placeholder with an empty key; validation
                                // treats an empty key as unanswered, and clearMessageData returns
                                // the spinner to position 0.
                                PairAdapter adapter = new PairAdapter(this, android.R.layout.simple_spinner_item);
                                KeyValuePair defkvp = new KeyValuePair("", "選択してください");
                                adapter.add(defkvp);
                                for (int j = 0; j < length_question; j++) {
                                    JSONObject quesjson = questionArray.getJSONObject(j);
                                    int questionId = quesjson.getInt("question_id");
                                    String questionText = quesjson.optString("question_text", "");
                                    
                                    if (DEBUG) {
                                        Log.d(TAG, "question_id: " + questionId + ". question_text:" + questionText);
                                    }
                                    // スピナー用リスト設定
                                    KeyValuePair kvp = new KeyValuePair(String.valueOf(questionId), questionText);
                                    
                                    adapter.add(kvp);
                                }
                                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                spinner.setAdapter(adapter);
                                LinearLayout.LayoutParams lp5 = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.WRAP_CONTENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT);
                                lp5.setMargins(marginDef, (int) Math.ceil(4 * mDensity), marginDef, marginDef);
                                base_input.addView(spinner, lp5);
                                
                                // 確認画面で使う
                                TextView editText2 = new TextView(this);
                                editText2.setBackgroundResource(R.drawable.edit_text_frame_2);
                                int padVal2 = (int) Math.ceil(4 * mDensity);
                                editText2.setPadding(padVal2, padVal2, padVal2, padVal2);
                                editText2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                                editText2.setGravity(Gravity.TOP | Gravity.LEFT);
                                LinearLayout.LayoutParams lp6 = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.MATCH_PARENT,
                                        (int) (40 * mDensity));
                                lp6.setMargins(marginDef, (int) Math.ceil(4 * mDensity), marginDef, marginDef);
                                base_confirm.addView(editText2, lp6);
                                
                                if (DEBUG) {
                                    Log.d(TAG, "【Survey check】" + questionArray.toString());
                                    Log.d(TAG, "【Survey check】" + questionArray.length());
                                }
                                // These two keys are what validation, confirm copying, sending and
                                // clearing look up for a type 2 entry.
                                tmpMap.put("survey_sp", spinner);
                                tmpMap.put("survey_sp_confirm", editText2);
                                
                                mSurveyList.add(tmpMap);
                            }
                        }
                    }
                }
                
            } catch (JSONException e) {
                // The error dialog closes the screen when dismissed with OK; the break stops
                // building further questions, while blocks already added stay in place until then.
                showServerErrorDialog();
                json = null;
                Log.v(TAG, e.getMessage());
                break;
            }
        }
    }
    
    /**
     * パーツ・アンケート情報から入力画面と確認画面を構築する
     * 
     * @param parts
     * @param jsonarray
     */
    private void setLayout(JSONArray parts, JSONArray jsonarray) {
        // Walks the parts array and, for each known parts_name, stores the use flag and, when
        // used, inflates the input and confirm parts layouts, wires the views, applies the
        // required label and pre-fills saved values from preferences. Unknown names are ignored,
        // and the survey entry triggers makeSurveyArea only when survey data exists.
        SharedPreferences pref = SpAppPref.getPref(this);
        // Captured by the message save listener below, so the same editor instance is reused for
        // every save tap.
        SharedPreferences.Editor editor = pref.edit();
        
        LayoutInflater inflater = LayoutInflater.from(this);
        JSONObject json = null;

        try {
            int length = parts.length();
            
            for (int i = 0; i < length; i++) {
                json = parts.getJSONObject(i);
                String parts_name = json.optString("parts_name", "");
                int use_flg = json.optInt("use_flg", 0);
                int requireFlg = json.optInt("require_flg", 0);
                
                if ("name".equals(parts_name)) { // 名前
                    mUse_name = use_flg;
                    if (use_flg == 1) {
                        mRequire_name = requireFlg;
                        // 入力画面(パーツファイル読み込み)
                        inflater.inflate(R.layout.input_parts_name, mInputCustomLayout, true);
                        // 確認画面(パーツファイル読み込み)
                        inflater.inflate(R.layout.confirm_parts_name, mConfirmCustomLayout, true);
                        
                        // findViewById searches the whole activity hierarchy, so each parts layout
                        // must use ids not used by any other part.
                        mNameText = (AutoCompleteTextView) findViewById(R.id.custom_name_edit);
                        // Suggestions come from saved real name and pen name; an empty array still
                        // gives a working adapter with nothing to show.
                        String[] nameList = getNameList();
                        ArrayAdapter<String> nameAdapter = new ArrayAdapter<String>(this, R.layout.name_list, nameList);
                        mNameText.setAdapter(nameAdapter);
                        mNameText.setOnFocusChangeListener(new View.OnFocusChangeListener(){
                            @Override
                            public void onFocusChange(View v, boolean hasFocus) {
                                if (hasFocus) {
                                    // Opens the suggestion list on focus even when the field is
                                    // empty, so the saved names can be picked without typing.
                                    mNameText.showDropDown();
                                }
                            }
                        });

                        if (mRequire_name == 1) {
                            ((TextView) findViewById(R.id.custom_name_label)).setText("お名前（必須）");
                        }
                    }
                }
                else if ("address".equals(parts_name)) { // 住所
                    mUse_address = use_flg;
                    if (use_flg == 1) {
                        mRequire_address = requireFlg;
                        // 入力画面(パーツファイル読み込み)
                        inflater.inflate(R.layout.input_parts_address, mInputCustomLayout, true);
                        // 確認画面(パーツファイル読み込み)
                        inflater.inflate(R.layout.confirm_parts_address, mConfirmCustomLayout, true);
                        
                        mSpinner_pref = (Spinner) findViewById(R.id.custom_pref_sp);
                        mSpinner_city = (Spinner) findViewById(R.id.custom_city_sp);
                        mCityText = (EditText) findViewById(R.id.custom_city_edit);
                        mTownText = (EditText) findViewById(R.id.custom_town_edit);
                        
                        // The lists are cached in the application model across screens; when they
                        // are missing, loadPrefData fetches both lists and fills the spinners
                        // later, and until then the prefecture spinner has no adapter and the
                        // confirm button returns early.
                        mPrefList = ((CustomApplication) getApplicationContext()).getModel().getPrefList();
                        if (mPrefList == null || mPrefList.size() == 0) {
                            loadPrefData();
                        }
                        else {
                            initSpinner_area();
                            
                            // データ取得
                            String prefcode = pref.getString("PREF_CODE", "");
                            if (!prefcode.equals("")) {
                                // The saved prefecture code is one-based and the spinner index
                                // zero-based: code "13" selects index 12, and a code that does not
                                // parse falls back to 1 and selects index 0.
                                int index = NumberUtils.parseIntSafely(prefcode, 1) - 1;
                                mSpinner_pref.setSelection(index);
                                
                                // 都道府県コード45ならば市区町村はコードで設定
                                if (index == SpAppPref.PREF_POS) {
                                    // 市区町村の選択位置を設定
                                    String cityCode = pref.getString("CITY_CODE", "");
                                    if (!cityCode.equals("")) {
                                        PairAdapter adapter = (PairAdapter) mSpinner_city.getAdapter();
                                        // Linear search by city code over the adapter, which
                                        // includes the placeholder at position 0 with an empty
                                        // key; a saved code not in the list leaves the current
                                        // selection.
                                        for (int x = 0; x < adapter.getCount(); x++) {
                                            if (cityCode.equals(adapter.getItem(x).getKey())) {
                                                mSpinner_city.setSelection(x);
                                                break;
                                            }
                                        }
                                    }
                                }
                                // または市区町村は自由入力
                                else {
                                    // The prefecture listener runs after this on layout; for a
                                    // prefecture other than PREF_POS it only resets the city
                                    // spinner, so this restored text survives.
                                    String city = pref.getString("CITY", "");
                                    if (!city.equals("")) {
                                        mCityText.setText(city);
                                    }
                                }
                            }
                            
                            // The town is restored whether or not a prefecture code was saved.
                            String town = pref.getString("TOWN", "");
                            if (!town.equals("")) {
                                mTownText.setText(town);
                            }
                        }
                        
                        // The required address check later looks only at the city, so the label
                        // and the city hint are the only places the requirement is shown.
                        if (mRequire_address == 1) {
                            ((TextView) findViewById(R.id.custom_address_label)).setText("ご住所（必須）");
                            ((EditText) findViewById(R.id.custom_city_edit)).setHint("市町村（必須）");
                        }
                    }
                }
                else if ("real_name".equals(parts_name)) { // 本名
                    mUse_real_name = use_flg;
                    if (use_flg == 1) {
                        mRequire_real_name = requireFlg;
                        // 入力画面(パーツファイル読み込み)
                        inflater.inflate(R.layout.input_parts_real_name, mInputCustomLayout, true);
                        // 確認画面(パーツファイル読み込み)
                        inflater.inflate(R.layout.confirm_parts_real_name, mConfirmCustomLayout, true);
                        
                        mRealNameText = (EditText) findViewById(R.id.custom_real_name_edit);
                        // データ取得
                        String usr_nm = pref.getString("USER_NAME", "");
                        if (!usr_nm.equals("")) {
                            mRealNameText.setText(usr_nm);
                        }
                        
                        if (mRequire_real_name == 1) {
                            ((TextView) findViewById(R.id.custom_real_name_label)).setText("本名（必須）");
                        }
                    }
                }
                else if ("tel".equals(parts_name)) { // 電話番号
                    mUse_tel = use_flg;
                    if (use_flg == 1) {
                        mRequire_tel = requireFlg;
                        // 入力画面(パーツファイル読み込み)
                        inflater.inflate(R.layout.input_parts_tel, mInputCustomLayout, true);
                        // 確認画面(パーツファイル読み込み)
                        inflater.inflate(R.layout.confirm_parts_tel, mConfirmCustomLayout, true);
                        
                        mTelText = (EditText) findViewById(R.id.custom_tel_edit);
                        // データ取得
                        String tel = pref.getString("TEL", "");
                        if (!tel.equals("")) {
                            mTelText.setText(tel);
                        }
                        
                        if (mRequire_tel == 1) {
                            ((TextView) findViewById(R.id.custom_tel_label)).setText("電話番号（必須）");
                        }
                    }
                }
                else if ("mailaddress".equals(parts_name)) { // メールアドレス
                    mUse_mailaddress = use_flg;
                    if (use_flg == 1) {
                        mRequire_mailaddress = requireFlg;
                        // 入力画面(パーツファイル読み込み)
                        inflater.inflate(R.layout.input_parts_mailaddr, mInputCustomLayout, true);
                        // 確認画面(パーツファイル読み込み)
                        inflater.inflate(R.layout.confirm_parts_mailaddr, mConfirmCustomLayout, true);
                        
                        mMailaddrText = (EditText) findViewById(R.id.custom_mailaddr_edit);
                        // データ取得
                        String mailAddr = pref.getString("MAIL", "");
                        if (!mailAddr.equals("")) {
                            mMailaddrText.setText(mailAddr);
                        }
                        
                        if (mRequire_mailaddress == 1) {
                            ((TextView) findViewById(R.id.custom_mailaddr_label)).setText("メールアドレス（必須）");
                        }
                    }
                }
                else if ("comment".equals(parts_name)) { // メッセージ
                    mUse_message = use_flg;
                    if (use_flg == 1) {
                        mRequire_message = requireFlg;
                        // 入力画面(パーツファイル読み込み)
                        inflater.inflate(R.layout.input_parts_message, mInputCustomLayout, true);
                        // 確認画面(パーツファイル読み込み)
                        inflater.inflate(R.layout.confirm_parts_message, mConfirmCustomLayout, true);
                        
                        mMessageText = (EditText) findViewById(R.id.custom_message_edit);
                        
                        if (mRequire_message == 1) {
                            ((TextView) findViewById(R.id.custom_message_label)).setText("メッセージ（必須）");
                        }
                        // メッセージ保存リンク
                        String saveMsg = pref.getString("SAVE_MESSAGE", "");
                        if (!saveMsg.equals("")) {
                            mMessageText.setText(saveMsg);
                        }
                        
                        TextView btn_msgSave = (TextView) findViewById(R.id.msg_save);
                        // Stores the current message text under SAVE_MESSAGE with apply, which
                        // writes asynchronously, then shows a confirmation dialog.
                        btn_msgSave.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // 多重押下対策
                                ViewUtils.protect(v);
                                
                                String msgStr = mMessageText.getText().toString();

                                editor.putString("SAVE_MESSAGE", msgStr);
                                editor.apply();
                                
                                // メッセージ保存完了ダイアログを表示
                                showSaveMessagetDialog();
                            }
                        });
                    }
                }
                else if ("photo".equals(parts_name)) { // 写真
                    mUse_photo = use_flg;
                    if (use_flg == 1) {
                        mRequire_photo = requireFlg;
                        // 入力画面(パーツファイル読み込み)
                        inflater.inflate(R.layout.input_parts_photo, mInputCustomLayout, true);
                        // 確認画面(パーツファイル読み込み)
                        inflater.inflate(R.layout.confirm_parts_photo, mConfirmCustomLayout, true);
                        
                        // The thumbnail and its container start hidden and become visible only
                        // after an image decodes successfully.
                        mPhotoImg = (ImageView) findViewById(R.id.custom_image);
                        mThumbLayout = (LinearLayout) findViewById(R.id.custom_thumb_layout);
                        // 画像選択ボタンリンク
                        ImageView btn_select = (ImageView) findViewById(R.id.custom_btn_photo_select);
                        // Photo selection goes through checkStoragePermission, which picks the
                        // picker or the legacy gallery path by Android version.
                        btn_select.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // 多重押下対策
                                ViewUtils.protect(v);
                                
                                checkStoragePermission();
                            }
                        });
                        
                        // Filled from mPhotoImg when the confirm button succeeds and a photo is
                        // set.
                        mPhotoImg_confirm = (ImageView) findViewById(R.id.custom_confirm_photo_image);
                        
                        if (mRequire_photo == 1) {
                            ((TextView) findViewById(R.id.custom_photo_label)).setText("写真（必須）");
                        }
                    }
                }
                else if ("survey".equals(parts_name)) { // アンケート
                    mUse_survey = use_flg;
                    // The flag is forced to 0 when no survey data exists; validation, sending and
                    // clearing test mSurveyList rather than this flag.
                    if (use_flg == 1 && jsonarray != null && jsonarray.length() != 0) { // アンケートが「使用する」かつアンケート存在時のみ表示する
                        makeSurveyArea(jsonarray);
                    }
                    else {
                        mUse_survey = 0;
                    }
                }
            }
        } catch (JSONException e) {
            // A malformed part stops the loop; parts already inflated stay on screen and no error
            // dialog is shown from here.
            Log.e(TAG, e.getMessage(), e);
            json = null;
        }
    }
    
    /**
     * レイアウトIDに対応するパーツ・アンケート情報を取得する
     */
    private void getLayoutData() {
        /**
         * パーツ・アンケート取得メイン処理
         * 
         *
         */
        class GetLayoutTask extends AsyncTask<Void, Void, String> {
            
            /**
             * Holds the parsed response between parsing and use; reset to null when parsing fails.
             */
            private JSONObject resultJson = null;
            
            @Override
            protected String doInBackground(Void... params) {
                // Runs off the main thread and returns the raw body, or null when the request
                // throws IOException, which onPostExecute turns into the closing error dialog.
                HttpManager httpManager = new HttpManager();
                String result = null;
                try {
                    StringBuilder urlSb = new StringBuilder();
                    urlSb.append("https://api.example/api/public_html/interface/msg/get_program_layout.php");
                    urlSb.append("?layout_id=" + mLayoutId);
                    
                    result = httpManager.doGet(urlSb.toString());

                } catch (IOException e) {
                    result = null;
                }
                
                return result;
            }
            
            @Override
            protected void onPostExecute(String result) {
                boolean isError = false;
                JSONArray partsJson = null;
                
                if (result != null) {
                    try {
                        resultJson = new JSONObject(result);
                        
                        // getJSONArray throws when "parts" or "survey" is missing or not an array,
                        // so both keys are required even when the survey is empty; an empty parts
                        // array builds no form and shows no error.
                        partsJson = resultJson.getJSONArray("parts");

                        JSONArray surveyJson = resultJson.getJSONArray("survey");
                        
                        if (partsJson != null && partsJson.length() > 0) {
                            setLayout(partsJson, surveyJson);
                        }
                        
                    } catch (JSONException e) {
                        isError = true;
                        resultJson = null;
                        Log.v(TAG, e.getMessage());
                    }
                }
                else {
                    isError = true;
                }

                if (isError) {
                    // サーバーエラー表示し、本画面を閉じるダイアログを表示
                    showServerErrorDialog();
                }
            }
        }
        
        GetLayoutTask task = new GetLayoutTask();
        // The thread pool executor lets this task run alongside the other AsyncTasks of the screen
        // instead of waiting in the default serial queue.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);        
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // All container lookups below depend on this layout, and setLayout later inflates parts
        // into the containers found here.
        setContentView(R.layout.activity_message_custom);
        
        // アナリティクスオブジェクトを初期化
        mAnalytics = FirebaseAnalytics.getInstance(this);
        
        // Density and width are read before any view is built in code, because makeSurveyArea and
        // the thumbnail sizing both rely on them.
        DisplayMetrics displayMetrics = DisplayUtils.getDisplayMetrics(this);
        mDensity = displayMetrics.density;
        mWidth = displayMetrics.widthPixels;

        // 送信画面（入力）
        mInputLayout = (LinearLayout) findViewById(R.id.msg_custom_input_layout);
        mInputCustomLayout = (LinearLayout) findViewById(R.id.msg_custom_input_base);
        
        // 送信画面（確認）
        mConfirmLayout = (LinearLayout) findViewById(R.id.msg_custom_confirm_layout);
        mConfirmCustomLayout = (LinearLayout) findViewById(R.id.msg_custom_confirm_base);
        
        // 送信画面（結果）
        mResultLayout = (LinearLayout) findViewById(R.id.msg_result_layout);

        // 番組IDおよび番組名をIntentから取得
        Intent intent = getIntent();
        // Without an intent the layout is never requested and the closing error dialog is shown
        // instead.
        if (intent != null) {
            mProgramId = intent.getStringExtra(INTENT_EXTRA_PROGRAM_ID);
            mProgramName = intent.getStringExtra(INTENT_EXTRA_PROGRAM_NAME);
            mLayoutId = intent.getStringExtra(INTENT_EXTRA_PROGRAM_LAYOUT_ID);
            
            if (DEBUG) {
                Log.d(TAG, "【Intent check】" + mProgramId);
                Log.d(TAG, "【Intent check】" + mProgramName);
                Log.d(TAG, "【Intent check】" + mLayoutId);
            }
            
            // 番組名表示
            TextView txtProgramName = (TextView) findViewById(R.id.msg_program_label);
            txtProgramName.setText(mProgramName);

            // Starts the asynchronous layout fetch; the form stays empty until its result arrives
            // on the main thread.
            getLayoutData();
        }
        else {
            showServerErrorDialog();
        }
        
        // Scrolled to the top when switching to the confirm screen.
        mScrollView = (ScrollView) findViewById(R.id.msg_custom_scrollview);
        
        // 最初から
        View btn_reset = findViewById(R.id.msg_reset_btn);
        btn_reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 多重押下対策
                ViewUtils.protect(v);
                // Clears every present part and the saved message draft, but stays on the input
                // screen.
                clearMessageData();
            }
        });

        // 確認
        View btn_next = findViewById(R.id.msg_confirm_btn);
        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 多重押下対策
                ViewUtils.protect(v);
                
                // Parts that are not used keep these empty values, so they pass all required
                // checks and show nothing on the confirm screen.
                String name = "";
                String pref = "";
                String city = "";
                String town = "";
                String real_name = "";
                String tel = "";
                String mailaddr = "";
                String message = "";
                
                if (mUse_name == 1) {
                    name = mNameText.getText().toString();
                }
                if (mUse_address == 1) {
                    // The address spinners are empty until the area lists have loaded. A tap
                    // before that does nothing.
                    if (mSpinner_pref.getAdapter() == null) {
                        return;
                    }
                    // The prefecture and city shown on the confirm screen are display names; the
                    // send button sends their keys instead.
                    pref = ((KeyValuePair) mSpinner_pref.getSelectedItem()).getValue();
                    // The prefecture listener decides which city input is visible, so visibility
                    // tells which control holds the city.
                    if (mSpinner_city.getVisibility() == View.VISIBLE) {
                        city = ((KeyValuePair) mSpinner_city.getSelectedItem()).getValue();
                    }
                    else {
                        city = mCityText.getText().toString();
                    }
                    town = mTownText.getText().toString();
                }
                if (mUse_real_name == 1) {
                    real_name = mRealNameText.getText().toString();
                }
                if (mUse_tel == 1) {
                    tel = mTelText.getText().toString();
                }
                if (mUse_mailaddress == 1) {
                    mailaddr = mMailaddrText.getText().toString();
                }
                if (mUse_message == 1) {
                    message = mMessageText.getText().toString();
                }
                
                // Collects every error message, joined by CRLF, so all problems appear in a single
                // dialog instead of one at a time.
                StringBuilder sb = new StringBuilder();
                // mProgramId is checked even though it has no input part, because a screen opened
                // without it cannot send.
                if (StringUtils.isEmptyTrm(mProgramId)) {
                    if (sb.length() > 0) {
                        sb.append("\r\n");
                    }
                    sb.append("番組情報の取得に失敗しました。");
                }
                if (mRequire_name == 1 && StringUtils.isEmptyTrm(name)) {
                    if (sb.length() > 0) {
                        sb.append("\r\n");
                    }
                    sb.append("お名前を入力してください。");
                }
                
                // "市町村" is the label of the city spinner placeholder, so a required address with
                // no city chosen is caught here; an empty free-text city is caught by the next
                // check.
                if (mRequire_address == 1 && "市町村".equals(city)) {
                    if (sb.length() > 0) {
                        sb.append("\r\n");
                    }
                    sb.append("市町村を選択してください。");
                }
                if (mRequire_address == 1 && StringUtils.isEmptyTrm(city)) {
                    if (sb.length() > 0) {
                        sb.append("\r\n");
                    }
                    sb.append("市町村を入力してください。");
                }
                if (mRequire_real_name == 1 && StringUtils.isEmptyTrm(real_name)) {
                    if (sb.length() > 0) {
                        sb.append("\r\n");
                    }
                    sb.append("本名を入力してください。");
                }
                // The else-if means an empty required number reports only the empty message; any
                // non-empty number must match digits and hyphens, so "090-1234-5678" passes while
                // "+81 90" fails.
                if (mRequire_tel == 1 && StringUtils.isEmptyTrm(tel)) {
                    if (sb.length() > 0) {
                        sb.append("\r\n");
                    }
                    sb.append("電話番号を入力してください。");
                }
                else if (!"".equals(tel) && !tel.matches("[0-9-]+")) {
                    if (sb.length() > 0) {
                        sb.append("\r\n");
                    }
                    sb.append("電話番号は数字またはハイフンで入力してください。");
                }
                
                // メールアドレスの形式チェック
                String[] mailAddrErrorMsg = new String[1];
                if (mRequire_mailaddress == 1 && StringUtils.isEmptyTrm(mailaddr)) {
                    if (sb.length() > 0) {
                        sb.append("\r\n");
                    }
                    sb.append("メールアドレスを入力してください。");
                }
                else if (!"".equals(mailaddr) && !AppModel.isValidMailAddress(mailaddr, mailAddrErrorMsg)) {
                    if (sb.length() > 0) {
                        sb.append("\r\n");
                    }
                    sb.append(mailAddrErrorMsg[0]);
                }
                
                if (mRequire_message == 1 && StringUtils.isEmptyTrm(message)) {
                    if (sb.length() > 0) {
                        sb.append("\r\n");
                    }
                    sb.append("メッセージを入力してください。");
                }
                
                // mSurveyList is created at declaration and only appended to, so the size check
                // below is what decides whether survey checks run.
                int length = mSurveyList.size();
                if (mSurveyList == null || mSurveyList.size() == 0) { // アンケートデータが存在しない時は入力チェックは実施しない。
                    
                }
                else {
                    for (int i = 0; i < length; i++) {
                        HashMap<String, Object> tmpMap = mSurveyList.get(i);
                        // Unboxing the stored Integer values; each map built in makeSurveyArea
                        // carries both keys.
                        int tmp_require = (Integer) tmpMap.get("require_flg");
                        int tmp_type = (Integer) tmpMap.get("survey_type");
                        String tmp_text = (String) tmpMap.get("survey_text");
                        
                        if (tmp_require == 1) { // アンケート必須入力のみ
                            if (tmp_type == 0) {
                                // テキスト
                                EditText tmp_val = (EditText) tmpMap.get("editText");
                                if (StringUtils.isEmptyTrm(tmp_val.getText().toString())) {
                                    if (sb.length() > 0) {
                                        sb.append("\r\n");
                                    }
                                    sb.append(tmp_text + "を入力してください。");
                                }
                            }
                            else if (tmp_type == 1) {
                                // チェックボックス
                                ArrayList<CheckBox> checkBoxList = AppModel.autoCast(tmpMap.get("checkBoxList"));
                                
                                // Starts true and turns false on any checked box, so a required
                                // checkbox question needs at least one tick.
                                Boolean isNoCheck = true;
                                
                                Iterator<CheckBox> iterator = checkBoxList.iterator();
                                while(iterator.hasNext()){
                                    
                                    CheckBox chkbox = iterator.next();
                                    if (chkbox.isChecked()) {
                                        isNoCheck = false;
                                    }
                                }
                                
                                if (isNoCheck) {
                                    if (sb.length() > 0) {
                                        sb.append("\r\n");
                                    }
                                    sb.append(tmp_text + "を選択してください。");
                                }
                            }
                            else if (tmp_type == 2) {
                                // セレクトボックス
                                Spinner survey_sp = (Spinner) tmpMap.get("survey_sp");
                                TextView textView_confirm = (TextView) tmpMap.get("survey_sp_confirm");
                                // The confirm text is updated here even when validation fails; on
                                // success it is set again below.
                                KeyValuePair selectvalue = (KeyValuePair) survey_sp.getSelectedItem();
                                textView_confirm.setText(selectvalue.getValue());
                                if ("".equals(selectvalue.getKey()) || selectvalue.getKey() == null) {
                                    if (sb.length() > 0) {
                                        sb.append("\r\n");
                                    }
                                    sb.append(tmp_text + "を選択してください。");
                                }
                            }
                        }
                    }
                }
                
                // The required check depends only on the stored path, which is set only after an
                // image decoded successfully.
                if (mRequire_photo == 1 && (mPhotoFilePath == null || mPhotoFilePath.equals(""))) {
                    if (sb.length() > 0) {
                        sb.append("\r\n");
                    }
                    sb.append("写真を選択してください。");
                }
                
                // エラーが存在するとダイアログを表示する
                if (sb.length() > 0) {
                    showInputAlertDialog(sb.toString());
                }
                else {
                    // 番組名設定
                    TextView txtProgramName = (TextView) findViewById(R.id.msg_confirm_program);
                    // Values shown on the confirm screen are the local copies read above, so they
                    // match exactly what passed validation.
                    txtProgramName.setText(mProgramName);
                    
                    // 名前
                    if (mUse_name == 1) {
                        TextView confirmName = (TextView) findViewById(R.id.custom_confirm_name);
                        confirmName.setText(name);
                    }
                    // 住所
                    if (mUse_address == 1) {
                        TextView confirmArea = (TextView) findViewById(R.id.custom_confirm_area);
                        // Concatenated without separators, e.g. prefecture, city and town names
                        // joined into one line.
                        confirmArea.setText(pref + city + town);
                    }
                    // 本名
                    if (mUse_real_name == 1) {
                        TextView confirmRealname = (TextView) findViewById(R.id.custom_confirm_real_name);
                        confirmRealname.setText(real_name);
                    }
                    // 電話番号
                    if (mUse_tel == 1) {
                        TextView confirmTel = (TextView) findViewById(R.id.custom_confirm_tel);
                        confirmTel.setText(tel);
                    }
                    // メールアドレス
                    if (mUse_mailaddress == 1) {
                        TextView confirmMailaddr = (TextView) findViewById(R.id.custom_confirm_mailaddr);
                        confirmMailaddr.setText(mailaddr);
                    }
                    // メッセージ
                    if (mUse_message == 1) {
                        TextView confirmMessage = (TextView) findViewById(R.id.custom_confirm_message);
                        confirmMessage.setText(message);
                    }
                    
                    // アンケート
                    if (mSurveyList == null || mSurveyList.size() == 0) { // アンケートデータが存在しない時は確認表示は実施しない。
                        
                    }
                    else {
                        for (int i = 0; i < length; i++) {
                            HashMap<String, Object> tmpMap = mSurveyList.get(i);
                            int tmp_type = (Integer) tmpMap.get("survey_type");
                            if (tmp_type == 0) {
                                // テキスト
                                EditText editView = (EditText) tmpMap.get("editText");
                                TextView textView_confirm = (TextView) tmpMap.get("confirmEditText");
                                // Copies the editable text as is, including line breaks.
                                textView_confirm.setText(editView.getText());
                            }
                            else if (tmp_type == 1) {
                                // チェックボックス
                                ArrayList<CheckBox> checkBoxList = AppModel.autoCast(tmpMap.get("checkBoxList"));
                                ArrayList<CheckBox> checkBoxList_confirm = AppModel.autoCast(tmpMap.get("checkBoxList_confirm"));
                                
                                // Pairs each input checkbox with its confirm twin by question id
                                // tag rather than position; with n choices this is at most n × n
                                // comparisons.
                                Iterator<CheckBox> iterator = checkBoxList.iterator();
                                while(iterator.hasNext()){
                                    CheckBox chkbox_from = iterator.next();
                                    int tagnum_from = (Integer) chkbox_from.getTag();
                                    
                                    Iterator<CheckBox> iterator_confirm = checkBoxList_confirm.iterator();
                                    while (iterator_confirm.hasNext()) {
                                        CheckBox chkbox_to = iterator_confirm.next();
                                        int tagnum_to = (Integer) chkbox_to.getTag();
                                        
                                        if (tagnum_from == tagnum_to) {
                                            chkbox_to.setChecked(chkbox_from.isChecked());
                                            break;
                                        }
                                    }
                                }
                            }
                            else if (tmp_type == 2) {
                                // セレクトボックス
                                // ボックスを取得
                                Spinner survey_sp = (Spinner) tmpMap.get("survey_sp");
                                TextView textView_confirm = (TextView) tmpMap.get("survey_sp_confirm");
                                KeyValuePair selectvalue = (KeyValuePair) survey_sp.getSelectedItem();
                                if (selectvalue.getKey() == "") {
                                    textView_confirm.setText("");
                                }
                                else {
                                    textView_confirm.setText(selectvalue.getValue());
                                }
                            }
                        }
                    }
                    
                    // Reuses the already scaled drawable so no second decode is needed for the
                    // confirm screen.
                    if (mUse_photo == 1 && mPhotoFilePath != null && !mPhotoFilePath.equals("")) {
                        mPhotoImg_confirm.setImageDrawable(mPhotoImg.getDrawable());
                    }

                    // 画面遷移時にフォーカスが残ることへの対策
                    if (getCurrentFocus() != null) {
                        // Hides the keyboard so it does not stay over the confirm screen after the
                        // input field loses sight.
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                    }

                    // イベント送信
                    Bundle params = new Bundle();
                    // Analytics event for moving from input to confirm; the bundle carries no
                    // parameters.
                    mAnalytics.logEvent("umk_msg_input_next", params);

                    // Only visibility changes, so every input value stays in place and the modify
                    // button can return to it.
                    mInputLayout.setVisibility(View.GONE);
                    mConfirmLayout.setVisibility(View.VISIBLE);
                    mScrollView.scrollTo(0, 0);
                }
            }
        });
        
        // 戻る
        View btn_modify = findViewById(R.id.msg_modify_btn);
        btn_modify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 多重押下対策
                ViewUtils.protect(v);

                // イベント送信
                Bundle params = new Bundle();
                // Analytics event for going back from confirm to input to edit.
                mAnalytics.logEvent("umk_msg_confirm_edit", params);

                mConfirmLayout.setVisibility(View.GONE);
                mInputLayout.setVisibility(View.VISIBLE);
            }
        });
        
        // 送信
        View btn_fix = findViewById(R.id.msg_fix_btn);
        btn_fix.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 多重押下対策
                ViewUtils.protect(v);

                // イベント送信
                Bundle params = new Bundle();
                mAnalytics.logEvent("umk_msg_confirm_next", params);

                // 結果表示へ
                mConfirmLayout.setVisibility(View.GONE);
                // The result layout is shown before any upload starts; every failure path in the
                // upload tasks switches back to the confirm layout.
                mResultLayout.setVisibility(View.VISIBLE);
                
                boolean usePic = false;
                // Payload keys mirror the parts: only used parts are added, so the server receives
                // no key for a hidden part.
                JSONObject json = new JSONObject();
                try {
                    json.put("programId", mProgramId);
                    if (mUse_name == 1) {
                        json.put("name", mNameText.getText().toString());
                    }
                    if (mUse_address == 1) {
                        // Keys, not names, are sent: the prefecture code, then either the selected
                        // city code or the free-text city when the city spinner is hidden.
                        json.put("prefcode", ((KeyValuePair) mSpinner_pref.getSelectedItem()).getKey());
                        json.put("citycode",
                                (mSpinner_city.getVisibility() == View.VISIBLE) ? ((KeyValuePair) mSpinner_city
                                        .getSelectedItem()).getKey() : mCityText.getText().toString());
                        json.put("townname", mTownText.getText().toString());
                    }
                    if (mUse_real_name == 1) {
                        json.put("real_name", mRealNameText.getText().toString());
                    }
                    if (mUse_tel == 1) {
                        json.put("tel", mTelText.getText().toString());
                    }
                    if (mUse_mailaddress == 1) {
                        json.put("mailaddress", mMailaddrText.getText().toString());
                    }
                    if (mUse_message == 1) {
                        json.put("comment", mMessageText.getText().toString());
                    }
                    
                    if (mSurveyList == null || mSurveyList.size() == 0) { // アンケートデータが存在しない時は取得なし。
                        
                    }
                    else {
                        int length = mSurveyList.size();
                        // Outer array with one inner array per entry of mSurveyList, in the same
                        // order.
                        JSONArray surveyMain = new JSONArray();
                        for (int i = 0; i < length; i++) {
                            HashMap<String, Object> tmpMap = mSurveyList.get(i);
                            JSONArray surveyArray = new JSONArray();
                            int tmp_id = (Integer) tmpMap.get("survey_id");
                            int tmp_type = (Integer) tmpMap.get("survey_type");
                            
                            if (tmp_type == 0) {
                                // テキスト
                                JSONObject json_survey = new JSONObject();
                                json_survey.put("survey_id", tmp_id);
                                EditText editView = (EditText) tmpMap.get("editText");
                                json_survey.put("result_text", editView.getText());
                                // Text answers send an empty question_id because they have no
                                // choice.
                                json_survey.put("question_id", "");
                                surveyArray.put(json_survey);
                            }
                            else if (tmp_type == 1) {
                                // チェックボックス
                                ArrayList<CheckBox> checkBoxList = AppModel.autoCast(tmpMap.get("checkBoxList"));
                                ArrayList<CheckBox> checkBoxList_confirm = AppModel.autoCast(tmpMap
                                        .get("checkBoxList_confirm"));
                                
                                // Only checked boxes produce entries, each with its question id
                                // tag, so an unanswered optional question sends an empty inner
                                // array.
                                Iterator<CheckBox> iterator = checkBoxList.iterator();
                                while (iterator.hasNext()) {
                                    CheckBox chkbox_from = iterator.next();
                                    if (chkbox_from.isChecked()) {
                                        int tagnum_from = (Integer) chkbox_from.getTag();
                                        JSONObject json_survey = new JSONObject();
                                        json_survey.put("survey_id", tmp_id);
                                        json_survey.put("question_id", tagnum_from);
                                        json_survey.put("result_text", "");
                                        surveyArray.put(json_survey);
                                    }
                                }
                            }
                            else if (tmp_type == 2) {
                                // セレクトボックス
                                JSONObject json_survey = new JSONObject();
                                json_survey.put("survey_id", tmp_id);
                                // ボックスを取得
                                Spinner editsp = (Spinner) tmpMap.get("survey_sp");
                                KeyValuePair selectvalue = (KeyValuePair) editsp.getSelectedItem();
                                // An unanswered optional select box sends the placeholder's empty
                                // key.
                                json_survey.put("question_id", selectvalue.getKey());
                                json_survey.put("result_text", "");
                                surveyArray.put(json_survey);
                            }
                            
                            surveyMain.put(surveyArray);
                        }
                        json.put("survey", surveyMain);
                    }
                    
                    // 写真がある場合は"1"として値を渡す
                    if (mPhotoFilePath != null && !mPhotoFilePath.equals("")) {
                        json.put("use_pic", "1");
                        usePic = true;
                    }
                    else {
                        json.put("use_pic", "0");
                    }

                    // 認証に必要な情報追加
                    SharedPreferences pref = SpAppPref.getPref(MessageCustomActivity.this);
                    // Stored user id and key are added from preferences; empty strings are sent
                    // when they were never saved.
                    json.put("rnb_id", pref.getString("USER_ID", ""));
                    json.put("rnb_key", pref.getString("USER_KEY", ""));

                    uploadMessageData(json, usePic);
                    
                } catch (JSONException e) {
                }
            }
        });
        
        // 閉じるボタン
        View btn_resultClose = findViewById(R.id.msg_result_btn_exit);
        btn_resultClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 多重押下対策
                ViewUtils.protect(v);

                // CLEAR_TOP with SINGLE_TOP returns to the existing MainActivity instance and
                // finishes the activities above it, including this one.
                Intent newIntent = new Intent(MessageCustomActivity.this, MainActivity.class);
                // MainActivity をトップに呼び出してるので直接遷移
                newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                newIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(newIntent);
            }
        });
    }
    
    /**
     * サーバエラーダイアログ 本画面を終了する
     */
    private void showServerErrorDialog() {
        // The OK button finishes the activity, so this dialog is how load failures end the screen.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_error);
        builder.setMessage(R.string.msg_network_ng);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 本画面を閉じる
                finish();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    /**
     * 都道府県・市区町村個別ロード
     */
    private void loadPrefData() {
        /**
         * 都道府県配列取得メイン処理
         *
         */
        class LoadPrefTask extends AsyncTask<Void, Void, String> {
            
            @Override
            protected String doInBackground(Void... params) {
                // Fetches the prefecture list; an IOException is logged and becomes null, which
                // onPostExecute turns into the closing error dialog.
                HttpManager httpManager = new HttpManager();
                String result = null;
                try {
                    StringBuilder urlSb = new StringBuilder();
                    urlSb.append("https://api.example/api/public_html/interface/get_pref_list.php");
                    result = httpManager.doGet(urlSb.toString());
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                    result = null;
                }
                
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                boolean isError = false;
                if (result != null) {
                    try {
                        JSONArray jsonAry = new JSONArray(result);
                        // 都道府県リスト用にJSONARRAYを分割
                        ArrayList<String[]> prefList = new ArrayList<String[]>(); // 都道府県リストのリスト。添字が0番目はコード、1番目が都道府県名
                        int length = jsonAry.length();
                        for (int i = 0; i < length; i++) {
                            JSONObject tmpJson = (JSONObject) jsonAry.get(i);
                            // Entries without a prefecture code are skipped, so the list order,
                            // and with it the code-to-index mapping, depends on the server order.
                            String prefcode = JSONUtils.optString(tmpJson, "prefcode", "");
                            if (!prefcode.equals("")) {
                                String addString = JSONUtils.optString(tmpJson, "prefname", "");
                                String[] tmpStr = {prefcode, addString};
                                prefList.add(tmpStr);
                            }
                        }
                        
                        // The list is stored in the application model before the city load starts,
                        // and the city task reads it back from there.
                        AppModel model = ((CustomApplication) getApplicationContext()).getModel();
                        model.setPrefList(prefList);
                        // 成功時は続けて市区町村をロード
                        loadCityData();
                        
                    } catch (JSONException e) {
                        isError = true;
                    }
                }
                else {
                    isError = true;
                }
                
                if (isError) {
                    // サーバーエラー表示し、本画面を閉じるダイアログを表示
                    showServerErrorDialog();
                }
            }
        }
        
        LoadPrefTask task = new LoadPrefTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }
    
    /**
     * 市区町村配列設定、UIの市区町村セレクトボックスの設定
     */
    private void loadCityData() {
        /**
         * 市区町村配列取得メイン処理
         *
         */
        class LoadCityTask extends AsyncTask<Void, Void, String> {
            
            @Override
            protected String doInBackground(Void... params) {
                // Fetches the city list; an IOException is logged and becomes null, which leads to
                // the closing error dialog.
                HttpManager httpManager = new HttpManager();
                String result = null;
                try {
                    StringBuilder urlSb = new StringBuilder();
                    urlSb.append("https://api.example/api/public_html/interface/get_city_list.php");
                    
                    result = httpManager.doGet(urlSb.toString());
                    
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                    result = null;
                }
                
                return result;
            }
            
            @Override
            protected void onPostExecute(String result) {
                boolean isError = false;
                if (result != null) {
                    try {
                        JSONArray jsonAry = new JSONArray(result);
                        // 市区町村リスト用に詰め替え
                        ArrayList<String[]> initCityList = new ArrayList<String[]>(); // 市区町村リストのリスト。添字が0番目はコード、1番目が市区町村名
                        int length = jsonAry.length();
                        for (int i = 0; i < length; i++) {
                            JSONObject tmpJson = (JSONObject) jsonAry.get(i);
                            String citycode = JSONUtils.optString(tmpJson, "citycode", "");
                            if (!citycode.equals("")) {
                                String cityname = JSONUtils.optString(tmpJson, "cityname", "");
                                // コードが"45"で始まる市区町村のみ保持
                                if ("45".equals(citycode.substring(0, 2))) {
                                    String[] tmpStr = {citycode, cityname};
                                    initCityList.add(tmpStr);
                                }
                            }
                        }
                        AppModel model = ((CustomApplication) getApplicationContext()).getModel();
                        model.setCityList(initCityList);
                        
                        // Reads the prefecture list back from the model; an empty list shows the
                        // error dialog instead of building spinners.
                        mPrefList = ((CustomApplication) getApplicationContext()).getModel().getPrefList();
                        if (mPrefList == null || mPrefList.size() == 0) {
                            showServerErrorDialog();
                        }
                        else {
                            // Same restore steps as the cached branch of setLayout, done here
                            // because the lists only now exist.
                            initSpinner_area();
                            
                            // データ取得
                            SharedPreferences pref = SpAppPref.getPref(MessageCustomActivity.this);
                            String prefcode = pref.getString("PREF_CODE", "");
                            if (!prefcode.equals("")) {
                                // Same one-based code to zero-based index step as in setLayout:
                                // code "1" selects index 0.
                                int index = NumberUtils.parseIntSafely(prefcode, 1) - 1;
                                mSpinner_pref.setSelection(index);
                                
                                // 都道府県コード45ならば市区町村はコードで設定
                                if (index == SpAppPref.PREF_POS) {
                                    // 市区町村の選択位置を設定
                                    String cityCode = pref.getString("CITY_CODE", "");
                                    if (!cityCode.equals("")) {
                                        PairAdapter adapter = (PairAdapter) mSpinner_city.getAdapter();
                                        for (int x = 0; x < adapter.getCount(); x++) {
                                            if (cityCode.equals(adapter.getItem(x).getKey())) {
                                                mSpinner_city.setSelection(x);
                                                break;
                                            }
                                        }
                                    }
                                }
                                // または市区町村は自由入力
                                else {
                                    String city = pref.getString("CITY", "");
                                    if (!city.equals("")) {
                                        mCityText.setText(city);
                                    }
                                }
                            }
                            
                            String town = pref.getString("TOWN", "");
                            if (!town.equals("")) {
                                mTownText.setText(town);
                            }
                        }
                        
                    } catch (JSONException e) {
                        isError = true;
                    }
                }
                else {
                    isError = true;
                }
                
                if (isError) {
                    // サーバーエラー表示し、本画面を閉じるダイアログを表示
                    showServerErrorDialog();
                }
            }
        }
        
        LoadCityTask task = new LoadCityTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }
    
    /**
     * On Android 13 and above the system photo picker is used and no storage permission is needed;
     * below that READ_EXTERNAL_STORAGE is checked and, if missing, requested with request code 0,
     * whose answer arrives in onRequestPermissionsResult.
     */
    private void checkStoragePermission() {
        // Android 13 以上の場合
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Photo Pickerが利用できるかを確認
            if (ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(getApplicationContext())) {
                // ピッカーを起動し、写真選択を行う
                photoPickerLauncherImage.launch(new PickVisualMediaRequest.Builder()
                        .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                        .build()
                );
            }
            else {
                // Devices on Android 13 or above without the photo picker get only a toast and no
                // way to pick a photo.
                Toast.makeText(this,"この端末によるファイル選択(Photo Picker)はご利用できません。",Toast.LENGTH_SHORT).show();
            }
        }
        else {
            // Android 12 以下の場合、READ_EXTERNAL_STORAGE 権限の確認
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                // 権限がある場合、ギャラリーを開く
                pickPhotoFromGallery();
            }
            else {
                // 権限を求める
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a grant for request code 0 opens the gallery; a denial, an empty result or any
        // other request code shows the permission error dialog.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Android 12 以下用処理
        if (requestCode == 0 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            pickPhotoFromGallery();
        }
        else {
            showPermissionErrorDialog();
        }
    }
    
    /**
     * 入力チェックアラートダイアログ
     * @param message
     */
    private void showInputAlertDialog(String message) {
        // The OK button has no action and only closes the dialog, leaving the user on the input
        // screen.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create();
        builder.show();
    }
    
    /**
     * パーミッションエラーダイアログ
     */
    private void showPermissionErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_error);
        builder.setMessage(R.string.msg_read_permission_ng);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    /**
     * 名前リストの取得
     */
    private String[] getNameList() {
        // Builds the name suggestions from saved values: both set gives {real name, pen name}, one
        // set gives just that one, none gives an empty array.
        SharedPreferences pref = SpAppPref.getPref(this);
        String usr_nm = pref.getString("USER_NAME", "");
        String contri_nm = pref.getString("CONTRIBUTION_NAME", "");
        
        if (!usr_nm.equals("") && !contri_nm.equals("")) {
            // 本名とPN(ニックネーム)の両方を返す
            String[] name = {usr_nm, contri_nm};
            return name;
        }
        else if (!usr_nm.equals("")) {
            // 本名のみを返す
            String[] name = {usr_nm};
            return name;
        }
        else if (!contri_nm.equals("")) {
            // PNのみを返す
            String[] name = {contri_nm};
            return name;
        }
        else {
            String[] name = {};
            return name;
        }
    }

    /**
     * ピッカーから渡された画像のURI(getUri)を基に、サムネイル表示を行う
     * @param getUri
     */
    private void selectPhoto(Uri getUri) {
        // Works out a file name from the content provider, decodes the image once for its bounds,
        // then again with sampling to a thumbnail width, and stores the URI and name only after a
        // bitmap was produced.
        if(getUri != null){
            // The URI and name are kept only once the image has decoded, so a failed pick leaves
            // the current photo as it was.
            String photoPath;
            
            // ContentProviderから取得するファイル情報のカラム
            String[] columns = new String[]{MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE};
            // URIからContentProviderにクエリを行う
            Cursor cursor = getContentResolver().query(getUri, columns, null, null, null);
            // Reads the first row, which holds the display name and MIME type of the picked item.
            cursor.moveToFirst();
            // ファイルの表示名(DISPLAY_NAME)
            int column_index = cursor.getColumnIndex(columns[0]);
            // ファイルのMIME Type
            String mimeType = cursor.getString(cursor.getColumnIndex(columns[1]));

            // 取得したMIME Typeに基づき、ファイルの拡張子を取得する
            if (MyMimeTypeUtils.IMAGE_MAP.containsKey(mimeType)) {
                // A known image MIME type gives a name like "default.png", whose extension
                // saveTempPhoto uses for the temp file; other types keep the provider's display
                // name.
                photoPath = "default." + MyMimeTypeUtils.IMAGE_MAP.get(mimeType);
            }
            // それ以外はファイルの表示名をそのまま使う
            else {
                photoPath = cursor.getString(column_index);
            }
            cursor.close();
            
            Bitmap bmp;
            try {
                // BitmapFactory にURIからファイルデータを渡し、一時的にサイズ属性のみ取得する
                InputStream input = getContentResolver().openInputStream(getUri);
                BitmapFactory.Options get_opts = new BitmapFactory.Options();
                get_opts.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(input, null, get_opts);
                // アスペクト比の取得
                float aspectRatio = (float) get_opts.outHeight / (float) get_opts.outWidth;

                // リサイズ後の画像サイズの算出
                int prf_size = 240;
                // Target width is 240 dp capped at screen width minus 20 dp; at density 3.0 on a
                // 1080 px screen that is min(720, 1080 − 60) = 720, and the height is ceil(720 ×
                // 1.333) = 960.
                int width = (int) Math.ceil(prf_size * mDensity);
                width = Math.min(width, mWidth - (int) Math.ceil(20 * mDensity));
                int height = (int) Math.ceil((width * aspectRatio));

                // ファイル属性設定のための再度入力ストリームを開き、Optionsを再度読み込む
                get_opts.inJustDecodeBounds = false;
                // Only images wider than the target are sampled; a 3000 px width with a 720 px
                // target gives integer division 4, and BitmapFactory rounds inSampleSize down to a
                // power of two, so 4 stays 4.
                if (get_opts.outWidth > width) {
                    int sampling = (int) Math.floor(get_opts.outWidth / width);
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inSampleSize = sampling;
                    // 用済みのstreamはclose()する
                    input.close();

                    // サンプルサイズを設定後、縮小して取得した Bitmap をImageに設定する
                    input = getContentResolver().openInputStream(getUri);
                    Bitmap bmp1 = BitmapFactory.decodeStream(input, null, opts);
                    input.close();
                    if (bmp1 == null) {
                        // 画像の読み込みに失敗しました
                        showImageAlertDialog();
                        return;
                    }
                    // The sampled bitmap, 750 px wide in the example, is scaled to exactly the
                    // target size without filtering.
                    bmp = Bitmap.createScaledBitmap(bmp1, width, height, false);
                }
                // 読み込んだ画像が小さい場合、そのまま展開させる
                else {
                    // Images no wider than the target are decoded at full size and shown unscaled.
                    input.close();
                    input = getContentResolver().openInputStream(getUri);
                    bmp = BitmapFactory.decodeStream(input);
                    input.close();
                    if (bmp == null) {
                        // 画像の読み込みに失敗しました
                        showImageAlertDialog();
                        return;
                    }
                }
                // URI, name and thumbnail are updated together here, so every failure above leaves
                // the previous photo in place.
                mPhotoFileUri = getUri;
                mPhotoFilePath = photoPath;
                // サムネイルをvisibleにする
                mPhotoImg.setImageBitmap(bmp);
                mThumbLayout.setVisibility(View.VISIBLE);
                
            } catch (FileNotFoundException e) {
                // Read failures only log; the previous photo and thumbnail stay as they were.
                Log.e(TAG, e.getMessage());
                return;
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                return;
            }
        }
    }

    /**
     * 画像ピッカーを起動し、結果を渡す
     */
    private void pickPhotoFromGallery() {
        // From Android Q the GetContent contract returns a content URI to selectPhoto; older
        // versions use ACTION_PICK on the media store and return through onActivityResult with
        // REQUEST_SELECT_PHOTO.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // 画像選択
            mGetPhotoContent.launch("image/*");
        }
        else {
            // 写真一覧を開く
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_SELECT_PHOTO);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only the ACTION_PICK result used below Android Q; a cancelled pick returns
        // without changes.
        if (requestCode == REQUEST_SELECT_PHOTO) {
            if (resultCode != RESULT_OK) {
                return;
            }
            Bitmap bitmap = null;
            try {
                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), null);
            } catch (Exception e) {
            }

            // ギャラリーは起動したが写真データを取得しなければ何もしない
            if (data == null && (bitmap == null || bitmap.getByteCount() == 0)) {
                return;
            }
            else {
                Cursor cursor;
                // The DATA column gives a file system path, which decodeFile below and
                // saveTempPhoto both read directly.
                String[] columns = new String[] { MediaStore.MediaColumns.DATA };
                if (data == null && bitmap.getByteCount() != 0) {
                    cursor = getContentResolver().query(null, columns, null, null, null);
                }
                else {
                    // データが外部に存在する場合
                    Uri photoUri = data.getData();
                    cursor = getContentResolver().query(photoUri, columns, null, null, null);
                }
                cursor.moveToFirst();
                int column_index = cursor.getColumnIndex(columns[0]);

                // On this path mPhotoFilePath is a file system path from the DATA column, which
                // saveTempPhoto later opens with FileInputStream. It is kept only once it has
                // decoded, as in selectPhoto.
                String photoPath = cursor.getString(column_index);
                
                cursor.close();
                
                BitmapFactory.Options opts;
                opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                // Bounds-only pass on the file, the same measuring step as in selectPhoto.
                BitmapFactory.decodeFile(photoPath, opts);
                // アスペクト比の取得
                float aspectRatio = (float) opts.outHeight / (float) opts.outWidth;

                // リサイズ後の画像サイズ
                int prf_size = 240;
                // Same sizing as selectPhoto: 240 dp capped at screen width minus 20 dp, height
                // from the aspect ratio.
                int width = (int) Math.ceil(prf_size * mDensity);
                width = Math.min(width, mWidth - (int) Math.ceil(20 * mDensity));
                int height = (int) Math.ceil((width * aspectRatio));
                
                opts.inJustDecodeBounds = false;
                Bitmap bmp;
                // 表示幅より大きい場合はスケーリング
                if (opts.outWidth > width) {
                    // Same sampling as selectPhoto; a 2000 px wide image with a 480 px target
                    // gives 4.
                    int sampling = (int) Math.floor(opts.outWidth / width);
                    opts.inSampleSize = sampling;
                    // The earlier sampled bitmap is recycled before a new one takes its place, so
                    // only one is held at a time.
                    if (bitmap1 != null) {
                        bitmap1.recycle();
                    }
                    bitmap1 = BitmapFactory.decodeFile(photoPath, opts);
                    if (bitmap1 == null) {
                        // 画像の読み込みに失敗しました
                        showImageAlertDialog();
                        return;
                    }
                    bmp = Bitmap.createScaledBitmap(bitmap1, width, height, false);
                }
                // 表示幅以下の場合はそのまま
                else {
                    bmp = BitmapFactory.decodeFile(photoPath, opts);
                    if (bmp == null) {
                        // 画像の読み込みに失敗しました
                        showImageAlertDialog();
                        return;
                    }
                }
                // Path and thumbnail are updated only after a successful decode, so a failed
                // decode keeps the previous photo.
                mPhotoFilePath = photoPath;
                mPhotoImg.setImageBitmap(bmp);
                mThumbLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 画像読み込みエラーのエラーダイアログ表示
     */
    private void showImageAlertDialog() {
        // Non-fatal warning: the user stays on the input screen and can choose another image.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_warning);
        builder.setMessage("画像の読み込みに失敗しました。");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * メッセージ送信エラーのエラーダイアログ表示
     */
    private void showSendErrorDialog() {
        // Non-fatal: the upload callers have already switched back to the confirm layout, so the
        // user can send again.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_error);
        builder.setMessage("メッセージの送信に失敗しました。");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * パーツへ入力した内容を送信する
     * @param json - POSTするJSON形式の情報
     * @param usePic - メッセージに写真が添付されるか否か(boolean)
     */
    private void uploadMessageData(JSONObject json, final boolean usePic) {
        // Sends the JSON text as a file upload named messageData.txt in the form field "CT",
        // encoded with the platform default charset, which is UTF-8 on Android.
        class MessageTask extends AsyncTask<String, Void, String> {

            @Override
            protected String doInBackground(String... params) {
                HttpManager httpManager = new HttpManager();
                String result = null;
                try {
                    StringBuilder urlSb = new StringBuilder();
                    urlSb.append("https://api.example/api/public_html/interface/msg/send_msg.php");
                    
                    result = httpManager.doFileUpload(urlSb.toString(), "CT", "messageData.txt", params[0].getBytes());
                    
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                    result = null;
                }
                
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                JSONObject jsObj = null;
                // Any failure returns the user to the confirm layout, with all values intact, and
                // shows the send error dialog.
                if (result == null) {
                    // エラーではステップ１
                    mConfirmLayout.setVisibility(View.VISIBLE);
                    mResultLayout.setVisibility(View.GONE);
                    showSendErrorDialog();
                    return;
                }
                else if(result != null){
                    try {
                        jsObj = new JSONObject(result);
                        String response = JSONUtils.optString(jsObj, "responseCode");
                        // Only a responseCode of "0" counts as success; any other value follows
                        // the same failure path.
                        if (!response.equals("0")) {
                            // エラーではステップ１
                            mConfirmLayout.setVisibility(View.VISIBLE);
                            mResultLayout.setVisibility(View.GONE);
                            showSendErrorDialog();
                            return;
                        }
                        
                        if (usePic) {
                            // 画像のアップロード
                            String detail = JSONUtils.optString(jsObj, "detail");
                            if (detail.equals("")) {
                                // エラーではステップ１
                                mConfirmLayout.setVisibility(View.VISIBLE);
                                mResultLayout.setVisibility(View.GONE);
                                showSendErrorDialog();
                                return;
                            }
                            
                            uploadPhoto(detail);
                            // メソッドを抜ける
                            return;
                        }
                        else {
                            // Without a photo the message send alone completes the flow.
                            setCompleted();
                        }
                        
                    } catch (JSONException e) {
                        // json解析時のエラー
                        Log.e(TAG, e.getMessage(), e);
                        // エラーではステップ１
                        mConfirmLayout.setVisibility(View.VISIBLE);
                        mResultLayout.setVisibility(View.GONE);
                        showSendErrorDialog();
                        return;
                    }
                }
            }
            
        }
        
        MessageTask task = new MessageTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, json.toString());
    }

    /**
     * 送信完了。サーバへの送信が全て成功した場合に呼び出される
     */
    private void setCompleted() {
        // イベント送信
        Bundle params = new Bundle();
        // Called only after every upload succeeded; it switches the result texts and image to the
        // completed state, shows the completion dialog and reveals the close button.
        mAnalytics.logEvent("umk_msg_end", params);

        // 正常時は送信完了のメッセージを表示する
        TextView tv_nttl = (TextView) findViewById(R.id.msg_result_top);
        tv_nttl.setText(R.string.msg_end_top2);
        ImageView img = (ImageView) findViewById(R.id.msg_result_state);
        img.setImageResource(R.drawable.send_complete);
        TextView tv_note2 = (TextView) findViewById(R.id.msg_result_note);
        tv_note2.setText(R.string.msg_end_2);

        CompleteSendDialog.MessageCompleteDialog(MessageCustomActivity.this).show();

        View tv_exit = findViewById(R.id.msg_result_btn_exit);
        tv_exit.setVisibility(View.VISIBLE);
        SharedPreferences pref = SpAppPref.getPref(this);
        SharedPreferences.Editor editor = pref.edit();

        // The saved message draft is removed only after a completed send, so a failed send keeps
        // it.
        editor.remove("SAVE_MESSAGE");
        editor.apply();
    }

    /**
     * 非公開領域に写真ファイルを保存し、サーバにアップロードする。
     * @param savePhotoFileName - 保存される画像のユニークファイル名
     */
    private void uploadPhoto(String savePhotoFileName) {
        // Copies the chosen photo to the cache directory first; only when that copy succeeds is
        // the upload task started with the copy's path.
        if (saveTempPhoto(savePhotoFileName)) {
            class UploadFileTask extends AsyncTask<String, Void, String> {

                @Override
                protected String doInBackground(String... params) {

                    HttpManager httpManager = new HttpManager();
                    String result = null;
                    try {
                        StringBuilder urlSb = new StringBuilder();
                        urlSb.append("https://api.example/api/public_html/interface/msg/upload_msg_pic.php");

                        // Uploads the temp file in the form field "picture".
                        result = httpManager.doFileUpload(urlSb.toString(), "picture", params[0]);

                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage(), e);
                        result = null;
                    }

                    return result;
                }

                @Override
                protected void onPostExecute(String result) {

                    if (result == null) {
                        // エラーではステップ１
                        mConfirmLayout.setVisibility(View.VISIBLE);
                        mResultLayout.setVisibility(View.GONE);
                        showSendErrorDialog();
                        return;
                    }
                    try {
                        // The photo response is a JSON array whose first object carries the
                        // responseCode; an empty array counts as a failure.
                        JSONArray jsonArray = new JSONArray(result);

                        if (jsonArray.length() == 0) {
                            // エラーではステップ１
                            mConfirmLayout.setVisibility(View.VISIBLE);
                            mResultLayout.setVisibility(View.GONE);
                            showSendErrorDialog();
                            return;
                        }

                        JSONObject jsObj;
                        jsObj = (JSONObject) jsonArray.get(0);
                        String response = JSONUtils.optString(jsObj, "responseCode");

                        // As with the message step, only "0" is success; anything else returns to
                        // the confirm layout.
                        if (!response.equals("0")) {
                            // エラーではステップ１
                            mConfirmLayout.setVisibility(View.VISIBLE);
                            mResultLayout.setVisibility(View.GONE);
                            showSendErrorDialog();
                            return;
                        }

                        // onPostExecuteはメインスレッドで実行されているため、直接のUI更新でよい。
                        setCompleted();

                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage(), e);
                        // エラーではステップ１
                        mConfirmLayout.setVisibility(View.VISIBLE);
                        mResultLayout.setVisibility(View.GONE);
                        showSendErrorDialog();
                        return;
                    }
                }
            }

            UploadFileTask task = new UploadFileTask();
            // mPhotoFilePathTemp was set by saveTempPhoto just above, so it names the file that
            // was just written.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mPhotoFilePathTemp);
        }
        // 画像の保存に失敗した場合
        else {
            // エラーではステップ１
            mConfirmLayout.setVisibility(View.VISIBLE);
            // A failed copy takes the same path as a failed upload: back to confirm with the send
            // error dialog.
            mResultLayout.setVisibility(View.GONE);
            // ファイルのコピーでエラーが発生しました
            showSendErrorDialog();
            return;
        }
    }

    /**
     * 選択された画像ファイルをキャッシュ領域にコピーし、"保存"する
     * @param uniqueFileName - 画像のユニークファイル名
     * @return - 実行結果
     */
    private boolean saveTempPhoto(String uniqueFileName) {
        InputStream fis = null;
        ReadableByteChannel rbc = null;
        FileOutputStream fos = null;
        FileChannel outputChannel = null;
        boolean result = false;

        // The extension comes from the stored name or path, e.g. "default.jpg" gives "jpg".
        String filetype = getExtension(mPhotoFilePath);

        // With a detail value of "abc" and a JPEG, the copy is written to the cache directory as
        // "abc.jpg", replacing any file of that name.
        mPhotoFilePathTemp = getCacheDir().getAbsolutePath() + "/" + uniqueFileName + "." + filetype;

        try {
            // From Android Q the photo was picked as a content URI and is read through the
            // resolver; below Q it came from ACTION_PICK as a file path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                fis = getContentResolver().openInputStream(mPhotoFileUri);
            }
            else {
                fis = new FileInputStream(mPhotoFilePath);
            }

            // ReadableByteChannelは任意のタイミングでinputData.read(dst)で取得する
            rbc = Channels.newChannel(fis);
            
            fos = new FileOutputStream(mPhotoFilePathTemp);
            outputChannel = fos.getChannel();
            
            // 4KB
            ByteBuffer buffer = ByteBuffer.allocate(4 << 10);
            
            while (true) {
                // ファイルから読み取ったbyte列を順次取得していく動作を、readメソッドが-1を返すまで続ける
                int readBytesSize = rbc.read(buffer);
                if (readBytesSize == -1) {
                    // readメソッドが-1を返すのは、読み込むデータがもうない場合
                    break;
                }
                
                // bufferに読み取ったデータを読み込む状態から、書き込む状態へbufferを切り替える
                buffer.flip();
                // flip sets the limit to the bytes just read and the position to 0, so only those
                // bytes are written; clear then makes the whole buffer free for the next read.
                outputChannel.write(buffer); // fileにデータを保存
                buffer.clear(); // bufferを次のデータ受け入れ可能な状態へリセット
            }
            // Reached only after the whole stream was copied; the finally block can still turn
            // this to false.
            result = true;

        } catch (FileNotFoundException e) {
            // The finally block still closes whatever was opened before this value is returned.
            return false;

        } catch (IOException e) {
            return false;

        } finally {
            // コピー成功時はクローズに失敗すると失敗扱いとする
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    result = false;
                }
            }
            if (rbc != null) {
                try {
                    rbc.close();
                } catch (IOException e) {
                    result = false;
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    result = false;
                }
            }
            if (outputChannel != null) {
                try {
                    outputChannel.close();
                } catch (IOException e) {
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * 拡張子を返す
     * 
     * @param fileFullName
     *            - ファイルのフルネーム。
     * @return - 拡張子（".” なし)
     */
    public String getExtension(String fileFullName) {
        // Returns the text after the last dot: "photo.v2.png" gives "png", and a name with no dot
        // comes back whole.
        String[] tmp = fileFullName.split("\\.");
        return tmp[tmp.length - 1];
    }
    
    /**
     * メッセージの中身をクリアする
     */
    private void clearMessageData() {
        // Resets only the parts that exist. The photo path becomes "", which makes a required
        // photo fail validation and sends use_pic "0", while the stored URI is left as it was.
        if (mUse_photo == 1) {
            mPhotoImg.setImageBitmap(null);
            mThumbLayout.setVisibility(View.GONE);
            mPhotoFilePath = "";
        }
        if (mUse_name == 1) {
            mNameText.setText("");
        }
        if (mUse_real_name == 1) {
            mRealNameText.setText("");
        }
        if (mUse_tel == 1) {
            mTelText.setText("");
        }
        if (mUse_mailaddress == 1) {
            mMailaddrText.setText("");
        }
        if (mUse_address == 1) {
            // Prefecture returns to SpAppPref.PREF_POS, and the city spinner to its placeholder at
            // position 0.
            mSpinner_pref.setSelection(SpAppPref.PREF_POS);
            mSpinner_city.setSelection(0);
            mCityText.setText("");
            mTownText.setText("");
        }
        if (mUse_message == 1) {
            mMessageText.setText("");
        }
        // 保存メッセージを削除
        SharedPreferences pref = SpAppPref.getPref(this);
        SharedPreferences.Editor editor = pref.edit();
        // Clearing the form also drops the saved message draft, so a later visit starts with an
        // empty message.
        editor.remove("SAVE_MESSAGE");
        editor.apply();
        
        if (mSurveyList == null || mSurveyList.size() == 0) { // アンケートデータが存在しない時はスキップ
            
        }
        else {
            int length = mSurveyList.size();
            for (int i = 0; i < length; i++) {
                HashMap<String, Object> tmpMap = mSurveyList.get(i);
                int tmp_type = (Integer) tmpMap.get("survey_type");
                
                if (tmp_type == 0) {
                    // テキスト
                    EditText tmp_val = (EditText) tmpMap.get("editText");
                    tmp_val.setText("");
                }
                else if (tmp_type == 1) {
                    // チェックボックス
                    ArrayList<CheckBox> checkBoxList = AppModel.autoCast(tmpMap.get("checkBoxList"));
                    
                    Iterator<CheckBox> iterator = checkBoxList.iterator();
                    while(iterator.hasNext()){
                        
                        CheckBox chkbox = iterator.next();
                        chkbox.setChecked(false);
                    }
                }
                else if (tmp_type == 2) {
                    // セレクトボックス
                    Spinner survey_sp = (Spinner) tmpMap.get("survey_sp");
                    // Position 0 is the placeholder with an empty key, so the question counts as
                    // unanswered again.
                    survey_sp.setSelection(0);
                }
            }
        }
    }
    
    // 都道府県・市区町村選択のスピナーを初期化
    private void initSpinner_area() {
        // Builds the prefecture adapter from mPrefList in list order, so spinner index i
        // corresponds to entry i of that list.
        PairAdapter adapter = new PairAdapter(MessageCustomActivity.this, android.R.layout.simple_spinner_item);
        for (int i = 0; i < mPrefList.size(); i++) {
            String[] indata = mPrefList.get(i);
            KeyValuePair kvp = new KeyValuePair(indata[0], indata[1]);
            adapter.add(kvp);
        }
        // Layout
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner_pref.setAdapter(adapter);
        // リスナー
        mSpinner_pref.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // For PREF_POS the city spinner replaces the free-text field and the field is
                // emptied; for any other prefecture the spinner is hidden and reset to its
                // placeholder.
                if (position == SpAppPref.PREF_POS) {
                    mCityText.setVisibility(View.GONE);
                    mCityText.setText("");
                    mSpinner_city.setVisibility(View.VISIBLE);
                }
                else {
                    mSpinner_city.setVisibility(View.GONE);
                    mSpinner_city.setSelection(0);
                    mCityText.setVisibility(View.VISIBLE);
                }
            }
            
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        
        // 市区町村選択スピナーを作成
        PairAdapter adapter_city = new PairAdapter(MessageCustomActivity.this, android.R.layout.simple_spinner_item);
        // The placeholder key is empty and its label "市町村" is exactly the value the confirm
        // validation treats as no city chosen.
        KeyValuePair city_kvp = new KeyValuePair("", "市町村");
        adapter_city.add(city_kvp);
        
        // A null city list leaves only the placeholder, which then fails a required address check.
        mCityList = ((CustomApplication) getApplicationContext()).getModel().getCityList();
        if (mCityList != null) {
            for (int i = 0; i < mCityList.size(); i++) {
                String[] indata = mCityList.get(i);
                city_kvp = new KeyValuePair(indata[0], indata[1]);
                adapter_city.add(city_kvp);
            }
        }
        // Layout
        adapter_city.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner_city.setAdapter(adapter_city);
        // リスナー
        mSpinner_city.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                
            }
            
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                
            }
        });
        
        // Default selection; callers that have a saved prefecture code override it right after
        // this method returns.
        mSpinner_pref.setSelection(SpAppPref.PREF_POS);
    }

    /**
     * 確認ダイアログを表示させる
     */
    private void showBackAlertDialog() {
        // Confirms leaving the screen; on OK it logs an event naming the visible screen and then
        // finishes the activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.msg_quit_title);
        builder.setMessage(R.string.msg_quit_message);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mInputLayout.getVisibility() == View.VISIBLE) {
                    // イベント送信
                    Bundle params = new Bundle();
                    mAnalytics.logEvent("umk_msg_input_prev", params);
                }

                if (mConfirmLayout.getVisibility() == View.VISIBLE) {
                    // イベント送信
                    Bundle params = new Bundle();
                    mAnalytics.logEvent("umk_msg_confirm_prev", params);
                }
                finish();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * メッセージ保存確認表示
     */
    private void showSaveMessagetDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("メッセージを保存しました。");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are handled here; key-up events and unhandled keys go to the
        // default dispatch.
        if(event.getAction() == KeyEvent.ACTION_DOWN){
            // The menu key is consumed and does nothing on this screen.
            if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
                return true;
            }
            else if(mResultLayout.getVisibility() == View.VISIBLE){
                // 結果表示ではバック動作を無効化
                return true;
            }
            else{
                switch(event.getKeyCode()){
                    //BACKキーイベント
                    case KeyEvent.KEYCODE_BACK:
                        // Back on the confirm screen returns to the input screen with its values
                        // kept; back on the input screen asks before leaving.
                        if (mConfirmLayout.getVisibility() == View.VISIBLE) {
                            mConfirmLayout.setVisibility(View.GONE);
                            mInputLayout.setVisibility(View.VISIBLE);
                        }
                        else {
                            showBackAlertDialog();
                        }
                    return true;
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }
    
    @Override
    protected void onDestroy() {
        // Releases the last sampled bitmap from the ACTION_PICK path before the activity is
        // destroyed.
        if (bitmap1 != null) {
            bitmap1.recycle();
        }
        super.onDestroy();
    }
}
