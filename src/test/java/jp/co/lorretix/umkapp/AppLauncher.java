package jp.co.lorretix.umkapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import mylib.AppVersion;


/**
 * The start command (mvn -Pstart test): launches the app as Android's launcher does, plays the system's part of
 * starting each Activity the app starts until the app waits for the user, prints each screen and saves the last one.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        AppHost.startServer();
        if (!Boolean.getBoolean("start.fresh")) {
            // A phone on which the first-setting screen was completed on this version; -Dstart.fresh=true: a fresh install.
            SpAppPref.getPref(AppHost.app()).edit().putString("HAS_FIRST_SETTING", "1")
                    .putInt("OPENED_APP_VERSION", AppVersion.getVersionCode(AppHost.app())).commit();
        }
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(AppHost.app(), SplashActivity.class.getName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Activity screen = null;
        while (intent != null) {
            if (intent.getComponent() != null
                    && intent.getComponent().getPackageName().equals(AppHost.app().getPackageName())) {
                screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class), intent).setup().windowFocusChanged(true).get();
                intent = AppHost.nextStarted(3000);
                System.out.println("== Screen: " + screen.getClass().getName());
                System.out.println("   " + AppHost.visibleTexts(screen));
            } else {
                System.out.println("== Intent for another app: " + intent);
                intent = null;
            }
            if (intent == null) {
                intent = AppHost.nextStarted(8000);
            }
        }
        if (screen != null) {
            View root = screen.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                    Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File out = new File(System.getProperty("user.dir"), "target/last-screen.png");
            out.getParentFile().mkdirs();
            try (FileOutputStream stream = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("== Last screen saved as " + out);
        }
    }
}
