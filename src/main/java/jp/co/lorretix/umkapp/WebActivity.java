/*
 * Hosts one full-screen WebView that loads the URL passed in the launching intent. PDF links,
 * non-web schemes, intent: URLs and some hosts are handed to other apps through ACTION_VIEW
 * intents. onCreate builds the WebView and wires MyWebViewClient plus an anonymous WebChromeClient
 * before loading the page. The client's onPageStarted and onPageFinished keep mLoadingPage
 * current, and the back key and onPause read it to decide whether to stop a load. Popup windows
 * get a throwaway WebView whose navigations are rerouted into the main one or out of the app, and
 * file chooser requests park a callback that onActivityResult completes and clears.
 */
package jp.co.lorretix.umkapp;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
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

import java.net.MalformedURLException;
import java.net.URISyntaxException;

import mylib.ServerErrorDialog;
import mylib.SslAlertDialog;
import mylib.ViewUtils;

import org.apache.commons.io.FilenameUtils;

public class WebActivity extends BaseActivity {
    static final String TAG = "WebActivity";
    static final boolean DEBUG = false;
    /**
     * Intent extra holding the URL to open; when it is absent the WebView stays blank.
     */
    public static final String INTENT_ACTION_EXTRA_URL = "INTENT_ACTION_EXTRA_URL";
    /**
     * Boolean extra; when true, MyWebViewClient lets any URL that java.net.URL can parse and that
     * is not a PDF load in place, skipping the intent: and in-app routing.
     */
    public static final String INTENT_EXTRA_KEY_ALL_ALLOW = "AllAllow";

    /**
     * MIME filter used by both file chooser paths, so the picker offers only images.
     */
    private static final String TYPE_IMAGE = "image/*";
    /**
     * Request code that onActivityResult checks to route picker results back to the pending
     * WebView callback.
     */
    private static final int FILECHOOSER_REQUEST_CODE = 1;

    /** メイン画面フレーム */
    private FrameLayout mMainContents;
    /** アプリ処理対象のWebView */
    private WebView mWv;
    /** WebViewのロード状態フラグ */
    private boolean mLoadingPage = false;
    /** Show progress */
    private ProgressBar mProgressBar;

    private int mMode;
    private boolean allAllow = false;

    /**
     * Pending callback from the older openFileChooser path; held until onActivityResult delivers a
     * Uri or null.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Pending callback from onShowFileChooser; it receives a one-element array, or null on cancel.
     */
    private ValueCallback<Uri[]> mFilePathCallback;

