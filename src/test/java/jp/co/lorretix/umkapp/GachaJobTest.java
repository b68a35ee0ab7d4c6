/*
 * Exercises the gacha web page and the gacha QR reader under Robolectric for a signed-in user.
 * Pages are either built directly with a url extra through gacha() or launched through AppHost
 * from a tapped menu row. Links are fed to the page with WebJobs.follow, and outcomes are read
 * from the next started intent and its extras, the page's finishing state and the latest dialog.
 * The link-table test builds a new page for each row because most in-app links close the page.
 * Separate cases cover the leave confirmation, the offline dialog and a coupon check that fails
 * after the page has closed.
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
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/** J37 gacha: WebGachaActivity and QrGachaActivity. */
@RunWith(RobolectricTestRunner.class)
public class GachaJobTest {

    /**
     * Base of the gacha pages; expected URLs append the page name and the signed-in user's id.
     */
    private static final String GACHA = "https://api.example/api/gacha/";
    /**
     * The signed-in user's id, which appears in expected URLs as uuid or user_id.
     */
    private static final String U = WebJobs.USER;

    @Before
    public void setUp() {
        AppHost.startServer();
        WebJobs.signIn();
    }

    /**
     * Only create() is run, which is enough for the tests to follow links and read dialogs on the
     * page.
     */
    private static WebGachaActivity gacha(String url) {
        return Robolectric.buildActivity(WebGachaActivity.class,
                new Intent(AppHost.app(), WebGachaActivity.class).putExtra("url", url)).create().get();
    }

    // J37: the home menu's gacha row opens the gacha top with the app bridge; its QR link opens the reader, and
    // a scanned gacha code opens the code check page.
    @Test
    public void j37_homeMenuGachaAndQrCode() {
        // WebJobs.tap returns the intent started by the home menu row, which is then launched as
        // the gacha top.
        Activity top = AppHost.launch(WebJobs.tap(WebJobs.home(), R.id.slidingmenu_gacha));
        assertTrue(top instanceof WebGachaActivity);
        assertEquals(GACHA + "gacha_top.php?uuid=" + U, WebJobs.loaded(top));
        assertNotNull(WebJobs.bridge(top, "umkapp"));

        // Unlike most rows of the link table, the QR link leaves the gacha page open and starts
        // the reader.
        assertTrue(WebJobs.follow(top, "in-app://gacha-qr/"));
        assertFalse(top.isFinishing());
        Activity qr = AppHost.launch(shadowOf(AppHost.app()).getNextStartedActivity());
        assertTrue(qr instanceof QrGachaActivity);
        // The number after the dash in the scanned code becomes k_id: UmkGetGachaQr-25 yields
        // k_id=25&type=qr on the code check page.
        WebJobs.scan(qr, "UmkGetGachaQr-25");
        Intent check = AppHost.nextStarted(3000);
        assertEquals(WebGachaActivity.class.getName(), check.getComponent().getClassName());
        assertEquals(GACHA + "code_check.php?uuid=" + U + "&k_id=25&type=qr", check.getStringExtra("url"));
        assertTrue(qr.isFinishing());
    }

