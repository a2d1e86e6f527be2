/* Stand-in for Audience Network's AdSize under its short name e: b is the interstitial size, which
 * a banner view refuses. */
package com.facebook.ads;

import com.facebook.ads.internal.r.g;

public class e {
    /** INTERSTITIAL. */
    public static final e b = new e();

    private final g size;

    e() {
        size = new g();
    }

    /** toInternalAdSize. */
    public g a() {
        return size;
    }
}
