/*
 * Robolectric tests of the notification history screen, run against the stub server with a
 * registered user whose push token is "tok-1". setUp posts notification 101 on a "badge" channel
 * before each test. Each test opens the screen, either through the settings menu or directly with
 * an optional "tab" extra. It then checks three things: the URL the screen's WebView last loaded,
 * the TapOshiraseDate preference, and whether notification 101 is still posted. The last test
 * passes links to the page's WebViewClient and inspects the next started intent to see where each
 * link leads.
 */
package jp.co.lorretix.umkapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J32 Notification history: a history page per tab, the tap date and badge notification, in-app links. */
@RunWith(RobolectricTestRunner.class)
public class HistoryJobTest {

    /**
     * Prefix of every expected history URL; the tests append the tab, "&user_id=" and the stored
     * user id, so tab "msg" must give ...&tab=msg&user_id=<id>. Its token must match the
     * PUSH_TOKEN written in setUp.
     */
    private static final String HISTORY = "https://api.example/api/push_history2.php?type=2&token=tok-1&tab=";

    /**
     * Shared by all tests; setUp fills it and posts notification 101 through it.
     */
    private NotificationManager nm;

    @Before
    public void setUp() {
        AppHost.startServer();
        // Overrides the user's PUSH_TOKEN with "tok-1" so the token in HISTORY matches, and
        // commits before any activity reads the preferences.
        SettingsJobTest.setUpUser().putString("PUSH_TOKEN", "tok-1").commit();
        nm = AppHost.app().getSystemService(NotificationManager.class);
        // The channel is created before the post below so notification 101 has a channel to belong
        // to.
        nm.createNotificationChannel(new NotificationChannel("badge", "badge", NotificationManager.IMPORTANCE_DEFAULT));
        // Notification 101 is the one the screen is expected either to leave in place or to
        // cancel.
        nm.notify(101, new Notification.Builder(AppHost.app(), "badge").setSmallIcon(android.R.drawable.ic_dialog_info).build());
    }

    // J32: from the settings menu the push tab loads its history page and leaves the tap date and badge alone.
    @Test
    public void pushTabFromSettingsLoadsItsHistoryPage() {
        SettingsActivity settings = AppHost.launch(new Intent(AppHost.app(), SettingsActivity.class));
        // The screen is reached by tapping the history item in settings, so the launched intent is
        // whatever that menu builds.
        NotificationHistoryActivity screen = AppHost.launch(WebJobs.tap(settings, R.id.item_history, 2000));
        // The settings route must select the "push" tab.
        assertEquals(HISTORY + "push&user_id=" + HomeHost.userId(), shadowOf(WebJobs.webView(screen)).getLastLoadedUrl());
        // Checks for the absence of the key, not a particular value, so any stored date fails the
        // test.
        assertFalse(SpAppPref.getPref(screen).contains("TapOshiraseDate"));
        assertNotNull(shadowOf(nm).getNotification(101));
    }

    // J32 rule: any other tab (none means info) stores TapOshiraseDate and clears notification 101.
    @Test
    public void otherTabsStoreTapDateAndClearBadgeNotification() {
        // Each row is {tab extra, expected tab in the URL}; a null extra means no extra is put,
        // and the screen must fall back to "info".
        String[][] rows = {{"msg", "msg"}, {null, "info"}};
        for (String[] row : rows) {
            SharedPreferences pref = SpAppPref.getPref(AppHost.app());
            // Removing the date and reposting 101 resets both for each row, so the second row
            // cannot pass on state left by the first.
            pref.edit().remove("TapOshiraseDate").commit();
            nm.notify(101, new Notification.Builder(AppHost.app(), "badge").setSmallIcon(android.R.drawable.ic_dialog_info).build());
            Intent intent = new Intent(AppHost.app(), NotificationHistoryActivity.class);
            if (row[0] != null) {
                intent.putExtra("tab", row[0]);
            }
            // The stored date must fall between this time and the time after launch, which proves
            // it was written during the launch.
            long before = System.currentTimeMillis();
            NotificationHistoryActivity screen = AppHost.launch(intent);
            assertEquals(HISTORY + row[1] + "&user_id=" + HomeHost.userId(), shadowOf(WebJobs.webView(screen)).getLastLoadedUrl());
            // The default 0 lies outside that window, so a missing key fails the check.
            long tapped = pref.getLong("TapOshiraseDate", 0);
            assertTrue(row[1], tapped >= before && tapped <= System.currentTimeMillis());
            assertNull(row[1], shadowOf(nm).getNotification(101));
        }
    }

