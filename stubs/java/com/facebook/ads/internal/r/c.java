/* Stand-in for Audience Network's internal error: a code and a message. */
package com.facebook.ads.internal.r;

public final class c {
    public final int code;
    public final String message;

    public c(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
