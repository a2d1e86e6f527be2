/* Stand-in for Audience Network's internal request type. */
package com.facebook.ads.internal.protocol;

public enum f {
    ADS
}
