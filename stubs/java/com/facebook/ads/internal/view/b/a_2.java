/* Stand-in for Audience Network's internal banner view, with the check of how much of it shows. */
package com.facebook.ads.internal.view.b;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

public class a_2 extends View {
    public a_2(Context context) {
        super(context);
    }

    public Viewability getViewabilityChecker() {
        return new Viewability(this);
    }

    /** Whether a view is on screen. */
    public static final class Viewability {
        private final View view;

        Viewability(View view) {
            this.view = view;
        }

        boolean isViewable() {
            return view.isShown() && view.getGlobalVisibleRect(new Rect());
        }
    }
}