    // The gacha page's in-app links (in-app://gacha-qr/ is played in the job test): {link, screen (or the action
    // of an outside link), extra key (null: the link), extra value}. Each closes the gacha page but the last two.
    @Test
    public void inAppLinksRouteToTheirScreens() {
        String web = "INTENT_ACTION_EXTRA_URL";
        String api = "https://api.example/api/";
        // Columns are the link, then a class (component expected), a string (action expected) or
        // null (nothing started), then an extra key with its value, or a null key with the
        // expected data string.
        Object[][] cases = {
                {"in-app://web/https://www.station.example/a/", WebActivity.class, web, "https://www.station.example/a/"},
                {"in-app://history/", NotificationHistoryActivity.class, "tab", "push"},
                {"in-app://information/", NotificationHistoryActivity.class, "tab", "info"},
                {"in-app://message_box/", NotificationHistoryActivity.class, "tab", "msg"},
                {"in-app://movie/", ContributionProgramActivity.class, null, null},
                {"in-app://message/", MessageProgramActivity.class, null, null},
                {"in-app://prize/", WebPrizeListActivity.class, null, null},
                {"in-app://shopping/", WebPaymentPrizeListActivity.class, null, null},
                {"in-app://news/", WebActivity.class, web, "https://www.station.example/news/#from_app"},
                {"in-app://eat/", WebActivity.class, web, "https://www.station.example/tenpo/#from_app"},
                {"in-app://home_youtube/", MainActivity.class, "target", "in-app://home_youtube/"},
                {"in-app://weather/", WebWeatherActivity.class, null, null},
                {"in-app://event/", WebActivity.class, web, "https://www.station.example/event/"},
                {"in-app://doctor/", Intent.ACTION_VIEW, null, null},
                {"in-app://bousai/", WebBousaiActivity.class, web, api + "public_html/bousai_list.php"},
                {"in-app://traffic/", WebTrafficActivity.class, web, api + "public_html/traffic_list.php"},
                {"in-app://website/", WebActivity.class, web, "https://www.station.example/umksns.html"},
                {"in-app://bouhan/", WebActivity.class, web, api + "suspicious_info.php"},
                {"in-app://viewing/", WatchActivity.class, null, null},
                {"in-app://ticket/", WebActivity.class, web, api + "public_html/movie_list.php?uuid=" + U},
                {"in-app://coupon_shop/", WebCouponActivity.class, web, api + "coupon2/coupon_shop_list.php?user_id=" + U},
                {"in-app://coupon_event/", WebCouponActivity.class, web, api + "coupon2/coupon_event_list.php?user_id=" + U},
                {"in-app://takeout/", WebCouponActivity.class, web, api + "coupon2/coupon_takeout_list.php?user_id=" + U},
                {"in-app://coupon/", CouponActivity.class, null, null},
                {"in-app://stamprally/", WebStamprallyActivity.class, "url", api + "stamprally/stamprally_list.php"},
                {"in-app://contact", WebChoiceActivity.class, web, api + "question/contact.php?uuid=" + U},
                {"in-app://enquete/", WebChoiceActivity.class, web, api + "question/question_list.php?uuid=" + U},
                {"in-app://enquete/7", WebChoiceActivity.class, web, api + "question/question_parent.php?pid=7&uuid=" + U},
                {"in-app://pedometer/", WebHosuuActivity.class, "url", api + "pedometer/pedometer_steps.php?uuid=" + U},
                {"in-app://gacha_top/", WebGachaActivity.class, "url", GACHA + "gacha_top.php?uuid=" + U},
                {"in-app://keyword_gacha/", WebGachaActivity.class, "url", GACHA + "input_code.php?uuid=" + U},
                {"in-app://top/", MainActivity.class, null, null},
                {"in-app://prize/101", PrizeFormActivity.class, null, null},
                {"in-app://unknown/", null, null, null},
                {"in-app://link_url/https://shop.example/item", Intent.ACTION_VIEW, null, "https://shop.example/item"},
        };
        for (Object[] c : cases) {
            String link = (String) c[0];
            // A fresh page per row, since following most links finishes the page.
            WebGachaActivity page = gacha(GACHA + "gacha_log.php?uuid=" + U);
            assertTrue(link, WebJobs.follow(page, link));
            // The wait of up to ten seconds is only taken when something should start; a null row
            // instead checks that nothing was queued.
            Intent opened = c[1] == null ? null : AppHost.nextStarted(10000);
            if (c[1] instanceof Class) {
                assertEquals(link, ((Class<?>) c[1]).getName(), opened.getComponent().getClassName());
            } else if (c[1] != null) {
                // Outside links are checked by action only; the doctor row checks nothing else,
                // while link_url rows also compare the data string.
                assertEquals(link, c[1], opened.getAction());
            } else {
                assertNull(link, shadowOf(AppHost.app()).getNextStartedActivity());
            }
            if (c[2] != null) {
                assertEquals(link, c[3], opened.getStringExtra((String) c[2]));
            } else if (c[3] != null) {
                assertEquals(link, c[3], opened.getDataString());
            }
            // By this check every link except link_url rows finishes the page, including the
            // unknown link that starts nothing.
            assertEquals(link, !link.startsWith("in-app://link_url/"), page.isFinishing());
        }
    }

