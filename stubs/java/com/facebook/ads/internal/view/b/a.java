/* Stand-in for Audience Network's internal banner view, with its viewability check (which only the
 * debug overlay would read). */
package com.facebook.ads.internal.view.b;

import android.content.Context;
import android.view.View;

public class a extends View {
    public a(Context context) {
        super(context);
    }

    public Viewability getViewabilityChecker() {
        return new Viewability();
    }

    /** The viewability check the debug overlay takes; no ad is shown, so it checks nothing. */
    public static final class Viewability {
        Viewability() {
        }
    }
}
