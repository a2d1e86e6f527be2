/* Stand-in for Audience Network's AdAdapter: a loaded ad and its placement type. */
package com.facebook.ads.internal.adapters;

public interface AdAdapter {
    /** The placement type of the loaded ad. */
    com.facebook.ads.internal.protocol.AdPlacementType a();
}
