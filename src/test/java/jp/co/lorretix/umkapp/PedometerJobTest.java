package jp.co.lorretix.umkapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import jp.co.lorretix.umkapp.service.StepSensorService;
import mylib.EnpDb;
import mylib.HttpTaskSendDailyStep;
import stubserver.StubServer;

/** J16 pedometer: step sensor service, WebHosuuActivity with its jsIF bridge and consent links, daily step sending. */
@RunWith(RobolectricTestRunner.class)
public class PedometerJobTest {

    /**
     * Application context shared by every test.
     */
    private Context app;
    /**
     * Shadow of the sensor manager, used to add sensors and push events to listeners.
     */
    private ShadowSensorManager sensors;
    /**
     * The counter sensor that step() addresses its events to.
     */
    private Sensor counter;

    @Before
    public void setUp() {
        AppHost.startServer();
        app = AppHost.app();
        sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        sensors.addSensor(counter);
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR));
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        FormHost.signIn("user-j16");
        SpAppPref.getPref(app).edit().putString("HAS_FIRST_SETTING", "1").commit();
    }

    /**
     * Calls initDB on the model before returning its database field.
     */
    private static EnpDb db() {
        CustomApplication.getInstance().getModel().initDB();
        return CustomApplication.getInstance().getModel().mDb;
    }

    /**
     * The value is the counter's running total, not an increment: 8000, 8012 and 8015 are two
     * rises adding up to 15.
     */
    private void step(int total) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(counter)
                .setValues(new float[]{total}).build(), counter);
    }

    /**
     * Local time on the day that many days back, at the given hour with minutes to milliseconds
     * zeroed; daysAgo(2, 9) is 09:00:00 two days ago.
     */
    private static long daysAgo(int days, int hour) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static String day(int daysAgo) {
        // Taken at noon, so the date string is that day's yyyy-MM-dd.
        return new SimpleDateFormat("yyyy-MM-dd").format(daysAgo(daysAgo, 12));
    }

    private static boolean played(WebView web, String url) {
        // Passes the URL to the web view's client as a navigation; true means the page handled the
        // URL itself.
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    // J16: from the menu the pedometer page opens; consent starts the service, which records steps the bridge reports.
    @Test
    public void consentThenStepsRecordedAndReported() {
        // A 500-step row from yesterday at 10:00, which consent has to remove.
        db().insertAllStep(daysAgo(1, 10), 500);
        Activity main = AppHost.launch(new Intent(app, MainActivity.class));
        main.findViewById(R.id.slidingmenu_step).performClick();
        Intent open = AppHost.nextStarted(1000);
        assertEquals(WebHosuuActivity.class.getName(), open.getComponent().getClassName());
        Activity page = AppHost.launch(open);
        WebView web = page.findViewById(R.id.webView);
        // The page is loaded with the signed-in user's id as uuid.
        assertEquals("https://api.example/api/pedometer/pedometer_steps.php?uuid=user-j16", shadowOf(web).getLastLoadedUrl());
        RnbHosuuJavascriptInterface jsIF = (RnbHosuuJavascriptInterface) shadowOf(web).getJavascriptInterface("jsIF");
        // Before consent the bridge reports 0, and no service has been started.
        assertEquals(0, jsIF.getIsPedometerEnabled());
        assertNull(shadowOf(AppHost.app()).getNextStartedService());

        // The true link is handled in the page. It stores consent and starts StepSensorService.
        assertTrue(played(web, "umkapp://isPedometerEnabled=true"));
        assertTrue(SpAppPref.getPref(app).getBoolean("sp.stepsensor.user.available", false));
        Intent start = shadowOf(AppHost.app()).getNextStartedService();
        assertEquals(StepSensorService.class.getName(), start.getComponent().getClassName());
        // Robolectric only records the start, so the service is built from that intent and run by
        // hand.
        ServiceController<StepSensorService> service = Robolectric.buildService(StepSensorService.class, start)
                .create().startCommand(0, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        // The first reading has no previous reading and records nothing; the rises of 12 and 3
        // then give 15 for today.
        step(8000);
        step(8012);
        step(8015);

        assertEquals(15, jsIF.getTodayStep());
        assertEquals(1, jsIF.getIsPedometerEnabled());
        assertEquals(1, jsIF.getIsPedometerSensorAvailable());
        assertEquals(1, jsIF.checkSensorPermission());
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        assertTrue("yesterday's rows are cleared on consent", db().selectStepLog(yesterday.get(Calendar.YEAR),
                yesterday.get(Calendar.MONTH) + 1, yesterday.get(Calendar.DATE), 1).isEmpty());

        // The false link clears consent and stops the service.
        assertTrue(played(web, "umkapp://isPedometerEnabled=false"));
        assertFalse(SpAppPref.getPref(app).getBoolean("sp.stepsensor.user.available", true));
        assertEquals(StepSensorService.class.getName(), shadowOf(AppHost.app()).getNextStoppedService().getComponent().getClassName());
        assertEquals(0, jsIF.getIsPedometerEnabled());
    }

    private ServiceController<StepSensorService> runningService() {
        // Stores consent, then creates and starts the service directly.
        SpAppPref.getPref(app).edit().putBoolean("sp.stepsensor.user.available", true).commit();
        return Robolectric.buildService(StepSensorService.class).create().startCommand(0, 1);
    }

    // J16 rule: a rise is recorded unless it is 15 steps or more at 15 steps a second or faster; a fall only moves the base.
    @Test
    public void stepRisesRecordedByRate() {
        runningService();
        // 100→110 in 0.5 s is 10 steps and is kept. 100→115 in 0.5 s is 15 steps at 30 a second
        // and is dropped, as is 100→145 in 1.5 s. 100→130 in 5 s is 6 a second and is kept, and
        // 500→20 is a fall.
        long[][] cases = {
                // previous total, its age in ms (-1: no previous reading), new total, steps recorded
                {-1, -1, 100, 0},
                {100, 500, 110, 10},
                {100, 500, 115, 0},
                {100, 1500, 145, 0},
                {100, 5000, 130, 30},
                {500, 5000, 20, 0},
        };
        for (long[] c : cases) {
            // Each case starts with an empty step_log and its own previous reading.
            db().getWritableDatabase().delete("step_log", null, null);
            db().writeUtilityTable("LATEST_STEP", c[0]);
            // -1 marks no previous reading; otherwise the stored time lies the given age before
            // now.
            db().writeUtilityTable("LATEST_TIME", c[1] < 0 ? -1 : System.currentTimeMillis() - c[1]);
            step((int) c[2]);
            Calendar today = Calendar.getInstance();
            // Sums today's rows from 00:00:00 to 23:59:59.
            assertEquals(c[0] + "->" + c[2], c[3], db().sumTotalStepSpan(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1,
                    today.get(Calendar.DATE), 0, 0, 0, today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DATE), 23, 59, 59));
            // In every case LATEST_STEP becomes the new total, even when nothing was recorded,
            // which is how a fall or a dropped burst moves the base.
            assertEquals(c[2], db().readUtilityTable("LATEST_STEP"));
        }
    }

    // J16 rule: the service starts only with consent, a usable sensor and the activity permission.
    @Test
    public void serviceStartsOnlyWhenAllowed() {
        // The first case meets every condition; each other case takes away exactly one.
        Object[][] cases = {
                // consent, sensor usable, permission, started
                {true, true, true, true},
                {false, true, true, false},
                {true, false, true, false},
                {true, true, false, false},
        };
        for (Object[] c : cases) {
            SpAppPref.getPref(app).edit().putBoolean("sp.stepsensor.user.available", (Boolean) c[0])
                    .putBoolean("sp.stepsensor.available", (Boolean) c[1]).commit();
            if ((Boolean) c[2]) {
                shadowOf(AppHost.app()).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
            } else {
                shadowOf(AppHost.app()).denyPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
            }
            StepSensorService.start(app);
            // The case array is the message, and each case checks whether a service start was
            // recorded.
            assertEquals(Arrays.toString(c), c[3], shadowOf(AppHost.app()).getNextStartedService() != null);
        }
    }

    // J16 rule: without step sensors the service marks the sensor unusable and stops; without consent it stops at once.
    @Test
    public void serviceStopsWithoutSensorOrConsent() {
        // No consent is stored yet, so the service stops itself once created.
        StepSensorService noConsent = Robolectric.buildService(StepSensorService.class).create().get();
        assertTrue(shadowOf(noConsent).isStoppedBySelf());

        // Reset takes away the sensors added in setUp, so the next service finds none.
        ShadowSensorManager.reset();
        StepSensorService noSensor = runningService().get();
        assertTrue(shadowOf(noSensor).isStoppedBySelf());
        // Besides stopping, the service stores sp.stepsensor.available as false.
        assertFalse(SpAppPref.getPref(app).getBoolean("sp.stepsensor.available", true));
    }

    private int sends() {
        // Counts the recorded requests whose path ends in add_daily_step.php.
        int n = 0;
        for (String r : StubServer.requests()) {
            n += r.endsWith("/add_daily_step.php") ? 1 : 0;
        }
        return n;
    }

    // J16: opening the home screen sends the days before today once a day, with their detail rows.
    @Test
    public void homeScreenSendsDailyStepsOncePerDay() {
        SpAppPref.getPref(app).edit().putBoolean("sp.stepsensor.user.available", true).commit();
        // Rows: 700 eight days back, 300 and 200 two days back, 40 yesterday and 9 today at
        // midnight.
        db().insertAllStep(daysAgo(8, 9), 700);
        db().insertAllStep(daysAgo(2, 9), 300);
        db().insertAllStep(daysAgo(2, 18), 200);
        db().insertAllStep(daysAgo(1, 7), 40);
        db().insertAllStep(daysAgo(0, 0), 9);

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(AppHost.until(() -> SpAppPref.getPref(app).getString("sp.sports.step.send", "").length() > 0, 10000));

        Map<String, Object> days = StubServer.dailySteps("user-j16");
        // Two days are sent: two days back summed to 500 and yesterday with 40. Today's 9 and the
        // row from eight days back are not among them.
        assertEquals(2, days.size());
        assertEquals(500L, days.get(day(2)));
        assertEquals(40L, days.get(day(1)));
        List<Map<String, Object>> rows = StubServer.stepLog("user-j16");
        // Three detail rows go with them, oldest first, starting with the 300 steps at 09:00 two
        // days back.
        assertEquals(3, rows.size());
        assertEquals(day(2) + " 09:00:00", rows.get(0).get("time"));
        assertEquals(300L, rows.get(0).get("step"));
        // The sent marker holds today's date, which keeps the next open on the same day from
        // sending again.
        assertEquals(day(0), SpAppPref.getPref(app).getString("sp.sports.step.send", ""));

        // Pausing and resuming the home screen must not cause a second send within 1.5 seconds.
        main.pause().stop().start().resume();
        assertFalse(AppHost.until(() -> sends() > 1, 1500));
    }

    // J16 rules: no steps before today sends nothing; an unknown key is refused and the day stays unsent.
    @Test
    public void dailyStepsNotMarkedSentUnlessAccepted() throws Exception {
        db().insertAllStep(daysAgo(0, 0), 9);
        // Runs on the thread pool and blocks on get(), so the count of sends is final when it is
        // read.
        new HttpTaskSendDailyStep(app, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
        assertEquals(0, sends());

        db().insertAllStep(daysAgo(1, 7), 40);
        // With a key StubServer does not accept, the request is made but no day is stored, and the
        // sent marker stays empty.
        SpAppPref.getPref(app).edit().putString("USER_KEY", "wrong").commit();
        new HttpTaskSendDailyStep(app, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
        assertEquals(1, sends());
        assertTrue(StubServer.dailySteps("user-j16").isEmpty());
        assertEquals("", SpAppPref.getPref(app).getString("sp.sports.step.send", ""));
    }
}
