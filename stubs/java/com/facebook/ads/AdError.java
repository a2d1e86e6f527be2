/* Stand-in for Audience Network's AdError: why an ad did not load. */
package com.facebook.ads;

public class AdError {
    private AdError() {
    }

    /** The public error for an internal one. */
    public static AdError getAdErrorFromWrapper(com.facebook.ads.internal.protocol.c error) {
        return new AdError();
    }
}
