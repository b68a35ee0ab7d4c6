/*
 * Robolectric tests that check where the home screen sends the user, by tapping its slide-menu
 * items and by handing it "target" extras, then comparing the next started Intent with a table
 * row. setUp starts the stub server and commits a registered user; the user id it reads afterwards
 * is part of every expected URL that carries uuid or user_id. Each test feeds all its rows, one
 * after another, into one MainActivity. Each step expects AppHost.nextStarted to return the intent
 * that this step started. assertOpens is the single comparison that every row goes through.
 */
package jp.co.lorretix.umkapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

import stubserver.StubServer;

/** J10 Menus and in-app link routing: the home screen's slide menus and MainActivity.tryOpen. */
@RunWith(RobolectricTestRunner.class)
public class RoutingJobTest {

    /**
     * An extra key, not an address: screens that read it get their page from this key, while
     * stamp-rally, gacha and pedometer rows expect the lowercase key "url" instead.
     */
    private static final String URL = "INTENT_ACTION_EXTRA_URL";
    /**
     * assertOpens compares this with ==, so a row that means "opens by ACTION_VIEW" must hold this
     * very constant.
     */
    private static final String VIEW = Intent.ACTION_VIEW;

    private String uid;

    @Before
    public void setUp() {
        // The server must run before the user is committed and the home screen starts, because the
        // rows expect requests to reach it.
        AppHost.startServer();
        HomeHost.registeredUser().commit();
        // Read after the commit so that it holds the id the app itself will put into URLs.
        uid = HomeHost.userId();
    }

    /** Checks the intent against {screen class or Intent.ACTION_VIEW, extra key or "data", value}. */
    private static void assertOpens(String what, Intent next, Object[] expected) {
        assertNotNull(what + ": nothing opened", next);
        // A reference check against the VIEW constant. Any other first element is cast to Class,
        // so a row must hold one of the two.
        if (expected[0] == VIEW) {
            assertEquals(what, VIEW, next.getAction());
        } else {
            // Rows that name a class expect an explicit intent whose component is that screen.
            assertEquals(what, ((Class<?>) expected[0]).getName(), next.getComponent().getClassName());
        }
        // A null key means the row only cares which screen opened, not what it was given.
        if (expected[1] == null) {
            return;
        }
        // Picks how to read the value. "data" reads the intent's data string. A Boolean
        // expectation reads a boolean extra whose default is the opposite of the expected value,
        // so a missing extra fails: expecting false uses default true, and an absent extra yields
        // true, which does not equal false. Any other expectation reads a string extra.
        Object actual = "data".equals(expected[1]) ? next.getDataString()
                : expected[2] instanceof Boolean ? (Object) next.getBooleanExtra((String) expected[1], !(Boolean) expected[2])
                : next.getStringExtra((String) expected[1]);
        assertEquals(what, expected[2], actual);
    }

