/*
 * Shows a questionnaire site in a WebView and logs a Firebase Analytics event whenever navigation
 * reaches a page file name listed in PAGES. Loaded pages also get a JavaScript bridge. onCreate
 * stops early when AppModel.checkNetwork fails, showing only a dialog and never creating the
 * WebView, so the lifecycle methods check mWv for null. commonShouldOverrideUrlLoading routes
 * every navigation: the in-app questionnaire link becomes a server URL, the app's own hosts stay
 * in the WebView, and the rest go to other apps. Back walks WebView history and finishes when none
 * remains.
 */
package jp.co.lorretix.umkapp;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.net.MalformedURLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

public class WebChoiceActivity extends BaseActivity {
    static final String TAG = "WebChoiceActivity";
    static final boolean DEBUG = false;
    static final String INTENT_ACTION_EXTRA_URL = "INTENT_ACTION_EXTRA_URL";

    /**
     * Maps a page's file name, the last URL path segment, to the analytics event logged when that
     * page starts loading.
     */
    private static final Map<String, String> PAGES;
        static {
            Map<String, String> aMap = new HashMap<>();
            aMap.put("question_parent.php", "umk_choice_list");
            aMap.put("question_question.php", "umk_choice_answer_select");
            aMap.put("question_response_confirm.php", "umk_choice_answer_confirm");
            aMap.put("question_response_entry.php", "umk_choice_answer_complete");
            aMap.put("question_response.php", "umk_choice_result");
            aMap.put("contact.php", "umk_choice_notice");
            aMap.put("question_prize.php", "umk_choice_apply_input");
            aMap.put("question_prize_confirm.php", "umk_choice_apply_confirm");
            aMap.put("question_prize_entry.php", "umk_choice_apply_complete");
            aMap.put("question_ranking.php", "umk_choice_ranking");

            PAGES = Collections.unmodifiableMap(aMap);
        }

    /** メイン画面フレーム */
    private FrameLayout mMainContents;
    /** アプリ処理対象のWebView */
    private WebView mWv;
    /** Show progress */
    private ProgressBar mProgressBar;
    /** Firebase analytics */
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * File name of the last page started. An event fires only when this changes, so reloading the
     * same page logs nothing new.
     */
    private String currentPage = "";

