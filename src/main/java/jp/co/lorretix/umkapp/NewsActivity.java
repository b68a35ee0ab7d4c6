/*
 * Shows a web page in a WebView built in code. It loads the URL from the INTENT_ACTION_EXTRA_URL
 * extra or, when that is absent, the default news page. The WebViewClient keeps only links that
 * start with the news page address inside the view and hands every other link to an external app
 * through ACTION_VIEW. mLoadingPage, set by the page start and finish callbacks, lets the back key
 * and onPause stop a load in progress. onDestroy detaches and destroys the WebView.
 */
package jp.co.lorretix.umkapp;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import mylib.SslAlertDialog;

public class NewsActivity extends BaseActivity
{
    static final boolean DEBUG = false;
    static final String TAG = NewsActivity.class.getSimpleName();

    /**
     * Extra key whose string value, when present, replaces the default start page.
     */
    static final String INTENT_ACTION_EXTRA_URL = "INTENT_ACTION_EXTRA_URL";
    private FrameLayout mMainContents;
    private WebView mWv;
    /**
     * True between onPageStarted and onPageFinished; the back key and onPause read it to decide
     * whether to stop a load.
     */
    private boolean mLoadingPage = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);

        mMainContents = findViewById(R.id.contents_frame);

        // Added at index 0, so inside the frame the WebView is drawn beneath any later children.
        mWv = new WebView(this);
        mMainContents.addView(mWv, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // The client and settings must be in place before the first loadUrl so they apply to that
        // load too.
        initWebView();

        Intent intent = getIntent();

        if(intent != null)
        {
            String url = intent.getStringExtra(INTENT_ACTION_EXTRA_URL);

            if(url != null)
            {
                // Returning here skips the default page load.
                mWv.loadUrl(url);
                return;
            }
        }

        mWv.loadUrl("https://www.station.example/news/#from_app");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back first cancels an in-progress load, then steps back through the WebView history, and
        // only then falls to the default handling. Example: pressing back while a page loads stops
        // it, and the next press goes to the previous page if there is one.
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
          if(mLoadingPage)
          {
              mWv.stopLoading();
              mLoadingPage = false;
              return true;
          }
          else if(mWv != null && mWv.canGoBack())
            {
                mWv.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // 読み込み中ならストップする
        if(mLoadingPage && mWv != null)
        {
            mWv.stopLoading();
            mLoadingPage = false;
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if(mWv != null)
        {
            mMainContents.removeView(mWv);
            mWv.removeAllViews();
            mWv.destroy();
            mWv = null;
        }
    }

    private void initWebView()
    {
        // Both shouldOverrideUrlLoading overloads apply the same rule: the String one is used on
        // older platform versions and the WebResourceRequest one on newer ones.
        mWv.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Returning true stops the WebView from loading the URL, which is opened
                // externally instead. Prefix-matching URLs go to the default, which lets the
                // WebView load them itself.
                if(!url.startsWith("https://www.station.example/news/#from_app"))
                {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivitySafely(intent);
                    return true;
                }
                else
                {
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest  request)
            {
                String url = request.getUrl().toString();
                if(!url.startsWith("https://www.station.example/news/#from_app"))
                {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivitySafely(intent);
                    return true;
                }
                else
                {
                    return super.shouldOverrideUrlLoading(view, request);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
            {
                // The decision on the SSL error is left to SslAlertDialog, which is given the
                // handler.
                new SslAlertDialog(handler, NewsActivity.this).show();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                mLoadingPage = true;
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                mLoadingPage = false;
            }
        });

        WebSettings settings = mWv.getSettings();
        settings.setJavaScriptEnabled(true); // JavaScriptを有効にする
        settings.setUseWideViewPort(true); // 幅に合わせる
        settings.setBuiltInZoomControls(false);
        settings.setLoadWithOverviewMode(true); // ページ全体を表示する
        mWv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    }

    /**
     * Used for every external link; if no app can handle the intent, the link is silently dropped
     * and the page stays as it is.
     */
    void startActivitySafely(Intent intent)
    {
        try
        {
            startActivity(intent);
        }
        catch(ActivityNotFoundException e)
        {
            // 対応するアプリがない場合は何もしない
        }
    }
}
