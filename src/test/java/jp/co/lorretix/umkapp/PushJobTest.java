/*
 * Robolectric tests for push handling: the messaging service turning a RemoteMessage into a
 * notification, the screens a tapped video push goes through, and token registration through
 * onNewToken and the token checker. setUp starts the stub server and keeps the
 * NotificationManager, whose shadow records each posted notification by id. push builds the data
 * map the service reads: a "data" JSON string with title and url, plus an optional "message" body.
 * Because the service is rebuilt for every message, anything carried between messages, such as the
 * last notification id or the last token, is read back from preferences.
 */
package jp.co.lorretix.umkapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import mylib.DateUtils;
import stubserver.StubServer;

/** J12 push message, J13 push video dialog, J14 push token. */
@RunWith(RobolectricTestRunner.class)
public class PushJobTest {

    private Context app;
    /**
     * Robolectric shadows this manager, so posted notifications and channels can be looked up by
     * id.
     */
    private NotificationManager nm;

    @Before
    public void setUp() {
        AppHost.startServer();
        app = AppHost.app();
        nm = app.getSystemService(NotificationManager.class);
    }

    /**
     * A null message leaves out the "message" key entirely rather than storing null.
     */
    private static RemoteMessage push(String title, String url, String message) throws Exception {
        Map<String, String> data = new HashMap<>();
        data.put("data", new JSONObject().put("title", title).put("url", url).toString());
        if (message != null) {
            data.put("message", message);
        }
        return new RemoteMessage(data);
    }

    private static SpAppMessagingService service() {
        // A new, freshly created service for each message, so nothing carries over in the instance
        // between calls.
        return Robolectric.buildService(SpAppMessagingService.class).create().get();
    }

