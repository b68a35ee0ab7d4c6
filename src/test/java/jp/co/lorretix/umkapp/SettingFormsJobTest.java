/*
 * Robolectric tests for three settings forms: push notification settings, the user profile form
 * and the version-up wizard. They check what each form restores, what it stores in the app's
 * SharedPreferences, what push registration the stub server receives, and which dialogs and
 * screens follow. The state these tests share is the preferences from SpAppPref, the stub server's
 * request log and its configured failures, ShadowDialog's latest dialog, and the pref list held in
 * the application model. Tests that loop over rows reset whichever of these the next row depends
 * on. shownDialog waits for a dialog to show and press clicks one of its buttons; sentSettings
 * reads the last registration stored under the current USER_ID.
 */
package jp.co.lorretix.umkapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/** J29 notification settings, J30 user info, J31 version-up wizard. */
@RunWith(RobolectricTestRunner.class)
public class SettingFormsJobTest {

    /**
     * Matched with List.contains against the stub's request log, so it must equal a logged "METHOD
     * path" entry exactly.
     */
    private static final String REG_TOKEN = "POST /api/public_html/interface/user/reg_android_token.php";
    /**
     * Thirteen checkbox ids in order, so index i is the box for jc(i+1). For example, index 2 is
     * jc03 and index 12 is jc13.
     */
    private static final int[] JC = {R.id.setting_push_jc01, R.id.setting_push_jc02, R.id.setting_push_jc03,
            R.id.setting_push_jc04, R.id.setting_push_jc05, R.id.setting_push_jc06, R.id.setting_push_jc07,
            R.id.setting_push_jc08, R.id.setting_push_jc09, R.id.setting_push_jc10, R.id.setting_push_jc11,
            R.id.setting_push_jc12, R.id.setting_push_jc13};

    @Before
    public void setUp() {
        AppHost.startServer();
    }

    /**
     * Fetched again on each call, so assertions see whatever the screen committed last.
     */
    private static SharedPreferences pref() {
        return SpAppPref.getPref(AppHost.app());
    }

