/*
 * Shows the prize list in a WebView, loaded either from the intent's URL or from a list URL built
 * with the stored user id, and logs an analytics event on creation. Every navigation goes through
 * commonShouldOverrideUrlLoading. It keeps only the ad page in the WebView, sends prize links to
 * PrizeFormActivity and present and forms pages to WebPrizeActivity, and sends the rest to outside
 * apps. isKoukokuPage is set as each page starts, and isNewActivity is set when a prize form opens
 * and cleared on resume. Together they let onStop move the WebView back off the ad page once a
 * form has been opened from it.
 */
package jp.co.lorretix.umkapp;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.firebase.analytics.FirebaseAnalytics;

import mylib.ServerErrorDialog;
import mylib.SslAlertDialog;

public class WebPrizeListActivity extends BaseActivity {
    public static final String INTENT_ACTION_EXTRA_URL = "INTENT_ACTION_EXTRA_URL";

    protected WebView mWv;
    protected FrameLayout mMainContents;

    private boolean mLoadingPage = false;
    /**
     * True while the current load is the ad page; set again on every onPageStarted.
     */
    private boolean isKoukokuPage = false;
    /**
     * True from launching PrizeFormActivity until the next onResume or the goBack in onStop.
     */
    private boolean isNewActivity = false;

    protected FirebaseAnalytics mAnalytics;

    static final String TAG = "WebPrizeListActivity";
    static final boolean DEBUG = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prize_list);

        // Analytics
        mAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle analyticsBundle = new Bundle();
        // Logged with an empty bundle on every creation, including re-creation.
        mAnalytics.logEvent("umk_prize_select", analyticsBundle);

        // create web view for top page
        mMainContents = (FrameLayout) findViewById(R.id.contents_frame);
        mWv = new WebView(this);
        mMainContents.addView(mWv, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        initWebView();

        // check intent
        final Intent intent = getIntent();
        if (intent != null ) {
            String strUrl = intent.getStringExtra(INTENT_ACTION_EXTRA_URL);
            // An explicit URL wins, and the return skips the default list URL.
            if (strUrl != null) {
                mWv.loadUrl(strUrl);
                return;
            }
        }

        SharedPreferences sp = SpAppPref.getPref(this);
        // With no stored id the parameter is sent empty, ending the URL in user_id= .
        String userId = sp.getString("USER_ID", "");
        String strUrl = "https://api.example/api/public_html/prize_list4.php?is_appli=2&user_id="+userId;
        mWv.loadUrl(strUrl);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if( keyCode == KeyEvent.KEYCODE_BACK ) {
            if( mLoadingPage ) {
                // if page loading and stop page, app will not end, doon't confuse user
                // if user pressed again, DO not stop loading, just move back
                mWv.stopLoading();
                mLoadingPage = false;
                return true;
            } else {
                if (mWv != null && mWv.canGoBack()) {
                    mWv.goBack();
                    return true;
                }
            }
        }

        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onResume() {
        super.onResume();
        if (mWv != null) {
            // Clearing here means onStop acts only on the stop that follows launching a prize
            // form, not on later ones.
            isNewActivity = false;
            mWv.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // try to stop loading
        if(mLoadingPage ) {
            if(mWv != null) {
                mWv.stopLoading();
                mLoadingPage = false;
            }
        }

        if (mWv != null) {
            mWv.onPause();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Runs once the prize form covers this activity. History steps back off the ad page, or
        // the activity finishes when the ad page was the first entry.
        if(isKoukokuPage && isNewActivity) {
            if (mWv != null) {
                if (mWv.canGoBack()) {
                    mWv.goBack();
                    isNewActivity = false;
                } else {
                    finish();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mWv != null) {
            mMainContents.removeView(mWv);
            mWv.removeAllViews();
            mWv.destroy();
            mWv = null;
        }
    }

    protected void initWebView() {

        final WebView wv = mWv;

        wv.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView wv, String url) {
                // Both overloads share one routing method, so old and new WebView callbacks behave
                // the same.
                return commonShouldOverrideUrlLoading(url);
            }

            @Override
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public boolean shouldOverrideUrlLoading(WebView wv, WebResourceRequest request) {
                String url = request.getUrl().toString();
                return commonShouldOverrideUrlLoading(url);
            }

            // 正しくない SSL 証明書に関するエラーで、フレーム ロードのキャンセルを通知します。
            @Override
            public void onReceivedSslError(WebView wv, SslErrorHandler handler, SslError error) {
                new SslAlertDialog(handler, WebPrizeListActivity.this).show();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // A prefix match, so the ad page with any query string counts.
                if (url.startsWith("https://api.example/api/prize_koukoku.php")) {
                    isKoukokuPage = true;
                } else {
                    isKoukokuPage = false;
                }
                mLoadingPage = true;
            }

            @Override
            public void onPageFinished(WebView wv, String url) {
                mLoadingPage = false;
            }

            // wrong host（ミスINPUTも含む）URLの場合 と 圏外 のイベントを同じIF で処理
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // ブラウザのエラーかサーバからのステータスか
                if (errorCode < 0) {
                    // エラーの場合ホームページを読ませない
                    view.loadData("", "text/html", "utf-8");

                    ServerErrorDialog.createServerErrorDialog(WebPrizeListActivity.this).show();
                }

            }
        });

        WebSettings settings = wv.getSettings();
        settings.setJavaScriptEnabled(true);

        settings.setUseWideViewPort(true);
        // Zoom controls are off here, unlike in WebPrizeActivity.
        settings.setBuiltInZoomControls(false);
        settings.setLoadWithOverviewMode(true);

        wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    }

    /**
     * Returns false only for the ad page so the WebView loads it; every other URL is handled
     * outside this WebView and returns true.
     */
    private boolean commonShouldOverrideUrlLoading(String url) {

        // to prize info activity
        if (url.startsWith("in-app://prize/")) {
            // jump to the on-app system
            final Intent intent = new Intent( WebPrizeListActivity.this, PrizeFormActivity.class );

            intent.putExtra("INTENT_ACTION_EXTRA_ID", url.substring(15));

            startActivity(intent);
            isNewActivity = true;
            return true;
        }

        // to webview
        if (url.startsWith("https://api.example/api/prize_koukoku.php")) {
            return false;
        }

        // to browser
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        // PDFs are checked before the host rule, so a PDF on the station site still opens
        // externally.
        if (extension != null && extension.contains("pdf")) {
            Uri webpage = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
            startActivitySafely(intent);
            return true;
        }

        // Present and forms pages open in WebPrizeActivity, which keeps them in its own WebView.
        if (url.startsWith("https://www.station.example/present/") ||
                url.startsWith("https://www.station.example/forms/")) {

            // jump to the on-app system
            final Intent intent = new Intent( WebPrizeListActivity.this, WebPrizeActivity.class );
            intent.putExtra(WebPrizeActivity.INTENT_ACTION_EXTRA_URL, url);
            startActivity(intent);
            return true;

        } else {
            // Any other URL, including other pages of the station site, goes to an outside app.
            Uri webpage = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
            startActivitySafely(intent);
            return true;
        }
    }

    /**
     * Swallows a missing handler so an unopenable link does nothing; returns false on every path.
     */
    boolean startActivitySafely(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
        return false;
    }

    void startChoice(String url) {
    }

}
