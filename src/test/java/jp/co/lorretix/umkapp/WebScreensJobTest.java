/*
 * Robolectric tests for the app's in-app web screens and the questionnaire screen. Each test
 * launches a screen with a start URL and then drives its WebView's clients directly: it follows
 * links, opens pop-ups, picks files and raises SSL and load errors. It then checks which page
 * loaded, which intent was started, or which dialog appeared. The application's queue of started
 * intents is shared by every check, and each check consumes one entry, so the order of the asserts
 * matters.
 */
package jp.co.lorretix.umkapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** J33 web pages and J35 questionnaire. */
@RunWith(RobolectricTestRunner.class)
public class WebScreensJobTest {

    /**
     * Runs before every test, so each screen starts against a running host with a signed-in user;
     * the questionnaire URLs below embed WebJobs.USER.
     */
    @Before
    public void setUp() {
        AppHost.startServer();
        WebJobs.signIn();
    }

    /**
     * Launches cls with its start page under the "INTENT_ACTION_EXTRA_URL" extra, the page that
     * WebJobs.loaded later reports. The type parameter lets a caller keep the concrete type, as in
     * WebActivity page = web(...).
     */
    private static <T extends Activity> T web(Class<T> cls, String url) {
        return AppHost.launch(new Intent(AppHost.app(), cls).putExtra("INTENT_ACTION_EXTRA_URL", url));
    }

