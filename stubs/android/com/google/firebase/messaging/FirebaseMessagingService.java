/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessagingService (firebase-messaging).
 * Why: the real FCM SDK cannot obtain a token or receive messages on this host (see
 * FirebaseMessaging), so it is not on the build. Nothing here produces or delivers messages or
 * tokens by itself: a push arrives only when the host (a test playing the push service) calls
 * onMessageReceived or onNewToken on the service.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    /** Called for each message received. */
    public abstract void onMessageReceived(RemoteMessage remoteMessage);

    /** Called when the token changes. The base class keeps nothing. */
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
