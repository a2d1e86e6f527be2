/* Stand-in for Audience Network's internal placement type. */
package com.facebook.ads.internal.r;

public enum b {
    BANNER
}
