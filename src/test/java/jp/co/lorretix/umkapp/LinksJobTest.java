/*
 * Checks three link screens through Robolectric against StubServer, with a user signed in before
 * each test. The weather tests open WebWeatherActivity from the home link or directly, wait for
 * its city spinner or an error dialog, and read the URL its web view loaded through
 * WebJobs.loaded. The SNS tests add entries to StubServer's shared sns_links list, open
 * SNSActivity, read its grouped rows and tap them to see which URL is started. The watch test taps
 * each WatchActivity button and compares the started view intent with a SpAppURL constant.
 */
package jp.co.lorretix.umkapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mylib.data.ListViewData;
import stubserver.StubServer;

/** J38 weather detail (WebWeatherActivity), J40 SNS links (SNSActivity) and J41 watch links (WatchActivity). */
@RunWith(RobolectricTestRunner.class)
public class LinksJobTest {

    /**
     * Prefix of the weather detail page; the tests append a city code and the isToday flag.
     */
    private static final String DETAIL = "https://api.example/api/public_html/weather_detail.php?citycode=";

    @Before
    public void setUp() {
        AppHost.startServer();
        // Sign-in follows server start because the screens call StubServer as a user.
        WebJobs.signIn();
    }

    /**
     * Returns once the area spinner has entries or a dialog has appeared, so both the success
     * tests and the failure test can use it.
     */
    private static Activity weather(Intent intent) {
        Activity page = AppHost.launch(intent);
        AppHost.until(() -> ((Spinner) page.findViewById(R.id.webWeatherAreaSp)).getCount() > 0
                || ShadowDialog.getLatestDialog() != null, 10000);
        AppHost.settle(50);
        return page;
    }

    // J38: the home weather page's detail link opens today's page for the stored point; picking another city
    // in the spinner loads that city's page.
    @Test
    public void j38_weatherDetailAndCityPicker() {
        // Stored point 4520300, which the screen labels 延岡市.
        SpAppPref.getPref(AppHost.app()).edit().putString("WEATHER_POINT", "4520300").commit();
        Intent opened = WebJobs.tap(WebJobs.home(), R.id.homeWeatherLinkDetail1);
        Activity page = weather(opened);
        // Opened from the home link, the page is today's: isToday=1.
        assertEquals(DETAIL + "4520300&isToday=1", WebJobs.loaded(page));
        Spinner cities = page.findViewById(R.id.webWeatherAreaSp);
        // Six cities, the same count the launch test expects for the city list.
        assertEquals(6, cities.getCount());
        assertEquals("延岡市", ((TextView) page.findViewById(R.id.wd_weather_point)).getText().toString());

        // Index 5, the last of the six, is 日向市 with code 4520600; selecting it changes both the
        // label and the loaded URL.
        cities.setSelection(5);
        AppHost.settle(50);
        assertEquals("日向市", ((TextView) page.findViewById(R.id.wd_weather_point)).getText().toString());
        assertEquals(DETAIL + "4520600&isToday=1", WebJobs.loaded(page));
    }

    // The page per mode: {tomorrow extra, index extra, page}; no stored point means Miyazaki city.
    @Test
    public void pagePerMode() {
        // A tomorrow flag gives isToday=0 on the detail page, and the index flag switches to
        // weather_detail2.php. Both cases use 4520100 because no point is stored.
        Object[][] cases = {
                {true, false, DETAIL + "4520100&isToday=0"},
                {false, true, "https://api.example/api/public_html/weather_detail2.php?citycode=4520100"},
        };
        for (Object[] c : cases) {
            Activity page = AppHost.launch(new Intent(AppHost.app(), WebWeatherActivity.class)
                    .putExtra(WebWeatherActivity.INTENT_ACTION_EXTRA_TOMORROW, (Boolean) c[0])
                    .putExtra(WebWeatherActivity.INTENT_ACTION_EXTRA_IS_SISUU, (Boolean) c[1]));
            assertEquals(c[2], WebJobs.loaded(page));
        }
    }

