package jp.co.lorretix.umkapp;

import android.util.Log;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

/**
 * The app's own application class, with WorkManager set up first, as the androidx.startup provider of a merged
 * manifest does on a device before Application.onCreate (Robolectric starts no content provider by itself).
 */
public class TestCustomApplication extends CustomApplication {

    @Override
    public void onCreate() {
        WorkManagerTestInitHelper.initializeTestWorkManager(this, new Configuration.Builder()
                .setMinimumLoggingLevel(Log.DEBUG).setExecutor(new SynchronousExecutor()).build());
        super.onCreate();
    }
}
