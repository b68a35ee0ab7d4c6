package jp.co.lorretix.umkapp;

import android.app.AlertDialog;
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
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.net.MalformedURLException;
import java.net.URL;

import mylib.PrizeCheckManager;

import org.apache.commons.io.FilenameUtils;

/**
 * Full-screen WebView activity for the gacha pages; it builds its header close action, WebView
 * settings and navigation routing in onCreate.
 */
public class WebGachaActivity extends BaseActivity {

    static final boolean DEBUG = false;
    /**
     * Extra key that onCreate reads for the start URL; startGachaTop and startKeywordGacha use the
     * same literal "url" when relaunching this class.
     */
    static final String INTENT_ACTION_EXTRA_URL = "url";
    static final String TAG = "WebGacha";
    static final String INTENT_EXTRA_KEY_RETUN_FLAG = "ReturnFlag";

    /**
     * Builder set up by createHomeAlertDialog and shown by the close icon and the back key; it
     * stays null when onCreate returns after a failed network check, which is why dispatchKeyEvent
     * tests it.
     */
    AlertDialog.Builder dispHomeDialog;
    WebView webView;

    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * File name of the last page handled by onPageStarted; it starts empty so the first page
     * always counts, and it stops repeated events when the same file starts loading again.
     */
    String currentPage = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FirebaseAnalytics インスタンスの初期化
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // The no-title feature has to be requested before setContentView adds content, or the
        // framework rejects the request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_web2);

        // With no network, only the error dialog is shown; webView and dispHomeDialog stay null,
        // and the lifecycle and key handlers below check for that.
        if (!AppModel.checkNetwork(this)) {
            showServerErrorDialog();
            return;
        }

        // May be null when the extra is missing; isAppUrl treats null as not an app URL.
        final String url = getIntent().getStringExtra(INTENT_ACTION_EXTRA_URL);

