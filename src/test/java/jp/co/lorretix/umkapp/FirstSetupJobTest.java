/*
 * Drives the first-run setup form under Robolectric against the stub server, covering a full
 * submission, free-text city entry, refused input, early exit while loading and failed list
 * loading. Each test seeds a registered user's preferences without HAS_FIRST_SETTING and opens
 * SettingFirstActivity. It then fills views or taps OK and back, and checks the stored
 * preferences, the activity started next and what the server received. openForm returns only once
 * the prefecture spinner holds 47 rows, so tests that use it touch the form after the lists have
 * loaded. select idles the main looper so that the spinner's listener has run before the next
 * step.
 */
package jp.co.lorretix.umkapp;

import static jp.co.lorretix.umkapp.FormHost.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import stubserver.StubServer;

/** J2 First-run setup (SettingFirstActivity), opened by SplashActivity while HAS_FIRST_SETTING is not "1". */
@RunWith(RobolectricTestRunner.class)
public class FirstSetupJobTest {

    /**
     * Only the server is started here; each test writes the user's preferences itself, because the
     * form's behaviour depends on which keys are present.
     */
    @Before
    public void setUp() {
        AppHost.startServer();
    }

    /** Opens the form as SplashActivity does, for a registered user, once its lists have loaded from the server. */
    private static SettingFirstActivity openForm(boolean withToken) {
        // HomeHost.registeredUser hands back an editor, so the key removals below are batched with
        // it and written by the single commit.
        SharedPreferences.Editor user = HomeHost.registeredUser().remove("HAS_FIRST_SETTING");
        // Dropping the stored push token lets a test check that no push registration is sent.
        if (!withToken) {
            user.remove("PUSH_TOKEN");
        }
        // commit writes synchronously, so the activity sees the edited values as soon as it is
        // created.
        user.commit();
        // The isYouTubeLive extra is passed on: the full-form test asserts that MainActivity
        // receives false where the default read is true.
        SettingFirstActivity form = AppHost.launch(new Intent().setClassName(AppHost.app(), SettingFirstActivity.class.getName())
                .putExtra("isYouTubeLive", false));
        Spinner pref = form.findViewById(R.id.setting_pref_sp);
        // 47 rows is the full prefecture list; waiting up to ten seconds for it means the list
        // requests have finished before any field is used.
        assertTrue(AppHost.until(() -> pref.getAdapter() != null && pref.getAdapter().getCount() == 47, 10000));
        // the system's notification-permission request is left unanswered
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(AppHost.app()).getNextStartedActivity().getAction());
        return form;
    }

    /**
     * setSelection alone does not deliver the selection to the listener; idling the main looper
     * runs it, so views that depend on the choice are updated before the caller goes on.
     */
    private static void select(SettingFirstActivity form, int id, int position) {
        ((Spinner) form.findViewById(id)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** J2: the filled form is stored, the push settings are sent with the stored token, and the home screen opens. */
    @Test
    public void filledFormIsStoredSentAndOpensHome() {
        SettingFirstActivity form = openForm(true);
        // prefecture 45 (position 44) is chosen first and offers its cities in a spinner
        assertEquals(View.VISIBLE, form.findViewById(R.id.setting_city_sp).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.setting_city_edit).getVisibility());

        type(form, R.id.setting_user_name_edit, "宮崎 花子");
        type(form, R.id.setting_furigana_edit, "ミヤザキ ハナコ");
        type(form, R.id.setting_contribution_name_edit, "はなちゃん");
        type(form, R.id.setting_mail_edit, "hanako@example.com");
        type(form, R.id.setting_tel_edit, "0985000000");
        type(form, R.id.setting_zipcode_edit, "8800001");
        type(form, R.id.setting_town_edit, "橘通1-1");
        type(form, R.id.setting_room_edit, "101号");
        // Positions are zero-based rows; the stored values asserted below come from the rows at
        // these positions, for example the city row that yields code 4520200.
        select(form, R.id.setting_weather_gender_sp, 2);
        select(form, R.id.setting_city_sp, 2);
        select(form, R.id.setting_push_city_sp, 1);
        // Tapping all and then jc05 yields jc05 false while jc13, jc01 and jc00 are true, so all
        // turns every box on and the second tap clears only jc05.
        form.findViewById(R.id.setting_push_jc_all).performClick();
        form.findViewById(R.id.setting_push_jc05).performClick();
        form.findViewById(R.id.setting_ok_btn).performClick();

        Intent next = HomeHost.started(MainActivity.class);
        assertFalse(next.getBooleanExtra("isYouTubeLive", true));
        SharedPreferences pref = SpAppPref.getPref(form);
        Map<String, ?> stored = pref.getAll();
        assertEquals("1", stored.get("HAS_FIRST_SETTING"));
        assertEquals("宮崎 花子", stored.get("USER_NAME"));
        assertEquals("ミヤザキ ハナコ", stored.get("FURIGANA_NAME"));
        assertEquals("はなちゃん", stored.get("CONTRIBUTION_NAME"));
        assertEquals("hanako@example.com", stored.get("MAIL"));
        assertEquals("0985000000", stored.get("TEL"));
        assertEquals("8800001", stored.get("ZIP_CODE"));
        // Code 45 matches the default prefecture at position 44, one below its code.
        assertEquals("45", stored.get("PREF_CODE"));
        assertEquals("宮崎県", stored.get("PREF_NAME"));
        assertEquals("4520200", stored.get("CITY_CODE"));
        assertEquals("都城市", stored.get("CITY_NAME"));
        assertEquals("橘通1-1", stored.get("TOWN"));
        assertEquals("101号", stored.get("ROOM"));
        assertEquals("1", stored.get("GENDER_KEY"));
        // The same chosen city code is stored three times: as the city, the push city and the
        // weather point.
        assertEquals("4520200", stored.get("PUSH_CITY_CODE"));
        assertEquals("4520200", stored.get("WEATHER_POINT"));
        assertEquals(false, stored.get("push_jc05"));
        assertEquals(true, stored.get("push_jc13"));
        // The app version is stored as an int, not a string, so it is compared against 24
        // directly.
        assertEquals(24, stored.get("OPENED_APP_VERSION"));

        // The push registration recorded by the server keeps the posted body under data.
        Map<?, ?> sent = (Map<?, ?>) StubServer.pushRegistration(HomeHost.userId()).get("data");
        // The token sent is the one already in preferences, so the form reuses it rather than
        // fetching another.
        assertEquals(pref.getString("PUSH_TOKEN", null), sent.get("token"));
        assertEquals("4520200", sent.get("citycode"));
        assertEquals(false, sent.get("push_jc05"));
        assertEquals(true, sent.get("push_jc01"));
        assertEquals(true, sent.get("push_jc00"));
        // The push start time is stored as 00:00 even though the form has no field for it.
        assertEquals("00:00", pref.getString("PUSH_START_TIME", null));
    }

    /** J2: another prefecture takes the city as free text; without a push token nothing is sent. */
    @Test
    public void otherPrefectureTakesTypedCityAndNoTokenSendsNothing() {
        SettingFirstActivity form = openForm(false);
        // Position 12 is prefecture code 13, which has no city list, so the spinner hides and the
        // free-text field appears.
        select(form, R.id.setting_pref_sp, 12);
        assertEquals(View.GONE, form.findViewById(R.id.setting_city_sp).getVisibility());
        assertEquals(View.VISIBLE, form.findViewById(R.id.setting_city_edit).getVisibility());
        type(form, R.id.setting_city_edit, "千代田区");
        form.findViewById(R.id.setting_ok_btn).performClick();

        HomeHost.started(MainActivity.class);
        SharedPreferences pref = SpAppPref.getPref(form);
        assertEquals("13", pref.getString("PREF_CODE", null));
        assertEquals("千代田区", pref.getString("CITY", null));
        assertEquals("千代田区", pref.getString("CITY_NAME", null));
        // With a typed city, CITY_CODE is stored as an empty string rather than left out, and the
        // text fills both CITY and CITY_NAME.
        assertEquals("", pref.getString("CITY_CODE", null));
        // push_jc01 reads false even with true as the default, so the key was stored as false;
        // with no token nothing reaches the server.
        assertFalse(pref.getBoolean("push_jc01", true));
        assertNull(StubServer.pushRegistration(HomeHost.userId()));
    }

    /** J2: a bad mail address is refused with a message; nothing is stored and the form stays until back is confirmed. */
    @Test
    public void badMailAddressIsRefused() {
        SettingFirstActivity form = openForm(true);
        type(form, R.id.setting_mail_edit, "hanako.example.com");
        form.findViewById(R.id.setting_ok_btn).performClick();

        assertTrue(AppHost.visibleTexts(form).contains("メールアドレスに@が含まれていないか正しい位置にありません。"));
        // An empty default means the flag was never written by the refused submission.
        assertEquals("", SpAppPref.getPref(form).getString("HAS_FIRST_SETTING", ""));
        assertNull(AppHost.nextStarted(300));
        assertFalse(form.isFinishing());

        // Back does not finish the form here; it raises a confirmation, and only its positive
        // button, once the looper idles, finishes the activity.
        form.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertTrue(AppHost.visibleTexts(form).contains("設定を保存せずに戻りますか？"));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(form.isFinishing());
    }

    /** J2: while the lists still load (the main looper not yet run past onCreate), OK does nothing and back leaves at once. */
    @Test
    public void okWaitsAndBackLeavesWhileListsLoad() {
        // Building with create() alone leaves the main looper unrun, so the list loading started
        // in onCreate has not completed.
        HomeHost.registeredUser().remove("HAS_FIRST_SETTING").commit();
        SettingFirstActivity form = Robolectric.buildActivity(SettingFirstActivity.class).create().get();
        // While loading, OK stores nothing and back finishes at once without asking.
        form.findViewById(R.id.setting_ok_btn).performClick();
        assertEquals("", SpAppPref.getPref(form).getString("HAS_FIRST_SETTING", ""));
        form.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(form.isFinishing());
    }

    /**
     * J2: when the lists cannot be loaded the form cannot be built: the error dialog's OK closes it. Reopened with the
     * prefectures kept but no cities, the form saves without a push city and goes on.
     */
    @Test
    public void listsThatFailToLoadCloseTheForm() {
        // A 500 from the city list endpoint makes the form show the network error dialog instead
        // of building its fields.
        StubServer.fail("/api/public_html/interface/get_city_list.php", 500);
        HomeHost.registeredUser().remove("HAS_FIRST_SETTING").commit();
        SettingFirstActivity form = AppHost.launch(new Intent().setClassName(AppHost.app(), SettingFirstActivity.class.getName()));

        assertTrue(AppHost.until(() -> ShadowDialog.getLatestDialog() != null, 10000));
        assertTrue(AppHost.visibleTexts(form).contains(form.getString(R.string.msg_network_ng)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(form.isFinishing());

        // With failures cleared and the token removed, the reopened form can save without sending
        // any push settings.
        StubServer.clearFailures();
        SpAppPref.getPref(form).edit().remove("PUSH_TOKEN").commit();
        SettingFirstActivity again = AppHost.launch(new Intent().setClassName(AppHost.app(), SettingFirstActivity.class.getName()));
        // OK is tapped without waiting for the lists, and the form still finishes and stores the
        // setup flag.
        again.findViewById(R.id.setting_ok_btn).performClick();
        assertTrue(again.isFinishing());
        assertEquals("1", SpAppPref.getPref(again).getString("HAS_FIRST_SETTING", ""));
        // No city was chosen, so no weather point is stored at all.
        assertFalse(SpAppPref.getPref(again).contains("WEATHER_POINT"));
    }
}
