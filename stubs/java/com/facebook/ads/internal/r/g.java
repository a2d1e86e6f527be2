/* Stand-in for Audience Network's internal ad size: width (-1 = full width) and height in dp. */
package com.facebook.ads.internal.r;

public final class g {
    final int widthDp;
    final int heightDp;

    public g(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }
}