    // Web links in the gacha page: {link, stays in the page}; the bridge is only given to the app's own pages.
    @Test
    public void webLinksAndBridge() {
        // One page serves all rows, because web links do not close it.
        WebGachaActivity page = gacha(GACHA + "gacha_log.php?uuid=" + U);
        // {link, stays in the page}
        Object[][] cases = {
                {GACHA + "gacha_play.php?gacha_id=1", true},
                {GACHA + "terms.pdf", false},
                {"https://shop.example/", false},
                {"tel:0985000000", false},
        };
        // Only the gacha path stays in the page; the PDF, another host and a tel link do not.
        WebJobs.followLinks(page, cases);
        // A page on another host gets no umkapp bridge.
        assertNull(WebJobs.bridge(gacha("https://www.station.example/gacha/"), "umkapp"));
    }

    // Leaving asks first, from the close button and from Back: cancel stays, OK goes home.
    @Test
    public void leavingAsksFirst() {
        WebGachaActivity page = gacha(GACHA + "gacha_top.php?uuid=" + U);
        // The close button does not finish the page; it asks first.
        page.findViewById(R.id.ic_close).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("ホーム画面に戻りますか？", shadowOf(dialog).getMessage().toString());
        // Cancel dismisses the question and leaves the page open.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.settle(0);
        assertFalse(page.isFinishing());

        // Back, sent as a key event, raises the same question.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog again = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(again.isShowing());
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle(0);
        Intent home = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // Home is started with CLEAR_TOP, and the gacha page finishes.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(page.isFinishing());
    }

    @Test
    public void withoutNetworkTheGachaPageShowsItsDialog() {
        ConnectivityManager cm = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the page see no connection when it is created.
        shadowOf(cm).setActiveNetworkInfo(null);
        WebGachaActivity page = gacha(GACHA + "gacha_top.php?uuid=" + U);
        assertTrue(AppHost.visibleTexts(page).contains(AppHost.app().getString(R.string.msg_network_ng)));
        // The web view field stays null: offline, the page shows the error dialog instead of a web
        // view, and its OK finishes the page.
        assertNull(page.webView);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle(0);
        assertTrue(page.isFinishing());
    }

    // The coupon link closes the gacha page at once; a failed coupon check then shows no dialog on the closed page.
    @Test
    public void couponLinkWhoseCheckFailsLeavesTheClosedPageAlone() {
        // The coupon existence check will fail with 500.
        StubServer.fail("/api/coupon2/check_exist.php", 500);
        WebGachaActivity page = gacha(GACHA + "gacha_log.php?uuid=" + U);
        assertTrue(WebJobs.follow(page, "in-app://coupon/"));
        assertTrue(page.isFinishing());
        // The check is still requested after the page has finished, so its failure arrives on a
        // closed page.
        assertTrue(AppHost.until(() -> StubServer.requests().contains("GET /api/coupon2/check_exist.php"), 10000));
        // Waiting a second lets the failed response arrive; no dialog is then shown on the
        // finished page.
        AppHost.settle(1000);
        assertNull(ShadowAlertDialog.getLatestDialog());
    }

    // Other scans: a code of another kind opens the scanner again; cancelling closes the reader.
    @Test
    public void otherScansOfTheGachaReader() {
        Activity qr = AppHost.launch(new Intent(AppHost.app(), QrGachaActivity.class));
        // A code of another kind does not finish the reader; the null result that follows is taken
        // as a cancelled scan, which finishes it with no screen queued to start.
        WebJobs.scan(qr, "UmkAppCouponNo-5");
        WebJobs.scan(qr, null);
        assertTrue(qr.isFinishing());
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
    }
}
