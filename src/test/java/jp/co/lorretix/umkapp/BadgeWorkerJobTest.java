/*
 * Checks the unread-notice worker that the application registers under a unique name. Each test
 * asks WorkManager's test driver to run one period, as the scheduler would, then reads the posted
 * notifications and the requests the stub server received. setUp resets the stub server, takes the
 * single enqueued work, clears notifications and stores a user id; each test then sets the
 * last-tap time and the server's notices.
 */
package jp.co.lorretix.umkapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubserver.StubServer;

/** J15 unread-notice worker: enqueued by the application, run by WorkManager's test driver as the scheduler would. */
@RunWith(RobolectricTestRunner.class)
public class BadgeWorkerJobTest {

    private NotificationManager nm;
    private WorkInfo work;

    @Before
    public void setUp() throws Exception {
        AppHost.startServer();
        nm = AppHost.app().getSystemService(NotificationManager.class);
        // The size check fails if no work, or more than one, exists under the unique name.
        List<WorkInfo> infos = WorkManager.getInstance(AppHost.app()).getWorkInfosForUniqueWork("oshirase_badge_worker").get();
        assertEquals(1, infos.size());
        work = infos.get(0);
        nm.cancelAll();
        SpAppPref.getPref(AppHost.app()).edit().putString("USER_ID", "user-j15").commit();
    }

    private void runPeriod() throws Exception {
        // Marking the period delay as met makes the test driver run the worker now instead of
        // after its interval.
        WorkManagerTestInitHelper.getTestDriver(AppHost.app()).setPeriodDelayMet(work.getId());
    }

    /** The last badge query the server received. */
    private static String asked() {
        // Keeps the last recorded request that contains the badge endpoint; empty if none was
        // made.
        String last = "";
        for (String r : StubServer.requests()) {
            last = r.contains("/check_icon_badge.php") ? r : last;
        }
        return last;
    }

    // J15: the application enqueued the hourly worker once; an unread notice on the server gives notification 101.
    @Test
    public void unreadNoticeOnServerPostsBadgeNotification() throws Exception {
        assertTrue(work.getTags().contains("osiraseTag"));
        assertEquals(WorkInfo.State.ENQUEUED, work.getState());
        // A last tap one minute ago makes the newly added notice count as unread.
        SpAppPref.getPref(AppHost.app()).edit().putLong("TapOshiraseDate", System.currentTimeMillis() - 60000).commit();
        StubServer.addInformation("新しいお知らせ", "", "", null);

        runPeriod();

        Notification n = shadowOf(nm).getNotification(101);
        assertNotNull(n);
        assertEquals("未読のお知らせがあります", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("oshirase_badge_channel", n.getChannelId());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("in-app://information/", open.getStringExtra("target"));
        assertTrue(StubServer.requests().toString(), asked().endsWith("&user_id=user-j15"));
    }

    // J15 rules: nothing unread since the last tap, or a failing server: no notification.
    @Test
    public void noUnreadNoticeNoNotification() throws Exception {
        StubServer.addInformation("古いお知らせ", "", "", null);
        // A last tap one minute in the future puts every notice before it, so nothing is unread,
        // yet the query is still sent.
        SpAppPref.getPref(AppHost.app()).edit().putLong("TapOshiraseDate", System.currentTimeMillis() + 60000).commit();
        runPeriod();
        assertNull(shadowOf(nm).getNotification(101));
        assertTrue(asked().contains("/check_icon_badge.php?date=20"));


        // With no tap time stored and the endpoint answering 500, the worker must post nothing and
        // stay enqueued for its next period rather than end as failed.
        SpAppPref.getPref(AppHost.app()).edit().remove("TapOshiraseDate").commit();
        StubServer.fail("/api/interface/information/check_icon_badge.php", 500);
        runPeriod();
        assertNull(shadowOf(nm).getNotification(101));
        assertEquals(WorkInfo.State.ENQUEUED,
                WorkManager.getInstance(AppHost.app()).getWorkInfoById(work.getId()).get().getState());
    }
}
