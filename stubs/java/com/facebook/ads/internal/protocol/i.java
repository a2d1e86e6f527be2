/* Stand-in for Audience Network's internal size helper: the template for a size, and sizing a
 * presented ad view to it (no ad is ever presented, so there is nothing to size). */
package com.facebook.ads.internal.protocol;

import android.util.DisplayMetrics;
import android.view.View;

public final class i {
    private i() {
    }

    /** The banner template for the size. */
    public static h a(g size) {
        return h.BANNER_50;
    }

    /** Gives the view the size in pixels for the display; no view is ever presented. */
    public static void a(DisplayMetrics metrics, View view, g size) {
    }
}
