/* Stand-in for Audience Network's internal ad size. */
package com.facebook.ads.internal.r;

public final class g {
}
