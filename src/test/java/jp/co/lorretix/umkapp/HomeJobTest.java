package jp.co.lorretix.umkapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static jp.co.lorretix.umkapp.HomeHost.clickTab;
import static jp.co.lorretix.umkapp.HomeHost.frame;
import static jp.co.lorretix.umkapp.HomeHost.home;
import static jp.co.lorretix.umkapp.HomeHost.page;
import static jp.co.lorretix.umkapp.HomeHost.recreateView;
import static jp.co.lorretix.umkapp.HomeHost.registeredUser;
import static jp.co.lorretix.umkapp.HomeHost.started;
import static jp.co.lorretix.umkapp.HomeHost.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.material.tabs.TabLayout;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayerBridge;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetwork;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.Map;

import stubserver.StubServer;

/** J3-J9 Home screen (MainActivity): pages, tabs, telop ticker, unread badge. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobTest {

    @Before
    public void setUp() {
        AppHost.startServer();
    }

    /** J3: the news page shows the ten rows of news.json with thumbnails; a tap opens the row's link. */
    @Test
    public void newsPageShowsServerNewsAndOpensItsLink() {
        registeredUser().commit();
        MainActivity main = home(new Intent()).get();
        View news = page(main, 1);

        assertTrue(AppHost.until(() -> text(news, R.id.homeNewsText10).equals("伝統の祭り　今年も開催決定"), 10000));
        assertEquals("県内で桜の開花を観測　平年より3日早く", text(news, R.id.homeNewsText1));
        assertEquals("2025/03/20 18:10", text(news, R.id.homeNewsDate1));
        assertTrue(AppHost.until(() -> ((ImageView) main.findViewById(R.id.homeNewsThumbnail1)).getDrawable() != null, 5000));

        main.findViewById(R.id.homeNews2).performClick();
        Intent web = started(WebActivity.class);
        assertEquals("https://www.station.example/news/1002.html", web.getStringExtra("INTENT_ACTION_EXTRA_URL"));
    }

    /** J4: the weather page shows the forecast of WEATHER_POINT (default 4520100) and links to the detail pages. */
    @Test
    public void weatherPageShowsForecastOfWeatherPointAndLinks() {
        registeredUser().commit();
        // {WEATHER_POINT, title, today, first hourly temperature, alert labels}
        Object[][] rows = {
                {null, "宮崎市の天気", "晴れ時々くもり", "19", List.of("雷注意報", "強風注意報")},
                {"4520200", "都城市の天気", "くもり", "16", List.of()},
        };
        MainActivity main = null;
        for (Object[] row : rows) {
            if (row[0] != null) {
                SpAppPref.getPref(AppHost.app()).edit().putString("WEATHER_POINT", (String) row[0]).commit();
            }
            MainActivity m = main = home(new Intent()).get();
            clickTab(m, 2);
            View weather = page(m, 2);
            assertTrue(AppHost.until(() -> text(weather, R.id.home_content_title).equals(row[1]), 10000));
            assertEquals(row[2], text(weather, R.id.todayWeatherText));
            assertEquals(row[3], text(weather, R.id.tv_w_temp_1));
            ViewGroup labels = weather.findViewById(R.id.warningLabelParent);
            List<String> shown = new ArrayList<>();
            for (int i = 0; i < labels.getChildCount(); i++) {
                shown.add(((TextView) labels.getChildAt(i)).getText().toString());
            }
            assertEquals(row[4], shown);
        }

        main.findViewById(R.id.homeWeatherLinkDetail1).performClick();
        assertFalse(started(WebWeatherActivity.class).getBooleanExtra("INTENT_ACTION_EXTRA_TOMORROW", true));
        main.findViewById(R.id.homeWeatherLinkDetail2).performClick();
        assertTrue(started(WebWeatherActivity.class).getBooleanExtra("INTENT_ACTION_EXTRA_IS_SISUU", false));
    }

    /** J5: the video page lists the play list with thumbnails; the player cues the first, then the tapped video. */
    @Test
    public void videoPageListsVideosAndCuesTheChosenOne() {
        registeredUser().commit();
        MainActivity main = home(new Intent()).get();
        clickTab(main, 3);
        View video = page(main, 3);

        assertTrue(AppHost.until(() -> text(video, R.id.homeYouTubeTitle).equals("ニュース特集　春の訪れ"), 10000));
        LinearLayout thumbs = video.findViewById(R.id.homeYouTubeThumbParent);
        assertEquals(3, thumbs.getChildCount());
        assertEquals(View.VISIBLE, video.findViewById(R.id.homeYouTubeThumbScroll).getVisibility());

        // the system reports the network, then the player page reports that it is ready, as the iframe does
        ConnectivityManager cm = main.getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        AppHost.settle(100);
        WebView player = WebJobs.findWebView(video.findViewById(R.id.youtube_player_view));
        YouTubePlayerBridge bridge = (YouTubePlayerBridge) shadowOf(player).getJavascriptInterface("YouTubePlayerBridge");
        bridge.sendYouTubeIFrameAPIReady();
        bridge.sendReady();
        assertTrue(AppHost.until(() -> String.valueOf(shadowOf(player).getLastLoadedUrl()).contains("cueVideo('stubVideo01'"), 3000));

        thumbs.getChildAt(1).performClick();
        assertEquals("週末おでかけ情報", text(video, R.id.homeYouTubeTitle));
        assertTrue(AppHost.until(() -> String.valueOf(shadowOf(player).getLastLoadedUrl()).contains("cueVideo('stubVideo02'"), 3000));
    }


    /** J5, J1: a live broadcast on the server makes the launch open the video page first, in live layout. */
    @Test
    public void liveBroadcastOpensVideoPageFirst() {
        registeredUser().commit();
        StubServer.setYouTubeLive(true);
        AppHost.launch(HomeHost.launcherIntent());
        Intent toMain = started(MainActivity.class);
        assertTrue(toMain.getBooleanExtra("isYouTubeLive", false));

        MainActivity main = home(toMain).get();
        frame(main);
        assertEquals(3, main.topPager.getCurrentItem());
        View video = page(main, 3);
        assertTrue(AppHost.until(() -> text(video, R.id.homeYouTubeTitle).equals("ニュース特集　春の訪れ"), 10000));
        assertEquals(View.GONE, video.findViewById(R.id.homeYouTubeThumbScroll).getVisibility());
    }

    /** J6: the program-table and gourmet pages load their URLs; their links route to the app's screens. */
    @Test
    public void programTableAndGourmetPagesLoadAndRouteLinks() {
        registeredUser().putString("GourmetUrl", "https://www.station.example/gourmet/#from_app").commit();
        MainActivity main = home(new Intent()).get();

        clickTab(main, 4);
        WebView noa = page(main, 4).findViewById(R.id.home_webview);
        assertEquals("https://www.station.example/programtable/#from_app", shadowOf(noa).getLastLoadedUrl());
        WebViewClient noaClient = shadowOf(noa).getWebViewClient();
        noaClient.onPageStarted(noa, shadowOf(noa).getLastLoadedUrl(), null);
        assertTrue(noaClient.shouldOverrideUrlLoading(noa, "in-app://setting_push/"));
        started(SettingNotificationActivity.class);
        assertFalse(noaClient.shouldOverrideUrlLoading(noa, "https://www.station.example/programtable/2.html"));
        // An intent link no app takes hands its store fallback to the store app, not to this page.
        assertTrue(noaClient.shouldOverrideUrlLoading(noa, "intent://open/#Intent;scheme=player;package=com.example.player;"
                + "S.browser_fallback_url=market%3A%2F%2Fdetails%3Fid%3Dcom.example.player;end"));
        assertEquals("https://www.station.example/programtable/#from_app", shadowOf(noa).getLastLoadedUrl());
        assertEquals("market://details?id=com.example.player", AppHost.nextStarted(2000).getDataString());

        clickTab(main, 5);
        WebView gourmet = page(main, 5).findViewById(R.id.home_webview);
        assertEquals("https://www.station.example/gourmet/#from_app", shadowOf(gourmet).getLastLoadedUrl());
        WebViewClient gourmetClient = shadowOf(gourmet).getWebViewClient();
        gourmetClient.onPageStarted(gourmet, shadowOf(gourmet).getLastLoadedUrl(), null);
        assertTrue(gourmetClient.shouldOverrideUrlLoading(gourmet, "https://www.station.example/gourmet/shop1.html"));
        Intent web = started(WebActivity.class);
        assertEquals("https://www.station.example/gourmet/shop1.html", web.getStringExtra("INTENT_ACTION_EXTRA_URL"));
        assertTrue(web.getBooleanExtra("AllAllow", false));
        assertTrue(gourmetClient.shouldOverrideUrlLoading(gourmet, "tel:0985000000"));
        assertEquals("tel:0985000000", AppHost.nextStarted(2000).getDataString());
    }

    /** J5, J6: a page whose view the pager made anew loads its page again and releases the old player. */
    @Test
    public void pagesMadeAnewLoadAgainAndReleaseTheOldPlayer() {
        registeredUser().putString("GourmetUrl", "https://www.station.example/gourmet/#from_app").commit();
        MainActivity main = home(new Intent()).get();
        clickTab(main, 5);
        clickTab(main, 1);
        recreateView(main, 5);
        clickTab(main, 5);
        WebView gourmet = page(main, 5).findViewById(R.id.home_webview);
        assertEquals("https://www.station.example/gourmet/#from_app", shadowOf(gourmet).getLastLoadedUrl());

        WebView player = WebJobs.findWebView(page(main, 3).findViewById(R.id.youtube_player_view));
        recreateView(main, 3);
        assertTrue(shadowOf(player).wasDestroyCalled());
    }

    /** J7: seven tabs wrap round at both ends; the gourmet tab takes its title from get_slide. */
    @Test
    public void tabsWrapRoundAndGourmetTitleComesFromSlide() {
        registeredUser().commit();
        synchronized (StubServer.state()) {
            ((Map<String, Object>) ((Map<String, Object>) StubServer.state().get("slide")).get("gourmet")).put("title", "うまいもの");
        }
        ActivityController<MainActivity> controller = home(new Intent());
        MainActivity main = controller.get();
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        assertEquals(7, tabs.getTabCount());
        assertEquals(1, main.topPager.getCurrentItem());

        clickTab(main, 0);
        assertEquals(5, main.topPager.getCurrentItem());
        clickTab(main, 6);
        assertEquals(1, main.topPager.getCurrentItem());

        // back on the home screen, the home slide is fetched and the gourmet tab retitled
        controller.pause().resume();
        TextView gourmetTitle = tabs.getTabAt(5).getCustomView().findViewById(android.R.id.text1);
        assertTrue(AppHost.until(() -> gourmetTitle.getText().toString().equals("うまいもの"), 10000));
        assertEquals("うまいもの", SpAppPref.getPref(main).getString("GourmetTitle", null));
    }

    /** J8: the telop shows the information messages with thumbnails cached under ThumbData; a tap opens the link. */
    @Test
    public void telopShowsInformationCachesThumbnailsAndOpensLink() throws Exception {
        registeredUser().commit();
        ActivityController<MainActivity> controller = home(new Intent());
        MainActivity main = controller.get();
        ViewFlipper flipper = main.findViewById(R.id.flipper);
        assertTrue(AppHost.until(() -> flipper.getChildCount() == 4, 10000));
        drainDownloads();

        // back on the home screen more than five minutes later, the list is fetched again
        SharedPreferences pref = SpAppPref.getPref(main);
        pref.edit().putLong("GetTelopDate", System.currentTimeMillis() - 6 * 60_000L).commit();
        controller.pause().resume();
        SharedPreferences thumbs = main.getSharedPreferences("ThumbData", Activity.MODE_PRIVATE);
        assertTrue(AppHost.until(() -> cachedThumbs(thumbs) == 3, 10000));
        JSONObject cached = new JSONObject(thumbs.getString("ThumbJSON", null));
        assertTrue(cached.has("info_501.png") && cached.has("info_502.png") && cached.has("info_504.png"));
        assertEquals(4, flipper.getChildCount());
        // newest first
        assertEquals("アプリのご利用ありがとうございます", ((TextView) ((ViewGroup) flipper.getCurrentView()).getChildAt(1)).getText().toString());

        // the first message has no link: a tap does nothing; the third opens its in-app link
        flipper.performClick();
        assertNull(AppHost.nextStarted(300));
        flipper.setDisplayedChild(2);
        flipper.performClick();
        started(MessageProgramActivity.class);

        // a later start takes the thumbnails from the cache
        drainDownloads();
        int requests = StubServer.requests().size();
        MainActivity again = home(new Intent()).get();
        ViewFlipper flipper2 = again.findViewById(R.id.flipper);
        assertTrue(AppHost.until(() -> flipper2.getChildCount() == 4, 10000));
        ImageView firstThumb = (ImageView) ((ViewGroup) flipper2.getChildAt(0)).getChildAt(0);
        assertNotNull(firstThumb.getDrawable());
        for (String r : StubServer.requests().subList(requests, StubServer.requests().size())) {
            assertFalse(r, r.contains("/uploads/info_msg/"));
        }
    }

    /** J8: after a later fetch finds no messages, a tap on the telop opens nothing and the home screen stays. */
    @Test
    public void telopTapAfterAnEmptyFetchOpensNothing() {
        registeredUser().commit();
        ActivityController<MainActivity> controller = home(new Intent());
        MainActivity main = controller.get();
        ViewFlipper flipper = main.findViewById(R.id.flipper);
        assertTrue(AppHost.until(() -> flipper.getChildCount() == 4, 10000));

        synchronized (StubServer.state()) {
            ((List<?>) StubServer.state().get("information")).clear();
        }
        SharedPreferences pref = SpAppPref.getPref(main);
        pref.edit().putLong("GetTelopDate", System.currentTimeMillis() - 6 * 60_000L).commit();
        controller.pause().resume();
        assertTrue(AppHost.until(() -> pref.getLong("GetTelopDate", 0) > System.currentTimeMillis() - 60_000L, 10000));
        flipper.performClick();
        assertNull(AppHost.nextStarted(300));
        assertFalse(main.isFinishing());
    }

    /** The number of thumbnails in the home screen's cache; -1 before it is written. */
    private static int cachedThumbs(SharedPreferences thumbs) {
        try {
            return new JSONObject(thumbs.getString("ThumbJSON", "")).length();
        } catch (JSONException e) {
            return -1;
        }
    }

    /** Waits until the thumbnail downloads queued so far (AsyncTask's serial executor) have run. */
    private static void drainDownloads() {
        CountDownLatch drained = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
        assertTrue(AppHost.until(() -> drained.getCount() == 0, 10000));
    }

    /** J9: the badge counts the notices since TapOshiraseDate; a tap hides it and opens the message history. */
    @Test
    public void badgeCountsUnreadSinceLastTapAndOpensHistory() throws Exception {
        SharedPreferences.Editor user = registeredUser();
        long tapped = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse("2025-03-06 00:00:00").getTime();
        user.putLong("TapOshiraseDate", tapped).commit();
        String userId = HomeHost.userId();
        StubServer.addInformation("あなたへのお知らせ", "", "", userId);
        ActivityController<MainActivity> controller = home(new Intent());
        MainActivity main = controller.get();
        TextView badge = main.findViewById(R.id.oshirase_badge);

        // 503 and 504 are newer than the tap, plus the one for this user
        assertTrue(AppHost.until(() -> badge.getVisibility() == View.VISIBLE && badge.getText().toString().equals("3"), 10000));
        assertTrue(StubServer.requests().contains("GET /api/interface/information/get_count2.php?date=2025-03-06%2000:00:00&user_id=" + userId));

        main.findViewById(R.id.mainOshirase).performClick();
        assertEquals(View.GONE, badge.getVisibility());
        assertEquals("msg", started(NotificationHistoryActivity.class).getStringExtra("tab"));

        // more than 99 shows "99+"; none hides the badge
        for (int i = 0; i < 97; i++) {
            StubServer.addInformation("お知らせ" + i, "", "", userId);
        }
        controller.pause().resume();
        assertTrue(AppHost.until(() -> badge.getVisibility() == View.VISIBLE && badge.getText().toString().equals("99+"), 10000));
        SpAppPref.getPref(main).edit().putLong("TapOshiraseDate", System.currentTimeMillis() + 24 * 3600_000L).commit();
        controller.pause().resume();
        assertTrue(AppHost.until(() -> badge.getVisibility() == View.GONE, 10000));
    }
}
