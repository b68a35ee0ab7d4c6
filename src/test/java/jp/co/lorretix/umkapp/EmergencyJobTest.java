package jp.co.lorretix.umkapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/** J11 Emergency event: EmergencyEventSwitch run by SplashActivity at launch and by MainActivity on each resume. */
@RunWith(RobolectricTestRunner.class)
public class EmergencyJobTest {

    private static final String PAGE = "https://www.station.example/emergency/ev1.html";

    @Before
    public void setUp() {
        AppHost.startServer();
        HomeHost.registeredUser().commit();
    }

    /** J11: an active event opens its page at launch; closing it goes home, where the emergency button leads back. */
    @Test
    public void activeEventOpensPageAtLaunchThenButtonOnHome() {
        StubServer.setEmergencyEvent("ev1", PAGE, "大雨の情報");
        AppHost.launch(HomeHost.launcherIntent());

        Intent special = HomeHost.started(WebSpecialActivity.class);
        assertEquals(PAGE, special.getStringExtra("url"));
        assertEquals("ev1", SpAppPref.getPref(AppHost.app()).getString("LAST_EMERGENCY_EVENT_ID", null));
        WebSpecialActivity page = AppHost.launch(special);
        assertEquals(PAGE, shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());

        page.findViewById(R.id.ic_close).performClick();
        MainActivity main = HomeHost.home(HomeHost.started(MainActivity.class)).get();
        TextView button = main.findViewById(R.id.emerge_text_btn);
        assertTrue(AppHost.until(() -> button.getVisibility() == View.VISIBLE, 10000));
        assertEquals("大雨の情報", button.getText().toString());
        assertNull(AppHost.nextStarted(300));

        button.performClick();
        assertEquals(PAGE, HomeHost.started(WebSpecialActivity.class).getStringExtra("url"));
    }

    /** J11: on a fresh install the event page opened at launch goes on, when closed, to the first setting. */
    @Test
    public void pageAtFreshInstallLaunchClosesToFirstSetting() {
        HomeHost.registeredUser().remove("HAS_FIRST_SETTING").remove("OPENED_APP_VERSION").commit();
        StubServer.setEmergencyEvent("ev1", PAGE, "大雨の情報");
        AppHost.launch(HomeHost.launcherIntent());

        WebSpecialActivity page = AppHost.launch(HomeHost.started(WebSpecialActivity.class));
        page.findViewById(R.id.ic_close).performClick();
        HomeHost.started(SettingFirstActivity.class);
    }

    /** J11: an event that starts while the app runs opens on the next return home, then shows the button until it ends. */
    @Test
    public void newEventOpensOnReturnHomeThenShowsButtonUntilOver() {
        ActivityController<MainActivity> controller = HomeHost.home(new Intent());
        MainActivity main = controller.get();
        TextView button = main.findViewById(R.id.emerge_text_btn);
        assertTrue(AppHost.until(() -> StubServer.requests().stream().anyMatch(r -> r.contains("/emerge_event/")), 10000));

        StubServer.setEmergencyEvent("ev2", PAGE, "地震の情報");
        controller.pause().resume();
        assertEquals(PAGE, HomeHost.started(WebSpecialActivity.class).getStringExtra("url"));

        controller.pause().resume();
        assertTrue(AppHost.until(() -> button.getVisibility() == View.VISIBLE, 10000));
        assertEquals("地震の情報", button.getText().toString());
        assertNull(AppHost.nextStarted(300));

        // once the event is over, the button goes
        StubServer.clearEmergencyEvent();
        controller.pause().resume();
        assertTrue(AppHost.until(() -> button.getVisibility() == View.GONE, 10000));
    }

    /** J11: when the check fails the launch goes on to the home screen (no event: LaunchJobTest). */
    @Test
    public void failedCheckLetsLaunchGoOn() {
        StubServer.fail("/api/public_html/interface/emerge_event/get_event.php", 500);
        AppHost.launch(HomeHost.launcherIntent());

        HomeHost.started(MainActivity.class);
        SharedPreferences pref = SpAppPref.getPref(AppHost.app());
        assertNull(pref.getString("LAST_EMERGENCY_EVENT_ID", null));
        assertNull(pref.getString("NEXT_EMERGENCY_EVENT_DATE", null));
    }
}
