/*
 * Stand-in for com.google.firebase.iid.InstanceIdResult (firebase-iid).
 * Why: the real FirebaseInstanceId.getInstanceId() fails on this host (IOException
 * MISSING_INSTANCEID_SERVICE); see FirebaseInstanceId.
 */
package com.google.firebase.iid;

/** Result of FirebaseInstanceId.getInstanceId(); the app reads the push token from it. */
public interface InstanceIdResult {
    String getToken();
}
