/*
 * Exercises the coupon screens under Robolectric against a stub server: the coupon top, the web
 * pages it opens, addressed by the INTENT_ACTION_EXTRA_URL extra, and the QR reader. Most tests
 * open a screen, tap a button, follow a link or scan a code through WebJobs helpers. They then
 * compare the intent that starts next with an expected class and URL. Server behaviour is steered
 * by emptying lists in StubServer.state() or making an endpoint fail. User data is written to
 * SpAppPref before the screen that reads it is opened.
 */
package jp.co.lorretix.umkapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import stubserver.StubServer;

/** J36 coupons: CouponActivity, WebCouponActivity and QrActivity. */
@RunWith(RobolectricTestRunner.class)
public class CouponJobTest {

    /**
     * The base of every coupon page URL the app builds; expected URLs add a page name and query to
     * it.
     */
    private static final String API = "https://api.example/api/coupon2/";

    @Before
    public void setUp() {
        AppHost.startServer();
        // Runs before every test so that WebJobs.USER is the user id expected in the page URLs.
        WebJobs.signIn();
    }

    private static String url(Intent intent) {
        return intent.getStringExtra("INTENT_ACTION_EXTRA_URL");
    }

    /**
     * Checks both the target class and the URL extra; a null url expects no extra, as for the QR
     * reader.
     */
    private static void assertOpens(Intent intent, Class<?> cls, String url) {
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        assertEquals(url, url(intent));
    }

    /**
     * Waits until the top has asked for its event check, then settles 300 ms so the answer can
     * reach the screen before any assertion.
     */
    private static Activity couponTop() {
        Activity top = AppHost.launch(new Intent(AppHost.app(), CouponActivity.class));
        AppHost.until(() -> StubServer.requests().contains("GET /api/coupon2/check_coupon_event.php"), 10000);
        AppHost.settle(300);
        return top;
    }

    private static Activity couponPage(String url) {
        return AppHost.launch(new Intent(AppHost.app(), WebCouponActivity.class).putExtra("INTENT_ACTION_EXTRA_URL", url));
    }

    /**
     * Empties a server list while holding the state lock, the same lock layout5 and
     * eventCheckFailingAfterBackShowsNoDialog hold.
     */
    @SuppressWarnings("unchecked")
    private static void clearServerList(String key) {
        synchronized (StubServer.state()) {
            ((List<Object>) StubServer.state().get(key)).clear();
        }
    }

    // J36: with coupons on the server the home menu opens the coupon top; the first visit shows the tutorial;
    // the event button carries the server's event text and opens the event list inside the app.
    @Test
    public void j36_homeMenuOpensCouponTopWithTutorialAndEvent() {
        // Tapping the menu entry makes a check_exist request first; its answer decides between the
        // top and the coming-soon page, as the next test shows.
        Intent opened = WebJobs.tap(WebJobs.home(), R.id.slidingmenu_coupon);
        assertTrue(StubServer.requests().contains("GET /api/coupon2/check_exist.php"));
        Activity top = AppHost.launch(opened);
        assertTrue(top instanceof CouponActivity);
        assertEquals(View.VISIBLE, top.findViewById(R.id.tutorial).getVisibility());
        // Showing the tutorial also stores false under VISIT_COUPON_FIRST, so a later visit will
        // not show it by itself.
        assertFalse(SpAppPref.getPref(top).getBoolean("VISIT_COUPON_FIRST", true));

        AppHost.until(() -> top.findViewById(R.id.event_area).getVisibility() == View.VISIBLE, 10000);
        Button event = top.findViewById(R.id.event_button);
        assertEquals("春のイベントクーポンはこちら", event.getText().toString());
        Intent list = WebJobs.tap(top, R.id.event_button);
        assertOpens(list, WebCouponActivity.class, API + "coupon_event_list.php?user_id=" + WebJobs.USER);
        // The event list opens inside the app: the page loads the same URL the button's intent
        // carried.
        assertEquals(API + "coupon_event_list.php?user_id=" + WebJobs.USER, WebJobs.loaded(AppHost.launch(list)));
    }

    @Test
    public void withoutCouponsTheMenuOpensTheComingSoonPage() {
        // With the coupons list empty, the menu leads to coupon_coming.php instead of the top.
        clearServerList("coupons");
        Intent opened = WebJobs.tap(WebJobs.home(), R.id.slidingmenu_coupon);
        assertOpens(opened, WebCouponActivity.class, API + "coupon_coming.php");
    }

