/*
 * Stand-in for the class of the same name in Google Play services location
 * (play-services-location). Why: the real fused provider needs Google Play services, which this
 * host lacks (requestLocationUpdates fails with ApiException 17 and its callback never runs).
 * This stand-in hands requests on to the platform's android.location.LocationManager (GPS and
 * network providers), which Robolectric's host provides and a test can feed with fixes.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {
    private final Context context;
    /** Platform listener registered for each callback. */
    private final Map<LocationCallback, LocationListener> listeners =
            new HashMap<LocationCallback, LocationListener>();

    FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Starts delivering fixes to the callback on the given looper (null: the calling thread's
     * looper, which must exist). A callback already registered here has its earlier request
     * replaced, as in the real SDK. Needs the location permission, as the platform does.
     */
    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback,
                                             Looper looper) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        LocationListener previous = listeners.remove(callback);
        if (previous != null) {
            manager.removeUpdates(previous);
        }
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }
        };
        String[] providers = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}
                : new String[]{LocationManager.NETWORK_PROVIDER};
        List<String> available = manager.getAllProviders();
        for (String provider : providers) {
            if (available.contains(provider)) {
                manager.requestLocationUpdates(provider, request.intervalMillis, 0f, listener, looper);
            }
        }
        listeners.put(callback, listener);
        return Tasks.forResult(null);
    }

    /** Stops the fixes to the callback, as the real SDK does; a callback with no request here is ignored. */
    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }
}
