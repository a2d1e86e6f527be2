/* Stand-in for Audience Network's AdPlacementType. */
package com.facebook.ads.internal.protocol;

public enum AdPlacementType {
    BANNER
}
