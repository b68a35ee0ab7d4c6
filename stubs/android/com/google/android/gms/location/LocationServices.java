/*
 * Stand-in for the class of the same name in Google Play services location
 * (play-services-location). Why: the real fused provider needs Google Play services, which this
 * host lacks (requestLocationUpdates fails with ApiException 17 and its callback never runs).
 * This stand-in hands requests on to the platform's android.location.LocationManager (GPS and
 * network providers), which Robolectric's host provides and a test can feed with fixes.
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {
    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
