/*
 * Fragment that shows a web page in a WebView, taking the URL and the open mode from shared
 * preferences. The host calls selectedFragment to load the page. The WebViewClient lets requests
 * stay in the WebView until the first page starts, and after that routes every link through
 * commonShouldOverrideUrlLoading. That method sends http and https links either to WebActivity or
 * to an external browser, depending on isInApp. Any other scheme goes to an ACTION_VIEW intent.
 * hasLoaded, isFirst and isInApp are the state shared between the client callbacks and
 * selectedFragment.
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

import jp.co.lorretix.umkapp.R;
import jp.co.lorretix.umkapp.SpAppPref;
import jp.co.lorretix.umkapp.WebActivity;

/**
 * Home tab page whose URL and open mode come from preferences, and which reloads only after the
 * home tab has been fetched again or its view has been made anew.
 */
public class TopGourmetFragment extends Fragment {
    private final String TAG = "TopGourmet";
    /**
     * Set once this view's WebView has been given a URL; together with the saved GetGourmetDate it
     * decides whether selectedFragment reloads.
     */
    private Boolean hasLoaded = false;
    /**
     * Read again from GourmetInApp on each load attempt that gets past the fetch-time check, so
     * link handling follows the last stored mode.
     */
    private Boolean isInApp = true;
    /**
     * While true, both override callbacks return false, so the WebView loads requests itself;
     * onPageStarted clears it.
     */
    private Boolean isFirst = true;

    private WebView mWebView;
    private FirebaseAnalytics mFirebaseAnalytics;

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
        // A new view has a new, empty WebView: it loads again and keeps its first page's
        // navigations.
        hasLoaded = false;
        isFirst = true;
        final WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Both shouldOverrideUrlLoading overloads apply the same rule, because older platform
        // versions call the String form and newer ones call the request form.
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
                super.onPageStarted(view, url,favicon);
                // From here on every link request is intercepted, so only requests made before
                // this first page start are left to the WebView.
                isFirst = false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }

        });

        return view;
    }

    /**
     * Always returns true, so the WebView never loads an intercepted link itself. For example, an
     * https link opens WebActivity with the URL and the AllAllow extra when isInApp is true, or a
     * browser when it is false; a tel: link becomes a plain ACTION_VIEW intent.
     */
    private boolean commonShouldOverrideUrlLoading(String url) {
        
        if(url.startsWith("http:") || url.startsWith("https:") ) {

            // アプリ内WebViewか外部ブラウザで開く
            if(isInApp) {
                Intent intent = new Intent(getActivity(), WebActivity.class);
                intent.putExtra("INTENT_ACTION_EXTRA_URL", url);
                intent.putExtra("AllAllow", true);
                startActivity(intent);
            }
            else {
                // A browser launch with no handler is only logged, so a tap does not crash the
                // fragment.
                startActivitySafely(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        }
        else {

            Uri parseUri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, parseUri);

            // 起動できる場合のみ飛ばす
            startActivitySafely(intent);
        }


        // いずれにしてもここで処理
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Loads on the first selection of each view, or when the home tab's fetch time differs from
     * the one saved at the last load. An empty GourmetUrl changes nothing and saves no time, so it
     * is tried again on the next selection.
     */
    public void selectedFragment() {
        FragmentActivity parentActivity = getActivity();
        if (parentActivity == null) {
            return;
        }

        // SharedPreferencesの書き込み・読み込みを行うためのオブジェクトを作成
        SharedPreferences sp = SpAppPref.getPref(parentActivity);

        // ホームタブが読み込まれてからよみこむ
        long getTime = sp.getLong("GetHomeTabDate", 0);
        // すでに取得済みかチェック
        if (hasLoaded && (Long.valueOf(sp.getLong("GetGourmetDate", 0)).equals(getTime))) {
            return;
        }

        String gourmetUrl = sp.getString("GourmetUrl", "");
        // A missing GourmetInApp counts as 1, so links open in the app unless some other number is
        // stored.
        isInApp = 1 == sp.getInt("GourmetInApp", 1);

        if (!"".equals(gourmetUrl)) {
            // mWebView is only assigned in onCreateView, so this call needs the view to exist
            // first.
            mWebView.loadUrl(gourmetUrl);
            hasLoaded = true;

            // 取得日時を保存
            SharedPreferences.Editor editor = sp.edit();
            // The home tab's stamp is saved instead of the current time, so the equality check
            // above holds until the home tab is fetched again.
            editor.putLong("GetGourmetDate", getTime);
            editor.apply();
        }
    }


    /**
     * Catches ActivityNotFoundException and logs it, so an intent with no handler is dropped; the
     * result is false in both cases.
     */
    boolean startActivitySafely(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("WebView", "Unable to launch. intent=" + intent, e);
        }
        return false;
    }

    public void setMinimumDisp() {
    }
}
