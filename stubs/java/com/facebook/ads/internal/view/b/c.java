/* Stand-in for Audience Network's internal debug overlay: a drawable listing the placement id,
 * package, placement type and viewability over the ad, shown or hidden by a long press. No ad is
 * ever shown, so it is never made and draws nothing. */
package com.facebook.ads.internal.view.b;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class c extends Drawable {
    private boolean shown;

    public void a(String placementId) {
    }

    public void b(String packageName) {
    }

    public void a(com.facebook.ads.internal.protocol.AdPlacementType placementType) {
    }

    public void a(a.Viewability viewability) {
    }

    /** Whether the overlay is shown. */
    public boolean a() {
        return shown;
    }

    public void a(boolean shown) {
        this.shown = shown;
    }

    /** Releases the overlay: hides it. */
    public void b() {
        shown = false;
    }

    @Override
    public void draw(Canvas canvas) {
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