    private static Dialog shownDialog() {
        // Waits up to 8000 for a showing dialog, but returns the latest one even if the wait ran
        // out. Callers then check its text or state themselves.
        AppHost.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 8000);
        return ShadowDialog.getLatestDialog();
    }

    private static void press(Dialog dialog, int which) {
        // Forms may build either the framework AlertDialog or the androidx one; any other Dialog
        // type would fail the cast.
        if (dialog instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        }
        // Lets the button's handlers, and anything they post, run before the caller checks the
        // result.
        AppHost.settle(50);
    }

    private static Map<?, ?> sentSettings() {
        // The stub keeps registrations by user id, so this reads the id the app stored. With no
        // USER_ID it asks for "", and the assertion then fails.
        Map<String, Object> reg = StubServer.pushRegistration(pref().getString("USER_ID", ""));
        assertNotNull("settings reached the server", reg);
        return (Map<?, ?>) reg.get("data");
    }

    private static void back(Activity screen) {
        // Calls onKeyDown directly with a back key-down event, so the screen's own back handling
        // (the confirmation dialog) runs.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private static <T extends Activity> T open(Activity from, int row) {
        // Taps the given row on an open screen, then launches the intent that the tap started. The
        // caller's variable type decides T, so a wrong row fails with a cast error.
        return AppHost.launch(WebJobs.tap(from, row, 2000));
    }

    // ---- J29 notification settings ----

    private static SettingNotificationActivity notificationScreen() {
        return open(SettingsJobTest.settingsAfterLaunch(), R.id.item_setting_notification);
    }

    // J29: the stored values are restored; OK stores and sends them with the token and shows the saved dialog.
    @Test
    public void notificationSettingsRestoredSavedAndSent() {
        // Status "1" and city 4520300 should appear as the spinners' selections, and only jc03 and
        // jc13 should be ticked. GetWeatherDate is stored so the test can check that saving
        // removes it.
        SettingsJobTest.setUpUser().putString("PUSH_STATUS", "1").putString("PUSH_CITY_CODE", "4520300")
                .putBoolean("push_jc03", true).putBoolean("push_jc13", true).putString("GetWeatherDate", "20240101").commit();
        SettingNotificationActivity screen = notificationScreen();
        Spinner status = screen.findViewById(R.id.setting_push_status_sp);
        Spinner city = screen.findViewById(R.id.setting_push_city_sp);
        assertEquals("受信する", ((KeyValuePair) status.getSelectedItem()).getValue());
        assertEquals("延岡市", ((KeyValuePair) city.getSelectedItem()).getValue());
        for (int i = 0; i < JC.length; i++) {
            // Only indexes 2 and 12, which are jc03 and jc13, are expected to be ticked.
            assertEquals("jc" + (i + 1), i == 2 || i == 12, ((CheckBox) screen.findViewById(JC[i])).isChecked());
        }

        // Status index 0 stores "0", and push city index 1 stores code 4520200, as the assertions
        // below check.
        status.setSelection(0);
        city.setSelection(1);
        // A click toggles a box: jc03 goes from ticked to clear, and jc05 from clear to ticked.
        screen.findViewById(R.id.setting_push_jc03).performClick();
        screen.findViewById(R.id.setting_push_jc05).performClick();
        screen.findViewById(R.id.setting_ok_btn).performClick();

        Dialog saved = shownDialog();
        assertTrue(AppHost.visibleTexts(screen).contains("設定を保存しました。"));
        SharedPreferences pref = pref();
        assertEquals("0", pref.getString("PUSH_STATUS", null));
        assertEquals("4520200", pref.getString("PUSH_CITY_CODE", null));
        // Saving also copies the push city code into WEATHER_POINT.
        assertEquals("4520200", pref.getString("WEATHER_POINT", null));
        assertFalse(pref.getBoolean("push_jc03", true));
        assertTrue(pref.getBoolean("push_jc05", false));
        assertTrue(pref.getBoolean("push_jc13", false));
        // Saving drops the stored weather date, so the weather is fetched again.
        assertFalse(pref.contains("GetWeatherDate"));
        Map<?, ?> sent = sentSettings();
        assertEquals(pref.getString("PUSH_TOKEN", ""), sent.get("token"));
        assertEquals("0", sent.get("status"));
        assertEquals("4520200", sent.get("citycode"));
        // The receive window is sent as 00:00 to 24:00 even though this test never touches it.
        assertEquals("00:00", sent.get("rcvstart"));
        assertEquals("24:00", sent.get("rcvend"));
        assertEquals(false, sent.get("push_jc03"));
        assertEquals(true, sent.get("push_jc05"));
        // push_jc00 goes as true here because some flags are still set (jc05 and jc13). The next
        // test shows that it goes as false when none is set.
        assertEquals(true, sent.get("push_jc00"));

        // OK on the saved dialog closes the form.
        press(saved, DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
    }


    // J29 rule: the all box sets and clears the 13 flags; with none set push_jc00 goes as false.
    @Test
    public void notificationAllBoxSetsAndClearsEveryFlag() {
        // No flags are stored, so the all box starts clear.
        SettingsJobTest.setUpUser().commit();
        SettingNotificationActivity screen = notificationScreen();
        CheckBox all = screen.findViewById(R.id.setting_push_jc_all);
        // The first click sets all thirteen boxes and the second clears them. The order of the
        // loop's values follows from this.
        for (boolean on : new boolean[] {true, false}) {
            all.performClick();
            for (int id : JC) {
                assertEquals(on, ((CheckBox) screen.findViewById(id)).isChecked());
            }
        }
        screen.findViewById(R.id.setting_ok_btn).performClick();
        shownDialog();
        Map<?, ?> sent = sentSettings();
        // The flags are sent as Boolean values, so a string "false" would not match.
        assertEquals(false, sent.get("push_jc00"));
        assertEquals(false, sent.get("push_jc13"));
    }

    // J29 branches: without a token the settings stay local and the dialog shows at once; a failed send shows the error.
    @Test
    public void notificationSendBranches() {
        // Both rows open the form from the one settings screen created below.
        SettingsJobTest.setUpUser().commit();
        SettingsActivity settings = SettingsJobTest.settingsAfterLaunch();
        // Each row is {label, expected dialog text, whether a registration request is expected}.
        Object[][] rows = {{"no token", "設定を保存しました。", false}, {"server error", "サーバーとの通信に失敗しました。画面を閉じます。", true}};
        for (Object[] row : rows) {
            if (row[0].equals("no token")) {
                // Without a token, saving stays on the device and the saved dialog shows at once.
                pref().edit().remove("PUSH_TOKEN").commit();
            } else {
                pref().edit().putString("PUSH_TOKEN", "token-x").commit();
                // With a token set and the endpoint returning 500, the send fails and the error
                // dialog shows.
                StubServer.fail("/api/public_html/interface/user/reg_android_token.php", 500);
            }
            SettingNotificationActivity screen = open(settings, R.id.item_setting_notification);
            ((Spinner) screen.findViewById(R.id.setting_push_status_sp)).setSelection(1);
            // The log size before the click marks where this row's requests begin.
            int before = StubServer.requests().size();
            screen.findViewById(R.id.setting_ok_btn).performClick();
            // Waits long only when a request is expected. In the no-token row nothing arrives, so
            // the short limit just runs out.
            AppHost.until(() -> StubServer.requests().size() > before, (Boolean) row[2] ? 5000 : 300);
            AppHost.settle(200);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue((String) row[0], dialog != null && dialog.isShowing() && AppHost.visibleTexts(screen).contains((String) row[1]));
            // Checks that the registration appears among this row's requests exactly when the row
            // expects it.
            assertEquals((String) row[0], row[2], StubServer.requests().subList(before, StubServer.requests().size()).contains(REG_TOKEN));
            assertEquals((String) row[0], "1", pref().getString("PUSH_STATUS", null));
            if (dialog != null) {
                dialog.dismiss();
            }
            // Clears the shadow's latest dialog so the next row cannot see this row's dialog.
            ShadowDialog.reset();
        }
    }

    // ---- J30 user info ----

    // J30: the profile is restored and saved from the form; the saved dialog closes the screen.
    @Test
    public void userInfoRestoredAndSaved() {
        // PREF_CODE "13" with a free-text CITY sets up a prefecture whose city is typed in, not
        // picked from a spinner. GENDER_KEY "1" should show as its gender label.
        SettingsJobTest.setUpUser().putString("USER_NAME", "宮崎花子").putString("FURIGANA_NAME", "みやざきはなこ")
                .putString("CONTRIBUTION_NAME", "はなちゃん").putString("MAIL", "hana@example.com").putString("TEL", "09012345678")
                .putString("ZIP_CODE", "1000001").putString("PREF_CODE", "13").putString("CITY", "千代田区")
                .putString("TOWN", "千代田1-1").putString("ROOM", "101").putString("GENDER_KEY", "1").commit();
        SettingUserInfoActivity screen = open(SettingsJobTest.settingsAfterLaunch(), R.id.item_setting_user_info);
        Spinner prefSp = screen.findViewById(R.id.setting_pref_sp);
        Spinner citySp = screen.findViewById(R.id.setting_city_sp);
        EditText cityText = screen.findViewById(R.id.setting_city_edit);
        List<String> texts = AppHost.visibleTexts(screen);
        for (String v : new String[] {"宮崎花子", "みやざきはなこ", "はなちゃん", "hana@example.com", "09012345678",
                "1000001", "千代田区", "千代田1-1", "101", "女性", "東京都"}) {
            assertTrue(v, texts.contains(v));
        }
        // With this stored prefecture, the city spinner is hidden and the typed city shows
        // instead.
        assertEquals(View.GONE, citySp.getVisibility());

        // Index 44 stores PREF_CODE "45", as the assertions below show, and switches the city
        // input to the spinner.
        prefSp.setSelection(44);
        // Lets the selection listener swap the city views before they are checked.
        AppHost.settle(100);
        assertEquals(View.VISIBLE, citySp.getVisibility());
        assertEquals(View.GONE, cityText.getVisibility());
        // City index 1 stores code 4520100 and its name. The free-text CITY is then stored as "".
        citySp.setSelection(1);
        ((EditText) screen.findViewById(R.id.setting_mail_edit)).setText("hanako@example.com");
        ((Spinner) screen.findViewById(R.id.setting_weather_gender_sp)).setSelection(0);
        screen.findViewById(R.id.setting_ok_btn).performClick();

        Dialog saved = shownDialog();
        assertTrue(AppHost.visibleTexts(screen).contains("設定を保存しました。"));
        SharedPreferences pref = pref();
        assertEquals("45", pref.getString("PREF_CODE", null));
        assertEquals("宮崎県", pref.getString("PREF_NAME", null));
        assertEquals("", pref.getString("CITY", null));
        assertEquals("4520100", pref.getString("CITY_CODE", null));
        assertEquals("宮崎市", pref.getString("CITY_NAME", null));
        assertEquals("hanako@example.com", pref.getString("MAIL", null));
        assertEquals("", pref.getString("GENDER_KEY", null));
        // Fields the test did not edit are stored again with their restored values.
        assertEquals("宮崎花子", pref.getString("USER_NAME", null));
        assertEquals("1000001", pref.getString("ZIP_CODE", null));
        press(saved, DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
    }

    // J30: a bad mail address is refused with its message and nothing is stored.
    @Test
    public void userInfoRefusesBadMail() {
        // The name and mail fields start empty because no profile is stored.
        SettingsJobTest.setUpUser().commit();
        SettingUserInfoActivity screen = open(SettingsJobTest.settingsAfterLaunch(), R.id.item_setting_user_info);
        ((EditText) screen.findViewById(R.id.setting_user_name_edit)).setText("宮崎花子");
        ((EditText) screen.findViewById(R.id.setting_mail_edit)).setText("hanako.example.com");
        screen.findViewById(R.id.setting_ok_btn).performClick();
        shownDialog();
        assertTrue(AppHost.visibleTexts(screen).contains("メールアドレスに@が含まれていないか正しい位置にありません。"));
        // Neither field is written, so validation runs before anything is stored.
        assertFalse(pref().contains("MAIL"));
        assertFalse(pref().contains("USER_NAME"));
        // The form stays open after the refusal.
        assertFalse(screen.isFinishing());
    }

    // J29/J30 rule: back on either settings form asks first; cancel stays, OK leaves and nothing is saved.
    @Test
    public void backAsksBeforeLeavingWithoutSaving() {
        SettingsJobTest.setUpUser().commit();
        SettingsActivity settings = SettingsJobTest.settingsAfterLaunch();
        // Copied into a new map so the comparison at the end is against the values from before any
        // form opened.
        Map<String, ?> stored = new HashMap<>(pref().getAll());
        // The user info row comes first. The form's type, not the order, picks which edit to make.
        for (int row : new int[] {R.id.item_setting_user_info, R.id.item_setting_notification}) {
            Activity screen = open(settings, row);
            if (screen instanceof SettingUserInfoActivity) {
                ((EditText) screen.findViewById(R.id.setting_user_name_edit)).setText("宮崎花子");
            } else {
                ((CheckBox) screen.findViewById(R.id.setting_push_jc01)).performClick();
            }
            // Negative comes before positive because the positive button finishes the screen.
            for (int which : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
                back(screen);
                Dialog ask = shownDialog();
                assertTrue(AppHost.visibleTexts(screen).contains("設定を保存せずに戻りますか？"));
                press(ask, which);
                assertEquals(which == DialogInterface.BUTTON_POSITIVE, screen.isFinishing());
            }
        }
        // Nothing either form edited was stored.
        assertEquals(stored, pref().getAll());
    }

    // J30/J31 rule: opened with no lists in memory, each form loads them; a failed load shows an error and OK closes.
    @Test
    public void formsLoadListsOrCloseOnServerError() {
        // Each row is {form, endpoint to fail or null, expected error text}. The two forms show
        // different messages for a failed load.
        Object[][] rows = {
                {SettingUserInfoActivity.class, null, null},
                {SettingUserInfoActivity.class, "/api/public_html/interface/get_city_list.php", "サーバーとの通信に失敗しました。画面を閉じます。"},
                {SettingVersionUpActivity.class, "/api/public_html/interface/get_pref_list.php", "通信に失敗しました。電波の良いところで再度お試しください。"},
        };
        for (Object[] row : rows) {
            ((CustomApplication) AppHost.app()).getModel().setPrefList(null);
            ShadowDialog.reset();
            // Clears the previous row's failure so that only this row's endpoint fails.
            StubServer.clearFailures();
            if (row[1] != null) {
                StubServer.fail((String) row[1], 500);
            }
            Activity screen = AppHost.launch(new Intent(AppHost.app(), (Class<?>) row[0]));
            Spinner prefSp = screen.findViewById(R.id.setting_pref_sp);
            if (row[1] == null) {
                // A successful load fills 47 prefectures and 7 cities, and preselects a
                // prefecture.
                assertTrue(AppHost.until(() -> prefSp.getCount() == 47, 8000));
                assertEquals(7, ((Spinner) screen.findViewById(R.id.setting_city_sp)).getCount());
                assertEquals("宮崎県", ((KeyValuePair) prefSp.getSelectedItem()).getValue());
                continue;
            }
            Dialog error = shownDialog();
            assertTrue(AppHost.visibleTexts(screen).contains((String) row[2]));
            // Even when only the city list fails, the prefecture spinner stays empty.
            assertEquals(0, prefSp.getCount());
            // OK on the error dialog closes the form.
            press(error, DialogInterface.BUTTON_POSITIVE);
            assertTrue(screen.isFinishing());
        }
    }

    // J30/J31 rule: while the lists still load (the main looper not yet run past onCreate), OK and skip do nothing
    // and back leaves at once.
    @Test
    public void formsIgnoreOkAndLeaveOnBackWhileListsLoad() {
        SettingsJobTest.setUpUser().commit();
        for (Class<? extends Activity> form : Arrays.asList(SettingUserInfoActivity.class, SettingVersionUpActivity.class)) {
            ((CustomApplication) AppHost.app()).getModel().setPrefList(null);
            // Only create is run and the main looper is not idled, so the list loading started in
            // onCreate never finishes.
            Activity screen = Robolectric.buildActivity(form).create().get();
            screen.findViewById(R.id.setting_ok_btn).performClick();
            // Only the wizard has a skip button.
            if (screen instanceof SettingVersionUpActivity) {
                screen.findViewById(R.id.version_up_skip).performClick();
            }
            // Neither OK nor skip stored anything while the lists were still loading.
            assertFalse(pref().contains("ZIP_CODE"));
            // Back leaves at once here, without the confirmation dialog shown once the lists are
            // loaded.
            back(screen);
            assertTrue(screen.isFinishing());
        }
    }

    // J31/J29 rule: after a failed city load the push city spinners are empty; OK still saves, keeping the stored push city.
    @Test
    public void formsSaveWithoutCityList() {
        // The stored push city is the value that must survive both saves.
        SettingsJobTest.setUpUser().putString("PUSH_CITY_CODE", "4520300").commit();
        StubServer.fail("/api/public_html/interface/get_city_list.php", 500);
        AppHost.launch(new Intent(AppHost.app(), SettingVersionUpActivity.class));
        // OK on the load error closes this first wizard.
        press(shownDialog(), DialogInterface.BUTTON_POSITIVE);
        // The failure is cleared and the dialogs reset only after that, so the next wizard starts
        // with no dialog left over.
        StubServer.clearFailures();
        ShadowDialog.reset();
        // OK on a new wizard goes home, leaving PUSH_CITY_CODE unchanged.
        versionUp().findViewById(R.id.setting_ok_btn).performClick();
        assertEquals(MainActivity.class.getName(), AppHost.nextStarted(1000).getComponent().getClassName());
        assertEquals("4520300", pref().getString("PUSH_CITY_CODE", null));

        // The notification form is launched directly and saved without any change. The stored push
        // city is kept here too.
        SettingNotificationActivity screen = AppHost.launch(new Intent(AppHost.app(), SettingNotificationActivity.class));
        screen.findViewById(R.id.setting_ok_btn).performClick();
        shownDialog();
        assertTrue(AppHost.visibleTexts(screen).contains("設定を保存しました。"));
        assertEquals("4520300", pref().getString("PUSH_CITY_CODE", null));
    }

    // ---- J31 version-up wizard ----

    private static final int[] PAGES = {R.id.version_up_1, R.id.version_up_2, R.id.version_up_3,
            R.id.version_up_4, R.id.version_up_5, R.id.version_up_6};

    /**
     * The default launch. The other overload takes the intent that the launcher flow started.
     */
    private static SettingVersionUpActivity versionUp() {
        return versionUp(new Intent(AppHost.app(), SettingVersionUpActivity.class));
    }

    private static SettingVersionUpActivity versionUp(Intent intent) {
        SettingVersionUpActivity screen = AppHost.launch(intent);
        // Waits for the lists to load, since OK and skip are ignored until then (see
        // formsIgnoreOkAndLeaveOnBackWhileListsLoad).
        assertTrue(AppHost.until(() -> ((Spinner) screen.findViewById(R.id.setting_pref_sp)).getCount() > 0, 8000));
        return screen;
    }

    /**
     * Returns the 1-based number of the visible page, or -1 if none is visible, and fails if more
     * than one page is visible.
     */
    private static int shownPage(Activity screen) {
        int shown = -1;
        for (int i = 0; i < PAGES.length; i++) {
            if (screen.findViewById(PAGES[i]).getVisibility() == View.VISIBLE) {
                assertEquals("one page at a time", -1, shown);
                shown = i + 1;
            }
        }
        return shown;
    }

    // J31: a launch after an update opens the wizard; the pages step forward and back; OK saves profile, push settings
    // and birthday, registers the token, opens home.
    @Test
    public void versionUpStepsThroughPagesAndOkSavesRegistersAndGoesHome() {
        // A stored OPENED_APP_VERSION of 20 makes a launcher start open the wizard. After a save
        // it holds 24.
        SettingsJobTest.setUpUser().putString("PUSH_TOKEN", "token-vu").putInt("OPENED_APP_VERSION", 20).commit();
        AppHost.launch(HomeHost.launcherIntent());
        // Launches the intent that the launcher start produced.
        SettingVersionUpActivity screen = versionUp(HomeHost.started(SettingVersionUpActivity.class));
        int[] next = {R.id.version_up_next1, R.id.version_up_next2, R.id.version_up_next3, R.id.version_up_next4, R.id.version_up_next5};
        // next[i] sits on page i+1 and moves to page i+2. back[i] sits on page i+2 and moves to
        // page i+1: for example, back[4] (pre6) goes from page 6 to page 5.
        int[] back = {R.id.version_up_pre2, R.id.version_up_pre3, R.id.version_up_pre4, R.id.version_up_pre5, R.id.version_up_pre6};
        assertEquals(1, shownPage(screen));
        for (int i = 0; i < next.length; i++) {
            screen.findViewById(next[i]).performClick();
            assertEquals(i + 2, shownPage(screen));
        }
        // Walking backward from the last page returns to page 1.
        for (int i = back.length - 1; i >= 0; i--) {
            screen.findViewById(back[i]).performClick();
            assertEquals(i + 1, shownPage(screen));
        }

        ((EditText) screen.findViewById(R.id.setting_user_name_edit)).setText("宮崎太郎");
        ((EditText) screen.findViewById(R.id.setting_mail_edit)).setText("taro@example.com");
        ((Spinner) screen.findViewById(R.id.setting_city_sp)).setSelection(2);
        ((Spinner) screen.findViewById(R.id.setting_push_status_sp)).setSelection(1);
        ((Spinner) screen.findViewById(R.id.setting_push_city_sp)).setSelection(3);
        ((Spinner) screen.findViewById(R.id.setting_weather_gender_sp)).setSelection(2);
        ((DatePicker) screen.findViewById(R.id.birthDatePicker)).updateDate(1990, 2, 15);
        ((Spinner) screen.findViewById(R.id.setting_constellation_sp)).setSelection(6);
        // Saving stores prefecture "45", city code 4520200 (city index 2), GENDER_KEY "1" (gender
        // index 2) and push city 4520400 (push city index 3). DatePicker months start at 0, so
        // month index 2 is stored as 03 in YEAR_OF_BIRTH.
        screen.findViewById(R.id.setting_ok_btn).performClick();

        Intent home = AppHost.nextStarted(8000);
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(screen.isFinishing());
        SharedPreferences pref = pref();
        assertEquals("宮崎太郎", pref.getString("USER_NAME", null));
        assertEquals("taro@example.com", pref.getString("MAIL", null));
        assertEquals("45", pref.getString("PREF_CODE", null));
        assertEquals("4520200", pref.getString("CITY_CODE", null));
        assertEquals("1", pref.getString("GENDER_KEY", null));
        assertEquals("19900315", pref.getString("YEAR_OF_BIRTH", null));
        assertEquals("1", pref.getString("PUSH_STATUS", null));
        assertEquals("4520400", pref.getString("PUSH_CITY_CODE", null));
        // WEATHER_POINT follows the push city code, as in the notification form.
        assertEquals("4520400", pref.getString("WEATHER_POINT", null));
        assertEquals(24, pref.getInt("OPENED_APP_VERSION", 0));
        Map<?, ?> sent = sentSettings();
        assertEquals("token-vu", sent.get("token"));
        assertEquals("1", sent.get("status"));
        assertEquals("4520400", sent.get("citycode"));
        // A freshly opened wizard reads back the constellation saved by OK.
        Spinner constellation = versionUp().findViewById(R.id.setting_constellation_sp);
        assertEquals("乙女座", ((KeyValuePair) constellation.getSelectedItem()).getValue());
    }

    // J31: the stored values are restored; skip saves them without the mail check, registers the token, goes home.
    @Test
    public void versionUpRefusesBadMailOnOkButSkipSavesWithoutCheck() {
        // The stored values should come back as the wizard's selections. For example, PREF_CODE
        // "13" shows as its prefecture and GENDER_KEY "0" shows as its gender label.
        SettingsJobTest.setUpUser().putString("PUSH_TOKEN", "token-vu").putString("USER_NAME", "宮崎太郎")
                .putString("PREF_CODE", "13").putString("CITY", "千代田区").putString("YEAR_OF_BIRTH", "19851224")
                .putString("GENDER_KEY", "0").putString("PUSH_STATUS", "1").putString("PUSH_CITY_CODE", "4520500").commit();
        SettingVersionUpActivity screen = versionUp();
        assertEquals("宮崎太郎", ((EditText) screen.findViewById(R.id.setting_user_name_edit)).getText().toString());
        assertEquals("東京都", ((KeyValuePair) ((Spinner) screen.findViewById(R.id.setting_pref_sp)).getSelectedItem()).getValue());
        assertEquals("男性", ((KeyValuePair) ((Spinner) screen.findViewById(R.id.setting_weather_gender_sp)).getSelectedItem()).getValue());
        assertEquals("受信する", ((KeyValuePair) ((Spinner) screen.findViewById(R.id.setting_push_status_sp)).getSelectedItem()).getValue());
        assertEquals("小林市", ((KeyValuePair) ((Spinner) screen.findViewById(R.id.setting_push_city_sp)).getSelectedItem()).getValue());
        DatePicker birthday = screen.findViewById(R.id.birthDatePicker);
        assertEquals(1985, birthday.getYear());
        // The stored month 12 shows as index 11 because DatePicker months start at 0.
        assertEquals(11, birthday.getMonth());
        assertEquals(24, birthday.getDayOfMonth());

        ((EditText) screen.findViewById(R.id.setting_mail_edit)).setText("ｔａｒｏ@example.com");
        // The mail holds full-width letters, so OK refuses it with the full-width message.
        screen.findViewById(R.id.setting_ok_btn).performClick();
        Dialog refused = shownDialog();
        assertTrue(AppHost.visibleTexts(screen).contains("メールアドレスに使用できない文字が含まれています。全角文字が入力されていないかご確認ください。"));
        // The refusal starts no screen and stores nothing.
        assertNull(AppHost.nextStarted(300));
        assertFalse(pref().contains("MAIL"));
        press(refused, DialogInterface.BUTTON_POSITIVE);

        // Skip stores the same mail without the check, along with the restored values, and then
        // sends the registration.
        screen.findViewById(R.id.version_up_skip).performClick();
        Intent home = AppHost.nextStarted(8000);
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        SharedPreferences pref = pref();
        assertEquals("ｔａｒｏ@example.com", pref.getString("MAIL", null));
        assertEquals("13", pref.getString("PREF_CODE", null));
        assertEquals("千代田区", pref.getString("CITY", null));
        assertEquals("19851224", pref.getString("YEAR_OF_BIRTH", null));
        assertEquals("0", pref.getString("GENDER_KEY", null));
        assertEquals(24, pref.getInt("OPENED_APP_VERSION", 0));
        Map<?, ?> sent = sentSettings();
        assertEquals("1", sent.get("status"));
        // The sent push settings are the restored ones: status "1" and city 4520500.
        assertEquals("4520500", sent.get("citycode"));
    }

    // J31 branches: without a token it goes home at once; a failed registration keeps the screen; back asks first.
    @Test
    public void versionUpTokenBranchesAndBack() {
        // No token is stored, so skip should go home without any registration request.
        SettingsJobTest.setUpUser().commit();
        SettingVersionUpActivity screen = versionUp();
        int before = StubServer.requests().size();
        screen.findViewById(R.id.version_up_skip).performClick();
        assertEquals(MainActivity.class.getName(), AppHost.nextStarted(1000).getComponent().getClassName());
        assertFalse(StubServer.requests().subList(before, StubServer.requests().size()).contains(REG_TOKEN));

        // The token is set before the second wizard opens, and the registration endpoint fails.
        pref().edit().putString("PUSH_TOKEN", "token-vu").commit();
        StubServer.fail("/api/public_html/interface/user/reg_android_token.php", 500);
        screen = versionUp();
        int sent = StubServer.requests().size();
        screen.findViewById(R.id.version_up_skip).performClick();
        // The request is sent, but because it fails, no screen starts and the wizard stays open.
        assertTrue(AppHost.until(() -> StubServer.requests().subList(sent, StubServer.requests().size()).contains(REG_TOKEN), 5000));
        assertNull(AppHost.nextStarted(500));
        assertFalse(screen.isFinishing());

        // Back on a loaded wizard asks first; the positive button then closes it.
        back(screen);
        Dialog ask = shownDialog();
        assertTrue(AppHost.visibleTexts(screen).contains("設定を保存せずに戻りますか？"));
        press(ask, DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
    }
}