    // J32: links the history page follows open their screens (in-app://), the browser, or stay in the page.
    @Test
    public void linksFromThePageOpenTheirScreens() {
        NotificationHistoryActivity screen = AppHost.launch(
                new Intent(AppHost.app(), NotificationHistoryActivity.class).putExtra("tab", "msg"));
        WebView page = WebJobs.webView(screen);
        // The client is taken from the shadow so links can be fed straight to
        // shouldOverrideUrlLoading without loading any page.
        WebViewClient client = shadowOf(page).getWebViewClient();
        String uid = HomeHost.userId();
        // Extra key used by most rows; a few screens expect the lowercase key "url" instead.
        String url = "INTENT_ACTION_EXTRA_URL";
        // Each row is {link, target, extra key, expected value}. A Class target means an explicit
        // intent to that screen, a String target means an action whose data string is the value,
        // and a null target means the page keeps the link and nothing starts.
        Object[][] rows = {
                {"in-app://web/https://www.station.example/topics/1", WebActivity.class, url, "https://www.station.example/topics/1"},
                {"in-app://message_box/", NotificationHistoryActivity.class, "tab", "msg"},
                {"in-app://weather/", WebWeatherActivity.class, "INTENT_ACTION_EXTRA_TOMORROW", false},
                {"in-app://movie/", ContributionProgramActivity.class, null, null},
                {"in-app://message/", MessageProgramActivity.class, null, null},
                {"in-app://prize/", WebPrizeListActivity.class, null, null},
                {"in-app://prize/101", PrizeFormActivity.class, "INTENT_ACTION_EXTRA_ID", "101"},
                {"in-app://shopping/", WebPaymentPrizeListActivity.class, null, null},
                {"in-app://news/", WebActivity.class, url, "https://www.station.example/news/#from_app"},
                {"in-app://eat/", WebActivity.class, url, "https://www.station.example/tenpo/#from_app"},
                {"in-app://home_youtube/", MainActivity.class, "target", "in-app://home_youtube/"},
                {"in-app://event/", WebActivity.class, url, "https://www.station.example/event/"},
                {"in-app://bousai/", WebBousaiActivity.class, url, "https://api.example/api/public_html/bousai_list.php"},
                {"in-app://traffic/", WebTrafficActivity.class, url, "https://api.example/api/public_html/traffic_list.php"},
                {"in-app://website/", WebActivity.class, url, "https://www.station.example/sns.html"},
                {"in-app://bouhan/", WebActivity.class, url, "https://api.example/api/suspicious_info.php"},
                {"in-app://viewing/", WatchActivity.class, null, null},
                {"in-app://ticket/", WebActivity.class, url, "https://api.example/api/public_html/movie_list.php?uuid=" + uid},
                {"in-app://coupon/", CouponActivity.class, null, null},
                {"in-app://coupon_shop/", WebCouponActivity.class, url, "https://api.example/api/coupon2/coupon_shop_list.php?user_id=" + uid},
                {"in-app://coupon_event/", WebCouponActivity.class, url, "https://api.example/api/coupon2/coupon_event_list.php?user_id=" + uid},
                {"in-app://takeout/", WebCouponActivity.class, url, "https://api.example/api/coupon2/coupon_takeout_list.php?user_id=" + uid},
                {"in-app://stamprally/", WebStamprallyActivity.class, "url", "https://api.example/api/stamprally/stamprally_list.php"},
                {"in-app://contact", WebChoiceActivity.class, url, "https://api.example/api/question/contact.php?uuid=" + uid},
                {"in-app://enquete/", WebChoiceActivity.class, url, "https://api.example/api/question/question_list.php?uuid=" + uid},
                {"in-app://enquete/12", WebChoiceActivity.class, url, "https://api.example/api/question/question_parent.php?pid=12&uuid=" + uid},
                {"in-app://pedometer/", WebHosuuActivity.class, "url", "https://api.example/api/pedometer/pedometer_steps.php?uuid=" + uid},
                {"in-app://gacha_top/", WebGachaActivity.class, "url", "https://api.example/api/gacha/gacha_top.php?uuid=" + uid},
                {"in-app://qr_gacha/", QrGachaActivity.class, null, null},
                {"in-app://keyword_gacha/", WebGachaActivity.class, "url", "https://api.example/api/gacha/input_code.php?uuid=" + uid},
                {"in-app://free_gacha/", WebGachaActivity.class, "url", "https://api.example/api/gacha/gacha_free_list.php?uuid=" + uid},
                // other sites and PDFs go to the browser; the server's own pages stay in the history page
                {"in-app://doctor/", Intent.ACTION_VIEW, null, "https://www.iryou.teikyouseido.mhlw.go.jp/znk-web/juminkanja/S2310/initialize?pref=45"},
                {"https://www.station.example/topics/2", Intent.ACTION_VIEW, null, "https://www.station.example/topics/2"},
                {"https://api.example/api/public_html/uploads/guide.pdf", Intent.ACTION_VIEW, null, "https://api.example/api/public_html/uploads/guide.pdf"},
                {"https://api.example/api/push_detail.php?id=5", null, null, null},
        };
        for (Object[] row : rows) {
            String link = (String) row[0];
            // The returned value must be false only for links the page keeps; every other link
            // must be handled.
            boolean handled = client.shouldOverrideUrlLoading(page, link);
            // When nothing should start, the wait is short because only the absence of an intent
            // is checked.
            Intent next = AppHost.nextStarted(row[1] == null ? 200 : 3000);
            if (row[1] == null) {
                assertFalse(link, handled);
                assertNull(link, next);
                continue;
            }
            assertTrue(link, handled);
            assertNotNull(link, next);
            // Browser rows are matched by action and data string, not by component.
            if (row[1] instanceof String) {
                assertEquals(link, row[1], next.getAction());
                assertEquals(link, row[3], next.getDataString());
                continue;
            }
            assertEquals(link, ((Class<?>) row[1]).getName(), next.getComponent().getClassName());
            if (row[2] != null) {
                // Values are compared as Objects, so the weather row's Boolean false is matched
                // against the boxed extra and not against a string.
                assertEquals(link, row[3], next.getExtras().get((String) row[2]));
            }
        }
    }
}