    /**
     * The ACTION_VIEW intent expected when a screen hands a link to another app, such as a browser
     * or dialer.
     */
    private static Intent viewOf(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /**
     * filterEquals compares action, data, type, class and categories but ignores extras, so the
     * expected intent needs only those fields.
     */
    private static void assertOpened(Intent expected) {
        // getNextStartedActivity removes the intent it returns, so each call consumes one start,
        // and a later null check sees only newer starts.
        Intent started = shadowOf(AppHost.app()).getNextStartedActivity();
        assertNotNull("nothing opened for " + expected, started);
        assertTrue(expected + " but " + started, expected.filterEquals(started));
    }

    // J33: the home menu's disaster row opens the disaster page, without a close button.
    @Test
    public void j33_homeMenuOpensDisasterPage() {
        // The tap yields the intent the menu row would start; launching it builds the real screen.
        Intent opened = WebJobs.tap(WebJobs.home(), R.id.slidingmenu_bousai);
        Activity page = AppHost.launch(opened);
        assertTrue(page instanceof WebBousaiActivity);
        assertEquals("https://api.example/api/public_html/bousai_list.php", WebJobs.loaded(page));
        // GONE, not merely INVISIBLE: the close icon takes no space on the disaster page.
        assertEquals(View.GONE, page.findViewById(R.id.ic_close).getVisibility());
    }

    @Test
    public void webPagesLoadTheirUrlAndCloseFinishes() {
        Activity event = web(WebActivity.class, "https://www.station.example/event/");
        assertEquals("https://www.station.example/event/", WebJobs.loaded(event));
        event.findViewById(R.id.ic_close).performClick();
        assertTrue(event.isFinishing());

        Activity news = AppHost.launch(new Intent(AppHost.app(), NewsActivity.class));
        assertEquals("https://www.station.example/news/#from_app", WebJobs.loaded(news));
    }

    @Test
    public void newsKeepsOnlyItsOwnPagesAndHandsTheRestOn() {
        Activity news = AppHost.launch(new Intent(AppHost.app(), NewsActivity.class));
        assertFalse(WebJobs.follow(news, "https://www.station.example/news/#from_app/123"));
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
        assertTrue(WebJobs.follow(news, "https://www.station.example/news/123"));
        assertOpened(viewOf("https://www.station.example/news/123"));
    }

    @Test
    public void pdfPageGoesToTheBrowserAndTheScreenCloses() {
        // A PDF start URL is never shown in the WebView: launching alone starts the viewer and
        // finishes the screen.
        Activity page = web(WebActivity.class, "https://www.station.example/docs/guide.pdf");
        assertOpened(viewOf("https://www.station.example/docs/guide.pdf"));
        assertTrue(page.isFinishing());
    }

    // Link rules of WebActivity: {link, where it sends the user (null: it stays in the page)}.
    @Test
    public void linkRulesSendTheUserWhereTheCodeSays() {
        WebActivity page = web(WebActivity.class, "https://www.station.example/event/");
        Intent push = new Intent(page, SettingNotificationActivity.class);
        // Each row pairs a link with the intent it must start, or with null when the page keeps
        // it; the push row targets the in-app notification settings screen instead of an
        // ACTION_VIEW.
        Object[][] cases = {
                {"https://www.station.example/docs/a.pdf", viewOf("https://www.station.example/docs/a.pdf")},
                {"in-app://setting_push/", push},
                {"tel:0985000000", viewOf("tel:0985000000")},
                {"https://pay.paypay.example/checkout", viewOf("https://pay.paypay.example/checkout")},
                {"https://www.station.example/event/2", null},
        };
        for (Object[] c : cases) {
            String url = (String) c[0];
            Intent expected = (Intent) c[1];
            // follow must return true exactly when the link was handed on, so the return value and
            // the intent queue are checked together.
            assertEquals(url, expected != null, WebJobs.follow(page, url));
            if (expected != null) {
                assertOpened(expected);
            } else {
                assertNull(url, shadowOf(AppHost.app()).getNextStartedActivity());
            }
        }
        // An intent: link no app takes falls back to its browser_fallback_url in the page.
        assertTrue(WebJobs.follow(page, "intent://scan/#Intent;scheme=qrscan;package=com.example.scanner;"
                + "S.browser_fallback_url=https%3A%2F%2Fwww.station.example%2Fscanner%2F;end"));
        assertEquals("https://www.station.example/scanner/", WebJobs.loaded(page));
    }

    @Test
    public void allAllowKeepsEveryWebLinkInThePage() {
        // With INTENT_EXTRA_KEY_ALL_ALLOW set, the checkout link that the rule table hands to the
        // browser stays in the page instead.
        Activity page = AppHost.launch(new Intent(AppHost.app(), WebActivity.class)
                .putExtra("INTENT_ACTION_EXTRA_URL", "https://www.station.example/event/")
                .putExtra(WebActivity.INTENT_EXTRA_KEY_ALL_ALLOW, true));
        assertFalse(WebJobs.follow(page, "https://pay.paypay.example/checkout"));
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
    }

    // window.open: the pop-up's links load in the page on the station's host, elsewhere in the browser.
    @Test
    public void popUpLinksGoByHost() {
        WebActivity page = web(WebActivity.class, "https://www.station.example/event/");
        WebView main = WebJobs.webView(page);
        // A one-element array lets the anonymous handler store the pop-up WebView the app places
        // in the transport.
        WebView[] popUp = new WebView[1];
        // onCreateWindow is expected to set a WebView on the WebViewTransport and send msg to this
        // handler; settle(0) then runs that posted message on the main looper.
        Handler target = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                popUp[0] = ((WebView.WebViewTransport) msg.obj).getWebView();
            }
        };
        Message msg = Message.obtain(target);
        msg.obj = main.new WebViewTransport();
        assertTrue(shadowOf(main).getWebChromeClient().onCreateWindow(main, false, true, msg));
        AppHost.settle(0);
        assertNotNull(popUp[0]);

