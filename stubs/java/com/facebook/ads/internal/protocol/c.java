/* Stand-in for Audience Network's internal error. */
package com.facebook.ads.internal.protocol;

public final class c {
}