    @Test
    public void cityListFailureShowsDialogThatCloses() {
        // A 500 on the city list makes the screen show msg_network_ng_3 instead of filling the
        // spinner.
        StubServer.fail("/api/public_html/interface/get_city_list.php", 500);
        Activity page = weather(new Intent(AppHost.app(), WebWeatherActivity.class));
        assertTrue(AppHost.visibleTexts(page).contains(AppHost.app().getString(R.string.msg_network_ng_3)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle(0);
        // After OK on that dialog, the screen is finishing.
        assertTrue(page.isFinishing());
    }

    @SuppressWarnings("unchecked")
    private static void addLink(String type, String name, String url, String appurl) {
        Map<String, Object> link = new LinkedHashMap<>();
        link.put("type", type);
        link.put("name", name);
        link.put("url", url);
        link.put("appurl", appurl);
        synchronized (StubServer.state()) {
            ((List<Object>) StubServer.state().get("sns_links")).add(link);
        }
    }

    /**
     * Opens SNSActivity and waits up to 10 seconds for its adapter. It then has Robolectric build
     * the row views so item clicks and text lookups can find them.
     */
    private static ListView snsList() {
        Activity sns = AppHost.launch(new Intent(AppHost.app(), SNSActivity.class));
        ListView list = sns.findViewById(R.id.listview);
        AppHost.until(() -> list.getAdapter() != null, 10000);
        shadowOf(list).populateItems();
        return list;
    }

    // J40: the links from get_link_info, grouped under one header per service in a fixed order; a tap opens the
    // entry's app link, or its web link where it has none.
    @Test
    public void j40_snsLinksGroupedAndOpened() {
        // Both added entries have an empty appurl. Type "1" lands in the hp group, and type "9" is
        // expected to appear nowhere.
        addLink("1", "番組表", "https://www.station.example/program/", "");
        addLink("9", "未対応", "https://other.example/", "");
        ListView list = snsList();
        List<String> rows = new ArrayList<>();
        // Header rows are written as [type] and entries by name, so one list captures both the
        // order and the grouping.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ListViewData row = (ListViewData) list.getAdapter().getItem(i);
            rows.add(row.getLabelFlag() ? "[" + row.getType() + "]" : row.getName());
        }
        // Eight headers in a fixed order, each followed by its entries; hp holds the added 番組表
        // after its stock entry, and the type 9 entry is absent.
        assertEquals(List.of("[hp]", "公式ホームページ", "番組表", "[facebook]", "Facebook", "[twitter]", "X（旧Twitter）",
                "[line]", "LINE", "[youtube]", "YouTube", "[radiko]", "ラジオ配信", "[synccast]", "同時配信",
                "[hulu]", "見逃し配信"), rows);
        assertTrue(AppHost.visibleTexts((Activity) list.getContext()).contains("公式ホームページ"));

        // The first tapped row opens its app link; 番組表, whose appurl is empty, opens its web URL.
        shadowOf(list).performItemClick(rows.indexOf("Facebook"));
        assertEquals("fb://page/100000000000001", shadowOf(AppHost.app()).getNextStartedActivity().getDataString());
        shadowOf(list).performItemClick(rows.indexOf("番組表"));
        assertEquals("https://www.station.example/program/", shadowOf(AppHost.app()).getNextStartedActivity().getDataString());
    }

    // Without the service's app installed, the tap falls back to the web link.
    @Test
    public void snsTapFallsBackToTheWebLink() {
        // Registers a browser that handles https view intents and turns on activity checking, so a
        // start with no matching handler fails in Robolectric and the app link has no handler.
        ShadowPackageManager pm = shadowOf(AppHost.app().getPackageManager());
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        pm.addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        pm.addIntentFilterForActivity(browser, web);
        shadowOf(AppHost.app()).checkActivities(true);

        ListView list = snsList();
        shadowOf(list).performItemClick(shadowOf(list).findIndexOfItemContainingText("Facebook"));
        Intent opened = shadowOf(AppHost.app()).getNextStartedActivity();
        assertNotNull(opened);
        // Since the app link could not be opened, the started intent carries the entry's web URL.
        assertEquals("https://www.station.example/sns/facebook/", opened.getDataString());
    }

    // J41: the home menu's viewing row opens the watch screen; each button opens its video link; close finishes.
    @Test
    public void j41_watchButtonsOpenTheirLinks() {
        // The watch screen is reached through the home menu's viewing row.
        Activity watch = AppHost.launch(WebJobs.tap(WebJobs.home(), R.id.slidingmenu_viewing));
        assertTrue(watch instanceof WatchActivity);
        // Each case pairs a button id with the SpAppURL constant its view intent must carry.
        Object[][] cases = {
                {R.id.watch_yokaban, SpAppURL.YOKABAN},
                {R.id.watch_youtube_tokimeki, SpAppURL.YOUTUBE_TOKIMEKI},
                {R.id.watch_mamatv, SpAppURL.MAMATV},
                {R.id.watch_live, SpAppURL.UMK_LINK},
                {R.id.watch_youtube, SpAppURL.YOUTUBE},
        };
        for (Object[] c : cases) {
            watch.findViewById((Integer) c[0]).performClick();
            Intent opened = shadowOf(AppHost.app()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(c[1], opened.getDataString());
        }
        // The close button finishes the screen.
        watch.findViewById(R.id.btnClose).performClick();
        assertTrue(watch.isFinishing());
    }
}
