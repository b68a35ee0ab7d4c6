/*
 * Runs a three-stage media contribution form (input, confirmation, result), switching between the
 * stages by toggling the visibility of three layouts. On creation it builds prefecture and city
 * spinners from lists cached in the application model; when those lists are absent it downloads
 * them with two chained background requests. It then prefills the form from shared preferences.
 * Picking or capturing a photo or video goes through permission checks, picker or camera
 * launchers, or onActivityResult, and every route ends by setting the same shared fields
 * (mMovieFilePath, mMovieFileName, mIsMovie and the movieFile* metadata) and a thumbnail. Fixing
 * the contribution copies the media to the cache to read its metadata, posts the form as JSON, and
 * then uploads the media under the record id the server returned.
 */
package jp.co.lorretix.umkapp;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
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
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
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
 * Nearly all state is kept in fields that are changed from view listeners, activity-result
 * callbacks, AsyncTask onPostExecute and location callbacks. The input, confirm and result layouts
 * act as the screen's mode, and dispatchKeyEvent reads them to decide how the back key behaves.
 */
public class ContributionActivity extends BaseActivity {

    static final String TAG = "ContributionActivity";

    static final boolean DEBUG = false;
    /**
     * Keys of the intent extras read in onCreate. The id is sent as pg_id, and the confirm button
     * refuses to proceed while it is blank. The name is only displayed, on the program label and
     * the confirmation screen.
     */
    static final String INTENT_EXTRA_PROGRAM_ID = "program_id";
    static final String INTENT_EXTRA_PROGRAM_NAME = "program_name";

    private FirebaseAnalytics mAnalytics;

    /**
     * initSpinner_age adds one choice for each age from 0 up to 125 after a blank first entry, so
     * the spinner holds 127 items and age i sits at position i + 1.
     */
    private final int MAX_AGE_SPINNER = 126;
    /**
     * Parallel arrays: initSpinner_gender pairs label i with key i. The key is what gets sent as
     * sex, and GENDER_KEY from preferences is read back as an index into these arrays.
     */
    private final String[] GENDER_LIST = {"男性", "女性"};
    private final String[] GENDER_LIST_KEY = {"0", "1"};

    private String mProgramId;
    private String mProgramName;

    /**
     * Rows of {code, name} taken from the application model. A row's position here becomes its
     * spinner position, and inputAuto turns a saved code into a position by subtracting one, so
     * the list order matters.
     */
    private ArrayList<String[]> mPrefList = new ArrayList<>();
    /**
     * Rows of {citycode, cityname} already filtered by loadCityData. initSpinner_area shifts them
     * down by one because a placeholder entry takes position 0.
     */
    private ArrayList<String[]> mCityList = new ArrayList<>();

    private ScrollView mScrollView;
    private AutoCompleteTextView mNameText;
    private EditText mMailText;
    private EditText mTelText;
    private EditText mCityText;
    private EditText mTownText;
    private EditText mCommentText;
    private EditText mZipText;
    private EditText mTownText2;
    private EditText mRoomText2;
    private EditText mCityText2;
    private CheckBox mConfirmCheckBox;
    private DatePicker mDatePicker;
    private TimePicker mTimePicker;
    private Spinner mSpinner_age;
    private Spinner mSpinner_gender;
    private Spinner mSpinner_city;
    private Spinner mSpinner_city2;

    private Spinner mSpinner_pref;
    private Spinner mSpinner_pref2;

    private LinearLayout mInputLayout;
    private LinearLayout mConfirmLayout;
    private LinearLayout mResultLayout;

    private ImageView mMovieImg;
    private LinearLayout mThumbLayout;

    private ImageView mMovieImg_confirm;
    private LinearLayout mThumbLayout_confirm;

    // 撮影時のユーザ指定ファイル格納先
    private Uri mImageUri;

    // Androidバージョン33以降の、Uri起点のIntent指定
    private Uri mImageUri_api33_after;
    private Uri mVideoUri_api33_after;

    /**
     * Two-character prefix a city code must start with for loadCityData to keep it. For example, a
     * code beginning "45" is kept and one beginning "13" is dropped.
     */
    private final String PREF_CODE = "45";

    /**
     * Screen width in pixels. selectPhoto and selectVideo fit thumbnails into a box of mWidth -
     * 60, so a 1080 px wide screen gives 1020.
     */
    private int mWidth;

    /**
     * Display density, used in onActivityResult to turn 240 and 20 density-independent units into
     * pixels when it sizes photo thumbnails.
     */
    private float mDensity;

    private int mXdpi;

    private int mYdpi;

    /**
     * Only its extension is used, through getExtension, to name the cached copies. For known MIME
     * types selectPhoto and selectVideo set it to "default." plus the mapped extension; otherwise
     * it holds a display name or file path.
     */
    private String mMovieFileName = "";

    /**
     * True after a video is chosen and false after a photo. It decides whether saveEXIFMovie reads
     * video metadata or photo EXIF, and whether uploadMovie sends the file under "movie" or
     * "picture".
     */
    private boolean mIsMovie;

    /**
     * These metadata strings are sent as the exif1_* fields, with null becoming "". Each new
     * selection resets them. Camera captures then set the time to now and the model to
     * Build.MODEL, location callbacks fill in coordinates, and saveEXIFMovie can overwrite any of
     * them with values from the file itself.
     */
    String movieFileTime;

    String movieFileModel;

    String movieFileLatitude;

    String movieFileLongitude;

    String movieFileAltitude;

    /**
     * Set together on each camera capture; the callback is always assigned after the client.
     * stopLocationUpdates relies on this order, because a non-null callback implies that a client
     * exists.
     */
    private FusedLocationProviderClient fusedLocationClient;
    private LocationCallback locationCallback;

    /**
     * Kept apart from request codes 0 to 3 so that onRequestPermissionsResult can tell a location
     * grant from a camera or storage grant.
     */
    private static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 4;

    /**
     * String form of the chosen media's content URI. Null or blank means nothing has been chosen,
     * and the confirm button then refuses to proceed. clearContributionData resets it to "".
     */
    private String mMovieFilePath = null;
    /**
     * Cache path written by saveTempMovie and read by uploadMovie's background task, in the form
     * <recordId>.<extension>.
     */
    private String mMovieFilePathTemp = null;

