/* Stand-in for Audience Network's internal debug overlay: a drawable listing the placement id,
 * package, placement type and viewability over the ad, shown or hidden by a long press. */
package com.facebook.ads.internal.view.b;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class c extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String placementId;
    private String packageName;
    private com.facebook.ads.internal.r.b placementType;
    private a_2.Viewability viewability;
    private boolean shown;

    public c() {
        paint.setColor(Color.RED);
        paint.setTextSize(24f);
    }

    public void a(String placementId) {
        this.placementId = placementId;
        invalidateSelf();
    }

    public void b(String packageName) {
        this.packageName = packageName;
        invalidateSelf();
    }

    public void a(com.facebook.ads.internal.r.b placementType) {
        this.placementType = placementType;
        invalidateSelf();
    }

    public void a(a_2.Viewability viewability) {
        this.viewability = viewability;
        invalidateSelf();
    }

    /** Whether the overlay is shown. */
    public boolean a() {
        return shown;
    }

    public void a(boolean shown) {
        this.shown = shown;
        invalidateSelf();
    }

    /** Releases the overlay: hides it and drops the viewability check. */
    public void b() {
        shown = false;
        viewability = null;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        if (!shown) {
            return;
        }
        String[] lines = {
            "Placement: " + placementId,
            "Package: " + packageName,
            "Type: " + placementType,
            "Viewable: " + (viewability != null && viewability.isViewable())
        };
        float y = getBounds().top + paint.getTextSize();
        for (String line : lines) {
            canvas.drawText(line, getBounds().left, y, paint);
            y += paint.getTextSize();
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
