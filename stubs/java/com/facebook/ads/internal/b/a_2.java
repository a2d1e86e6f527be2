/* Stand-in for Audience Network's internal ad adapter: a loaded ad and its placement type. */
package com.facebook.ads.internal.b;

public interface a_2 {
    /** The placement type of the loaded ad. */
    com.facebook.ads.internal.r.b a();
}
