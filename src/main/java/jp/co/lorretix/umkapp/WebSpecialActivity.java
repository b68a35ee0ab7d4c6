/*
 * Shows one web page, taken from the "url" extra, in a full-screen WebView with no title bar and
 * with the header back button hidden. Links with http: or https: load in place, and any other
 * scheme goes to another app through ACTION_VIEW. The close button and the hardware back key both
 * call close(). close() starts MainActivity, or the class named in the "nextActivity" extra,
 * passes on the isYouTubeLive flag (false when absent), and then finishes this screen. The WebView
 * is resumed, paused and destroyed along with the activity.
 */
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
 * 緊急イベントのページ。閉じるとスプラッシュが開くはずだった画面（なければMainActivity）へ進む。
 */
public class WebSpecialActivity extends BaseActivity {

    /**
     * Keys for extras read from the starting intent; IS_YOUTUBE_LIVE is also written onto the
     * intent that close() sends.
     */
    static final String INTENT_ACTION_EXTRA_URL = "url";
    static final String IS_YOUTUBE_LIVE = "isYouTubeLive";
    static final String INTENT_EXTRA_NEXT_ACTIVITY = "nextActivity";
    static final String TAG = "WebSpecial";

    /**
     * Set in onCreate and cleared in onDestroy, which is why the lifecycle methods check it for
     * null.
     */
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to come before setContentView, because calling it after the
        // content is set throws.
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
                close();
            }
        });

        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // With LOAD_NO_CACHE every load goes to the network instead of using cached copies.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.setWebChromeClient(new WebChromeClient() {});
        // Both overloads are overridden because older platform levels call the String version and
        // newer ones the WebResourceRequest version; both go through the same check.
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
        webView.loadUrl(url);
        webView.setVisibility(View.VISIBLE);
    }

    /**
     * Returns false to let the WebView load the URL itself and true when the load is taken over.
     * The prefix test is case-sensitive. For example, a tel: link is not http(s), so an
     * ACTION_VIEW intent is started and true is returned. If no app handles it, the failure is
     * only logged and the WebView still stays on the current page.
     */
    private boolean commonShouldOverrideUrlLoading(String strUrl) {
        // http(s)はこの画面で表示、それ以外（tel: など）は外部アプリで開く
        if (strUrl.startsWith("http:") || strUrl.startsWith("https:")) {
            return false;
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl)));
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "Unable to launch. url=" + strUrl, e);
        }
        return true;
    }

    /**
     * 次の画面（スプラッシュから来た場合はその次の画面、ホームから来た場合はMainActivity）へ進んで閉じる
     * （スプラッシュから来た場合はライブ配信フラグを引き継ぐ）
     */
    private void close() {
        // The target defaults to MainActivity; a non-null nextActivity extra replaces it with that
        // class name inside this package.
        Intent intent = new Intent(WebSpecialActivity.this, MainActivity.class);
        String next = getIntent().getStringExtra(INTENT_EXTRA_NEXT_ACTIVITY);
        if (next != null) {
            intent.setClassName(WebSpecialActivity.this, next);
        }
        // With CLEAR_TOP plus SINGLE_TOP, an instance of the target already in the task has the
        // activities above it removed and gets the intent through onNewIntent instead of being
        // recreated.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(IS_YOUTUBE_LIVE, getIntent().getBooleanExtra(IS_YOUTUBE_LIVE, false));
        startActivity(intent);
        // Finishing right after the start keeps this page off the back stack.
        finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only ACTION_DOWN is handled, so the matching key-up events go to super. MENU is
        // swallowed, and BACK closes the screen instead of going back through the WebView history.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
                return true;
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                close();
                return true;
            }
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
            // Child views are removed before destroy, and the field is nulled so that later
            // lifecycle calls skip the WebView.
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
    }
}
