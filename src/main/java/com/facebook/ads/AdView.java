/*
 * Shows a banner ad inside a RelativeLayout. The constructor checks the size and builds a
 * DisplayAdController for a banner placement. It then registers an anonymous callback that the
 * controller drives. When the controller presents a view, the callback makes it the only child,
 * rescales it when it is a com.facebook.ads.internal.view.b.a, passes load, error, click and
 * impression events to the optional AdListener, and may attach a debug overlay. destroy() sets
 * adController to null, and the methods that check for null stop forwarding window visibility and
 * impressions to it.
 */
package com.facebook.ads;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout implements Ad {
  /**
   * Shared by every instance and given to each DisplayAdController as its request type.
   */
  private static final com.facebook.ads.internal.protocol.f REQUEST_TYPE =
          com.facebook.ads.internal.protocol.f.ADS;
  private final DisplayMetrics displayMetrics;
  private final String placementId;
  /**
   * Kept as a field because both the presenting callback and onConfigurationChanged rescale the ad
   * view with it.
   */
  private final com.facebook.ads.internal.protocol.g internalAdSize;
  private com.facebook.ads.internal.DisplayAdController adController;
  private AdListener adListener;
  private com.facebook.ads.internal.view.b.c debugOverlay;
  private View adContentView;
  /**
   * Volatile, so a write on one thread is seen on others. It becomes true after the first load
   * call and is not reset anywhere in this class, destroy() included.
   */
  private volatile boolean loadRequested;

  public AdView(final Context context, final String placementId, AdSize adSize) {
    super(context);
    // A null size or AdSize.INTERSTITIAL fails here, before anything is created.
    if (adSize == null || adSize == AdSize.INTERSTITIAL) {
      throw new IllegalArgumentException("adSize");
    }
    // Read once here and reused for every later rescale.
    displayMetrics = getContext().getResources().getDisplayMetrics();
    internalAdSize = adSize.toInternalAdSize();
    this.placementId = placementId;
    // The controller gets both this derived size and internalAdSize itself.
    com.facebook.ads.internal.protocol.h size =
            com.facebook.ads.internal.protocol.i.a(internalAdSize);

    adController =
            new com.facebook.ads.internal.DisplayAdController(
                    context,
                    placementId,
                    size,
                    com.facebook.ads.internal.protocol.AdPlacementType.BANNER,
                    internalAdSize,
                    REQUEST_TYPE,
                    1,
                    false);
    // The callback is registered before any load, so it may fire at any time after construction.
    // It reads fields through AdView.this, so it sees the listener and controller current when it
    // fires.
    adController.a(
            new com.facebook.ads.internal.adapters.f() {
              @Override
              public void a(View view) {
                // Rejecting null here keeps adContentView non-null after a presentation, which the
                // overlay code below and onConfigurationChanged rely on.
                if (view == null) {
                  throw new IllegalStateException("Cannot present null view");
                }
                // Each presented view replaces all children. adContentView is kept for rescaling,
                // overlays and release.
                AdView.this.adContentView = view;
                AdView.this.removeAllViews();
                AdView.this.addView(AdView.this.adContentView);
                if (AdView.this.adContentView instanceof com.facebook.ads.internal.view.b.a) {
                  // Scaling is applied only to com.facebook.ads.internal.view.b.a views.
                  // onConfigurationChanged repeats it for any stored view.
                  com.facebook.ads.internal.protocol.i.a(
                          AdView.this.displayMetrics,
                          AdView.this.adContentView,
                          AdView.this.internalAdSize);
                }
                // The listener is read when the event fires, so setAdListener works before or
                // after loading; with no listener the event is dropped.
                if (AdView.this.adListener != null) {
                  AdView.this.adListener.onAdLoaded(AdView.this);
                }
                // The debug overlay is created only when this check passes. destroy() repeats the
                // same check before removing it.
                if (com.facebook.ads.internal.m.a.b(AdView.this.getContext())) {
                  AdView.this.debugOverlay = new com.facebook.ads.internal.view.b.c();
                  AdView.this.debugOverlay.a(placementId);
                  AdView.this.debugOverlay.b(AdView.this.getContext().getPackageName());
                  if (AdView.this.adController.a() != null) {
                    AdView.this.debugOverlay.a(AdView.this.adController.a().a());
                  }
                  if (AdView.this.adContentView instanceof com.facebook.ads.internal.view.b.a) {
                    AdView.this.debugOverlay.a(
                            ((com.facebook.ads.internal.view.b.a) AdView.this.adContentView)
                                    .getViewabilityChecker());
                  }
                  // Each long press resets the overlay bounds to the view's current size and then
                  // flips the overlay's state to the negation of debugOverlay.a().
                  AdView.this.adContentView.setOnLongClickListener(
                          new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View view) {
                              AdView.this.debugOverlay.setBounds(0, 0,
                                      AdView.this.adContentView.getWidth(),
                                      AdView.this.adContentView.getHeight());
                              AdView.this.debugOverlay.a(!AdView.this.debugOverlay.a());
                              return true;
                            }
                          });
                  // The overlay goes on the view's ViewOverlay, so it draws above the ad without
                  // becoming a child that removeAllViews would drop.
                  AdView.this.adContentView.getOverlay().add(AdView.this.debugOverlay);
                }
              }

              @Override
              public void a(com.facebook.ads.internal.adapters.AdAdapter impression) {
                // After destroy() has set adController to null, impressions are ignored.
                if (AdView.this.adController != null) {
                  AdView.this.adController.b();
                }
              }

              // The internal error is converted with AdError.getAdErrorFromWrapper before it
              // reaches the listener.
              @Override
              public void a(com.facebook.ads.internal.protocol.c adError) {
                if (AdView.this.adListener != null) {
                  AdView.this.adListener.onError(
                          AdView.this, AdError.getAdErrorFromWrapper(adError));
                }
              }

              @Override
              public void a() {
                if (AdView.this.adListener != null) {
                  AdView.this.adListener.onAdClicked(AdView.this);
                }
              }

              @Override
              public void b() {
                if (AdView.this.adListener != null) {
                  AdView.this.adListener.onLoggingImpression(AdView.this);
                }
              }
            });
  }

  /**
   * Only loadAd() calls this in this class, always with a null bid.
   */
  private void loadAd(String bid) {
    // The first call loads the ad, later calls pass the value on to adController.b().
    if (!loadRequested) {
      adController.a(bid);
      loadRequested = true;
    } else {
      if (adController != null) {
        adController.b(bid);
      }
    }
  }

  /**
   * Loads an ad into this view.
   */
  public void loadAd() {
    loadAd(null);
  }

  /**
   * Releases the ad and removes its views.
   */
  public void destroy() {
    // adController is cleared first so that later callbacks and visibility changes skip it.
    // adContentView is cleared last because removing the overlay needs it.
    if (adController != null) {
      adController.a(true);
      adController = null;
    }
    if (debugOverlay != null && com.facebook.ads.internal.m.a.b(getContext())) {
      debugOverlay.b();
      adContentView.getOverlay().remove(debugOverlay);
      debugOverlay = null;
    }
    // Runs after the overlay removal, which still needs adContentView.
    removeAllViews();
    adContentView = null;
  }

  public String getPlacementId() {
    return this.placementId;
  }

  @Override
  protected void onConfigurationChanged(Configuration newConfig) {
    // Rescale the contained ad view for the new configuration.
    super.onConfigurationChanged(newConfig);
    if (adContentView != null) {
      com.facebook.ads.internal.protocol.i.a(displayMetrics, adContentView, internalAdSize);
    }
  }

  //*** Visibility optimizations ***//

  @Override
  protected void onWindowVisibilityChanged(int visibility) {
    super.onWindowVisibilityChanged(visibility);
    if (adController != null) {
      // Only VISIBLE and GONE reach the controller, so an INVISIBLE window changes nothing here.
      if (visibility == View.VISIBLE) {
        adController.d();
      } else if (visibility == View.GONE) {
        adController.c();
      }
    }
  }

  /**
   * A null argument removes the listener, and later events are then dropped.
   */
  public void setAdListener(AdListener listener) {
    this.adListener = listener;
  }
}
