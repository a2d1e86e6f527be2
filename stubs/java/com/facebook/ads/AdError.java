/* Stand-in for Audience Network's AdError: why an ad did not load. */
package com.facebook.ads;

public class AdError {
    AdError() {
    }
}
