/* Stand-in for Audience Network's AdView: the project's banner view f under its public name. */
package com.facebook.ads;

import android.content.Context;

public class AdView extends f {
    public AdView(Context context, String placementId, AdSize adSize) {
        super(context, placementId, adSize);
    }

    /** Loads an ad (same as a()). */
    public void loadAd() {
        a();
    }

    /** Releases the ad (same as b()). */
    public void destroy() {
        b();
    }
}