    private static Intent contentIntent(Notification n) {
        // The intent saved inside the notification's PendingIntent, which is what tapping it would
        // start.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    // J12: a push from the server is posted on the push channel and leads to the splash screen with its target.
    @Test
    public void pushMessagePostsNotificationLeadingToSplash() throws Exception {
        service().onMessageReceived(push("台風情報", "in-app://information/", "台風が接近しています。最新の情報をご確認ください。"));

        // With fresh preferences the first notification gets id 2, and that id is then stored as
        // the last one used.
        Notification n = shadowOf(nm).getNotification(2);
        assertNotNull(n);
        assertEquals("push_channel_v2", n.getChannelId());
        assertEquals("台風情報", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("台風が接近しています。最新の情報をご確認ください。", n.extras.getString(Notification.EXTRA_BIG_TEXT));
        Intent open = contentIntent(n);
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("in-app://information/", open.getStringExtra("target"));
        assertEquals(2, SpAppPref.getPref(app).getInt("LAST_NOTIFICATION_ID", 0));
    }

    // J12 rule: ids run 2..99 and wrap; the stored id is the last one used.
    @Test
    public void notificationIdRotatesWithin2To99() throws Exception {
        // Each pair is {stored last id, expected next id}: 98 gives 99, and 99 wraps to 2, never
        // to 0 or 100.
        int[][] cases = {{98, 99}, {99, 2}};
        for (int[] c : cases) {
            SpAppPref.getPref(app).edit().putInt("LAST_NOTIFICATION_ID", c[0]).commit();
            service().onMessageReceived(push("t", "in-app://information/", "m"));
            assertNotNull("after " + c[0], shadowOf(nm).getNotification(c[1]));
            assertEquals(c[1], SpAppPref.getPref(app).getInt("LAST_NOTIFICATION_ID", 0));
        }
    }

    // J12 rule: the link picks the screen; a short or missing link is not passed on; the old channel goes.
    @Test
    public void pushLinkPicksScreenAndTarget() throws Exception {
        // The old channel is created first, so the final assertNull shows that posting a push
        // removes it.
        nm.createNotificationChannel(new NotificationChannel("push_channel", "old", NotificationManager.IMPORTANCE_HIGH));
        // Each case gives the url, the screen the tap opens and the target passed on. The video
        // link goes to DialogMessagingActivity, while "" and "/" open the splash screen with no
        // target.
        Object[][] cases = {
                {"in-app://home_youtube/abc123", DialogMessagingActivity.class, "in-app://home_youtube/abc123"},
                {"", SplashActivity.class, null},
                {"/", SplashActivity.class, null},
        };
        // Ids run from 2 and go up by one with each message, since nothing here reaches the wrap
        // point.
        int id = 2;
        for (Object[] c : cases) {
            service().onMessageReceived(push("t", (String) c[0], "m"));
            Intent open = contentIntent(shadowOf(nm).getNotification(id++));
            assertEquals((String) c[0], ((Class<?>) c[1]).getName(), open.getComponent().getClassName());
            assertEquals((String) c[0], c[2], open.getStringExtra("target"));
        }
        assertNull(nm.getNotificationChannel("push_channel"));
    }

    // J12 rule: a body over 18 characters gets the big text style; a missing body shows as empty text.
    @Test
    public void bodyStyleFollowsLength() throws Exception {
        // 18 characters stay in the plain style and 19 get the big text style. A null body must
        // still give EXTRA_TEXT, as an empty string.
        String[][] cases = {{"123456789012345678", "no"}, {"1234567890123456789", "big"}, {null, "no"}};
        int id = 2;
        for (String[] c : cases) {
            service().onMessageReceived(push("t", "in-app://information/", c[0]));
            Notification n = shadowOf(nm).getNotification(id++);
            // toString on the extra would throw if the text were missing, so the body text is
            // always set, even for a null body.
            assertEquals(c[0] == null ? "" : c[0], n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertEquals(c[0], "big".equals(c[1]), n.extras.containsKey(Notification.EXTRA_BIG_TEXT));
        }
    }

    // J12 rule: a message without a "data" entry is still posted, with its body and no target.
    @Test
    public void pushWithoutDataIsPosted() {
        Map<String, String> data = new HashMap<>();
        data.put("message", "お知らせがあります");
        service().onMessageReceived(new RemoteMessage(data));
        Notification n = shadowOf(nm).getNotification(2);
        assertEquals("お知らせがあります", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Without "data" there is no url, so the tap intent has no target extra.
        assertNull(contentIntent(n).getStringExtra("target"));
    }

    // J13: with the app launched, a tapped video push asks first; yes opens the app on the video.
    @Test
    public void videoPushAsksThenOpensAppOnTarget() throws Exception {
        // Launching through the launcher marks the app as launched in this process, and
        // nextStarted takes the screen it opens, so that start is not read later as the router's.
        AppHost.launch(HomeHost.launcherIntent());
        assertNotNull(AppHost.nextStarted(10000));
        service().onMessageReceived(push("ライブ配信", "in-app://home_youtube/abc123", "配信中"));

        // The router screen finishes at once and starts the dialog screen instead of opening the
        // video.
        Activity router = AppHost.launch(contentIntent(shadowOf(nm).getNotification(2)));
        assertTrue(router.isFinishing());
        Intent ask = AppHost.nextStarted(1000);
        assertEquals(CallPushDialogActivity.class.getName(), ask.getComponent().getClassName());
        Activity dialogScreen = AppHost.launch(ask);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(AppHost.visibleTexts(dialogScreen).contains("UMKアプリで動画を視聴しますか？"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent open = AppHost.nextStarted(1000);
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("in-app://home_youtube/abc123", open.getStringExtra("target"));
        // The flags must be exactly these two, so the splash screen starts a fresh task with no
        // other flags.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, open.getFlags());
        assertTrue(dialogScreen.isFinishing());
    }

    // J13 rule: before the app has launched in this process the push goes straight to the splash screen.
    @Test
    public void videoPushBeforeLaunchGoesToSplash() {
        // No launch has happened in this test, so the router skips the dialog.
        Activity router = AppHost.launch(new Intent(app, DialogMessagingActivity.class)
                .putExtra("target", "in-app://home_youtube/abc123"));
        Intent open = AppHost.nextStarted(1000);
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("in-app://home_youtube/abc123", open.getStringExtra("target"));
        assertTrue(router.isFinishing());
    }

    // J13 rule: no closes the dialog screen and opens nothing.
    @Test
    public void videoDialogNoCloses() {
        Activity dialogScreen = AppHost.launch(new Intent(app, CallPushDialogActivity.class)
                .putExtra("target", "in-app://home_youtube/abc123"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // No answer arrives within the wait, so the no button starts nothing.
        assertNull(AppHost.nextStarted(300));
        assertTrue(dialogScreen.isFinishing());
        assertFalse(dialog.isShowing());
    }

    /**
     * Counts every request to the token path, including failed ones, which is why a failing send
     * still counts as 1 below.
     */
    private static int tokenSends() {
        int n = 0;
        for (String r : StubServer.requests()) {
            n += r.endsWith("/reg_android_token.php") ? 1 : 0;
        }
        return n;
    }

    /**
     * Signs in the fixed user; callers ignore the returned value.
     */
    private String registeredUser() {
        return FormHost.signIn("user-j14");
    }

    // J14: a new token is stored and sent with the push settings; the server holds them and the settings are stored.
    @Test
    public void newTokenIsStoredAndRegistered() {
        registeredUser();
        // push_jc01 and push_jc00 are not set here, so their false and true in the sent data come
        // from the app's defaults.
        SpAppPref.getPref(app).edit().putBoolean("push_jc05", true).putString("PUSH_CITY_CODE", "4520200").commit();

        service().onNewToken("token-1");

        SharedPreferences p = SpAppPref.getPref(app);
        assertEquals("token-1", p.getString("PUSH_TOKEN", ""));
        @SuppressWarnings("unchecked")
        Map<String, Object> sent = (Map<String, Object>) StubServer.pushRegistration("user-j14").get("data");
        assertEquals("token-1", sent.get("token"));
        assertEquals("1", sent.get("status"));
        assertEquals("4520200", sent.get("citycode"));
        assertEquals("00:00", sent.get("rcvstart"));
        assertEquals("24:00", sent.get("rcvend"));
        assertEquals(true, sent.get("push_jc05"));
        assertEquals(false, sent.get("push_jc01"));
        assertEquals(true, sent.get("push_jc00"));
        assertEquals("1", p.getString("PUSH_STATUS", null));
        assertEquals("00:00", p.getString("PUSH_START_TIME", null));
        assertEquals("24:00", p.getString("PUSH_END_TIME", null));
        assertEquals("4520200", p.getString("PUSH_CITY_CODE", null));
    }

    // J14 rules: an unchanged token, or no user yet, sends nothing (the token is kept); a failed send stores no settings.
    @Test
    public void newTokenSendsOnlyWhenChangedForAUser() {
        // Before sign-in the token is stored but not sent; the same token after sign-in is
        // unchanged, so it is not sent either.
        service().onNewToken("token-1");
        assertEquals("token-1", SpAppPref.getPref(app).getString("PUSH_TOKEN", ""));
        registeredUser();
        service().onNewToken("token-1");
        assertEquals(0, tokenSends());

        // The failing server makes the send for token-2 fail. The token is still stored and the
        // request counted, but PUSH_STATUS stays unset.
        StubServer.fail("/api/public_html/interface/user/reg_android_token.php", 500);
        service().onNewToken("token-2");
        assertEquals("token-2", SpAppPref.getPref(app).getString("PUSH_TOKEN", ""));
        assertEquals(1, tokenSends());
        assertNull(SpAppPref.getPref(app).getString("PUSH_STATUS", null));
    }

    // J14 rule: the token checker re-sends 30 days after the last send, not before, and not without a token;
    // a failed send leaves the last-send date, so the next check tries again.
    @Test
    public void tokenCheckerResendsAfter30Days() {
        registeredUser();
        // The checker sends the installed token, not the stored one, as the assertions after the
        // loop show.
        String installed = FirebaseMessaging.getInstance().getToken().getResult();
        // Each case is {stored token, days since the last send, sends?}: 29 days does not send, an
        // empty token at 40 days does not send, and 30 days sends. The sending case comes last
        // because a registration, once made, would make later no-send cases look like sends.
        Object[][] cases = {{"old-token", 29, false}, {"", 40, false}, {"old-token", 30, true}};
        for (Object[] c : cases) {
            String last = daysAgo((Integer) c[1]);
            SpAppPref.getPref(app).edit().putString("PUSH_TOKEN", (String) c[0])
                    .putString("PUSH_TOKEN_LAST_SEND_DATE", last).commit();
            FcmTokenChecker.checkToken(app);
            boolean sends = (Boolean) c[2];
            // A send is waited for up to 5000, while a case that should not send is watched only
            // for a short 300.
            assertEquals(c[1] + " days", sends, AppHost.until(() -> StubServer.pushRegistration("user-j14") != null, sends ? 5000 : 300));
        }
        assertEquals(installed, ((Map<?, ?>) StubServer.pushRegistration("user-j14").get("data")).get("token"));
        assertEquals(installed, SpAppPref.getPref(app).getString("PUSH_TOKEN", ""));
        // After a successful send the last-send date becomes today's date.
        assertTrue(AppHost.until(() -> DateUtils.getTodayDateString()
                .equals(SpAppPref.getPref(app).getString("PUSH_TOKEN_LAST_SEND_DATE", "")), 2000));

        StubServer.fail("/api/public_html/interface/user/reg_android_token.php", 500);
        SpAppPref.getPref(app).edit().putString("PUSH_TOKEN_LAST_SEND_DATE", daysAgo(31)).commit();
        FcmTokenChecker.checkToken(app);
        // With the server failing, a date 31 days back still triggers a second send.
        assertTrue(AppHost.until(() -> tokenSends() == 2, 5000));
        // For the whole wait the stored date stays 31 days back, so a failed send leaves the next
        // check free to try again.
        assertFalse(AppHost.until(() -> !daysAgo(31).equals(SpAppPref.getPref(app).getString("PUSH_TOKEN_LAST_SEND_DATE", "")), 500));
    }

    /**
     * Counts back from the current local date, so 30 gives the date thirty days before today in
     * the yyyy-MM-dd form stored in PUSH_TOKEN_LAST_SEND_DATE.
     */
    private static String daysAgo(int days) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.add(java.util.Calendar.DATE, -days);
        return DateUtils.dateToString(c.getTime(), "yyyy-MM-dd");
    }
}
