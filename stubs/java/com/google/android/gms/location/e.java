/* Stand-in for Google Play services' LocationServices (short name e): a = the API, b = the fused
 * location provider. */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class e {
    /** LocationServices.API. */
    public static final Api a = new Api();

    /** LocationServices.FusedLocationApi. */
    public static final FusedLocationProviderApi b = new FusedLocationProviderApi();

    private e() {
    }
}
