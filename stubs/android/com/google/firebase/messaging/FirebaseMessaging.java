/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessaging (firebase-messaging).
 * Why: the real getToken() fails on this host within about a second (IOException
 * MISSING_INSTANCEID_SERVICE: no Google Play services, no FCM backend). This stand-in hands out
 * one token per installation, made here at random and kept in the app's private storage (a
 * SharedPreferences file of its own), so it is stable until the app's data is cleared. The same
 * token is what FirebaseInstanceId gives. Nothing is registered anywhere, so no push arrives by
 * itself.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    /** Private preferences file of the stand-in, separate from the app's own. */
    private static final String PREF_NAME = "com.google.firebase.messaging.standin";
    private static final String KEY_TOKEN = "token";

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /** The installation's token; made and stored on first use. The task is already complete. */
    public Task<String> getToken() {
        return Tasks.forResult(installationToken(applicationContext()));
    }

    private static synchronized String installationToken(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String token = pref.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "")
                    + ":" + UUID.randomUUID().toString().replace("-", "");
            pref.edit().putString(KEY_TOKEN, token).commit();
        }
        return token;
    }

    /**
     * The real SDK gets the application context from its content provider at start-up. The app
     * calls getInstance() with no arguments, so the stand-in asks the running process for its
     * Application instead (read each time, as it differs between host tests).
     */
    private static Context applicationContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No application context", e);
        }
    }
}
