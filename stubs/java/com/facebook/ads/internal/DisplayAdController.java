/* Stand-in for Audience Network's DisplayAdController, the banner's ad controller. No ad server exists here: every load
 * ends, on a later main-looper turn, in a network error reported to the listener, so no ad is ever
 * shown. */
package com.facebook.ads.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class DisplayAdController {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable reportNoServer = new Runnable() {
        @Override
        public void run() {
            reportNoServer();
        }
    };
    private com.facebook.ads.internal.adapters.f listener;

    public DisplayAdController(Context context, String placementId, com.facebook.ads.internal.protocol.h template,
            com.facebook.ads.internal.protocol.AdPlacementType placementType, com.facebook.ads.internal.protocol.g size,
            com.facebook.ads.internal.protocol.f requestType, int adCount, boolean autoRefresh) {
    }

    /** Sets the listener that hears the outcome of loads. */
    public void a(com.facebook.ads.internal.adapters.f listener) {
        this.listener = listener;
    }

    /** The adapter of the loaded ad: none, as no ad ever loads. */
    public com.facebook.ads.internal.adapters.AdAdapter a() {
        return null;
    }

    /** Loads an ad. */
    public void a(String bid) {
        handler.removeCallbacks(reportNoServer);
        handler.post(reportNoServer);
    }

    /** Loads an ad again. */
    public void b(String bid) {
        a(bid);
    }

    /** An impression of the shown ad; there is never one to count. */
    public void b() {
    }

    /** Releases the controller: pending reports are dropped. */
    public void a(boolean destroy) {
        handler.removeCallbacks(reportNoServer);
        listener = null;
    }

    /** The banner's window became visible; without a shown ad there is nothing to resume. */
    public void d() {
    }

    /** The banner's window is gone; without a shown ad there is nothing to pause. */
    public void c() {
    }

    private void reportNoServer() {
        if (listener != null) {
            listener.a(new com.facebook.ads.internal.protocol.c());
        }
    }
}
