/* Stand-in for the fused location API's LocationListener (short name d). */
package com.google.android.gms.location;

import android.location.Location;

public interface d {
    /** onLocationChanged. */
    void a(Location location);
}
