/*
 * Stand-in for com.google.firebase.iid.FirebaseInstanceId (firebase-iid).
 * Why: the real getInstanceId() fails on this host within about a second (IOException
 * MISSING_INSTANCEID_SERVICE: no Google Play services, no FCM backend). This stand-in gives the
 * installation's token from the FirebaseMessaging stand-in, so both APIs hand out the same token.
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** Completes (on the main thread) with the installation's token. */
    public Task<InstanceIdResult> getInstanceId() {
        return FirebaseMessaging.getInstance().getToken()
                .continueWith(new Continuation<String, InstanceIdResult>() {
                    @Override
                    public InstanceIdResult then(Task<String> task) {
                        final String token = task.getResult();
                        return new InstanceIdResult() {
                            @Override
                            public String getToken() {
                                return token;
                            }
                        };
                    }
                });
    }
}
