package jp.co.lorretix.umkapp;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.net.URISyntaxException;

import mylib.SslAlertDialog;

public class WebKoukokuActivity extends BaseActivity {

	static final boolean DEBUG = false;

	private FrameLayout mMainContents;
	private WebView mWv;

	static final String TAG = "WebKoukokuActivity";
	static final String INTENT_ACTION_EXTRA_URL = "INTENT_ACTION_EXTRA_URL";

	// ロード状況
	private boolean mLoadingPage = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);

		mMainContents = (FrameLayout) findViewById(R.id.contents_frame);
		mWv = new WebView(this);
		mMainContents.addView(this.mWv, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		initWebView();

		Intent intent = getIntent();
		// With no intent or no URL, the screen stays on an empty WebView.
		if (intent == null) return;
		String url = intent.getStringExtra(INTENT_ACTION_EXTRA_URL);
		if (url == null) return;
		mWv.loadUrl(url);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first cancels a load in progress, then steps back in WebView history; only when
		// neither applies does the default handling run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// ロード中だったらキャンセル
			if (mLoadingPage) {
				mWv.stopLoading();
				mLoadingPage = false;
				return true;
			}
			// webviewで戻れるなら前へ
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
		if(mLoadingPage) {
			if (mWv != null) {
				this.mWv.stopLoading();
				mLoadingPage = false;
			}
		}
		if ( mWv != null ) mWv.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mWv != null) {
			// The WebView is detached from the frame before it is destroyed.
			mMainContents.removeView(mWv);
			mWv.removeAllViews();
			mWv.destroy();
			mWv = null;
		}
	}

	private void initWebView() {
		setWebViewClient(mWv);
		initWebSettings(mWv.getSettings());
		mWv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
	}

	void setWebViewClient(final WebView wv) {
		wv.setWebViewClient( new MyWebViewClient() );
	}

	void initWebSettings(final WebSettings webSettings) {
		webSettings.setJavaScriptEnabled(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setDisplayZoomControls(false);
	}

	class MyWebViewClient extends WebViewClient {
		boolean openInApp(final WebView view, final String url) {

			if ( url.equals("in-app://movie_end")){
				final Intent intent = new Intent();
				setResult(RESULT_OK, intent);
				finish();
				return false;
			}
			if (!url.startsWith("http:" ) && !url.startsWith("https:" )) {
				final Uri uri = Uri.parse(url);
				final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivitySafely(intent);
				return true;
			}
            if (url.startsWith("https://api.example/api")) {
               return false;
            } else {
                // 末尾がPDFファイルの場合のみブラウザで表示させる
                String ext = MimeTypeMap.getFileExtensionFromUrl(url);
                if (ext != null && ext.contains("pdf")) {
                    final Uri uri = Uri.parse(url.replace("https://", "http://"));
                    final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivitySafely(intent);
                    return true;
                }
            }
			// URLが同じドメインだったら遷移
			final Uri uri = Uri.parse(url);
			final String host = uri.getHost();
			if (host != null) {
				// Only this exact host stays in the WebView; every other http(s) host, including
				// subdomains, opens in an external app.
				if (host.equals("www.lorretix.co.jp")) {
					return false;
				}
			}
			final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivitySafely(intent);
			return true;
		}

		// Intent URI (intent:) が有効で、それの起動が可能である時に true を返す
		private boolean willOpenAsIntent(final WebView view, final String url) {
			// Returns false for URLs that are not intent: links, for unparsable ones, and when no
			// fallback applies; openInApp then gets the URL next.
			if (url.startsWith("intent:")) {
				// url が intent: で始まるなら、Intent に変換して起動可能かを判定する
				try {
					final Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
					// Adding CATEGORY_BROWSABLE and clearing the component and selector limit the
					// link to activities that accept browsable intents. If nothing resolves,
					// browser_fallback_url is tried through openInApp, and then a market details
					// page for the intent's package.
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					intent.setComponent(null);
					intent.setSelector(null);
					if (intent.resolveActivity(getPackageManager()) != null) {
						startActivity(intent);
						return true;
					} else {
						String fallbackUrl = intent.getStringExtra("browser_fallback_url");
						if(fallbackUrl != null) {
							if (!openInApp(view, fallbackUrl)) view.loadUrl(fallbackUrl);
							return true;
						} else {
							final Intent marketIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + intent.getPackage()));
							if (marketIntent.resolveActivity(getPackageManager()) != null) {
								startActivity(marketIntent);
								return true;
							}
						}
					}
				} catch (URISyntaxException e) {
				}
			}
			return false;
		}

		@Override
		public boolean shouldOverrideUrlLoading( final WebView view, final String url ) {
			// willOpenAsIntent runs first, then openInApp; super runs only when both return false.
			return willOpenAsIntent(view, url) || openInApp(view, url) || super.shouldOverrideUrlLoading(view, url);
		}


		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return shouldOverrideUrlLoading(view, request.getUrl().toString());
		}


		// SSL証明書エラー時の処理
		@Override
		public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
			new SslAlertDialog(handler, WebKoukokuActivity.this).show();
		}

		/**
		 * ロード開始時
		 */
		@Override
		public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
			mLoadingPage = true;
		}

		/**
		 * ロード完了時
		 */
		@Override
		public void onPageFinished(final WebView view, final String url) {
			mLoadingPage = false;
		}

		/**
		 * エラーの場合は空のページを表示する
		 */
		@Override
		public void onReceivedError(final WebView view, int errorCode, final String description, final String failingUrl) {
			// Negative codes are the WebViewClient ERROR_* constants, and for them the page is
			// replaced with empty HTML.
			if (errorCode < 0) {
				view.loadData("", "text/html", "utf-8");
			}
		}
	}

	/**
	 * Returns false in every case; a missing handler is ignored without logging.
	 */
	boolean startActivitySafely(final Intent intent) {
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
		}
		return false;
	}
}
