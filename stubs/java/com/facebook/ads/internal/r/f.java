/* Stand-in for Audience Network's internal request type. */
package com.facebook.ads.internal.r;

public enum f {
    ADS
}
