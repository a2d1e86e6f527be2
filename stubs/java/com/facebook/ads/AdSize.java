/* Stand-in for Audience Network's AdSize: c is the full-width banner 50 dp high. */
package com.facebook.ads;

public class AdSize extends e {
    /** BANNER_HEIGHT_50. */
    public static final AdSize c = new AdSize();

    private AdSize() {
    }
}
