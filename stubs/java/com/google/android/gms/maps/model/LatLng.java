/* Stand-in for Google Maps' LatLng: a latitude (a) and longitude (b) in degrees. */
package com.google.android.gms.maps.model;

public final class LatLng {
    /** Latitude. */
    public final double a;
    /** Longitude. */
    public final double b;

    public LatLng(double latitude, double longitude) {
        this.a = latitude;
        this.b = longitude;
    }
}
