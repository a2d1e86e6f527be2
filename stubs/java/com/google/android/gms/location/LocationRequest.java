/* Stand-in for the fused location API's LocationRequest: interval, fastest interval, priority and
 * smallest displacement, with the real defaults. */
package com.google.android.gms.location;

import android.location.LocationManager;

public final class LocationRequest {
    static final int PRIORITY_HIGH_ACCURACY = 100;
    static final int PRIORITY_NO_POWER = 105;

    long interval = 3600000L;
    long fastestInterval = 600000L;
    int priority = 102;
    float smallestDisplacement = 0f;

    /** setInterval (ms). */
    public LocationRequest a(long millis) {
        interval = millis;
        return this;
    }

    /** setFastestInterval (ms). */
    public LocationRequest b(long millis) {
        fastestInterval = millis;
        return this;
    }

    /** setPriority. */
    public LocationRequest a(int priority) {
        this.priority = priority;
        return this;
    }

    /** setSmallestDisplacement (m). */
    public LocationRequest a(float meters) {
        smallestDisplacement = meters;
        return this;
    }

    /** The framework providers that serve this priority. */
    String[] providers() {
        if (priority == PRIORITY_HIGH_ACCURACY) {
            return new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
        }
        if (priority == PRIORITY_NO_POWER) {
            return new String[] {LocationManager.PASSIVE_PROVIDER};
        }
        return new String[] {LocationManager.NETWORK_PROVIDER};
    }
}