        findViewById(R.id.btnHeaderBack).setVisibility(View.GONE);
        View iconClose = findViewById(R.id.ic_close);
        iconClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dispHomeDialog.show();
            }
        });
        // The close-icon listener only reads dispHomeDialog when clicked, so building the dialog
        // after setting the listener still leaves it ready in time.
        createHomeAlertDialog();

        webView = findViewById(R.id.webView);
        // Blocks http subresources inside an https page.
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        webView.getSettings().setJavaScriptEnabled(true);
        // The JavaScript bridge named "umkapp" is added only when the starting URL has the api
        // prefix, and that choice is made once here from the start URL alone.
        if (isAppUrl(url)) {
            webView.addJavascriptInterface(new RnbJavascriptInterface(this), "umkapp");
        }
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // Clears the memory and disk cache before the first load so the page is fetched fresh;
        // LOAD_DEFAULT then allows caching for later loads in this session.
        webView.clearCache(true);
        webView.loadUrl(url);
        webView.setWebChromeClient(new WebChromeClient() {});

        // Both overrides send the URL string to one router: the String form is called on older
        // platform levels and the WebResourceRequest form on newer ones.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String strUrl) {
                return commonShouldOverrideUrlLoading(strUrl);
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return commonShouldOverrideUrlLoading(request.getUrl().toString());
            }
            @Override
            public void onPageStarted (WebView view, String url, Bitmap favicon) {
                try {
                    URL pageUrl = new URL(url);
                    String name = FilenameUtils.getName(pageUrl.getPath());
                    // currentPage is updated for any new name, even one with no event, so the
                    // sequence gacha_top.php, other.php, gacha_top.php logs umk_gacha_top twice;
                    // when name is null, equals(null) is false and the null test then skips the
                    // block.
                    if (! currentPage.equals(name) && name != null) {
                        Bundle eventParam = new Bundle();
                        if (name.equals("gacha_play.php")) {
                            mFirebaseAnalytics.logEvent("umk_gacha_play", eventParam);
                        } else if (name.equals("gacha_top.php")) {
                            mFirebaseAnalytics.logEvent("umk_gacha_top", eventParam);
                        } else if (name.equals("gacha_description.php")) {
                            mFirebaseAnalytics.logEvent("umk_gacha_description", eventParam);
                        } else if (name.equals("gacha_log.php")) {
                            mFirebaseAnalytics.logEvent("umk_gacha_log", eventParam);
                        } else if (name.equals("input_code.php")) {
                            mFirebaseAnalytics.logEvent("umk_gacha_input_code", eventParam);
                        } else if (name.equals("code_check.php")) {
                            mFirebaseAnalytics.logEvent("umk_gacha_code_check", eventParam);
                        } else if (name.equals("ex_app.php")) {
                            mFirebaseAnalytics.logEvent("umk_gacha_ex_app", eventParam);
                        } else if (name.equals("ex_conf.php")) {
                            mFirebaseAnalytics.logEvent("umk_gacha_ex_comp", eventParam);
                        } else if (name.equals("gacha_disp_result.php")) {
                            mFirebaseAnalytics.logEvent("umk_gacha_disp_result", eventParam);
                        }
                        // Updated only when the page name changed, so repeated starts of the same
                        // file log nothing.
                        currentPage = name;
                    }
                } catch (MalformedURLException e) {
                }
            }
        });

        webView.setVisibility(View.VISIBLE);
    }

    /**
     * Returns true when the WebView must not load the URL because it was handed to another screen
     * or app, and false to let the WebView load it in place.
     */
    private boolean commonShouldOverrideUrlLoading(String strUrl) {
        SharedPreferences prefs = SpAppPref.getPref(WebGachaActivity.this);
        String uuid = prefs.getString("USER_ID", "");

        if (strUrl.startsWith("in-app://")) {
            // Set only for a prize link that carries an id, so this activity stays open while
            // PrizeCheckManager runs with it as context.
            Boolean backFlg = false;
            if(strUrl.startsWith("in-app://web/")){
                String newUrl = strUrl.substring(13);
                Intent intent = new Intent(WebGachaActivity.this, WebActivity.class);
                intent.putExtra("INTENT_ACTION_EXTRA_URL", newUrl);
                startActivity(intent);
            } else if(strUrl.startsWith("in-app://history/")) {
                Intent intent = new Intent(WebGachaActivity.this, NotificationHistoryActivity.class);
                intent.putExtra("tab", "push");
                startActivity(intent);
            } else if(strUrl.startsWith("in-app://information/")) {
                Intent intent = new Intent(WebGachaActivity.this, NotificationHistoryActivity.class);
                intent.putExtra("tab", "info");
                startActivity(intent);
            } else if(strUrl.startsWith("in-app://message_box/")) {
                Intent intent = new Intent(WebGachaActivity.this, NotificationHistoryActivity.class);
                intent.putExtra("tab", "msg");
                startActivity(intent);
            } else if(strUrl.startsWith("in-app://movie/")) {
                startMovie();
            } else if(strUrl.startsWith("in-app://message/")) {
                startMessage();
            } else if(strUrl.startsWith("in-app://prize/")) {
                String newUrl = strUrl.substring(15);
                if (newUrl.isEmpty()) {
                    startPrize();
                } else {
                    backFlg = true;
                    movePrizePage(newUrl);
                }
            } else if(strUrl.startsWith("in-app://shopping/")) {
                startShopping();
            } else if(strUrl.startsWith("in-app://news/")) {
                startNews();
            } else if(strUrl.startsWith("in-app://eat/")) {
                startGourmet();
            } else if(strUrl.startsWith("in-app://home_youtube/")) {
                Intent intent = new Intent(WebGachaActivity.this, MainActivity.class);
                intent.putExtra("target", "in-app://home_youtube/");
                startActivity(intent);
            } else if(strUrl.startsWith("in-app://weather/")) {
                startWeather();
            } else if(strUrl.startsWith("in-app://event/")) {
                startEvent();
            } else if(strUrl.startsWith("in-app://doctor/")) {
                startDoctor();
            } else if(strUrl.startsWith("in-app://bousai/")) {
                startBousai();
            } else if(strUrl.startsWith("in-app://traffic/")) {
                startTraffic();
            } else if(strUrl.startsWith("in-app://website/")) {
                startWebsite();
            } else if(strUrl.startsWith("in-app://bouhan/")) {
                startBouhan();
            } else if(strUrl.startsWith("in-app://viewing/")) {
                startViewing();
            } else if(strUrl.startsWith("in-app://ticket/")) {
                startTicket();
            } else if(strUrl.startsWith("in-app://coupon/")) {

                // Coupon routing is decided by an async task: onDone opens CouponActivity when
                // isOpen is true and otherwise opens WebCouponActivity on the coming-soon page.
                MainActivity.CouponBehaviorTask task = new MainActivity.CouponBehaviorTask(new MainActivity.CouponBehaviorTask.Listener(){
                    @Override
                    public void onServerError() {
                        // finish() runs right after the task starts, so by the time of a server
                        // error the activity is usually finishing, and the dialog is skipped then.
                        if (isFinishing() || isDestroyed()) return;
                        showServerErrorDialog();
                    }
                    @Override
                    public void onDone(boolean isOpen) {
                        if(isOpen){
                            Log.v("Coupon", "couponButton");
                            Intent intent = new Intent(WebGachaActivity.this, CouponActivity.class);
                            startActivity(intent);
                        }else {
                            Intent intent = new Intent(WebGachaActivity.this, WebCouponActivity.class);
                            intent.putExtra("INTENT_ACTION_EXTRA_URL", "https://api.example/api/coupon2/coupon_coming.php");
                            startActivity(intent);
                        }
                    }
                });
                // THREAD_POOL_EXECUTOR lets the task run alongside other AsyncTasks instead of
                // waiting in the default serial queue.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            } else if(strUrl.startsWith("in-app://coupon_shop/")) {

                // The stored user id is appended as is and is empty when none is saved; the
                // coupon_event and takeout branches build their list URLs the same way.
                String url = "https://api.example/api/coupon2/coupon_shop_list.php?user_id=" + prefs.getString("USER_ID", "");
                Intent intent = new Intent(WebGachaActivity.this, WebCouponActivity.class);
                intent.putExtra("INTENT_ACTION_EXTRA_URL", url);
                startActivity(intent);

            } else if(strUrl.startsWith("in-app://coupon_event/")) {

                String url = "https://api.example/api/coupon2/coupon_event_list.php?user_id=" + prefs.getString("USER_ID", "");
                Intent intent = new Intent(WebGachaActivity.this, WebCouponActivity.class);
                intent.putExtra("INTENT_ACTION_EXTRA_URL", url);
                startActivity(intent);

            } else if(strUrl.startsWith("in-app://takeout/")) {

                String url = "https://api.example/api/coupon2/coupon_takeout_list.php?user_id=" + prefs.getString("USER_ID", "");
                Intent intent = new Intent(WebGachaActivity.this, WebCouponActivity.class);
                intent.putExtra("INTENT_ACTION_EXTRA_URL", url);
                startActivity(intent);

            } else if(strUrl.startsWith("in-app://stamprally/")) {
                startStamprally();
            } else if(strUrl.startsWith("in-app://contact")) {
                startContact();
            } else if(strUrl.startsWith("in-app://enquete/")) {
                String newUrl = strUrl.substring(17);
                startChoice(newUrl);
            } else if(strUrl.startsWith("in-app://pedometer/")) {
                startStep();
            } else if(strUrl.startsWith("in-app://gacha_top/")) {
                startGachaTop();
            } else if(strUrl.startsWith("in-app://keyword_gacha/")) {
                startKeywordGacha();
            } else if(strUrl.equals("in-app://top/")) {
                Intent intent = new Intent(WebGachaActivity.this, MainActivity.class);
                // CLEAR_TOP brings an existing MainActivity forward and closes the activities
                // above it in the task.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else if(strUrl.startsWith("in-app://gacha-qr/")) {
                 // Returns before the finish step, so this gacha page stays under the QR screen in
                 // the back stack.
                 startActivitySafely(new Intent(this, QrGachaActivity.class));
                // FirebaseAnalytics
                Bundle eventParam = new Bundle();
                mFirebaseAnalytics.logEvent("umk_gacha_qr", eventParam);
                return true;
            } else if(strUrl.startsWith("in-app://link_url/")) {
                String newUrl = strUrl.substring(18);
                Uri uri = Uri.parse(newUrl);
                Intent openIntent = new Intent(Intent.ACTION_VIEW, uri);
                startActivitySafely(openIntent);
                return true;
            }

            // Reached by every other in-app branch, including links that matched no prefix.
            if (!backFlg) {
                finish();
            }

            return true;
        } else if (strUrl.startsWith("http:") || strUrl.startsWith("https:")) {
            Uri uri = Uri.parse(strUrl);
            // getFileExtensionFromUrl returns an empty string rather than null when there is no
            // extension; contains("pdf") matches any extension that includes those letters.
            String extension = MimeTypeMap.getFileExtensionFromUrl(strUrl);

            if (extension != null && extension.contains("pdf")) {
                Intent openIntent = new Intent(Intent.ACTION_VIEW, uri);
                startActivitySafely(openIntent);
                return true;
            } else if (strUrl.startsWith("https://api.example/api/")) {
            } else {
                Intent openIntent = new Intent(Intent.ACTION_VIEW, uri);
                startActivitySafely(openIntent);
                return true;
            }
        } else {
            // Any other scheme is handed to the system as ACTION_VIEW; if no app can handle it,
            // startActivitySafely only logs.
            Uri uri = Uri.parse(strUrl);
            Intent openIntent = new Intent(Intent.ACTION_VIEW, uri);
            startActivitySafely(openIntent);
            return true;
        }

        return false;

    }

    /**
     * Prefix test on the start URL; a null URL gives false.
     */
    private static boolean isAppUrl(String url) {
        return url != null && url.startsWith("https://api.example/api/");
    }

    /**
     * Launches the intent and logs instead of crashing when no activity can handle it; it returns
     * false in every case, and the callers here ignore the value.
     */
    boolean startActivitySafely(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("WebView", "Unable to launch. intent=" + intent, e);
        }
        return false;
    }


    //ハードウェアメニューを使わないようにする
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are handled: the menu key is consumed, and back shows the home
        // dialog instead of going back in WebView history; when setup stopped early the dialog is
        // null and back falls through to the default handling.
        if(event.getAction() == KeyEvent.ACTION_DOWN) {
            if(event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
                return true;
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && dispHomeDialog != null) {
                dispHomeDialog.show();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    // onCreate->onStart->onResume
    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * The OK button finishes the activity; this dialog is used when the network check fails and
     * when the coupon task reports a server error.
     */
    private void showServerErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(WebGachaActivity.this);
        builder.setMessage(R.string.msg_network_ng);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Titled error dialog for a string resource; OK only dismisses it.
     */
    private void showErrorDialog(int res) {
        AlertDialog.Builder builder = new AlertDialog.Builder(WebGachaActivity.this);
        builder.setTitle("エラー");
        builder.setMessage(res);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The builder is kept in a field so each show() call makes a fresh dialog from the same
     * settings.
     */
    private void createHomeAlertDialog() {
        dispHomeDialog = new AlertDialog.Builder(this);

        dispHomeDialog.setTitle(R.string.gacha_dialog_title);
        dispHomeDialog.setMessage(R.string.gacha_dialog_msg);

        // OK returns to MainActivity, closing the activities above it, and finishes this page.
        dispHomeDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Intent intent = new Intent(WebGachaActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
        dispHomeDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
        });
        dispHomeDialog.create();
    }

    /**
     * Resumes WebView timers and script work paused in onPause; the null check covers an activity
     * whose setup stopped at the network check.
     */
    @Override
    public void onResume(){
        super.onResume();
        if( webView!=null ) {
            webView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if( webView!=null ) {
            webView.onPause();
        }
    }

    /**
     * Clears history and cache, then destroys the WebView and nulls the field so later lifecycle
     * calls skip it.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();

        if( webView!=null ) {
            webView.removeAllViews();
            webView.clearHistory();
            webView.clearCache(true);
            webView.destroy();
            webView = null;
        }
    }

    /**
     * Opens the station news page in WebActivity under the literal INTENT_ACTION_EXTRA_URL key;
     * startGourmet, startEvent, startWebsite and startBouhan follow the same pattern with other
     * fixed pages.
     */
    void startNews() {
        Intent intent = new Intent(WebGachaActivity.this, WebActivity.class);
        intent.putExtra("INTENT_ACTION_EXTRA_URL", "https://www.station.example/news/#from_app");
        startActivity(intent);
    }

    void startGourmet() {
        Intent intent = new Intent(WebGachaActivity.this, WebActivity.class);
        intent.putExtra("INTENT_ACTION_EXTRA_URL", "https://www.station.example/tenpo/#from_app");
        startActivity(intent);
    }

    void startMovie() {
        startActivity(new Intent(WebGachaActivity.this, ContributionProgramActivity.class));
    }

    void startMessage() {
        startActivity(new Intent(WebGachaActivity.this, MessageProgramActivity.class));
    }

    void startPrize() {
        startActivity(new Intent(WebGachaActivity.this, WebPrizeListActivity.class));
    }

    void startShopping() {
        startActivity(new Intent(WebGachaActivity.this, WebPaymentPrizeListActivity.class));
    }

    void startEvent() {
        Intent intent = new Intent(WebGachaActivity.this, WebActivity.class);
        intent.putExtra("INTENT_ACTION_EXTRA_URL", "https://www.station.example/event/");
        startActivity(intent);
    }

    /**
     * Uses startActivitySafely, so a device with no browser only logs the failure.
     */
    void startDoctor() {
        Uri uri = Uri.parse("https://www.iryou.teikyouseido.mhlw.go.jp/znk-web/juminkanja/S2310/initialize?pref=45");
        Intent openIntent = new Intent(Intent.ACTION_VIEW, uri);
        startActivitySafely(openIntent);
    }

    void startBousai() {
        Intent intent = new Intent(WebGachaActivity.this, WebBousaiActivity.class);
        intent.putExtra("INTENT_ACTION_EXTRA_URL", "https://api.example/api/public_html/bousai_list.php");
        startActivity(intent);
    }

    void startTraffic() {
        Intent intent = new Intent(WebGachaActivity.this, WebTrafficActivity.class);
        intent.putExtra("INTENT_ACTION_EXTRA_URL", "https://api.example/api/public_html/traffic_list.php");
        startActivity(intent);
    }

    void startWebsite() {
        Intent intent = new Intent(WebGachaActivity.this, WebActivity.class);
        intent.putExtra("INTENT_ACTION_EXTRA_URL", "https://www.station.example/umksns.html");
        startActivity(intent);
    }

    void startBouhan() {
        Intent intent = new Intent(WebGachaActivity.this, WebActivity.class);
        intent.putExtra("INTENT_ACTION_EXTRA_URL", "https://api.example/api/suspicious_info.php");
        startActivity(intent);
    }

    /**
     * The tomorrow flag is false.
     */
    void startWeather() {
        Intent intent = new Intent(WebGachaActivity.this, WebWeatherActivity.class);
        intent.putExtra("INTENT_ACTION_EXTRA_TOMORROW", false);
        startActivity(intent);
    }

    void startViewing() {
        startActivity(new Intent(WebGachaActivity.this, WatchActivity.class));
    }

    /**
     * The user id is appended raw and is empty when no id is stored.
     */
    void startTicket() {
        SharedPreferences prefs = SpAppPref.getPref(WebGachaActivity.this);
        String uuid = prefs.getString("USER_ID", "");

        Intent intent = new Intent(WebGachaActivity.this, WebActivity.class);
        intent.putExtra("INTENT_ACTION_EXTRA_URL", "https://api.example/api/public_html/movie_list.php?uuid=" + uuid);
        startActivity(intent);
    }

    /**
     * This screen gets its URL under the "url" key rather than INTENT_ACTION_EXTRA_URL.
     */
    void startStamprally() {
        Intent intent = new Intent(WebGachaActivity.this, WebStamprallyActivity.class);
        intent.putExtra("url", "https://api.example/api/stamprally/stamprally_list.php");
        startActivity(intent);
    }

    void startContact() {
        SharedPreferences prefs = SpAppPref.getPref(WebGachaActivity.this);
        String uuid = prefs.getString("USER_ID", "");

        Intent intent = new Intent(WebGachaActivity.this, WebChoiceActivity.class);
        intent.putExtra("INTENT_ACTION_EXTRA_URL", "https://api.example/api/question/contact.php?uuid=" + uuid);
        startActivity(intent);
    }

    void startChoice(String url) {
        if ("".equals(url)) {
            SharedPreferences prefs = SpAppPref.getPref(WebGachaActivity.this);
            Intent intent = new Intent(WebGachaActivity.this, WebChoiceActivity.class);
            intent.putExtra("INTENT_ACTION_EXTRA_URL", String.format("https://api.example/api/question/question_list.php?uuid=%s", prefs.getString("USER_ID", "")));
            startActivity(intent);
        } else {
            SharedPreferences prefs = SpAppPref.getPref(WebGachaActivity.this);
            Intent intent = new Intent(WebGachaActivity.this, WebChoiceActivity.class);
            intent.putExtra("INTENT_ACTION_EXTRA_URL", String.format("https://api.example/api/question/question_parent.php?pid=%s&uuid=%s", url, prefs.getString("USER_ID", "")));
            startActivity(intent);
        }
    }

    /**
     * Passes the pedometer steps URL with the stored user id under the "url" key.
     */
    void startStep() {
        Intent intent = new Intent(WebGachaActivity.this, WebHosuuActivity.class);
        intent.putExtra("url", "https://api.example/api/pedometer/pedometer_steps.php?uuid=" + SpAppPref.getPref(WebGachaActivity.this).getString("USER_ID", ""));
        startActivity(intent);
    }

    /**
     * Starts a new instance of this activity on the gacha top page; the in-app router then
     * finishes the current instance, so the new one replaces it.
     */
    void startGachaTop() {
        Intent intent = new Intent(WebGachaActivity.this, WebGachaActivity.class);
        intent.putExtra("url", "https://api.example/api/gacha/gacha_top.php?uuid=" + SpAppPref.getPref(WebGachaActivity.this).getString("USER_ID", ""));
        startActivity(intent);
    }

    /**
     * Same relaunch as startGachaTop, but starting at input_code.php, which onPageStarted logs as
     * umk_gacha_input_code.
     */
    void startKeywordGacha() {
        Intent intent = new Intent(WebGachaActivity.this, WebGachaActivity.class);
        intent.putExtra("url", "https://api.example/api/gacha/input_code.php?uuid=" + SpAppPref.getPref(WebGachaActivity.this).getString("USER_ID", ""));
        startActivity(intent);
    }

    /**
     * Runs the prize check on the thread pool with this activity, the stored user id and the prize
     * id; the caller keeps the activity open while it runs.
     */
    private void movePrizePage(String prize_id) {
        SharedPreferences prefs = SpAppPref.getPref(WebGachaActivity.this);
        String uuid = prefs.getString("USER_ID", "");

        PrizeCheckManager prizeCheckTask = new PrizeCheckManager(WebGachaActivity.this, uuid, prize_id, true);
        prizeCheckTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return;
    }

    /**
     * Message-only dialog built with the androidx AlertDialog builder; OK only dismisses it.
     */
    private void showMessageDialog(String message) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(WebGachaActivity.this);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        androidx.appcompat.app.AlertDialog dialog = builder.create();
        dialog.show();
    }
}
