/* Stand-in for Google Play services' GoogleApiAvailability (short name b). The services here are
 * the stand-ins on top of the framework, so they are available when the framework's location
 * service is. */
package com.google.android.gms.common;

import android.content.Context;

public class b {
    private static final b INSTANCE = new b();

    /** getInstance. */
    public static b a() {
        return INSTANCE;
    }

    /** isGooglePlayServicesAvailable. */
    public int a(Context context) {
        return context.getSystemService(Context.LOCATION_SERVICE) != null
                ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
    }
}
