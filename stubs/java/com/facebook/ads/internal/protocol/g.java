/* Stand-in for Audience Network's internal ad size. */
package com.facebook.ads.internal.protocol;

public final class g {
}