    @SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_web);

        // アプリ用のメイン画面
        mMainContents = findViewById(R.id.contents_frame);
        mProgressBar = findViewById(R.id.prg_bar);

        // WebViewの登録
        mWv = new WebView(this);
        // Index 0 places the WebView first in the frame's child order, so views declared in the
        // layout draw above it.
        mMainContents.addView(mWv, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Must run before any loadUrl so the clients and settings are in place for the first
        // navigation.
        initWebView();

        Intent intent = getIntent();
        if (intent != null) {
            String urlStr = intent.getStringExtra(INTENT_ACTION_EXTRA_URL);
            allAllow = intent.getBooleanExtra(INTENT_EXTRA_KEY_ALL_ALLOW, false);

            if (urlStr != null) {
                // The extension comes from the URL's last path segment. When it contains "pdf",
                // the URL goes to an external viewer and the activity finishes without showing the
                // WebView.
                String ext = MimeTypeMap.getFileExtensionFromUrl(urlStr);
                if(ext != null && ext.contains("pdf")){
                    Uri uri = Uri.parse(urlStr);
                    startActivitySafely( new Intent(Intent.ACTION_VIEW, uri));
                    finish();
                    return;
                }
                mWv.loadUrl(urlStr);
            }
        }

        findViewById(R.id.ic_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewUtils.protect(view);
                finish();
            }
        });
	}

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			// 戻るボタン押下
			
			// WebViewのロード状態によって処理を振り分け
			if (mLoadingPage) {
				// 現在ロード中
				mWv.stopLoading();
				// While a page is loading, Back only cancels the load; clearing the flag makes the
				// next Back press walk history instead.
				mLoadingPage = false;

				return true;
			} else {
				// ロードは終了している
				
				// WebViewに履歴が存在するかチェック 
				if ((mWv != null) && mWv.canGoBack()) {
                    mWv.goBack();
					// Returning true consumes the key; with no history the call falls through to
					// the default back behaviour.
					return true;
				}
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}

    @Override
	public void onResume() {
		super.onResume();

        // WebView処理の再開
        if (mWv != null) {
            // Restarts the WebView processing that onPause suspended.
            mWv.onResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

        // WebViewがロード中なら停止させる
        if (mLoadingPage
				&& (mWv != null)) {

			// WebViewのロードをキャンセル
			mWv.stopLoading();
			// Leaving the screen mid-load cancels it, so the flag is reset to match.
			mLoadingPage = false;
		}

        // WebView処理の停止
        if (mWv != null) {
            mWv.onPause();
		}
	}

    @Override
    public void onDestroy() {
		super.onDestroy();

		if (mWv != null) {
			// WebViewの解放処理
			mMainContents.removeView(mWv);
			mWv.removeAllViews();
			mWv.destroy();
			mWv = null;
        }
    }

    /**
     * WebViewの初期設定
     */
	private void initWebView() {
		// WebViewClientの設定
		setWebViewClient(mWv);

		// WebSettingの設定
		initWebSettings(mWv.getSettings());

		mWv.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		// Alias for the activity, used inside the anonymous classes where this refers to the
		// client.
		final WebActivity that = this;
        mWv.setWebChromeClient(new WebChromeClient() {


            // onCreateWindow : window.openを使う場合必要。
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {


                // window.open requests, which are possible because setSupportMultipleWindows is
                // on, get a fresh WebView that is never added to the layout. It only captures the
                // popup's navigation and reroutes it.
                WebView newWebView = new WebView(that);
                newWebView.setWebViewClient(new WebViewClient() {

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        Uri uri = Uri.parse(url);
                        try {
                            // PDF file names open in an external viewer. java.net.URL throws for
                            // schemes it does not know, so those URLs go straight to an
                            // ACTION_VIEW intent.
                            String fileName = FilenameUtils.getName(new java.net.URL(url).getPath());
                            if(null != fileName && fileName.endsWith(".pdf")) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(uri);
                                startActivity(intent);
                                return true;
                            }
                        } catch (MalformedURLException e) {
                            Intent intent = new Intent( Intent.ACTION_VIEW, uri );
                            startActivitySafely(intent);
                            return true;
                        }

                        String host = uri.getHost();
                        // Only the app's own host and its subdomains are loaded, and they load in
                        // the main WebView rather than the popup; every other host leaves the app.
                        if(null != host && (host.equals("station.example") || host.endsWith(".station.example"))){
                            that.mWv.loadUrl(url);
                            return true;
                        }

                        Intent intent = new Intent( Intent.ACTION_VIEW, uri );
                        startActivitySafely(intent);
                        return true;
                    }
                });
                // Passing the new WebView back through the transport message completes window
                // creation; returning true tells WebView that a window was supplied.
                WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }

            // アニメーションを表示
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // WebView reports progress from 0 to 100, which feeds the bar directly.
                mProgressBar.setProgress(progress);
            }

            // ファイルアップロード用
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                // Legacy two-argument form; it delegates with an empty capture hint.
                openFileChooser(uploadMsg, acceptType, "");
            }

            // ファイルアップロード用
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                // Any earlier unanswered callback is first given null, because WebView waits for a
                // reply to each chooser request.
                if (mUploadMessage != null) {
                    mUploadMessage.onReceiveValue(null);
                }
                mUploadMessage = uploadMsg;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType(TYPE_IMAGE);
                // The result returns through onActivityResult with FILECHOOSER_REQUEST_CODE.
                startActivityForResult(intent, FILECHOOSER_REQUEST_CODE);
            }

            // ファイルアップロード用
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                if (mFilePathCallback != null) {
                    mFilePathCallback.onReceiveValue(null);
                }
                mFilePathCallback = filePathCallback;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType(TYPE_IMAGE);
                startActivityForResult(intent, FILECHOOSER_REQUEST_CODE);

                // Returning true means the activity has taken charge of filePathCallback and must
                // answer it.
                return true;
            }
        });
	}
	/**
	 * Package-private so the client can be swapped in one place.
	 */
	void setWebViewClient(WebView wv) {
		wv.setWebViewClient(new MyWebViewClient());
	}
	
	class MyWebViewClient extends WebViewClient {
		/**
		 * Returns true when the URL was handled outside the WebView. The push-settings in-app URL
		 * opens SettingNotificationActivity, and non-http(s) schemes go to ACTION_VIEW. An http(s)
		 * URL with no host, or with a host containing the listed substring, also leaves the app.
		 * False lets the caller load the URL.
		 */
		boolean openInApp(WebView view, String url) {
			if (url.equals("in-app://setting_push/")) {
				Intent intent = new Intent(WebActivity.this, SettingNotificationActivity.class);
				startActivity(intent);
				return true;
			} else if (!url.startsWith("http:") && !url.startsWith("https:")) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent( Intent.ACTION_VIEW, uri );
                startActivitySafely(intent);
                return true;
            }

            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            if (host == null || host.contains("paypay")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivitySafely(intent);
                return true;
            }

            return false;
        }

        /**
         * intent: スキームのURLをIntentとして開く
         * @param url
         */
        private boolean willOpenAsIntent(WebView webView, String url) {
            if (url.startsWith("intent:")) {
                try {
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    // BROWSABLE is added and component and selector are cleared, so the parsed
                    // intent can reach only activities that accept browsable intents, not a class
                    // the page names.
                    intent.setComponent(null);
                    intent.setSelector(null);
                    if(intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                        return true;
                    }
                    // Intent can't be resolved
                    String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                    if (fallbackUrl != null) {
                        if (!openInApp(webView, fallbackUrl)) webView.loadUrl(fallbackUrl);
                        return true;
                    }
                    // Open market
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + intent.getPackage()));
                    if(marketIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(marketIntent);
                        return true;
                    }
                } catch (URISyntaxException e) {
                }
            }
            // Unparseable intent: URLs, unresolved ones without a fallback or store handler, and
            // every other scheme end here and return false.
            return false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The newer overload forwards to the String form so both API levels share one routing
            // path.
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            Uri uri;

            try {
                // The PDF check runs first. URLs that java.net.URL rejects, such as custom or
                // intent: schemes, go through willOpenAsIntent and openInApp, then ACTION_VIEW, so
                // they never load in the WebView.
                String fileName = FilenameUtils.getName(new java.net.URL(url).getPath());
                if(null != fileName && fileName.endsWith(".pdf")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    return true;
                }
            } catch (MalformedURLException e) {
                if (willOpenAsIntent(view, url) || openInApp(view, url)) return true;
                uri = Uri.parse(url);
                Intent intent = new Intent( Intent.ACTION_VIEW, uri );
                startActivitySafely(intent);
                return true;
            }

            // With allAllow, parseable non-PDF URLs load here without the routing below.
            if(allAllow) return false;
            if (willOpenAsIntent(view, url) || openInApp(view, url)) {
                return true;
            }
            // The default WebViewClient returns false, so the WebView loads the URL itself.
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// The handler goes to SslAlertDialog; the load stays paused until that handler is
			// proceeded or cancelled.
			SslAlertDialog dialog = new SslAlertDialog(handler, WebActivity.this);
			dialog.show();
		}
		
		@Override
		public void onPageStarted (WebView view, String url, Bitmap favicon) {
			mProgressBar.setVisibility(View.VISIBLE);
            // The bar restarts at zero for each page, including redirects.
            mProgressBar.setProgress(0);

            // Read by onKeyDown and onPause to decide whether to stop loading.
            mLoadingPage = true;
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {

            mProgressBar.setVisibility(View.INVISIBLE);

            mLoadingPage = false;
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Negative codes are the WebViewClient ERROR_* constants. The page is blanked so the
			// failed content is not left showing, then a server error dialog opens.
			if (0 > errorCode) {
				view.loadData("", "text/html", "utf-8");
				ServerErrorDialog dialog = ServerErrorDialog.createServerErrorDialog(WebActivity.this);
				dialog.show();
			}
		}
	}
	
	/**
	 * Package-private so subclasses can adjust it; WebBousaiActivity turns zoom back off.
	 */
	void initWebSettings(WebSettings setting) {
		setting.setJavaScriptEnabled(true);
        setting.setUseWideViewPort(true);
		setting.setBuiltInZoomControls(true);
        setting.setLoadWithOverviewMode(true);
        setting.setDomStorageEnabled(true);
        // Without multiple-window support WebView never calls onCreateWindow, and window.open
        // would do nothing.
        setting.setSupportMultipleWindows(true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		if (requestCode == FILECHOOSER_REQUEST_CODE) {
            if (mUploadMessage != null) {
                // The legacy callback gets the chosen Uri, or null when the picker was cancelled
                // or returned no data.
                mUploadMessage.onReceiveValue(resultCode == RESULT_OK && data != null ? data.getData() : null);
                mUploadMessage = null;
            }
            // With no pending array callback there is nothing more to answer, so the result goes
            // to the base class.
            if (mFilePathCallback == null) {
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }

			Uri[] resultUris = null;

            if (resultCode == RESULT_OK) {
                // Only the intent's data URI is used, wrapped as a one-element array; a cancel
                // leaves resultUris null.
                String dataString = data.getDataString();
                if (dataString != null) {
                    resultUris = new Uri[]{Uri.parse(dataString)};
                }
            }

            mFilePathCallback.onReceiveValue(resultUris);
            // Cleared so the next chooser request does not see a stale callback.
            mFilePathCallback = null;
        }
    }
	
	/**
	 * Catches ActivityNotFoundException when no app handles the intent; the result is false in
	 * every case, and callers ignore it.
	 */
	boolean startActivitySafely(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
        return false;
    }

    final WebView getmWv() {
        return mWv;
    }
}
