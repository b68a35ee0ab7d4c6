package jp.co.lorretix.umkapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import stubserver.StubServer;

/** Test host for the launch and home-screen jobs: plays the system's part around SplashActivity and MainActivity. */
final class HomeHost {

    private HomeHost() {
    }

    /** A user registered with the server who has done the first setting (edits not yet committed). */
    static SharedPreferences.Editor registeredUser() {
        String id = UUID.randomUUID().toString();
        String key = StubServer.registerUser(id);
        return SpAppPref.getPref(AppHost.app()).edit().putString("USER_ID", id).putString("USER_KEY", key)
                .putInt("APP_VERSION", 24).putString("OS_VERSION", Build.VERSION.RELEASE)
                .putString("PUSH_TOKEN", "token-" + id).putString("HAS_FIRST_SETTING", "1").putInt("OPENED_APP_VERSION", 24)
                .putString("PUSH_TOKEN_LAST_SEND_DATE", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));
    }

    static String userId() {
        return SpAppPref.getPref(AppHost.app()).getString("USER_ID", "");
    }

    static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(AppHost.app(), SplashActivity.class.getName());
    }

    /** Opens the home screen with the intent SplashActivity sends, and gives its window the focus as the system does. */
    static ActivityController<MainActivity> home(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                intent.setClassName(AppHost.app(), MainActivity.class.getName())).setup();
        controller.windowFocusChanged(true);
        return controller;
    }

    /** The next activity started, which must be the expected screen. */
    static Intent started(Class<?> expected) {
        Intent next = AppHost.nextStarted(15000);
        assertNotNull("nothing started, expected " + expected.getSimpleName(), next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Lets time pass and draws frames, as the display does, so a pager scroll settles. */
    static void frame(Activity activity) {
        View root = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            root.draw(canvas);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static void clickTab(MainActivity main, int position) {
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(position).view.performClick();
        frame(main);
    }

    /** The view of the home page at the pager position. */
    static View page(MainActivity main, int position) {
        Fragment f = main.getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + R.id.mainPager + ":" + position);
        return f.getView();
    }

    /** Destroys and makes again the view of the page at the pager position, as the pager does for far pages. */
    static void recreateView(MainActivity main, int position) {
        Fragment f = main.getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + R.id.mainPager + ":" + position);
        main.getSupportFragmentManager().beginTransaction().detach(f).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(f).commitNow();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
