/*
 * Stand-in for the class of the same name in Google Play services location
 * (play-services-location). Why: the real fused provider needs Google Play services, which this
 * host lacks (requestLocationUpdates fails with ApiException 17 and its callback never runs).
 * This stand-in hands requests on to the platform's android.location.LocationManager (GPS and
 * network providers), which Robolectric's host provides and a test can feed with fixes.
 */
package com.google.android.gms.location;

import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The fixes delivered in one callback, oldest first. */
public final class LocationResult {
    private final List<Location> locations;

    private LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    public static LocationResult create(List<Location> locations) {
        return new LocationResult(Collections.unmodifiableList(new ArrayList<Location>(locations)));
    }

    /** The newest fix, or null when there is none. */
    public Location getLastLocation() {
        return locations.isEmpty() ? null : locations.get(locations.size() - 1);
    }
}
