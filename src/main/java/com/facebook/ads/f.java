package com.facebook.ads;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;

public class f extends RelativeLayout implements a_2 {
  private static final com.facebook.ads.internal.r.f a = com.facebook.ads.internal.r.f.ADS;
  private final DisplayMetrics b_3;
  private final String d;
  private final com.facebook.ads.internal.r.g c;
  private com.facebook.ads.internal.a_2 e_3;
  private c f_3;
  private com.facebook.ads.internal.view.b.c h;
  private View g;
  private volatile boolean i_3;

  /**
   * The listener is read only when callbacks fire, so setAdListener may be called after
   * construction.
   */
  public f(final Context context, final String placementId, e adSize) {
    super(context);
    // A null size or e.b fails here, before anything is created.
    if (adSize == null || adSize == e.b) {
      throw new IllegalArgumentException("adSize");
    }
    b_3 = getContext().getResources().getDisplayMetrics();
    c = adSize.a();
    d = placementId;
    com.facebook.ads.internal.r.h size = com.facebook.ads.internal.r.i.a(c);

    e_3 =
            new com.facebook.ads.internal.a_2(
                    context,
                    placementId,
                    size,
                    com.facebook.ads.internal.r.b.BANNER,
                    adSize.a(),
                    f.a,
                    1,
                    false);
    e_3.a(
            new com.facebook.ads.internal.b.f() {
              @Override
              public void a(View view) {
                if (view == null) {
                  throw new IllegalStateException("Cannot present null view");
                }
                // Each presented view replaces all children. g is kept for rescaling, overlays and
                // release.
                f.this.g = view;
                f.this.removeAllViews();
                f.this.addView(f.this.g);
                if (f.this.g instanceof com.facebook.ads.internal.view.b.a_2) {
                  // Scaling is applied only to com.facebook.ads.internal.view.b.a_2 views.
                  // onConfigurationChanged repeats it for any stored view.
                  com.facebook.ads.internal.r.i.a(
                          f.this.b_3,
                          f.this.g,
                          f.this.c);
                }
                if (f.this.f_3 != null) {
                  f.this.f_3.a(f.this);
                }
                // The overlay h is created only when this check passes. b() repeats the same check
                // before removing it.
                if (com.facebook.ads.internal.m.a_2.b(f.this.getContext())) {
                  f.this.h = new com.facebook.ads.internal.view.b.c();
                  f.this.h.a(placementId);
                  f.this.h.b(f.this.getContext().getPackageName());
                  if (f.this.e_3.a() != null) {
                    f.this.h.a(f.this.e_3.a().a());
                  }
                  if (f.this.g instanceof com.facebook.ads.internal.view.b.a_2) {
                    f.this.h.a(
                            ((com.facebook.ads.internal.view.b.a_2) f.this.g)
                                    .getViewabilityChecker());
                  }
                  f.this.g.setOnLongClickListener(
                          new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View view) {
                              // Bounds are taken on each long press, so the overlay follows the
                              // view's current size.
                              f.this.h.setBounds(
                                      0, 0, f.this.g.getWidth(), f.this.g.getHeight());
                              f.this.h.a(!f.this.h.a());
                              return true;
                            }
                          });
                  f.this.g.getOverlay().add(f.this.h);
                }
              }

              @Override
              public void a(com.facebook.ads.internal.b.a_2 impression) {
                // After b() has set e_3 to null, impressions are ignored.
                if (f.this.e_3 != null) {
                  f.this.e_3.b();
                }
              }

              @Override
              public void a(com.facebook.ads.internal.r.c adError) {
                if (f.this.f_3 != null) {
                  f.this.f_3.a(f.this, b.a(adError));
                }
              }

              @Override
              public void a() {
                if (f.this.f_3 != null) {
                  f.this.f_3.b(f.this);
                }
              }

              @Override
              public void b() {
                if (f.this.f_3 != null) {
                  f.this.f_3.c(f.this);
                }
              }
            });
  }

  private void a(String bid) {
    // The first call loads the ad, later calls pass the value on to b().
    if (!i_3) {
      e_3.a(bid);
      i_3 = true;
    } else {
      if (e_3 != null) {
        e_3.b(bid);
      }
    }
  }

  /**
   * Loads an ad into this view.
   */
  public void a() {
    a(null);
  }

  /**
   * Releases the ad and removes its views.
   */
  public void b() {
    // e_3 is cleared first so that later callbacks and visibility changes skip it. g is cleared
    // last because removing the overlay needs it.
    if (e_3 != null) {
      e_3.a(true);
      e_3 = null;
    }
    if (h != null && com.facebook.ads.internal.m.a_2.b(getContext())) {
      h.b();
      g.getOverlay().remove(h);
      h = null;
    }
    removeAllViews();
    g = null;
  }

  public String getPlacementId() {
    return this.d;
  }

  @Override
  protected void onConfigurationChanged(Configuration newConfig) {
    // Rescale the contained ad view for the new configuration.
    super.onConfigurationChanged(newConfig);
    if (g != null) {
      com.facebook.ads.internal.r.i.a(b_3, g, c);
    }
  }

  //*** Visibility optimizations ***//

  @Override
  protected void onWindowVisibilityChanged(int visibility) {
    super.onWindowVisibilityChanged(visibility);
    if (e_3 != null) {
      // Only VISIBLE and GONE are forwarded. INVISIBLE triggers neither call.
      if (visibility == View.VISIBLE) {
        e_3.d();
      } else if (visibility == View.GONE) {
        e_3.c();
      }
    }
  }

  public void setAdListener(c listener) {
    this.f_3 = listener;
  }
}
