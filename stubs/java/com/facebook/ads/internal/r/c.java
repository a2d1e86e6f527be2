/* Stand-in for Audience Network's internal error. */
package com.facebook.ads.internal.r;

public final class c {
}
