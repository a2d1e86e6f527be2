/* Stand-in for the fused location API's FusedLocationProviderApi: hands requests on to the
 * framework's LocationManager (interval as minimum time, displacement as minimum distance, the
 * providers that serve high accuracy). Fixes reach the listener on the requesting thread's looper
 * while its client is connected; a disconnected client's registration is dropped. */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import com.google.android.gms.common.api.f;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FusedLocationProviderApi {
    private final Map<d, LocationListener> registrations = new HashMap<>();

    FusedLocationProviderApi() {
    }

    /** requestLocationUpdates: replaces an earlier request of the same listener. */
    public void a(final f client, LocationRequest request, final d listener) {
        a(client, listener);
        final LocationManager manager = manager(client);
        LocationListener forward = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (client.d()) {
                    listener.a(location);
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

    /** removeLocationUpdates. */
    public void a(f client, d listener) {
        LocationListener forward = registrations.remove(listener);
        if (forward != null) {
            manager(client).removeUpdates(forward);
        }
    }

    private static LocationManager manager(f client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
