/*
 * Shows one web page passed in through the intent in a WebView built in code, with a progress bar
 * and a close button, and decides where each link goes. MyWebViewClient sends intent: links, PDFs
 * and other sites to outside apps, keeps station pages loading here, and tracks loads in
 * mLoadingPage, which the back key and onPause read. After a forms page loads, it passes user data
 * into the page through a javascript: URL. The chrome client turns page file pickers into an image
 * picker, and onActivityResult answers whichever picker callback is pending. Lifecycle methods
 * pause and resume the WebView, and onDestroy removes it from its layout before destroying it.
 */
package jp.co.lorretix.umkapp;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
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

import org.json.JSONObject;

import java.net.URISyntaxException;

import mylib.ServerErrorDialog;
import mylib.SslAlertDialog;
import mylib.ViewUtils;

public class WebPrizeActivity extends BaseActivity {
    /**
     * Extra key holding the URL to open; WebPrizeListActivity fills it when it opens present or
     * forms pages.
     */
    public static final String INTENT_ACTION_EXTRA_URL = "INTENT_ACTION_EXTRA_URL";

    private WebView mWv;
    private FrameLayout mMainContents;

    /**
     * True between onPageStarted and onPageFinished; the back key and onPause use it to stop a
     * load in progress instead of navigating.
     */
    private boolean mLoadingPage = false;

    private ProgressBar mProgressBar;

    private int mMode;

    private final static int FILECHOOSER_REQUEST_CODE  = 1;
    private final static String TYPE_IMAGE = "image/*";
    /**
     * Pending callback for the Uri[] file chooser; set in onShowFileChooser, then answered and
     * cleared in onActivityResult.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    /**
     * Pending callback for the single-Uri openFileChooser form, answered and cleared the same way.
     */
    private ValueCallback<Uri> mUploadMessage;

