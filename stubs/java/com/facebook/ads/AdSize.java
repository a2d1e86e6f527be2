/* Stand-in for Audience Network's AdSize: the full-width banner 50 dp high, and the interstitial
 * size, which a banner view refuses. */
package com.facebook.ads;

import com.facebook.ads.internal.protocol.g;

public class AdSize {
    public static final AdSize INTERSTITIAL = new AdSize();

    public static final AdSize BANNER_HEIGHT_50 = new AdSize();

    private final g size;

    private AdSize() {
        size = new g();
    }

    public g toInternalAdSize() {
        return size;
    }
}
