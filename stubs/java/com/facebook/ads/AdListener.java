/* Stand-in for Audience Network's AdListener. Callers override either the short names (a, b, c) or
 * the real ones; each short name hands on to its real one. */
package com.facebook.ads;

public interface AdListener extends c {
    default void onError(Ad ad, AdError error) {
    }

    default void onAdLoaded(Ad ad) {
    }

    default void onAdClicked(Ad ad) {
    }

    default void onLoggingImpression(Ad ad) {
    }

    @Override
    default void a(Ad ad) {
        onAdLoaded(ad);
    }

    @Override
    default void a(Ad ad, b error) {
        onError(ad, error);
    }

    @Override
    default void b(Ad ad) {
        onAdClicked(ad);
    }

    @Override
    default void c(Ad ad) {
        onLoggingImpression(ad);
    }
}
