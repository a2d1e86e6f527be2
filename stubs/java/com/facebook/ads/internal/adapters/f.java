/* Stand-in for Audience Network's internal adapter listener, through which the controller reports
 * to the banner view. */
package com.facebook.ads.internal.adapters;

import android.view.View;

public interface f {
    /** An ad view is ready to be shown. */
    void a(View view);

    /** The shown ad logged an impression. */
    void a(AdAdapter adapter);

    /** The load failed. */
    void a(com.facebook.ads.internal.protocol.c error);

    /** The ad was clicked. */
    void a();

    /** The impression was logged. */
    void b();
}
