package jp.co.lorretix.umkapp;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * スタンプラリーのページ。ページのQRリンクからQrStamprallyActivityを開く。
 */
public class WebStamprallyActivity extends BaseActivity {

    /**
     * Extra key that holds the page URL to load.
     */
    static final String INTENT_ACTION_EXTRA_URL = "url";
    static final String TAG = "WebStamprally";

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_web2);

        final String url = getIntent().getStringExtra(INTENT_ACTION_EXTRA_URL);

        findViewById(R.id.btnHeaderBack).setVisibility(View.GONE);

        // -------------------
        // ヘッダーの「閉じる」ボタンの処理
        // -------------------
        findViewById(R.id.ic_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(WebStamprallyActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
            }
        });

        webView = findViewById(R.id.webView);
        // Mixed content is always allowed, so an https page can load http subresources.
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        webView.getSettings().setJavaScriptEnabled(true);
        // スポットIDをアプリに渡すためのインターフェース（自サーバーのページのみ）
        if (isAppUrl(url)) {
            webView.addJavascriptInterface(new RnbJavascriptInterface(this), "umkapp");
        }
        // Pinch zoom works, but the on-screen zoom buttons are hidden.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.getSettings().setDomStorageEnabled(true);
        // LOAD_CACHE_ELSE_NETWORK prefers cached copies, but clearCache(true) right after it also
        // empties the disk cache, so the first page is fetched fresh.
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webView.clearCache(true);
        webView.loadUrl(url);
        webView.setWebChromeClient(new WebChromeClient() {});
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String strUrl) {
                return commonShouldOverrideUrlLoading(strUrl);
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return commonShouldOverrideUrlLoading(request.getUrl().toString());
            }
        });
        webView.setVisibility(View.VISIBLE);
    }

    /**
     * The order of the checks matters: the QR scheme is tested before the API prefix. For example,
     * an https page outside the prefix is sent to a browser and true is returned, so the WebView
     * stays on the current page.
     */
    private boolean commonShouldOverrideUrlLoading(String strUrl) {
        if (strUrl.startsWith("in-app://stamprally_qr/")) {
            // QRコード読み取り
            startActivitySafely(new Intent(this, QrStamprallyActivity.class));
            return true;
        } else if (isAppUrl(strUrl)) {
            return false;
        }
        // それ以外はブラウザなど外部アプリで開く
        startActivitySafely(new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl)));
        return true;
    }

    /**
     * Safe to call with null; a null URL counts as not an app URL.
     */
    private static boolean isAppUrl(String url) {
        return url != null && url.startsWith("https://api.example/api/");
    }

    /**
     * Returns false in every path that returns, and both callers ignore the result. A failed
     * launch is only logged, under the "WebView" tag.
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
        // Only MENU key-downs are swallowed; BACK and every other key go to super.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            webView.removeAllViews();
            // On destruction, history and the disk cache are cleared before destroy, and the field
            // is nulled for the null checks.
            webView.clearHistory();
            webView.clearCache(true);
            webView.destroy();
            webView = null;
        }
    }
}
