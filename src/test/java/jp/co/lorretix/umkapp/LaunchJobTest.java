/*
 * Drives the launch screen under Robolectric against StubServer and checks where each kind of
 * launch leads. Each test launches SplashActivity with an intent and waits for the next started
 * activity or for a dialog. It then checks the stored preferences, the app model and the requests
 * StubServer recorded. The cases cover a fresh install, a registered user with an older stored
 * version, targets passed on from extras and links, a required version above the app's, and
 * failing server calls.
 */
package jp.co.lorretix.umkapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/** J1 Launch: SplashActivity from the launcher, a deep link or a "target" extra. */
@RunWith(RobolectricTestRunner.class)
public class LaunchJobTest {

    /**
     * Path of the version check; the update test looks for it among the recorded requests, and the
     * failure test makes it fail.
     */
    private static final String VERSION_PATH = "/api/public_html/version_info_android.json";

    @Before
    public void setUp() {
        // Every test needs StubServer running before SplashActivity makes its first call.
        AppHost.startServer();
    }

    /** J1: a fresh install registers, loads the lists and the home slide, and opens the first setting. */
    @Test
    public void freshInstallRegistersLoadsAndOpensFirstSetting() {
        // No user is stored, so the splash has to register before it can move on.
        SplashActivity splash = AppHost.launch(HomeHost.launcherIntent());

        // The assertions below count on registration and loading being done by the time the next
        // activity starts; the wait allows up to 15 seconds.
        Intent next = AppHost.nextStarted(15000);
        assertEquals(SettingFirstActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // The stored id has to match a user StubServer created, and the stored key has to equal
        // that user's key, which ties local state to the registration.
        SharedPreferences pref = SpAppPref.getPref(AppHost.app());
        String userId = pref.getString("USER_ID", "");
        Map<String, Object> user = StubServer.user(userId);
        assertNotNull(user);
        assertEquals(user.get("key"), pref.getString("USER_KEY", null));
        // Registration sent app version "24"; the update test below expects the same value after
        // updating from 23.
        assertEquals("24", user.get("app_version"));

        AppModel model = ((CustomApplication) AppHost.app()).getModel();
        // 47 rows in the prefecture list; index 44 is the 45th row, 宮崎県.
        assertEquals(47, model.getPrefList().size());
        assertEquals("宮崎県", model.getPrefList().get(44)[1]);
        // the city list keeps only the codes of prefecture 45
        assertEquals(6, model.getCityList().size());
        // The first of the six kept cities has code 4520100.
        assertEquals("4520100", model.getCityList().get(0)[0]);

        // The home slide result is checked through the title and link saved in preferences.
        assertEquals("グルメ", pref.getString("GourmetTitle", null));
        assertEquals("https://www.station.example/gourmet/#from_app", pref.getString("GourmetUrl", null));
        // The push registration StubServer recorded for this user carries the token the app
        // stored, so the stored and sent tokens agree.
        Map<?, ?> pushData = (Map<?, ?>) StubServer.pushRegistration(userId).get("data");
        assertEquals(pref.getString("PUSH_TOKEN", null), pushData.get("token"));
    }

    /** J1: a set-up user whose stored app version is older is updated on the server and goes home. */
    @Test
    public void setUpUserIsUpdatedAndOpensMain() {
        // Stored APP_VERSION 23 is one below the 24 the launch reports, which sends the splash
        // down the update path instead of registration.
        HomeHost.registeredUser().putInt("APP_VERSION", 23).commit();
        String userId = SpAppPref.getPref(AppHost.app()).getString("USER_ID", "");

        AppHost.launch(HomeHost.launcherIntent());

        Intent next = AppHost.nextStarted(15000);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // A plain launcher start passes no target to MainActivity.
        assertNull(next.getStringExtra("target"));
        assertEquals("24", StubServer.user(userId).get("app_version"));
        assertEquals(24, SpAppPref.getPref(AppHost.app()).getInt("APP_VERSION", 0));
        // The recorded requests show that the update call was made and that no second registration
        // happened.
        List<String> requests = StubServer.requests();
        assertTrue(requests.contains("POST /api/public_html/interface/user/upd_user.php"));
        assertFalse(requests.contains("POST /api/public_html/interface/user/reg_user.php"));
    }

    /** J1: the "target" extra and each link form SplashActivity reads reach MainActivity as its target. */
    @Test
    public void targetExtraAndDeepLinksAreHandedOnToMain() {
        // One registered user serves every row below.
        HomeHost.registeredUser().commit();
        // Each row pairs a launch intent with the target MainActivity must receive. For example,
        // master_id=3 and spot_id=7 become stamp_from_qr/3_7, and link=.../PAY8 becomes
        // paypay_result/PAY8.
        Object[][] rows = {
                {HomeHost.launcherIntent().putExtra("target", "in-app://news"), "in-app://news"},
                {view("umkapp://link?type=stamp&master_id=3&spot_id=7"), "in-app://stamp_from_qr/3_7"},
                {view("umkapp://link?type=prize&id=101"), "in-app://prize/101"},
                {view("umkapp://umk_pay?id=PAY9"), "in-app://paypay_result/PAY9"},
                {view("https://pay-link.example/?link=https://pay-link.example/PAY8"), "in-app://paypay_result/PAY8"},
                // an unknown link type drops the extra too; MainActivity then opens without a target
                {view("umkapp://link?type=other").putExtra("target", "in-app://news"), null},
        };
        // Rows run one after another, and each launch gets its own wait for the next started
        // activity.
        for (Object[] row : rows) {
            AppHost.launch((Intent) row[0]);
            Intent next = AppHost.nextStarted(15000);
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            // The launch intent's text is the assertion message, so a failing row names itself.
            assertEquals(String.valueOf(row[0]), row[1], next.getStringExtra("target"));
        }
    }

    /**
     * Builds a view intent for the link, aimed explicitly at SplashActivity, so no intent
     * resolution is needed.
     */
    private static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setClassName(AppHost.app(), SplashActivity.class.getName());
    }

