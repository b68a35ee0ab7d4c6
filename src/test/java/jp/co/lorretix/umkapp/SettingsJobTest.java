package jp.co.lorretix.umkapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import stubserver.StubServer;

/** J28 Settings menu: each row opens its screen with its extras; the version name shows. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {

    @Before
    public void setUp() {
        AppHost.startServer();
    }

    /** A user the server knows, past the first setting; returns the prefs editor for more values. */
    static SharedPreferences.Editor setUpUser() {
        String userId = "user-settings";
        return SpAppPref.getPref(AppHost.app()).edit().putString("USER_ID", userId)
                .putString("USER_KEY", StubServer.registerUser(userId)).putString("HAS_FIRST_SETTING", "1")
                .putInt("OPENED_APP_VERSION", 24).putInt("APP_VERSION", 24);
    }

    /** Starts the app from the launcher (which loads the lists and registers the push token) up to the home screen's intent. */
    static Intent launchToHome() {
        AppHost.launch(HomeHost.launcherIntent());
        return HomeHost.started(MainActivity.class);
    }

    /** The settings menu as the home screen's settings button opens it, after a launch from the launcher. */
    static SettingsActivity settingsAfterLaunch() {
        launchToHome();
        return AppHost.launch(new Intent(AppHost.app(), SettingsActivity.class));
    }

    // J28: from the home screen, each row opens its screen with its extras; the version name 2.0.5 shows.
    @Test
    public void rowsOpenTheirScreensAndVersionShows() {
        setUpUser().commit();
        Activity home = AppHost.launch(launchToHome());
        AppHost.settle(300);
        while (AppHost.nextStarted(0) != null) {
            // the home screen's own start-up intents are not this job's
        }
        Intent open = WebJobs.tap(home, R.id.ic_settings, 2000);
        assertEquals(SettingsActivity.class.getName(), open.getComponent().getClassName());
        SettingsActivity settings = AppHost.launch(open);
        assertTrue(AppHost.visibleTexts(settings).contains("2.0.5"));

        SharedPreferences pref = SpAppPref.getPref(settings);
        String uuid = pref.getString("USER_ID", "");
        String token = pref.getString("PUSH_TOKEN", "");
        assertTrue(token.length() > 0);
        Object[][] rows = {
                {R.id.item_setting_notification, SettingNotificationActivity.class, null, null},
                {R.id.item_setting_area, WebActivity.class, "INTENT_ACTION_EXTRA_URL",
                        "https://api.example/api/public_html/setting_push_area.php?uuid=" + uuid + "&token=" + token + "&type=2"},
                {R.id.item_setting_user_info, SettingUserInfoActivity.class, null, null},
                {R.id.item_history, NotificationHistoryActivity.class, "tab", "push"},
                {R.id.item_oshirase_shisyakai, WebActivity.class, "INTENT_ACTION_EXTRA_URL",
                        "https://api.example/api/public_html/movie_list.php?uuid=" + uuid},
                {R.id.item_oshirase_question, WebChoiceActivity.class, "INTENT_ACTION_EXTRA_URL",
                        "https://api.example/api/question/contact.php?uuid=" + uuid},
                {R.id.item_setting_terms_of_use, WebActivity.class, "INTENT_ACTION_EXTRA_URL",
                        "https://api.example/api/public_html/terms_of_service.php"},
        };
        for (Object[] row : rows) {
            Intent next = WebJobs.tap(settings, (Integer) row[0], 2000);
            String name = ((Class<?>) row[1]).getSimpleName();
            assertEquals(name, ((Class<?>) row[1]).getName(), next.getComponent().getClassName());
            if (row[2] == null) {
                assertTrue(name, next.getExtras() == null || next.getExtras().isEmpty());
            } else {
                assertEquals(name, row[3], next.getStringExtra((String) row[2]));
            }
        }
    }
}