    static final String TAG = "WebPrizeActivity";
    static final boolean DEBUG = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        // create web view for top page
        mMainContents = (FrameLayout) findViewById(R.id.contents_frame);
        mProgressBar = findViewById(R.id.prg_bar);
        // The WebView is inserted at index 0 of the frame, so views already declared in the frame
        // are drawn above it.
        mWv = new WebView(this);
        mMainContents.addView(mWv, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        initWebView();

        // check intent
        final Intent intent = getIntent();
        if (intent != null ) {
            String strUrl = intent.getStringExtra(INTENT_ACTION_EXTRA_URL);
            // With no URL extra nothing is loaded and the WebView stays blank.
            if (strUrl != null) {
                mWv.loadUrl(strUrl);
            }
        }

        (findViewById(R.id.ic_close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ViewUtils.protect(view);
                finish();
            }
        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if( keyCode == KeyEvent.KEYCODE_BACK ) {
            // A back press during a load only stops it and clears the flag, so the next press goes
            // back in history. With no history left, the key falls through to the default, which
            // closes the activity.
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
    public void onDestroy() {
        super.onDestroy();

        if (mWv != null) {
            // Detach from the frame before destroying, then null the field so the null checks in
            // the other lifecycle methods skip it.
            mMainContents.removeView(mWv);
            mWv.removeAllViews();
            mWv.destroy();
            mWv = null;
        }
    }

    private void initWebView() {

        final WebView wv = mWv;

        setWebViewClient(wv);

        WebSettings settings = wv.getSettings();
        initWebSettings(settings);

        wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        wv.setWebChromeClient(new WebChromeClient() {
            // Progress updates drive the bar that onPageStarted shows and onPageFinished hides.
            public void onProgressChanged(WebView view, int progress) {
                mProgressBar.setProgress(progress);
            }

            public void openFileChooser( ValueCallback<Uri> uploadMsg, String acceptType ) {
                // Forwards with an empty capture value to the three-argument form.
                openFileChooser( uploadMsg, acceptType,"" );
            }

            public void openFileChooser( ValueCallback<Uri> uploadMsg, String acceptType, String capture ) {
                // An earlier request still waiting is answered with null first, so the page is not
                // left waiting on it once the new callback replaces it.
                if(mUploadMessage != null) {
                    mUploadMessage.onReceiveValue(null);
                }

                mUploadMessage = uploadMsg;

                // GET_CONTENT with the openable category asks for images that can be opened as a
                // stream; the result comes back in onActivityResult under
                // FILECHOOSER_REQUEST_CODE.
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType(TYPE_IMAGE);
                startActivityForResult( i, FILECHOOSER_REQUEST_CODE );
            }

            @Override
            public boolean onShowFileChooser( WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams ) {
                if(mFilePathCallback != null) {
                    mFilePathCallback.onReceiveValue(null);
                }

                mFilePathCallback = filePathCallback;

                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType(TYPE_IMAGE);
                startActivityForResult( i, FILECHOOSER_REQUEST_CODE );

                // Returning true tells the WebView that this client will answer filePathCallback.
                return true;
            }
        });
    }

    void setWebViewClient(WebView wv) {
        wv.setWebViewClient(new MyWebViewClient());
    }

    void initWebSettings(WebSettings settings) {
        // onPageFinished calls a page function through a javascript: URL, which needs JavaScript
        // turned on.
        settings.setJavaScriptEnabled(true);

        // Wide viewport together with overview mode lays pages out at their declared width and
        // zooms out to fit the screen.
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(true);
        settings.setLoadWithOverviewMode(true);

        settings.setDomStorageEnabled(true);
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        if (requestCode == FILECHOOSER_REQUEST_CODE) {
            if (mUploadMessage != null) {
                // On cancel or missing data the single-Uri callback gets null. It is then cleared
                // so a later request starts fresh.
                mUploadMessage.onReceiveValue(resultCode == Activity.RESULT_OK && data != null ? data.getData() : null);
                mUploadMessage = null;
            }
            // With no Uri[] callback pending, the result goes to the superclass.
            if (mFilePathCallback == null) {
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }

            // Results stay null unless the picker returned OK with a data URI. For example, one
            // picked image gives a one-element array, while null tells the page nothing was
            // chosen.
            Uri[] results = null;
            if (resultCode == Activity.RESULT_OK) {
                String dataString = data.getDataString();
                if (dataString != null) {
                    results = new Uri[]{Uri.parse(dataString)};
                }
            }

            mFilePathCallback.onReceiveValue(results);
            mFilePathCallback = null;
        }
    }

    /**
     * Starts the intent and swallows a missing handler, so a link no app can open does nothing;
     * the result is false on every path.
     */
    boolean startActivitySafely(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
        return false;
    }

    class MyWebViewClient extends WebViewClient {
        /**
         * Returns true when the URL has been sent to another app and false when the WebView should
         * load it itself.
         */
        boolean openInApp(WebView wv, String url) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(url);
            // Uses contains rather than equals, so a URL ending in file.pdf matches and the PDF
            // goes to an outside viewer.
            if (extension != null && extension.contains("pdf")) {
                Uri webpage = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                startActivitySafely(intent);

                return true;
            }

            // The third prefix also covers the first two, so any URL starting with it stays in
            // this WebView and every other URL opens in an outside app.
            if (!(url.startsWith("https://www.station.example/present/") || url.startsWith("https://www.station.example/forms/") || url.startsWith("https://www.station.example/") ) ) {
                // 他のサイトへの遷移は一般のブラウザを利用
                Uri webpage = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                startActivitySafely(intent);
                Log.i(TAG, "NOT OWN SITE");
                return true;

            }
            Log.i(TAG, "OWN SITE");

            return false;
        }

        private boolean willOpenAsIntent(WebView wv, String url) {
            // Only intent: URLs are handled here; anything else returns false and moves on to
            // openInApp.
            if( url.startsWith("intent:")) {
                try {
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    // Adding BROWSABLE and clearing the component and selector means only
                    // activities that accept browsable links for this intent's data can match, not
                    // a named component.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                        return true;
                    } else {
                        // google play へ
                        String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                        // When no app matches, the browser_fallback_url extra is tried first; if
                        // openInApp does not send it elsewhere, it loads in this WebView.
                        if (fallbackUrl != null) {
                            if (!openInApp(wv, fallbackUrl)) wv.loadUrl(fallbackUrl);
                            return true;
                        }else{
                            // Without a fallback, the store page for the intent's package opens if
                            // something handles market: links; otherwise false is returned.
                            Intent playIntent =
                                    new Intent(Intent.ACTION_VIEW)
                                            .setData(Uri.parse("market://details?id=" + intent.getPackage()));
                            if (playIntent.resolveActivity(getPackageManager()) != null) {
                                startActivity(playIntent);
                                return true;
                            }
                        }
                    }
                } catch (URISyntaxException lException) {

                }
            }


            // A malformed intent URI also ends here, so openInApp then sees the raw URL.
            return false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView wv, String url) {
            // Checks run in order and stop at the first true: intent: handling, then the PDF and
            // host rules, then the default.
            if (willOpenAsIntent(wv, url) || openInApp(wv, url) || super.shouldOverrideUrlLoading(wv, url) ){
                return true;
            }

            return false;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public boolean shouldOverrideUrlLoading(WebView wv, WebResourceRequest request) {
            // Reduces the request to its URL so both overloads take the same path.
            String url = request.getUrl().toString();

            return shouldOverrideUrlLoading(wv, url);
        }

        // 正しくない SSL 証明書に関するエラーで、フレーム ロードのキャンセルを通知します。
        @Override
        public void onReceivedSslError(WebView wv, SslErrorHandler handler, SslError error) {
            new SslAlertDialog(handler, WebPrizeActivity.this).show();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // 読み込み始めはプログレスバーの進捗は0
            mProgressBar.setVisibility(View.VISIBLE);
            mProgressBar.setProgress(0);

            // Cleared again in onPageFinished; the back key and onPause read it.
            mLoadingPage = true;
        }

        @Override
        public void onPageFinished(WebView wv, String url) {
            // 無事にホームページが表示されたのでプログレスバーを消す
            mProgressBar.setVisibility(View.INVISIBLE);
            mLoadingPage = false;

            // 投稿フォームページが表示された時にログイン情報をwebViewに渡す
            if ( url.startsWith("https://www.station.example/forms/")) {
                Log.i( "TEST js", "onPageFinished" );
                // 　Webviewに値を渡す
                wv.loadUrl("javascript:if(typeof setUserDataJson == 'function') {setUserDataJson(" + JSONObject.quote(new RnbJavascriptInterface( WebPrizeActivity.this ).setUserDataJson()) + ");}");
            }

        }

        // wrong host（ミスINPUTも含む）URLの場合 と 圏外 のイベントを同じIF で処理
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // ブラウザのエラーかサーバからのステータスか
            if  (errorCode < 0) {
                // エラーの場合ホームページを読ませない
                view.loadData("", "text/html", "utf-8");

                // Negative codes are the WebView's own ERROR_* failures, not HTTP statuses. The
                // blank page replaces the failed one before the dialog is shown.
                ServerErrorDialog.createServerErrorDialog(WebPrizeActivity.this).show();
            }

        }
    }

    final WebView getmWv() {
        return mWv;
    }

}