    @Test
    public void tutorialShowsByItselfOnlyOnTheFirstVisit() {
        // Stores the first visit as done, so the tutorial stays hidden until show_tutorial is
        // pressed.
        SpAppPref.getPref(AppHost.app()).edit().putBoolean("VISIT_COUPON_FIRST", false).commit();
        Activity top = couponTop();
        View tutorial = top.findViewById(R.id.tutorial);
        assertEquals(View.GONE, tutorial.getVisibility());
        top.findViewById(R.id.show_tutorial).performClick();
        assertEquals(View.VISIBLE, tutorial.getVisibility());
        top.findViewById(R.id.tutorial_close).performClick();
        assertEquals(View.GONE, tutorial.getVisibility());
    }

    // The top's buttons: {button, screen, page}.
    @Test
    public void buttonsOpenTheirPages() {
        Activity top = couponTop();
        // Rows are {button, expected screen, expected URL}; the QR reader is opened without a URL.
        Object[][] cases = {
                {R.id.show_input, WebCouponActivity.class, API + "coupon_no_input.php?user_id=" + WebJobs.USER},
                {R.id.use_coupon, WebCouponActivity.class, API + "coupon_shop_list.php?user_id=" + WebJobs.USER},
                {R.id.start_capture, QrActivity.class, null},
        };
        for (Object[] c : cases) {
            assertOpens(WebJobs.tap(top, (Integer) c[0]), (Class<?>) c[1], (String) c[2]);
        }
    }

    // The event area: no current event leaves it hidden; a failed check shows the error dialog.
    @Test
    public void eventAreaFollowsTheServer() {
        clearServerList("coupon_events");
        Activity top = couponTop();
        assertEquals(View.GONE, top.findViewById(R.id.event_area).getVisibility());
        assertNull(ShadowDialog.getLatestDialog());

        // The next top opened sees a 500 from the event check and shows msg_network_ng_2 in a
        // dialog.
        StubServer.fail("/api/coupon2/check_coupon_event.php", 500);
        Activity failed = AppHost.launch(new Intent(AppHost.app(), CouponActivity.class));
        AppHost.until(() -> ShadowDialog.getLatestDialog() != null, 10000);
        assertTrue(AppHost.visibleTexts(failed).contains(AppHost.app().getString(R.string.msg_network_ng_2)));
    }

