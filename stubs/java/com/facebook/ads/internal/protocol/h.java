/* Stand-in for Audience Network's internal banner template, chosen by banner height. */
package com.facebook.ads.internal.protocol;

public enum h {
    BANNER_50
}