        // A station-host link from the pop-up returns true yet loads in the main page and starts
        // nothing.
        assertTrue(shadowOf(popUp[0]).getWebViewClient().shouldOverrideUrlLoading(popUp[0], "https://www.station.example/campaign/"));
        assertEquals("https://www.station.example/campaign/", WebJobs.loaded(page));
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());

        assertTrue(shadowOf(popUp[0]).getWebViewClient().shouldOverrideUrlLoading(popUp[0], "https://shop.example/item"));
        assertOpened(viewOf("https://shop.example/item"));
        // A PDF on the station host still goes to the browser, so the PDF rule is applied before
        // the host rule.
        assertTrue(shadowOf(popUp[0]).getWebViewClient().shouldOverrideUrlLoading(popUp[0], "https://www.station.example/a.pdf"));
        assertOpened(viewOf("https://www.station.example/a.pdf"));
    }

    @Test
    public void fileChooserHandsThePickedPictureToThePage() {
        WebActivity page = web(WebActivity.class, "https://www.station.example/event/");
        WebView wv = WebJobs.webView(page);
        // Holds whatever Uri[] the page's callback receives; null params are passed to
        // onShowFileChooser.
        Uri[][] given = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> given[0] = value;
        assertTrue(shadowOf(wv).getWebChromeClient().onShowFileChooser(wv, callback, null));
        // The chooser is started for a result, with GET_CONTENT for images. receiveResult feeds
        // back RESULT_OK with one content URI, which must arrive as the first element of the
        // callback's array.
        ShadowActivity.IntentForResult gallery = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        assertEquals("image/*", gallery.intent.getType());
        shadowOf(page).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        assertEquals(Uri.parse("content://media/1"), given[0][0]);
    }

    // An SSL error asks the user: OK goes on loading (web page), cancel stops (news page).
    @Test
    public void sslErrorAsksWhetherToGoOn() {
        // Each row gives the screen, the dialog button to press, and the SslErrorHandler method
        // that press must call.
        Object[][] cases = {
                {web(WebActivity.class, "https://www.station.example/event/"), DialogInterface.BUTTON_POSITIVE, "proceed"},
                {AppHost.launch(new Intent(AppHost.app(), NewsActivity.class)), DialogInterface.BUTTON_NEGATIVE, "cancel"},
        };
        for (Object[] c : cases) {
            String[] answer = new String[1];
            // Records which of proceed or cancel the dialog's button reached; the SslError itself
            // is passed as null.
            SslErrorHandler handler = new SslErrorHandler() {
                @Override public void proceed() { answer[0] = "proceed"; }
                @Override public void cancel() { answer[0] = "cancel"; }
            };
            WebView wv = WebJobs.webView((Activity) c[0]);
            shadowOf(wv).getWebViewClient().onReceivedSslError(wv, handler, null);
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertEquals("警告", shadowOf(dialog).getTitle().toString());
            dialog.getButton((Integer) c[1]).performClick();
            AppHost.settle(0);
            assertEquals(c[2], answer[0]);
        }
    }

    // A connection error blanks the page and shows the server error dialog; OK closes the screen.
    @Test
    public void loadErrorShowsServerErrorDialog() {
        Activity page = web(WebActivity.class, "https://www.station.example/event/");
        WebView wv = WebJobs.webView(page);
        // A positive code such as 404 raises no dialog, while -2 (WebViewClient.ERROR_HOST_LOOKUP)
        // does.
        shadowOf(wv).getWebViewClient().onReceivedError(wv, 404, "not found", "https://www.station.example/event/");
        assertNull(ShadowAlertDialog.getLatestDialog());
        shadowOf(wv).getWebViewClient().onReceivedError(wv, -2, "host lookup", "https://www.station.example/event/");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The last loadData call carries empty data, which shows the error page content was
        // replaced.
        assertEquals("", shadowOf(wv).getLastLoadData().data);
        assertEquals(AppHost.app().getString(R.string.msg_network_ng_3), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle(0);
        assertTrue(page.isFinishing());
    }

    // J35: the left menu's questionnaire row opens the list; an enquete link loads its parent page with the
    // user's id; the page's bridge returns the stored profile.
    @Test
    public void j35_questionnaireFromHomeMenu() throws Exception {
        SpAppPref.getPref(AppHost.app()).edit().putString("USER_NAME", "山田花子").putString("CITY_NAME", "宮崎市")
                .putString("GENDER_KEY", "2").putString("YEAR_OF_BIRTH", "19900401").commit();
        Activity choice = AppHost.launch(WebJobs.tap(WebJobs.home(), R.id.slidingmenu_question));
        assertTrue(choice instanceof WebChoiceActivity);
        assertEquals("https://api.example/api/question/question_list.php?uuid=" + WebJobs.USER, WebJobs.loaded(choice));

        // The enquete scheme is rewritten into the parent questionnaire URL, with the number as
        // pid plus the user's uuid, and loaded in the same page; follow still returns true.
        assertTrue(WebJobs.follow(choice, "in-app://enquete/12"));
        assertEquals("https://api.example/api/question/question_parent.php?pid=12&uuid=" + WebJobs.USER,
                WebJobs.loaded(choice));

        // The JavaScript interface registered under "umkapp" returns the profile as a JSON string
        // with keys name, cityname, sex and age. Age comes from the stored birth date and depends
        // on the current date, so the test only checks that it is non-empty.
        RnbJavascriptInterface umkapp = (RnbJavascriptInterface) WebJobs.bridge(choice, "umkapp");
        JSONObject profile = new JSONObject(umkapp.setQuestionFormDataJson());
        assertEquals("山田花子", profile.getString("name"));
        assertEquals("宮崎市", profile.getString("cityname"));
        assertEquals("2", profile.getString("sex"));
        assertFalse(profile.getString("age").isEmpty());
    }

    // Links in the questionnaire: {link, stays in the page}.
    @Test
    public void questionnaireLinksStayOnOwnHostsOnly() {
        Activity choice = web(WebChoiceActivity.class, "https://api.example/api/question/contact.php?uuid=" + WebJobs.USER);
        // The questionnaire keeps pages on its API host and on the station host, except PDFs.
        // Every other host and a mailto link go out as ACTION_VIEW of the same URL.
        Object[][] cases = {
                {"https://api.example/api/question/question_question.php?id=1", true},
                {"https://www.station.example/info/", true},
                {"https://www.station.example/info/rules.pdf", false},
                {"https://other.example/", false},
                {"https://tvstation.example/", false},
                {"mailto:info@station.example", false},
        };
        for (Object[] c : cases) {
            String url = (String) c[0];
            boolean stays = (Boolean) c[1];
            assertEquals(url, !stays, WebJobs.follow(choice, url));
            if (stays) {
                assertNull(url, shadowOf(AppHost.app()).getNextStartedActivity());
            } else {
                assertOpened(viewOf(url));
            }
        }
        // Closing the questionnaire starts MainActivity before finishing, unlike WebActivity,
        // whose close button only finishes.
        choice.findViewById(R.id.ic_close).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(AppHost.app()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(choice.isFinishing());
    }

    @Test
    public void questionnaireWithoutNetworkShowsItsDialog() {
        ConnectivityManager cm = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the connectivity check report that the device is offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        // setup() drives create, start and resume, so the network check has run by the time the
        // dialog is looked up.
        Activity choice = Robolectric.buildActivity(WebChoiceActivity.class, new Intent(AppHost.app(), WebChoiceActivity.class)
                .putExtra("INTENT_ACTION_EXTRA_URL", "https://api.example/api/question/question_list.php?uuid=" + WebJobs.USER))
                .setup().get();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(AppHost.visibleTexts(choice).contains(AppHost.app().getString(R.string.msg_network_ng_2)));
        // No WebView is created while offline; only the msg_network_ng_2 dialog is shown.
        assertNull(WebJobs.webView(choice));
        // OK on the offline dialog finishes the screen once settle(0) has run the click's posted
        // work.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle(0);
        assertTrue(choice.isFinishing());
    }
}