    /** J10: each slide-menu item (and the settings icon) opens its screen with its extras. */
    @Test
    public void everyMenuItemOpensItsScreen() {
        // Both menus and the settings icon are tried on this one activity, so each row starts from
        // the state the previous row left behind.
        MainActivity main = HomeHost.home(new Intent()).get();
        // {menu button, menu, item, screen, extra, value}
        Object[][] rows = {
                {R.id.btn_send, R.id.leftLayout, R.id.slidingmenu_contribution, ContributionProgramActivity.class, null, null},
                {R.id.btn_send, R.id.leftLayout, R.id.slidingmenu_message, MessageProgramActivity.class, null, null},
                {R.id.btn_send, R.id.leftLayout, R.id.slidingmenu_prize, WebPrizeListActivity.class, null, null},
                {R.id.btn_send, R.id.leftLayout, R.id.slidingmenu_question, WebChoiceActivity.class, URL,
                        "https://api.example/api/question/question_list.php?uuid=" + uid},
                {R.id.btn_know, R.id.rightLayout, R.id.slidingmenu_gourmet, WebActivity.class, URL,
                        "https://www.station.example/tenpo/#from_app"},
                {R.id.btn_know, R.id.rightLayout, R.id.slidingmenu_event, WebActivity.class, URL,
                        "https://www.station.example/event/"},
                {R.id.btn_know, R.id.rightLayout, R.id.slidingmenu_doctor, VIEW, "data",
                        "https://www.iryou.teikyouseido.mhlw.go.jp/znk-web/juminkanja/S2310/initialize?pref=45"},
                {R.id.btn_know, R.id.rightLayout, R.id.slidingmenu_bousai, WebBousaiActivity.class, URL,
                        "https://api.example/api/public_html/bousai_list.php"},
                {R.id.btn_know, R.id.rightLayout, R.id.slidingmenu_traffic, WebTrafficActivity.class, URL,
                        "https://api.example/api/public_html/traffic_list.php"},
                {R.id.btn_know, R.id.rightLayout, R.id.slidingmenu_jcode, WebActivity.class, URL,
                        "https://api.example/api/suspicious_info.php"},
                {R.id.btn_play, R.id.bottomLayout, R.id.slidingmenu_stamprally, WebStamprallyActivity.class, "url",
                        "https://api.example/api/stamprally/stamprally_list.php"},
                {R.id.btn_play, R.id.bottomLayout, R.id.slidingmenu_coupon, CouponActivity.class, null, null},
                {R.id.btn_play, R.id.bottomLayout, R.id.slidingmenu_gacha, WebGachaActivity.class, "url",
                        "https://api.example/api/gacha/gacha_top.php?uuid=" + uid},
                {R.id.btn_play, R.id.bottomLayout, R.id.slidingmenu_step, WebHosuuActivity.class, "url",
                        "https://api.example/api/pedometer/pedometer_steps.php?uuid=" + uid},
                {R.id.btn_play, R.id.bottomLayout, R.id.slidingmenu_shopping, WebPaymentPrizeListActivity.class, null, null},
                {R.id.btn_play, R.id.bottomLayout, R.id.slidingmenu_viewing, WatchActivity.class, null, null},
                {null, null, R.id.ic_settings, SettingsActivity.class, null, null},
        };
        for (Object[] row : rows) {
            // The item's resource entry name labels every assertion, so a failure names the menu
            // item.
            String what = main.getResources().getResourceEntryName((Integer) row[2]);
            // A null menu button marks an item that is on screen without opening a menu (the
            // settings icon).
            if (row[0] != null) {
                main.findViewById((Integer) row[0]).performClick();
                // The item is tapped only after its menu is confirmed open.
                assertEquals(what, View.VISIBLE, main.findViewById((Integer) row[1]).getVisibility());
            }
            main.findViewById((Integer) row[2]).performClick();
            // The row's last three cells are reshaped into assertOpens' {screen, key, value} form.
            assertOpens(what, AppHost.nextStarted(10000), new Object[] {row[3], row[4], row[5]});
            if (row[1] != null) {
                // the menu closes a second later
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
                assertEquals(what, View.GONE, main.findViewById((Integer) row[1]).getVisibility());
            }
        }
    }