    /** J1: a server requiring a version above 24 shows its update dialog and goes no further. */
    @Test
    public void higherRequiredVersionShowsUpdateDialogOnly() {
        // StubServer now requires version 25, one above the app's 24.
        StubServer.setRequiredVersion(25);
        SplashActivity splash = AppHost.launch(HomeHost.launcherIntent());

        // Waits up to 10 seconds for any dialog to appear.
        AppHost.until(() -> ShadowDialog.getLatestDialog() != null, 10000);
        List<String> texts = AppHost.visibleTexts(splash);
        assertTrue(texts.toString(), texts.contains("新しいバージョンのアプリが公開されています。アップデートしてご利用ください。"));
        assertTrue(StubServer.requests().contains("GET " + VERSION_PATH));
        // Within half a second the video list request must not appear, which shows that the launch
        // stopped at the dialog.
        assertFalse(AppHost.until(() -> StubServer.requests().contains(
                "GET /api/public_html/interface/youtube/get_youtube_list2.php"), 500));

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button starts a view intent for the app page and finishes the splash.
        Intent next = AppHost.nextStarted(1000);
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("https://www.station.example/app.html", next.getDataString());
        assertTrue(splash.isFinishing());
    }

    /** J1: a failed call (version check, registration) shows the network error dialog; OK goes home. */
    @Test
    public void failedCallShowsNetworkErrorDialog() {
        // The version check and the registration are failed in turn, each with HTTP 503.
        String[] paths = {VERSION_PATH, "/api/public_html/interface/user/reg_user.php"};
        for (String path : paths) {
            StubServer.fail(path, 503);
            SplashActivity splash = AppHost.launch(HomeHost.launcherIntent());

            // The latest dialog has to be showing, not merely exist.
            AppHost.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000);
            List<String> texts = AppHost.visibleTexts(splash);
            assertTrue(path + texts, texts.contains(splash.getString(R.string.msg_network_ng)));
            // No user id is stored after either failure, so the install stays unregistered.
            assertEquals("", SpAppPref.getPref(AppHost.app()).getString("USER_ID", ""));

            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // OK on the error dialog still leads to MainActivity.
            assertEquals(MainActivity.class.getName(), AppHost.nextStarted(1000).getComponent().getClassName());
            // Resetting the recorded dialog and the injected failure means the next path's wait
            // sees only its own dialog and its own failure.
            ShadowDialog.reset();
            StubServer.clearFailures();
        }
    }
}
