/*
 * Drives the prize-check and prize-list screens under Robolectric against the stub server. Each
 * test opens a screen and feeds a link straight to the app's WebViewClient through tap, then reads
 * the next started activity or the latest dialog. setUp starts the server and signs USER in before
 * every test, so the expected request and page URLs can be built from that id. Server replies are
 * shaped by editing the stub's shared prize list under its lock, or by making an endpoint answer
 * 500.
 */
package jp.co.lorretix.umkapp;

import static org.junit.Assert.*;
import static jp.co.lorretix.umkapp.FormHost.dialogMessage;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/** J23 prize check (mylib.PrizeCheckManager) and J24 prize lists (WebPrizeListActivity, WebPaymentPrizeListActivity). */
@RunWith(RobolectricTestRunner.class)
public class PrizeCheckJobTest {

    /**
     * Every expected uuid and user_id query value below is built from this constant, so changing
     * it needs no other edit.
     */
    private static final String USER = "u-check";

    /**
     * Every test needs the server running and USER signed in, because the URL assertions embed
     * USER.
     */
    @Before
    public void setUp() {
        AppHost.startServer();
        FormHost.signIn(USER);
    }

    /** The page in the activity's WebView taps a link; returns what the app's WebViewClient answered. */
    static boolean tap(Activity a, String url) {
        // Calls shouldOverrideUrlLoading directly instead of loading a page, so no web content is
        // needed. true means the app took the link over, and false means the WebView would load it
        // itself, as in the "" rows of listLinkRules.
        WebView wv = WebJobs.webView(a);
        return shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, url);
    }

    /**
     * The information tab of NotificationHistoryActivity is the page that hosts the prize links in
     * the first three tests.
     */
    static NotificationHistoryActivity infoPage() {
        return AppHost.launch(new Intent(AppHost.app(), NotificationHistoryActivity.class).putExtra("tab", "info"));
    }

    // J23: an information page links to a plain prize; the prize check opens its entry form.
    @Test
    public void prizeLinkOnInformationPageOpensEntryForm() {
        NotificationHistoryActivity page = infoPage();
        tap(page, "in-app://prize/101");

        // The form starts only once the check request has been answered, hence the waiting call
        // rather than an immediate read.
        Intent next = AppHost.nextStarted(8000);
        assertNotNull(next);
        assertEquals(PrizeFormActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("101", next.getStringExtra(PrizeFormActivity.INTENT_ACTION_EXTRA_ID));
        // The exact request line proves the check passed both the prize id and USER as uuid.
        assertTrue(StubServer.requests().contains(
                "GET /api/public_html/interface/prize/get_prize_check.php?id=101&uuid=" + USER));
    }

    // J23: the reply decides the screen: hook page on the station site, hook page elsewhere, advert first,
    // unknown prize, no reply.
    @Test
    public void prizeCheckRoutesByReply() {
        // The lock keeps the stub's server side from reading the list mid-edit. String.valueOf
        // matches ids whether they are stored as numbers or strings. Prize 105 gets a hook URL off
        // the station site so its row below can expect a plain WebActivity.
        synchronized (StubServer.state()) {
            for (Object o : (List<?>) StubServer.state().get("prizes")) {
                @SuppressWarnings("unchecked") Map<String, Object> p = (Map<String, Object>) o;
                if ("105".equals(String.valueOf(p.get("id")))) {
                    p.put("hook_url", "https://event.example/entry/105");
                }
            }
        }
        NotificationHistoryActivity page = infoPage();
        // 106 leads to WebPrizeActivity with its station-site form URL. 105, whose hook URL is now
        // off-site, leads to WebActivity. 102 opens the advert list first. 999 is unknown and gets
        // a dialog instead of a screen.
        String[][] rows = {
            // prize, screen (or dialog text), extra
            {"106", WebPrizeActivity.class.getName(), "https://www.station.example/forms/106/"},
            {"105", WebActivity.class.getName(), "https://event.example/entry/105"},
            {"102", WebPrizeListActivity.class.getName(), "https://api.example/api/prize_koukoku.php?id=102"},
            {"999", null, "応募情報の取得に失敗しました"},
        };
        for (String[] row : rows) {
            tap(page, "in-app://prize/" + row[0]);
            if (row[1] != null) {
                Intent next = AppHost.nextStarted(8000);
                assertNotNull(row[0], next);
                assertEquals(row[0], row[1], next.getComponent().getClassName());
                assertEquals(row[0], row[2], next.getStringExtra("INTENT_ACTION_EXTRA_URL"));
            } else {
                // The dialog is dismissed so that the next row's dialogMessage reads its own
                // dialog and not this one.
                assertTrue(row[0], AppHost.until(() -> row[2].equals(dialogMessage()), 8000));
                ShadowDialog.getLatestDialog().dismiss();
            }
        }
        // After the check endpoint is made to fail, the tap must produce only the
        // communication-failure dialog. The null from getNextStartedActivity shows that no screen
        // was queued by it.
        StubServer.fail("/api/public_html/interface/prize/get_prize_check.php", 500);
        tap(page, "in-app://prize/101");
        assertTrue(AppHost.until(() -> "通信に失敗しました".equals(dialogMessage()), 8000));
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
    }

    // J24: the prize and shopping lists open from the information page, load their pages, and a prize link
    // on the list opens the entry form.
    @Test
    public void prizeListsLoadTheirPagesAndLinkToTheForm() {
        NotificationHistoryActivity page = infoPage();
        // A prize link with no id opens the prize list rather than a form.
        tap(page, "in-app://prize/");
        // The started intent is launched to get a live list. Its WebView's last loaded URL shows
        // the page built with is_appli=2 and USER.
        WebPrizeListActivity list = AppHost.launch(AppHost.nextStarted(2000));
        assertEquals("https://api.example/api/public_html/prize_list4.php?is_appli=2&user_id=" + USER,
                shadowOf(WebJobs.webView(list)).getLastLoadedUrl());
        // true means the list's own client took the prize link over instead of letting the WebView
        // load it.
        assertTrue(tap(list, "in-app://prize/105"));
        Intent form = AppHost.nextStarted(2000);
        assertEquals(PrizeFormActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("105", form.getStringExtra(PrizeFormActivity.INTENT_ACTION_EXTRA_ID));

        tap(page, "in-app://shopping/");
        WebPaymentPrizeListActivity shop = AppHost.launch(AppHost.nextStarted(2000));
        assertEquals("https://api.example/api/public_html/prize_payment_list.php?is_appli=2&user_id=" + USER,
                shadowOf(WebJobs.webView(shop)).getLastLoadedUrl());
        assertTrue(tap(shop, "in-app://prize/103"));
        assertEquals("103", AppHost.nextStarted(2000).getStringExtra(PrizeFormActivity.INTENT_ACTION_EXTRA_ID));
    }

    // J24: link rules shared by both lists.
    @Test
    public void listLinkRules() {
        // Each row pairs a link with the expected outcome. "view" expects an ACTION_VIEW intent
        // carrying the link as data. "" expects false and nothing started. For example, station
        // /present/ and /forms/ paths open WebPrizeActivity, a PDF under /present/ goes out to a
        // viewer, and the advert URL stays in the list.
        String[][] rows = {
            // link, screen or "view" for the browser or "" for staying in the list
            {"https://www.station.example/present/12/", WebPrizeActivity.class.getName()},
            {"https://www.station.example/forms/12/", WebPrizeActivity.class.getName()},
            {"https://www.station.example/present/rules.pdf", "view"},
            {"https://shop.example/item/3", "view"},
            {"https://api.example/api/prize_koukoku.php?id=102", ""},
        };
        // The same rows run on both list classes, so their link rules must agree.
        for (Class<? extends WebPrizeListActivity> cls : List.of(WebPrizeListActivity.class, WebPaymentPrizeListActivity.class)) {
            Activity list = AppHost.launch(new Intent(AppHost.app(), cls));
            for (String[] row : rows) {
                boolean handled = tap(list, row[0]);
                // getNextStartedActivity takes the intent off the queue, so each row sees only
                // what its own tap started.
                Intent next = shadowOf(AppHost.app()).getNextStartedActivity();
                if (row[1].isEmpty()) {
                    assertFalse(row[0], handled);
                    assertNull(row[0], next);
                } else if (row[1].equals("view")) {
                    assertTrue(row[0], handled);
                    assertEquals(row[0], Intent.ACTION_VIEW, next.getAction());
                    assertEquals(row[0], row[0], next.getDataString());
                } else {
                    assertTrue(row[0], handled);
                    assertEquals(row[0], row[1], next.getComponent().getClassName());
                    assertEquals(row[0], row[0], next.getStringExtra(WebPrizeActivity.INTENT_ACTION_EXTRA_URL));
                }
            }
        }
    }

    // J23/J24: the advert list the prize check opens closes itself once its prize link has opened the form.
    @Test
    public void advertListClosesWhenItsFormOpens() {
        String advert = "https://api.example/api/prize_koukoku.php?id=102";
        ActivityController<WebPrizeListActivity> c = Robolectric.buildActivity(WebPrizeListActivity.class,
                new Intent(AppHost.app(), WebPrizeListActivity.class).putExtra("INTENT_ACTION_EXTRA_URL", advert)).setup();
        WebView wv = WebJobs.webView(c.get());
        assertEquals(advert, shadowOf(wv).getLastLoadedUrl());
        WebViewClient client = shadowOf(wv).getWebViewClient();
        // The page callbacks are driven by hand because the shadow WebView loads nothing. This way
        // the client has seen the advert page start and finish before its prize link is tapped.
        client.onPageStarted(wv, advert, null);
        client.onPageFinished(wv, advert);
        assertTrue(client.shouldOverrideUrlLoading(wv, "in-app://prize/102"));
        assertEquals("102", AppHost.nextStarted(2000).getStringExtra(PrizeFormActivity.INTENT_ACTION_EXTRA_ID));
        // Pausing and stopping the list after the form has opened must leave it finishing, which
        // shows that it closes itself once it leaves the foreground.
        c.pause().stop();
        assertTrue(c.get().isFinishing());
    }
}