    /**
     * AndroidX requires result launchers to be registered before the activity reaches STARTED,
     * which is why these are field initializers. A cancelled picker delivers a null URI, which
     * selectPhoto and selectVideo ignore.
     */
    ActivityResultLauncher<PickVisualMediaRequest> photoPickerLauncherImage = registerForActivityResult(
        new ActivityResultContracts.PickVisualMedia(),
        uri -> selectPhoto(uri, false)
    );
    ActivityResultLauncher<PickVisualMediaRequest> photoPickerLauncherVideo = registerForActivityResult(
        new ActivityResultContracts.PickVisualMedia(),
        uri -> selectVideo(uri, false)
    );
    /**
     * The camera writes into the MediaStore row that checkCameraPermission inserted, so the result
     * intent is ignored. The stored URI is passed on with isThumb true to mark the selection as a
     * fresh capture.
     */
    ActivityResultLauncher<Intent> takePictureLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        result -> {
            if (result.getResultCode() == Activity.RESULT_OK) {
                selectPhoto(mImageUri_api33_after, true);
            }
        }
    );
    ActivityResultLauncher<Intent> takeVideoLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        result -> {
            if (result.getResultCode() == Activity.RESULT_OK) {
                selectVideo(mVideoUri_api33_after, true);
            }
        }
    );

    /**
     * OK finishes this activity. Nothing is shown once the activity is closing (a list load that
     * fails after the user left).
     */
    private void showServerErrorDialog() {
        if (isFinishing() || isDestroyed()) return;
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.title_error);
        dialog.setMessage(R.string.msg_network_ng);
        dialog.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int whichButton) {
                        ContributionActivity.this.finish();
                    }
                });
        AlertDialog ad = dialog.create();
        ad.show();
    }

    /**
     * Fetches the prefecture list in the background, stores it in the application model, and only
     * then chains into loadCityData. The form is built only after both downloads succeed.
     */
    private void loadPrefData() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                HttpManager httpManager = new HttpManager();
                String response = null;
                try {
                    response = httpManager
                            .doGet("https://api.example/api/public_html/interface/get_pref_list.php");
                } catch (IOException e) {
                    Log.e(ContributionActivity.TAG, e.getMessage(), e);
                }
                return response;
            }
            @Override
            protected void onPostExecute(String responseText) {
                // A null response, for example one caused by a caught IOException, shows the error
                // dialog, and its OK button closes the screen.
                if (responseText == null) {
                    showServerErrorDialog();
                    return;
                }
                try {
                    JSONArray jsonArray = new JSONArray(responseText);
                    ArrayList<String[]> prefList = new ArrayList<>();
                    for (int i = 0, n = jsonArray.length(); i < n; i++) {
                        // Each array element is cast to JSONObject. Entries with an empty prefcode
                        // are skipped, so they never take a spinner position.
                        JSONObject jsonPref = (JSONObject) jsonArray.get(i);
                        String prefcode = JSONUtils.optString(jsonPref, "prefcode", "");
                        if (!prefcode.equals("")) {
                            String prefname = JSONUtils.optString(jsonPref, "prefname", "");
                            prefList.add(new String[]{prefcode, prefname});
                        }
                    }

                    // Saving the list in the application-wide model lets later instances of this
                    // screen skip the download; onCreate checks this cache first.
                    CustomApplication app = (CustomApplication) getApplicationContext();
                    AppModel model = app.getModel();
                    model.setPrefList(prefList);

                    // 市区町村リストの読み込み
                    loadCityData();

                } catch (JSONException e) {
                    showServerErrorDialog();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Second step of the load chain. It downloads every city, keeps only those in the PREF_CODE
     * prefecture, caches them, and then builds the form through inputAuto.
     */
    private void loadCityData() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                HttpManager httpManager = new HttpManager();
                String response = null;
                try {
                    response = httpManager
                        .doGet("https://api.example/api/public_html/interface/get_city_list.php");
                } catch (IOException e) {
                    Log.e(ContributionActivity.TAG, e.getMessage(), e);
                }
                return response;
            }
            @Override
            protected void onPostExecute(String responseText) {
                if (responseText == null) {
                    showServerErrorDialog();
                    return;
                }
                try {
                    JSONArray jsonArray = new JSONArray(responseText);
                    ArrayList<String[]> cityList = new ArrayList<>();
                    for (int i = 0, n = jsonArray.length(); i < n; i++) {
                        JSONObject jsonCity = (JSONObject) jsonArray.get(i);
                        String citycode = JSONUtils.optString(jsonCity, "citycode", "");
                        if (!citycode.equals("")) {
                            String cityname = JSONUtils.optString(jsonCity, "cityname", "");
                            // Only the first two characters of the code are compared. For example,
                            // "45201" gives "45", which is kept, while "13101" gives "13", which
                            // is skipped.
                            if (PREF_CODE.equals(citycode.substring(0, 2))) {
                                cityList.add(new String[]{citycode, cityname});
                            }
                        }
                    }

                    final CustomApplication app = (CustomApplication) getApplicationContext();
                    final AppModel model = app.getModel();
                    model.setCityList(cityList);

                    // 取得済みの都道府県リストで入力欄を初期化
                    mPrefList = ((CustomApplication) getApplicationContext()).getModel().getPrefList();
                    // The prefecture list stored by loadPrefData is read back from the model.
                    // Without it the spinners cannot be built, so an empty list ends in the error
                    // dialog.
                    if (mPrefList == null || mPrefList.size() == 0) {
                        showServerErrorDialog();
                        return;
                    }
                    // Reached only after both lists are stored, because initSpinner_area reads
                    // them from the model.
                    inputAuto();

                } catch (JSONException e) {
                    showServerErrorDialog();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Registers the GetContent launchers at construction, before the activity starts, as AndroidX
     * requires. pickFilenameFromGalleryMovie and pickFilenameFromGalleryPhoto use them from API 29
     * onward.
     */
    public ContributionActivity() {
        mGetPhotoContent = registerForActivityResult(
            new ActivityResultContracts.GetContent(),
            new ActivityResultCallback<Uri>() {
                @Override
                public void onActivityResult(Uri result) {
                    selectPhoto(result, false);
                }
            });
        mGetMovieContent = registerForActivityResult(
            new ActivityResultContracts.GetContent(),
            new ActivityResultCallback<Uri>() {
                @Override
                public void onActivityResult(Uri result) {
                    selectVideo(result, false);
                }
            });
    }
    ActivityResultLauncher<String> mGetPhotoContent;
    ActivityResultLauncher<String> mGetMovieContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contribution);

        mAnalytics = FirebaseAnalytics.getInstance(this);

        // Screen metrics are captured once here. Thumbnail sizing in selectPhoto, selectVideo and
        // onActivityResult depends on mWidth and mDensity.
        DisplayMetrics dm = DisplayUtils.getDisplayMetrics(this);
        // mXdpi and mYdpi hold the screen's dpi values. mWidth holds the pixel
        // width used for previews.
        mXdpi = (int) dm.xdpi;
        mYdpi = (int) dm.ydpi;
        mDensity = dm.density;
        mWidth = dm.widthPixels;

        Intent intent = this.getIntent();
        // Without an intent there is no program id, so the error dialog is shown, and its OK
        // button finishes the activity.
        if (intent != null) {
            mProgramId = intent.getStringExtra(INTENT_EXTRA_PROGRAM_ID);
            mProgramName = intent.getStringExtra(INTENT_EXTRA_PROGRAM_NAME);
            TextView programLabel = (TextView) findViewById(R.id.contribution_program_label);
            programLabel.setText(mProgramName);
        } else {
            showServerErrorDialog();
        }

        mScrollView = (ScrollView) this.findViewById(R.id.contribution_scrollview);
        mNameText = (AutoCompleteTextView) findViewById(R.id.contribution_name_edit);
        mMailText = (EditText) findViewById(R.id.contribution_mail_edit);
        mTelText = (EditText) findViewById(R.id.contribution_tel_edit);
        mZipText = (EditText) findViewById(R.id.contribution_zipcode_edit);
        mCityText2 = (EditText) findViewById(R.id.contribution_city_edit2);
        mTownText2 = (EditText) findViewById(R.id.contribution_town_edit2);
        mRoomText2 = (EditText) findViewById(R.id.contribution_room_edit2);
        mCityText = (EditText) findViewById(R.id.contribution_city_edit);
        mTownText = (EditText) findViewById(R.id.contribution_town_edit);
        mCommentText = (EditText) findViewById(R.id.contribution_comment_edit);

        mDatePicker = (DatePicker) this.findViewById(R.id.takeDatePicker);
        // The DatePicker's year field is looked up by the platform's own resource id "year" and
        // hidden, so the user picks only month and day. The year still comes from the picker when
        // shootdate is built.
        int yearId = Resources.getSystem().getIdentifier("year", "id", "android");
        mDatePicker.findViewById(yearId).setVisibility(View.GONE);
        mTimePicker = (TimePicker) this.findViewById(R.id.takeTimePicker);
        // A 24-hour view keeps getHour in the 0 to 23 range used by the "HH" parts of dateStr and
        // shootdate.
        mTimePicker.setIs24HourView(true);

        mConfirmCheckBox = (CheckBox)findViewById(R.id.contribution_confirm_chk);

        mInputLayout = findViewById(R.id.contribution_input_layout);
        mConfirmLayout = findViewById(R.id.contribution_confirm_layout);
        mResultLayout = findViewById(R.id.contribution_result_layout);

        // The select buttons go through checkStoragePermission and the take buttons through
        // checkCameraPermission. The request code passed in tells each path whether a movie or a
        // photo is wanted.
        ImageView movSelect = findViewById(R.id.contribution_btn_mov_select);
        movSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);
                checkStoragePermission(REQUEST_PERMISSION_SELECT_MOVIE);
            }
        });
        ImageView movTake = findViewById(R.id.contribution_btn_mov_take);
        movTake.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);
                checkCameraPermission(REQUEST_PERMISSION_TAKE_MOVIE);
            }
        });
        ImageView picSelect = findViewById(R.id.contribution_btn_pic_select);
        picSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);
                checkStoragePermission(REQUEST_PERMISSION_SELECT_PHOTO);
            }
        });
        ImageView picTake = findViewById(R.id.contribution_btn_pic_take);
        picTake.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);
                checkCameraPermission(REQUEST_PERMISSION_TAKE_PHOTO);
            }
        });

        // 入力リセット
        findViewById(R.id.contribution_reset_btn).setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);
                clearContributionData();
            }
        });

        // 投稿情報の確認へ
        findViewById(R.id.contribution_confirm_btn).setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);
                // Validation reads the current form values, collects every error at once, and
                // either shows them together or fills the confirmation screen.
                String name = mNameText.getText().toString();
                String mailStr = mMailText.getText().toString();
                String tel = mTelText.getText().toString();

                // These are the shooting-place spinners; the mSpinner_*2 pair is the postal
                // address. The city value comes from the spinner when it is visible, which happens
                // only for the PREF_POS prefecture, and from free text otherwise.
                KeyValuePair item = (KeyValuePair)mSpinner_pref.getSelectedItem();
                String prefcode = item.getKey();
                String prefname = item.getValue();

                item = (KeyValuePair)mSpinner_city.getSelectedItem();
                String citycode = item.getKey();
                String cityname = "";
                if (mSpinner_city.getVisibility() == View.VISIBLE) {
                    cityname = item.getValue();
                } else {
                    cityname = mCityText.getText().toString();
                }

                String town = mTownText.getText().toString();
                String dateStr = String.format("%1$02d", mDatePicker.getMonth() + 1) + "月"
                        + String.format("%1$02d", mDatePicker.getDayOfMonth()) + "日　"
                        + getHour() + "時" + getMinute() + "分";
                String comment = mCommentText.getText().toString();
                StringBuilder inputErrorMsg = new StringBuilder();
                // Messages are joined with CRLF, and a separator is added only once something is
                // already in the builder. A single dialog can therefore list, say, both the
                // missing name and the invalid phone number.
                if (mMovieFilePath == null || StringUtils.isEmptyTrm(mMovieFilePath)) {
                    inputErrorMsg.append("動画または写真を選択してください。");
                }
                if ( StringUtils.isEmptyTrm(mProgramId) ) {
                    if (0 < inputErrorMsg.length()) inputErrorMsg.append("\r\n");
                    inputErrorMsg.append("番組情報の取得に失敗しました。");
                }
                if (StringUtils.isEmptyTrm(name)) {
                    if (0 < inputErrorMsg.length()) inputErrorMsg.append("\r\n");
                    inputErrorMsg.append("お名前を入力してください。");
                }
                String[] errorMsg = new String[1];
                // The mail address is optional. It is checked only when filled in, and
                // AppModel.isValidMailAddress places its message in errorMsg[0].
                if (!StringUtils.isEmptyTrm(mailStr) && !AppModel.isValidMailAddress(mailStr, errorMsg)) {
                    if (0 < inputErrorMsg.length()) inputErrorMsg.append("\r\n");
                    inputErrorMsg.append(errorMsg[0]);
                }
                // The whole string must be digits and hyphens, so "090-1234-5678" passes while
                // "+81 90 1234 5678" fails on the plus sign and the spaces.
                if (StringUtils.isEmptyTrm(tel)) {
                    if (0 < inputErrorMsg.length()) inputErrorMsg.append("\r\n");
                    inputErrorMsg.append("電話番号を入力してください。");
                } else if (!tel.matches("[0-9-]+")) {
                    if (0 < inputErrorMsg.length()) inputErrorMsg.append("\r\n");
                    inputErrorMsg.append("電話番号は数字またはハイフンで入力してください。");
                }
                // "市町村" is the label of the placeholder at position 0 of the city spinners, so
                // getting it back means the user left the spinner unselected.
                if ("市町村".equals(cityname)) {
                    if (0 < inputErrorMsg.length()) inputErrorMsg.append("\r\n");
                    inputErrorMsg.append("市町村(撮影場所)を選択してください。");
                }
                // This catches an empty free-text city when the spinner is hidden. It also catches
                // a blank placeholder name.
                if (StringUtils.isEmptyTrm(cityname)) {
                    if (0 < inputErrorMsg.length()) inputErrorMsg.append("\r\n");
                    inputErrorMsg.append("市町村(撮影場所)を入力してください。");
                }
                if (!mConfirmCheckBox.isChecked()) {
                    if (0 < inputErrorMsg.length()) inputErrorMsg.append("\r\n");
                    inputErrorMsg.append("確認チェックボックスにチェックを入れてください。");
                }

                if (0 < inputErrorMsg.length()) {
                    showInputAlertDialog(inputErrorMsg.toString());
                } else {
                    // The confirmation screen reuses the thumbnail drawable that is already shown
                    // rather than decoding the media again.
                    mMovieImg_confirm.setImageDrawable(mMovieImg.getDrawable());
                    TextView tv_confirm = (TextView) findViewById(R.id.contribution_confirm_program);
                    tv_confirm.setText(mProgramName);
                    TextView tv_confirm_name = (TextView) findViewById(R.id.contribution_confirm_name);
                    tv_confirm_name.setText(name);
                    TextView tv_confirm_mail = (TextView) findViewById(R.id.contribution_confirm_mail);
                    tv_confirm_mail.setText(mailStr);
                    TextView tv_confirm_tel = (TextView) findViewById(R.id.contribution_confirm_tel);
                    tv_confirm_tel.setText(tel);
                    TextView tv_confirm_zipcode = (TextView) findViewById(R.id.contribution_confirm_zipcode);
                    tv_confirm_zipcode.setText(mZipText.getText().toString());
                    TextView tv_confirm_addr2 = (TextView) findViewById(R.id.contribution_confirm_addr2);
                    item = (KeyValuePair)mSpinner_pref2.getSelectedItem();
                    String prefname2 = item.getValue();
                    String cityname2;
                    if (mSpinner_city2.getVisibility() == View.VISIBLE) {
                        item = (KeyValuePair) mSpinner_city2.getSelectedItem();
                        cityname2 = item.getValue();
                        // On the address side an unselected city placeholder is shown as nothing
                        // instead of failing validation, because the address city is optional.
                        if ("市町村".equals(cityname2)) {
                            cityname2 = "";
                        }
                    } else {
                        cityname2 = mCityText2.getText().toString();
                    }
                    String townColumn = mTownText2.getText().toString();
                    String roomName = mRoomText2.getText().toString();
                    // The address is shown as a plain concatenation with no separators:
                    // prefecture, city, town and room.
                    tv_confirm_addr2.setText(prefname2 + cityname2 + townColumn + roomName);
                    TextView tv_confirm_place = (TextView) findViewById(R.id.contribution_confirm_place);
                    tv_confirm_place.setText(prefname + cityname + town);
                    TextView tv_confirm_datetime = (TextView) findViewById(R.id.contribution_confirm_datetime);
                    tv_confirm_datetime.setText(dateStr);
                    TextView tv_confirm_comment = (TextView) findViewById(R.id.contribution_confirm_comment);
                    tv_confirm_comment.setText(comment);
                    TextView tv_confirm_age = (TextView) findViewById(R.id.contribution_confirm_age);
                    item = (KeyValuePair)mSpinner_age.getSelectedItem();
                    tv_confirm_age.setText(item.getValue());
                    TextView tv_confirm_gender = (TextView) findViewById(R.id.contribution_confirm_gender);
                    item = (KeyValuePair)mSpinner_gender.getSelectedItem();
                    tv_confirm_gender.setText(item.getValue());

                    // The keyboard is hidden before switching layouts so that it does not cover
                    // the confirmation screen. getCurrentFocus can be null when no field holds
                    // focus.
                    if (getCurrentFocus() != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }

                    // ユーザが投稿内容確認ボタンを押下
                    Bundle bundle = new Bundle();
                    mAnalytics.logEvent("umk_movie_input_next", bundle);

                    // Scrolling to the top makes the confirmation screen start at its header
                    // rather than at the input screen's scroll position.
                    mInputLayout.setVisibility(View.GONE);
                    mConfirmLayout.setVisibility(View.VISIBLE);
                    mScrollView.scrollTo(0, 0);
                }
            }
        });

        // 投稿内容修正へ戻る
        findViewById(R.id.contribution_modify_btn).setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);
                // ユーザが投稿内容確認画面にて"修正へ戻る"をタップ
                Bundle bundle = new Bundle();
                mAnalytics.logEvent("umk_movie_confirm_edit", bundle);

                // Returns to input with all fields intact, because the layouts are only hidden and
                // never rebuilt.
                mConfirmLayout.setVisibility(View.GONE);
                mInputLayout.setVisibility(View.VISIBLE);
            }
        });

        // 確定する
        findViewById(R.id.contribution_fix_btn).setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);
                // ユーザが投稿内容確認画面にて"確定する"をタップ
                Bundle bundle = new Bundle();
                mAnalytics.logEvent("umk_movie_confirm_next", bundle);

                // The result layout serves as the progress screen while the upload runs. Every
                // later failure in this chain swaps the confirmation layout back in.
                mConfirmLayout.setVisibility(View.GONE);
                mResultLayout.setVisibility(View.VISIBLE);

                // 選択したファイルを一時保存し、EXIF情報を取得する
                if (!StringUtils.isEmptyTrm(mMovieFilePath) && !saveEXIFMovie(1)) {
                    // Reached when a file has been chosen but saveEXIFMovie reported a failed
                    // copy. The upload is abandoned before any data is sent.
                    mConfirmLayout.setVisibility(View.VISIBLE);
                    mResultLayout.setVisibility(View.GONE);
                    showSendErrorDialog();
                    return;
                }

                // 投稿データの作成
                JSONObject jsonRequest = new JSONObject();
                // The JSON is built after saveEXIFMovie so that the exif1_* values include the
                // metadata it just read from the file.
                try {
                    jsonRequest.put("pg_id", mProgramId);
                    jsonRequest.put("name", mNameText.getText().toString());
                    jsonRequest.put("mailaddress", mMailText.getText().toString());
                    jsonRequest.put("tel", mTelText.getText().toString());
                    jsonRequest.put("zip", mZipText.getText().toString());

                    // Address codes: prefcode2 is the spinner key. citycode2 is the city spinner
                    // key when that spinner is visible, and otherwise the free-text city name goes
                    // into the same field.
                    KeyValuePair item = (KeyValuePair) mSpinner_pref2.getSelectedItem();
                    jsonRequest.put("prefcode2", item.getKey());
                    if (mSpinner_city2.getVisibility() == View.VISIBLE) {
                        item = (KeyValuePair) mSpinner_city2.getSelectedItem();
                        jsonRequest.put("citycode2", item.getKey());
                    } else {
                        jsonRequest.put("citycode2", mCityText2.getText().toString());
                    }
                    // Town and room are sent concatenated as townname2, matching what the
                    // confirmation screen showed.
                    String townName = mTownText2.getText().toString() + mRoomText2.getText().toString();
                    jsonRequest.put("townname2", townName);

                    item = (KeyValuePair)mSpinner_pref.getSelectedItem();
                    jsonRequest.put("prefcode", item.getKey());
                    if (mSpinner_city.getVisibility() == View.VISIBLE) {
                        item = (KeyValuePair) mSpinner_city.getSelectedItem();
                        jsonRequest.put("citycode", item.getKey());
                    } else {
                        jsonRequest.put("citycode", mCityText.getText().toString());
                    }

                    jsonRequest.put("townname", mTownText.getText().toString());
                    // Produces "yyyy-MM-dd HH:mm:00" from the pickers, with the seconds always 00.
                    // The year is taken from the picker even though its field is hidden.
                    String shootdate = String.format("%1$02d",  mDatePicker.getYear())   + "-"
                            + String.format("%1$02d",  mDatePicker.getMonth() + 1) + "-"
                            + String.format("%1$02d",  mDatePicker.getDayOfMonth())+ " "
                            + getHour() + ":" + getMinute() + ":00";
                    jsonRequest.put("shootdate", shootdate);
                    jsonRequest.put("comment", mCommentText.getText().toString());

                    item = (KeyValuePair)mSpinner_age.getSelectedItem();
                    jsonRequest.put("age", item.getKey());
                    item = (KeyValuePair)mSpinner_gender.getSelectedItem();
                    jsonRequest.put("sex", item.getKey());
                    // nvl turns metadata that was never filled in into "" so every exif1_* key is
                    // always present in the request.
                    jsonRequest.put("exif1_date", nvl(movieFileTime, ""));
                    jsonRequest.put("exif1_latitude", nvl(movieFileLatitude, ""));
                    jsonRequest.put("exif1_longitude", nvl(movieFileLongitude, ""));
                    jsonRequest.put("exif1_altitude", nvl(movieFileAltitude, ""));
                    jsonRequest.put("exif1_model", nvl(movieFileModel, ""));

                    // Stored user identifiers travel with the contribution. Missing preferences
                    // are sent as empty strings.
                    SharedPreferences pref = SpAppPref.getPref(ContributionActivity.this);
                    jsonRequest.put("rnb_id", pref.getString("USER_ID", ""));
                    jsonRequest.put("rnb_key", pref.getString("USER_KEY", ""));

                    // 投稿データを送信
                    uploadContributionData(jsonRequest);
                } catch (JSONException e) {
                    // ここには来ない想定
                }
            }
        });

        // 投稿後、画面ボタン押下時に画面を閉じる
        findViewById(R.id.contribution_result_btn_exit).setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);
                // CLEAR_TOP together with SINGLE_TOP brings an existing MainActivity to the front
                // and removes the activities above it, this one included.
                Intent intent = new Intent(ContributionActivity.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });

        mMovieImg = (ImageView) findViewById(R.id.contribution_image);
        mThumbLayout = (LinearLayout) findViewById(R.id.contribution_thumb_layout);

        mMovieImg_confirm = (ImageView) findViewById(R.id.contribution_confirm_image);
        mThumbLayout_confirm = (LinearLayout) findViewById(R.id.contribution_confirm_thumb_layout);

        // 都道府県リストが取得済みなら入力欄を初期化、未取得なら読み込む
        CustomApplication app = (CustomApplication) getApplicationContext();
        AppModel model = app.getModel();
        // The prefecture list is shared through the application model. If it is already there the
        // download chain is skipped and the form is built at once.
        mPrefList = model.getPrefList();
        if (mPrefList == null || mPrefList.isEmpty()) {
            loadPrefData();
        } else {
            inputAuto();
        }
    }

    /**
     * Builds the spinners first, because the prefill steps below select positions in them. It then
     * fills fields from shared preferences, applying the same saved prefecture and city to both
     * the address and the shooting-place spinners.
     */
    void inputAuto() {
        initSpinner_gender();
        initSpinner_age();
        initSpinner_area();

        // The name field offers up to two saved names, and the dropdown opens as soon as the field
        // gains focus.
        String[] nameArray = getNameList();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.name_list, nameArray);
        mNameText.setAdapter(adapter);

        mNameText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mNameText.showDropDown();
                }
            }
        });

        SharedPreferences pref = SpAppPref.getPref(this);
        String mail = pref.getString("MAIL", "");
        if (!mail.isEmpty()) {
            mMailText.setText(mail);
        }
        String tel = pref.getString("TEL", "");
        if (!tel.isEmpty()) {
            mTelText.setText(tel);
        }

        String zip = pref.getString("ZIP_CODE", "");
        if (!zip.isEmpty()) {
            mZipText.setText(zip);
        }

        String prefCode = pref.getString("PREF_CODE", "");
        if (!prefCode.isEmpty()) {
            // The saved prefecture code is turned into a spinner position by subtracting one. For
            // example, "45" gives 44. This relies on the prefecture list being ordered by code
            // with no gaps.
            int index = NumberUtils.parseIntSafely(prefCode, 1) - 1;
            mSpinner_pref2.setSelection(index);
            mSpinner_pref.setSelection(index);
            // Only for the PREF_POS prefecture are the cities a spinner, so the saved CITY_CODE is
            // looked up by key in the address city adapter. The position found is applied to both
            // city spinners, whose adapters hold the same rows.
            if (index == SpAppPref.PREF_POS) {
                String cityCode = pref.getString("CITY_CODE", "");
                if (!cityCode.isEmpty()) {
                    PairAdapter cityAdapter = (PairAdapter) mSpinner_city2.getAdapter();
                    for (int i = 0, n = cityAdapter.getCount(); i < n; i++) {
                        if (cityCode.equals(cityAdapter.getItem(i).getKey())) {
                            mSpinner_city2.setSelection(i);
                            mSpinner_city.setSelection(i);
                            break;
                        }
                    }
                }
            } else {
                // For any other prefecture the saved city is free text and goes only into the
                // address city field.
                String city = pref.getString("CITY", "");
                if (!city.isEmpty()) {
                    mCityText2.setText(city);
                }
            }
        }

        String town = pref.getString("TOWN", "");
        if (!town.equals("")) {
            mTownText2.setText(town);
        }

        String room = pref.getString("ROOM", "");
        if (!room.equals("")) {
            mRoomText2.setText(room);
        }
    }

    /**
     * These values are used both as permission request codes and as activity request codes. The
     * REQUEST_PICK_FILENAME_* aliases share the same numbers, so onRequestPermissionsResult and
     * onActivityResult can both switch on them.
     */
    private static final int REQUEST_PERMISSION_TAKE_MOVIE = 0;
    private static final int REQUEST_PERMISSION_SELECT_MOVIE = 1;
    private static final int REQUEST_PERMISSION_TAKE_PHOTO = 2;
    private static final int REQUEST_PERMISSION_SELECT_PHOTO = 3;

    private static final int REQUEST_PICK_FILENAME_TAKE_MOVIE = REQUEST_PERMISSION_TAKE_MOVIE;
    private static final int REQUEST_PICK_FILENAME_SELECT_MOVIE = REQUEST_PERMISSION_SELECT_MOVIE;
    private static final int REQUEST_PICK_FILENAME_TAKE_PHOTO = REQUEST_PERMISSION_TAKE_PHOTO;
    private static final int REQUEST_PICK_FILENAME_SELECT_PHOTO = REQUEST_PERMISSION_SELECT_PHOTO;

    // 撮影呼び出し
    private void checkCameraPermission(int permission) {
        // From API 33 only CAMERA is checked, and the capture result goes into a MediaStore row
        // inserted beforehand and handed to the camera as EXTRA_OUTPUT. Below API 33 the camera
        // and both storage permissions must all be granted before the legacy
        // startActivityForResult path runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // カメラをＵＳＥしたいが、ＡＰＰがカメラの権限をもっているか？
            if (REQUEST_PERMISSION_TAKE_MOVIE == permission) {
                if (ContextCompat.checkSelfPermission(ContributionActivity.this, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED)
                {
                    // 権限取得を確認するリクエストを出す
                    ActivityCompat.requestPermissions(ContributionActivity.this,
                        new String[]{ Manifest.permission.CAMERA }, REQUEST_PERMISSION_TAKE_MOVIE);
                } else {
                    // The title is the current time in milliseconds plus an extension, for example
                    // "1700000000000.mp4". It names the row inserted into MediaStore.
                    String fileName = System.currentTimeMillis() + ".mp4";
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Video.Media.TITLE, fileName);
                    values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                    // The row has to exist before launch because the camera needs its URI as
                    // EXTRA_OUTPUT, and takeVideoLauncher later reads the same URI back from this
                    // field.
                    mVideoUri_api33_after = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

                    Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, mVideoUri_api33_after);
                    takeVideoLauncher.launch(intent);
                }
            } else if (REQUEST_PERMISSION_TAKE_PHOTO == permission) {
                if (ContextCompat.checkSelfPermission(ContributionActivity.this, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED)
                {
                    // 権限取得を確認するリクエストを出す
                    ActivityCompat.requestPermissions(ContributionActivity.this,
                        new String[]{ Manifest.permission.CAMERA }, REQUEST_PERMISSION_TAKE_PHOTO);
                } else {
                    String fileName = System.currentTimeMillis() + ".jpg";
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.TITLE, fileName);
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                    mImageUri_api33_after = getContentResolver()
                        .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                    Intent intent = new Intent();
                    intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri_api33_after);
                    takePictureLauncher.launch(intent);
                }
            }
        } else {
            // All three permissions are checked together. A single missing one sends the flow to
            // the request dialog below.
            if (ContextCompat.checkSelfPermission(ContributionActivity.this, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(ContributionActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(ContributionActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED)
            {
                if (REQUEST_PERMISSION_TAKE_MOVIE == permission) {
                    // No output URI is supplied for legacy video capture. onActivityResult takes
                    // the recorded video's URI from the result intent.
                    Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    startActivityForResult(intent, REQUEST_PICK_FILENAME_TAKE_MOVIE);
                } else if (REQUEST_PERMISSION_TAKE_PHOTO == permission) {
                    String fileName = System.currentTimeMillis() + ".jpg";
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.TITLE, fileName);
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                    // mImageUri is the file that onActivityResult later opens to tell whether the
                    // capture produced an image.
                    mImageUri = getContentResolver()
                        .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                    Intent intent = new Intent();
                    intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
                    startActivityForResult(intent, REQUEST_PICK_FILENAME_TAKE_PHOTO);
                }
            }
            // カメラ、ストレージへの書き込み、ストレージの読み込み、いずれかの権限が無い場合
            // パーミッションをユーザに聞くダイアログを表示
            else
            {
                // The same three permissions are requested. The request code routes the answer to
                // the matching case in onRequestPermissionsResult.
                if (REQUEST_PERMISSION_TAKE_MOVIE == permission) {
                    ActivityCompat.requestPermissions(
                        ContributionActivity.this,
                        new String[] {
                            Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE },
                        REQUEST_PICK_FILENAME_TAKE_MOVIE);
                } else if (REQUEST_PERMISSION_TAKE_PHOTO == permission) {
                    ActivityCompat.requestPermissions(
                        ContributionActivity.this,
                        new String[] {
                            Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE },
                        REQUEST_PICK_FILENAME_TAKE_PHOTO);
                }
            }

        }
    }


    // ストレージ許可と、ファイル選択ダイアログの起動結果
    private void checkStoragePermission(int permission) {
        // From API 33 no storage permission is requested; the system photo picker returns a
        // readable URI directly. Below API 33 READ_EXTERNAL_STORAGE is required before the gallery
        // is opened.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Photo Picker API をサポートするデバイスで続行
            if (ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(getApplicationContext()))
            {
                // フォトピッカーからメディアを1個選択
                if (REQUEST_PERMISSION_SELECT_MOVIE == permission) {
                    // The picker is limited to videos or to images according to the button, and
                    // its result arrives at selectVideo or selectPhoto with isThumb false.
                    photoPickerLauncherVideo.launch(new PickVisualMediaRequest.Builder()
                        .setMediaType(ActivityResultContracts.PickVisualMedia.VideoOnly.INSTANCE)
                        .build());
                } else if (REQUEST_PERMISSION_SELECT_PHOTO == permission) {
                    photoPickerLauncherImage.launch(new PickVisualMediaRequest.Builder()
                        .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                        .build());
                }
            } else {
                // On API 33 and above, a device without the photo picker offers no way to select
                // media here.
                Toast.makeText(this, "この端末によるファイル選択(Photo Picker)はご利用できません。", Toast.LENGTH_SHORT).show();
            }
        } else {
            // With the permission already granted the gallery opens directly; otherwise the
            // permission is requested, and the picker opens from onRequestPermissionsResult once
            // it is granted.
            if (ContextCompat.checkSelfPermission(ContributionActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED)
            {
                if (REQUEST_PERMISSION_SELECT_MOVIE == permission) {
                    pickFilenameFromGalleryMovie();
                } else if (REQUEST_PERMISSION_SELECT_PHOTO == permission) {
                    pickFilenameFromGalleryPhoto();
                }
            }
            else
            {
                if (REQUEST_PERMISSION_SELECT_MOVIE == permission) {
                    ActivityCompat.requestPermissions(ContributionActivity.this,
                        new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
                        REQUEST_PERMISSION_SELECT_MOVIE);
                } else if (REQUEST_PERMISSION_SELECT_PHOTO == permission) {
                    ActivityCompat.requestPermissions(ContributionActivity.this,
                        new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
                        REQUEST_PERMISSION_SELECT_PHOTO);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only grantResults[0] is checked up front. A denial, or an empty result from a cancelled
        // request, does nothing here.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // リクエストした権限がユーザに許可された場合
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // 許可を要求したパーミッションが何だったのか
            switch (requestCode) {
            // On API 33 and above, calling checkCameraPermission again finds CAMERA granted and
            // starts the capture.
            case REQUEST_PERMISSION_TAKE_MOVIE:
                // 撮影
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // From API 33 only CAMERA was asked for; now granted, the capture starts.
                    checkCameraPermission(requestCode);
                } else if (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    startActivityForResult(intent, REQUEST_PICK_FILENAME_TAKE_MOVIE);
                }
                break;
            // Storage was the only permission requested for selection, so element 0 being granted
            // is enough to open the gallery.
            case REQUEST_PERMISSION_SELECT_MOVIE:
                // 動画選択ダイアログ
                pickFilenameFromGalleryMovie();
                break;
            case REQUEST_PERMISSION_TAKE_PHOTO:
                // カメラ起動
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    checkCameraPermission(requestCode);
                } else if (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    String fileName = System.currentTimeMillis() + ".jpg";
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.TITLE, fileName);
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                    mImageUri = getContentResolver()
                            .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                    Intent intent = new Intent();
                    intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
                    startActivityForResult(intent, REQUEST_PICK_FILENAME_TAKE_PHOTO);
                }
                break;
            case REQUEST_PERMISSION_SELECT_PHOTO:
                // フォトギャラリー選択ダイアログ
                pickFilenameFromGalleryPhoto();
                break;
            // Reached after a capture asked for location. The client and callback that the capture
            // stored are used to start high-accuracy updates, which then fill the coordinate
            // fields.
            case PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION:
                if (ActivityCompat.checkSelfPermission(ContributionActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    LocationRequest locationRequest = LocationRequest.create();
                    locationRequest.setPriority( LocationRequest.PRIORITY_HIGH_ACCURACY );
                    fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
                }
                break;
            }

        }
    }

    /**
     * The dialog only informs the user; OK just closes it and leaves the input screen as it was.
     */
    private void showInputAlertDialog(String msg) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(msg);
        dialog.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int whichButton) {
                        // 何もしない。(入力画面に戻る)
                    }
                });
        dialog.create();
        dialog.show();
    }

    /**
     * Returns zero, one or two names from preferences in a fixed order: USER_NAME first, then
     * CONTRIBUTION_NAME. Empty entries are dropped so the autocomplete list never shows a blank
     * row.
     */
    private String[] getNameList() {

        SharedPreferences pref = SpAppPref.getPref(this);

        String userName = pref.getString("USER_NAME","");
        String contUserName = pref.getString("CONTRIBUTION_NAME","");

        if (!userName.equals("") && !contUserName.equals("")) {
            return new String[]{userName, contUserName};
        } else if (!userName.equals("")) {
            return new String[]{userName};
        } else if (!contUserName.equals("")) {
            return new String[]{contUserName};
        } else {
            return new String[]{};
        }
    }

    /**
     * This dialog is shared by every failure in the send chain. Callers restore the confirmation
     * layout before showing it so the user can try again.
     */
    private void showSendErrorDialog() {

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.title_error);
        dialog.setMessage("メッセージの送信に失敗しました。");
        dialog.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int whichButton) {
                        // 何もしない。(入力画面に戻る)
                    }
                });
        AlertDialog ad = dialog.create();
        ad.show();
    }

    /**
     * First step of sending. The form JSON is posted in the background, and a reply with
     * responseCode "0" and a non-empty recordId starts uploadMovie with that id.
     */
    private void uploadContributionData(JSONObject jsonData) {
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                HttpManager httpManager = new HttpManager();
                String response = null;
                try {
                    // The JSON text is passed as bytes together with "CT" and
                    // "contributionData.txt", going to doFileUpload rather than to a form post.
                    response = httpManager
                            .doFileUpload("https://api.example/api/public_html/interface/contribution/send_contribution.php", "CT",
                                    "contributionData.txt",
                                    params[0].getBytes());
                } catch (IOException e) {
                    Log.e(ContributionActivity.TAG, e.getMessage(), e);
                }
                return response;
            }

            @Override
            protected void onPostExecute(String responseText) {
                // A null response, an empty array, a non-zero responseCode, a missing recordId and
                // malformed JSON all lead to the same recovery: confirmation visible again and the
                // send error dialog shown.
                if (responseText == null) {
                    mConfirmLayout.setVisibility(View.VISIBLE);
                    mResultLayout.setVisibility(View.GONE);
                    showSendErrorDialog();
                    return;
                }
                try {
                    JSONArray jsonArray = new JSONArray(responseText);
                    if (jsonArray.length() == 0) {
                        mConfirmLayout.setVisibility(View.VISIBLE);
                        mResultLayout.setVisibility(View.GONE);
                        showSendErrorDialog();
                        return;
                    }
                    JSONObject jsonResult = (JSONObject) jsonArray.get(0);
                    String responseCode = JSONUtils.optString(jsonResult, "responseCode");

                    if (!responseCode.equals("0")) {
                        mConfirmLayout.setVisibility(View.VISIBLE);
                        mResultLayout.setVisibility(View.GONE);
                        showSendErrorDialog();
                        return;
                    }

                    String recordId = JSONUtils.optString(jsonResult, "recordId");
                    if (recordId.equals("")) {
                        mConfirmLayout.setVisibility(View.VISIBLE);
                        mResultLayout.setVisibility(View.GONE);
                        showSendErrorDialog();
                        return;
                    }

                    // The media upload needs the server's record id, which is why it cannot start
                    // until this reply has been parsed.
                    uploadMovie(recordId);

                } catch (JSONException e) {
                    Log.e(ContributionActivity.TAG, e.getMessage(), e);
                    mConfirmLayout.setVisibility(View.VISIBLE);
                    mResultLayout.setVisibility(View.GONE);
                    showSendErrorDialog();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, jsonData.toString());
    }

    /**
     * Copies the chosen media into the cache, then reads its metadata from that copy into the
     * movieFile* fields. The method returns false only when the argument is not 1, the source
     * cannot be opened, or the copy or a close fails; metadata problems are logged and do not
     * change the result.
     */
    private boolean saveEXIFMovie(int check) {
        if (check == 1) {   // ここしか通らない想定
            // 一時ファイルのパス
            StringBuilder fn = new StringBuilder();
            // The cache file is named after the extension alone. For example, "default.mp4" gives
            // <cacheDir>/mp4, so each call overwrites the previous copy.
            fn.append(getExtension(mMovieFileName));
            String tempPath = getCacheDir().getAbsolutePath() + "/" + fn;

            String orgPath = mMovieFilePath;
            boolean result = true;

            // ファイルのコピー
            InputStream input;
            ReadableByteChannel ch = null;
            FileOutputStream outStream = null;
            FileChannel out = null;
            // 選択ファイルのオープン
            try {
                // The stored path is a content URI string, so it is opened through the
                // ContentResolver rather than as a file.
                input = getContentResolver().openInputStream(Uri.parse(orgPath));
            } catch (FileNotFoundException e) {
                Log.d("FileNotFoundException", e.getMessage());
                return false;
            }

            try {
                //一時ファイルの作成とInChannelの作成
                ch = Channels.newChannel(input);
                outStream = new FileOutputStream(tempPath);
                out = outStream.getChannel();
                //これでデータのコピーをする
                ByteBuffer buf = ByteBuffer.allocate(4096);
                // Copy loop: read up to 4096 bytes, flip the buffer so the channel writes what was
                // read, then clear it for the next read. It stops when read returns -1 at the end
                // of the stream.
                while (ch.read(buf) != -1) {
                    buf.flip(); //読み込み、書き込みモード切り替え
                    out.write(buf);    //一時ファイルにデータ保存
                    buf.clear();
                }
            } catch (IOException e) {
                result = false;
            } finally {
                //資源の開放
                if (input != null) {
                    // Each resource is closed in its own try block so that one failed close
                    // neither skips the others nor escapes, though any failure still marks the
                    // copy as failed.
                    try {
                        input.close();
                    } catch (IOException e) {
                        Log.d("input.close-IOE", e.getMessage());
                        result = false;
                    }
                }
                if (ch != null) {
                    try {
                        ch.close();
                    } catch (IOException e) {
                        Log.d("ch.close-IOE", e.getMessage());
                        result = false;
                    }
                }
                if (outStream != null) {
                    try {
                        outStream.close();
                    } catch (IOException e) {
                        Log.d("outStream.close-IOE", e.getMessage());
                        result = false;
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        Log.d("out.close-IOE", e.getMessage());
                        result = false;
                    }
                }
            }

            // Metadata is read from the cached copy through a file URI, not from the original
            // content URI.
            File newpath = new File(tempPath);
            Uri uri = Uri.fromFile(newpath);

            // Videos are read with MediaMetadataRetriever and photos with ExifInterface. A value
            // is overwritten only when the file actually has it, so a capture's device time, model
            // and GPS fix remain otherwise.
            if (mIsMovie) {
                MediaMetadataRetriever media = new MediaMetadataRetriever();
                media.setDataSource(getApplicationContext(), uri);
                String movieLocation = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION);
                if (movieLocation != null && !movieLocation.equals("")) {
                    // METADATA_KEY_LOCATION is an ISO 6709 string such as "-33.4489-070.6693/".
                    // Splitting before each '+', '-' and '/' gives ["-33.4489", "-070.6693", "/"], so
                    // elements 0 and 1 are the latitude and longitude; a '-' sign is kept.
                    String[] movieLocationAll = movieLocation.split("(?=[+/\\-])");
                    movieFileLatitude = movieLocationAll[0].replace("+", "");
                    movieFileLongitude = movieLocationAll[1].replace("+", "");
                }

                // The container date is parsed as UTC, for instance "yyyyMMddTHHmmss.SSSZ", and
                // then formatted in the device's default zone as "yyyy-MM-dd HH:mm:ss". If parsing
                // fails the time already in place is kept.
                String movieTime = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
                if (movieTime != null && !movieTime.equals("")) {
                    SimpleDateFormat sdfOld = new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS'Z'", Locale.US);
                    SimpleDateFormat sdfNew = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                    sdfOld.setTimeZone(TimeZone.getTimeZone("UTC"));
                    try {
                        Date date = sdfOld.parse(movieTime);
                        if (date != null) {
                            movieFileTime = sdfNew.format(date);
                        } else {
                            movieFileTime = null;
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                // The retriever is released after both reads. On the API levels where release
                // declares IOException, that exception is logged and ignored.
                try {
                    media.release();
                } catch (IOException e) {
                    Log.e(ContributionActivity.TAG, e.getMessage());
                }
            } else {
                try {
                    InputStream is = getContentResolver().openInputStream(uri);
                    ExifInterface ei = null;
                    if (is != null) {
                        // The stream constructor of ExifInterface exists only from API 24. Older
                        // devices read the same cached file by its path, which is available
                        // because the URI is a file URI.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            ei = new ExifInterface(is);
                        } else {
                            ei = new ExifInterface(uri.getPath());
                        }

                        // Only attributes that are present replace the captured values. A photo
                        // without a model tag keeps Build.MODEL if it was a camera capture.
                        String model = ei.getAttribute(ExifInterface.TAG_MODEL);
                        if (model != null) movieFileModel = model;
                        String movieTime = ei.getAttribute(ExifInterface.TAG_DATETIME_DIGITIZED);
                        if (movieTime != null) {
                            // EXIF writes its date with colons, as in "yyyy:MM:dd HH:mm:ss". It is
                            // re-formatted to the dash form used by every other source of
                            // movieFileTime.
                            Date date = DateUtils.stringToDate(movieTime, "yyyy:MM:dd HH:mm:ss");
                            movieFileTime = DateUtils.dateToString(date, "yyyy-MM-dd HH:mm:ss");
                        }

                        String latitudeRef = ei.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
                        String longitudeRef = ei.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
                        String latitude = ei.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
                        String longitude = ei.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
                        String altitude = ei.getAttribute(ExifInterface.TAG_GPS_ALTITUDE);
                        // Each coordinate needs both its reference letter and its value, and each
                        // is converted into signed decimal degrees.
                        if (latitudeRef != null && latitude != null) {
                            movieFileLatitude = ExifLatitudeToDegrees(latitudeRef, latitude);
                        }
                        if (longitudeRef != null && longitude != null) {
                            movieFileLongitude = ExifLongitudeToDegrees(longitudeRef, longitude);
                        }
                        if (altitude != null) {
                            movieFileAltitude = ExifAltitudeToMeters(altitude);
                        }
                        is.close();
                    }
                } catch (IOException e) {
                    e.getStackTrace();
                    Log.e("ExifActivity", e.getMessage());
                }
            }
            return result;
        }

        return false;
    }

    /**
     * Turns an EXIF degrees/minutes/seconds triple of rationals into decimal degrees. For example,
     * "35/1,30/1,36/1" gives 35 + 30/60 + 36/3600 = 35.51. A blank input yields "".
     */
    private String ExifHourMinSecToDegrees(String valueString) {
        if (StringUtils.isEmptyTrm(valueString)) return "";
        String[] array = valueString.split(",", 0);
        String[] hourArray = array[0].split("/", 0);
        String[] minArray = array[1].split("/", 0);
        String[] secArray = array[2].split("/", 0);
        double degrees = (double) Integer.parseInt(hourArray[0]) / (double) Integer.parseInt(hourArray[1]);
        double minutes = (double) Integer.parseInt(minArray[0]) / (double) Integer.parseInt(minArray[1]);
        double value = degrees
                + (minutes / 60d)
                + ((double) Integer.parseInt(secArray[0]) / (double) Integer.parseInt(secArray[1]) / 3600d);
        return String.valueOf(value);
    }
    
    /**
     * Divides an EXIF rational into meters, so "1234/10" gives "123.4". A blank input yields "".
     */
    private String ExifAltitudeToMeters(String valueString) {
        if (StringUtils.isEmptyTrm(valueString)) return "";
        String[] altitudeArray = valueString.split("/", 0);
        return String.valueOf( Double.parseDouble(altitudeArray[0]) / Double.parseDouble(altitudeArray[1]) );
    }
    
    /**
     * Southern latitudes are negated. For "S" with "35/1,30/1,0/1" the result is "-35.5", and any
     * other reference returns the positive converted string.
     */
    private String ExifLatitudeToDegrees(String valueStringRef, String valueString) {
        if (StringUtils.isEmptyTrm(valueStringRef)) return "";
        if (StringUtils.isEmptyTrm(valueString)) return "";
        return String.valueOf((valueStringRef.equals("S")) ? -Double.parseDouble(ExifHourMinSecToDegrees(valueString)) : ExifHourMinSecToDegrees(valueString));
    }
    
    /**
     * Western longitudes are negated. For "W" with "139/1,45/1,0/1" the result is "-139.75".
     */
    private String ExifLongitudeToDegrees(String valueStringRef, String valueString) {
        if (StringUtils.isEmptyTrm(valueStringRef)) return "";
        if (StringUtils.isEmptyTrm(valueString)) return "";
        return String.valueOf((valueStringRef.equals("W")) ? -Double.parseDouble(ExifHourMinSecToDegrees(valueString)) : ExifHourMinSecToDegrees(valueString));
    }

    /**
     * Second step of sending. The media is copied to a cache file named after the record id and
     * uploaded in the background, and a responseCode of "0" shows completion.
     */
    private void uploadMovie(String id) {

        // The copy runs on the UI thread before the task starts, so mMovieFilePathTemp is already
        // set when doInBackground reads it as params[0].
        if (!saveTempMovie(id)) {
            mConfirmLayout.setVisibility(View.VISIBLE);
            mResultLayout.setVisibility(View.GONE);
            showSendErrorDialog();
            return;
        }

        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                HttpManager httpManager = new HttpManager();
                String response = null;
                try {
                    // The field name tells the server what kind of media is arriving, following
                    // mIsMovie from the last selection.
                    response = httpManager
                            .doFileUpload("https://api.example/api/public_html/interface/contribution/upload_contribution_mov.php",
                                    mIsMovie ? "movie" : "picture",
                                    params[0]);
                } catch (IOException e) {
                    Log.e(ContributionActivity.TAG, e.getMessage(), e);
                }
                return response;
            }

            @Override
            protected void onPostExecute(String responseText) {
                if (responseText == null) {
                    mConfirmLayout.setVisibility(View.VISIBLE);
                    mResultLayout.setVisibility(View.GONE);
                    showSendErrorDialog();
                    return;
                }
                try {
                    JSONArray jsonArray = new JSONArray(responseText);
                    if (jsonArray.length() == 0) {
                        mConfirmLayout.setVisibility(View.VISIBLE);
                        mResultLayout.setVisibility(View.GONE);
                        showSendErrorDialog();
                        return;
                    }

                    JSONObject jsonResult = (JSONObject) jsonArray.get(0);
                    String responseCode = JSONUtils.optString(jsonResult, "responseCode");

                    // Any responseCode other than "0" counts as failure. The code is logged and
                    // the user is sent back to confirmation.
                    if (!responseCode.equals("0")) {
                        Log.v("RESPONSE", JSONUtils.optString(jsonResult, "responseCode"));
                        mConfirmLayout.setVisibility(View.VISIBLE);
                        mResultLayout.setVisibility(View.GONE);
                        showSendErrorDialog();
                        return;
                    }

                    // 完了画面表示
                    setCompleted();

                } catch (JSONException e) {
                    Log.e(ContributionActivity.TAG, e.getMessage(), e);
                    mConfirmLayout.setVisibility(View.VISIBLE);
                    mResultLayout.setVisibility(View.GONE);
                    showSendErrorDialog();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mMovieFilePathTemp);
    }

    /**
     * Turns the result layout from its sending state into its completed state and reveals the exit
     * button. dispatchKeyEvent still blocks every key while this layout is visible, so exit is the
     * way out.
     */
    private void setCompleted() {

        Bundle bundle = new Bundle();
        mAnalytics.logEvent("umk_movie_end", bundle);

        TextView tv = (TextView) findViewById(R.id.contribution_result_top);
        tv.setText(R.string.contribution_end_top_2);
        ImageView iv = (ImageView) findViewById(R.id.contribution_result_state);
        iv.setImageResource(R.drawable.send_complete);
        TextView tv2 = (TextView) findViewById(R.id.contribution_result_note);
        tv2.setText(R.string.contribution_end_2);

        CompleteSendDialog.ContributionCompleteDialog(this).show();

        findViewById(R.id.contribution_result_btn_exit).setVisibility(View.VISIBLE);
    }

    /**
     * Copies the selected media to <cacheDir>/<id>.<ext> and records that path in
     * mMovieFilePathTemp. For example, record "123" with "default.mp4" gives ".../123.mp4". It
     * returns false when the source cannot be opened or the copy or a close fails.
     */
    private boolean saveTempMovie(String id) {
        InputStream input = null;
        FileOutputStream outStream = null;

        // 一時ファイルのパス
        String ext = getExtension(mMovieFileName);
        // The path is stored before the copy begins, so it is set even when the copy fails;
        // callers check the returned value.
        String fn = id + "." + ext;
        mMovieFilePathTemp = getCacheDir().getAbsolutePath() + "/" + fn;

        boolean result = true;

        // ファイルのコピー
        ReadableByteChannel ch = null;
        FileChannel out = null;
        // 選択ファイルのオープン
        try {
            input = getContentResolver().openInputStream(Uri.parse(mMovieFilePath));
        } catch (FileNotFoundException e) {
            return false;
        }

        try {
            //一時ファイルの作成とInChannelの作成
            ch = Channels.newChannel(input);
            outStream = new FileOutputStream(mMovieFilePathTemp);
            out = outStream.getChannel();
            //これでデータのコピーをする
            ByteBuffer buf = ByteBuffer.allocate(4096);
            while (ch.read(buf) != -1) {
                buf.flip();    //読み込み、書き込みモード切り替え
                out.write(buf);    //一時ファイルにデータ保存
                buf.clear();
            }
        } catch (IOException e) {
            result = false;
        } finally {
            //資源の開放
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    result = false;
                }
            }
            if (ch != null) {
                try {
                    ch.close();
                } catch (IOException e) {
                    result = false;
                }
            }
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    result = false;
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    result = false;
                }
            }
        }

        // true only when the open, every write and every close succeeded.
        return result;
    }

    /**
     * Handles a photo from the picker, from GetContent or from a camera capture when isThumb is
     * true. It records the URI and name, shows a down-sampled preview, resets the metadata and,
     * for captures, starts collecting time, model and location.
     */
    private void selectPhoto(Uri image, Boolean isThumb) {

        if (image == null) {
            return;
        }

        // Set first so that the upload field and the metadata path follow this selection even if
        // decoding fails later.
        mIsMovie = false;

        String imageColumns[] = {MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.MIME_TYPE};

        // The provider is queried for the display name and MIME type. The MIME type decides the
        // file name, and the file name gives the extension of the cached copies.
        Cursor cursor = getContentResolver().query(image, imageColumns, null, null, null);
        cursor.moveToFirst();
        int column_index_data = cursor.getColumnIndex(imageColumns[0]);
        String mimeType = cursor.getString(cursor.getColumnIndex(imageColumns[1]));

        // 選択ファイルのUriを保持
        mMovieFilePath = image.toString();
        // For example, a known type such as "image/jpeg" becomes "default." plus its mapped
        // extension. An unknown type keeps the provider's display name, whose text after the last
        // dot becomes the extension.
        if (MyMimeTypeUtils.IMAGE_MAP.containsKey(mimeType)) { // MIMEタイプが既知の場合は既定のファイル名を付ける
            mMovieFileName = "default." + MyMimeTypeUtils.IMAGE_MAP.get(mimeType);
        } else {
            mMovieFileName = cursor.getString(column_index_data);
        }
        cursor.close();

        try {
            Bitmap bitmap;
            InputStream in = getContentResolver().openInputStream(image);
            BitmapFactory.Options option = new BitmapFactory.Options();
            // A first pass decodes only the dimensions, so the sample size can be chosen without
            // loading the full bitmap into memory.
            option.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, option);

            // Each side is compared with the thumbnail box. Down-sampling happens only when both
            // sides exceed twice the box, taking the smaller ratio so the preview stays at least
            // box-sized.
            float ratioWidth = (float) option.outWidth / (mWidth - 60);
            float ratioHeight = (float) option.outHeight / (mWidth - 60);
            if (2 < ratioWidth && 2 < ratioHeight) {
                BitmapFactory.Options options2 = new BitmapFactory.Options();
                float scaleFactor = (ratioWidth > ratioHeight) ? ratioHeight : ratioWidth;
                int scale = (int) Math.floor(scaleFactor);
                // Picks the largest power of two not above the floored ratio. With a 1020 px box,
                // an 8000x6000 image gives ratios 7.8 and 5.9, so scale is 5 and inSampleSize ends
                // at 4. A 4000x3000 image gives scale 2 and inSampleSize 2.
                int n = 2;
                while (n <= scale) {
                    options2.inSampleSize = n;
                    n *= 2;
                }

                // The bounds pass used up the stream, so the image is reopened for the real
                // decode.
                in.close();
                InputStream imageStream = getContentResolver().openInputStream(image);
                bitmap = BitmapFactory.decodeStream(imageStream, null, options2);
                imageStream.close();
            } else {
                in.close();
                InputStream imageStream = getContentResolver().openInputStream(image);
                bitmap = BitmapFactory.decodeStream(imageStream);
                imageStream.close();
            }
            mMovieImg.setImageBitmap(bitmap);
            TextView tv_confirm = (TextView)findViewById(R.id.contribution_confirm_txt);
            tv_confirm.setText("投稿写真");
            mThumbLayout.setVisibility(View.VISIBLE);

            // Metadata from any earlier selection is cleared so it cannot be sent with this file.
            movieFileTime = null;
            movieFileModel = null;
            movieFileLatitude = null;
            movieFileLongitude = null;
            movieFileAltitude = null;
            // An earlier capture's location updates end here, so they cannot stamp this file.
            stopLocationUpdates();

            // Only camera captures get a timestamp and model here. The time is when the capture
            // returned, not when it was taken.
            if (isThumb) {
                movieFileTime = DateUtils.dateToString(new Date(), "yyyy-MM-dd HH:mm:ss");
                movieFileModel = Build.MODEL;

                // A fresh client and callback are stored in fields so that stopLocationUpdates and
                // the permission-result path can reach them.
                fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

                locationCallback = new LocationCallback() {
                    @Override
                    public void onLocationResult(LocationResult locationResult) {
                        Location location = locationResult.getLastLocation();
                        if (location != null) {
                            movieFileLatitude = String.valueOf(location.getLatitude());
                            movieFileLongitude = String.valueOf(location.getLongitude());
                            movieFileAltitude = String.valueOf(location.getAltitude());
                        }
                    }
                };

                // Without fine location permission, the request is made and the method returns.
                // onRequestPermissionsResult starts the updates after a grant, and until then the
                // coordinates stay null.
                if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
                    return;
                }
                LocationRequest locationRequest = LocationRequest.create();
                locationRequest.setPriority( LocationRequest.PRIORITY_HIGH_ACCURACY );
                // 位置情報の更新を要求
                fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
            }
        } catch (FileNotFoundException e) {
            Log.e(ContributionActivity.TAG, e.getMessage());
        } catch (IOException e) {
            Log.e(ContributionActivity.TAG, e.getMessage());
        }
    }

    /**
     * Video counterpart of selectPhoto. It records the URI and name, builds a thumbnail from the
     * frame near one second, resets the metadata and, for captures, starts collecting time, model
     * and location.
     */
    private void selectVideo(Uri video, Boolean isThumb) {

        if (video == null) {
            return;
        }

        mIsMovie = true;

        ContentResolver contentResolver = getContentResolver();
        String[] imageColumns = {
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.MIME_TYPE,
        };
        // The display name, the _ID and the MIME type are read from the same row. A zero id keeps
        // the URI as it was given.
        Cursor cursor = contentResolver.query(video, imageColumns, null, null, null);
        cursor.moveToFirst();
        int column_index_id = cursor.getColumnIndex(MediaStore.Video.Media._ID);
        int column_index_data = cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME);
        long videoId = cursor.getLong(column_index_id);
        int column_index_mime = cursor.getColumnIndex(MediaStore.Video.Media.MIME_TYPE);

        // 選択ファイルのUriを保持
        // From API 33 the app holds no media read permission: only the picker's own URI opens.
        if (videoId != 0 && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            mMovieFilePath = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoId).toString();
        } else {
            mMovieFilePath = video.toString();
        }

        // Same naming rule as for photos, but using the video MIME map.
        String mimeType = cursor.getString(column_index_mime);
        if (MyMimeTypeUtils.VIDEO_MAP.containsKey(mimeType)) { // MIMEタイプが既知の場合は既定のファイル名を付ける
            mMovieFileName = "default." + MyMimeTypeUtils.VIDEO_MAP.get(mimeType);
        } else {
            mMovieFileName = cursor.getString(column_index_data);
        }
        cursor.close();

        // 1秒目のフレームからサムネイルを作成
        int targetWidth = mWidth - 60;
        int targetHeight = mWidth - 60;
        // The frame is scaled to fit the square box while keeping its aspect ratio. If retrieval
        // fails with IllegalArgumentException, the thumbnail stays null and the preview is
        // cleared.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap resizedThumbBitmap = null;
        try {
            retriever.setDataSource(getApplicationContext(), Uri.parse(mMovieFilePath));
            // The time is in microseconds, so 1000 * 1000 means one second. CLOSEST_SYNC returns
            // the nearest key frame to that time.
            Bitmap thumb = retriever.getFrameAtTime(1000 * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            resizedThumbBitmap = thumb;
            int w = thumb.getWidth();
            int h = thumb.getHeight();
            float r = ((float) w) / ((float) h);
            // The long side fills the box. With a 1020 px box, a 1920x1080 frame has r of about
            // 1.78 and becomes 1020x574, while a 1080x1920 frame has r = 0.5625 and becomes
            // 574x1020.
            if (w > h) {
                targetHeight = Math.round((float) targetWidth / r);
            } else {
                targetWidth = Math.round((float) targetHeight * r);
            }
            Matrix matrix = new Matrix();
            matrix.postScale((float) targetWidth / (float) w, (float) targetHeight / (float) h);
            resizedThumbBitmap = Bitmap.createBitmap(thumb, 0, 0, w, h, matrix, true);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } finally {
            try {
                // The retriever is released in finally so it is freed whether or not the frame was
                // read.
                retriever.release();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
        }

        mMovieImg.setImageBitmap(resizedThumbBitmap);

        TextView tv_confirm = (TextView)findViewById(R.id.contribution_confirm_txt);
        tv_confirm.setText("投稿動画");
        mThumbLayout.setVisibility(View.VISIBLE);

        movieFileTime = null;
        movieFileModel = null;
        movieFileLatitude = null;
        movieFileLongitude = null;
        movieFileAltitude = null;
        // An earlier capture's location updates end here, so they cannot stamp this file.
        stopLocationUpdates();

        // Camera captures are stamped exactly as in selectPhoto. If location permission is
        // missing, the updates start later from onRequestPermissionsResult.
        if (isThumb) {
            movieFileTime = DateUtils.dateToString(new Date(), "yyyy-MM-dd HH:mm:ss");
            movieFileModel = Build.MODEL;

            fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

            locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    Location location = locationResult.getLastLocation();
                    if (location != null) {
                        movieFileLatitude = String.valueOf(location.getLatitude());
                        movieFileLongitude = String.valueOf(location.getLongitude());
                        movieFileAltitude = String.valueOf(location.getAltitude());
                    }
                }
            };

            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
                return;
            }
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority( LocationRequest.PRIORITY_HIGH_ACCURACY );
            // 位置情報の更新を要求
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
        }

    }

    // ギャラリー選択ダイアログ表示(動画)
    private void pickFilenameFromGalleryMovie() {
        // From API 29 the GetContent launchers registered in the constructor are used, and results
        // arrive at selectVideo. Older devices use ACTION_PICK, and the result comes back to
        // onActivityResult under the select-movie request code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mGetMovieContent.launch("video/*");
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("video/*");
            startActivityForResult(intent, REQUEST_PICK_FILENAME_SELECT_MOVIE);
        }
    }

    // ギャラリー選択ダイアログ表示(写真)
    private void pickFilenameFromGalleryPhoto() {
        // Same split as pickFilenameFromGalleryMovie, with the image type and the select-photo
        // request code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mGetPhotoContent.launch("image/*");
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_PICK_FILENAME_SELECT_PHOTO);
        }
    }

    // リクエストとレスポンスの確認と、きちんと進めるか判断して写真に渡す
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the legacy startActivityForResult paths used below API 33 for camera captures
        // and below API 29 for gallery picks. It resolves the URI and file path, builds a
        // thumbnail, resets the metadata and stamps camera captures.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_PICK_FILENAME_SELECT_MOVIE
                || requestCode == REQUEST_PICK_FILENAME_TAKE_MOVIE
                || requestCode == REQUEST_PICK_FILENAME_SELECT_PHOTO
                || requestCode == REQUEST_PICK_FILENAME_TAKE_PHOTO)
        {
            // A cancelled picker or capture leaves the earlier selection untouched.
            if (resultCode != RESULT_OK ) {
                // キャンセルされた場合は何もしない
            } else {
                Bitmap bitmap = null;
                try {
                    // After a legacy photo capture, mImageUri points to the inserted row, so
                    // decoding it shows whether the camera wrote an image. In other cases the call
                    // may throw or return nothing, and the bitmap stays null.
                    bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), mImageUri);
                } catch (Exception e) {
                    // 撮影miss
                }
                // Nothing is changed when there is neither a result intent nor a decodable
                // captured image.
                if (data == null && (bitmap == null || bitmap.getByteCount() == 0)) {
                    // データが空の場合は何もしない
                } else {
                    // The DATA column holds a file path. It becomes mMovieFileName, and below API
                    // 29 it is also the path used to build the video thumbnail.
                    String filePathColumn[] = {MediaStore.Images.Media.DATA};
                    Cursor cursor = null;

                    if (data != null || bitmap.getByteCount() == 0) {
                        // 選択
                        Uri uri = data.getData();
                        // A URI from the result intent replaces mImageUri. Without one, the
                        // inserted capture row is used, so mImageUri always names the selected
                        // media afterwards.
                        if (uri == null) {
                            uri = mImageUri;
                        } else {
                            mImageUri = uri;
                        }
                        cursor = getContentResolver().query(uri, filePathColumn, null, null, null);

                    } else {
                        cursor = getContentResolver().query(mImageUri, filePathColumn, null, null, null);
                    }
                    cursor.moveToFirst();
                    int column_index_data = cursor.getColumnIndex(filePathColumn[0]);
                    // The stored path is the content URI string; the file path goes into the name
                    // field only.
                    mMovieFilePath = mImageUri.toString();
                    mMovieFileName = cursor.getString(column_index_data);
                    cursor.close();

                    Bitmap thumbnail = null;

                    if (requestCode == REQUEST_PICK_FILENAME_SELECT_MOVIE
                            || requestCode == REQUEST_PICK_FILENAME_TAKE_MOVIE)
                    {
                        // From API 29 the resolver builds a thumbnail from the content URI. Older
                        // devices build it from the file path with MINI_KIND.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            try {
                                int targetSize = mWidth - 60;
                                thumbnail = getApplicationContext().getContentResolver()
                                    .loadThumbnail(Uri.parse(mMovieFilePath), new Size(targetSize, targetSize), null);
                            } catch (IOException ex) {
                                Log.e(ContributionActivity.TAG, ex.getMessage(), ex);
                                thumbnail = null;
                            }
                        } else {
                            thumbnail = ThumbnailUtils.createVideoThumbnail(mMovieFileName, MediaStore.Video.Thumbnails.MINI_KIND);
                        }
                        mIsMovie = true;
                    } else {
                        try {
                            InputStream in = getContentResolver().openInputStream(Uri.parse(mMovieFilePath));
                            BitmapFactory.Options opts = new BitmapFactory.Options();
                            opts.inJustDecodeBounds = true;
                            BitmapFactory.decodeStream(in, null, opts);

                            // The ratio is height over width. For example, a 4000x3000 image gives
                            // 0.75.
                            float aspectRatio = (float) opts.outHeight / opts.outWidth;
                            // Width is capped at 240 units or the screen width minus a 20-unit
                            // margin, whichever is smaller. At density 3 on a 1080 px screen that
                            // is min(720, 1020) = 720, and the 0.75 ratio then gives a height of
                            // 540.
                            int targetWidth = Math.min((int)Math.ceil(240 * mDensity), mWidth - (int)Math.ceil(20 * mDensity));
                            int targetHeight = (int) Math.ceil(targetWidth * aspectRatio);

                            opts.inJustDecodeBounds = false;
                            if (opts.outWidth > targetWidth) {
                                // Integer division picks the sample size. Example: a 4000 px wide
                                // image with a 720 px target gives 5. The decoded bitmap is then
                                // scaled exactly to targetWidth x targetHeight.
                                opts.inSampleSize = (int) Math.floor(opts.outWidth / targetWidth);

                                in.close();
                                in = getContentResolver().openInputStream(Uri.parse(mMovieFilePath));
                                Bitmap photoOrg = BitmapFactory.decodeStream(in, null, opts);
                                in.close();
                                // A null decode means the data could not be read as an image. A
                                // warning is shown, and the method returns before the preview or
                                // metadata is touched.
                                if (photoOrg == null) {
                                    showImageAlertDialog();
                                    return;
                                }
                                thumbnail = Bitmap.createScaledBitmap(photoOrg, targetWidth, targetHeight, false);
                            } else {
                                in.close();
                                in = getContentResolver().openInputStream(Uri.parse(mMovieFilePath));
                                thumbnail = BitmapFactory.decodeStream(in);
                                in.close();
                                if (thumbnail == null) {
                                    showImageAlertDialog();
                                    return;
                                }
                            }

                        } catch (FileNotFoundException e) {
                            Log.e(ContributionActivity.TAG, e.getMessage());
                        } catch (IOException e) {
                            Log.e(ContributionActivity.TAG, e.getMessage());
                        }
                        // Set after the photo branch even when decoding threw, since the selection
                        // is still a photo.
                        mIsMovie = false;
                    }

                    mMovieImg.setImageBitmap(thumbnail);
                    int movieOrPicture = (mIsMovie) ?
                            R.string.contribution_media_movie : R.string.contribution_media_photo;
                    TextView tv_confirm = (TextView) findViewById(R.id.contribution_confirm_txt);
                    tv_confirm.setText(movieOrPicture);
                    mThumbLayout.setVisibility(View.VISIBLE);

                    // Same reset and capture stamping as in selectPhoto and selectVideo, applied
                    // only to the two take request codes.
                    movieFileTime = null;
                    movieFileModel = null;
                    movieFileLatitude = null;
                    movieFileLongitude = null;
                    movieFileAltitude = null;
                    // An earlier capture's location updates end here, so they cannot stamp this file.
                    stopLocationUpdates();

                    if (requestCode == REQUEST_PICK_FILENAME_TAKE_MOVIE || requestCode == REQUEST_PICK_FILENAME_TAKE_PHOTO) {
                        movieFileTime = DateUtils.dateToString(new Date(), "yyyy-MM-dd HH:mm:ss");
                        movieFileModel = Build.MODEL;

                        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

                        locationCallback = new LocationCallback() {
                            @Override
                            public void onLocationResult(LocationResult locationResult) {
                                Location location = locationResult.getLastLocation();
                                if (location != null) {
                                    movieFileLatitude = String.valueOf(location.getLatitude());
                                    movieFileLongitude = String.valueOf(location.getLongitude());
                                    movieFileAltitude = String.valueOf(location.getAltitude());
                                }
                            }
                        };

                        // Same permission handling as the picker paths. After a grant,
                        // onRequestPermissionsResult starts the updates with the client and
                        // callback stored just above.
                        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(this,
                                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
                            return;
                        }
                        LocationRequest locationRequest = LocationRequest.create();
                        locationRequest.setPriority( LocationRequest.PRIORITY_HIGH_ACCURACY );
                        // 位置情報の更新を要求
                        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
                    }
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
        // The callback is never cleared, so a later call removes the same callback again. The
        // client is always non-null here because every path assigns it before the callback.
        if (locationCallback != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }
    }

    /**
     * Builds the gender spinner with a blank entry at position 0 so that "not answered" is
     * possible. It then restores GENDER_KEY, shifting the key by one past the blank entry.
     */
    private void initSpinner_gender() {
        PairAdapter adapter = new PairAdapter(this, android.R.layout.simple_spinner_item);
        // 先頭は未選択用の空のダミー
        adapter.add(new KeyValuePair("",""));
        for (int i = 0; i < GENDER_LIST.length; i++) {
            adapter.add(new KeyValuePair(GENDER_LIST_KEY[i],GENDER_LIST[i]));
        }

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner_gender = (Spinner) this.findViewById(R.id.contribution_gender_sp);
        mSpinner_gender.setAdapter(adapter);
        mSpinner_gender.setSelection(0);
        mSpinner_gender.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // アイテムが選択された時
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            // 何も選択されなかった時
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        SharedPreferences pref = SpAppPref.getPref(this);
        String genderKey = pref.getString("GENDER_KEY","");
        // The saved value is a key, not a position. For example, "1" selects position 2, which is
        // "女性", because position 0 is the blank entry.
        if (!StringUtils.isEmptyTrm(genderKey)) {
            // 保存されているのはkey
            mSpinner_gender.setSelection(Integer.parseInt(genderKey)+1); // 選択肢の０番目はダミー
        }

    }

    /**
     * Builds the age spinner: a blank entry at 0, then ages 0 to 125 labelled with "歳". The key
     * sent as age is the bare number, or "" when nothing is chosen.
     */
    private void initSpinner_age() {
        PairAdapter adapter = new PairAdapter(this, android.R.layout.simple_spinner_item);
        adapter.add(new KeyValuePair("",""));
        for (int i = 0; i < MAX_AGE_SPINNER; i++) {
            String age = String.valueOf(i);
            adapter.add(new KeyValuePair(age,age+"歳"));
        }
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner_age = (Spinner) this.findViewById(R.id.contribution_age_sp);
        mSpinner_age.setAdapter(adapter);
        mSpinner_age.setSelection(0);
        mSpinner_age.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // アイテムが選択された時
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            // 何も選択されなかった時
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Returns replaceString only when itemValue is null. An empty string is passed through as it
     * is.
     */
    public static String nvl(String itemValue, String replaceString ) {
        return (itemValue == null) ? replaceString : itemValue;
    }

    /**
     * Builds the prefecture and city spinners for both the address and the shooting place from the
     * cached lists. Choosing the PREF_POS prefecture swaps the free-text city field for a city
     * spinner, and the shooting place starts on that prefecture.
     */
    private void initSpinner_area() {

        PairAdapter adapter_pref = new PairAdapter(this, android.R.layout.simple_spinner_item);
        PairAdapter adapter2_pref = new PairAdapter(this, android.R.layout.simple_spinner_item);

        // Rows are added in list order, so position i holds mPrefList row i, which inputAuto
        // relies on.
        for (int i = 0; i < mPrefList.size(); i++) {
            String[] pref = mPrefList.get(i);
            adapter_pref.add(new KeyValuePair(pref[0],pref[1]));
            adapter2_pref.add(new KeyValuePair(pref[0],pref[1]));
        }


        adapter_pref.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adapter2_pref.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mSpinner_pref2 = (Spinner) this.findViewById(R.id.contribution_pref_sp2);
        mSpinner_pref2.setAdapter(adapter2_pref);
        mSpinner_pref2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // アイテムが選択された時
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Showing the spinner empties the free-text city. Hiding it resets the spinner to
                // the placeholder, so only one city source carries a value at a time.
                if (position == SpAppPref.PREF_POS) { // 都道府県コード45の場合は市町村を選択
                    mCityText2.setVisibility(View.GONE);
                    mCityText2.setText("");
                    mSpinner_city2.setVisibility(View.VISIBLE);
                } else {
                    mSpinner_city2.setVisibility(View.GONE);
                    mSpinner_city2.setSelection(0);
                    mCityText2.setVisibility(View.VISIBLE);
                }
            }

            // 何も選択されなかった時
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // mSpinner_pref shares adapter2_pref with mSpinner_pref2, so both show the same rows and
        // positions.
        mSpinner_pref = (Spinner) this.findViewById(R.id.contribution_pref_sp);
        mSpinner_pref.setAdapter(adapter2_pref);
        mSpinner_pref.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // アイテムが選択された時
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == SpAppPref.PREF_POS) { // 都道府県コード45の場合は市町村を選択
                    mCityText.setVisibility(View.GONE);
                    mCityText.setText("");
                    mSpinner_city.setVisibility(View.VISIBLE);
                } else {
                    mSpinner_city.setVisibility(View.GONE);
                    mSpinner_city.setSelection(0);
                    mCityText.setVisibility(View.VISIBLE);
                }

            }

            // 何も選択されなかった時
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        mSpinner_city2 = (Spinner) this.findViewById(R.id.contribution_city_sp2);

        PairAdapter adapter_city = new PairAdapter(this, android.R.layout.simple_spinner_item);
        mSpinner_city = (Spinner) this.findViewById(R.id.contribution_city_sp);
        PairAdapter adapter2_city = new PairAdapter(this, android.R.layout.simple_spinner_item);

        // The placeholder comes first with an empty key. The confirm handler recognises its "市町村"
        // label as an unchosen city.
        adapter_city.add(new KeyValuePair("","市町村"));
        adapter2_city.add(new KeyValuePair("","市町村"));

        // 取得済みの市町村リストを設定
        CustomApplication app = (CustomApplication) getApplicationContext();
        AppModel model = app.getModel();
        mCityList = model.getCityList();
        // A missing city list leaves only the placeholder, and validation then blocks confirmation
        // while the spinner is shown.
        if (mCityList != null) {
            for (int i = 0; i < mCityList.size(); i++) {
                String[] city = mCityList.get(i);
                adapter_city.add(new KeyValuePair(city[0],city[1]));
                adapter2_city.add(new KeyValuePair(city[0],city[1]));
            }
        }

        adapter_city.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adapter2_city.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Each city spinner gets its own adapter filled with the same rows, so a position means
        // the same city in both.
        mSpinner_city2.setAdapter(adapter_city);
        mSpinner_city2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // アイテムが選択された時
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            // 何も選択されなかった時
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        mSpinner_city.setAdapter(adapter2_city);
        mSpinner_city.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // アイテムが選択された時
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            // 何も選択されなかった時
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Selecting PREF_POS here triggers the listener that shows the city spinner for the
        // shooting place. inputAuto may then override it with the saved prefecture.
        mSpinner_pref.setSelection(SpAppPref.PREF_POS);

    }

    /**
     * Returns the input screen to its initial state: empty text fields, blank age and gender, both
     * prefectures on PREF_POS with the city placeholder, no media, the box unchecked, and the date
     * and time set to now.
     */
    private void clearContributionData() {

        mNameText.setText("");
        mMailText.setText("");
        mTelText.setText("");
        mCityText.setText("");
        mTownText.setText("");
        mZipText.setText("");
        mCityText2.setText("");
        mTownText2.setText("");
        mRoomText2.setText("");
        mCommentText.setText("");
        mSpinner_age.setSelection(0);
        mSpinner_gender.setSelection(0);
        mSpinner_pref2.setSelection(SpAppPref.PREF_POS);
        mSpinner_city2.setSelection(0);
        mSpinner_pref.setSelection(SpAppPref.PREF_POS);
        mSpinner_city.setSelection(0);
        mMovieImg.setImageBitmap(null);
        mThumbLayout.setVisibility(View.GONE);
        // An empty path makes the confirm handler report that no media has been chosen.
        mMovieFilePath = "";
        mMovieFileName = "";
        mConfirmCheckBox.setChecked(false);

        // 撮影日時を現在日時に戻す
        Calendar cal = Calendar.getInstance();
        // Calendar months start at zero, which matches DatePicker.updateDate, so the month needs
        // no adjustment.
        int year= cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day	= cal.get(Calendar.DAY_OF_MONTH);
        mDatePicker.updateDate(year, month, day);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int min = cal.get(Calendar.MINUTE);
        this.setHour(hour);
        this.setMinute(min);
    }

    /**
     * Returns the text after the last dot. For example, "default.mp4" gives "mp4" and "a.tar.gz"
     * gives "gz", while a name without a dot comes back whole.
     */
    public String getExtension(String fileName) {
        String[] splitStr = fileName.split("\\.");
        return splitStr[splitStr.length-1];
    }

    private void showImageAlertDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.title_warning);
        dialog.setMessage("画像の読み込みに失敗しました。");

        dialog.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int whichButton) {
                        // 何もしない確認ダイアログ
                    }
                });
        AlertDialog ad = dialog.create();
        ad.show();
    }


    /**
     * Asks before leaving the input screen. On OK it logs which stage was visible and finishes the
     * activity; Cancel leaves everything as it was.
     */
    private void showBackAlertDialog() {

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.contribution_quit_title);
        dialog.setMessage(R.string.contribution_quit_message);

        dialog.setPositiveButton(R.string.ok,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlg, int whichButton) {

                    if (mInputLayout.getVisibility() == View.VISIBLE) {
                        Bundle bundle = new Bundle();
                        mAnalytics.logEvent("umk_movie_input_prev", bundle);
                    }
                    if (mConfirmLayout.getVisibility() == View.VISIBLE) {
                        Bundle bundle = new Bundle();
                        mAnalytics.logEvent("umk_movie_confirm_prev", bundle);
                    }

                    // 戻る
                    ContributionActivity.this.finish();
                }
            });

        dialog.setNegativeButton(R.string.cancel,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlg, int whichButton) {
                    // 何もしない(自動的にダイアログも閉じる)
                }
            });
        AlertDialog ad = dialog.create();
        ad.show();
    }

    /**
     * キー入力の処理
     * すべてのキー入力をこのメソッドで受けて処理する
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event){
        // Only key presses (ACTION_DOWN) are intercepted; everything else goes to the superclass.
        // The menu key is always swallowed, and every key is swallowed while the result layout is
        // visible.
        boolean ret = true;
        switch (event.getAction()){
            case KeyEvent.ACTION_DOWN: // キーが押された場合の処理
                if(event.getKeyCode() == KeyEvent.KEYCODE_MENU){
                    // メニューキーは無効にする
                    return ret;
                }else if(mResultLayout.getVisibility() == View.VISIBLE){
                    // "送信完了"画面の時は、すべてのキーを無効にする
                    return ret;
                }else if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
                    // Back goes from confirmation straight to input without a dialog. From the
                    // input screen it asks through showBackAlertDialog before leaving.
                    if(mConfirmLayout.getVisibility() == View.VISIBLE) {
                        mConfirmLayout.setVisibility(View.GONE);
                        mInputLayout.setVisibility(View.VISIBLE);
                    } else {
                        showBackAlertDialog();
                    }
                    return ret;
                }
            // Any other key press falls through to the superclass.
            break;
        }
        // ここまで来たら、通常処理（スーパークラスのdispatchKeyEventを呼んで、その返値を返す）
        return super.dispatchKeyEvent(event);
    }


    /**
     * Zero-padded to two digits, so 9 becomes "09". The same value feeds both dateStr and
     * shootdate.
     */
    private String getHour() {
        return String.format("%1$02d", mTimePicker.getHour());
    }

    private void setHour(int hour) {
        mTimePicker.setHour(hour);
    }

    /**
     * Zero-padded like getHour, so 7 becomes "07".
     */
    private String getMinute() {
        return String.format("%1$02d", mTimePicker.getMinute());
    }

    private void setMinute(int min) {
        mTimePicker.setMinute(min);
    }
}
