/* Stand-in for Audience Network's AdListener under its short name c, as f calls it. */
package com.facebook.ads;

public interface c {
    /** onAdLoaded. */
    void a(Ad ad);

    /** onError. */
    void a(Ad ad, b error);

    /** onAdClicked. */
    void b(Ad ad);

    /** onLoggingImpression. */
    void c(Ad ad);
}
