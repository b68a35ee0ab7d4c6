/*
 * Checks the two JavaScript bridge objects the app's web pages receive. Each test launches a web
 * activity, takes its bridge object and calls the methods directly, as page script would. The
 * umkapp bridge is checked against a stored profile, then against cleared preferences, and its
 * reported age is checked at edge birth dates. The jsIF bridge is checked before and after sensor
 * settings, permission and step rows are stored.
 */
package jp.co.lorretix.umkapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import mylib.EnpDb;

/** J39 JavaScript bridges: "umkapp" (RnbJavascriptInterface) and "jsIF" (RnbHosuuJavascriptInterface). */
@RunWith(RobolectricTestRunner.class)
public class BridgeJobTest {

    @Before
    public void setUp() {
        AppHost.startServer();
        WebJobs.signIn();
    }

    private static RnbJavascriptInterface umkapp() {
        // Opens the coupon web activity on a coupon detail page so that its bridge named umkapp is
        // attached.
        Activity page = AppHost.launch(new Intent(AppHost.app(), WebCouponActivity.class)
                .putExtra("INTENT_ACTION_EXTRA_URL", "https://api.example/api/coupon2/coupon_detail.php?id=1"));
        return (RnbJavascriptInterface) WebJobs.bridge(page, "umkapp");
    }