    @SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // アクションバーを非表示にする
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_web);

        if (!AppModel.checkNetwork(this)) {
            // network接続エラーダイアログ表示
            showServerErrorDialog();

            // Returning here leaves mWv and mFirebaseAnalytics null.
            return;
        }

        // アプリ用のメイン画面
        mMainContents = findViewById(R.id.contents_frame);
        mProgressBar = findViewById(R.id.prg_bar);

        // Firebase Analyticsの取得
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        findViewById(R.id.ic_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(WebChoiceActivity.this, MainActivity.class);
                // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward and drops the
                // activities above it, instead of stacking a new instance.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
            }
        });

        // WebViewの登録
        mWv = new WebView(this);
        mMainContents.addView(mWv, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        initWebView();

        Intent intent = getIntent();
        if (intent != null) {
            String urlStr = intent.getStringExtra(INTENT_ACTION_EXTRA_URL);
            if (urlStr != null) {
                // The bridge object is exposed to pages under the name umkapp and is registered
                // before the first load so that page sees it. clearCache drops cached files before
                // that load.
                mWv.addJavascriptInterface(new RnbJavascriptInterface(WebChoiceActivity.this), "umkapp");
                mWv.clearCache(true);
                mWv.loadUrl(urlStr);
            }
        }
	}

    @Override
	public void onResume() {
		super.onResume();

        // WebView処理の再開
        if (mWv != null) {
            mWv.onResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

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
			mWv.removeAllViews();
            // History and cache are wiped before destroy, so a later instance starts without them.
            mWv.clearHistory();
            mWv.clearCache(true);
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

        // The progress callback is empty, so no progress is shown here.
        mWv.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
            }
        });
	}

    void setWebViewClient(WebView wv) {
        wv.setWebViewClient(new WebViewClient() {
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
                try {
                    String fileName = FilenameUtils.getName(new java.net.URL(url).getPath());
                    // For example, a URL ending in question_ranking.php?x=1 gives the file name
                    // question_ranking.php. If that differs from currentPage, umk_choice_ranking
                    // is logged. Unmapped pages still update currentPage.
                    if(!currentPage.equals(fileName) && fileName != null){
                        if(PAGES.containsKey(fileName)){
                            mFirebaseAnalytics.logEvent(PAGES.get(fileName), new Bundle());
                        }
                        currentPage = fileName;
                    }
                } catch (MalformedURLException e) {
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }
        });
    }

    /**
     * Returns true when the URL was handled here or handed to another app, and false only for the
     * app's own hosts, which the WebView then loads.
     */
    private boolean commonShouldOverrideUrlLoading(String url) {
        if(url.startsWith("in-app://enquete/")){
            String pid = url.substring(("in-app://enquete/").length());
            // Stored user id, or an empty string when none is saved.
            String user_id = SpAppPref.getPref(WebChoiceActivity.this).getString("USER_ID", "");
            url = String.format("https://api.example/api/question/question_parent.php?pid=%s&uuid=%s", pid, user_id);
            // The built URL loads directly, and returning true keeps WebView from trying the
            // in-app URL itself.
            mWv.loadUrl(url);
            mFirebaseAnalytics.logEvent("umk_prize_enquete", new Bundle());
            return true;
        } else if(!url.startsWith("http:") && !url.startsWith("https:")) {
            Uri uri = Uri.parse(url);
            startActivitySafely(new Intent( Intent.ACTION_VIEW, uri ));
            return true;
        }

        String ext = MimeTypeMap.getFileExtensionFromUrl(url);
        // PDF links open in an external viewer rather than in the WebView.
        if(null != ext && ext.contains("pdf")){
            Uri uri = Uri.parse(url);
            startActivitySafely(new Intent( Intent.ACTION_VIEW, uri ));
            return true;
        }

        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        // Only the two app hosts and their subdomains stay in the WebView.
        if(null != host && (host.equals("station.example") || host.endsWith(".station.example")
                || host.equals("api.example") || host.endsWith(".api.example"))) {
            return false;
        }

        // Any other web host, including one with no host part, goes to an external app.
        startActivitySafely(new Intent( Intent.ACTION_VIEW, uri ));
        return true;
    }
	
	void initWebSettings(WebSettings setting) {
		setting.setJavaScriptEnabled(true);
        setting.setUseWideViewPort(true);
		setting.setBuiltInZoomControls(true);
        setting.setLoadWithOverviewMode(true);
        setting.setDomStorageEnabled(true);

        // Pinch zoom stays enabled while the on-screen zoom buttons are hidden.
        setting.setDisplayZoomControls(false);
        // Pages served over https cannot load http subresources.
        setting.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
	}

	boolean startActivitySafely(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // A missing handler is logged; the method returns false in every case.
            Log.e("WebView","Unable to launch. intent=" + intent, e);
        }
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN: {
                switch (event.getKeyCode()) {
                    // Menu key presses are consumed and do nothing.
                    case KeyEvent.KEYCODE_MENU:
                        // 画面表示非対応
                        return true;
                    // Back is acted on at ACTION_DOWN: it steps back through history, or finishes
                    // when there is none or the WebView was never created.
                    case KeyEvent.KEYCODE_BACK:
                        if(mWv != null && mWv.canGoBack()){
                            mWv.goBack();
                        }else{
                            finish();
                        }
                        return true;
                }
            }
        }

        return super.dispatchKeyEvent(event);
    }

    private void showServerErrorDialog() {
        // Pressing OK finishes the activity, since without a network the screen has nothing to
        // show.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.msg_network_ng_2);
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
