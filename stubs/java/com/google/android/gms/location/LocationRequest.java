/* Stand-in for the fused location API's LocationRequest: interval and smallest displacement; the
 * priority the app asks for (high accuracy) is served by the GPS and network providers. */
package com.google.android.gms.location;

import android.location.LocationManager;

public final class LocationRequest {
    long interval;
    float smallestDisplacement;

    /** setInterval (ms). */
    public LocationRequest a(long millis) {
        interval = millis;
        return this;
    }

    /** setFastestInterval (ms). */
    public LocationRequest b(long millis) {
        return this;
    }

    /** setPriority. */
    public LocationRequest a(int priority) {
        return this;
    }

    /** setSmallestDisplacement (m). */
    public LocationRequest a(float meters) {
        smallestDisplacement = meters;
        return this;
    }

    /** The framework providers that serve high accuracy. */
    String[] providers() {
        return new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    }
}
