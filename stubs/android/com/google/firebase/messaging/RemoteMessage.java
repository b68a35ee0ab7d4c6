/*
 * Stand-in for com.google.firebase.messaging.RemoteMessage (firebase-messaging).
 * Why: the real FCM SDK cannot obtain a token or receive messages on this host (see
 * FirebaseMessaging), so it is not on the build; this class keeps the one part of a message the
 * app reads, its data payload. The public constructor lets the host (or a test) build one.
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;

    /** A message whose data payload is a copy of the given key/value pairs. */
    public RemoteMessage(Map<String, String> data) {
        this.data = Collections.unmodifiableMap(new HashMap<String, String>(data));
    }

    /** The data payload (key/value pairs sent by the server). */
    public Map<String, String> getData() {
        return data;
    }
}
