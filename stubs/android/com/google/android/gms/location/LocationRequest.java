/*
 * Stand-in for the class of the same name in Google Play services location
 * (play-services-location). Why: the real fused provider needs Google Play services, which this
 * host lacks (requestLocationUpdates fails with ApiException 17 and its callback never runs).
 * This stand-in hands requests on to the platform's android.location.LocationManager (GPS and
 * network providers), which Robolectric's host provides and a test can feed with fixes.
 */
package com.google.android.gms.location;

/**
 * What a caller asks for: here, the accuracy (priority). The update interval stays at the default
 * of LocationRequest.create() in the real SDK, one hour (the first fix comes as soon as one is
 * available).
 */
public class LocationRequest {
    /** Most accurate fix: GPS as well as the network provider. */
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    /** Default of create(): PRIORITY_BALANCED_POWER_ACCURACY (102), the network provider only. */
    int priority = 102;

    /** Default interval of create(), in milliseconds. */
    final long intervalMillis = 60 * 60 * 1000L;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }
}
