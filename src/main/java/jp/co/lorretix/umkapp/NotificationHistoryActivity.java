package jp.co.lorretix.umkapp;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import mylib.PrizeCheckManager;

import org.apache.commons.io.FilenameUtils;

public class NotificationHistoryActivity extends BaseActivity {

    static final String TAG = "NotificationHistoryAct";
    static final boolean DEBUG = false;

    /**
     * Intent extra key that selects the list tab. "push" skips the tap bookkeeping, a missing
     * value falls back to "info", and the in-app message_box link reopens this screen with "msg".
     */
    static final String INTENT_ACTION_EXTRA_TAB = "tab";
    /**
     * Built in onCreate rather than inflated and set to null in onDestroy, which is why the
     * handlers test it for null before use.
     */
    private WebView webView;
    private FrameLayout mainFrame;

    private String radikoPackageName;

    /**
     * True between onPageStarted and onPageFinished; the back key and onPause use it to stop a
     * load in progress instead of navigating.
     */
    private boolean isLoading = false;

    /**
     * Used only to log the badge-list selection event when an API page with an id query parameter
     * is opened.
     */
    private FirebaseAnalytics mAnalytics;

    private static final int REQUEST_PERMISSIONS_REQUEST_CODE_GPS = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notification_history);

        // Analytics
        mAnalytics = FirebaseAnalytics.getInstance(this);

        ImageView button_back = (ImageView) findViewById(R.id.btnHeaderBack);
        // The header back button walks the WebView history first and leaves the screen only when
        // there is no earlier page.
        button_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        });

        View button_close = findViewById(R.id.ic_close);
        button_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity to the top by dropping
                // the activities above it in the task, and this one finishes as well.
                Intent intent = new Intent(NotificationHistoryActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });

        String tab = null;
        Intent intent = getIntent();
        if (intent != null) {
            tab = intent.getStringExtra(INTENT_ACTION_EXTRA_TAB);

            // Any launch whose tab is not "push" records the current time in ms under
            // "TapOshiraseDate" and removes the badge notification. This includes a launch with no
            // tab extra at all, since tab is still null here. apply() writes in the background
            // without blocking onCreate.
            if(!"push".equals(tab)) {
                //タップした日時登録
                Date tapNow = new Date();
                SharedPreferences pref = SpAppPref.getPref(NotificationHistoryActivity.this);
                SharedPreferences.Editor editor = pref.edit();
                editor.putLong("TapOshiraseDate", tapNow.getTime());
                editor.apply();

                //通知削除
                NotificationManager notificationManager = getSystemService(NotificationManager.class);
                // Cancelling with the same id used for the badge notification removes it from the
                // notification shade.
                notificationManager.cancel(AppModel.BADGE_NOTIFICATION_ID);
            }
        }

        // Default tab when the extra is absent or the intent is null.
        if (tab == null) {
            tab = "info";

        }
        mainFrame = findViewById(R.id.contents_frame);
        webView = new WebView(this);
        // Inserted at index 0 so any other children of contents_frame are drawn above the WebView,
        // which fills the frame.
        mainFrame.addView(webView, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The client and settings are applied before the first loadUrl, so the first page already
        // runs JavaScript and its links are routed.
        initWebView();

        // Token and user ID default to empty strings when never stored; the query then still
        // carries each key with an empty value, e.g. "...?type=2&token=&tab=info&user_id=".
        String token = SpAppPref.getPref(this).getString("PUSH_TOKEN","");

        String userId = SpAppPref.getPref(this).getString("USER_ID","");

        String urlInfoList = "https://api.example/api/push_history2.php" + "?type=2&token=" + token + "&tab=" + tab + "&user_id=" + userId;

        webView.loadUrl(urlInfoList);

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back key order: stop a page that is still loading, else go back in the WebView history,
        // else let the activity handle the key. Returning true marks the key as consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isLoading) {
                webView.stopLoading();
                return true;
            } else if (webView != null && webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwarding onResume and onPause resumes and pauses the WebView together with the
        // activity.
        if (webView != null) {
            webView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops an in-progress load so it does not keep running while the screen is hidden.
        if (isLoading && webView != null) {
            webView.stopLoading();
        }
        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Teardown order: detach from the frame, drop child views, the pending load and both
        // clients, then destroy. Nulling the field makes the other lifecycle handlers skip the
        // WebView afterwards.
        if (webView != null) {
            mainFrame.removeView(webView);
            webView.removeAllViews();
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.destroy();
            webView = null;
        }
    }

    private void initWebView() {
        webView.setWebViewClient(new WebViewClient() {
            // The String overload serves older platform versions and the WebResourceRequest
            // overload serves newer ones; both delegate, so the routing rules live in one place.
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return commonShouldOverrideUrlLoading(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return commonShouldOverrideUrlLoading(request.getUrl().toString());
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                isLoading = true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                isLoading = false;
            }
        });

        WebSettings websettings = webView.getSettings();
        websettings.setJavaScriptEnabled(true);
        // A wide viewport plus overview mode lays the page out at its own viewport width and zooms
        // out to fit the screen; the zoom controls stay hidden.
        websettings.setUseWideViewPort(true);
        websettings.setBuiltInZoomControls(false);
        websettings.setLoadWithOverviewMode(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
    }

    /**
     * The return value follows WebViewClient: false lets the WebView load the URL itself, and true
     * means the URL was handled here and the WebView stays on the current page. Only non-PDF URLs
     * under the API prefix return false.
     */
    private boolean commonShouldOverrideUrlLoading(String url) {
            if (url.startsWith("https://api.example/api/")) {
                // When checkPdf returns true it has already sent the URL to an external viewer.
                if (checkPdf(url)) {
                    return true; // PDFならこのWEBVIEWでは開かない
                }

                //analytics
                String id = Uri.parse(url).getQueryParameter("id");
                if(id != null && !"".equals(id)){
                    Bundle bundle = new Bundle();
                    bundle.putString("id", id);
                    mAnalytics.logEvent("umk_badge_list_select", bundle);
                }
                return false;
            } else {

                SharedPreferences pref = SpAppPref.getPref(NotificationHistoryActivity.this);
                String uuid = pref.getString("USER_ID","");

                // Custom-scheme links map to app screens by prefix, tested in this order with the
                // first match winning. An in-app URL that matches no prefix does nothing but is
                // still consumed.
                if (url.startsWith("in-app://")) {
                    if (url.startsWith("in-app://web/")) {
                        url = url.substring(13);
                        if (checkPdf(url)) {
                            return true; // PDFならこのWEBVIEWでは開かない
                        }
                        Intent intent = new Intent(this, WebActivity.class);
                        intent.putExtra("INTENT_ACTION_EXTRA_URL", url);
                        this.startActivity(intent);

                    } else if (url.startsWith("in-app://message_box/")) {
                        Intent intent = new Intent(this, NotificationHistoryActivity.class);
                        intent.putExtra(NotificationHistoryActivity.INTENT_ACTION_EXTRA_TAB, "msg");
                        this.startActivity(intent);

                    } else if (url.startsWith("in-app://weather/")) {
                        startWeather();

                    } else if (url.startsWith("in-app://movie/")) {
                        startMovie();

                    } else if (url.startsWith("in-app://message/")) {
                        startMessage();

                    } else if (url.startsWith("in-app://prize/")) {
                        String param = url.substring(15);
                        if (param.isEmpty()) {
                            startPrize();
                        } else {
                            movePrizePage(param);
                        }

                    } else if (url.startsWith("in-app://shopping/")) {
                        startShopping();

                    } else if (url.startsWith("in-app://news/")) {
                        startNews();

                    } else if (url.startsWith("in-app://eat/")) {
                        startGourmet();

                    } else if (url.startsWith("in-app://home_youtube/")) {
                        // MainActivity receives the link itself in the "target" extra.
                        Intent intent = new Intent(this, MainActivity.class);
                        intent.putExtra("target", "in-app://home_youtube/");
                        this.startActivity(intent);

                    } else if (url.startsWith("in-app://event/")) {
                        startEvent();

                    } else if (url.startsWith("in-app://doctor/")) {
                        startDoctor();

                    } else if (url.startsWith("in-app://bousai/")) {
                        startBousai();

                    } else if (url.startsWith("in-app://traffic/")) {
                        startTraffic();

                    } else if (url.startsWith("in-app://website/")) {
                        startWebsite();

                    } else if (url.startsWith("in-app://bouhan/")) {
                        startBouhan();

                    } else if (url.startsWith("in-app://viewing/")) {
                        startViewing();

                    } else if (url.startsWith("in-app://ticket/")) {
                        startTicket();

                    } else if (url.startsWith("in-app://coupon/")) {
                        //クーポンリスト表示
                        new MainActivity.CouponBehaviorTask(new MainActivity.CouponBehaviorTask.Listener(){
                            @Override
                            public void onServerError()
                            {
                                // The error dialog finishes this screen when OK is pressed.
                                NotificationHistoryActivity.this.showServerErrorDialog();
                            }

                            @Override
                            public void onDone(boolean couponExists)
                            {
                                // couponExists, reported by the background task, picks the normal
                                // coupon list; otherwise a placeholder coupon page opens in
                                // WebCouponActivity.
                                if (couponExists) {
                                    //通常のクーポンリスト
                                    Log.v("Coupon", "couponButton");
                                    Intent intent = new Intent(NotificationHistoryActivity.this, CouponActivity.class);
                                    NotificationHistoryActivity.this.startActivity(intent);

                                } else {
                                    //準備中ページ表示
                                    Intent intent = new Intent(NotificationHistoryActivity.this, WebCouponActivity.class);
                                    intent.putExtra("INTENT_ACTION_EXTRA_URL", "https://api.example/api/coupon2/coupon_coming.php");
                                    NotificationHistoryActivity.this.startActivity(intent);
                                }
                            }
                        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    } else if (url.startsWith("in-app://coupon_shop/")) {
                        //クーポン店舗リスト表示
                        String url_shop = "https://api.example/api/coupon2/coupon_shop_list.php?" + "user_id=" + pref.getString("USER_ID", "");

                        // The shop, event and takeout branches differ only in the PHP page; each
                        // passes the stored user ID as user_id and opens in WebCouponActivity.
                        Intent intent = new Intent(this, WebCouponActivity.class);
                        intent.putExtra("INTENT_ACTION_EXTRA_URL", url_shop);
                        startActivity(intent);

                    } else if (url.startsWith("in-app://coupon_event/")) {
                        //クーポンイベントリスト表示
                        String url_event = "https://api.example/api/coupon2/coupon_event_list.php?" + "user_id=" + pref.getString("USER_ID", "");

                        Intent intent = new Intent(this, WebCouponActivity.class);
                        intent.putExtra("INTENT_ACTION_EXTRA_URL", url_event);
                        startActivity(intent);
                    } else if (url.startsWith("in-app://takeout/")) {
                        //テイクアウトページ表示
                        String url_event = "https://api.example/api/coupon2/coupon_takeout_list.php?" + "user_id=" + pref.getString("USER_ID", "");

                        Intent intent = new Intent(this, WebCouponActivity.class);
                        intent.putExtra("INTENT_ACTION_EXTRA_URL", url_event);
                        startActivity(intent);
                    } else if (url.startsWith("in-app://stamprally/")) {
                        startStamprally();

                    } else if (url.startsWith("in-app://contact")) {
                        startContact();

                    } else if (url.startsWith("in-app://enquete/")) {
                        startChoice(url.substring(17));

                    } else if(url.startsWith("in-app://pedometer/")){
                        //ウォーキングイベント
                        startStep();

                    } else if(url.startsWith("in-app://gacha_top/")){
                        //スタンプガチャ
                        startGachaTop();

                    } else if(url.startsWith("in-app://qr_gacha/")){
                        //QR
                        startQrGacha();

                    } else if(url.startsWith("in-app://keyword_gacha/")){
                        //キーワード
                        startKeywordGacha();

                    } else if(url.startsWith("in-app://free_gacha/")) {
                        //無料ガチャ
                        startFreeGacha();

                    }
                } else {
                    // Any other URL, e.g. a tel: link or an outside https page, goes to whatever
                    // app handles ACTION_VIEW; if there is none, startActivitySafely only logs.
                    Uri uri = Uri.parse(url);
                    startActivitySafely(new Intent(Intent.ACTION_VIEW, uri));
                }

                // Every non-API URL is consumed, so the WebView stays on the current page.
                return true;
            }
    }

    private boolean checkPdf(String url){
        try {
            URL u = new URL(url);
            String path = u.getPath();
            String fname = FilenameUtils.getName(path);
            if (fname != null && fname.endsWith(".pdf")) {
                // PDFはこのWEBVIEWでは開かない
                Uri uri = Uri.parse(url);
                startActivitySafely(new Intent(Intent.ACTION_VIEW, uri));
                return true;
            } else {
                return false;
            }
        } catch (MalformedURLException e) {
            // URLとして解析できなかったらブラウザーで開く
            Uri uri = Uri.parse(url);
            // A string with no protocol, or one java.net.URL has no handler for, lands here.
            startActivitySafely(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        }
    }

    /**
     * 最新ニュース
     */
    void startNews() {
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("INTENT_ACTION_EXTRA_URL", "https://www.station.example/news/#from_app");
        startActivity(intent);
    }

    /**
     * グルメ
     */
    void startGourmet() {
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("INTENT_ACTION_EXTRA_URL", "https://www.station.example/tenpo/#from_app");
        startActivity(intent);
    }

    /**
     * 今日の天気
     */
    void startWeather() {

        // 天気
        Intent intent = new Intent(this, WebWeatherActivity.class);
        intent.putExtra("INTENT_ACTION_EXTRA_TOMORROW", false);
        startActivity(intent);
    }

    /**
     * 映画
     */
    void startMovie() {
        Intent intent = new Intent(this, ContributionProgramActivity.class);
        startActivity(intent);

    }

    /**
     * 伝言板
     */
    void startMessage() {
        Intent intent = new Intent(this, MessageProgramActivity.class);
        startActivity(intent);

    }

    /**
     * 番組プレゼント
     */
    void startPrize() {
        Intent intent = new Intent(this, WebPrizeListActivity.class);
        startActivity(intent);
    }

    /**
     * 決済プレゼント
     */
    void startShopping() {
        Intent intent = new Intent(this, WebPaymentPrizeListActivity.class);
        startActivity(intent);

    }

    /**
     * 地域イベント
     */
    void startEvent() {
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("INTENT_ACTION_EXTRA_URL", "https://www.station.example/event/");
        startActivity(intent);
    }

    /**
     * お医者さんガイド
     */
    void startDoctor() {
        Uri uri = Uri.parse("https://www.iryou.teikyouseido.mhlw.go.jp/znk-web/juminkanja/S2310/initialize?pref=45");
        // Opens in an external app rather than an in-app WebView; if nothing can handle it,
        // startActivitySafely only logs.
        startActivitySafely(new Intent(Intent.ACTION_VIEW, uri));
    }

    /**
     * 防災情報
     */
    void startBousai() {
        Intent intent = new Intent(this, WebBousaiActivity.class);
        intent.putExtra("INTENT_ACTION_EXTRA_URL", "https://api.example/api/public_html/bousai_list.php");
        startActivity(intent);
    }

    /**
     * 交通事故情報
     */
    void startTraffic() {
        Intent intent = new Intent(this, WebTrafficActivity.class);
        intent.putExtra("INTENT_ACTION_EXTRA_URL", "https://api.example/api/public_html/traffic_list.php");
        startActivity(intent);
    }

    /**
     * SNS一覧
     */
    void startWebsite() {
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("INTENT_ACTION_EXTRA_URL", "https://www.station.example/sns.html");
        startActivity(intent);
    }

    /**
     * 詐欺に注意
     */
    void startBouhan() {
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("INTENT_ACTION_EXTRA_URL", "https://api.example/api/suspicious_info.php");
        startActivity(intent);
    }

    /**
     * 視聴
     */
    void startViewing() {
        Intent intent = new Intent(this, WatchActivity.class);
        startActivity(intent);
    }

    /**
     * 映画鑑賞券
     */
    void startTicket() {
        SharedPreferences pref = SpAppPref.getPref(this);
        // The stored user ID, empty if never set, is appended as the uuid query value.
        String uuid = pref.getString("USER_ID", "");

        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("INTENT_ACTION_EXTRA_URL", "https://api.example/api/public_html/movie_list.php" + "?uuid=" + uuid);

        startActivity(intent);
    }

    /**
     * スタンプラリー
     */
    void startStamprally() {
        Intent intent = new Intent(this, WebStamprallyActivity.class);
        // This screen reads its address from the "url" key rather than INTENT_ACTION_EXTRA_URL, as
        // do the pedometer and gacha screens below.
        intent.putExtra("url", "https://api.example/api/stamprally/stamprally_list.php");

        startActivity(intent);
    }

    /**
     * お問い合わせ
     */
    void startContact() {
        Intent intent = new Intent(this, WebChoiceActivity.class);
        intent.putExtra("INTENT_ACTION_EXTRA_URL", "https://api.example/api/question/contact.php" + "?uuid=" +
                SpAppPref.getPref(this).getString("USER_ID", ""));

        startActivity(intent);
    }

    /**
     * アンケート
     */
    void startChoice(String pid) {
        // An empty pid shows the survey list. Any other value opens that survey's parent page,
        // e.g. pid "7" gives "question_parent.php?pid=7&uuid=" followed by the stored user ID.
        if ("".equals(pid)) {
            //初回表示
            Intent intent = new Intent(this, WebChoiceActivity.class);
            intent.putExtra("INTENT_ACTION_EXTRA_URL", String.format("https://api.example/api/question/question_list.php" + "?uuid=%s",
                    SpAppPref.getPref(this).getString("USER_ID", "")));

            startActivity(intent);
        } else {
            Intent intent = new Intent(this, WebChoiceActivity.class);
            intent.putExtra("INTENT_ACTION_EXTRA_URL", String.format("https://api.example/api/question/question_parent.php" + "?pid=%s&uuid=%s",
                    pid, SpAppPref.getPref(this).getString("USER_ID", "")));

            startActivity(intent);
        }
    }

    /**
     * ウォーキングイベント
     */
    void startStep(){
        Intent intent = new Intent(this, WebHosuuActivity.class);
        intent.putExtra("url", "https://api.example/api/pedometer/pedometer_steps.php"
                + "?uuid=" + SpAppPref.getPref(this).getString("USER_ID", ""));

        startActivity(intent);
    }

    /**
     * スタンプガチャ
     */
    void startGachaTop(){
        Intent intent = new Intent(this, WebGachaActivity.class);
        intent.putExtra("url", "https://api.example/api/gacha/gacha_top.php"
                + "?uuid=" + SpAppPref.getPref(this).getString("USER_ID", ""));

        startActivity(intent);
    }

    /**
     * QR
     */
    void startQrGacha(){
        Intent intent = new Intent(this, QrGachaActivity.class);
        startActivity(intent);
    }

    /**
     * キーワード
     */
    void startKeywordGacha(){
        Intent intent = new Intent(this, WebGachaActivity.class);
        intent.putExtra("url", "https://api.example/api/gacha/input_code.php"
                + "?uuid=" + SpAppPref.getPref(this).getString("USER_ID", ""));

        startActivity(intent);
    }

    /**
     * 無料ガチャ
     */
    void startFreeGacha() {
        Intent intent = new Intent(this, WebGachaActivity.class);
        intent.putExtra("url", "https://api.example/api/gacha/gacha_free_list.php"
                + "?uuid=" + SpAppPref.getPref(this).getString("USER_ID", ""));
        startActivity(intent);
    }


    /**
     * 各プレゼント詳細ページを呼び出す
     *
     * @param param
     *     urlからとってきた特定の文字列
     */
    private void movePrizePage(String param) {

        String userId = SpAppPref.getPref(this).getString("USER_ID", "");

        // Hands the user ID and the prize key to PrizeCheckManager and runs it on AsyncTask's
        // thread pool rather than on the UI thread; this method starts no screen itself.
        new PrizeCheckManager(this, userId, param, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showServerErrorDialog()
    {
        // Because OK finishes the activity, a failed coupon lookup also closes this history
        // screen.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("ネットワークに接続出来ません。 電波の良いところで再度試してください。");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.create().show();
    }

    /**
     * Shows a message with an OK button that only dismisses it. It uses the AndroidX builder and,
     * unlike showServerErrorDialog, leaves the screen open.
     */
    private void showMessageDialog(String message)
    {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    /**
     * Catches ActivityNotFoundException and logs it under TAG, so a link with no handling app does
     * not crash the screen; it returns false on either path.
     */
    boolean startActivitySafely(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return false;
    }
}
