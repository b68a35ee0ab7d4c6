package jp.co.lorretix.umkapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.google.zxing.integration.android.IntentIntegrator;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;


/** Test host for the web, coupon, gacha, stamp-rally and link screens: plays the user, the WebView page and the QR scanner. */
final class WebJobs {

    static final String USER = "u-web";

    private WebJobs() {
    }

    /** A registered user who has done the first setting, as the launch leaves them. */
    static void signIn() {
        FormHost.signIn(USER);
        SpAppPref.getPref(AppHost.app()).edit().putString("HAS_FIRST_SETTING", "1").commit();
    }

    /** The home screen, started as the launch hands over to it, with its start-up work done. */
    static MainActivity home() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(AppHost.app(), MainActivity.class)).setup().get();
        AppHost.settle(300);
        while (shadowOf(AppHost.app()).getNextStartedActivity() != null) {
            // drop what the home screen itself opened
        }
        return main;
    }

    /** Taps the view and returns the screen it opens. */
    static Intent tap(Activity activity, int viewId) {
        return tap(activity, viewId, 10000);
    }

    /** Taps the view and returns the screen it opens within the time; null if none. */
    static Intent tap(Activity activity, int viewId, long timeoutMillis) {
        activity.findViewById(viewId).performClick();
        return AppHost.nextStarted(timeoutMillis);
    }

    /** The activity's WebView. */
    static WebView webView(Activity activity) {
        return findWebView(activity.getWindow().getDecorView());
    }

    /** The first WebView under the view, or null. */
    static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The URL the activity's WebView was last told to load. */
    static String loaded(Activity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    /** The page follows a link: returns what the WebView client answers (true: the app took it). */
    static boolean follow(Activity activity, String url) {
        WebView wv = webView(activity);
        return shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, request(url));
    }

    /**
     * The page follows each link of the cases {link, stays in the page}: a link that stays opens nothing, one that
     * leaves is handed to the screen that views its address.
     */
    static void followLinks(Activity page, Object[][] cases) {
        for (Object[] c : cases) {
            String link = (String) c[0];
            assertEquals(link, !(Boolean) c[1], follow(page, link));
            Intent started = shadowOf(AppHost.app()).getNextStartedActivity();
            if ((Boolean) c[1]) {
                assertNull(link, started);
            } else {
                assertEquals(link, started.getDataString());
            }
        }
    }

    /** The page calls the named JavaScript bridge. */
    static Object bridge(Activity activity, String name) {
        return shadowOf(webView(activity)).getJavascriptInterface(name);
    }

    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** The QR scanner the activity started returns this code (null: the user cancelled); then a second passes. */
    static void scan(Activity activity, String contents) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult scanner;
        do {
            scanner = shadow.getNextStartedActivityForResult();
            if (scanner == null) {
                throw new AssertionError("no QR scanner was started");
            }
        } while (scanner.requestCode != IntentIntegrator.REQUEST_CODE);
        Intent started = shadowOf(AppHost.app()).peekNextStartedActivity();
        if (started != null && started.filterEquals(scanner.intent)) {
            shadowOf(AppHost.app()).getNextStartedActivity();
        }
        Intent result = new Intent();
        if (contents != null) {
            result.putExtra("SCAN_RESULT", contents).putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
        }
        shadow.receiveResult(scanner.intent, contents != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
        // the readers open the next page a second later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }
}
