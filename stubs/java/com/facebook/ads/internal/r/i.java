/* Stand-in for Audience Network's internal size helper: the template for a size, and sizing a
 * presented ad view to it. */
package com.facebook.ads.internal.r;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public final class i {
    private i() {
    }

    /** The banner template for the size. */
    public static h a(g size) {
        switch (size.heightDp) {
            case 90:
                return h.BANNER_90;
            case 250:
                return h.RECTANGLE_250;
            default:
                return h.BANNER_50;
        }
    }

    /** Gives the view the size in pixels for the display (full width when the size says so). */
    public static void a(DisplayMetrics metrics, View view, g size) {
        int width = size.widthDp < 0
                ? ViewGroup.LayoutParams.MATCH_PARENT : Math.round(size.widthDp * metrics.density);
        int height = Math.round(size.heightDp * metrics.density);
        view.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
    }
}
