/* Stand-in for the fused location API's FusedLocationProviderApi: hands requests on to the
 * framework's LocationManager (interval as minimum time, displacement as minimum distance, the
 * providers that serve high accuracy). Fixes reach the listener on the requesting thread's looper
 * while its client is connected; a disconnected client's registration is dropped. */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> registrations = new HashMap<>();

    FusedLocationProviderApi() {
    }

    /** Replaces an earlier request of the same listener. */
    public void requestLocationUpdates(final GoogleApiClient client, LocationRequest request,
            final LocationListener listener) {
        removeLocationUpdates(client, listener);
        final LocationManager manager = manager(client);
        android.location.LocationListener forward = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (client.isConnected()) {
                    listener.onLocationChanged(location);
                } else {
                    manager.removeUpdates(this);
                    registrations.remove(listener, this);
                }
            }
        };
        registrations.put(listener, forward);
        List<String> available = manager.getAllProviders();
        for (String provider : request.providers()) {
            if (available.contains(provider)) {
                manager.requestLocationUpdates(provider, request.interval,
                        request.smallestDisplacement, forward);
            }
        }
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener forward = registrations.remove(listener);
        if (forward != null) {
            manager(client).removeUpdates(forward);
        }
    }

    private static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
