/*
 * Shows a splash screen while it gathers what the next screen needs, then hands off to that
 * screen. onCreate works out an in-app target from the launch intent, starts the step service and
 * fetches version info. A passing version check leads to the live-status fetch, then user
 * registration or update, then four parallel loads: push token, pref list, city list and home tab
 * data. Each load sets its own completion flag and calls startMainActivityIfPrepared, which
 * launches only when all four flags are set and the activity is not paused, padding the splash to
 * about one second. Failures of the version, registration, pref, city or tab fetches show a dialog
 * whose button opens MainActivity instead.
 */
package jp.co.lorretix.umkapp;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;

import jp.co.lorretix.umkapp.service.StepSensorService;

import mylib.AppVersion;
import mylib.EmergencyEventSwitch;
import mylib.HttpManager;
import mylib.JSONUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends BaseActivity {

    /**
     * Launch time in milliseconds, set in onCreate; startMainActivityIfPrepared measures elapsed
     * time from here to pad the splash to about one second.
     */
    private long mStartTime;
    /**
     * True between onPause and onResume. While it is set, readiness checks and the delayed launch
     * do nothing, and onResume runs the check again.
     */
    private boolean mIsPausing = false;
    /**
     * Completion flags for the four parallel loads; the next activity opens only when all four are
     * true. The token flag is set even when fetching or sending the token fails, so it never
     * blocks the launch, while the other three stay false on error.
     */
    private boolean mHasCompleted_pref = false;
    private boolean mHasCompleted_city = false;
    private boolean mHasCompleted_token = false;
    private boolean mHasCompleted_tabmenu = false;
    /**
     * Handler and runnable of a pending delayed launch, kept so a later readiness check or
     * onDestroy can cancel it.
     */
    private Handler mHandler;
    private Runnable mRunnable;
    /**
     * Set once a next activity has been started, so a later call to startMainActivity only
     * finishes this activity.
     */
    private Boolean mIsStarted = false;
    /**
     * Live status taken from the server's is_live field, forwarded as the "isYouTubeLive" extra to
     * whichever activity is opened next.
     */
    private Boolean isYouTubeLive = false;
    public static final String INTENT_EXTRA_KEY_TARGET = "target";
    /**
     * In-app target for MainActivity. When it stays null, the launch goes through
     * switchEmergencyEvent instead of straight to MainActivity.
     */
    private String mTarget = null;
    /**
     * Set when the launch was recognised as a link, so the "target" extra is not read afterwards.
     */
    private boolean isDeepLinks = false;

    static final String TAG = "SplashActivity";
    static final boolean DEBUG = false;

    static final String INTENT_EXTRA_KEY_COUPON_NO = "coupon_no";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // 広告初期化
        new Thread(() -> MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        })).start();

        mStartTime = System.currentTimeMillis();

        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        if (pendingDynamicLinkData != null) {
                            isDeepLinks = true;
                            Uri deepLink = pendingDynamicLinkData.getLink();
                            if (deepLink != null) {
                                String deepLinkString = deepLink.toString();
                                String prefix = "https://pay-link.example/";
                                if (deepLinkString.startsWith(prefix)) {
                                    String paypay_id = deepLinkString.substring(prefix.length());
                                    if (!"".equals(paypay_id)) {
                                        mTarget = "in-app://paypay_result/" + paypay_id;
                                    }
                                }
                            }
                        }
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {

                    }
                });

        if (!isDeepLinks) {
            // PayPayからの復帰時のURLスキームのチェック
            Intent intent = getIntent();
            Uri seamless_redirect_uri = intent.getData();
            if (seamless_redirect_uri != null) {
                String host = seamless_redirect_uri.getHost();
                if ("umk_pay".equals(host)) {
                    isDeepLinks = true;
                    String paypay_id = seamless_redirect_uri.getQueryParameter("id");
                    if (!"".equals(paypay_id) && paypay_id != null) {
                        mTarget = "in-app://paypay_result/" + paypay_id;
                    }
                }
            }

            if (!isDeepLinks) {
                String action = intent.getAction();
                scheme_checker:
                if (Intent.ACTION_VIEW.equals(action)) {
                    if (seamless_redirect_uri == null) {
                        // Leaves the labelled block, so a VIEW intent without data falls through
                        // to the "target" extra check.
                        break scheme_checker;
                    }
                    isDeepLinks = true;
                    String type = seamless_redirect_uri.getQueryParameter("type");
                    if ("stamp".equals(type)) {
                        String master_id = seamless_redirect_uri.getQueryParameter("master_id");
                        String spot_id = seamless_redirect_uri.getQueryParameter("spot_id");
                        if (master_id != null && !"".equals(master_id) && spot_id != null && !"".equals(spot_id)) {
                            mTarget = "in-app://stamp_from_qr/" + master_id + "_" + spot_id;
                        }
                    } else if ("prize".equals(type)) {
                        String prizeId = seamless_redirect_uri.getQueryParameter("id");
                        if (prizeId != null && !"".equals(prizeId)) {
                            mTarget = "in-app://prize/" + prizeId;
                        }
                    }
                }
            }
        }

        // Only a launch that was not recognised as a link takes its target from the "target"
        // extra, which may itself be null.
        if (!isDeepLinks) {
            Intent intent = getIntent();
            if (intent != null) {
                mTarget = intent.getStringExtra(INTENT_EXTRA_KEY_TARGET);
            }
        }

        CustomApplication customApplication = (CustomApplication) getApplicationContext();
        customApplication.setLaunchedApp(true);

        // Started before any network work, so the step service does not depend on the server
        // checks succeeding.
        startStepService();

        try {
            // Updates the security provider through Google Play services. Both failure types are
            // swallowed, so the splash flow continues with the existing provider.
            ProviderInstaller.installIfNeeded(this);
        } catch (GooglePlayServicesRepairableException ex) {
        } catch (GooglePlayServicesNotAvailableException ex) {
        }

        // バージョンチェック
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                HttpManager httpManager = new HttpManager();
                String url = "https://api.example/api/public_html/version_info_android.json";
                String result = null;
                try {
                    // Returns the raw body, or null when the GET throws an IOException;
                    // onPostExecute treats null as a network failure.
                    result = httpManager.doGet(url);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                if (result == null) {
                    // サーバー定義情報の取得に失敗しました。ネットワークチェックを促すメッセージをだして再起動を促す。
                    showServerErrorDialog();
                    return;
                }

                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // A missing required_version reads as -1 and counts as a bad response. For
                    // example, installed version code 10 with required 12 shows the update notice
                    // and stops the chain, while required 10 or less goes on to checkYouTube.
                    int requiredVersion = jsonObject.optInt("required_version", -1);
                    if (requiredVersion < 0) {
                        showServerErrorDialog();
                        return;
                    }

                    if (AppVersion.getVersionCode(getApplication()) < requiredVersion) {
                        // A missing update_url becomes empty, so the dialog button just finishes
                        // without opening a page. Null title, message or button text get defaults
                        // in showUpdateAnnounce.
                        String url = JSONUtils.optString(jsonObject, "update_url", "");
                        String title = JSONUtils.optString(jsonObject, "title", null);
                        String message = JSONUtils.optString(jsonObject, "message", null);
                        String buttonText = JSONUtils.optString(jsonObject, "btn_text", null);
                        showUpdateAnnounce(url, title, message, buttonText);
                    } else {
                        checkYouTube();
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                    showServerErrorDialog();
                }

            }
        };

        // The thread pool executor lets this task run alongside other AsyncTasks instead of
        // queuing behind them on the serial default.
        Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
        task.executeOnExecutor(executor);

    }

    /**
     * The dialog's button opens the update URL, if any, and then finishes this activity, so the
     * launch chain never continues past an outdated version. Nothing is shown if the activity is
     * already finishing.
     */
    private void showUpdateAnnounce(final String url, String title, String message,
                                    String buttonText) {
        if (isFinishing()) {
            return;
        }
        if (null == title) {
            title = "アップデートのお知らせ";
        }

        if (null == message) {
            message = "最新バージョンのアプリが公開されています。アプリをアップデートしてください。";
        }
        if (null == buttonText) {
            buttonText = "OK";
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {

                if (!url.equals("")) {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivitySafely(intent);
                }
                finish();
            }
        });
        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Starts the intent and swallows ActivityNotFoundException when nothing can handle it. The
     * return value is false in every case.
     */
    boolean startActivitySafely(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
        return false;
    }

    /**
     * The dialog is non-cancelable. Its button opens MainActivity as a new task and finishes this
     * one, abandoning the rest of the splash chain; the flags are not checked on this path.
     */
    private void showServerErrorDialog() {
        if (isFinishing()) {
            return;
        }
        // Logs one frame of the current stack, with its class, method and line, to show which step
        // reported the error.
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        StackTraceElement caller = stack[3];

        Log.d(TAG, "caller class:" + caller.getClassName() + " metho:" + caller.getMethodName() + " line:" + caller.getLineNumber());

        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setCancelable(false);
        ad.setTitle(R.string.title_error);
        ad.setMessage(R.string.msg_network_ng);
        ad.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        });
        ad.create().show();
    }

    /**
     * Fetches the live status. Unlike the version check, any failure here is ignored and
     * registerUser still runs, with isYouTubeLive left false.
     */
    private void checkYouTube() {
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                HttpManager httpManager = new HttpManager();
                String url = "https://api.example/api/public_html/interface/youtube/get_youtube_list2.php";
                String result = null;
                try {
                    result = httpManager.doGet(url);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                if (result == null) {
                    registerUser();
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // Only is_live equal to 1 sets the flag; a missing field reads as 0.
                    int isLive = jsonObject.optInt("is_live", 0);
                    if (isLive == 1) {
                        isYouTubeLive = true;
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                registerUser();
            }
        };

        Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
        task.executeOnExecutor(executor);
    }

    /**
     * Picks one of three paths by stored state. With no USER_ID it registers a new user; with a
     * stored ID whose saved app or OS version differs from the running one it reports the new
     * versions; otherwise it sends nothing. Each successful path ends by starting the four
     * parallel loads, and a failed server call shows the error dialog instead.
     */
    private void registerUser() {
        final SharedPreferences pref = SpAppPref.getPref(this);
        final String userId = pref.getString("USER_ID", "");
        if (userId.equals("")) {
            Log.d(TAG, "New User");

            // A random UUID becomes the user ID, but it is stored only after the server accepts it
            // and returns a key. A failed registration therefore leaves USER_ID empty, and the
            // next launch tries again with a fresh UUID.
            final String newUserId = UUID.randomUUID().toString();

            // Android固有の情報を送信します。
            final int appVersion = AppVersion.getVersionCode(getApplication());
            final String osVersion = Build.VERSION.RELEASE;

            AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

                @Override
                protected String doInBackground(Void... params) {
                    HttpManager httpManager = new HttpManager();
                    String url = "https://api.example/api/public_html/interface/user/reg_user.php";

                    HashMap<String, String> paramMap = new HashMap<String, String>();
                    paramMap.put("id", newUserId);
                    paramMap.put("type", "2");
                    paramMap.put("app_version", String.valueOf(appVersion));
                    paramMap.put("os_version", osVersion);
                    String result = null;
                    try {
                        result = httpManager.doPost(url, paramMap, "UTF-8");
                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }

                    return result;
                }

                @Override
                protected void onPostExecute(String result) {
                    if (result == null) {
                        // サーバー定義情報の取得に失敗しました。ネットワークチェックを促すメッセージをだして再起動を促す。
                        showServerErrorDialog();
                        return;
                    }

                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // A missing result reads as -1. Any negative code, or an empty key, aborts
                        // with the error dialog and stores nothing.
                        int resultCode = jsonObject.optInt("result", -1);
                        if (resultCode < 0) {
                            showServerErrorDialog();
                            return;
                        }

                        String userKey = JSONUtils.optString(jsonObject, "key", "");
                        if (DEBUG) Log.d(TAG, "User key:" + userKey);
                        if (userKey.equals("")) {
                            showServerErrorDialog();
                            return;
                        }

                        Editor editor = SpAppPref.getPref(SplashActivity.this).edit();
                        editor.putString("USER_ID", newUserId);
                        editor.putString("USER_KEY", userKey);

                        editor.putInt("APP_VERSION", appVersion);
                        editor.putString("OS_VERSION", osVersion);
                        // commit writes synchronously, so the ID and key are already in
                        // preferences when sendTokenData reads them later in this chain.
                        editor.commit();
                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage(), e);
                        showServerErrorDialog();
                        return;
                    }

                    // The four loads start together and may finish in any order; each one calls
                    // startMainActivityIfPrepared when it is done.
                    requestFCMToken();
                    loadPrefData();
                    loadCityData();
                    loadTabMenuData();
                }
            };

            Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
            task.executeOnExecutor(executor);
        } else {
            // Device information update when app or OS version has changed.
            final int appVer = pref.getInt("APP_VERSION", -1);
            final int verAppCurrent = AppVersion.getVersionCode(getApplication());
            final String osVer = pref.getString("OS_VERSION", "-1.-1.-1");
            final String verOsCurrent = Build.VERSION.RELEASE;

            // The report is sent when no app version was ever stored (-1), the app version rose,
            // no OS version was stored (the "-1.-1.-1" default), or the OS release string changed.
            // For example, stored 20 and running 21 sends an update, but stored 21 and running 20
            // does not, since only an increase of the app version counts.
            if (appVer == -1 || verAppCurrent > appVer || "-1.-1.-1".equals(osVer) || !osVer.equals(
                    verOsCurrent)) {
                final String userKey = pref.getString("USER_KEY", "");

                AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

                    @Override
                    protected String doInBackground(Void... params) {
                        HttpManager httpManager = new HttpManager();
                        String url = "https://api.example/api/public_html/interface/user/upd_user.php";

                        HashMap<String, String> paramMap = new HashMap<String, String>();
                        paramMap.put("id", userId);
                        paramMap.put("key", userKey);
                        paramMap.put("app_version", String.valueOf(verAppCurrent));
                        paramMap.put("os_version", verOsCurrent);
                        String result = null;
                        try {
                            result = httpManager.doPost(url, paramMap, "UTF-8");
                        } catch (IOException e) {
                            Log.e(TAG, e.getMessage(), e);
                        }

                        return result;
                    }

                    @Override
                    protected void onPostExecute(String result) {
                        if (result == null) {
                            // サーバー定義情報の取得に失敗しました。ネットワークチェックを促すメッセージをだして再起動を促す。
                            showServerErrorDialog();
                            return;
                        }

                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            int resultCode = jsonObject.optInt("result", -1);
                            if (resultCode < 0) {
                                showServerErrorDialog();
                                return;
                            }

                            // The new versions are saved only after a non-negative result, so a
                            // failed report is sent again on the next launch.
                            Editor editor = SpAppPref.getPref(SplashActivity.this).edit();
                            editor.putInt("APP_VERSION", verAppCurrent);
                            editor.putString("OS_VERSION", verOsCurrent);
                            editor.commit();
                        } catch (JSONException e) {
                            Log.e(TAG, e.getMessage(), e);
                            showServerErrorDialog();
                            return;
                        }
                        requestFCMToken();
                        loadPrefData();
                        loadCityData();
                        loadTabMenuData();
                    }
                };

                Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
                task.executeOnExecutor(executor);
            } else {
                // Versions are unchanged, so no server call is made and the loads start at once.
                requestFCMToken();
                loadPrefData();
                loadCityData();
                loadTabMenuData();
            }
        }
    }

    /**
     * A token already saved in PUSH_TOKEN completes the token step at once and is not sent again.
     * Otherwise a new instance ID token is requested; a failed request also completes the step, so
     * missing push support never holds up the splash.
     */
    private void requestFCMToken() {
        final SharedPreferences sp = SpAppPref.getPref(this);
        String token = sp.getString("PUSH_TOKEN", "");
        if (!"".equals(token)) {
            mHasCompleted_token = true;
            startMainActivityIfPrepared();
        } else {
            FirebaseInstanceId.getInstance()
                    .getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                @Override
                public void onComplete(@NonNull Task<InstanceIdResult> task) {
                    if (!task.isSuccessful()) {
                        mHasCompleted_token = true;
                        startMainActivityIfPrepared();
                        return;
                    }

                    String newToken = task.getResult().getToken();

                    // The token is saved before it is sent, so a later launch skips the fetch even
                    // if this send fails.
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("PUSH_TOKEN", newToken);
                    editor.commit();

                    sendTokenData(newToken);
                }
            });
        }
    }

    /**
     * Builds the JSON payload from the token and the saved push settings. Status defaults to "1",
     * the receive window is fixed at "00:00" to "24:00", and a default city code applies. The
     * payload is then posted with the stored user ID and key.
     */
    private void sendTokenData(String token) {
        SharedPreferences pref = SpAppPref.getPref(getApplicationContext());

        JSONObject jsonObject = new JSONObject();
        String status = pref.getString("PUSH_STATUS", "1");
        String city = pref.getString("PUSH_CITY_CODE", "4520100");
        try {
            jsonObject.put("token", token);
            jsonObject.put("status", status);
            jsonObject.put("rcvstart", "00:00");
            jsonObject.put("rcvend", "24:00");
            jsonObject.put("citycode", city);
        } catch (JSONException ex) {
            ex.printStackTrace();
            mHasCompleted_token = true;
            startMainActivityIfPrepared();
            return;
        }
        String userId = pref.getString("USER_ID", "");
        String userKey = pref.getString("USER_KEY", "");

        AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("user_id", userId);
                map.put("user_key", userKey);
                // The JSON string arrives as the task's first parameter and is sent in the "data"
                // field.
                map.put("data", params[0]);

                HttpManager httpManager = new HttpManager();
                String result = null;
                String url = "https://api.example/api/public_html/interface/user/reg_android_token.php";
                try {
                    result = httpManager.doPost(url, map, "UTF-8");
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }

                return result;
            }

            @Override
            protected void onPostExecute(String resultJson) {
                // The token step is marked done whether or not the post succeeded. Only a non-null
                // response records the send time through FcmTokenChecker.
                mHasCompleted_token = true;
                startMainActivityIfPrepared();

                if (resultJson == null) {
                    return;
                }

                FcmTokenChecker.updateTokenLastSendDateNow(getApplicationContext());
            }
        };

        Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
        task.executeOnExecutor(executor, jsonObject.toString());
    }

    /**
     * Fetches home tab data and stores the gourmet entry's title, url and in_app flag (default 1),
     * plus the fetch time in milliseconds. The editor is taken from the application instance
     * before the task starts and is committed in onPostExecute.
     */
    private void loadTabMenuData() {
        final Editor editor = SpAppPref.getPref(CustomApplication.getInstance()).edit();

        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                HttpManager httpManager = new HttpManager();
                String result = null;
                String url = "https://api.example/api/public_html/interface/home_slide/get_slide.php";
                try {
                    result = httpManager.doGet(url);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                if (result == null) {
                    showServerErrorDialog();
                    return;
                }

                try {
                    JSONObject jsonObject = new JSONObject(result);
                    JSONObject gourmet = jsonObject.optJSONObject("gourmet");
                    // A missing gourmet object still saves the fetch time. A gourmet object
                    // without title or url makes getString throw, which shows the error dialog and
                    // leaves the tab flag unset.
                    if (gourmet != null) {
                        editor.putString("GourmetTitle", gourmet.getString("title"));
                        editor.putString("GourmetUrl", gourmet.getString("url"));
                        editor.putInt("GourmetInApp", gourmet.optInt("in_app", 1));
                    }
                    Date date = new Date();
                    editor.putLong("GetHomeTabDate", date.getTime());
                    editor.commit();
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                    showServerErrorDialog();
                    return;
                }

                mHasCompleted_tabmenu = true;
                startMainActivityIfPrepared();
            }
        };

        Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
        task.executeOnExecutor(executor);

    }

    /**
     * Downloads the pref list as a JSON array and stores code and name pairs in the application
     * model. A failed download or parse shows the error dialog and leaves mHasCompleted_pref
     * false, so the launch never happens on this run.
     */
    private void loadPrefData() {
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                HttpManager httpManager = new HttpManager();
                String url = "https://api.example/api/public_html/interface/get_pref_list.php";
                String result = null;
                try {
                    result = httpManager.doGet(url);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                if (result == null) {
                    // サーバと通信が出来ない場合は、通信エラー。
                    // リカバリには、再起動。
                    // ようは、この辺はエラーがでるとアプリが使い物にならない。
                    showServerErrorDialog();
                    return;
                }

                try {
                    JSONArray jsonArray = new JSONArray(result);
                    ArrayList<String[]> prefDataList = new ArrayList<String[]>();
                    int length = jsonArray.length();
                    for (int i = 0; i < length; i++) {
                        JSONObject jsonElement = (JSONObject) jsonArray.get(i);
                        String prefcode = JSONUtils.optString(jsonElement, "prefcode", "");
                        // Elements with an empty prefcode are skipped, while an empty prefname is
                        // kept as an empty string.
                        if (prefcode.equals("")) {
                            continue;
                        }
                        String prefname = JSONUtils.optString(jsonElement, "prefname", "");
                        String[] data = {prefcode, prefname};
                        prefDataList.add(data);
                    }
                    CustomApplication application = (CustomApplication) getApplicationContext();
                    application.getModel().setPrefList(prefDataList);
                } catch (JSONException e) {
                    // JSONパース時にJSONにエラーがある場合は、
                    // リカバリには、再起動。
                    // この辺はエラーがでるとアプリが使い物にならない。
                    showServerErrorDialog();
                    return;
                }

                mHasCompleted_pref = true;
                startMainActivityIfPrepared();
            }

        };

        Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
        task.executeOnExecutor(executor);
    }

    /**
     * Works like loadPrefData, but for the city list and the mHasCompleted_city flag.
     */
    private void loadCityData() {
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                HttpManager httpManager = new HttpManager();
                String url = "https://api.example/api/public_html/interface/get_city_list.php";
                String result = null;
                try {
                    result = httpManager.doGet(url);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                if (result == null) {
                    // サーバと通信が出来ない場合は、行政区一覧更新ルートにはいったのに、通信エラーが発生。
                    // リカバリには、再起動。
                    // ようは、この辺はエラーがでるとアプリが使い物にならない。
                    showServerErrorDialog();
                    return;
                }

                try {
                    JSONArray jsonArray = new JSONArray(result);
                    ArrayList<String[]> cityDataList = new ArrayList<String[]>();
                    int length = jsonArray.length();
                    for (int i = 0; i < length; i++) {
                        JSONObject jsonElement = (JSONObject) jsonArray.get(i);
                        String citycode = JSONUtils.optString(jsonElement, "citycode", "");
                        if (citycode.equals("")) {
                            continue;
                        }
                        String cityname = JSONUtils.optString(jsonElement, "cityname", "");
                        // Only codes whose first two characters are "45" are kept. For example,
                        // "4520100" is kept and "4420100" is dropped.
                        if ("45".equals(citycode.substring(0, 2))) {
                            String[] data = {citycode, cityname};
                            cityDataList.add(data);
                        }
                    }
                    CustomApplication application = (CustomApplication) getApplicationContext();
                    application.getModel().setCityList(cityDataList);
                } catch (JSONException e) {
                    // JSONパース時にJSONにエラーがある場合は、
                    // リカバリには、再起動。
                    // この辺はエラーがでるとアプリが使い物にならない。
                    showServerErrorDialog();
                    return;
                }

                mHasCompleted_city = true;
                startMainActivityIfPrepared();
            }

        };

        Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
        task.executeOnExecutor(executor);
    }

    /**
     * Launch gate, called after every load and from onResume. It does nothing while paused or
     * until all four flags are true. For example, if everything is ready 350 ms after onCreate,
     * diff is 650 and the launch is posted 650 ms later; at 950 ms diff is 50, which is 100 or
     * less, so the launch happens immediately.
     */
    private void startMainActivityIfPrepared() {
        if (mIsPausing) {
            return;
        }
        if (mHasCompleted_pref && mHasCompleted_city && mHasCompleted_token && mHasCompleted_tabmenu) {
            // A delayed launch still pending from before a pause is dropped, so only one runs.
            if (mHandler != null && mRunnable != null) {
                mHandler.removeCallbacks(mRunnable);
            }
            // 表示時間の調整
            long diff = 1000 - (System.currentTimeMillis() - mStartTime);
            if (diff <= 100) {
                startMainActivity();
            } else {
                // The runnable checks mIsPausing again, because the activity may pause during the
                // delay. onResume then re-enters this method and posts a new launch.
                mHandler = new Handler();
                mRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (!mIsPausing) {
                            startMainActivity();
                        }
                    }
                };
                mHandler.postDelayed(mRunnable, diff);
            }
        }
    }

    /**
     * 再開処理
     *
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Clearing the flag and retrying the gate matters because loads that finished while the
        // activity was paused were not acted on.
        mIsPausing = false;
        startMainActivityIfPrepared();
    }

    /**
     * 一時停止処理
     *
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();

        mIsPausing = true;
    }

    /**
     * Activity の廃棄処理
     *
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes a pending delayed launch so it cannot start an activity after this one is
        // destroyed.
        if (mHandler != null && mRunnable != null) {
            mHandler.removeCallbacks(mRunnable);
            mHandler = null;
            mRunnable = null;
        }
    }

    /**
     * Chooses the next screen at most once. With settings current, a non-null target opens
     * MainActivity directly with the target and live flag, while a null target goes through
     * switchEmergencyEvent. The switch paths return without calling finish(), because their
     * callbacks finish the activity themselves.
     */
    private void startMainActivity() {
        SharedPreferences pref = SpAppPref.getPref(this);
        final String firstSetting = pref.getString("HAS_FIRST_SETTING", "");
        if (!mIsStarted) {
            // A missing or unfinished first setting always goes to SettingFirstActivity, and settings
            // made on an older version go to SettingVersionUpActivity; either drops any deep-link target.
            if (!firstSetting.equals("1")) {
                switchEmergencyEvent(SettingFirstActivity.class);
                return;
            } else if (pref.getInt(SpAppPref.SP_KEY_OPENED_APP_VERSION, 0) < AppVersion.getVersionCode(getApplication())) {
                switchEmergencyEvent(SettingVersionUpActivity.class);
                return;
            } else {
                final Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("isYouTubeLive", isYouTubeLive);
                if (mTarget != null) {
                    intent.putExtra(INTENT_EXTRA_KEY_TARGET, mTarget);
                    startActivity(intent);
                } else {
                    switchEmergencyEvent(MainActivity.class);
                    return;
                }
                mIsStarted = true;
            }
        }
        finish();
    }

    /**
     * Runs EmergencyEventSwitch on a new thread, with a Handler created on the calling thread and
     * this app's preferences. onOpen always routes through WebSpecialActivity with the given URL
     * and the name of nextActivity. onThrough does the same only when result is 0, and otherwise
     * opens nextActivity directly. Every callback sets mIsStarted and finishes this activity.
     */
    void switchEmergencyEvent(final Class<?> nextActivity) {
        Runnable r = new EmergencyEventSwitch(new Handler()) {

            @Override
            protected void onOpen(String url) {
                final Intent intent = new Intent(SplashActivity.this, WebSpecialActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("isYouTubeLive", isYouTubeLive);
                intent.putExtra(WebSpecialActivity.INTENT_EXTRA_NEXT_ACTIVITY, nextActivity.getName());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                mIsStarted = true;
                finish();
            }

            @Override
            protected void onThrough(Integer result, String url) {
                if (result != null && result == 0) {
                    final Intent intent = new Intent(SplashActivity.this, WebSpecialActivity.class);
                    intent.putExtra("isYouTubeLive", isYouTubeLive);
                    intent.putExtra("url", url);
                    intent.putExtra(WebSpecialActivity.INTENT_EXTRA_NEXT_ACTIVITY, nextActivity.getName());
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else {
                    final Intent intent = new Intent(SplashActivity.this, nextActivity);
                    intent.putExtra("isYouTubeLive", isYouTubeLive);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                }

                mIsStarted = true;
                finish();
            }

            @Override
            protected SharedPreferences sharedPreferences() {
                return SpAppPref.getPref(SplashActivity.this);
            }

        };
        Thread t = new Thread(r);
        t.start();
    }

    /**
     * Starts StepSensorService unless it is already running. sp.stepsensor.available defaults to
     * true and is set to false once the device lacks a step detector or step counter, so later
     * launches skip the sensor query. The service starts only when that flag and the user flag
     * (default false) are both true, after the model's database is initialised.
     */
    private void startStepService() {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        // Matching each running service's class name against StepSensorService finds an instance
        // already running, so a second one is not started.
        List<ActivityManager.RunningServiceInfo> runningServices = manager.getRunningServices(Integer.MAX_VALUE);
        String stepSensorName = StepSensorService.class.getName();
        boolean isStepServiceRunning = false;
        for (ActivityManager.RunningServiceInfo info : runningServices) {
            if (info.service.getClassName().equals(stepSensorName)) {
                isStepServiceRunning = true;
                break;
            }
        }

        if (isStepServiceRunning) {
            return;
        }

        boolean isStepAvailable = SpAppPref.getPref(this).getBoolean("sp.stepsensor.available", true);
        boolean isUserStepAvailable = SpAppPref.getPref(this).getBoolean("sp.stepsensor.user.available", false);

        // 対応端末の検査
        if (isStepAvailable) {
            SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            Sensor detectSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
            Sensor counterSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);

            if (detectSensor == null || counterSensor == null) {
                SharedPreferences.Editor editor = SpAppPref.getPref(this).edit();
                editor.putBoolean("sp.stepsensor.available", false);
                // apply writes asynchronously; the return ends the method, so the service is not
                // started on this launch.
                editor.apply();
                return;
            }
        }

        if (isStepAvailable && isUserStepAvailable) {
            CustomApplication application = (CustomApplication) getApplicationContext();
            application.getModel().initDB();
            StepSensorService.start(this);
        }
    }
}
