/* Stand-in for Audience Network's internal debug check: the debug overlay is on in debuggable
 * apps. */
package com.facebook.ads.internal.m;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public final class a {
    private a() {
    }

    /** Whether the debug overlay is shown. */
    public static boolean b(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
