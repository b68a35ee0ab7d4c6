/*
 * Fragment that shows a fixed program table page in a WebView. Once the page has been loaded,
 * selectedFragment reloads it only when the saved GetNoaDate is at least 60 minutes old. Until the
 * first page starts, the WebView handles requests itself. After that,
 * commonShouldOverrideUrlLoading checks intent: URLs first, then openInApp. openInApp opens
 * notification settings for one in-app URL, keeps http and https in the WebView, and sends any
 * other scheme to an ACTION_VIEW intent.
 */
package mylib.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.Date;

import jp.co.lorretix.umkapp.R;
import jp.co.lorretix.umkapp.SettingNotificationActivity;
import jp.co.lorretix.umkapp.SpAppPref;

/**
 * ホームタブ - 番組表
 */
public class TopNoaFlagment extends Fragment {
    private final String TAG = "TopNoa";
    private WebView mWebView;
    /**
     * Set at the first loadUrl; before that every selection loads, whatever time is saved.
     */
    private Boolean hasLoaded = false;
    private FirebaseAnalytics mFirebaseAnalytics;

    //初回WebView読み込みかチェック
    private Boolean isFirst = true;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_top_web, null);

        // WebViewのセッティング
        mWebView = (WebView) view.findViewById(R.id.home_webview);

        final WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Both override overloads share one rule, covering platforms that call either the String
        // form or the request form.
        mWebView.setWebViewClient( new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if(isFirst) {
                        return false;
                    }

                    return commonShouldOverrideUrlLoading(url);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    if(isFirst) {
                        return false;
                    }
                    Uri url = request.getUrl();

                    return commonShouldOverrideUrlLoading(url.toString());
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);

                    // After this, every link request goes through commonShouldOverrideUrlLoading.
                    isFirst = false;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                }

        } );

        return view;
    }

    private boolean commonShouldOverrideUrlLoading(String url) {

        if(willOpenAsIntent(url)) {
            // インテントの場合
            return true;
        }
        else if(openInApp(url)) {
            // アプリ内で処理ができる場合
            return true;
        }

        // それ以外はWebViewで処理
        return false;
    }


    // アプリ内でのクリック処理
    boolean openInApp(String url)
    {
        FragmentActivity activity = getActivity();

        // The match is exact, so any other spelling falls through to the ACTION_VIEW branch.
        if(url.equals("in-app://setting_push/")) {
            // 通知設定画面へ
            Intent fromIntent = new Intent(activity, SettingNotificationActivity.class);
            startActivity(fromIntent);
            return true;
        }
        else if(url.startsWith("http:") || url.startsWith("https:") ) {
            // そのままweb viewで処理
            return false;
        }
        else {

            Uri parseUri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, parseUri);

            // 起動できる場合のみ飛ばす
            startActivitySafely(intent);
        }

        // Non-http schemes return true even when no app took them, so the WebView never tries to
        // load them.
        return true;
    }

    // intent: スキームのURLを処理
    private boolean willOpenAsIntent(String url) {
        if (url.startsWith("intent:")) {
            try {
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                // Adding BROWSABLE and clearing the component and selector limit the launch to
                // activities that accept browsable links, instead of a component the page named.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                // resolveActivity returns null when no installed activity handles the intent,
                // which moves on to the fallbacks.
                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(intent);
                    return true;
                }
                // Fallback order: an installed handler, then browser_fallback_url (taken as a link of
                // this page: http and https in this WebView, other schemes to their app), then the
                // store page for the intent's package.
                String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                if (fallbackUrl != null) {
                    if (!openInApp(fallbackUrl)) mWebView.loadUrl(fallbackUrl);
                    return true;
                }
                Intent marketIntent = new Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse("market://details?id=" + intent.getPackage()));
                // When no store app resolves either, the method returns false, and openInApp then
                // tries an ACTION_VIEW of the raw intent: URI; a failed launch there is only
                // logged.
                if (marketIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(marketIntent);
                    return true;
                }
            } catch (URISyntaxException ex) {
            }
        }
        return false;
    }

    /**
     * Catches ActivityNotFoundException and logs it, so an unhandled scheme does not crash; the
     * result is false either way and callers ignore it.
     */
    boolean startActivitySafely(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("WebView", "Unable to launch. intent=" + intent, e);
        }
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void selectedFragment() {
        FragmentActivity parentActivity = getActivity();
        if (parentActivity == null) {
            return;
        }

        // SharedPreferencesの書き込み・読み込みを行うためのオブジェクトを作成
        final SharedPreferences sp = SpAppPref.getPref(parentActivity);
        Long getTime = sp.getLong("GetNoaDate", 0);
        // Example: loaded at 10:00 and selected at 10:45 gives a cutoff of 9:45, so the method
        // returns. At 11:05 the cutoff is 10:05, so it reloads.
        if (hasLoaded && getTime != 0) {
            Date lastDate = new Date(getTime);
            Date now = new Date();

            Calendar todayCal = Calendar.getInstance();
            todayCal.setTime(now);
            todayCal.add(Calendar.MINUTE, -60);

            // 前回取得から60分以内なら何もしない
            if (lastDate.after(todayCal.getTime())) {
                return;
            }
        }

        // 前回取得から時間がたっていたら再取得
        mWebView.loadUrl("https://www.station.example/programtable/#from_app");
        hasLoaded = true;

        // 取得日時を保存
        Date date = new Date();
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("GetNoaDate", date.getTime());
        editor.apply();
    }


    public void setMinimumDisp() {
    }



}