    /** J10: each in-app:// target handed to the home screen (push, telop, deep link) opens its screen. */
    @Test
    public void everyInAppTargetOpensItsScreen() {
        // The controller is kept so that each target can be delivered as a new intent to the same
        // running activity.
        ActivityController<MainActivity> controller = HomeHost.home(new Intent());
        String api = "https://api.example/api/";
        // {target, screen or ACTION_VIEW, extra, value}
        Object[][] rows = {
                {"in-app://web/https://www.station.example/x.html", WebActivity.class, URL, "https://www.station.example/x.html"},
                {"in-app://history/", NotificationHistoryActivity.class, "tab", "push"},
                {"in-app://information/", NotificationHistoryActivity.class, "tab", "info"},
                {"in-app://message_box/", NotificationHistoryActivity.class, "tab", "msg"},
                {"in-app://news", WebActivity.class, URL, "https://www.station.example/news/#from_app"},
                {"in-app://eat/", WebActivity.class, URL, "https://www.station.example/tenpo/#from_app"},
                {"in-app://movie/", ContributionProgramActivity.class, null, null},
                {"in-app://message/", MessageProgramActivity.class, null, null},
                {"in-app://prize/", WebPrizeListActivity.class, null, null},
                {"in-app://prize/101", PrizeFormActivity.class, "INTENT_ACTION_EXTRA_ID", "101"},
                {"in-app://shopping/", WebPaymentPrizeListActivity.class, null, null},
                {"in-app://event/", WebActivity.class, URL, "https://www.station.example/event/"},
                {"in-app://doctor/", VIEW, "data", "https://www.iryou.teikyouseido.mhlw.go.jp/znk-web/juminkanja/S2310/initialize?pref=45"},
                {"in-app://bousai/", WebBousaiActivity.class, URL, api + "public_html/bousai_list.php"},
                {"in-app://traffic/", WebTrafficActivity.class, URL, api + "public_html/traffic_list.php"},
                {"in-app://website/", WebActivity.class, URL, "https://www.station.example/umksns.html"},
                {"in-app://bouhan/", WebActivity.class, URL, api + "suspicious_info.php"},
                {"in-app://viewing/", WatchActivity.class, null, null},
                {"in-app://ticket/", WebActivity.class, URL, api + "public_html/movie_list.php?uuid=" + uid},
                {"in-app://coupon/", CouponActivity.class, null, null},
                {"in-app://coupon_shop/", WebCouponActivity.class, URL, api + "coupon2/coupon_shop_list.php?user_id=" + uid},
                {"in-app://coupon_event/", WebCouponActivity.class, URL, api + "coupon2/coupon_event_list.php?user_id=" + uid},
                {"in-app://takeout/", WebCouponActivity.class, URL, api + "coupon2/coupon_takeout_list.php?user_id=" + uid},
                {"in-app://weather/", WebWeatherActivity.class, "INTENT_ACTION_EXTRA_TOMORROW", false},
                {"in-app://stamprally/", WebStamprallyActivity.class, "url", api + "stamprally/stamprally_list.php"},
                {"in-app://stamp_from_qr/12_34", WebStamprallyActivity.class, "url",
                        api + "stamprally/stamp_get_from_qr.php?master_id=12&spot_id=34&uuid=" + uid},
                {"in-app://contact", WebChoiceActivity.class, URL, api + "question/contact.php?uuid=" + uid},
                {"in-app://enquete/77", WebChoiceActivity.class, URL, api + "question/question_parent.php?pid=77&uuid=" + uid},
                {"in-app://pedometer/", WebHosuuActivity.class, "url", api + "pedometer/pedometer_steps.php?uuid=" + uid},
                {"in-app://gacha_top/", WebGachaActivity.class, "url", api + "gacha/gacha_top.php?uuid=" + uid},
                {"in-app://qr_gacha/", QrGachaActivity.class, null, null},
                {"in-app://keyword_gacha/", WebGachaActivity.class, "url", api + "gacha/input_code.php?uuid=" + uid},
                {"in-app://free_gacha/", WebGachaActivity.class, "url", api + "gacha/gacha_free_list.php?uuid=" + uid},
                {"in-app://paypay_result/PAY1", WebActivity.class, URL,
                        api + "public_html/prize_user_result.php?id=PAY1&uuid=" + uid + "&is_after_paypay=1"},
                {"https://www.station.example/page.html", VIEW, "data", "https://www.station.example/page.html"},
        };
        // Each target in the rows becomes a "target" extra. The rows expect, for example,
        // "stamp_from_qr/12_34" to become master_id=12&spot_id=34. A plain https target that is
        // not in-app is expected to open through ACTION_VIEW with that same address as its data.
        for (Object[] row : rows) {
            controller.newIntent(new Intent().putExtra("target", (String) row[0]));
            assertOpens((String) row[0], AppHost.nextStarted(10000), new Object[] {row[1], row[2], row[3]});
        }
    }

    /** J10: targets that open no screen: the video page, a bad stamp code, an unknown target; coupons without any. */
    @Test
    public void targetsWithoutScreenAndCouponsWithoutAny() {
        ActivityController<MainActivity> controller = HomeHost.home(new Intent());
        MainActivity main = controller.get();

        // This target opens no new screen. Instead, after a frame, the top pager has moved to item
        // 3.
        controller.newIntent(new Intent().putExtra("target", "in-app://home_youtube/"));
        HomeHost.frame(main);
        assertEquals(3, main.topPager.getCurrentItem());
        // Neither target may start anything within the short wait. "abc" does not have the
        // number_number form that the stamp row above uses.
        for (String target : new String[] {"in-app://stamp_from_qr/abc", "in-app://unknown/"}) {
            controller.newIntent(new Intent().putExtra("target", target));
            assertNull(target, AppHost.nextStarted(500));
        }

        // Clears the stub's coupon list while holding the monitor of its shared state object, so
        // the change does not interleave with other code that locks the same object.
        synchronized (StubServer.state()) {
            ((List<?>) StubServer.state().get("coupons")).clear();
        }
        // With the coupon list empty, the coupon target opens a web screen on the coming-soon page
        // rather than CouponActivity.
        controller.newIntent(new Intent().putExtra("target", "in-app://coupon/"));
        Intent next = HomeHost.started(WebCouponActivity.class);
        assertEquals("https://api.example/api/coupon2/coupon_coming.php", next.getStringExtra(URL));
    }
}
