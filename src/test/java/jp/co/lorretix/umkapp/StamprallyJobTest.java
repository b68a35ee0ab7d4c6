package jp.co.lorretix.umkapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** J34 emergency page (WebSpecialActivity) and stamp rally (WebStamprallyActivity, QrStamprallyActivity). */
@RunWith(RobolectricTestRunner.class)
public class StamprallyJobTest {

    private static final String RALLY = "https://api.example/api/stamprally/";
    private static final String EVENT_PAGE = "https://www.station.example/emergency/";

    @Before
    public void setUp() {
        AppHost.startServer();
        WebJobs.signIn();
    }

    private static void assertHome(Intent intent) {
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    private static Activity rally(String url) {
        return AppHost.launch(new Intent(AppHost.app(), WebStamprallyActivity.class).putExtra("url", url));
    }

    // J34: an emergency event on the server opens its page over the home screen; closing it goes on home.
    @Test
    public void j34_emergencyPageShowsEventAndGoesHome() {
        StubServer.setEmergencyEvent("e1", EVENT_PAGE, "災害情報");
        Robolectric.buildActivity(MainActivity.class, new Intent(AppHost.app(), MainActivity.class)).setup();
        Intent opened = AppHost.nextStarted(10000);
        Activity special = AppHost.launch(opened);
        assertTrue(special instanceof WebSpecialActivity);
        assertEquals(EVENT_PAGE, WebJobs.loaded(special));

        special.findViewById(R.id.ic_close).performClick();
        assertHome(shadowOf(AppHost.app()).getNextStartedActivity());
        assertTrue(special.isFinishing());
    }

    // The emergency page: web links stay, other schemes go out; Back also goes home, with the live flag kept.
    @Test
    public void emergencyPageLinksAndBack() {
        Activity special = AppHost.launch(new Intent(AppHost.app(), WebSpecialActivity.class)
                .putExtra("url", EVENT_PAGE).putExtra("isYouTubeLive", true));
        assertFalse(WebJobs.follow(special, "https://www.city.example/shelter/"));
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
        assertTrue(WebJobs.follow(special, "tel:0985000000"));
        assertEquals("tel:0985000000", shadowOf(AppHost.app()).getNextStartedActivity().getDataString());

        special.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent home = shadowOf(AppHost.app()).getNextStartedActivity();
        assertHome(home);
        assertTrue(home.getBooleanExtra("isYouTubeLive", false));
        assertTrue(special.isFinishing());
    }

    // J34: the home menu opens the rally; the page tells the app its spot, its QR link opens the reader, and the
    // scanned stamp code of that spot opens the stamp page.
    @Test
    public void j34_stampRallyFromHomeMenu() {
        Activity list = AppHost.launch(WebJobs.tap(WebJobs.home(), R.id.slidingmenu_stamprally));
        assertTrue(list instanceof WebStamprallyActivity);
        assertEquals(RALLY + "stamprally_list.php", WebJobs.loaded(list));

        ((RnbJavascriptInterface) WebJobs.bridge(list, "umkapp")).getSpotId("7");
        assertEquals("7", SpAppPref.getPref(list).getString("SR_SPOT_ID", ""));

        assertTrue(WebJobs.follow(list, "in-app://stamprally_qr/"));
        Activity qr = AppHost.launch(shadowOf(AppHost.app()).getNextStartedActivity());
        assertTrue(qr instanceof QrStamprallyActivity);
        WebJobs.scan(qr, "UmkGetStamp-7");
        Intent stamp = AppHost.nextStarted(3000);
        assertEquals(WebStamprallyActivity.class.getName(), stamp.getComponent().getClassName());
        assertEquals(RALLY + "stamp_get.php?uuid=" + WebJobs.USER + "&spot_id=7", stamp.getStringExtra("url"));
        assertTrue(qr.isFinishing());
    }

    // Other scans with spot 7 stored: {code, page opened (null: the scanner opens again)}.
    @Test
    public void otherStampScans() {
        SpAppPref.getPref(AppHost.app()).edit().putString("SR_SPOT_ID", "7").commit();
        String[][] cases = {
                {"UmkGetStamp-8", RALLY + "stamp_error.php"},
                {"https://api.example/api/app.html?type=stamp&master_id=3&spot_id=9",
                        RALLY + "stamp_get_from_qr.php?master_id=3&spot_id=9&uuid=" + WebJobs.USER},
                {"https://api.example/api/app.html?type=stamp&master_id=3", null},
                {"https://api.example/api/app.html?type=prize&master_id=3&spot_id=9", null},
        };
        for (String[] c : cases) {
            Activity qr = AppHost.launch(new Intent(AppHost.app(), QrStamprallyActivity.class));
            WebJobs.scan(qr, c[0]);
            Intent opened = shadowOf(AppHost.app()).getNextStartedActivity();
            if (c[1] == null) {
                assertEquals(c[0], "com.google.zxing.client.android.SCAN", opened.getAction());
            } else {
                assertEquals(c[0], c[1], opened.getStringExtra("url"));
            }
        }
        // A code of another kind opens the scanner again; cancelling closes the reader.
        Activity qr = AppHost.launch(new Intent(AppHost.app(), QrStamprallyActivity.class));
        WebJobs.scan(qr, "UmkGetGachaQr-1");
        WebJobs.scan(qr, null);
        assertTrue(qr.isFinishing());
    }

    // Rally pages: the app's own pages stay and get the bridge, other links go out; close goes home.
    @Test
    public void rallyPageLinksAndClose() {
        Activity page = rally(RALLY + "stamprally_list.php");
        assertFalse(WebJobs.follow(page, RALLY + "stamprally_detail.php?id=1"));
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
        assertTrue(WebJobs.follow(page, "https://www.city.example/map/"));
        assertEquals("https://www.city.example/map/", shadowOf(AppHost.app()).getNextStartedActivity().getDataString());
        page.findViewById(R.id.ic_close).performClick();
        assertHome(shadowOf(AppHost.app()).getNextStartedActivity());
        assertTrue(page.isFinishing());

        assertNull(WebJobs.bridge(rally("https://www.station.example/rally/"), "umkapp"));
    }
}
