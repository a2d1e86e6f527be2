/* Stand-in for Audience Network's AdError under its short name b, as f builds it. */
package com.facebook.ads;

public class b extends AdError {
    private b() {
    }

    /** getAdErrorFromWrapper: the public error for an internal one. */
    public static b a(com.facebook.ads.internal.r.c error) {
        return new b();
    }
}