    // Back pressed before the event check fails: the closed screen shows no dialog.
    @Test
    public void eventCheckFailingAfterBackShowsNoDialog() {
        StubServer.fail("/api/coupon2/check_coupon_event.php", 500);
        Activity top;
        // Holding the state lock keeps the stub from answering the event check until back has been
        // pressed, so the failure arrives at a finishing screen.
        synchronized (StubServer.state()) {
            // the server answers only after the user has pressed back
            top = AppHost.launch(new Intent(AppHost.app(), CouponActivity.class));
            top.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        }
        AppHost.until(() -> StubServer.requests().contains("GET /api/coupon2/check_coupon_event.php"), 10000);
        AppHost.settle(300);
        assertTrue(top.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
    }

    // Opening a shop's check page stores the visit time per shop; the page reads it back through the bridge.
    @Test
    public void shopCheckPagesAreRememberedForTheBridge() throws Exception {
        Activity page = couponPage(API + "coupon_shop_list.php?user_id=" + WebJobs.USER);
        RnbJavascriptInterface umkapp = (RnbJavascriptInterface) WebJobs.bridge(page, "umkapp");
        // With no shop pages visited yet, the bridge answers with a single empty key and value.
        assertEquals("{\"\":\"\"}", umkapp.setTapDataJson());

        android.webkit.WebView wv = WebJobs.webView(page);
        // Only shop_check and takeout_check pages record a visit, keyed by shop_id, with a time
        // like yyyy-MM-dd HH:mm:ss; the coupon_detail page records nothing.
        shadowOf(wv).getWebViewClient().onPageStarted(wv, API + "coupon_shop_check.php?shop_id=31", null);
        shadowOf(wv).getWebViewClient().onPageStarted(wv, API + "coupon_takeout_check.php?shop_id=32", null);
        shadowOf(wv).getWebViewClient().onPageStarted(wv, API + "coupon_detail.php?shop_id=33", null);
        JSONObject stored = new JSONObject(SpAppPref.getPref(page).getString("COUPON_SHOP_DIC", ""));
        assertTrue(stored.getString("31").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertTrue(stored.has("32"));
        assertFalse(stored.has("33"));
        assertEquals(stored.toString(), umkapp.setTapDataJson());
    }

    // J36: the shop page's QR link opens the reader; a scanned coupon code opens the check page with the
    // user's city, sex and birth date.
    @Test
    public void qrReaderLinkAndCouponCodeOpenTheCheckPage() {
        // With prefecture 45 stored, the check URL carries the city, sex and birth date; the next
        // test shows another prefecture gives 9999999 instead.
        SpAppPref.getPref(AppHost.app()).edit().putString("PREF_CODE", "45").putString("CITY_CODE", "4520100")
                .putString("GENDER_KEY", "2").putString("YEAR_OF_BIRTH", "19900401").commit();
        Activity page = couponPage(API + "coupon_shop_check.php?shop_id=31");
        // The link's coupon_no reaches the reader as its checkNo extra and comes back as check_no
        // in the check URL.
        assertTrue(WebJobs.follow(page, "in-app://qr-reader?coupon_no=77"));
        Intent reader = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals("77", reader.getStringExtra("checkNo"));

        Activity qr = AppHost.launch(reader);
        WebJobs.scan(qr, "UmkAppCouponNo-123");
        Intent check = AppHost.nextStarted(3000);
        // The number after UmkAppCouponNo- becomes coupon_no, and the reader finishes once the
        // check page is started.
        assertOpens(check, WebCouponActivity.class, API + "new_coupon_check.php?coupon_no=123&user_id=" + WebJobs.USER
                + "&check_no=77&citycode=4520100&sex=2&birthdate=19900401");
        assertTrue(qr.isFinishing());
    }

    // Other scans: {code, page opened (null: the scanner opens again)}; outside the prefecture the city is 9999999.
    @Test
    public void otherScansOfTheCouponReader() {
        SpAppPref.getPref(AppHost.app()).edit().putString("PREF_CODE", "46").putString("CITY_CODE", "4620100").commit();
        // Each row is {scanned code, expected URL}; the reader is opened without a check number,
        // so no check_no appears, and a get code adds only get_no and the user.
        String[][] cases = {
                {"UmkAppCouponNo-5", API + "new_coupon_check.php?coupon_no=5&user_id=" + WebJobs.USER + "&citycode=9999999"},
                {"UmkGetCouponNo-9", API + "new_coupon_get.php?get_no=9&user_id=" + WebJobs.USER},
                {"https://shop.example/", null},
        };
        for (String[] c : cases) {
            Activity qr = AppHost.launch(new Intent(AppHost.app(), QrActivity.class));
            WebJobs.scan(qr, c[0]);
            if (c[1] != null) {
                assertOpens(AppHost.nextStarted(3000), WebCouponActivity.class, c[1]);
            } else {
                // For a code the reader does not handle nothing is started, and a null scan then
                // finishes the reader.
                WebJobs.scan(qr, null);
                assertTrue(qr.isFinishing());
            }
        }
    }

    // Links in coupon pages: {link, stays in the page}; in-app:return closes the screen.
    @Test
    public void couponPageLinks() {
        Activity page = couponPage(API + "coupon_list.php?user_id=" + WebJobs.USER);
        Object[][] cases = {
                {API + "coupon_detail.php?id=1", true},
                {API + "rules.pdf", false},
                {"https://shop.example/menu", false},
        };
        // followLinks checks each row: coupon pages under API stay in the page, while a PDF and
        // outside sites do not.
        WebJobs.followLinks(page, cases);
        // fastpick links go to the store when that app is not installed
        assertTrue(WebJobs.follow(page, "fastpick://12"));
        // Following a fastpick link opens this store listing, because the app it names is not
        // installed.
        assertEquals("market://details?id=com.fast_pick.app", shadowOf(AppHost.app()).getNextStartedActivity().getDataString());

        WebJobs.follow(page, "in-app:return");
        assertTrue(page.isFinishing());

        // A first URL outside the API base is handed to another app through the next started
        // intent and is never loaded in the page.
        Activity outside = couponPage("https://shop.example/coupon");
        assertEquals("https://shop.example/coupon", shadowOf(AppHost.app()).getNextStartedActivity().getDataString());
        assertNull(WebJobs.loaded(outside));
    }

    // A file input on a WebView that asks through the older openFileChooser gets the picked picture.
    @Test
    public void olderFileChooserGetsThePickedPicture() {
        Activity page = couponPage(API + "coupon_question.php?user_id=" + WebJobs.USER);
        android.webkit.WebView wv = WebJobs.webView(page);
        android.net.Uri[] given = new android.net.Uri[1];
        shadowOf(wv).getWebChromeClient().openFileChooser(value -> given[0] = value, "image/*", "");
        org.robolectric.shadows.ShadowActivity.IntentForResult gallery = shadowOf(page).getNextStartedActivityForResult();
        shadowOf(page).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.parse("content://media/1")));
        assertEquals(android.net.Uri.parse("content://media/1"), given[0]);
    }
}