    /**
     * Flattens a JSON object into a key-sorted map of string values, so comparing with map()
     * ignores the order in which the bridge wrote its keys.
     */
    private static Map<String, String> json(String text) throws Exception {
        JSONObject o = new JSONObject(text);
        Map<String, String> m = new TreeMap<>();
        for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
            String k = keys.next();
            m.put(k, o.getString(k));
        }
        return m;
    }

    private static Map<String, String> map(String... kv) {
        // Reads arguments as key, value pairs: map("a", "1", "b", "2") gives {a=1, b=2}.
        Map<String, String> m = new TreeMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }

    private static void storeProfile(String birth) {
        // Stores one full profile under the preference keys the bridge reads; the birth date is a
        // parameter so each test picks the age.
        SpAppPref.getPref(AppHost.app()).edit().putString("ZIP_CODE", "8800001").putString("PREF_NAME", "宮崎県")
                .putString("CITY_NAME", "宮崎市").putString("CITY_CODE", "4520100").putString("TOWN", "橘通西1-1")
                .putString("ROOM", "101号").putString("USER_NAME", "山田花子").putString("FURIGANA_NAME", "ヤマダハナコ")
                .putString("MAIL", "hanako@example.com").putString("CONTRIBUTION_NAME", "はなこ")
                .putString("TEL", "0985000000").putString("GENDER_KEY", "2").putString("YEAR_OF_BIRTH", birth).commit();
    }

    // J39: a page's umkapp bridge, called by name as the page calls it, returns the stored profile, each method
    // its own fields: {method, fields}. With nothing stored each field is empty.
    @Test
    @SuppressWarnings("unchecked")
    public void j39_umkappBridgeReturnsTheStoredProfile() throws Exception {
        // A birth date exactly 30 years before today, written as yyyyMMdd, so the questionnaire
        // age must be 30.
        String birth = LocalDate.now().minusYears(30).format(DateTimeFormatter.BASIC_ISO_DATE);
        // Each case pairs a bridge method name with the exact fields its JSON must hold; the
        // questionnaire joins town and room into one townname and reports age instead of a
        // birthday.
        Object[][] cases = {
                {"setUserDataJson", map("zip", "8800001", "prefname", "宮崎県", "cityname", "宮崎市", "townname", "橘通西1-1",
                        "flatname", "101号", "name", "山田花子", "kana", "ヤマダハナコ", "mailaddress", "hanako@example.com",
                        "nickname", "はなこ", "tel", "0985000000", "gender", "2")},
                {"setFormDataJson", map("citycode", "4520100", "sex", "2", "birthday", birth)},
                {"setCouponFormDataJson", map("citycode", "4520100", "sex", "2", "birthday", birth)},
                {"setUserIdJson", map("uuid", WebJobs.USER)},
                {"setQuestionFormDataJson", map("zip", "8800001", "prefname", "宮崎県", "cityname", "宮崎市",
                        "townname", "橘通西1-1101号", "name", "山田花子", "nickname", "はなこ", "mailaddress", "hanako@example.com",
                        "tel", "0985000000", "sex", "2", "age", "30")},
                {"setQuestionPrizeFormDataJson", map("zip", "8800001", "prefname", "宮崎県", "cityname", "宮崎市",
                        "townname", "橘通西1-1", "flatname", "101号", "name", "山田花子", "tel", "0985000000")},
        };
        // The bridge is taken before the profile is stored, so these assertions pass only if the
        // methods read the preferences when called.
        RnbJavascriptInterface bridge = umkapp();
        storeProfile(birth);
        for (Object[] c : cases) {
            assertEquals(c[1], json((String) RnbJavascriptInterface.class.getMethod((String) c[0]).invoke(bridge)));
        }
        // After every preference is cleared, each method must still return the same keys, now with
        // empty strings.
        SpAppPref.getPref(AppHost.app()).edit().clear().commit();
        for (Object[] c : cases) {
            Map<String, String> empty = new TreeMap<>((Map<String, String>) c[1]);
            empty.replaceAll((k, v) -> "");
            assertEquals(empty, json((String) RnbJavascriptInterface.class.getMethod((String) c[0]).invoke(bridge)));
        }
    }

    // The questionnaire's age from YEAR_OF_BIRTH: {stored value, age}.
    @Test
    public void ageFromTheStoredBirthDate() throws Exception {
        DateTimeFormatter f = DateTimeFormatter.BASIC_ISO_DATE;
        LocalDate today = LocalDate.now();
        // One day short of 30 years gives 29. A birth date two years ahead gives 1 and one 130
        // years back gives 120, so the age stays within 1 to 120. A bare year with no month and
        // day gives an empty age.
        String[][] cases = {
                {today.minusYears(30).plusDays(1).format(f), "29"},
                {today.plusYears(2).format(f), "1"},
                {today.minusYears(130).format(f), "120"},
                {"1990", ""},
        };
        RnbJavascriptInterface bridge = umkapp();
        for (String[] c : cases) {
            SpAppPref.getPref(AppHost.app()).edit().putString("YEAR_OF_BIRTH", c[0]).commit();
            assertEquals(c[0], c[1], new JSONObject(bridge.setQuestionFormDataJson()).getString("age"));
        }
    }

    // The pedometer page's jsIF bridge: {call, answer with nothing stored, answer once stored}.
    @Test
    public void pedometerBridgeReturnsTheStoredState() {
        Activity page = AppHost.launch(new Intent(AppHost.app(), WebHosuuActivity.class)
                .putExtra("url", "https://api.example/api/pedometer/pedometer_steps.php?uuid=" + WebJobs.USER));
        RnbHosuuJavascriptInterface jsIF = (RnbHosuuJavascriptInterface) WebJobs.bridge(page, "jsIF");
        // With nothing stored, the sensor counts as available, while pedometer, permission and
        // today's steps read as off or zero.
        assertEquals(1, jsIF.getIsPedometerSensorAvailable());
        assertEquals(0, jsIF.getIsPedometerEnabled());
        assertEquals(0, jsIF.checkSensorPermission());
        assertEquals(0, jsIF.getTodayStep());

        // Stored availability overrides the default and flips the first answer from 1 to 0; the
        // user switch turns the pedometer on.
        SpAppPref.getPref(page).edit().putBoolean("sp.stepsensor.available", false)
                .putBoolean("sp.stepsensor.user.available", true).commit();
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        CustomApplication.getInstance().getModel().initDB();
        EnpDb db = CustomApplication.getInstance().getModel().mDb;
        long now = System.currentTimeMillis();
        long midnight = LocalDate.now().atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli();
        // Rows at now and at midnight count toward today, while the row one millisecond before
        // midnight does not: 120 + 30 = 150.
        db.insertAllStep(now, 120);
        db.insertAllStep(midnight, 30);
        db.insertAllStep(midnight - 1, 500);
        assertEquals(0, jsIF.getIsPedometerSensorAvailable());
        assertEquals(1, jsIF.getIsPedometerEnabled());
        assertEquals(1, jsIF.checkSensorPermission());
        assertEquals(150, jsIF.getTodayStep());
    }
}
