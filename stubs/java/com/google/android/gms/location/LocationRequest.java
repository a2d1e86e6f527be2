/* Stand-in for the fused location API's LocationRequest: interval and smallest displacement; the
 * priority the app asks for (high accuracy) is served by the GPS and network providers. */
package com.google.android.gms.location;

import android.location.LocationManager;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long interval;
    float smallestDisplacement;

    /** In ms. */
    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    /** In ms. */
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }

    /** In m. */
    public LocationRequest setSmallestDisplacement(float meters) {
        smallestDisplacement = meters;
        return this;
    }

    /** The framework providers that serve high accuracy. */
    String[] providers() {
        return new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    }
}
