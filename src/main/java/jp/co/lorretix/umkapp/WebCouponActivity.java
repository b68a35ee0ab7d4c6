/*
 * Hosts a WebView for coupon pages: onCreate loads an intent-supplied URL in the view only when it
 * begins with the API prefix, and hands any other URL to an external viewer. Each navigation
 * passes through commonShouldOverrideUrlLoading, which routes custom schemes to a QR screen, an
 * external app or closing the screen, and sends PDFs and non-API links outward. The field nowUrl,
 * updated in onPageStarted, holds the previous page so both callbacks can log analytics events for
 * page-to-page transitions. File-chooser requests from the page keep their callback in a field
 * until onActivityResult answers it. The page callbacks set and clear mLoadingPage so Back and
 * onPause can stop a load in progress.
 */
package jp.co.lorretix.umkapp;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import mylib.ServerErrorDialog;
import mylib.SslAlertDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class WebCouponActivity extends BaseActivity {

    static final String INTENT_ACTION_EXTRA_URL = "INTENT_ACTION_EXTRA_URL"; //インテントアクションで使用する拡張データ(表示するURL)のキー
    static final String TAG = WebCouponActivity.class.getSimpleName(); //ログタグ
    static final boolean DEBUG = false; //デバッグモードかどうか

    private ProgressBar mProgressBar; //ロードのステイタスパー
    private boolean mLoadingPage = false; //ロード中かどうか
    private WebView mWv; //Webビュー
    private FrameLayout mMainContents; //Webビュー用のFrameLayout
    private int mMode;
    /**
     * Callback from the older openFileChooser path; it receives one Uri or null and is cleared
     * once onActivityResult answers it.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Callback from onShowFileChooser; it is answered with a one-element array or null, then
     * cleared.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    /**
     * URL of the last page whose load started; it starts empty, so no transition event can fire on
     * the first page.
     */
    private String nowUrl = "";
    private FirebaseAnalytics mAnalytics;

    /**
     * Request code shared by both file chooser paths, so onActivityResult tells them apart only by
     * which callback field is set.
     */
    private final static int FILECHOOSER_REQUEST_CODE = 1;
    private final static String TYPE_IMAGE = "image/*";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        mAnalytics = FirebaseAnalytics.getInstance(this);

        mMainContents = (FrameLayout) findViewById(R.id.contents_frame);
        mProgressBar = (ProgressBar) findViewById(R.id.prg_bar);

        //まずはじめにWebview追加,親Element指定
        mWv = new WebView(this);
        // Added at index 0 so it sits beneath any other children of the frame, filling it in both
        // directions.
        mMainContents.addView(mWv, 0, new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Must run before loadUrl below so the client, settings and JavaScript interface already
        // apply to the first page.
        initWebView();

        Intent intent = getIntent();
        if (intent != null) {
            String url = intent.getStringExtra(INTENT_ACTION_EXTRA_URL);
            if (url != null) {
                // Only URLs under the API prefix open in this WebView; any other link goes to
                // ACTION_VIEW, and this screen stays behind with an empty WebView.
                if (url.startsWith("https://api.example/api")) {
                    mWv.loadUrl(url);
                } else {
                    //それ以外なら外部ブラウザで表示する
                    startActivitySafely(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
            }
        }

        // The close icon from the layout is hidden, so the screen is left through Back or an
        // in-app:return link.
        findViewById(R.id.ic_close).setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back first cancels a load in progress, then steps back through WebView history, and
            // only when neither applies does it fall through to the superclass.
            if (mLoadingPage) {
                mWv.stopLoading();
                mLoadingPage = false;
                return true;
            }
            if (mWv != null && mWv.canGoBack()) {
                mWv.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mWv != null) mWv.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // A load still running is stopped before pausing so that mLoadingPage does not stay true
        // when the user returns.
        if (mLoadingPage && mWv != null) {
            mWv.stopLoading();
            mLoadingPage = false;
        }
        if (mWv != null) mWv.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mWv != null) {
            // The WebView is detached from its parent before destroy, and the field is nulled so
            // later calls guarded by null checks skip it.
            mMainContents.removeView(mWv);
            mWv.removeAllViews();
            mWv.destroy();
            mWv = null;
        }
    }


    private void initWebView() {

        mWv.setWebViewClient(
                new WebViewClient() {

                    /**
                     * 遷移しようとしているURLをチェックして任意のアクションを起こすためのメソッド
                     * @param view
                     * @param url
                     * @return trueを返した場合は行き先のURLに遷移しない。
                     */
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Returning true keeps the WebView from loading the URL;
                        // commonShouldOverrideUrlLoading decides which URLs stay in the view.
                        return commonShouldOverrideUrlLoading(url);
                    }

                    /**
                     * 遷移しようとしているURLをチェックして任意のアクションを起こすためのメソッド<br>
                     * {@link android.os.Build.VERSION_CODES#LOLLIPOP}以降の新しいバージョンの時に対処するために実装しています
                     * @param view
                     * @param request
                     * @return trueを返した場合は行き先のURLに遷移しない。
                     */
                    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        String url = request.getUrl().toString();
                        return commonShouldOverrideUrlLoading(url);
                    }

                    @SuppressWarnings("deprecation")
                    @Override
                    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                        // The handler is passed to the dialog so the choice made there can
                        // continue or cancel the load.
                        SslAlertDialog sslAlert = new SslAlertDialog(handler, WebCouponActivity.this);
                        sslAlert.show();
                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        // nowUrl still holds the previous page here, so these checks compare the
                        // page being left with the one starting; for example, leaving a
                        // coupon_check page for a coupon_question page logs umk_coupon_detail_get.
                        if (nowUrl.contains("coupon_check") && url.contains("coupon_question")) {
                            Bundle bundle = new Bundle();
                            mAnalytics.logEvent("umk_coupon_detail_get", bundle);
                        }

                        if (nowUrl.contains("coupon_question") && url.contains("coupon_entry")) {
                            Bundle bundle = new Bundle();
                            mAnalytics.logEvent("umk_coupon_attr_get", bundle);
                        }

                        if (nowUrl.contains("coupon_detail")) {
                            if (url.contains("coupon_use")) {
                                Bundle bundle = new Bundle();
                                mAnalytics.logEvent("umk_coupon_detail_use", bundle);
                            }
                            if (url.contains("coupon_delete")) {
                                Bundle bundle = new Bundle();
                                mAnalytics.logEvent("umk_coupon_detail_del", bundle);
                            }
                        }
                        // Must come after the transition checks above, because they read the old
                        // value.
                        nowUrl = url;

                        mProgressBar.setVisibility(View.VISIBLE);
                        mProgressBar.setProgress(0);
                        // Cleared again in onPageFinished; Back and onPause read this flag to
                        // decide whether to stop the load.
                        mLoadingPage = true;

                        //店舗のチェックページを開いた日時を店舗IDごとに保存する
                        if (url.startsWith("https://api.example/api/coupon2/coupon_shop_check.php")
                                || url.startsWith("https://api.example/api/coupon2/coupon_event_check.php")
                                || url.startsWith("https://api.example/api/coupon2/coupon_takeout_check.php")) {
                            Uri uri = Uri.parse(url);
                            // Only visits carrying a shop_id query parameter are recorded; for
                            // example, a check page with shop_id=12 stores key 12 with the current
                            // local time.
                            String shopId = uri.getQueryParameter("shop_id");
                            if (shopId != null) {
                                Date today = new Date(System.currentTimeMillis());
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);
                                String display = sdf.format(today);
                                try {
                                    SharedPreferences pref = SpAppPref.getPref(WebCouponActivity.this);
                                    SharedPreferences.Editor edit = pref.edit();
                                    // The map is kept as a JSON string in preferences and keyed by
                                    // shop ID, so a repeat visit to the same shop overwrites its
                                    // earlier time instead of adding an entry; a small default
                                    // object is parsed when nothing is stored yet.
                                    JSONObject shopDic = new JSONObject(pref.getString("COUPON_SHOP_DIC", "{\"\":\"\"}"));
                                    shopDic.put(shopId, display);

                                    edit.putString("COUPON_SHOP_DIC", shopDic.toString());
                                    // commit writes synchronously, so the timestamp is on disk
                                    // before this callback returns.
                                    edit.commit();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        mProgressBar.setVisibility(View.INVISIBLE);
                        mLoadingPage = false;
                    }


                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        // Only negative codes, which are WebViewClient's ERROR_* constants for
                        // load failures such as host lookup or timeout, blank the page and show
                        // the error dialog.
                        if (errorCode < 0) {
                            view.loadData("", "text/html", "utf-8");

                            //エラーダイアログ
                            ServerErrorDialog dialog = ServerErrorDialog.createServerErrorDialog(WebCouponActivity.this);
                            dialog.show();
                        }
                    }
                }
        );
        WebSettings setting = mWv.getSettings();

        //JavaScriptのインターフェース設定
        mWv.addJavascriptInterface(new RnbJavascriptInterface(WebCouponActivity.this), "umkapp");

        //JavaScript実行許可
        setting.setJavaScriptEnabled(true);
        //viewportの指定に合わせて画面を表示します。
        setting.setUseWideViewPort(true);
        //画面のズームができるようにします
        setting.setBuiltInZoomControls(true);
        //コンテンツサイズが画面に収まるようにズーム率を自動的に調整します。
        setting.setLoadWithOverviewMode(true);
        //スクロールバーをビューの内側に重ねて表示します。
        mWv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        //ChromeClientの設定
        mWv.setWebChromeClient(
                new WebChromeClient() {
                    @Override
                    public void onProgressChanged(WebView view, int newProgress) {
                        mProgressBar.setProgress(newProgress);
                    }

                    // Not marked @Override: these overloads match the methods older WebView
                    // versions call for file inputs, and the two-argument form forwards an empty
                    // capture value.
                    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                        openFileChooser(uploadMsg, acceptType, "");
                    }

                    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                        // A pending callback is answered with null before it is replaced, so the
                        // earlier page request is not left waiting.
                        if (mUploadMessage != null){
                            mUploadMessage.onReceiveValue(null);
                        }

                        mUploadMessage = uploadMsg;

                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType(TYPE_IMAGE);
                        // The result arrives in onActivityResult under FILECHOOSER_REQUEST_CODE;
                        // only image content is offered, whatever type the page accepts.
                        startActivityForResult(intent, FILECHOOSER_REQUEST_CODE);
                    }

                    @Override
                    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams){
                        if (mFilePathCallback != null) {
                            mFilePathCallback.onReceiveValue(null);
                        }

                        mFilePathCallback = filePathCallback;

                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType(TYPE_IMAGE);
                        startActivityForResult(intent, FILECHOOSER_REQUEST_CODE);
                        // Returning true tells the WebView that this code keeps filePathCallback
                        // and will answer it.
                        return true;
                    }
                }
        );
    }

    /**
     * 指定したパッケージがデバイスにインストール済みかどうか判定します。
     * @return 該当パッケージがインストール済みならtrue
     */
    private boolean appInstalledOrNot(String packageName) {
        PackageManager pm = getPackageManager();
        try {
            // The returned info is not used; only the absence of NameNotFoundException marks the
            // package as installed.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }

    private void openFastPick(int shop_id) {
        // If the app is installed, its deep link opens the shop by ID, so shop 12 gives the
        // products/shop/12 path; otherwise the store page for the package opens, trying the market
        // URI first and the web store URL when nothing handles that.
        if (appInstalledOrNot("com.fast_pick.app")) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("fastpick://products/shop/" + shop_id));
            // FLAG_ACTIVITY_NEW_TASK starts the target app in its own task rather than on top of
            // this screen's task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivitySafely(intent);
        } else {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.fast_pick.app")));
            } catch (android.content.ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.fast_pick.app")));

            }
        }
    }


    /**
     * Shared by both shouldOverrideUrlLoading overloads. It returns false only for non-PDF API
     * URLs, which load in place, and true for every URL it handles itself. The checks run in
     * order, so custom schemes match before the API prefix, and anything else goes to an external
     * viewer.
     */
    private boolean commonShouldOverrideUrlLoading(String url) {

        //QRリーダーを起動するURLか判定
        if (url.startsWith("in-app://qr-reader")) {
            // nowUrl is the page that showed the link, so the event name records which check page
            // the scan came from.
            if (nowUrl.contains("/coupon_shop_check.php")) {
                Bundle bundle = new Bundle();
                mAnalytics.logEvent("umk_coupon_shop_qr", bundle);
            } else if (nowUrl.contains("/coupon_event_check.php")) {
                Bundle bundle = new Bundle();
                mAnalytics.logEvent("umk_coupon_event_shop_qr", bundle);
            }
            Intent intent = new Intent(WebCouponActivity.this, QrActivity.class);
            Uri uri = Uri.parse(url);
            String couponNo = uri.getQueryParameter("coupon_no");
            if (couponNo != null) {
                intent.putExtra("checkNo", couponNo);
            }
            startActivitySafely(intent);

            return true;
        } else if (url.startsWith("fastpick://")) {
            // Everything after the scheme is parsed as the numeric shop ID; for example, a link
            // ending in 34 after the scheme opens shop 34.
            int shop_id = Integer.valueOf(url.replace("fastpick://", ""));

            openFastPick(shop_id);
            return true;
        } else if (url.startsWith("in-app:return")) {
            // Each step name found in the current URL logs its own event before the screen closes,
            // so several can fire if nowUrl contains more than one name.
            if (nowUrl.contains("coupon_check")) {
                Bundle bundle = new Bundle();
                mAnalytics.logEvent("umk_coupon_detail_top", bundle);
            }

            if (nowUrl.contains("coupon_question")) {
                Bundle bundle = new Bundle();
                mAnalytics.logEvent("umk_coupon_attr_top", bundle);
            }

            if (nowUrl.contains("coupon_entry")) {
                Bundle bundle = new Bundle();
                mAnalytics.logEvent("umk_coupon_get_top", bundle);
            }

            if (nowUrl.contains("coupon_list")) {
                Bundle bundle = new Bundle();
                mAnalytics.logEvent("umk_coupon_list_top", bundle);
            }

            if (nowUrl.contains("coupon_detail")) {
                Bundle bundle = new Bundle();
                mAnalytics.logEvent("umk_coupon_detail_top", bundle);
            }

            if (nowUrl.contains("coupon_use")) {
                Bundle bundle = new Bundle();
                mAnalytics.logEvent("umk_coupon_end_top", bundle);
            }

            // The pending navigation is stopped before finish so nothing more loads while the
            // activity closes.
            mWv.stopLoading();
            finish();
            return true;
        } else if (url.startsWith("https://api.example/api")) {
            // The extension is taken from the URL path, so a link ending in menu.pdf gives pdf and
            // opens in an external viewer instead of here.
            String extension = MimeTypeMap.getFileExtensionFromUrl(url);
            if (extension != null && extension.contains("pdf")) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivitySafely(intent);
                return true;
            } else {
                // These events fire before the load; onPageStarted then runs for the same URL and
                // moves nowUrl forward.
                if (nowUrl.contains("coupon_entry") && url.contains("coupon_list")) {
                    Bundle bundle = new Bundle();
                    mAnalytics.logEvent("umk_coupon_get_list", bundle);
                }

                if (nowUrl.contains("coupon_list") && url.contains("coupon_detail")) {
                    Bundle bundle = new Bundle();
                    mAnalytics.logEvent("umk_coupon_list_select", bundle);
                }

                if (nowUrl.contains("coupon_use") && url.contains("coupon_list")) {
                    Bundle bundle = new Bundle();
                    mAnalytics.logEvent("umk_coupon_end_list", bundle);
                }

                return false;
            }
        } else {
            //それ以外なら外部ブラウザで表示する
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivitySafely(intent);
            return true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // One request code serves both chooser paths, so each pending callback is answered and
        // cleared; a cancelled pick or a missing intent gives the single-Uri callback null.
        if (requestCode == FILECHOOSER_REQUEST_CODE) {
            if (mUploadMessage != null) {
                mUploadMessage.onReceiveValue(resultCode == Activity.RESULT_OK && intent != null ? intent.getData() : null);
                mUploadMessage = null;
            }
            // With no array callback pending, the result goes to the superclass as usual.
            if (mFilePathCallback == null) {
                super.onActivityResult(requestCode, resultCode, intent);
                return;
            } else {
                Uri[] results = null;

                // Check that the response is a good one
                if (resultCode == Activity.RESULT_OK) {
                    String dataString = intent.getDataString();
                    if (dataString != null) {
                        // A picked item is returned as a one-element array; a cancelled pick or
                        // missing data sends null, which the WebView takes as no file chosen.
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }

                mFilePathCallback.onReceiveValue(results);
                mFilePathCallback = null;
            }
        }

    }

    /**
     * Wraps startActivity so that a missing handler shows a short toast and a log entry instead of
     * throwing ActivityNotFoundException.
     */
    boolean startActivitySafely(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "開けません", Toast.LENGTH_SHORT).show();
            Log.e(TAG, "Unable to launch. intent=" + intent, e);
        }
        return false;
    }
}
